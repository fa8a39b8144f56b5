// Working replacement for the se.simbio.encryption library (not the library itself): real AES through
// the JDK. The key is PBKDF2 over the key and salt; AES/CBC with the given IV; Base64 output.
// Deterministic for a fixed IV, so the server can compare what it stored with what it receives.
package se.simbio.encryption;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {

    private final String key;
    private final String salt;
    private final byte[] iv;

    private Encryption(String key, String salt, byte[] iv) {
        this.key = key;
        this.salt = salt;
        this.iv = iv.clone();
    }

    public static Encryption getDefault(String key, String salt, byte[] iv) {
        return new Encryption(key, salt, iv);
    }

    public String encryptOrNull(String data) {
        try {
            PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 10000, 128);
            byte[] secret = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"), new IvParameterSpec(iv));
            return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
