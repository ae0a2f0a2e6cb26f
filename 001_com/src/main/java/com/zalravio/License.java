/*
 * Wraps the native KeyAccess calls in ksapi to obtain, check, renew and return a license key for
 * one program id and name. The constructor keeps the id and name only when the native library
 * loaded, and every later call checks that first. fKey holds the current key handle; it is
 * returned before a new obtain, by release, or by the rollback of an obtain. obtain and
 * canDisableExternalPolling run their native work through performInNewThread and turn its wrapped
 * errors and timeouts into results or LicenseExceptions.
 */
package com.zalravio;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.license.LicenseApiConnection;
import com.google.gag.annotation.remark.Magic;
import com.google.gag.enumeration.MagicType;

 @Magic(type=MagicType.VOODOO)
public class License extends LicenseApiConnection {

    /**
     * Status codes: 0 means valid and the negatives are local errors; getNotValidCode can also
     * pass on a raw ksapi result code.
     */
    public static final int LICENSE_VALID = 0;
    public static final int LICENSE_VERSION_TOO_OLD = -1;

    public static final int LICENSE_ERROR = -2;
    public static final int LICENSE_NOT_PRESENT = -3;

    /**
     * True only when KeyInitLib reported KEY_SUCCESS during construction.
     */
    private boolean fLoaded;
    private int fID = 0;
    private String fName = null;
    /**
     * Handle passed to the native key calls; null means no key is held.
     */
    private Integer fKey = null;

    public License(int id, String name) {
        fLoaded = false;
        // KeyInitLib returns 0 when some native library loaded and -1 otherwise, and KEY_SUCCESS
        // is 0.
        if(ksapi.KeyInitLib() == (ksapi.KEY_SUCCESS)) {
            fLoaded = true;
            fID = id;
            fName = name;
        }
    }

    /**
     * Returns the client version number, or LICENSE_VERSION_TOO_OLD (-1) when the version is below
     * the platform minimum or the native call is not linked.
     */
    private static int getVersion() {
        Integer verNum = new Integer(0);
        Integer buildNum = new Integer(0);

        try {
            ksapi.KeyVersion(verNum, buildNum);
            // The minimum is 24837 on Windows and 24867 elsewhere.
            if (verNum < getMinCompatibleVersion()) {
                return LICENSE_VERSION_TOO_OLD;
            }
            return verNum;
        }
        catch (UnsatisfiedLinkError ex) {
            return LICENSE_VERSION_TOO_OLD;
        }
    }

    static int getMinCompatibleVersion() {
        if (SystemUtilities.isWindows()) {
            return 24837;
        }
        else {
            return 24867;
        }
    }
    
    public static boolean canDisableExternalPolling() {
        try {
            Boolean isCompatible =
                    performInNewThread(new LicenseApiConnection.ApiCall<Boolean>() {
                        @Override
                        protected Boolean call() {
                            // A missing or old client gives -1, which fails this comparison.
                            return getVersion() >= 24899;
                        }
                    }, "check your Zalravio version", 10000, true);
            // A null result counts as compatible.
            if (isCompatible == null) { // no result is treated as compatible
                isCompatible = true;
            }
            return isCompatible;
        } catch (LicenseApiCallException e) {
            // Call errors are rethrown unchecked.
            throw new RuntimeException(e);
        } catch (TimeoutException e) {
            // A timeout also counts as compatible.
            return true;
        }
    }

    public boolean loaded() {
        return fLoaded;
    }
    
    /**
     * Obtain a Zalravio license
     * @param sdvFlags options for KeyObtain
     * @param silent whether to suppress messages to the user
     * @return a byte array
     * @throws LicenseException if anything goes wrong
     */
    public byte[] obtain(final int sdvFlags, final boolean silent) throws LicenseException {
        try {
            return performInNewThread(new LicenseApiConnection.ApiCall<byte[]>() {
                @Override
                protected byte[] call() throws LicenseApiCallException {
                    try {
                        return _obtain(sdvFlags);
                    } catch (LicenseException e) {
                        // Wrapped so that it passes through performInNewThread; it is unwrapped
                        // again in the outer catch.
                        throw new LicenseApiCallException(e);
                    }
                }
                @Override
                protected void rollback() {
                    // Hands the current key back to the client.
                    ksapi.KeyReturn(fKey); //return the key
                }
            }, "obtain a Zalravio license", 40000, silent);
        } catch (LicenseApiCallException e) {
            // Unwraps the LicenseException that call wrapped.
            throw (LicenseException) e.getCause();
        } catch (TimeoutException e) {
            // A timeout is reported with the TIMEOUT code, -3.
            throw new LicenseException(ksapi.ErrorMessage.TIMEOUT.getValue());
        }
    }

