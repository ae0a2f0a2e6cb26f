package com.nordedex.iseek.application.isul;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.isul.listeners.LicensingCallbacks;

/**
 * What the online licensing library reports during requests made in the background (launch and background checks):
 * logged rather than shown, so that a background check doesn't interrupt the user. What needs the user's attention
 * is shown by {@link IsulLicenseManager} from the activation's status.
 */
class DefaultIsulCallbacks implements LicensingCallbacks {
    @Override
    public void showMessage(String title, String message) {
        Logs.warning("Online licensing: " + title + ": " + message);
    }
}
