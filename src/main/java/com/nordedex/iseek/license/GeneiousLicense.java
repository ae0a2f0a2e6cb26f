package com.nordedex.iseek.license;

import com.nordedex.iseek.application.isul.IsulConversions;
import com.nordedex.iseek.application.lks.LksDateUtils;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A licence activated with a licence token from the licence key server (LKS): a subscription or a trial, for a
 * person.
 */
final class GeneiousLicense extends LicenseInformation {

    /** {@link #getActivationCode()} of a licence that can be used now. */
    static final int ACTIVE = 0;
    /** {@link #getActivationCode()} of a licence that starts later. */
    static final int ACTIVE_LATER = 1;

    private final LicenseToken token;
    private final LicenseDetails licenseType;

    private GeneiousLicense(LicenseToken token, LicenseDetails licenseType) {
        this.token = token;
        this.licenseType = licenseType;
    }

    /**
     * @throws InvalidLicenseException if the token has no key or doesn't say what kind of licence it is
     */
    static GeneiousLicense fromToken(LicenseToken token) throws InvalidLicenseException {
        if (token.originalTokenKey == null || token.originalTokenKey.trim().isEmpty()) {
            throw new InvalidLicenseException("The license token has no key.");
        }
        LicenseDetails licenseType;
        if (FlexnetLicenseInformation.isTrial(token.activationId)) {
            licenseType = FreeLicenseType.TRIAL_7_DAYS;
        } else if (token.segment != null) {
            licenseType = IsulConversions.toLicenseType(token.segment);
        } else {
            throw new InvalidLicenseException("The license token does not say what kind of license it is.");
        }
        return new GeneiousLicense(token, licenseType);
    }

    static GeneiousLicense fromSerializableFields(List<String> fields) throws InvalidLicenseException {
        if (fields.size() != 13) {
            throw new LicenseParseException();
        }
        LicenseToken token = new LicenseToken(fields.get(1), fields.get(2), fields.get(3), fields.get(4), fields.get(5),
                Boolean.parseBoolean(fields.get(6)), fields.get(7), fields.get(8),
                LksDateUtils.parse(fields.get(9)), LksDateUtils.parse(fields.get(10)),
                LksDateUtils.parse(fields.get(11)), LksDateUtils.parse(fields.get(12)));
        return fromToken(token);
    }

    @Override
    List<String> getSerializableFields() {
        return Arrays.asList(LicenseSerializer.TOKEN_LICENSE, token.originalTokenKey, token.companyName, token.licenseeName,
                token.segment, token.modality, Boolean.toString(token.isLks2Token), token.activationId, token.reserved,
                LksDateUtils.format(token.licenseStartDate), LksDateUtils.format(token.licenseExpirationDate),
                LksDateUtils.format(token.activationStartDate), LksDateUtils.format(token.activationExpirationDate));
    }

    /**
     * @return {@link #ACTIVE}, or {@link #ACTIVE_LATER} if the licence starts in the future
     */
    int getActivationCode() {
        return getDateBecomesUsable().after(new Date()) ? ACTIVE_LATER : ACTIVE;
    }

    private static Date toDate(OffsetDateTime date) {
        return date == null ? null : Date.from(date.toInstant());
    }

    @Override
    public LicenseDetails getLicenseType() {
        return licenseType;
    }

    @Override
    public String getKey() {
        return token.originalTokenKey;
    }

    @Override
    public boolean hasKey() {
        return true;
    }

    @Override
    public String getLksToken() {
        return token.isLks2Token ? token.originalTokenKey : null;
    }

    /**
     * @return when the activation must be renewed with the licence key server; the licence's expiry if the token
     * doesn't say
     */
    @Override
    public OffsetDateTime getLksTokenExpiryDate() {
        return token.activationExpirationDate != null ? token.activationExpirationDate : token.licenseExpirationDate;
    }

    @Override
    public String getActivationId() {
        return token.activationId;
    }

    @Override
    public String getLicenseeName() {
        return token.licenseeName != null ? token.licenseeName : token.companyName;
    }

    @Override
    boolean hasLicensee() {
        return getLicenseeName() != null;
    }

    @Override
    boolean isPurchased() {
        return !licenseType.isTrialLicense();
    }

    @Override
    public Date getExpiryDate() {
        return toDate(token.licenseExpirationDate);
    }

    @Override
    Date getIssueDate() {
        return toDate(token.activationStartDate != null ? token.activationStartDate : token.licenseStartDate);
    }

    /**
     * @return the start of the licence, else of the activation; if the token states neither, usable from the start
     */
    @Override
    protected Date getDateBecomesUsable() {
        OffsetDateTime start = token.licenseStartDate != null ? token.licenseStartDate : token.activationStartDate;
        return start == null ? new Date(0) : toDate(start);
    }

    @Override
    public int getUltraVersion() {
        return -1;
    }

    @Override
    public int getNumberOfPermittedConcurrentUsers() {
        return 1;
    }

    @Override
    public boolean isLicensedToAComputerNotAUser() {
        return false;
    }

    @Override
    boolean isUsingLicenseServer() {
        return false;
    }

    @Override
    Modality getLicenseModality() {
        for (Modality modality : Modality.values()) {
            if (modality.name().equalsIgnoreCase(token.modality)) {
                return modality;
            }
        }
        return null;
    }
}
