/*
 * Keeps the web-console token encrypted with AES-GCM in no-backup storage, using a key held in
 * Android Keystore under a fixed alias. key() creates that key on first use. save writes the IV
 * followed by the ciphertext through AtomicFile. load returns "" when there is no file and
 * otherwise decrypts the file, so callers treat an empty result as unpaired.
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
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class GatewaySecrets {
    static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded before any alias can be queried.
        store.load(null);
        if(!store.containsAlias("local.teslawake.gateway")){
            KeyGenerator generator=KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,"AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("local.teslawake.gateway",
                    KeyProperties.PURPOSE_ENCRYPT|KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey)store.getKey("local.teslawake.gateway",null);
    }
    static void save(Context context,String token)throws Exception{
        // No IV is given, so the cipher picks a fresh one. getIV() reads it back for storage.
        Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE,key());
        byte[] encoded=cipher.doFinal(Crypto.utf(token));
        // The no-backup directory keeps this file out of device backups.
        AtomicFile target=new AtomicFile(new File(context.getNoBackupFilesDir(),"gateway.bin"));
        FileOutputStream output=null;
        try{output=target.startWrite();
            output.write(Proto.join(cipher.getIV(),encoded));
            // finishWrite replaces the old file only once the whole write has succeeded. failWrite
            // drops the partial file, so the previous token survives.
            target.finishWrite(output);
        }catch(Exception exception){
            if(output!=null)target.failWrite(output);
            throw exception;
        }
    }
    static String load(Context context)throws Exception{
        File file=new File(context.getNoBackupFilesDir(),"gateway.bin");
        if(!file.exists())return "";
        byte[] data=Files.readAllBytes(file.toPath());
        // A 12-byte IV plus a 16-byte (128-bit) tag makes 28 bytes, so the 29-byte minimum
        // requires at least one byte of ciphertext.
        if(data.length<29)throw new IOException("网关凭据损坏");
        Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");
        // The first 12 bytes are read as the IV. doFinal verifies the tag and throws if the file
        // was altered.
        cipher.init(Cipher.DECRYPT_MODE,key(),
                new GCMParameterSpec(128,Arrays.copyOf(data,12)));
        return new String(cipher.doFinal(Arrays.copyOfRange(data,12,data.length)),"UTF-8");
    }
}
