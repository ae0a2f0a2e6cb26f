/*
 * Drives the activation window for the licensing library: it builds the application-modal dialog,
 * uses a global key dispatcher to track the Alt key into the license manager's web UI request
 * flag, starts activation on a background worker, and reports outcomes to an optional registration
 * listener. Validation results set the registered flag, and notifyRegistrationFinished turns it
 * into Registered or DidntRegister. When the dialog closes, the manager's in-progress flag is
 * cleared, the listener is told, any requested activation is shown and the dispatcher is removed.
 * Every createDialog call therefore needs a matching dialog close.
 */
package com.nordedex.iseek.application.isul;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.iseek.license.TrialReminder;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.registration.RegistrationManager;
import com.nordedex.iseek.license.registration.RegistrationManager.RegistrationFinishedListener;
import com.nordedex.iseek.license.registration.RegistrationResult;
import com.nordedex.iseek.license.registration.RegistrationTypeOptionValue;
import com.nordedex.isul.IsulActivation;
import com.nordedex.isul.LicensingSession;
import com.nordedex.isul.listeners.ActivationListener;
import com.nordedex.isul.listeners.HelpListener;
import com.nordedex.isul.listeners.LicensingCallbacks;
import com.nordedex.isul.listeners.ValidationListener;
import com.nordedex.isul.listeners.WindowFactory;
import com.nordedex.utilities.Utils;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingWorker;

public class ActivationDialog extends DialogSupport implements WindowFactory, LicensingCallbacks, HelpListener, ValidationListener, ActivationListener, KeyEventDispatcher {

    /**
     * Shared license manager whose activationInProgress flag and web UI request flag this dialog
     * updates.
     */
    private final IsulLicenseManager licenseHandler;
    private final Window parentWindow;
    private final RegistrationFinishedListener registrationListener;
    /**
     * Set only by onValidationFinished for an activated status and never reset, so once true every
     * later notification from this instance reports Registered.
     */
    private boolean registered = false;

    /**
     * Activation codes that launchRegistration routes to the registration dialog.
     */
    private static final String LEGACY_SERVER_KEY = "LEGACY_SERVER";
    private static final String SN_ACTIVATION_KEY = "SN_ACTIVATION";
    private static final String ACTIVATE_LICENSE_TITLE = "Activate License";
    private static final int DIALOG_WIDTH = 650;
    private static final int DIALOG_HEIGHT = 750;

    ActivationDialog(IsulLicenseManager licenseHandler, JComponent parentComponent, RegistrationFinishedListener registrationListener) {
        // The window holding the component serves as dialog owner and as the getParentComponent
        // result.
        this.parentWindow = IsulUtilities.getWindow(parentComponent);
        this.registrationListener = registrationListener;
        this.licenseHandler = licenseHandler;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Pressing Alt sets the web UI request flag and releasing it clears it, because only
        // KEY_PRESSED yields true.
        if (e.getKeyCode() == KeyEvent.VK_ALT) {
            licenseHandler.setWebUiRequested(e.getID() == KeyEvent.KEY_PRESSED);
        }
        // Returning false lets the key event continue to its normal target.
        return false;
    }

    private void registerKeyDispatcher() {
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        kfm.addKeyEventDispatcher(this);
    }

    private void unregisterKeyDispatcher() {
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        kfm.removeKeyEventDispatcher(this);
        // Clears the flag so an Alt key still held when the dialog closed does not leave the web
        // UI requested.
        licenseHandler.setWebUiRequested(false);
    }

