package com.nordedex.iseek.license;

/**
 * A licence key, licence file, stored licence or licence server answer that can't be used. The message is shown to
 * the user (html allowed).
 */
public class InvalidLicenseException extends Exception {

    /**
     * Why a licence could not be used, where the callers treat a cause differently from the rest.
     */
    public enum Reason {
        /** The licence itself is not valid. */
        INVALID,
        /** The floating licence server did not answer in time. */
        SERVER_TIMEOUT
    }

    private final Reason reason;

    public InvalidLicenseException(String message) {
        this(Reason.INVALID, message, null);
    }

    /**
     * @param message the message for the user
     * @param error   false when the message is a notice rather than an error (e.g. the licence is registered
     *                already): then no stack trace is recorded
     */
    public InvalidLicenseException(String message, boolean error) {
        super(message, null, true, error);
        this.reason = Reason.INVALID;
    }

    public InvalidLicenseException(Throwable cause) {
        this(Reason.INVALID, cause.getMessage(), cause);
    }

    public InvalidLicenseException(Reason reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
