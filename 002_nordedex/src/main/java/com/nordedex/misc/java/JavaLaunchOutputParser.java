/*
 * Watches a launched Java process by sending every stdout and stderr line through processLine.
 * That method records three things: the path of the first hs_err log line, whether the
 * out-of-memory banner appeared, and the failure type of the first line any failure type
 * recognises. Afterwards the caller reads these through the getters, and getException turns the
 * recorded type into an exception. The getException result is null when no line matched.
 */
package com.nordedex.misc.java;

import com.nordedex.geneious.publicapi.utilities.Execution;

import javax.annotation.Nullable;

public class JavaLaunchOutputParser extends Execution.OutputListener {

    private JavaLaunchFailureType failureType;
    private String failureLine;

    @Override
    public void stdoutWritten(String line) {
        processLine(line);
    }

    @Override
    public void stderrWritten(String line) {
        processLine(line);
    }


    private String jvmErrorFile = null;
    private boolean outOfMemory = false;

    public boolean isOutOfMemoryError() {
        return outOfMemory;
    }

    public String getJvmErrorFile() {
        return jvmErrorFile;
    }

    public void processLine(String line) {
        if(jvmErrorFile == null) {
            // Only the first such line is kept, because of the null check above. For example, "#
            // /tmp/hs_err_pid12.log" yields "/tmp/hs_err_pid12.log" once the two-character "# "
            // prefix is cut off.
            if(line != null && line.startsWith("# ") && line.endsWith(".log") && line.contains("hs_err_")) {
                jvmErrorFile = line.substring(2);
            }
        }
        if(line != null && line.equals("# There is insufficient memory for the Java Runtime Environment to continue.")) {
            outOfMemory = true;
        }
        // Once a type is set, later lines are not checked again. Within the matching line the loop
        // has no break, so if several types recognise it, the last in declaration order wins.
        if(failureType == null) {
            for(JavaLaunchFailureType launchFailureType : JavaLaunchFailureType.values()) {
                if(launchFailureType.recognises(line)) {
                    failureLine = line;
                    failureType = launchFailureType;
                }
            }
        }
    }

    @Nullable
    public String getFailureLine() {
        return failureLine;
    }

    /**
     * @param errorCode An error code to bundle with the exception.
     * @return the exception for the recognised failure, or null if no failure was recognised
     */
    @Nullable
    public JavaLaunchFailureException getException(int errorCode) {
        // The given error code is handed to the recorded type, so the same parser state can build
        // exceptions with different codes.
        return failureType != null ? failureType.getAsException(errorCode) : null;
    }
}