    public Window createDialog() {
        // APPLICATION_MODAL blocks input to the application's other windows until this dialog
        // closes.
        JDialog dialog = new JDialog(parentWindow, ACTIVATE_LICENSE_TITLE, Dialog.ModalityType.APPLICATION_MODAL);
        // The same 650 by 750 size is used as preferred, minimum and actual size, so the dialog
        // cannot be shrunk below it.
        Dimension size = new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT);
        dialog.setPreferredSize(size);
        dialog.setMinimumSize(size);
        dialog.setSize(size);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // A null argument centres the dialog on the screen rather than over the parent window.
        dialog.setLocationRelativeTo(null);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // Runs after disposal: clears the in-progress flag, reports the result, asks the
                // manager to show any requested activation, then detaches the Alt dispatcher.
                licenseHandler.activationInProgress.set(false);
                notifyRegistrationFinished();
                licenseHandler.showActivationIfRequested(null, registrationListener);
                unregisterKeyDispatcher();
            }
        });
        // The dispatcher is added when the dialog is built, not when it is shown, and is removed
        // only in windowClosed.
        registerKeyDispatcher();
        return dialog;
    }

    public void showHelp(LicensingSession licensing) {
        // The help dialog gets notifyRegistrationFinished as a callback so it can report the
        // current registered state.
        Dialogs.showOptionsDialog(new SOSDialogOptions(licensing, this::notifyRegistrationFinished), "Activation Help", false);
    }

    public void runActivation(final LicensingSession licensing, boolean useDefaultServer, String customActivationServerHost) {
        // The server choice is stored in SOSDialogOptions before the worker starts.
        if (useDefaultServer) {
            SOSDialogOptions.useDefaultActivationServer();
        } else {
            SOSDialogOptions.setActivationServer(customActivationServerHost);
        }
        // activate() runs off the event dispatch thread; the worker's result and any exception are
        // not read here.
        SwingWorker sw = new SwingWorker() {
            protected Void runTask() throws Exception {
                licensing.activate();
                return null;
            }

            @Override
            protected Object doInBackground() throws Exception {
                return runTask();
            }
        };
        sw.execute();
        // Runs right after execute() without waiting for the worker, so it reports whatever
        // registered holds at that moment.
        notifyRegistrationFinished();
    }

    @Override
    public void onValidationFinished(String s, IsulActivation licenseStatus) {
        // A null or non-activated status leaves registered unchanged.
        if (licenseStatus != null && licenseStatus.isActivated()) {
            registered = true;

            // A non-empty session token is stored, ISUL becomes the preferred method and licensing
            // is reloaded.
            if (licenseStatus.getSessionToken() != null && !licenseStatus.getSessionToken().isEmpty()) {
                Utils.setSessionToken(licenseStatus.getSessionToken().getValue());
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.ISUL);
                IsulLicenseManager.reloadLicensing();
            }
            // Node-locked licenses also switch the method and reload without a session token; when
            // both conditions hold, the reload happens twice.
            if (licenseStatus.getLicenseInfo().getLicenseType().equals("NODE_LOCKED")) {
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.ISUL);
                IsulLicenseManager.reloadLicensing();
            }
        }
    }

    public boolean launchRegistration(String activationCode) {
        // Either marker code opens the registration dialog, with a trial link only when this is
        // not the pro version and the trial is still running; the method returns true in every
        // case.
        if (LEGACY_SERVER_KEY.equals(activationCode) || SN_ACTIVATION_KEY.equals(activationCode)) {
            RegistrationManager.showLicenseDialog(null, (!License.isProVersion() && TrialReminder.isWithinTrial()) ? "<html>Want to trial " + Geneious.getName() +
                    "? <a href=\"" + TrialReminder.getTrialUrl() + "\">Register online</a></html>" : null,
                    RegistrationTypeOptionValue.getAll(true), result -> {
                        // The four success results notify the manager and forward the result to
                        // the listener; other results are ignored.
                        switch (result) {
                            case Registered:
                            case RegisteredButQueued:
                            case RegisteredForFuture:
                            case RegisteredButRestartRequired:
                                licenseHandler.notifyRegistered();
                                if (registrationListener != null) {
                                    registrationListener.registrationFinished(result);
                                }
                                break;
                            default:
                                break;
                        }
                    }, null, null);
            return true;
        }
        return true;
    }

    private void notifyRegistrationFinished() {
        // Without a listener nothing is reported.
        if (registrationListener == null) return;
        if (registered) {
            registrationListener.registrationFinished(RegistrationResult.Registered);
        } else {
            registrationListener.registrationFinished(RegistrationResult.DidntRegister);
        }
    }

    @Override
    protected Component getParentComponent() {
        return this.parentWindow;
    }
}
