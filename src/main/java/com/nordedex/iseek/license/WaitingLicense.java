package com.nordedex.iseek.license;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * No licence: what the program runs with (in its restricted mode) until a licence is activated, or while it waits
 * for one from a licence server.
 */
final class WaitingLicense extends LicenseInformation {
    private final Date issueDate;

    WaitingLicense() {
        this(new Date());
    }

    private WaitingLicense(Date issueDate) {
        this.issueDate = issueDate;
    }

    static WaitingLicense fromSerializableFields(List<String> fields) throws InvalidLicenseException {
        if (fields.size() != 2) {
            throw new LicenseParseException();
        }
        try {
            return new WaitingLicense(new Date(Long.parseLong(fields.get(1))));
        } catch (NumberFormatException e) {
            throw new LicenseParseException();
        }
    }

    @Override
    List<String> getSerializableFields() {
        return Arrays.asList(LicenseSerializer.WAITING_LICENSE, Long.toString(issueDate.getTime()));
    }

    @Override
    public LicenseDetails getLicenseType() {
        return FreeLicenseType.FREE;
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public boolean hasKey() {
        return false;
    }

    @Override
    public String getLicenseeName() {
        return null;
    }

    @Override
    boolean hasLicensee() {
        return false;
    }

    @Override
    boolean isPurchased() {
        return false;
    }

    @Override
    public Date getExpiryDate() {
        return null;
    }

    @Override
    Date getIssueDate() {
        return new Date(issueDate.getTime());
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
}
