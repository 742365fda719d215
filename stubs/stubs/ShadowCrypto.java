package stubs;

import com.fennolor.Crypto;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native library libcklrd_soft_Crypto (com.fennolor.Crypto) under Robolectric,
 * with the JDK's javax.crypto, as LoginThread calls it: RSA encryption of the name and password
 * with the X.509 public key the RSA server sent, and 3DES decryption of the user info with the key
 * string it sent (its bytes cut or zero-padded to 24, as SignInServer does). LoginThread passes
 * the handle from CreateRSA/CreateDes as the last int argument and the type (3DES = 4) before it;
 * the whole data array is used.
 */
@Implements(Crypto.class)
public class ShadowCrypto {
    private static final AtomicInteger handles = new AtomicInteger();
    private static final Map<Integer, String> desKeys = new ConcurrentHashMap<>();

    @Implementation
    protected static int CreateRSA() {
        return handles.incrementAndGet();
    }

    @Implementation
    protected static byte[] RsaEncrypt(byte[] pData, int dataSize, byte[] key, String keyLevel, int keyType) {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
            return c.doFinal(pData);
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected static int CreateDes() {
        return handles.incrementAndGet();
    }

    @Implementation
    protected static void DesSetupKey(int pDes, String keyLevel, int keyType) {
        desKeys.put(keyType, keyLevel);
    }

    @Implementation
    protected static byte[] DesDecrypt(byte[] pData, int dataSize, int keyType) {
        try {
            Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            byte[] key = Arrays.copyOf(desKeys.get(keyType).getBytes(StandardCharsets.UTF_8), 24);
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
            return c.doFinal(pData);
        } catch (Exception e) {
            return null;
        }
    }
}
