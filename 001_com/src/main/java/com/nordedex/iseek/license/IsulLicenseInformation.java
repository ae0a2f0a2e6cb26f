package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.application.isul.OfflineGracePeriodManager;
import com.nordedex.iseek.application.isul.IsulLicenseManager;
import com.nordedex.iseek.application.isul.IsulConversions;
import com.nordedex.isul.Activation;
import com.nordedex.isul.LicenseToken;
import com.nordedex.isul.ValidationResult;
import com.nordedex.isul.util.TextUtils;

import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ArrayUtils;

public class IsulLicenseInformation extends LicenseInformation {

    private IsulLicenseManager isulSource;
    private OfflineGracePeriodManager isulSettings;
    private static final Map<License.GatedFeature, Predicate<Activation>> GATED_FEATURE_PREDICATES = Map.of(
        License.GatedFeature.MultiInsertionPointCloning, hasProductCodeIn("geneious_enterprise_license", "geneious_pro_monthly_license", "geneious_personal_pro_license", "geneious_group_pro_license")
            .or(hasActivationKeyword("student"))
            .or(hasActivationKeyword("academic")),
        License.GatedFeature.Luma, hasProductCodeIn("geneious_enterprise_license"),
        License.GatedFeature.CircularAlignment, activation -> true,
        License.GatedFeature.Spacers, hasProductCodeIn("geneious_enterprise_license", "geneious_pro_monthly_license", "geneious_personal_pro_license", "geneious_group_pro_license")
            .or(hasActivationKeyword("student"))
            .or(hasActivationKeyword("academic"))
    );

    private Map<License.GatedFeature, Boolean> gatedFeatureValues = new HashMap<>();

