// Stand-in for com.macrovision.flexlm.FlexlmException, the Java client of the FlexNet (FLEXlm) licence server (a commercial
// product, not served by Maven Central or Debian). This stand-in has no licence server behind it: every licence
// request is refused with a FlexlmException, so the program takes its own no-licence path. Written from this
// program's callers only.
package com.macrovision.flexlm;

/**
 * A FlexNet error: a major code (the kind of error) and a minor code (its detail). The message ends with the two
 * codes in parentheses, e.g. "Cannot connect to license server (-15,0)" (the refusals of this stand-in have no
 * other parentheses).
 */
public class FlexlmException extends Exception {
    /** The major code of a licence source that cannot be reached. */
    private static final int CANNOT_CONNECT = -15;

    private final int major;
    private final int minor;

    public FlexlmException(int major, int minor) {
        this(major, minor, "FlexNet licensing error");
    }

    public FlexlmException(int major, int minor, String message) {
        super(message + " (" + major + "," + minor + ")");
        this.major = major;
        this.minor = minor;
    }

    /**
     * The refusal this stand-in gives to every licence request: there is no licence server to reach.
     *
     * @param request what was asked for, e.g. "Cannot connect to license source 27001@localhost"
     */
    static FlexlmException refused(String request) {
        return new FlexlmException(CANNOT_CONNECT, 0, request + ": this build has no FlexNet licensing service");
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
