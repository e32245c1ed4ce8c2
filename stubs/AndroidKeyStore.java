/*
 * Stand-in for Android Keystore (not the real thing): a JCA provider named "AndroidKeyStore" with
 * a key store and an AES key generator that takes KeyGenParameterSpec. Keys stay in this process's
 * memory under their alias, as the device would keep them across the app's own restarts.
 */
package local.teslawake;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStore extends Provider {
    static final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "Android Keystore stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Installs the provider once, as the device has it. */
    static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStore());
    }

    public static final class Generator extends KeyGeneratorSpi {
        String alias;
        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }
        @Override protected void engineInit(int size, SecureRandom random) { engineInit(random); }
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
        }
        @Override protected SecretKey engineGenerateKey() {
            // Always 32 random bytes whatever size the spec asks for, kept as a SecretKeySpec
            // whose getEncoded gives them out; Android Keystore sizes keys by the spec and never
            // exposes their material.
            SecretKey key = new SecretKeySpec(Crypto.random(32), "AES");
            keys.put(alias, key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * Gives null here; Android Keystore reports when the entry was created.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }
}
