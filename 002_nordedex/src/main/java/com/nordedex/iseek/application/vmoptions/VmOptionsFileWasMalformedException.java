/*
 * Concrete VmOptionsFileException subtype, so handlers of the base type also receive it; each
 * constructor only forwards message and/or cause upward.
 */
package com.nordedex.iseek.application.vmoptions;

public class VmOptionsFileWasMalformedException extends VmOptionsFileException {
    public VmOptionsFileWasMalformedException(String message) {
        super(message);
    }

    public VmOptionsFileWasMalformedException(String message, Throwable cause) {
        super(message, cause);
    }

    public VmOptionsFileWasMalformedException(Throwable cause) {
        super(cause);
    }
}
