/*
 * Keeps one process-wide license and an enabled flag in static volatile fields, and maps license
 * error codes to messages.
 */
package com.nordedex.iseek.license;

import com.zalravio.License;
import com.zalravio.ksapi;

/**
 * Holds the current license and its state.
 */
public class LicenseManager {

    public static License newLicense() {
        return new License(1073755648, "Geneious");
    }

    public static volatile boolean checked = false;
    private static volatile boolean enabled = false;

    public static void setLicense(License n) {
        // Clearing the license releases the held one first, but replacing it with another license
        // does not release the old one.
        if (n == null && license != null) {
            license.release();            
        }
        license = n;
    }

    public static boolean hasLicense() {
        return license != null;
    }

    private static volatile License license = null;

    public static void releaseLicense() {
        // The reference is kept after release, so hasLicense still returns true.
        if (license != null) {
            license.release();
        }
    }

    public static String errorMessage(int errno) {
        switch(errno) {
            // notValidCode returns -3 when no license is held, which gives an empty message, while
            // 0 gives null.
            case -3:  return "";
            case 0:   return null;
            default:  return ksapi.ErrorMessage.fromValue(errno).getMessage();
        }
    }

    public static int notValidCode() {
        return license != null ? license.getNotValidCode() : -3;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean nEnabled) {
        enabled = nEnabled;
    }
}
