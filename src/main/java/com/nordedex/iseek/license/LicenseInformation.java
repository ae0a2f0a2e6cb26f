package com.nordedex.iseek.license;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.plugin.License;

import java.text.DateFormat;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.List;

/**
 * What a licence says: its type, whom it is for, when it is valid and for which versions, and how it is stored.
 * Each way of licensing (licence keys and tokens, FlexNet, ISUL, none) has its own subclass.
 */
public abstract class LicenseInformation {

    /**
     * How a licence is shared.
     */
    public enum Modality {
        /** For one person. */
        personal,
        /** For a team. */
        group,
        /** Seats taken from a licence server while in use. */
        floating
    }

    /**
     * Licence data that can't be read.
     */
    public static class LicenseParseException extends InvalidLicenseException {
        public LicenseParseException() {
            super("The license could not be read.");
        }
    }

    /**
     * Release numbers up to 11 were followed by year numbers (release 12 was the 2019 release); a licence may still
     * state a later release by its number.
     */
    private static final int LAST_NUMBERED_RELEASE = 11;
    private static final int YEAR_OF_RELEASE_12 = 2019;

    /**
     * @return the fields that {@link LicenseSerializer} stores this licence by; the first names the kind of licence.
     * Null for a licence that is not stored by this program.
     */
    abstract List<String> getSerializableFields();

    public abstract LicenseDetails getLicenseType();

    /**
     * @return the licence key, or null if the licence has none
     */
    public abstract String getKey();

    public abstract boolean hasKey();

    public abstract String getLicenseeName();

    abstract boolean hasLicensee();

    /**
     * @return true if the licence was bought (not a trial, not none)
     */
    abstract boolean isPurchased();

    /**
     * @return the last day the licence is valid; null if it doesn't expire
     */
    public abstract Date getExpiryDate();

    abstract Date getIssueDate();

    /**
     * @return the latest release the licence covers (a year, e.g. 2025); -1 if it is not limited to releases
     */
    public abstract int getUltraVersion();

    public abstract int getNumberOfPermittedConcurrentUsers();

    /**
     * @return true for a licence of a computer shared by several people (an "old style concurrent" licence), false
     * for a licence of a person
     */
    public abstract boolean isLicensedToAComputerNotAUser();

    abstract boolean isUsingLicenseServer();

    /**
     * @return the day a perpetual licence stops covering new releases, for the licences that state it; else null
     */
    public Date getUpgradeEligibilityExpiryIfOldPerpetual() {
        return null;
    }

    /**
     * @return the FlexNet activation id; null for other licences
     */
    public String getActivationId() {
        return null;
    }

    /**
     * @return the licence token of an LKS 2 licence; null for other licences
     */
    public String getLksToken() {
        return null;
    }

    /**
     * @return when the LKS 2 licence token must be renewed; null for other licences
     */
    public OffsetDateTime getLksTokenExpiryDate() {
        return null;
    }

    /**
     * @return how the licence is shared, if the licence says
     */
    Modality getLicenseModality() {
        return null;
    }

    /**
     * @return the day the licence can first be used
     */
    protected Date getDateBecomesUsable() {
        return getIssueDate();
    }

    public Date getStartDate() {
        return getDateBecomesUsable();
    }

    /**
     * @return how {@link LicenseState}s with this licence are stored
     */
    LicenseSerializer getSerializerForWriting() {
        return isLicensedToAComputerNotAUser() ? PreferencesLicenseSerializer.create(false) : UserLicenseSerializer.getInstance();
    }

    public boolean isExpiredAt(Date date) {
        Date expiryDate = getExpiryDate();
        return expiryDate != null && date.after(expiryDate);
    }

    /**
     * @return true if the user should be told when the licence is about to expire: a subscription (not a trial)
     */
    public boolean shouldDisplayExpiringSoonWarning() {
        return getExpiryDate() != null && !getLicenseType().isTrialLicense();
    }

    /**
     * @return whether a feature that not every licence includes is enabled by this (unexpired) licence
     */
    public final boolean isGatedFeatureEnabled(License.GatedFeature feature) {
        return !isExpiredAt(new Date()) && isGatedFeatureEnabledForLicense(feature);
    }

    /**
     * By default a licence at the licensed level includes every gated feature; plans that don't override this.
     */
    protected boolean isGatedFeatureEnabledForLicense(License.GatedFeature feature) {
        return getLicenseType().getLevel() == Level.Pro;
    }

    /**
     * @return e.g. "Commercial Geneious Prime personal"
     */
    public String getDescription() {
        LicenseDetails type = getLicenseType();
        return type.getSubtype() + " " + type.getLicenseLevelDescription() + _getDescription();
    }

    /**
     * @return what this kind of licence adds to {@link #getDescription()}, starting with a space; empty for nothing
     */
    protected String _getDescription() {
        Modality modality = getLicenseModality();
        return modality == null ? "" : " " + modality;
    }

    /**
     * @param highlight true to show the expiry in bold
     * @return html (without the html tags) saying that the licence has expired
     */
    public String getLicenseExpiredMessage(boolean highlight) {
        Date expiryDate = getExpiryDate();
        String expiry = "Your " + getDescription() + " license expired" +
                (expiryDate == null ? "" : " on " + DateFormat.getDateInstance(DateFormat.LONG).format(expiryDate));
        return highlight ? "<b>" + expiry + "</b>" : expiry;
    }

    /**
     * @param highlightEntitlement true to show the releases the licence covers in bold
     * @return html (without the html tags) saying that the licence doesn't cover this release; null if it does (or
     * it expires by date rather than by release)
     */
    public String getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(boolean highlightEntitlement) {
        int ultraVersion = getUltraVersion();
        if (getExpiryDate() != null || ultraVersion == -1 || ultraVersion >= ProductName.getCurrentUltraVersion()) {
            return null;
        }
        String entitlement = "releases up to " + ProductName.getName() + " " + ultraVersion;
        return "Your license is valid for " + (highlightEntitlement ? "<b>" + entitlement + "</b>" : entitlement) +
                " but not for " + ProductName.getName() + " " + ProductName.getCurrentUltraVersion();
    }

    /**
     * @return the release a licence states, as a year
     */
    protected static int adjustUltraVersionForPostR11(int ultraVersion) {
        if (ultraVersion > LAST_NUMBERED_RELEASE && ultraVersion < YEAR_OF_RELEASE_12) {
            return ultraVersion - (LAST_NUMBERED_RELEASE + 1) + YEAR_OF_RELEASE_12;
        }
        return ultraVersion;
    }
}
