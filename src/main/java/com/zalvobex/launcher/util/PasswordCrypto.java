package com.zalvobex.launcher.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PasswordCrypto {

    /**
     * One-way encoding of a password: the SHA-256 digest of key and password as 64 hex
     * characters, so the same input always gives the same 64-character text.
     */
    public static String encrypt(String plain, String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The key goes before the password, so an empty key hashes the password alone; UTF-8
            // gives the same bytes on every device.
            byte[] hash = digest.digest((key + plain).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(64);
            for (byte b : hash) {
                // Masking makes each byte a value from 0 to 255 and so exactly two hex digits: 32
                // bytes give 64 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
