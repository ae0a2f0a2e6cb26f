/*
 * Connects the activation library's callbacks to Swing. It builds the modal activation window,
 * routes help and result notifications to SOSDialogOptions, records a successful validation and
 * hands legacy serial-number requests to RegistrationManager. A global key dispatcher is installed
 * when the window is created and removed when it closes; it turns holding Alt into a request for
 * browser activation on IsulLicenseManager. On close, the in-progress flag is cleared, the
 * registration listener learns whether validation succeeded, and a browser activation follows if
 * one was requested.
 */
package com.nordedex.iseek.application.isul;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.TrialReminder;
import com.nordedex.iseek.license.registration.RegistrationManager;
import com.nordedex.iseek.license.registration.RegistrationResult;
import com.nordedex.iseek.license.registration.RegistrationTypeOptionValue;
import com.nordedex.isul.IsulActivation;
import com.nordedex.isul.SosActivatingController;
import com.nordedex.isul.listeners.ActivationHelpHandler;
import com.nordedex.isul.listeners.ActivationResultHandler;
import com.nordedex.isul.listeners.ActivationWindowFactory;
import com.nordedex.isul.listeners.RegistrationRequestHandler;
import com.nordedex.isul.listeners.ValidationListener;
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

public class ActivationDialogController extends LicenseFileErrorHandler implements ActivationWindowFactory, ActivationHelpHandler, ActivationResultHandler, ValidationListener, RegistrationRequestHandler, KeyEventDispatcher {
    private final IsulLicenseManager licensingController;
    private final Window parentWindow;
    private final RegistrationManager.RegistrationFinishedListener registrationListener;
    /**
     * Set only by onValidationFinished on an activated status; notifyRegistrationFinished reports
     * Registered or DidntRegister from it.
     */
    private boolean registered;

    private static final String LEGACY_SERVER_OPTION = "LEGACY_SERVER";
    private static final String SN_ACTIVATION_OPTION = "SN_ACTIVATION";
    private static final String DIALOG_TITLE = "Activate License";
    private static final int DIALOG_WIDTH = 650;
    private static final int DIALOG_HEIGHT = 750;

    ActivationDialogController(IsulLicenseManager licensingController, JComponent component,
                               RegistrationManager.RegistrationFinishedListener registrationListener) {
        // The parent comes from IsulUtils.findDialogParent and is also what getDialogParent
        // returns for license file errors.
        this.parentWindow = IsulUtils.findDialogParent(component);
        this.registrationListener = registrationListener;
        this.licensingController = licensingController;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // An Alt press sets webUiRequested and an Alt release clears it, so the flag mirrors
        // whether Alt is held. Returning false lets every key event continue through normal
        // dispatch.
        if (e.getKeyCode() == KeyEvent.VK_ALT) {
            licensingController.setWebUiRequested(e.getID() == KeyEvent.KEY_PRESSED);
        }
        return false;
    }

    private void installKeyDispatcher() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
    }

    private void uninstallKeyDispatcher() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
        // Clearing webUiRequested here keeps an Alt press that was never released from forcing
        // browser activation later.
        licensingController.setWebUiRequested(false);
    }

    public Window createActivationDialog() {
        // Application modality blocks the application's other windows until this one closes. The
        // 650 by 750 minimum keeps it from shrinking, and a null relative location centres it on
        // the screen.
        JDialog activationDialog = new JDialog(
                parentWindow, DIALOG_TITLE, Dialog.ModalityType.APPLICATION_MODAL
            );

        Dimension size = new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT);
        activationDialog.setPreferredSize(size);
        activationDialog.setMinimumSize(size);
        activationDialog.setSize(size);
        activationDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        activationDialog.setLocationRelativeTo(null);

        activationDialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // Clearing the flag lets IsulLicenseManager.startActivation run again. The
                // dispatcher is removed last, so an Alt still held at close still counts in
                // showActivationIfRequested.
                licensingController.activationInProgress.set(false);

                notifyRegistrationFinished();
                licensingController.showActivationIfRequested(null, registrationListener);
                uninstallKeyDispatcher();
            }
        });

        // The dispatcher is installed at creation rather than on show, so Alt is tracked for the
        // whole life of the window.
        installKeyDispatcher();

        return activationDialog;
    }

    public void showActivationHelp(final SosActivatingController sosController) {
        // notifyRegistrationFinished is the listener SOSDialogOptions runs after a successful
        // browser sign-in.
        Dialogs.showOptionsDialog(new SOSDialogOptions(sosController, this::notifyRegistrationFinished), "Activation Help", false);
    }

    public void notifyActivationResult(final SosActivatingController sosController, boolean success, String errorMessage) {
        if (success) {
            SOSDialogOptions.showActivationSuccess();
        } else {
            SOSDialogOptions.showActivationFailure(errorMessage);
        }

        // finishActivation runs on a SwingWorker thread, off the event thread.
        // notifyRegistrationFinished below does not wait for it, so it reports whatever
        // onValidationFinished has set by then.
        new SwingWorker<Void, Void>() {
            protected Void performRefresh() throws Exception {
                sosController.finishActivation();
                return null;
            }

            @Override
            protected Void doInBackground() throws Exception {
                return performRefresh();
            }
        }.execute();

        notifyRegistrationFinished();
    }

    @Override
    public void onValidationFinished(String reason, IsulActivation status) {
        // A non-empty session token is stored, switches licensing to ISUL and reloads. A
        // node-locked license does the same, so a node-locked status that carries a token reloads
        // twice.
        if(status != null && status.isActivated()) {
            registered = true;
            if(status.getSessionToken() != null && !status.getSessionToken().isEmpty()) {
                Utils.setSessionToken(status.getSessionToken().getValue());
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.ISUL);
                IsulLicenseManager.reloadLicensing();
            }
            if(status.getLicenseInfo().getLicenseType().equals("NODE_LOCKED")) {
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.ISUL);
                IsulLicenseManager.reloadLicensing();
            }
        }
    }

    @Override
    public boolean handleRegistrationRequest(String serialNumber) {
        // Only the two legacy option values open the license dialog; any other serial number is
        // ignored, and the method returns true in every case.
        if (LEGACY_SERVER_OPTION.equals(serialNumber) || SN_ACTIVATION_OPTION.equals(serialNumber)) {
            String annotationMessage = null;
            // The trial link is added only for a non-pro version that is still within its trial.
            if (!License.isProVersion() && TrialReminder.isWithinTrial()) {
                annotationMessage = "<html>Want to trial " + Geneious.getName() + "? <a href=\"" + TrialReminder.getTrialUrl() + "\">Register online</a></html>";
            }
            RegistrationManager.showLicenseDialog(null, annotationMessage, RegistrationTypeOptionValue.getAll(true), result -> {
                // Each of the four registered outcomes notifies the ISUL service and then the
                // listener; every other result does nothing.
                switch (result) {
                    case Registered:
                    case RegisteredButQueued:
                    case RegisteredForFuture:
                    case RegisteredButRestartRequired:
                        licensingController.notifyRegistered();
                        if (registrationListener != null) {
                            registrationListener.registrationFinished(result);
                        }
                        break;
                }
            }, null, null);
        }

        return true;
    }

    private void notifyRegistrationFinished() {
        if (registrationListener != null) {
            if (registered) {
                registrationListener.registrationFinished(RegistrationResult.Registered);
            } else {
                registrationListener.registrationFinished(RegistrationResult.DidntRegister);
            }
        }
    }

    /**
     * Error dialogs from LicenseFileErrorHandler are parented to the same window as the activation
     * dialog.
     */
    @Override
    protected Component getDialogParent() {
        return parentWindow;
    }
}
