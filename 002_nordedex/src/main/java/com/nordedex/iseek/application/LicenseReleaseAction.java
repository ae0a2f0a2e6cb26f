/*
 * Base class for releasing a license. Subclasses decide whether release is offered, supply the
 * license name and handle confirmation. The shared release() sends the stored key and secret to
 * the license service and wraps the reply.
 */
package com.nordedex.iseek.application;

import com.nordedex.iseek.application.lks.LicenseReleaseResponse;
import com.nordedex.iseek.application.lks.LicenseService;

abstract class LicenseReleaseAction {
    protected final String licenseKey;
    protected final String licenseSecret;
    protected LicenseService licenseClient = new LicenseService();
    protected String message;
    protected final String releaseConfirmation = "<html>" +
            "<b>Are you sure you want to release your license? </b><br><br>" +
            "Licenses can only be released a limited number of times. </a><br><br>" +
            "</html>";

    protected LicenseReleaseAction(String licenseKey, String licenseSecret) {
        this.licenseKey = licenseKey;
        this.licenseSecret = licenseSecret;
    }

    abstract boolean canRelease();

    /**
     * This method is final, so every subclass sends the same key and secret and reads the reply
     * the same way.
     */
    final LicenseReleaseResult release() {
        LicenseReleaseResponse response = licenseClient.getReleaseResponse(licenseKey, licenseSecret);
        return new LicenseReleaseResult(response.canLicenseBeRelease(), response.getMessage());
    }

    public String getMessage() {
        return this.message;
    }

    abstract String getLicenseName();

    /**
     * Turns simple HTML into one line of text: "<b>Hi</b><br>x" becomes "Hi. x". Other tags are
     * kept.
     */
    protected static String toPlainText(String html) {
        return html.replace("<br>", ". ").replace("<b>", "").replace("</b>", "");
    }

    abstract LicenseReleaseResult confirmRelease();
}
