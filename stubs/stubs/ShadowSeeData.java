package stubs;

import com.fennolor.SeeData;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native library libcklrd_soft_SeeData (com.fennolor.SeeData) under
 * Robolectric: encryption and decryption of UserInfo's stored password and MAC columns with the
 * JDK's AES (CBC, a random IV put before the data) and a key of its own, as the app passes none.
 */
@Implements(SeeData.class)
public class ShadowSeeData {
    private static SecretKeySpec key() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("stubs.SeeData".getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, 0, 16, "AES");
    }

    @Implementation
    protected static byte[] SeeEncryptData(byte[] data, String key, int keyType) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] enc = c.doFinal(data);
            byte[] out = Arrays.copyOf(iv, 16 + enc.length);
            System.arraycopy(enc, 0, out, 16, enc.length);
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected static byte[] SeeDecryptData(byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(data, 0, 16));
            return c.doFinal(data, 16, data.length - 16);
        } catch (Exception e) {
            return null;
        }
    }
}