    private byte[] _obtain(int sdvFlags) throws LicenseException {
        if(!fLoaded) {
            throw new LicenseException(ksapi.ErrorMessage.KEY_NOCLIENT.getValue());
        }

        // The version is checked before any key is returned or obtained.
        if(getVersion() == LICENSE_VERSION_TOO_OLD) {
            throw new LicenseException(ksapi.ErrorMessage.TOO_OLD.getValue());
        }

        // Any key already held is returned first, so a repeated obtain does not keep two keys.
        if(fKey != null) {
            try {
                ksapi.KeyReturn(fKey);
            } catch (UnsatisfiedLinkError ex) {
                // the key could not be returned; ignored
            }
        }

        byte[] buffer = new byte[512];
        int result;
        fKey = new Integer(0);

        try {
            // SDV_NOEXIT is always added to the caller's flags.
            result = ksapi.KeyObtain(null, fID, sdvFlags | ksapi.SDV_NOEXIT, 0, buffer, fName, null, fKey);
        } catch (UnsatisfiedLinkError ex) {
            // Link errors are rethrown unchanged here, while update turns them into NOT_LINKED.
            throw ex;
        }
        // On failure the handle is cleared and the native code is mapped through
        // ErrorMessage.fromValue; unknown codes become UNKNOWN_ERROR.
        if (result != ksapi.KEY_SUCCESS) {
            fKey = null;
            throw new LicenseException(result);
        }
        // The new key's status is checked at once; a key that fails is returned through release
        // before throwing.
        result = getNotValidCode();
        if (result != LICENSE_VALID) {
            release();
            throw new LicenseException(result);
        }
        return buffer;
    }

    public byte[] update() throws LicenseException {
        return update(null);
    }

    public byte[] update(byte[] obtainFlags) throws LicenseException {
        if (!fLoaded) {
            throw new LicenseException(ksapi.ErrorMessage.KEY_NOCLIENT.getValue());
        }
        if (fKey == null) {
            throw new LicenseException(ksapi.ErrorMessage.KEY_NOTAVAIL.getValue());
        }

        // The 512-byte buffer passed to KeyUpdate is returned to the caller.
        byte[] buffer = new byte[512];

        int result;
        try {
            result = ksapi.KeyUpdate(fKey, obtainFlags, buffer);
        } catch (UnsatisfiedLinkError ex) {
            // A missing native link is reported as NOT_LINKED, -1.
            throw new LicenseException(ksapi.ErrorMessage.NOT_LINKED.getValue());
        }
        if (result != ksapi.KEY_SUCCESS) {
            throw new LicenseException(result);
        }
        return buffer;
    }

    public int getNotValidCode() {
        if (!fLoaded) {
            return LICENSE_ERROR;
        }
        if (fKey == null) {
            return LICENSE_ERROR;
        }

        int result;
        Integer retFlags = new Integer(0);

        try {
            result = ksapi.KeyStatus(fKey, retFlags, null);
        } catch (UnsatisfiedLinkError ex) {
            return LICENSE_ERROR;
        }
        // A failed status call passes its native code back unchanged.
        if (result != ksapi.KEY_SUCCESS)  {
            return result;
        }

        // At least one of the detachable (0x1) or have-key (0x80) bits must be set: flags 0x80
        // pass, while 0x02 alone gives LICENSE_ERROR.
        if ((retFlags & (ksapi.SC_DETACHABLE | ksapi.SC_HAVEKEY)) == 0) {
            return LICENSE_ERROR;
        }

        return LICENSE_VALID;
    }

    public void release() {
        if (fLoaded && (fKey != null)) {
            try {
                ksapi.KeyReturn(fKey);
            } catch (UnsatisfiedLinkError ex) {
                // the key could not be returned; ignored
            }
            // The handle is cleared even when the native return failed.
            fKey = null;
        }
    }
}
