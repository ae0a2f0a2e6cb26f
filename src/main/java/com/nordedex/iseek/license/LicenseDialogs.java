package com.nordedex.iseek.license;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.application.LicensePromptOptions;
import com.nordedex.iseek.application.lks.LksActivationClient;
import com.nordedex.iseek.application.lks.LksException;
import com.nordedex.iseek.license.registration.RegistrationManager;
import com.nordedex.utilities.Utils;

import java.awt.Component;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The messages and dialogs about the licence: its description, and what the user is shown when there is no licence,
 * it expired, it could not be verified, or it was tampered with. In a run without a display they are printed.
 */
public final class LicenseDialogs {

    /** What {@link #describeLicense} ends with. */
    public static final String SUFFIX = " license";

    /** Set once the user has been shown that there is no valid licence, so that it is not shown twice at start-up. */
    public static final AtomicBoolean expiryDialogShown = new AtomicBoolean(false);
    /** Set once the user has been shown an error with the licence. */
    public static final AtomicBoolean licenseErrorShown = new AtomicBoolean(false);
    /** Set once the installation of FlexNet has been offered. */
    public static final AtomicBoolean flexnetInstallOffered = new AtomicBoolean(false);

    private LicenseDialogs() {
    }

    // ---------------------------------------------------------------- descriptions

    /**
     * @return a short description, e.g. "Commercial Geneious Prime personal license"; ends with {@link #SUFFIX}
     */
    public static String describeLicense(LicenseInformation info, boolean expired, boolean clockValid) {
        if (info.getLicenseType().getLevel() == Level.Standard) {
            return Geneious.getName() + " (" + License.restrictedName(false) + "): no" + SUFFIX;
        }
        String state = expired ? "Expired " : clockValid ? "" : "Disabled ";
        return state + info.getDescription() + SUFFIX;
    }

    /**
     * @return the licence described in full (html with only &lt;b&gt; and &lt;br&gt; tags): what it is, for whom,
     * until when, and why its features are off if they are
     */
    public static String buildLicenseDescription(LicenseInformation info, boolean expired, boolean clockValid) {
        StringBuilder description = new StringBuilder("<b>License:</b> ").append(describeLicense(info, expired, clockValid));
        if (info.hasLicensee()) {
            description.append("<br><b>Licensed to:</b> ").append(info.getLicenseeName());
        }
        Date expiryDate = info.getExpiryDate();
        if (expiryDate != null) {
            description.append(expired ? "<br><b>Expired:</b> " : "<br><b>Expires:</b> ")
                    .append(DateFormat.getDateInstance(DateFormat.LONG).format(expiryDate));
        }
        if (info.getUltraVersion() != -1) {
            description.append("<br><b>Valid for releases up to:</b> ").append(info.getUltraVersion());
        }
        if (info.isLicensedToAComputerNotAUser() && info.getNumberOfPermittedConcurrentUsers() > 1) {
            description.append("<br><b>Concurrent users:</b> ").append(info.getNumberOfPermittedConcurrentUsers());
        }
        if (!clockValid) {
            description.append("<br>Features are ").append(License.restrictedName(false)).append(" because the system clock was set back.");
        }
        return description.append("<br>").toString();
    }

    /**
     * @param versionName the product and version, e.g. "Geneious Prime 2025.1.0"
     * @return the heading of the About window
     */
    public static String getProductHeading(String versionName) {
        return "<b>" + versionName + "</b>" + (License.isProVersion() ? "" : " (" + License.restrictedName(false) + ")");
    }

    // ---------------------------------------------------------------- no licence

    /**
     * Tells the user that features are restricted without a licence, offering to activate one or start a trial.
     *
     * @param title                  the dialog's title
     * @param restrictedModeOffered true to offer running in the restricted mode (at start-up), false for cancel
     */
    public static void showTrialNagDialog(String title, Component parent, boolean restrictedModeOffered) {
        expiryDialogShown.set(true);
        String message = "<html><b>" + title + "</b><br><br>" + Geneious.getName() + " runs with " + License.restrictedName(false) +
                " features until a license is activated. Activate a license, or request a trial, to use all of its features.</html>";
        showLicensePrompt(title, message, parent, restrictedModeOffered);
    }

    /**
     * Tells the user that the trial or licence has expired (or doesn't cover this version), offering to activate one.
     *
     * @param trial true if it was a trial
     */
    public static void showTrialExpiredDialog(boolean trial) {
        expiryDialogShown.set(true);
        String title = trial ? "Trial Expired" : "License Expired";
        String message = "<html><b>" + (trial ? "Your trial of " + Geneious.getName() + " has expired." :
                "Your license doesn't cover this version of " + Geneious.getName() + ", or has expired.") + "</b><br><br>" +
                "Features will be " + License.restrictedName(false) + " until you activate a license. You won't lose any data.</html>";
        showLicensePrompt(title, message, null, true);
    }

