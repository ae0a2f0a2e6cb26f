package com.nordedex.iseek.license;

import com.nordedex.activation.ActivationDates;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationType;
import com.macrovision.flexlm.Feature;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.License;

import java.text.ParseException;
import java.util.Date;

/**
 * A licence checked out from a FlexNet licence server (a floating licence) and held while the program runs.
 */
public class ActiveFlexNetLicenseInformation extends FlexnetLicenseInformation {

    /**
     * Told when the licence server put the checkout in its queue because every seat is in use.
     */
    public interface QueuedListener {
        /**
         * @param license the queued checkout
         * @throws QueuingException to stop loading the licence while queued
         */
        void licenseQueued(License license) throws QueuingException, FlexlmException;
    }

    /**
     * The checkout waits in the licence server's queue: there is no licence yet.
     */
    public static class QueuingException extends InvalidLicenseException {
        public QueuingException() {
            super("All licenses on the license server are in use; waiting in its queue for one.");
        }
    }

    private final License license;
    private final Feature feature;

    /**
     * @param license     the licence to check out (or, if hasLicense, already checked out)
     * @param hasLicense  true if the licence is checked out already
     * @param listener    told if the checkout is queued
     * @param type        the kind of activation the licence is for; null if not known
     */
    public ActiveFlexNetLicenseInformation(License license, boolean hasLicense, QueuedListener listener, ApplicationActivationType type)
            throws InvalidLicenseException, FlexlmException, LicenseApiConnection.TimeoutException {
        super(type);
        this.license = license;
        if (!hasLicense) {
            LicenseServerApi.checkOut(license, false);
            if (license.checkoutIsStillQueued()) {
                listener.licenseQueued(license);
            }
        }
        feature = license.getFeature();
        if (feature == null) {
            throw new InvalidLicenseException("No license was checked out from the license server.");
        }
        vendorStringData = new VendorStringData(feature.getVendorString());
    }

    /**
     * Returns the licence to the server.
     *
     * @return true if it was returned
     */
    @Override
    public boolean checkIn() {
        try {
            license.checkin();
            return true;
        } catch (FlexlmException e) {
            return false;
        }
    }

    @Override
    public int getUltraVersion() {
        String version = feature.getVersion();
        return version != null && version.matches("\\d+") ? getAdjustedUltraVersion(Integer.parseInt(version)) : -1;
    }

    @Override
    public String getKey() {
        return getActivationId();
    }

    @Override
    public boolean hasKey() {
        return false;
    }

    @Override
    public Date getExpiryDate() {
        try {
            return ActivationDates.parseDate(feature.getExpirationDate(), true);
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    Date getIssueDate() {
        try {
            return ActivationDates.parseDate(feature.getStartDate(), false);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * @return true: the seat belongs to the licence server's site, not to a person
     */
    @Override
    public boolean isLicensedToAComputerNotAUser() {
        return true;
    }

    @Override
    boolean isUsingLicenseServer() {
        return true;
    }
}
