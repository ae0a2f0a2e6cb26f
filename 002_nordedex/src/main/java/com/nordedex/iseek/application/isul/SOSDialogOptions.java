/*
 * Builds the modal Activation Help dialog, which lets the user choose between browser email
 * sign-in and license key or server activation, then runs the chosen path on the
 * SosActivatingController. Browser sign-in reports its status through a callback handled on the
 * event thread: it opens an instructions dialog while waiting and closes it on success or failure.
 * Success, failure, key activation and Cancel all clear the shared activationInProgress flag and
 * finish activation on a background thread. Two static helpers store or remove the activation
 * server host in per-user preferences.
 */
package com.nordedex.iseek.application.isul;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.isul.SosActivatingController;

import java.awt.Window;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class SOSDialogOptions extends Options {
    private final Dialogs.DialogOptions dialogOptions;
    private final Options.RadioOption<OptionValue> activationMethodOption;
    private final SosActivatingController activationController;
    /**
     * Run only after a successful browser sign-in, not on failure or Cancel.
     */
    private final Runnable registrationFinishedListener;

    public SOSDialogOptions(SosActivatingController sosActivatingController, Runnable registrationFinishedListener) {
        this.activationController = sosActivatingController;
        this.registrationFinishedListener = registrationFinishedListener;

        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{
                createOkAction(),
                createCancelAction()
        }, "Activation Help");
        dialogOptions.setModal(true);

        // SN_ACTIVATION has the same value as SN_ACTIVATION_OPTION in ActivationDialogController;
        // the first option is the default.
        OptionValue[] activationTypeOptionValues = {
                new OptionValue("EXTERNAL_BROWSER", "Email Sign-In via browser                                                                           "),
                new OptionValue("SN_ACTIVATION", "Enter license key or license server")
        };

        addLabel("Activation Method:");
        activationMethodOption = addRadioOption("activationMethod", "", activationTypeOptionValues, activationTypeOptionValues[0], Alignment.VERTICAL_ALIGN);

        addCustomComponent(() -> Dialogs.createTextComponentForDialog("<html><a href='https://help.vendor.example/hc/en-us/articles/360044629352/?utm_source=ISUL&utm_medium=Application&utm_campaign=ISUL_Activation'>Need help?</a></html>" , true, dialogOptions));
        this.dialogOptions = dialogOptions;
    }

    private Dialogs.DialogAction createOkAction() {
        return new Dialogs.DialogAction("OK") {
            @Override
            public boolean performed(GDialog gDialog) {
                if ("EXTERNAL_BROWSER".equals(activationMethodOption.getValueAsString())) {

                    // Status handling is queued with invokeLater, so all dialog work happens on
                    // the event thread.
                    activationController.startBrowserSignIn(status ->
                            SwingUtilities.invokeLater(() -> {
                                if (status.isWaitingForBrowser()) {
                                    // While waiting, the OK action and the radio option are
                                    // disabled, so a second sign-in cannot be started from this
                                    // dialog.
                                    setEnabled(false);
                                    activationMethodOption.setEnabled(false);
                                    showBrowserSignInInstructions();
                                } else if (status.isSucceeded()) {
                                    // The instructions dialog is found by its title, so the prefix
                                    // used in closeBrowserSignInDialog must match the title set in
                                    // showBrowserSignInInstructions.
                                    closeBrowserSignInDialog();
                                    showActivationSuccess();
                                    refreshTokensInBackground();
                                    registrationFinishedListener.run();
                                } else if (status.isFailed()) {
                                    closeBrowserSignInDialog();
                                    showActivationFailure(status.getErrorMessage());
                                    refreshTokensInBackground();
                                }
                            }));
                } else {
                    // Key or server activation is started and the tokens are refreshed at once,
                    // without waiting for a result.
                    activationController.startSerialNumberActivation();
                    refreshTokensInBackground();
                }
                return true;
            }
        };
    }

    private void showBrowserSignInInstructions() {
        Dialogs.showDialog(
                new Dialogs.DialogOptions(
                        new Dialogs.DialogAction[]{
                                new Dialogs.DialogAction("OK") {
                                    @Override
                                    public boolean performed(GDialog dialog) {
                                        return true;
                                    }
                                }
                        },
                        "Email Sign-In via browser",
                        null,
                        Dialogs.DialogIcon.INFORMATION
                ),
                "Follow the instructions in your browser to sign in then return to Geneious.");
    }

    protected static void showActivationSuccess() {
        Dialogs.showMessageDialog("Activation Successful.", "Sign-In via browser success", null, Dialogs.DialogIcon.INFORMATION);
    }

    protected static void showActivationFailure(String errorMessage) {
        Dialogs.showMessageDialog("Activation Failed: " + errorMessage, "Sign-In via browser failed", null, Dialogs.DialogIcon.ERROR);
    }

    private void closeBrowserSignInDialog() {
        // Disposes the first showing JDialog whose title starts with "Email Sign-In", and does
        // nothing if none is open.
        JDialog dialog = findDialog(dlg -> dlg.isShowing() && dlg.getTitle().startsWith("Email Sign-In"));
        if(dialog != null) {
            dialog.dispose();
        }
    }

    private static JDialog findDialog(Predicate<JDialog> predicate) {
        // Scans the windows in Window.getWindows order and returns the first matching JDialog, or
        // null.
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && predicate.test((JDialog) window)) {
                return (JDialog) window;
            }
        }
        return null;
    }

    private void refreshTokensInBackground() {
        // Clearing the flag first allows IsulLicenseManager.startActivation again even while
        // finishActivation is still running.
        IsulLicensingFactory.getInstance().getLicenseManager().activationInProgress.set(false);
        // finishActivation runs on a SwingWorker thread, off the event thread.
        new SwingWorker<Void, Void>() {
            protected Void performRefresh() throws Exception {
                activationController.finishActivation();
                return null;
            }

            @Override
            protected Void doInBackground() throws Exception {
                return performRefresh();
            }
        }.execute();
    }

    private Dialogs.DialogAction createCancelAction() {
        return new Dialogs.DialogAction("Cancel") {
            @Override
            public boolean performed(GDialog dialog) {
                // Cancel still clears the flag and finishes activation, but does not run the
                // registration listener.
                refreshTokensInBackground();
                return true;
            }
        };
    }

    private static final String ACTIVATION_SERVER_KEY = "activationServer";

    /**
     * Activations go to the activation server of the online licensing from now on.
     */
    static void useDefaultActivationServer() {
        // The key lives in the per-user preference node for this package, so the choice persists
        // across runs.
        Preferences.userNodeForPackage(SOSDialogOptions.class).remove(ACTIVATION_SERVER_KEY);
    }

    /**
     * Activations go to the organisation's own activation server from now on.
     */
    static void setActivationServer(String host) {
        Preferences.userNodeForPackage(SOSDialogOptions.class).put(ACTIVATION_SERVER_KEY, host);
    }

    public Dialogs.DialogOptions getDialogOptions() {
        return dialogOptions;
    }
}
