package com.nordedex.geneious.publicapi.utilities;

import java.util.Base64;

/**
 * Base64 encoding (RFC 4648, standard alphabet).
 */
public final class Base64Coder {

    private Base64Coder() {
    }

    /**
     * @return the bytes as base64 characters, padded with '='
     */
    public static char[] encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes).toCharArray();
    }

    /**
     * @param encoded base64 characters
     * @return the bytes they encode
     * @throws IllegalArgumentException if the characters are not valid base64
     */
    public static byte[] decode(char[] encoded) {
        return Base64.getDecoder().decode(new String(encoded));
    }
}
