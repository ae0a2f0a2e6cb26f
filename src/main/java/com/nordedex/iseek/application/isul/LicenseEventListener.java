package com.nordedex.iseek.application.isul;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.isul.IsulActivation;
import com.nordedex.isul.listeners.StatusListener;

/**
 * Told by the online licensing library when the status of the activation changes: logs it.
 */
class LicenseEventListener implements StatusListener {
    @Override
    public void onStatusChanged(IsulActivation activation) {
        Logs.info("Online licensing status changed: " + activation.getValidationResult() +
                (activation.getErrorMessage() == null ? "" : " (" + activation.getErrorMessage() + ")"));
    }
}
