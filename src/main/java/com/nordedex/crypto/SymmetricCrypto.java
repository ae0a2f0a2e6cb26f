package com.nordedex.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric (AES) helpers for payloads whose key travels RSA-wrapped beside them.
 */
public class SymmetricCrypto {

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private SymmetricCrypto() {
    }

    public static SecretKey toKey(byte[] key) throws CryptoException {
        if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
            throw new CryptoException("Invalid " + ALGORITHM + " key length: " + (key == null ? "null" : key.length));
        }
        return new SecretKeySpec(key, ALGORITHM);
    }

    public static byte[] decrypt(byte[] data, SecretKey key) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Could not decrypt data", e);
        }
    }
}
