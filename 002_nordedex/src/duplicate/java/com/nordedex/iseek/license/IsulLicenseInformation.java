/*
 * Adapts the ISUL license held by the license manager into the LicenseInformation queries the
 * application makes. Most methods re-read licenseSource.getActivation() on each call and fall back
 * to a free, null, empty or false answer when no usable license is present, so those answers
 * follow the manager's current state. Gated features differ: the constructor evaluates the static
 * predicates against the activation once and caches the results, so a later change of activation
 * does not alter them. getLicenseType also consults the offline grace period manager, and
 * getDescription builds its label from that type and the activation's plan code.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.application.isul.IsulLicenseManager;
import com.nordedex.iseek.application.isul.IsulUtils;
import com.nordedex.iseek.application.isul.OfflineGracePeriodManager;
import com.nordedex.isul.Activation;
import com.nordedex.isul.IsulLicense;
import com.nordedex.isul.ValidationResult;
import com.nordedex.isul.util.IsulStrings;

import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ArrayUtils;

/**
 * A LicenseInformation which is backed by and updated from an ISUL-based license manager and offline expiry validator.
 *
 */
public class IsulLicenseInformation extends LicenseInformation {
    private IsulLicenseManager licenseSource;
    private OfflineGracePeriodManager expiryChecker;
    /**
     * Matches an activation whose license id is one of four listed ids, or whose plan code
     * contains "student" or "academic"; four of the five gated features use it.
     */
    private static final Predicate<Activation> enterprisePredicate =
            activationIdIn("geneious_enterprise_license", "geneious_pro_monthly_license", "geneious_personal_pro_license", "geneious_group_pro_license")
                    .or(activationContains("student"))
                    .or(activationContains("academic"));
    /**
     * Map.of makes this immutable, and its keys are the only features that featureEnabled ever
     * holds. Luma needs the single enterprise license id, so student and academic plan codes do
     * not unlock it.
     */
    private static final Map<License.GatedFeature, Predicate<Activation>> featurePredicates =
            Map.of(License.GatedFeature.MultiInsertionPointCloning, enterprisePredicate,
                    License.GatedFeature.CircularAlignment, enterprisePredicate,
                    License.GatedFeature.Spacers, enterprisePredicate,
                    License.GatedFeature.OffTargetViewer, enterprisePredicate,
                    License.GatedFeature.Luma, activationIdIn("geneious_enterprise_license")
            );

    /**
     * Filled only by the constructor and never refreshed afterwards.
     */
    private Map<License.GatedFeature, Boolean> featureEnabled = new HashMap<>();


    public IsulLicenseInformation(IsulLicenseManager licenseSource, OfflineGracePeriodManager expiryChecker) {
        this.licenseSource = licenseSource;
        this.expiryChecker = expiryChecker;
        // This must run after licenseSource is assigned, because checkFeature reads it.
        for (Map.Entry<License.GatedFeature, Predicate<Activation>> entry : featurePredicates.entrySet()) {
            featureEnabled.put(entry.getKey(), checkFeature(entry.getKey()));
        }
    }


    @Override
    List<String> getSerializableFields() {
        return null;
    }

    @Override
    public int getNumberOfPermittedConcurrentUsers() {
        return 1;
    }

    @Override
    public Date getExpiryDate() {
        IsulLicense isulLicense = licenseSource.getActivation();
        if (isulLicense != null && isulLicense.isValid()) {
            // Returns null when there is no valid license. Otherwise the expiry time is converted
            // through IsulUtils.secondsToDate.
            return IsulUtils.secondsToDate(isulLicense.getActivation().getExpiryTime());
        }
        return null;
    }

    @Override
    public boolean shouldDisplayExpiringSoonWarning() {
        return false;
    }

    @Override
    Date getIssueDate() {
        IsulLicense isulLicense = licenseSource.getActivation();
        if (isulLicense != null && isulLicense.isValid()) {
            return IsulUtils.secondsToDate(isulLicense.getActivation().getIssueTime());
        }
        // Without a valid license this falls back to the epoch instead of null, so callers always
        // receive a Date.
        return Date.from(Instant.EPOCH);
    }

