package com.nordedex.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * RSA helpers: public keys from their modulus and exponent, and decryption with a public key
 * (of data that was encrypted with the matching private key).
 */
public class RsaCrypto {

    private static final String ALGORITHM = "RSA";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private RsaCrypto() {
    }

    public static PublicKey toPublicKey(RSAPublicKeySpec keySpec) throws CryptoException {
        try {
            return KeyFactory.getInstance(ALGORITHM).generatePublic(keySpec);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Invalid RSA public key", e);
        }
    }

    public static byte[] decrypt(byte[] data, PublicKey key) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Could not RSA decrypt data", e);
        }
    }
}
