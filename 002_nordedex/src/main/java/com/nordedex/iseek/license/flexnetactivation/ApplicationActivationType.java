/*
 * Defines a fixed set of activation types, each pairing an activation identifier, a product label
 * and a feature name. findFeature asks the license server for all entries of this type's feature
 * and drops those that fail an expiry or version test. It then prefers an entry whose vendor
 * activation ID matches the requested one, then the last valid non-trial entry, then a trial, and
 * finally a fallback specifier. equals and hashCode compare the three fields.
 */
package com.nordedex.iseek.license.flexnetactivation;

import com.nordedex.activation.ActivationDates;
import com.nordedex.activation.ActivationType;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.VersionCheck;
import com.nordedex.iseek.license.FlexnetLicenseInformation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseApiConnection;
import com.nordedex.iseek.license.LicenseServerApi;
import com.macrovision.flexlm.Feature;
import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.LicenseSource;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Represents an Activation that an end user may have.
 */
public class ApplicationActivationType extends ActivationType {
    public static final String singleUserFeature = "single_user_license";
    public static final String groupFeature = "group_license";
    private static final String floatingFeature = "floating_license";

    public static final String publisherActivation = "PUBLISHER ACTIVATION";
    private static final String servedActivation = "SERVED ACTIVATION";

    /**
     * Publisher types use the single-user or group feature, and served types use the floating
     * feature.
     */
    public static final ApplicationActivationType proSingleUser = new ApplicationActivationType(publisherActivation, "Geneious Pro Single User", singleUserFeature);
    public static final ApplicationActivationType primePersonal = new ApplicationActivationType(publisherActivation, "Geneious Prime Personal", singleUserFeature);
    public static final ApplicationActivationType primeGroup = new ApplicationActivationType(publisherActivation, "Geneious Prime Group", groupFeature);

    public static final ApplicationActivationType proFloating = new ApplicationActivationType(servedActivation, "Geneious Pro Floating", floatingFeature);
    /**
     * Has the same three fields as proFloating, so equals and hashCode treat the two as equal.
     * findFeature's identity test, however, validates only proFloating as floating.
     */
    public static final ApplicationActivationType servedFloating = new ApplicationActivationType(servedActivation, "Geneious Pro Floating", floatingFeature);

    public static final ApplicationActivationType[] publisherTypes = {primeGroup, primePersonal, proSingleUser};

    private int toAdjustedVersion(String versionString) {
        // Parses the raw digits and maps them through FlexnetLicenseInformation's adjustment so
        // they can be compared with ProductName.getCurrentVersion.
        return FlexnetLicenseInformation.getAdjustedUltraVersion(Integer.parseInt(versionString));
    }

    // Non-floating features with an expiration date are checked by date; otherwise the licensed version is compared to the current one.
    private boolean isFeatureValid(Feature feature, boolean floating) {
        try {
            // A null expiration date sends even non-floating features to the version check below.
            // Floating features ignore the date entirely.
            Date expirationDate = ActivationDates.parseDate(feature.getExpirationDate(), true);
            if (expirationDate != null && !floating) {
                return expirationDate.after(new Date());
            } else {
                if(VersionCheck.isDisabled()) {
                    return true;
                }
                String versionString = feature.getVersion();
                if(floating) {
                    // Only all-digit versions are compared: "12" is adjusted and compared, while
                    // "12.1" fails the pattern and counts as valid.
                    if(versionString.matches("\\d+")) {
                        return toAdjustedVersion(versionString) >= ProductName.getCurrentVersion();
                    } else {
                        return true;
                    }
                }
                // Non-floating features without an expiry derive a build number from the start
                // date and version string, then compare it the same way.
                Date purchaseDate = ActivationDates.parseDate(feature.getStartDate(), false);
                String buildNumberString = ActivationDates.getBuildNumber(purchaseDate, versionString);
                return toAdjustedVersion(buildNumberString) >= ProductName.getCurrentVersion();
            }
        } catch (ParseException e) {
            return false;
        }
    }

