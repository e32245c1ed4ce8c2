/*
 * Static helpers for the vehicle key exchange and message protection: P-256 key pairs, 65-byte
 * uncompressed point encoding, ECDH with the secret hashed down to 16 bytes, HMAC-SHA256 session
 * tags and AES-GCM. Small helpers for UTF-8, hex and byte layout are also provided. Ble uses hash
 * and hex to derive the advertised name it scans for.
 */
package local.teslawake;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Crypto {
    static byte[] utf(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] random(int length) {
        byte[] value = new byte[length];
        // Each call uses a fresh SecureRandom.
        new SecureRandom().nextBytes(value);
        return value;
    }

    static byte[] hash(String algorithm, byte[] value) throws Exception {
        return MessageDigest.getInstance(algorithm).digest(value);
    }

    static byte[] hmac(byte[] key, byte[] value) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(value);
    }

    static KeyPair generate() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /**
     * toByteArray may add a leading sign byte (33 bytes) or be shorter than 32. The low 32 bytes
     * are copied right-aligned: a 33-byte value drops its first byte, and a 31-byte value lands at
     * offset 1 behind a zero.
     */
    static byte[] coord(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] result = new byte[32];
        System.arraycopy(raw, Math.max(0, raw.length - 32), result,
                Math.max(0, 32 - raw.length), Math.min(32, raw.length));
        return result;
    }

    /**
     * 0x04 prefix plus 32-byte X and Y gives the 65-byte uncompressed form that shared expects.
     */
    static byte[] pub(PublicKey key) {
        ECPublicKey ecc = (ECPublicKey) key;
        return Proto.join(new byte[]{4},
                coord(ecc.getW().getAffineX()),
                coord(ecc.getW().getAffineY()));
    }

    /**
     * Accepts only a 65-byte point starting with 4 and reads X and Y as unsigned values. The ECDH
     * secret goes through SHA-1, and the first 16 bytes are returned as the key.
     */
    static byte[] shared(PrivateKey local, byte[] remotePoint) throws Exception {
        if (remotePoint.length != 65 || remotePoint[0] != 4)
            throw new GeneralSecurityException("无效车辆公钥");
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        PublicKey remote = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
                new ECPoint(new BigInteger(1, Arrays.copyOfRange(remotePoint, 1, 33)),
                        new BigInteger(1, Arrays.copyOfRange(remotePoint, 33, 65))),
                parameters.getParameterSpec(ECParameterSpec.class)));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(local);
        agreement.doPhase(remote, true);
        return Arrays.copyOf(hash("SHA-1", agreement.generateSecret()), 16);
    }

    /**
     * Tag and length are one byte each, so a value must be at most 255 bytes for the length to be
     * exact.
     */
    static byte[] meta(int tag, byte[] value) {
        return Proto.join(new byte[]{(byte) tag, (byte) value.length}, value);
    }

    /**
     * Low 32 bits in big-endian order: 258 becomes 00 00 01 02.
     */
    static byte[] be(long value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16),
                (byte) (value >> 8), (byte) value};
    }

    /**
     * Terminator appended after the metadata entries in sessionTag.
     */
    static byte[] end() {
        return new byte[]{(byte) 255};
    }

    /**
     * First derives a signing key as HMAC of the session key over a fixed label. It then signs the
     * metadata entries, the terminator and the raw context appended after them.
     */
    static byte[] sessionTag(byte[] sessionKey, String verifier,
                             byte[] challenge, byte[] context) throws Exception {
        byte[] signingKey = hmac(sessionKey, utf("session info"));
        byte[] input = Proto.join(meta(0, new byte[]{6}), meta(2, utf(verifier)),
                meta(6, challenge), end(), context);
        return hmac(signingKey, input);
    }

    /**
     * Uses a 128-bit tag; when decrypting, a tag or AAD mismatch makes doFinal throw instead of
     * returning data.
     */
    static byte[] gcm(boolean encrypt, byte[] key, byte[] iv,
                      byte[] aad, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(aad);
        return cipher.doFinal(input);
    }

    /**
     * Two lowercase hex digits per byte, so 8 bytes give 16 characters.
     */
    static String hex(byte[] value) {
        StringBuilder result = new StringBuilder();
        for (byte item : value)
            result.append(String.format(Locale.ROOT, "%02x", item & 255));
        return result.toString();
    }
}
