/*
 * Loads or creates the device's EC key pair and keeps it encrypted with AES-GCM in no-backup
 * storage, under a wrapping key held in Android Keystore. If the wrapped file exists, it is
 * decrypted and both keys are rebuilt from their encodings. Otherwise a new pair from
 * Crypto.generate is encrypted, written atomically and returned. A file that exists without its
 * wrapping key is an error.
 */
package local.teslawake;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class KeyVault {
    static KeyPair loadKeys(Context context) throws Exception {
        KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
        keystore.load(null);
        File wrapped = new File(context.getNoBackupFilesDir(), "device-key.bin");
        if(!keystore.containsAlias("local.teslawake.wrap")) {
            // If the alias is gone but the file remains, a newly generated key could not decrypt
            // the file. The method throws instead and asks the user to clear data and bind again.
            if(wrapped.exists())throw new GeneralSecurityException("密钥保护项丢失，请清除应用数据后重新绑定");
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("local.teslawake.wrap",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        SecretKey wrapKey = (SecretKey)keystore.getKey("local.teslawake.wrap",null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        if(wrapped.exists()) {
            byte[] file = Files.readAllBytes(wrapped.toPath());
            // This uses the same floor as GatewaySecrets: a 12-byte IV and a 16-byte tag, plus at
            // least one byte.
            if(file.length<29)throw new IOException("密钥文件损坏");
            cipher.init(Cipher.DECRYPT_MODE,wrapKey,new GCMParameterSpec(128,Arrays.copyOf(file,12)));
            Proto.Fields item=Proto.parse(cipher.doFinal(Arrays.copyOfRange(file,12,file.length)));
            KeyFactory factory=KeyFactory.getInstance("EC");
            // The public key is rebuilt from X.509 encoding and the private key from PKCS#8. These
            // are the formats that getEncoded produces for EC keys. The field numbers 2 and 1
            // match the numbers used when the file is written below.
            return new KeyPair(factory.generatePublic(new X509EncodedKeySpec(item.b(2))),
                    factory.generatePrivate(new PKCS8EncodedKeySpec(item.b(1))));
        }
        KeyPair created=Crypto.generate();
        // No IV is given, so the cipher picks a fresh one. It is stored ahead of the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE,wrapKey);
        byte[] clear=Proto.join(Proto.b(1,created.getPrivate().getEncoded()),
                Proto.b(2,created.getPublic().getEncoded()));
        byte[] ciphertext=cipher.doFinal(clear);
        AtomicFile target=new AtomicFile(wrapped);FileOutputStream output=null;
        // The pair is returned only after the file is written. If the write fails, nothing is
        // returned, and the next call generates a different pair.
        try{output=target.startWrite();output.write(Proto.join(cipher.getIV(),ciphertext));target.finishWrite(output);return created;}
        catch(Exception exception){if(output!=null)target.failWrite(output);throw exception;}
    }
}
