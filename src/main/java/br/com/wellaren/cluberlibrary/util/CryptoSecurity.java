package br.com.wellaren.cluberlibrary.util;

import android.util.Base64;

import br.com.wellaren.cluberlibrary.ClUber;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with Base64 text (key = the UTF-8 bytes of the key String, IV = the byte
 * array). serverEncrypt/serverDecryptThrows use the server key pair of ClUber.Defaults (request
 * bodies, query values and answers); encrypt/decrypt the app key pair (card data, map API keys).
 * The variants without "Throws" give "" when the operation fails.
 */
public class CryptoSecurity {

    private static final String TAG = CryptoSecurity.class.getSimpleName();
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static String serverEncrypt(String value) {
        return encrypt(value, ClUber.Defaults.SERVER_CRYPTO, ClUber.Defaults.SERVER_CRYPTO_IV);
    }

    public static String serverDecryptThrows(String value) throws GeneralSecurityException {
        return decryptThrows(value, ClUber.Defaults.SERVER_CRYPTO, ClUber.Defaults.SERVER_CRYPTO_IV);
    }

    public static String encrypt(String value) {
        return encrypt(value, ClUber.Defaults.CRYPTO_KEY, ClUber.Defaults.CRYPTO_IV);
    }

    public static String decrypt(String value) {
        try {
            return decryptThrows(value, ClUber.Defaults.CRYPTO_KEY, ClUber.Defaults.CRYPTO_IV);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            LogUtil.w(TAG, "decrypt", e);
            return "";
        }
    }

    private static String encrypt(String value, String key, byte[] iv) {
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            LogUtil.w(TAG, "encrypt", e);
            return "";
        }
    }

    private static String decryptThrows(String value, String key, byte[] iv) throws GeneralSecurityException {
        byte[] decrypted = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(value, Base64.DEFAULT));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
