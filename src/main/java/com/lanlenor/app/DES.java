/*
 * Turns a server-sent address back into text: the Base64 is decoded, decrypted with DES/ECB/PKCS5
 * under a built-in key, and read as UTF-8.
 */
package com.lanlenor.app;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 服务端下发的地址为DES加密后的Base64字符串
 */
public class DES {
    /**
     * Its UTF-8 bytes form the DES key, and DESKeySpec reads only the first eight.
     */
    static final String KEY = "lanlenor";
    /**
     * Package-private so the test helper encrypts with the same key and algorithm.
     */
    static final String ALGORITHM = "DES/ECB/PKCS5Padding";

    /**
     * 解密失败时返回空字符串
     */
    public static String decrypt(String value) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(KEY.getBytes(StandardCharsets.UTF_8))));
            return new String(cipher.doFinal(Base64.decode(value)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Bad Base64, a wrong block length or padding, and null input all end here.
            return "";
        }
    }
}
