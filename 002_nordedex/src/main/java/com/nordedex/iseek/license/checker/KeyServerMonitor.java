/*
 * Watches a license obtained from a key server and switches the application to restricted features
 * when a validity check fails. refresh runs the check while locked on the host's copier object and
 * records the switch in the volatile restricted flag. Only after leaving the lock does it show a
 * warning dialog. setActive releases the license and sets the same flag, and while that flag stays
 * set, refresh does no further checks.
 */
package com.nordedex.iseek.license.checker;

import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.LicenseManager;
import com.nordedex.iseek.license.LicenseState;

class KeyServerMonitor implements LicenseStrategy {
    private final LicenseState host;

    KeyServerMonitor(LicenseState host) {
        this.host = host;
    }

    @Override
    public LicensingMethod getMethod() {
        return LicensingMethod.Zalravio;
    }

    @Override
    public void setActive(boolean active) {
        LicenseManager.releaseLicense();
        restricted = true;
    }

    /**
     * Volatile so that the unlocked read in refresh's outer test sees a value written under the
     * lock by another thread.
     */
    volatile boolean restricted = false;

    @Override
    public void refresh() {
        String errMsg = null;
        int errCode = 0;

        // The outer test skips locking only when a check is running and the license is already
        // restricted. The inner test repeats the check under the lock so two threads cannot both
        // run a check, and it returns when either flag is set.
        if (!LicenseManager.checked || !restricted) {
            synchronized (host.getCopier()) {
                if (!LicenseManager.checked && !restricted) {
                    // checked marks a check in progress and is cleared right after, so it only
                    // blocks concurrent or reentrant calls, not later ones.
                    LicenseManager.checked = true;
                    errCode = LicenseManager.notValidCode();
                    errMsg = LicenseManager.errorMessage(errCode);
                    LicenseManager.checked = false;

                    if (errMsg != null) {
                        GeneiousLicenseImplementation.switchToRestrictedLicenseDueToDisconnect();
                        restricted = true;
                    }
                } else {
                    return;
                }
            }
        }

        // The warning is built and shown after the synchronized block, so displaying it does not
        // keep the lock held.
        if (errMsg != null) {
            String title;
            String text;
            boolean showReenableButton;
            // Codes -2 and -3 get the lost-connection text with no re-enable button. Any other
            // code with a message shows that message as the reason and offers the button.
            if (errCode == -2 || errCode == -3) {
                title = "License Lost";
                text = "<html><b>The license obtained from KeyServer has been lost.</b><br><br>" +
                        "Check your network connection to KeyServer, a license will be obtained again automatically " +
                        "if possible. Features will be " + License.restrictedName(false) + " until then.";
                showReenableButton = false;
            } else {
                title = "License no longer valid";
                text = "<html><b>The license obtained from KeyServer is no longer valid.</b>" +
                        "<br><br>Reason: " + errMsg +
                        "<br><br>Features will be " + License.restrictedName(false);
                showReenableButton = true;
            }
            text += "<br><br><font color=gray>Please contact your license administrator if you require assistance.</font></html>";
            LicenseDialogs.showLicenseWarning(text, title, showReenableButton);
        }
    }
}
