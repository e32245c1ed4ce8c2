/*
 * Stand-in for the car (a device, not rebuilt): a BLE peripheral driven through Robolectric's
 * Bluetooth shadows. It advertises the name that Ble scans for, offers the service with its write
 * and notify characteristics, and answers the phone key's frames as Vehicle, Proto, Crypto and
 * StateData write and read them: enrollment, the handshake with tagged session info, and signed,
 * encrypted commands whose replies it seals in turn, plus unsigned body status. Its own state
 * changes with the commands it accepts, and every reply is built from that state.
 */
package local.teslawake;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.SystemClock;

import java.security.KeyPair;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.shadows.ShadowBluetoothGatt;

public final class Car {
    /** Route faults of this stand-in; the app names some of them (7, 11, 21) and shows the rest as numbers. */
    static final int UNKNOWN_SESSION = 3, BAD_TAG = 5, REPLAYED = 6, NOT_ENROLLED = 7, EXPIRED = 8,
            ASLEEP = 11, PHONE_ACCESS_OFF = 21;

    final String vin;
    /** The owner's answer on the car when a key asks to be added (card tap and screen). */
    volatile boolean accept = true;
    /** The car's own setting that allows phone keys at all. */
    volatile boolean phoneAccess = true;
    /** A faulty car that signs its session info wrongly. */
    volatile boolean badSessionTag;
    volatile boolean asleep = true, locked = true, frunk, trunk, chargePort, climate, vent;
    volatile float driverTemp = 22f, passengerTemp = 22f, outside = 15f, latitude = 31.2304f, longitude = 121.4737f;
    volatile int battery = 80, honks, flashes;
    final Set<String> keys = new HashSet<>();
    final KeyPair own;
    final Map<String, long[]> counters = new HashMap<>();
    final Map<String, byte[]> epochs = new HashMap<>();
    long started = SystemClock.elapsedRealtime(), replies;
    BluetoothGatt gatt;
    BluetoothGattCallback app;
    BluetoothGattCharacteristic rx;
    byte[] input = new byte[0];

    Car(String vin) throws Exception {
        this.vin = vin;
        own = Crypto.generate();
    }

