/*
 * Defines the fixed activation types as constants, each pairing an activation identifier, a
 * product label and a license feature name, and picks a license feature from a license source for
 * a type. findFeatureSpecifier looks up features by the type's feature name and filters them
 * through isUsable, which checks the expiry date and then a minimum version from DeveloperTools
 * unless version checking is disabled. Among usable features it prefers one whose vendor edition
 * matches the requested edition, then a non-trial feature, then a trial, then a fallback
 * specifier. isLicensed only tests whether the lookup returned anything, and equals and hashCode
 * compare the identifier, feature name and product.
 */
package com.nordedex.iseek.license.flexnetactivation;

import com.nordedex.activation.ActivationDates;
import com.nordedex.activation.ActivationType;
import com.nordedex.geneious.common.DeveloperTools;
import com.nordedex.geneious.common.VersionCheck;
import com.nordedex.iseek.license.FeatureLookup;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseApiConnection;
import com.nordedex.iseek.license.LicenseInfo;
import com.macrovision.flexlm.Feature;
import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.LicenseSource;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class ApplicationActivationType extends ActivationType {

    public static final String singleUserLicense = "single_user_license";
    public static final String groupLicense = "group_license";
    private static final String floatingLicense = "floating_license";
    public static final String publisherActivation = "PUBLISHER ACTIVATION";
    private static final String servedActivation = "SERVED ACTIVATION";

    public static final ApplicationActivationType proSingleUser = new ApplicationActivationType(
            publisherActivation, "Geneious Pro Single User", singleUserLicense);

    public static final ApplicationActivationType primePersonal = new ApplicationActivationType(
            publisherActivation, "Geneious Prime Personal", singleUserLicense);

    public static final ApplicationActivationType primeGroup = new ApplicationActivationType(
            publisherActivation, "Geneious Prime Group", groupLicense);

    public static final ApplicationActivationType proFloating = new ApplicationActivationType(
            servedActivation, "Geneious Pro Floating", floatingLicense);

    /**
     * Holds the same three strings as proFloating, so the two are equal under equals and hashCode.
     * isUsable picks its floating path by identity, though, so features for this instance are
     * checked like a non-floating type.
     */
    public static final ApplicationActivationType proFloatingServed = new ApplicationActivationType(
            servedActivation, "Geneious Pro Floating", floatingLicense);


    /**
     * Group comes before personal, and personal before single user; the floating types are not in
     * this order.
     */
    public static final ApplicationActivationType[] preferredOrder = {primeGroup, primePersonal, proSingleUser};


    /**
     * Private, so the static constants are the only instances.
     */
    private ApplicationActivationType(String identifier, String product, String feature) {
        super(identifier, product, feature);
    }

    public static List<ApplicationActivationType> allTypes() {
        return Arrays.asList(primeGroup, primePersonal, proSingleUser, proFloating, proFloatingServed);

    }
    public static List<String> featureNames() {
        return Arrays.asList(singleUserLicense, groupLicense, floatingLicense);
    }

    /**
     * True whenever the lookup returns a non-null array, even an empty one or one whose features
     * would all fail isUsable.
     */
    public final boolean isLicensed(LicenseSource source) throws LicenseApiConnection.TimeoutException, FlexlmException {
        return Objects.nonNull(FeatureLookup.findFeatures(source, featureName, false));
    }

    public FeatureSpecifier findFeatureSpecifier(LicenseSource source, String preferredEdition, boolean requireSpecificEdition) throws FlexlmException, InvalidLicenseException, LicenseApiConnection.TimeoutException {
        Feature[] features = FeatureLookup.findFeatures(source, featureName, false);
        // A null lookup result means nothing was found for the feature name, so a FlexlmException
        // with fixed codes is thrown.
        if (features == null) {
            throw new FlexlmException(-999, 0);
        }
        Feature firstOk = null;
        Feature trial = null;
        // A usable non-trial feature whose edition matches returns at once. Otherwise firstOk and
        // trial are overwritten on each match, so each ends up holding the last qualifying feature
        // in array order.
        for (Feature feature : features) {
            boolean floatingCheck = this == proFloating;
            if (isUsable(feature, floatingCheck)) {
                LicenseInfo.VendorInfo vendorInfo = new LicenseInfo.VendorInfo(feature.getVendorString());
                if (LicenseInfo.isTrial(vendorInfo.edition)) {
                    trial = feature;
                } else {
                    // A null preferredEdition never matches, because a null edition is excluded
                    // and a non-null edition never equals null. With requireSpecificEdition set,
                    // only an exact edition match or a trial can be chosen.
                    if (vendorInfo.edition != null && vendorInfo.edition.equals(preferredEdition)) {
                        return new FeatureSpecifier(feature);
                    } else if (!requireSpecificEdition) {
                        firstOk = feature;
                    }
                }
            }
        }
        if (firstOk != null) {
            return new FeatureSpecifier(firstOk);
        } else if (trial != null) {
            return new FeatureSpecifier(trial);
        } else {
            // Reached when no feature passed the checks, so callers still get a non-null specifier
            // built from the feature name and a fixed version string.
            return new FeatureSpecifier(featureName, "10000");
        }
    }

    private int toAdjustedVersion(String nonAdjustedVersion) {
        // Integer.parseInt throws NumberFormatException on non-digit input, and the catch clause
        // in isUsable does not handle that; the floating path checks for digits before calling
        // this.
        return LicenseInfo.getAdjustedUltraVersion(Integer.parseInt(nonAdjustedVersion));
    }

    private boolean isUsable(Feature feature, boolean floating) {
        try {
            Date expirationDate = ActivationDates.parseDate(feature.getExpirationDate(), true);
            // For a non-floating feature with a parsed expiry date, the result rests only on that
            // date being later than now. For example, a date of yesterday gives false, and the
            // version check is skipped. Floating features ignore expiry.
            boolean hasExpired = expirationDate != null && !floating;
            if (hasExpired) {
                return expirationDate.after(new Date());
            }
            // With version checking disabled, any feature that got past the expiry step counts as
            // usable.
            if (VersionCheck.isDisabled()) {
                return true;
            }
            String version = feature.getVersion();
            if (floating) {
                if (version.matches("\\d+")) { // non-numeric versions are accepted without a version check
                    int adjustedVersion = toAdjustedVersion(version);
                    return adjustedVersion >= DeveloperTools.getRequiredLicenseVersion();
                } else return true;
            } else {
                // For non-floating features, the start date and version are combined into one
                // version string and compared, once adjusted, against the same minimum.
                Date startDate = ActivationDates.parseDate(feature.getStartDate(), false);
                String yyyymmdd = ActivationDates.toVersionString(startDate, version);
                return toAdjustedVersion(yyyymmdd) >= DeveloperTools.getRequiredLicenseVersion();
            }
        } catch (ParseException e) {
            // A ParseException from either date parse makes the feature count as unusable, so the
            // loop in findFeatureSpecifier skips it.
            return false; // something errored, not useable, ignore silently.
        }
    }

    public FeatureSpecifier getFeatureSpecifier(LicenseSource source) throws FlexlmException, LicenseApiConnection.TimeoutException, InvalidLicenseException {
        // With no preferred edition and no edition requirement, this returns the last usable
        // non-trial feature, else a trial, else the fallback.
        return findFeatureSpecifier(source, null, false);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal instances hash alike.
        return Objects.hash(identifier, featureName, product);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass excludes subclasses. The cast to the parent type reads the inherited
        // fields.
        if (o == null || getClass() != o.getClass()) return false;
        ActivationType that = (ActivationType) o;
        return Objects.equals(identifier, that.identifier) &&
                Objects.equals(featureName, that.featureName) &&
                Objects.equals(product, that.product);
    }

    @Override
    public String toString() {
        return "ApplicationActivationType{" +
                "identifier='" + identifier + '\'' +
                ", feature='" + featureName + '\'' +
                ", product='" + product + '\'' +
                '}';
    }
}
