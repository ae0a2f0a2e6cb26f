// Stand-in for com.nordedex.activation.LicenseActivation, part of the FlexNet trusted-storage activation library that
// the program ships with its FlexNet client (not served by Maven Central or Debian). No FlexNet activation service is
// here: this stand-in activates nothing and holds no activations. Written from this program's callers only.
package com.nordedex.activation;

/**
 * Activations in FlexNet trusted storage.
 */
public final class LicenseActivation {
    private LicenseActivation() {
    }

    /**
     * One activation in trusted storage, as the activation utility lists it.
     */
    public static final class ActivationRecord {
        private final String featureInfo;
        private final String details;
        private final String key;

        public ActivationRecord(String featureInfo, String details, String key) {
            this.featureInfo = featureInfo;
            this.details = details;
            this.key = key;
        }

        /** @return the feature line, "NAME=feature;..." */
        public String getFeatureInfo() {
            return featureInfo;
        }

        public String getDetails() {
            return details;
        }

        /** @return the activation id (fulfilment key) */
        public String getKey() {
            return key;
        }
    }
}
