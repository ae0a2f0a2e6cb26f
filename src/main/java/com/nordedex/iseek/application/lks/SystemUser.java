package com.nordedex.iseek.application.lks;

/**
 * The user this program runs as on this computer.
 */
final class SystemUser {
    private SystemUser() {
    }

    /**
     * @return the login name, or null if it can't be read
     */
    static String getName() {
        try {
            return System.getProperty("user.name");
        } catch (SecurityException e) {
            return null;
        }
    }
}
