package transform;

import com.pearson.testnav.shared.exception.TestNavException;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts bodies with AES (CBC, PKCS5 padding). The key is given in Base64; each
 * encoded body starts with the random 16-byte IV it was encrypted with.
 */
public class BodyTransform {
    public static final String CIPHER = "AES/CBC/PKCS5Padding";
    public static final int IV_LENGTH = 16;

    public final SecureRandom random = new SecureRandom();

    /**
     * Returns the IV followed by the cipher text. A key that can't be used throws
     * TestNavException with code 1001.
     */
    public byte[] encode(byte[] data, String base64Key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(base64Key), "AES"),
                    new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data);
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return out;
        } catch (Exception e) {
            throw new TestNavException("1001", "Unable to encrypt : " + e.getMessage());
        }
    }

    /**
     * Returns the plain text, or null when data can't be decoded with the key.
     */
    public byte[] decode(byte[] data, String base64Key) {
        try {
            if (data == null || data.length < IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(base64Key), "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(data, 0, IV_LENGTH)));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (Exception e) {
            return null;
        }
    }
}
