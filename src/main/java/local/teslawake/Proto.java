/*
 * Reads and writes protobuf wire format by hand. The encoders n, b and fixed each build one tagged
 * field and concatenate its pieces with join. parse walks a byte array once, using read for every
 * tag and varint. It keeps numeric values in Fields.nums and length-delimited payloads, copied but
 * not decoded, in Fields.bytes. Nested messages are read by calling parse again on such a payload.
 */
package local.teslawake;

import java.util.HashMap;
import java.util.Map;

final class Proto {
    static byte[] join(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /**
     * Base-128 varint: seven bits per byte, lowest group first, with the high bit set while bits
     * remain. The unsigned shift makes negative values end after ten bytes. Example: 300 gives
     * 0xAC then 0x02.
     */
    static byte[] var(long value) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        do {
            int b = (int) (value & 0x7f);
            value >>>= 7;
            out.write(b | (value != 0 ? 0x80 : 0));
        } while (value != 0);
        return out.toByteArray();
    }

    static byte[] n(int field, long value) {
        return join(var(field * 8), var(value));
    }

    /**
     * The low three bits of the tag carry the wire type: 2 here, 0 in n and 5 in fixed. The
     * payload length goes before the bytes.
     */
    static byte[] b(int field, byte[] value) {
        return join(var(field * 8 + 2), var(value.length), value);
    }

    /**
     * Only the low 32 bits of the value are written, least significant byte first.
     */
    static byte[] fixed(int field, long value) {
        return join(var(field * 8 + 5),
                new byte[]{(byte)value, (byte)(value >> 8), (byte)(value >> 16), (byte)(value >> 24)});
    }

    /**
     * pos is a one-element array, so the caller's cursor moves past the bytes consumed. At shift
     * 63 only one value bit is left, so any larger byte is rejected as overflow.
     */
    static long read(byte[] data, int[] pos) throws java.io.IOException {
        long value = 0; int shift = 0;
        while (shift < 64) {
            if (pos[0] >= data.length) throw new java.io.IOException("截断 varint");
            int b = data[pos[0]++] & 0xff;
            if (shift == 63 && b > 1) throw new java.io.IOException("varint 溢出");
            value |= (long) (b & 0x7f) << shift;
            if (b < 0x80) return value;
            shift += 7;
        }
        throw new java.io.IOException("无效 varint");
    }

    /** 廉价解析外层域，只验证和复制顶层 length-delimited 域本身。 */
    static Fields parse(byte[] data) throws java.io.IOException {
        Fields fields = new Fields();
        int[] pos = {0};
        while (pos[0] < data.length) {
            long tag = read(data, pos);
            int field = (int) (tag >>> 3), type = (int) (tag & 7);
            if (field <= 0) throw new java.io.IOException("无效字段");
            if (type == 0) fields.nums.put(field, read(data, pos));
            else if (type == 2) {
                long length = read(data, pos);
                // The length is compared with the bytes left rather than with pos + length, so a
                // huge length cannot overflow int and slip past the check.
                if (length < 0 || length > data.length - pos[0]) throw new java.io.IOException("截断消息");
                fields.bytes.put(field, java.util.Arrays.copyOfRange(data, pos[0], pos[0] + (int) length));
                pos[0] += (int) length;
            } else if (type == 5 || type == 1) {
                int width = type == 5 ? 4 : 8;
                if (data.length - pos[0] < width) throw new java.io.IOException("截断定长字段");
                long value = 0;
                for (int shift = 0; shift < width; shift++) value |= (long) (data[pos[0]++] & 0xff) << (shift * 8);
                fields.nums.put(field, value);
            } else throw new java.io.IOException("不支持的 wire type");
        }
        return fields;
    }

    /**
     * Lookups never return null: a missing payload gives a new empty array and a missing number
     * gives 0, so callers need has to tell absence from zero.
     */
    static final class Fields {
        final Map<Integer, byte[]> bytes = new HashMap<>();
        final Map<Integer, Long> nums = new HashMap<>();
        byte[] b(int field) { return bytes.getOrDefault(field, new byte[0]); }
        boolean has(int field) { return bytes.containsKey(field) || nums.containsKey(field); }
        long n(int field) { return nums.getOrDefault(field, 0L); }
    }
}