    public IsulLicenseInformation(IsulLicenseManager src, OfflineGracePeriodManager isulSettings) {
        this.isulSource = src;
        this.isulSettings = isulSettings;
        for (License.GatedFeature feature : GATED_FEATURE_PREDICATES.keySet()) {
            gatedFeatureValues.put(feature, evaluateGatedFeature(feature));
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
        LicenseToken expiryData = isulSource.getLicenseData();
        if(expiryData != null && expiryData.hasActivation()) {
            return IsulConversions.toDate(expiryData.getActivation().getExpiry());
        }
        return null;
    }

    @Override
    public boolean shouldDisplayExpiringSoonWarning()   {
        return false;
    }

    @Override
    Date getIssueDate() {
        LicenseToken expiryData = isulSource.getLicenseData();
        if(expiryData != null && expiryData.hasActivation()) {
            return IsulConversions.toDate(expiryData.getActivation().getIssued());
        }
        else {
            return Date.from(Instant.EPOCH);
        }
    }

    @Override
    public LicenseDetails getLicenseType() {
        try {
            LicenseToken licenseString = isulSource.getLicenseData();
            if(licenseString == null || !licenseString.hasActivation() || isulSettings.isGracePeriodExpired()){
                return FreeLicenseType.FREE;
            }
            if(licenseString.getActivation().isTrial()) {
                return FreeLicenseType.TRIAL_7_DAYS;
            }
            return IsulConversions.toLicenseType(licenseString.getActivation().getType());

        } catch (InvalidLicenseException e) {
            Logs.severe("Cannot get the LicenseType from underlying ISUL License data, error is: "   + e.getMessage());
            return null;
        }
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public String getLicenseeName() {
        LicenseToken tokenSet = isulSource.getLicenseData();
        if(tokenSet != null && tokenSet.getActivation() != null && !tokenSet.getActivation().isEmpty()) {
            return tokenSet.getActivation().getLicenseeName()+(tokenSet.getEntitlement() != null && !tokenSet.getEntitlement().isEmpty() ? " (" +tokenSet.getEntitlement().getName() + ")" : "");
        }
        return null;
    }

    @Override
    boolean isPurchased() {
        LicenseToken tokenSet = isulSource.getLicenseData();
        if(tokenSet != null && tokenSet.hasActivation()) {
            if(tokenSet.getActivation().isTrial()) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean isGatedFeatureEnabledForLicense(License.GatedFeature feature) {
        return gatedFeatureValues.get(feature);
    }


    private boolean evaluateGatedFeature(License.GatedFeature feature) {
        LicenseToken tokenSet = isulSource.getLicenseData();
        if(tokenSet == null ||  tokenSet.getActivation() == null) {
            return false;
        }
        return GATED_FEATURE_PREDICATES.get(feature).test(tokenSet.getActivation());
    }

    private static Predicate<Activation> hasProductCodeIn(String... codes) {
        return activation -> ArrayUtils.contains(codes, activation.getProductCode());
    }

    private static Predicate<Activation> hasActivationKeyword(String keyword) {
        return activation -> activation.getType().contains(keyword);
    }

    @Override
    public boolean isLicensedToAComputerNotAUser() {
        LicenseToken tokenSet = isulSource.getLicenseData();
        if(tokenSet != null && tokenSet.isNodeLocked()) {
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
        LicenseToken tokenSet = isulSource.getLicenseData();
        return tokenSet != null && !tokenSet.isAnonymous() && tokenSet.getActivation() != null && !tokenSet.getActivation().isEmpty() && tokenSet.getActivation().getLicensee() != null;
    }

    @Override
    boolean isUsingLicenseServer()   {
        return false;
    }

    @Override
    public int getUltraVersion() {
        return -1;
    }

    @Override
    public Date getUpgradeEligibilityExpiryIfOldPerpetual()    {
        return null;
    }

    @Override
    public String getDescription() {
        LicenseDetails licenseType = getLicenseType();
        if (licenseType == FreeLicenseType.FREE || licenseType == FreeLicenseType.TRIAL_7_DAYS ) {
            return super.getDescription();
        }
        String activationType = getActivationType();
        return getCustomerType(activationType) + " " + getProductTier(activationType);
    }

    public String getActivationType() {
        if(isulSource.getLicenseData() != null && isulSource.getLicenseData().getActivation() != null) {
            return isulSource.getLicenseData().getActivation().getType();
        }
        Logs.warning("No ISUL license activation data found");
        return "";
    }

    private String getCustomerType(String activation) {
        if(activation.contains("corporate")) {
            return "Corporate";
        }
        if(activation.contains("academic")) {
            return "Academic";
        }
        if(activation.contains("student")) {
            return "Student";
        }
        return "";
    }

    private String getProductTier(String activation) {
        if(activation.contains("enterprise")) {
            return "Enterprise";
        }
        if(activation.contains("group")) {
            return "Team";
        }
        if(activation.contains("personal")) {
            return "Personal";
        }
        return "";
    }

    @Override
    protected String _getDescription() {
        Modality modality = getLicenseModality();
        return " " + (modality == Modality.group ? "team" : modality.toString());
    }

    @Override
    Modality getLicenseModality() {
        return isGroupLicense(isulSource.getLicenseData()) ? Modality.group : Modality.personal;
    }

    boolean isGroupLicense(LicenseToken tokenSet) {
        if(tokenSet == null || tokenSet.getActivation() == null || !tokenSet.hasActivation()) {
            return false;
        }
        if (TextUtils.isBlank(tokenSet.getActivation().getType())) {
            return false;
        }
        return tokenSet.getActivation().getType().toLowerCase().contains("group");
    }

    public String getLicenseeOrganisation() {
        LicenseToken tokenSet = isulSource.getLicenseData();
        if(tokenSet != null && tokenSet.getActivation()  != null && !tokenSet.getActivation().isEmpty() && !TextUtils.isBlank(tokenSet.getOrganisation())) {
            return tokenSet.getOrganisation();
        }
        return null;
    }

    @Nullable
    public String getEntitlementName() {
        LicenseToken tokenSet = isulSource.getLicenseData();
        if(tokenSet ==null || tokenSet.getEntitlement() == null || tokenSet.getEntitlement().isEmpty()) {
            return null;
        }
        String entitlementName = tokenSet.getEntitlementName();
        if (TextUtils.isBlank(entitlementName)) {
            return null;
        }
        if (tokenSet.getEntitlement().isNew()) {
            // a new entitlement refreshes the license data before its name is read again
            isulSource.refreshSessionTokenIfExpired();
            return tokenSet.getEntitlementName();
        }
        return entitlementName;
    }

    @Nullable
    public String getNodeFingerprint() {
        final LicenseToken tokenSet = isulSource.getLicenseData();
        if(tokenSet == null || tokenSet.getActivation() == null ) {
            Logs.warning("No license data, cannot get the ISULNodeFingerprint");
            return "";
        }
        return isulSource.getLicenseData().getActivation().getNodeFingerprint();
    }

    public ValidationResult getValidationResult() {
        return isulSource.getLicenseData().getValidationResult();
    }
}
