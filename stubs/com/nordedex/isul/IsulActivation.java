// Stand-in for com.nordedex.isul.IsulActivation, part of ISUL, the online user licensing client library of the
// program's maker (not served by Maven Central or Debian). No licensing service is reached: every request is answered
// with a refusal made here. Written from this program's callers only.
package com.nordedex.isul;

/**
 * The answer of the licensing service to a request: the activation it validated, or why it couldn't.
 */
public final class IsulActivation implements Activation {

    /**
     * The session token of a validated activation.
     */
    public interface SessionToken {
        boolean isEmpty();

        boolean isExpired();

        long getExpiry();

        String getValue();
    }

    /**
     * The licence an activation was made for.
     */
    public interface LicenseInfo {
        /** @return e.g. "NODE_LOCKED" */
        String getLicenseType();
    }

    private static final int SERVICE_NOT_AVAILABLE = -1;

    private final String errorMessage;

    private IsulActivation(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * @return the answer to a request that could not be made: nothing is activated, released or validated
     */
    static IsulActivation refused(String request) {
        return new IsulActivation("The online licensing service is not available (" + request + ").");
    }

    public boolean isActivated() {
        return false;
    }

    public boolean isReleased() {
        return false;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getErrorCode() {
        return SERVICE_NOT_AVAILABLE;
    }

    public String getDescription() {
        return errorMessage;
    }

    /** @return the exception behind the refusal; none here */
    public Throwable getCause() {
        return null;
    }

    /** @return the session token; none without an activation */
    public SessionToken getSessionToken() {
        return null;
    }

    /** @return the licence activated; none without an activation */
    public LicenseInfo getLicenseInfo() {
        return null;
    }

    @Override
    public ValidationResult getValidationResult() {
        return ValidationResult.ValidationFailed;
    }

    @Override
    public boolean isOffline() {
        return false;
    }

    @Override
    public boolean isExpiringSoon() {
        return false;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public boolean isTrial() {
        return false;
    }

    @Override
    public String getType() {
        return "";
    }

    @Override
    public String getProductCode() {
        return null;
    }

    @Override
    public String getLicenseeName() {
        return null;
    }

    @Override
    public String getLicensee() {
        return null;
    }

    @Override
    public String getNodeFingerprint() {
        return null;
    }

    @Override
    public long getExpiry() {
        return 0;
    }

    @Override
    public long getIssued() {
        return 0;
    }

    @Override
    public Subscription getSubscription() {
        return null;
    }

    @Override
    public ActivationProperties getProperties() {
        return null;
    }
}
