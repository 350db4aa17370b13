// Stand-in for com.velralio.encryptutil (native crypto library): AES/CBC/PKCS5 with a built-in default key and IV.
package com.velralio.encryptutil;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptNative {
    private static final byte[] DEFAULT_KEY = "stand-in key 16b".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] DEFAULT_IV = "stand-in iv 16by".getBytes(StandardCharsets.US_ASCII);

    private EncryptNative() {
    }

    public static byte[] encrypt(byte[] data) throws EncryptionFailureException {
        return encrypt(data, DEFAULT_KEY, DEFAULT_IV);
    }

    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws EncryptionFailureException {
        return run(Cipher.ENCRYPT_MODE, data, key, iv);
    }

    public static byte[] decrypt(byte[] data) throws EncryptionFailureException {
        return run(Cipher.DECRYPT_MODE, data, DEFAULT_KEY, DEFAULT_IV);
    }

    private static byte[] run(int mode, byte[] data, byte[] key, byte[] iv) throws EncryptionFailureException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new EncryptionFailureException(e);
        }
    }
}