    /** Puts the car in Bluetooth range: its advertisement is found by the next scan. */
    static Car install(Context context, String vin) throws Exception {
        Car car = new Car(vin);
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("0C:29:EF:00:00:01");
        shadowOf(device).setGattConnectionInterceptor(car::connected);
        byte[] name = Crypto.utf("S" + Crypto.hex(Arrays.copyOf(Crypto.hash("SHA-1", Crypto.utf(vin)), 8)) + "C");
        byte[] advertisement = Proto.join(new byte[]{2, 1, 6, (byte) (name.length + 1), 9}, name);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                ScanRecord.parseFromBytes(advertisement), -50, SystemClock.elapsedRealtimeNanos()));
        return car;
    }

    synchronized void connected(BluetoothGatt connection) {
        ShadowBluetoothGatt shadow = shadowOf(connection);
        gatt = connection;
        app = shadow.getGattCallback();
        input = new byte[0];
        BluetoothGattService service = new BluetoothGattService(Ble.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(Ble.TX,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        rx = new BluetoothGattCharacteristic(Ble.RX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(Ble.CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(rx);
        BluetoothGattCallback phone = app;
        // The car sits between the GATT client and the app's callback, so it sees every write.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { phone.onConnectionStateChange(g, status, state); }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) { phone.onServicesDiscovered(g, status); }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { phone.onDescriptorWrite(g, d, status); }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue();
                phone.onCharacteristicWrite(g, c, status);
                written(value);
            }
        });
        shadow.notifyConnection(connection.getDevice().getAddress());
    }

    /** Drops the Bluetooth link from the car's side, as when it goes out of range. */
    synchronized void dropLink() {
        if (gatt != null) shadowOf(gatt).notifyDisconnection(gatt.getDevice().getAddress());
    }

    /** Rebuilds the app's frames from their 2-byte length prefix and answers each whole one. */
    synchronized void written(byte[] packet) {
        input = Proto.join(input, packet);
        while (input.length >= 2 && input.length >= 2 + (((input[0] & 255) << 8) | (input[1] & 255))) {
            int size = ((input[0] & 255) << 8) | (input[1] & 255);
            byte[] frame = Arrays.copyOfRange(input, 2, 2 + size);
            input = Arrays.copyOfRange(input, 2 + size, input.length);
            byte[] reply;
            try { reply = answer(frame); } catch (Exception error) { throw new IllegalStateException(error); }
            // Each whole reply goes back as one notification from inside the write callback; over
            // real BLE a notification is capped by the link's MTU and arrives after the write
            // completes.
            app.onCharacteristicChanged(gatt, rx, Proto.join(new byte[]{(byte) (reply.length >> 8), (byte) reply.length}, reply));
        }
    }

    byte[] answer(byte[] frame) throws Exception {
        Proto.Fields f = Proto.parse(frame);
        if (f.has(1)) return enroll(Proto.parse(f.b(1)));
        int domain = (int) Proto.parse(f.b(6)).n(1);
        byte[] session = Proto.parse(f.b(7)).b(2), uuid = f.b(51);
        byte[] envelope = Proto.join(Proto.b(6, Proto.b(2, session)), Proto.b(7, Proto.n(1, domain)), Proto.b(50, uuid));
        if (f.has(14)) return Proto.join(envelope, handshake(domain, Proto.parse(f.b(14)).b(1), uuid));
        if (f.has(13)) return Proto.join(envelope, command(domain, f));
        return Proto.join(envelope, Proto.b(10, Proto.b(1, status())));
    }

    byte[] enroll(Proto.Fields request) throws Exception {
        Proto.Fields add = Proto.parse(Proto.parse(Proto.parse(request.b(2)).b(16)).b(5));
        String key = Crypto.hex(Proto.parse(add.b(1)).b(1));
        long information = keys.contains(key) ? 13 : accept ? 0 : 24;
        if (information == 0) keys.add(key);
        byte[] detail = Proto.join(Proto.n(1, information), Proto.n(3, 0));
        return Proto.b(10, Proto.b(4, Proto.join(Proto.n(1, information == 0 ? 0 : 2), Proto.b(3, detail))));
    }

    static byte[] fault(long code) {
        return Proto.b(12, Proto.join(Proto.n(1, 2), Proto.n(2, code)));
    }

    long clock() { return (SystemClock.elapsedRealtime() - started) / 1000; }

    byte[] handshake(int domain, byte[] phone, byte[] challenge) throws Exception {
        if (!phoneAccess) return fault(PHONE_ACCESS_OFF);
        if (domain == 3 && asleep) return fault(ASLEEP);
        String id = domain + ":" + Crypto.hex(phone);
        epochs.putIfAbsent(id, Crypto.random(16));
        counters.putIfAbsent(id, new long[1]);
        byte[] info = Proto.join(Proto.n(1, counters.get(id)[0]), Proto.b(2, Crypto.pub(own.getPublic())),
                Proto.b(3, epochs.get(id)), Proto.n(4, clock()), Proto.n(5, keys.contains(Crypto.hex(phone)) ? 0 : 1));
        byte[] tag = Crypto.sessionTag(Crypto.shared(own.getPrivate(), phone), badSessionTag ? vin + "?" : vin, challenge, info);
        return Proto.join(Proto.b(13, Proto.b(6, Proto.b(1, tag))), Proto.b(15, info));
    }

    byte[] command(int domain, Proto.Fields f) throws Exception {
        Proto.Fields signature = Proto.parse(f.b(13)), sealed = Proto.parse(signature.b(5));
        byte[] phone = Proto.parse(signature.b(1)).b(1), epoch = sealed.b(1);
        String id = domain + ":" + Crypto.hex(phone);
        if (!keys.contains(Crypto.hex(phone))) return fault(NOT_ENROLLED);
        if (!epochs.containsKey(id) || !Arrays.equals(epochs.get(id), epoch)) return fault(UNKNOWN_SESSION);
        long counter = sealed.n(3), expires = sealed.n(4), flags = f.n(52);
        if (counter <= counters.get(id)[0]) return fault(REPLAYED);
        if (expires < clock()) return fault(EXPIRED);
        byte[] key = Crypto.shared(own.getPrivate(), phone), plain;
        byte[] meta = Proto.join(Crypto.meta(0, new byte[]{5}), Crypto.meta(1, new byte[]{(byte) domain}),
                Crypto.meta(2, Crypto.utf(vin)), Crypto.meta(3, epoch), Crypto.meta(4, Crypto.be(expires)),
                Crypto.meta(5, Crypto.be(counter)), Crypto.meta(7, Crypto.be(flags)), Crypto.end());
        try {
            plain = Crypto.gcm(false, key, sealed.b(2), Crypto.hash("SHA-256", meta), Proto.join(f.b(10), sealed.b(5)));
        } catch (Exception badTag) { return fault(BAD_TAG); }
        counters.get(id)[0] = counter;
        byte[] result = domain == 2 ? security(Proto.parse(plain)) : infotainment(Proto.parse(Proto.parse(plain).b(2)));
        long count = ++replies;
        byte[] nonce = Crypto.random(12);
        byte[] response = Proto.join(Crypto.meta(0, new byte[]{9}), Crypto.meta(1, new byte[]{(byte) domain}),
                Crypto.meta(2, Crypto.utf(vin)), Crypto.meta(5, Crypto.be(count)), Crypto.meta(7, Crypto.be(flags)),
                Crypto.meta(8, Proto.join(new byte[]{5}, sealed.b(5))), Crypto.meta(9, Crypto.be(0)), Crypto.end());
        byte[] out = Crypto.gcm(true, key, nonce, Crypto.hash("SHA-256", response), result == null ? new byte[0] : result);
        return Proto.join(result == null ? Proto.b(12, Proto.n(1, 2)) : new byte[0],
                Proto.b(10, Arrays.copyOf(out, out.length - 16)),
                Proto.b(13, Proto.b(9, Proto.join(Proto.b(1, nonce), Proto.n(2, count),
                        Proto.b(3, Arrays.copyOfRange(out, out.length - 16, out.length))))), Proto.n(52, flags));
    }

    /** Security-domain requests: key-fob actions and closure moves; anything else is refused (null). */
    byte[] security(Proto.Fields request) throws Exception {
        if (request.has(2) && request.n(2) == 30) asleep = false;
        else if (request.has(2) && request.n(2) <= 1) locked = request.n(2) == 1;
        else if (request.has(4)) {
            Proto.Fields move = Proto.parse(request.b(4));
            if (move.has(5)) trunk = move.n(5) == 1;
            if (move.has(6)) frunk = move.n(6) == 1;
        } else return null;
        return new byte[0];
    }

    /** Infotainment actions answer an execution status, and data reads the requested group. */
    byte[] infotainment(Proto.Fields action) throws Exception {
        if (action.has(1)) return Proto.b(2, data(Proto.parse(action.b(1))));
        if (action.has(27)) honks++;
        else if (action.has(26)) flashes++;
        else if (action.has(62) || action.has(61)) chargePort = action.has(62);
        else if (action.has(10)) climate = Proto.parse(action.b(10)).n(1) == 1;
        else if (action.has(14)) {
            Proto.Fields temperature = Proto.parse(action.b(14));
            driverTemp = Float.intBitsToFloat((int) temperature.n(6));
            passengerTemp = Float.intBitsToFloat((int) temperature.n(7));
        } else if (action.has(34)) vent = Proto.parse(action.b(34)).has(3);
        else return Proto.b(1, Proto.join(Proto.n(1, 1), Proto.b(2, Proto.b(1, Crypto.utf("不支持的操作")))));
        return Proto.b(1, Proto.n(1, 0));
    }

    byte[] status() {
        byte[] closures = Proto.join(Proto.n(1, 0), Proto.n(2, 0), Proto.n(3, 0), Proto.n(4, 0),
                Proto.n(5, trunk ? 1 : 0), Proto.n(6, frunk ? 1 : 0), Proto.n(7, chargePort ? 1 : 0));
        return Proto.join(Proto.b(1, closures), Proto.n(2, locked ? 1 : 0), Proto.n(3, asleep ? 2 : 1), Proto.n(4, 1));
    }

    static byte[] floats(int first, float... values) {
        byte[] out = new byte[0];
        for (int i = 0; i < values.length; i++) out = Proto.join(out, Proto.fixed(first + i, Float.floatToIntBits(values[i])));
        return out;
    }

    byte[] data(Proto.Fields get) {
        // Apart from values drawn from this object's fields, the readings are fixed numbers and
        // each timestamp is the JVM's wall-clock second; a real car reports what it measures.
        long now = System.currentTimeMillis() / 1000;
        if (get.has(2)) return Proto.b(3, Proto.join(Proto.b(44, Proto.n(1, now)), Proto.n(114, battery),
                floats(111, battery * 3.1f), Proto.n(104, 90), Proto.b(1, Proto.b(chargePort ? 3 : 2, new byte[0]))));
        if (get.has(3)) return Proto.b(4, Proto.join(Proto.b(33, Proto.n(1, now)),
                floats(101, climate ? driverTemp : outside + 3, outside, driverTemp, passengerTemp), Proto.n(110, climate ? 1 : 0)));
        if (get.has(4)) return Proto.b(5, Proto.join(Proto.b(4, Proto.n(1, now)), Proto.n(105, 1_234_500), Proto.n(102, 0)));
        if (get.has(7)) return Proto.b(8, Proto.join(Proto.b(11, Proto.n(1, now)), floats(101, latitude, longitude)));
        if (get.has(8)) return Proto.b(9, Proto.join(Proto.b(15, Proto.b(asleep ? 1 : 4, new byte[0])),
                Proto.n(107, vent ? 1 : 0), Proto.n(108, vent ? 1 : 0), Proto.n(109, vent ? 1 : 0), Proto.n(110, vent ? 1 : 0)));
        if (get.has(14)) return Proto.b(19, Proto.join(Proto.b(1, Proto.n(1, now)), floats(2, 2.9f, 2.9f, 2.8f, 2.8f)));
        return Proto.b(23, Proto.b(108, Proto.n(1, now)));
    }

    @Override public String toString() {
        return "[车辆 " + vin + "] 钥匙 " + keys.size() + (asleep ? " · 休眠" : " · 已唤醒") + (locked ? " · 已锁" : " · 未锁")
                + " · 前备箱" + (frunk ? "开" : "关") + " · 后备箱" + (trunk ? "开" : "关") + " · 充电口" + (chargePort ? "开" : "关")
                + " · 空调" + (climate ? "开 " + driverTemp + "℃" : "关") + " · 车窗" + (vent ? "通风" : "关") + " · 鸣笛 " + honks
                + " · 闪灯 " + flashes + " · 电量 " + battery + "%";
    }
}
