// Stand-in for com.nordedex.isul.util.IdHasher, part of ISUL, the online user licensing client library of the program's
// maker (not served by Maven Central or Debian). No licensing service is reached: this stand-in only hashes locally.
// Written from this program's callers only.
package com.nordedex.isul.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Makes the machine id the licensing service knows this computer by, from the computer's identifiers, without
 * revealing them.
 */
public final class IdHasher {
    private IdHasher() {
    }

    /**
     * @return the SHA-256 of the identifiers (each followed by a new line), in lower case hex
     */
    public static String hash(List<String> identifiers) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String identifier : identifiers) {
                digest.update((identifier + "\n").getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is part of every Java runtime", e);
        }
    }
}