    @Override
    public LicenseDetails getLicenseType() {
        try {
            IsulLicense isulLicense = licenseSource.getActivation();
            if (isulLicense != null && isulLicense.isValid()) {
                // An expired offline grace period drops through to FREE even when the license
                // itself is valid. The trial flag is checked before the plan code, so a trial
                // always reports TRIAL_7_DAYS.
                if(!expiryChecker.isGracePeriodExpired()) {
                    if (isulLicense.getActivation().isTrial()) {
                        return FreeLicenseType.TRIAL_7_DAYS;
                    }
                    return IsulUtils.licenseTypeFromPlanCode(isulLicense.getActivation().getPlanCode());
                }
            }
        } catch (InvalidLicenseException e) {
                // An InvalidLicenseException while reading the license yields null, which is
                // distinct from FREE, so callers of this method can receive null.
                Logs.severe("Cannot get the LicenseType from underlying ISUL License data, error is: " + e.getMessage());
                return null;
        }
        return FreeLicenseType.FREE;
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public String getLicenseeName() {
        IsulLicense isulLicense = licenseSource.getActivation();
        // Unlike most methods here, this does not check isValid; a non-empty activation is enough
        // to return a name.
        if (isulLicense != null && isulLicense.getActivation() != null && !isulLicense.getActivation().isEmpty()) {
            // A non-empty secondary activation appends its name in parentheses. For example,
            // licensee "Lab A" with secondary "Group B" gives "Lab A (Group B)".
            return isulLicense.getActivation().getLicenseeName() + ((isulLicense.getSecondaryActivation() != null && !isulLicense.getSecondaryActivation().isEmpty()) ? " (" + isulLicense.getSecondaryActivation().getName() + ")" : "");
        }
        return null;
    }

    @Override
    boolean isPurchased() {
        IsulLicense isulLicense = licenseSource.getActivation();
        // Returns true only for a valid, non-trial license.
        if (isulLicense != null && isulLicense.isValid()) {
            if(isulLicense.getActivation().isTrial()) {
                //trial
                return false;
            }
            else {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean isGatedFeatureEnabledForLicense(License.GatedFeature feature) {
        // The feature must be a key of featurePredicates. Otherwise get returns null, and unboxing
        // that null to boolean throws NullPointerException.
        return this.featureEnabled.get(feature);
    }

    private boolean checkFeature(License.GatedFeature feature) {
        IsulLicense isulLicense = licenseSource.getActivation();
        // Validity is not checked here, only that an activation exists. Without a license or
        // activation every feature is off.
        if (isulLicense != null && isulLicense.getActivation() != null) {
            return featurePredicates.get(feature).test(isulLicense.getActivation());
        }
        return false;
    }

    private static Predicate<Activation> activationIdIn(String... ids) {
        // Matching is exact on the license id. A null id matches nothing, because ids holds no
        // null.
        return activation -> ArrayUtils.contains(ids, activation.getLicenseId());
    }

    private static Predicate<Activation> activationContains(String text) {
        // This is a case-sensitive substring test on the plan code, and a null plan code never
        // matches.
        return activation -> activation.getPlanCode() != null && activation.getPlanCode().contains(text);
    }

    @Override
    public boolean isLicensedToAComputerNotAUser() {
        IsulLicense isulLicense = licenseSource.getActivation();
        if (isulLicense != null && isulLicense.isLicensedToComputer()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean hasKey() {
        return false;
    }

    @Override
    boolean hasLicensee() {
        IsulLicense isulLicense = licenseSource.getActivation();
        // Requires a non-anonymous license with a non-empty activation that names a licensee.
        return isulLicense != null && !isulLicense.isAnonymous() && isulLicense.getActivation() != null && !isulLicense.getActivation().isEmpty() && isulLicense.getActivation().getLicensee() != null;
    }

    @Override
    boolean isUsingLicenseServer() {
        return false;
    }

    @Override
    public int getUltraVersion() {
        return -1;
    }

    @Override
    public Date getUpgradeEligibilityExpiryIfOldPerpetual() {
        return null;
    }

    @Override
    public String getDescription() {
        LicenseDetails licenseType = getLicenseType();
        // Paid types are labelled as category plus edition, both taken from the plan code. For
        // example, "academic_enterprise_plus" gives "Academic" and then "Enterprise Plus", so the
        // label is "Academic Enterprise Plus". An unmatched part leaves an empty string around the
        // space.
        if (licenseType != FreeLicenseType.FREE && licenseType != FreeLicenseType.TRIAL_7_DAYS) {
            String s = getActivationCode();
            return getLicenseCategory(s) + " " + getEditionName(s);
        } else {
            return super.getDescription();
        }
    }

    public String getActivationCode () {
        if (licenseSource.getActivation() != null && licenseSource.getActivation().getActivation() != null) {
            return licenseSource.getActivation().getActivation().getPlanCode();
        }
        // When no activation data is present, a warning is logged and "" is returned, so the
        // category and edition lookups both give "".
        Logs.warning("No ISUL license activation data found");
        return "";

    }

    private String getLicenseCategory(String s) {
        // The first match wins, so a code containing both "corporate" and "academic" is labelled
        // "Corporate".
        if (s.contains("corporate")) {
            return "Corporate";
        }
        if (s.contains("academic")) {
            return "Academic";
        }
        if (s.contains("student")) {
            return "Student";
        }
        return "";
    }

    private String getEditionName(String s) {
        // "enterprise_plus" is tested before "enterprise" because every code containing the first
        // also contains the second.
        if (s.contains("enterprise_plus")) {
            return "Enterprise Plus";
        }
        if (s.contains("enterprise")) {
            return "Enterprise";
        }
        if (s.contains("group")) {
            return "Team";
        }
        if (s.contains("personal")) {
            return "Personal";
        }
        return "";
    }

    @Override
    protected String _getDescription() {
        Modality licenseModality = getLicenseModality();
        // Group modality is shown as "team", and any other modality as its toString. The result
        // always starts with a space.
        return " " + (licenseModality == Modality.group ? "team" : licenseModality.toString());
    }

    @Override
    LicenseInformation.Modality getLicenseModality() {
        return (isGroupLicense(licenseSource.getActivation()) ? Modality.group : Modality.personal);
    }

    boolean isGroupLicense(IsulLicense isulLicense) {
        if (isulLicense != null && isulLicense.getActivation()!= null && isulLicense.isValid() && !IsulStrings.isEmpty(isulLicense.getActivation().getPlanCode())) {
            String s = isulLicense.getActivation().getPlanCode();
            // The plan code is lower-cased before matching, unlike activationContains, so "GROUP"
            // also counts here. Invalid or empty-plan licenses are personal.
            return s.toLowerCase().contains("group");
        }
        return false;
    }


    public String getLicenseeIdentifier() {
        IsulLicense isulLicense = licenseSource.getActivation();
        // Returns null unless the activation is non-empty and the identifier is non-empty.
        if (isulLicense != null && isulLicense.getActivation()!= null && !isulLicense.getActivation().isEmpty() && !IsulStrings.isEmpty(isulLicense.getLicenseeIdentifier())) {
            return isulLicense.getLicenseeIdentifier();
        }
        return null;
    }

    @Nullable
    public String getSecondaryLicenseeName(){
        IsulLicense isulLicense = licenseSource.getActivation();
        if (isulLicense != null && isulLicense.getSecondaryActivation()!= null && !isulLicense.getSecondaryActivation().isEmpty()) {
            String s = isulLicense.getSecondaryLicenseeName();
            if (IsulStrings.isEmpty(s)) {
                return null;
            }
            // For an expired secondary activation, the manager is asked to refresh its session
            // token, and the name is then re-read from the same isulLicense object.
            if (isulLicense.getSecondaryActivation().isExpired()) {
                licenseSource.refreshSessionTokenIfExpired();
                return isulLicense.getSecondaryLicenseeName();
            }
            return s;
        }
        return null;
    }


    @Nullable
    public String getNodeFingerprint() {
        IsulLicense isulLicense = licenseSource.getActivation();
        if (isulLicense != null && isulLicense.getActivation() != null) {
            // Returns "" rather than null when there is no license or activation, and logs a
            // warning.
            return licenseSource.getActivation().getActivation().getNodeFingerprint();
        } else {
            Logs.warning("No license data, cannot get the ISULNodeFingerprint");
            return "";
        }
    }

    public ValidationResult validate(){
        // There is no null check here, so the manager must currently hold a license.
        return licenseSource.getActivation().validate();

    }
}
