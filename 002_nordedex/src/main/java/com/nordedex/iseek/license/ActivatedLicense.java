/*
 * Turns an activation record into license information. The constructor takes the feature name from
 * the record's feature info and parses the record's details into an ActivationDetails. It then
 * builds the vendor string data from those details and keeps the record's key. The date and
 * ultra-version getters read the parsed details. The server, computer-binding, key-presence and
 * check-in queries return fixed answers.
 */
package com.nordedex.iseek.license;

import com.nordedex.activation.ActivationDetails;
import com.nordedex.activation.LicenseActivation;

import java.text.ParseException;
import java.util.Date;

public class ActivatedLicense extends FlexnetLicenseInformation {

    private final ActivationDetails details;
    private final String key;

    public ActivatedLicense(LicenseActivation.ActivationRecord licenseDetails) throws InvalidLicenseException {
        // The feature name is the text between a leading "NAME=" and the first ";", so
        // "NAME=abc;x=1" gives "abc". If there is no ";", indexOf returns -1 and substring throws.
        super(licenseDetails.getFeatureInfo().substring("NAME=".length(), licenseDetails.getFeatureInfo().indexOf(";")));
        try {
            details = new ActivationDetails(licenseDetails.getDetails());
            vendorStringData = new VendorStringData(details.vendorString);
            key = licenseDetails.getKey();
        } catch (ParseException e) {
            // A ParseException from either parse step is rethrown as InvalidLicenseException, so
            // callers see one checked exception type.
            throw new InvalidLicenseException(e);
        }
    }

    @Override
    public int getUltraVersion() {
        // A missing ultra version gives -1. Otherwise the text is parsed as an int and passed
        // through adjustUltraVersionForPostR11, and non-numeric text throws NumberFormatException.
        return details.ultraVersion == null ? -1 : adjustUltraVersionForPostR11(Integer.parseInt(details.ultraVersion));
    }

    @Override
    public Date getUpgradeEligibilityExpiryIfOldPerpetual() {
        return details.getUpgradeEligibilityExpiry();
    }

    @Override
    public boolean hasKey() {
        return false;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Date getExpiryDate() {
        return details.expiryDate;
    }

    @Override
    Date getIssueDate() {
        return details.issueDate;
    }

    @Override
    protected Date getDateBecomesUsable() {
        return details.dateBecomesUsable;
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
    public boolean checkIn() {
        return true;
    }

    @Override
    public String _getDescription() {
        String desc = "";
        if (isPurchased()) {
            // When purchased, the description is a space followed by the product description
            // looked up by activationType. Otherwise it stays empty.
            desc += " " + FlexnetLicenseInformation.licenseProductDescriptions.get(activationType);

        }
        return desc;
    }


}
