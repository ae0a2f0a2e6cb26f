/*
 * A checked exception describing a JVM crash. It holds the process return code, the hs_err log
 * path, the out-of-memory flag and the run result, and exposes them through getters. All four
 * fields are final and stored as given, without checks. No message or cause is passed to
 * Exception, so getMessage stays null.
 */
package com.nordedex.misc.java;

import com.nordedex.iseek.application.launcherwrapper.LaunchISeekMainWithEnvironment;

public class JvmCrashException extends Exception {
    private final String jvmErrorFile;
    private final LaunchISeekMainWithEnvironment.GeneiousRunResult result;
    private final int returnCode;
    private final boolean isOutOfMemoryError;

    public String getJvmErrorFile() {
        return jvmErrorFile;
    }

    public boolean isOutOfMemoryError() {
        return isOutOfMemoryError;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public LaunchISeekMainWithEnvironment.GeneiousRunResult getResult() {
        return result;
    }

    public JvmCrashException(int returnCode, String jvmErrorFile, boolean isOutOfMemoryError, LaunchISeekMainWithEnvironment.GeneiousRunResult result) {
        this.returnCode = returnCode;
        this.isOutOfMemoryError = isOutOfMemoryError;
        this.jvmErrorFile = jvmErrorFile;
        this.result = result;
    }
}
