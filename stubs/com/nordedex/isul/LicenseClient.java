// Stand-in for com.nordedex.isul.LicenseClient, part of ISUL, the online user licensing client library of the program's
// maker (not served by Maven Central or Debian). No licensing service is reached: every request is refused: nothing is
// activated, validated or released, and the program's own code takes its no-licence path. Written from this program's
// callers only.
package com.nordedex.isul;

import com.nordedex.isul.listeners.ReleaseRequest;
import com.nordedex.isul.listeners.ValidationListener;

import java.util.Map;

/**
 * The library's client of the licensing service for one product. Requests are answered through the
 * {@link ValidationListener}s given with them. Here the service is never reached: each request is answered with a
 * refusal ({@link IsulActivation#isActivated()} false, {@link ValidationResult#ValidationFailed}).
 */
public final class LicenseClient {
    private final IsulConfiguration configuration;

    public LicenseClient(IsulConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * @return the activation on this computer; null: nothing has been activated through this stand-in
     */
    public Activation getActivation() {
        return null;
    }

    /**
     * @return the licence data on this computer; null: there is none without an activation
     */
    public LicenseToken getLicenseToken() {
        return null;
    }

    /**
     * Validates the activation with the licensing service (and reports the launch or background check).
     */
    public void phoneHome(String reason, ReleaseRequest[] listeners) {
        refuse(reason, listeners);
    }

    /**
     * Opens the activation pages in a window of the program.
     */
    public void startActivation(String reason, ReleaseRequest[] listeners) {
        refuse(reason, listeners);
    }

    /**
     * Opens the activation pages in the system's browser.
     */
    public void startBrowserActivation(String reason, ReleaseRequest... listeners) {
        refuse(reason, listeners);
    }

    /**
     * Releases the activation of this computer.
     */
    public IsulActivation release(ReleaseRequest[] listeners) {
        return refuse("Release", listeners);
    }

    public ReleaseQuota getReleaseQuota(com.nordedex.isul.model.ReleaseRequest[] requests) {
        return ReleaseQuota.refused();
    }

    /**
     * Keeps settings with the activation.
     *
     * @throws IllegalStateException always: there is no activation to keep them with
     */
    public void saveSettings(Map<String, String> settings) {
        throw new IllegalStateException("No activation of " + configuration.getProductId() + " to keep settings with");
    }

    /**
     * Told that a licence was registered another way, so that the activation is validated again. Without an
     * activation there is nothing to validate again, so nothing happens here.
     */
    public void notifyRegistered() {
    }

    private static IsulActivation refuse(String reason, ReleaseRequest[] listeners) {
        IsulActivation refusal = IsulActivation.refused(reason);
        for (ReleaseRequest listener : listeners) {
            if (listener instanceof ValidationListener) {
                ((ValidationListener) listener).onValidationFinished(reason, refusal);
            }
        }
        return refusal;
    }
}
