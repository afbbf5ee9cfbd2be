/*
 * Decodes MIME-style Base64 text, which may contain line breaks, into raw bytes.
 */
package com.lanlenor.app;

/**
 * Base64解码
 */
public class Base64 {

    public static byte[] decode(String value) {
        return java.util.Base64.getMimeDecoder().decode(value);
    }
}
