/*
 * Stand-in for the host platform's encrypters. The AES one decrypts Base64 text encrypted with
 * AES/ECB/PKCS5Padding under the key of the setting kd.bos.aes.key (16 characters).
 */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncrypterFactory {

    public static AesEncrypter getAesEncrypter() {
        return new AesEncrypter();
    }

    public static class AesEncrypter {

        public String decrypt(String text) {
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                String key = System.getProperty("kd.bos.aes.key", "kd.bos.aes.key16");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
                return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("AES decrypt", e);
            }
        }
    }
}
