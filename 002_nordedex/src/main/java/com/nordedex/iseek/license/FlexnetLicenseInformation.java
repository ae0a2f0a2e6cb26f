/*
 * Represents a license held through FlexNet, where each instance fixes an
 * ApplicationActivationType that is either passed in directly or found by matching an activation
 * ID. Subclasses fill vendorStringData, and the activation ID, license type and licensee name are
 * all read from it. The activation type alone decides the modality, and the permitted concurrent
 * user count is pinned at 1. The nested VendorStringData splits a colon-separated vendor string
 * into those fields and treats an activation ID that starts with TRIAL- as a seven-day trial.
 * Subclasses supply check-in and the ultra version.
 */
package com.nordedex.iseek.license;

import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class FlexnetLicenseInformation extends LicenseInformation {

    protected final ApplicationActivationType activationType;
    /**
     * Maps each activation type to a short product word. The null key maps to an empty string, so
     * a lookup with an unresolved activation type still finds an entry. Both primePersonal and
     * proSingleUser map to personal.
     */
    protected static final Map<ApplicationActivationType, String> licenseProductDescriptions = new HashMap<ApplicationActivationType, String>();
    /**
     * Neither constructor sets this field. getActivationId, getLicenseType and getLicenseeName
     * dereference it, so a subclass must assign it before any of them is called.
     */
    protected VendorStringData vendorStringData;

    static {
        licenseProductDescriptions.put(null, "");
        licenseProductDescriptions.put(ApplicationActivationType.primeGroup, "group");
        licenseProductDescriptions.put(ApplicationActivationType.primePersonal, "personal");
        licenseProductDescriptions.put(ApplicationActivationType.proSingleUser, "personal");
        licenseProductDescriptions.put(ApplicationActivationType.servedFloating, "floating");
        licenseProductDescriptions.put(ApplicationActivationType.proFloating, "borrowed");
    }

    protected FlexnetLicenseInformation(String activationId) {
        // Scans every known activation type for one whose id equals activationId. If none matches,
        // or activationId is null, the type stays null, and getLicenseModality then returns null.
        this.activationType = ApplicationActivationType.all().stream().filter(at -> at.id.equals(activationId)).findAny().orElse(null);
    }

    protected FlexnetLicenseInformation(ApplicationActivationType activationType) {
        this.activationType = activationType;
    }

    @Override
    List<String> getSerializableFields() {
        // Always throws, so a FlexNet license never goes through the field-list serialization
        // path.
        throw new UnsupportedOperationException("We should not be serializing a FLEXnet license");
    }

    public static class VendorStringData {

        final LicenseDetails licenseType;
        public final String licenseeName;
        public final String activationId;
        final String vendorString;

        public VendorStringData(String vendorString) throws InvalidLicenseException {
            if (vendorString == null) {
                throw new InvalidLicenseException("No vendor string.  Cannot load license.");
            }
            // When the string starts with a quote, both the first and the last characters are
            // removed, so "X:Ann:y:ID" becomes X:Ann:y:ID.
            if(vendorString.startsWith("\"")) {
                vendorString = vendorString.substring(1, vendorString.length() - 1);
            }
            this.vendorString = vendorString;
            // Fields are colon-separated: the first character of field 0 is the type code, field 1
            // is the licensee and field 3 is the activation ID. For X:Ann:y:TRIAL-9 the ID is
            // TRIAL-9, so the type becomes the seven-day trial and fromCode is never called.
            String[] vars = vendorString.split(":");
            this.activationId = vars.length < 4 ? null : vars[3]; // no activation ID when there are fewer than four fields
            this.licenseType = isTrial(this.activationId) ? FreeLicenseType.TRIAL_7_DAYS : LicenseType.fromCode(vars[0].charAt(0));
            this.licenseeName = vars[1];
        }
    }

    /**
     * Null-tolerant trial test used by the vendor-string parser. Only IDs that begin with the
     * exact, case-sensitive prefix TRIAL- count as trials.
     */
    public static boolean isTrial(String activationId) {
        return activationId != null && activationId.startsWith("TRIAL-");
    }

    public abstract boolean checkIn();

    @Override
    public final int getNumberOfPermittedConcurrentUsers() {
        return 1;
    }

    public final ApplicationActivationType getActivationType() {
        return activationType;
    }

    @Override
    public final Modality getLicenseModality() {
        // Gives personal for primePersonal and proSingleUser, group for primeGroup, null when no
        // type was resolved, and floating for every other type, including proFloating, which
        // licenseProductDescriptions labels borrowed.
        final Modality modality;
        if(activationType == null) modality = null;
        else if(activationType.equals(ApplicationActivationType.primePersonal) || activationType.equals(ApplicationActivationType.proSingleUser)) modality = Modality.personal;
        else if(activationType.equals(ApplicationActivationType.primeGroup))                                                                      modality = Modality.group;
        else                                                                                                                                      modality = Modality.floating;
        return modality;
    }

    @Override
    public String getActivationId() {
        return vendorStringData.activationId;
    }

    @Override
    public LicenseDetails getLicenseType() {
        return vendorStringData.licenseType;
    }

    @Override
    public String getLicenseeName() {
        return vendorStringData.licenseeName;
    }

    @Override
    boolean isPurchased() {
        return getLicenseType() instanceof LicenseType;
    }

    @Override
    boolean hasLicensee() {
        return true;
    }

    @Override
    public abstract int getUltraVersion();

    /**
     * Static entry point that simply forwards to adjustUltraVersionForPostR11, so callers without
     * an instance can use the same adjustment.
     */
    public static int getAdjustedUltraVersion(int ultraVersion) {
        return adjustUltraVersionForPostR11(ultraVersion);
    }
}
