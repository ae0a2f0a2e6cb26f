package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.zalravio.License;
import com.zalravio.LicenseException;
import com.zalravio.ksapi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.virion.jam.util.SimpleListener;

/**
 * Gets a Geneious license from KeyAccess.
 *
 */
public final class ZalravioLicenseGetter {

    private License license;

    ZalravioLicenseGetter() {
    }

    License getLicense() {
        return license;
    }

    /**
     * Controls the level of notification of errors etc.
     */
    public enum NotificationLevel {
        FirstTimeEver,
        Polling,
        UserInitiatedOrOnStartup,
    }

    /**
     * Gets a valid geneious license from a KeyServer via KeyAccess.
     *
     * @param notificationLevel how much notification of errors etc the client wishes to receive.  This can control whether dialogs are displayed to the user.
     * @return the geneious license or null if none could be obtained.
     */
    LicenseState fetchLicense(final NotificationLevel notificationLevel) {
        return fetchLicenseWithListener(notificationLevel, new SimpleListener() {
            public void objectChanged() {
                // do nothing
            }
        });
    }

    /**
     * See fetchLicense, this version allows passing of a listener so we can keep track of what
     * is going on.
     *
     * @param notificationLevel .
     * @param listener          notified once a response from the KeyServer has been handled
     * @return the geneious license or null if none could be obtained.
     */
    LicenseState fetchLicenseWithListener(final NotificationLevel notificationLevel, SimpleListener listener) {
        license = LicenseManager.newLicense();
        boolean alreadyEnabled = LicenseManager.isEnabled();
        LicenseManager.setEnabled(false);

        try {
            String licenseKey = obtainKeyString(notificationLevel != NotificationLevel.UserInitiatedOrOnStartup);

            try {
                LicenseState result = parseLicense(licenseKey);
                listener.objectChanged();
                if (result.isActive()) {
                    return result;
                }

                showExpiredError(describeExpiry(result));

                // Let go of this license because it isn't valid
                license.release();
            } catch (Exception e) {
                listener.objectChanged();
                if (notificationLevel == NotificationLevel.UserInitiatedOrOnStartup && License.canDisableExternalPolling()) {
                    showInvalidKeyError();
                }
            }
        } catch (LicenseException e) {
            boolean showDialog = false;
            boolean inQueue = e.getError() == ksapi.ErrorMessage.KEY_ONQUEUE;
            listener.objectChanged();

            // Report the error if a license was enabled before and we are not queued, or if the
            // notification level asks for it and shouldReportError does not hold.
            boolean firstDialog = alreadyEnabled && !inQueue;
            boolean secondDialog = (notificationLevel == NotificationLevel.UserInitiatedOrOnStartup || inQueue && notificationLevel == NotificationLevel.FirstTimeEver);
            if (firstDialog || secondDialog && !shouldReportError(e)) {
                showDialog = true;
            }
            if (showDialog) {
                reportError(e);
            }

            if (inQueue) {
                LicenseManager.setEnabled(true);
            }
        }

        license = null;
        return null;
    }

    private boolean isNoClientError(LicenseException e) {
        return e.getError() == ksapi.ErrorMessage.KEY_NOCLIENT || e.getError() == ksapi.ErrorMessage.KEY_SERVERNOTFOUND;
    }

    /**
     * @param e the exception as caught following the obtain method on the license class
     * @return false when external polling can be disabled, otherwise whether the error is not
     * KEY_NOCLIENT, NOT_LINKED or TOO_OLD
     */
    private boolean shouldReportError(LicenseException e) {

        if (License.canDisableExternalPolling()) {
            return false;
        }

        return e.getError() != ksapi.ErrorMessage.KEY_NOCLIENT && e.getError() != ksapi.ErrorMessage.NOT_LINKED && e.getError() != ksapi.ErrorMessage.TOO_OLD;
    }

    private String describeExpiry(LicenseState result) {
        if (result.isLicenseAvailable()) {
            return result.getLicenseInformation().getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(false);
        }
        return "The license file on the server is expired.";
    }

    private String obtainKeyString(boolean interactive) throws LicenseException {
        // obtain flags for the KeyServer request
        int flags = 1881145344;
        if (License.canDisableExternalPolling()) {
            flags |= 0x20000;
        }
        LicenseManager.checked = true;
        try {
            String licenseString = new String(license.obtain(flags, interactive));
            return licenseString;
        } finally {
            LicenseManager.checked = false;
        }
    }

    private LicenseState parseLicense(String licenseKey) throws IOException, InvalidLicenseException {
        BufferedReader bufferedReader = new BufferedReader(new StringReader(licenseKey));
        bufferedReader.readLine(); // skip first line
        licenseKey = bufferedReader.readLine().trim();
        DateTamperingManager dateManager = new DateTamperingManager();
        ParsedLicense info = ParsedLicense.parse(licenseKey, true);

        return new LicenseState(true, dateManager, info, UserLicenseSerializer.getSupportedVersions());
    }

    private void showInvalidKeyError() {
        String message = "The license file on the server contains an invalid key.";
        LicenseDialogs.showLicenseError(message, "Invalid Key", true);
    }

    private void showExpiredError(String expiryMessage) {
        LicenseDialogs.showLicenseError(expiryMessage, "License Expired", true);
    }

    private void reportError(LicenseException e) {
        if (e.getError() == ksapi.ErrorMessage.KEY_ONQUEUE) {
            showNoLicensesFree(e);
        } else if (isNoClientError(e)) {
            showSwitchError(e);
        } else {
            // Error getting the KeyServerKey.
            showKeyServerError(e);
        }
    }

    private void showKeyServerError(LicenseException e) {
        LicenseDialogs.showLicenseError("Error getting key from KeyServer: " + e.getMessage(), "Invalid Key", true);
    }

    private void showSwitchError(LicenseException e) {
        String message = "Geneious cannot switch to using Zalravio K2 licensing. " + e.getError().getMessage();
        LicenseDialogs.showLicenseError(message, "KeyAccess Not Set Up Correctly", false);
    }

    private void showNoLicensesFree(LicenseException e) {
        Dialogs.showMessageDialog(e.getError().getMessage() + ".  You will be given a license from KeyServer when one comes available.", "No Licenses Free");
    }
}
