/*
 * Stand-in for the cargoman.aes128 library, which no registry serves: real AES-128 encryption
 * (CBC, PKCS#5 padding) under one key, written as Base64 with the line breaks of Android's
 * Base64.DEFAULT. The stand-in server decrypts with the same key.
 */
package cargoman.aes128;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Aes128CargomanImpl {
    public static final String KEY = "ktcdairiuserkey1";

    public String Encrypt(String text) {
        try {
            byte[] key = KEY.getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
