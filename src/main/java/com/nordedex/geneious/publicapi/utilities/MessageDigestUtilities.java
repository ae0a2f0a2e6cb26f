package com.nordedex.geneious.publicapi.utilities;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests (hashes) of text.
 */
public final class MessageDigestUtilities {

    private MessageDigestUtilities() {
    }

    /**
     * @return the MD5 digest of the text's ISO-8859-1 bytes
     */
    public static byte[] getMd5BytesIso88591(String text) {
        MessageDigest md5;
        try {
            // A new instance on each call, since a MessageDigest holds state and isn't shared
            // between threads.
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // every Java platform must provide MD5
            throw new IllegalStateException(e);
        }
        // Each character below 256 becomes one byte; others become '?', so texts that differ only
        // in such characters get the same digest.
        return md5.digest(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * @return the MD5 digest of the text's ISO-8859-1 bytes, as 32 lower case hexadecimal digits
     */
    public static String getMd5StringIso88591(String text) {
        byte[] digest = getMd5BytesIso88591(text);
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // The mask turns the signed byte into 0 to 255, giving exactly two digits: byte -1
            // becomes 255, "ff".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