    private static void showLicensePrompt(String title, String message, Component parent, boolean restrictedModeOffered) {
        if (Utils.isHeadless()) {
            Dialogs.showMessageDialog(message, title, parent, Dialogs.DialogIcon.INFORMATION);
            return;
        }
        LicensePromptOptions prompt = new LicensePromptOptions(() -> Logs.fine("License prompt answered: " + title), restrictedModeOffered) {
            @Override
            protected boolean continueFromDialog(GDialog dialog) {
                return true;
            }
        };
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(prompt.getActions(), title, parent, Dialogs.DialogIcon.INFORMATION);
        options.setDefaultButton(prompt.getDefaultAction());
        Dialogs.showDialog(options, message);
    }

    /**
     * Tells the user that the licence token could not be renewed because the licence key server was not reached,
     * offering to try again.
     */
    public static void showNoInternetDialog(String lksToken, String activationId) {
        expiryDialogShown.set(true);
        String message = "<html><b>" + Geneious.getName() + " could not verify your license.</b><br><br>" +
                "Your license needs to be renewed online, but the license server could not be reached. Features will be " +
                License.restrictedName(false) + " until it can be renewed. Check your internet connection and try again." +
                (activationId == null ? "" : "<br><br>Activation ID: " + activationId) + "</html>";
        Dialogs.DialogAction tryAgain = new Dialogs.DialogAction("Try Again") {
            @Override
            public boolean performed(GDialog dialog) {
                new Thread(() -> renewToken(lksToken), "Renew license token").start();
                return true;
            }
        };
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new Object[]{tryAgain, Dialogs.CANCEL}, "Cannot Verify License", null, Dialogs.DialogIcon.WARNING);
        options.setDefaultButton(tryAgain);
        Dialogs.showDialog(options, message);
    }

    private static void renewToken(String lksToken) {
        try {
            RegistrationManager.validateLicense(new LksActivationClient().preActivate(lksToken), false);
        } catch (LksException | InvalidLicenseException e) {
            showLicenseError("<html><b>Your license could not be renewed.</b><br><br>" + e.getMessage() + "</html>", "License Not Renewed", true);
        }
    }

    // ---------------------------------------------------------------- problems

    /**
     * Tells the user that the licence checks found the licence implementation replaced; the program then shuts down.
     *
     * @param warnCode which checks disagreed
     */
    public static void showTamperWarning(int warnCode) {
        Dialogs.showMessageDialog("<html><b>" + Geneious.getName() + " has detected that its licensing has been tampered with (code " +
                warnCode + ").</b><br><br>" + Geneious.getName() + " will now shut down. If you believe this is a mistake, " +
                PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + ".</html>", "License Tampering Detected", null, Dialogs.DialogIcon.ERROR);
    }

    /**
     * @param error true for an error, false for a warning
     */
    public static void showLicenseError(String message, String title, boolean error) {
        licenseErrorShown.set(true);
        Dialogs.showMessageDialog(message, title, null, error ? Dialogs.DialogIcon.ERROR : Dialogs.DialogIcon.WARNING);
    }

    /**
     * Tells the user that the licence from the KeyServer was lost or is no longer valid.
     *
     * @param showReenableButton true to offer asking the KeyServer for a licence again
     */
    public static void showLicenseWarning(String text, String title, boolean showReenableButton) {
        if (!showReenableButton) {
            Dialogs.showMessageDialog(text, title, null, Dialogs.DialogIcon.WARNING);
            return;
        }
        Dialogs.DialogAction reenable = new Dialogs.DialogAction("Re-enable") {
            @Override
            public boolean performed(GDialog dialog) {
                new Thread(() -> GeneiousLicenseImplementation.switchToZalravioLicenseIfPossible(ZalravioLicenseGetter.NotificationLevel.UserInitiatedOrOnStartup),
                        "Switch to Zalravio license").start();
                return true;
            }
        };
        Dialogs.showDialog(new Dialogs.DialogOptions(new Object[]{reenable, Dialogs.OK}, title, null, Dialogs.DialogIcon.WARNING), text);
    }

    /**
     * Tells the user what the online licensing found (an expired subscription, an activation not found...).
     */
    public static void showLicenseMessage(String title, String message, Component parent) {
        Dialogs.showMessageDialog(message, title, parent, Dialogs.DialogIcon.WARNING);
    }

    public static void showUnsupportedLicenseMessage() {
        Dialogs.showMessageDialog("<html><b>This license key is not supported by " + Geneious.getName() + ".</b><br><br>" +
                "Activate your license online instead, or " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + ".</html>",
                "Unsupported License", null, Dialogs.DialogIcon.WARNING);
    }

    /**
     * Tells the user that no licence was found in FlexNet trusted storage, unless FlexNet's installation has been
     * offered already.
     */
    public static void showFlexnetLicenseNotFound() {
        if (flexnetInstallOffered.get()) {
            return;
        }
        Dialogs.showMessageDialog("<html><b>No license was found on this computer.</b><br><br>Features will be " +
                License.restrictedName(false) + ". Use Activate License in the Help menu to activate a license.</html>",
                "License Not Found", null, Dialogs.DialogIcon.WARNING);
    }
}