    private ApplicationActivationType(String identifier, String product, String feature) {
        super(identifier, product, feature);
    }

    public static List<ApplicationActivationType> all() {
        return Arrays.asList(primeGroup, primePersonal, proSingleUser, proFloating, servedFloating);
    }

    public static List<String> featureNames() {
        return Arrays.asList(singleUserFeature, groupFeature, floatingFeature);
    }

    public final boolean isLicensed(LicenseSource serverLicenseSource) throws LicenseApiConnection.TimeoutException, FlexlmException {
        // True whenever the server returns any array for this feature, including an empty one.
        // Only a null result counts as unlicensed.
        return Objects.nonNull(LicenseServerApi.getLicenseDetails(serverLicenseSource, feature, false));
    }

    public FeatureSpecifier findFeature(LicenseSource source, String activationId, boolean perfectMatchOnly) throws FlexlmException, InvalidLicenseException, LicenseApiConnection.TimeoutException {
        Feature[] features = LicenseServerApi.getLicenseDetails(source, feature, false);
        if (features == null) {
            // Receiving no details at all from the server is reported as an exception instead of
            // falling back to a default specifier.
            throw new FlexlmException(-999, 0);
        }
        Feature closestMatchFeature = null;
        Feature trialFeature = null;
        for (Feature feature : features) {
            // Invalid features are skipped before any matching, so an expired or out-of-version
            // entry is never chosen, not even as a trial.
            if (!isFeatureValid(feature, this == proFloating)) {
                continue;
            }
            FlexnetLicenseInformation.VendorStringData vendorStringData = new FlexnetLicenseInformation.VendorStringData(feature.getVendorString());
            // Trial features are never returned as a perfect or closest match. The last valid
            // trial seen is kept as a second fallback.
            if (FlexnetLicenseInformation.isTrial(vendorStringData.activationId)) {
                trialFeature = feature;
                continue;
            }
            // A null activationId, as findDefaultFeature passes, never matches, so that path
            // returns the closest or trial match.
            if(vendorStringData.activationId != null && vendorStringData.activationId.equals(activationId)) {
                // Perfect match found
                return new FeatureSpecifier(feature);
            } else if (!perfectMatchOnly) {
                // Of the non-trial features, this one is the closest match
                closestMatchFeature = feature;
            }
        }
        // closestMatchFeature holds the last valid non-trial feature in server order. It stays
        // null when perfectMatchOnly is set, so in that case a trial or the fallback is used.
        if(closestMatchFeature != null) {
            return new FeatureSpecifier(closestMatchFeature);
        } else if (trialFeature != null) {
            return new FeatureSpecifier(trialFeature);
        } else {
            // With nothing usable, a specifier is built from this type's feature name and the
            // fixed "10000" argument instead of failing.
            return new FeatureSpecifier(feature, "10000");
        }
    }

    public FeatureSpecifier findDefaultFeature(LicenseSource serverLicenseSource) throws FlexlmException, LicenseApiConnection.TimeoutException, InvalidLicenseException {
        return findFeature(serverLicenseSource, null, false);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal types always produce equal
        // hashes.
        return Objects.hash(identifier, feature, product);
    }

    @Override
    public boolean equals(Object o1) {
        if (this == o1) return true;
        // The getClass comparison means an instance of a subclass is never equal to an
        // ApplicationActivationType.
        if (o1 == null || getClass() != o1.getClass()) return false;
        ActivationType that = (ActivationType)o1;
        return Objects.equals(identifier, that.identifier) &&
                Objects.equals(feature, that.feature) &&
                Objects.equals(product, that.product);
    }

    @Override
    public String toString() {
        return "ApplicationActivationType{" +
                "identifier='" + identifier + '\'' +
                ", feature='" + feature + '\'' +
                ", product='" + product + '\'' +
                '}';
    }
}
