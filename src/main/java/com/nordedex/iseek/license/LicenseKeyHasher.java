package com.nordedex.iseek.license;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Identifies a licence by its key without giving the key away: for reports, and for telling other copies of the
 * program on the network which licence this copy uses.
 */
public final class LicenseKeyHasher {
    private LicenseKeyHasher() {
    }

    /**
     * @return the SHA-256 of the licence's key, in lower case hex; of an empty key for a licence without one
     */
    public static String hash(LicenseInformation info) {
        String key = info.getKey() == null ? "" : info.getKey();
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is part of every Java runtime", e);
        }
    }
}
