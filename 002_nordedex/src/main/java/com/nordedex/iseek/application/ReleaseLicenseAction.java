/*
 * Releases a per-user license from this machine. The constructor builds a description from the
 * license name and the tail of the inherited licenseKey. confirmRelease performs the release,
 * clears and reloads the local license on success, and shows an error dialog otherwise.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;

import java.util.prefs.BackingStoreException;

/**
 * Releases licenses from the machine
 */
public class ReleaseLicenseAction extends LicenseReleaseAction {
    public ReleaseLicenseAction(String clientId, String checksum, String licenseName) {
        super(clientId, checksum);
        // The suffix keeps the hyphen: a key ending in "-ABCD" gives "Key ends with -ABCD".
        message = toPlainText(licenseName) + ". Key ends with " + licenseKey.substring(licenseKey.lastIndexOf("-"));
    }

    @Override
    public LicenseReleaseResult confirmRelease() {
        LicenseReleaseResult release = release();
        String releaseResultMessage =  release.getMessage();
        // A BackingStoreException while clearing or reloading falls through to the failure dialog,
        // with the exception's text in place of the release message.
        if (release.isReleasable()) {
            try {
                GeneiousLicenseImplementation.clearPerUserLicense();
                GeneiousLicenseImplementation.reload(true, false);
                return new LicenseReleaseResult(true, getMessage());
            } catch (BackingStoreException e) {
                Logs.warning("Failed to release license " + getMessage());
                releaseResultMessage = e.getMessage();
            }
        }
        Dialogs.showMessageDialog("Cannot release license: <br/>" + getMessage() + " <p>" + releaseResultMessage + "</p>", "Release Failed");
        return new LicenseReleaseResult(false, getMessage());
    }


    @Override
    public String getLicenseName() {
        return "<html><b>Are you sure you want to release your license? </b><br>" +
                "<br>Licenses can only be released a limited number of times. </a><br><br></html>";
    }

    @Override
    public boolean canRelease() {
        return GeneiousLicenseImplementation.isLks2Token();
    }


}
