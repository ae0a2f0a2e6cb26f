package com.nordedex.crypto;

/**
 * Constants shared by the encrypting and decrypting sides of signed, encrypted data.
 */
public class CryptoConstants {

    /**
     * Separates the base64 parts (payload, wrapped key, signature) of an encrypted message.
     * It is not a character of the base64 alphabet.
     */
    public static final String SEPARATOR = ":";

    private CryptoConstants() {
    }
}
