/*
 * Checked exception that maps a ksapi error code through ErrorMessage.fromValue and uses its text
 * as the message; codes with no entry become UNKNOWN_ERROR.
 */
package com.zalravio;

public class LicenseException extends Exception {
    private ksapi.ErrorMessage errorMessage;

    public LicenseException(int err) {
        super(ksapi.ErrorMessage.fromValue(err).getMessage());
        this.errorMessage = ksapi.ErrorMessage.fromValue(err);
    }

    public LicenseException(int err, Throwable cause) {
        super(ksapi.ErrorMessage.fromValue(err).getMessage(), cause);
        this.errorMessage = ksapi.ErrorMessage.fromValue(err);
    }

    public ksapi.ErrorMessage getError() {
        return errorMessage;
    }
}
