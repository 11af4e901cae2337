/*
 * Encrypts and decrypts strings with AES under a key derived from one fixed class-level password,
 * exchanging ciphertext as Base64 text. Both directions rebuild the key through generateKey, so a
 * value can only be read back with the same password and the provider's same default AES
 * transformation.
 */
package com.ixvovia.mobile.app.warehouse.utils;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptAESHelper {

    private static String AES = "AES";
    private static String clave = "PLACEHOLDER_KEY";

    public static String encrypt(String cleartext) throws Exception{
        SecretKeySpec secretKeySpec = generateKey(clave);
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        byte[] encryptedByteValue = cipher.doFinal(cleartext.getBytes());
        return Base64.encodeToString(encryptedByteValue,Base64.DEFAULT);
    }

    public static String decrypt(String encryptedvalue64) throws Exception{
        SecretKeySpec secretKeySpec = generateKey(clave);
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        // Base64.DEFAULT output from encrypt may contain line breaks, and decoding with the same
        // flag accepts them.
        byte[] encryptedByteValue = Base64.decode(encryptedvalue64,Base64.DEFAULT);
        byte[] decryptedByteValue = cipher.doFinal(encryptedByteValue);
        return new String(decryptedByteValue);
    }


    /**
     * Hashes the UTF-8 bytes of the password with SHA-256, giving a 32-byte key, so any password
     * length yields a 256-bit AES key.
     */
    private static SecretKeySpec generateKey(String password) throws Exception{
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = password.getBytes("UTF-8");
        digest.update(bytes,0,bytes.length);
        byte[] key = digest.digest();
        return new SecretKeySpec(key, AES);
    }

}
