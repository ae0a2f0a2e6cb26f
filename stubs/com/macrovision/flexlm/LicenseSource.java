// Stand-in for com.macrovision.flexlm.LicenseSource, the Java client of the FlexNet (FLEXlm) licence server (a commercial
// product, not served by Maven Central or Debian). This stand-in has no licence server behind it: every licence
// request is refused with a FlexlmException, so the program takes its own no-licence path. Written from this
// program's callers only.
package com.macrovision.flexlm;

/**
 * Where licences come from: a licence server ("port@host") or the local trusted storage ("TRUSTED_STORAGE").
 */
public interface LicenseSource {

    /**
     * Opens a licence source. Always refused here: there is no FlexNet service to open it with.
     *
     * @param sourceName     "port@host" of a licence server, or "TRUSTED_STORAGE"
     * @param vendorInfo     the application's vendor information
     * @param connectionData how to talk to a licence server
     * @throws FlexlmException always
     */
    static LicenseSource createLicenseSource(String sourceName, Object vendorInfo, ConnectionData connectionData) throws FlexlmException {
        throw FlexlmException.refused("Cannot connect to license source " + sourceName);
    }

    /**
     * @return the features of that name the source holds
     */
    Feature[] getFeatureDetails(String featureName) throws FlexlmException;
}
