/*
 * Builds the buttons for a licence prompt dialog: a normal set and a restricted-mode set, chosen
 * at construction from whether the trial period still applies and whether the license manager
 * already has a license. Buttons that leave the prompt notify the shared listener and return
 * continueFromDialog's result. Buttons that start registration or activation return false instead.
 * Once registration ends with anything other than DidntRegister or Canceled, they call
 * continueFromDialog on the Swing event thread and dispose the dialog when it returns true. The
 * default button is chosen again on each call from the trial state.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.properties.ApplicationProperties;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.Dialogs.DialogAction;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.isul.IsulLicensingFactory;
import com.nordedex.iseek.license.TrialReminder;
import com.nordedex.iseek.license.registration.RegistrationManager;
import com.nordedex.iseek.license.registration.RegistrationResult;
import com.nordedex.iseek.license.registration.RegistrationTypeOptionValue;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

public abstract class LicensePromptOptions extends TrialDialogModel {
    private final DialogAction trialAction;
    private final DialogAction activateLicenseAction;
    private final DialogAction[] actions;
    private final DialogAction[] restrictedActions;

    /**
     * Same as the three-argument form with no trial text, so the label falls back to the default.
     */
    public LicensePromptOptions(final SimpleListener buttonPressListener, boolean hasRestrictedMode) {
        this(buttonPressListener, hasRestrictedMode, null);
    }

    public LicensePromptOptions(final SimpleListener buttonPressListener, boolean hasRestrictedMode, String trialText) {
        trialAction = new RequestTrialAction(buttonPressListener);
        trialAction.setTooltip("<html>Start a free trial.<br>" +
                "After your trial, you won't lose any data but  features will be " + License.restrictedName(false) + "." +
                " To continue using " + Geneious.getName() + " you will then need to buy a license.</html>");
        // Read once here; the button arrays built below keep this value even if the trial state
        // later changes, while getDefaultAction reads it again.
        final boolean canHaveTrial = TrialReminder.isWithinTrial();

        activateLicenseAction = new ActivateLicenseAction(buttonPressListener);

        // Null or empty trial text becomes "Trial Later".
        if (trialText == null || trialText.length() == 0) {
            trialText = "Trial Later";
        }
        // Without a restricted mode the label is "Cancel". With one, it is the trial text inside
        // the trial and "Run in <restricted name> Mode" outside it. For example, hasRestrictedMode
        // true and no trial left gives the restricted-mode label, whatever trialText is.
        String nonRestrictedButtonLabel = hasRestrictedMode ? (canHaveTrial ? trialText : "Run in " + License.restrictedName(true) + " Mode") : "Cancel";
        // Asks the user to accept the terms and privacy links, whose addresses come from the TERMS
        // and PRIVACY application properties, before the listener is notified.
        DialogAction laterAction = new DialogAction(nonRestrictedButtonLabel) {
        @Override
            public boolean performed(GDialog dialog) {

                String message = "<html>" + "By clicking Continue you agree to our " +
                String.format("<html><a href=\"%s\">Terms of Service</a><html>", ApplicationProperties.getInstance().getProperty("TERMS")) + " and " +
                String.format("<html><a href=\"%s\">Privacy Policy</a><html>", ApplicationProperties.getInstance().getProperty("PRIVACY")) + "<html>";

                boolean consumerConsent = Dialogs.showContinueCancelDialog(message,
                        "Terms", dialog, Dialogs.DialogIcon.INFORMATION);
                // Declining returns false without notifying the listener or calling
                // continueFromDialog.
                if(!consumerConsent){
                    return false;
                }
                buttonPressListener.objectChanged();
                return continueFromDialog(dialog);
            }
        };
        // Used only in the restricted set; it skips the consent step and continues at once.
        DialogAction activateRestrictedAction = new DialogAction("Restricted Mode") {
            @Override
            public boolean performed(GDialog dialog) {
                buttonPressListener.objectChanged();
                return continueFromDialog(dialog);
            }
        };
        laterAction.setTooltip("<html>Use the " + License.restrictedName(false) + " version of " + Geneious.getName() + " (not all features will be enabled).<br>The trial can be activated at any time from the Help menu.</html>");
        activateRestrictedAction.setTooltip("<html>Use the " + License.restrictedName(false) + " version of " + Geneious.getName() + " (not all features will be enabled).<br>The trial can be activated at any time from the Help menu.</html>");

        activateLicenseAction.setTooltip("Activate a license if you have already purchased " + Geneious.getName());
        // Starts activation through the license manager rather than the registration dialog, does
        // not notify the listener, and returns false; any closing happens in the registration
        // listener's continuation.
        final DialogAction activateAction = new DialogAction("Activate a License") {
            @Override
            public boolean performed(final GDialog dialog) {
                JComponent parent = null;
                // The first JComponent child of the dialog serves as the parent for activation; it
                // stays null if there is none.
                for (Component c : dialog.getComponents()) {
                    if (c instanceof JComponent) {
                        parent = (JComponent) c;
                        break;
                    }
                }

                RegistrationManager.RegistrationFinishedListener registrationListener = new RegistrationManager.RegistrationFinishedListener() {
                    @Override
                    public void registrationFinished(RegistrationResult result) {
                        // Only a real registration moves on. The continuation runs later on the
                        // Swing event thread, and the dialog is disposed only when
                        // continueFromDialog returns true.
                        if (result != RegistrationResult.DidntRegister && result != RegistrationResult.Canceled) {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    if (continueFromDialog(dialog)) {
                                        if (dialog != null) {
                                            dialog.dispose();
                                        }
                                    }
                                }
                            });
                        }
                    }
                };

                IsulLicensingFactory.getInstance().getLicenseManager().startActivation(parent, registrationListener);
                return false;
            }
        };
        // Inside the trial the set is [activation, trial, later], where activation is
        // activateAction when a license is already present and the registration-dialog
        // activateLicenseAction otherwise, decided once here. Outside the trial the trial button
        // is dropped and the activation button is always activateAction.
        if (canHaveTrial) {
            actions = new DialogAction[]{IsulLicensingFactory.getInstance().getLicenseManager().hasLicense() ? activateAction : activateLicenseAction, trialAction, laterAction};
        } else {
            actions = new DialogAction[]{activateAction, laterAction};
        }
        // Restricted set: the same activation choice followed by the restricted-mode button.
        restrictedActions = new DialogAction[]{IsulLicensingFactory.getInstance().getLicenseManager().hasLicense() ? activateAction : activateLicenseAction, activateRestrictedAction};
    }

    @Override
    public DialogAction[] getActions() {
        return actions;
    }

    public DialogAction[] getRestrictedActions() {
        return restrictedActions;
    }

    @Override
    public DialogAction getDefaultAction() {
        // Evaluated again on each call, so it can differ from the button layout chosen at
        // construction.
        return TrialReminder.isWithinTrial() ? trialAction : activateLicenseAction;
    }

    /**
     * Trial button: opens the trial page in the browser and then starts activation the same way
     * activateAction does.
     */
    private class RequestTrialAction extends RegistrationAction {

        public RequestTrialAction(SimpleListener listener) {
            super("Request Trial", listener);
        }

        /**
         * Guards against opening the trial page twice: it is set before opening and cleared by a
         * task queued through ThreadUtilities.invokeLater, so calls made before that task runs
         * skip the open.
         */
        private AtomicBoolean running = new AtomicBoolean(false);
        @Override
        protected String getMessage(Component serviceUnavailabel) {
            String registrationUrlString = TrialReminder.getTrialUrl();
            if(!running.get()) {
                running.set(true);
                SystemUtilities.openUrl(toUrl(registrationUrlString), serviceUnavailabel);
                ThreadUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        running.set(false);
                    }
                });
            }
            return "<html><a href=\"" + registrationUrlString + "\">Register online</a> for a trial.</html>";
        }

        @Override
        protected List<RegistrationTypeOptionValue> getRegistrationTypes() {
            return Collections.singletonList(RegistrationTypeOptionValue.LICENSE_KEY);
        }

        /**
         * A malformed trial URL surfaces as a RuntimeException from the button action.
         */
        private URL toUrl(String str) {
            URL url = null;
            try {
                return new URL(str);
            } catch (MalformedURLException ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Replaces the base flow entirely: it does not notify the listener or show the
         * registration dialog, and returns false; any closing happens in the registration
         * listener's continuation.
         */
        @Override
        public boolean performed(GDialog dialog) {
            String registrationUrlString = TrialReminder.getTrialUrl();
            if(!running.get()) {
                running.set(true);
                SystemUtilities.openUrl(toUrl(registrationUrlString), dialog);
                ThreadUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        running.set(false);
                    }
                });
            }

            JComponent parent = null;
            for (Component c : dialog.getComponents()) {
                if (c instanceof JComponent) {
                    parent = (JComponent) c;
                    break;
                }
            }

            RegistrationManager.RegistrationFinishedListener registrationListener = new RegistrationManager.RegistrationFinishedListener() {
                @Override
                public void registrationFinished(RegistrationResult result) {
                    if (result != RegistrationResult.DidntRegister && result != RegistrationResult.Canceled) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                if (continueFromDialog(dialog)) {
                                    if (dialog != null) {
                                        dialog.dispose();
                                    }
                                }
                            }
                        });
                    }
                }
            };

            IsulLicensingFactory.getInstance().getLicenseManager().startActivation(parent, registrationListener);

            return false;
        }
    }

    /**
     * Activation through the registration dialog, with no extra message and every registration
     * type returned by getAll(true).
     */
    private class ActivateLicenseAction extends RegistrationAction {
        ActivateLicenseAction(SimpleListener listener) {
            super("Activate a License", listener);
        }

        @Override
        protected String getMessage(final Component parent) {
            return null;
        }

        @Override
        protected List<RegistrationTypeOptionValue> getRegistrationTypes() {
            return RegistrationTypeOptionValue.getAll(true);
        }
    }

    /**
     * Shared flow for registration buttons: notify the listener, show the registration dialog with
     * the subclass's message and types, and continue when registration succeeds.
     */
    private abstract class RegistrationAction extends DialogAction {

        private final SimpleListener listener;

        public RegistrationAction(String name, SimpleListener listener) {
            super(name);
            this.listener = listener;
        }

        @Override
        public boolean performed(final GDialog dialog) {
            listener.objectChanged();
            JComponent parent = null;
            // This loop has no break, so the last JComponent child becomes the parent, or null if
            // there is none.
            for (Component c : dialog.getComponents()) {
                if (c instanceof JComponent) {
                    parent = (JComponent) c;
                }
            }

            RegistrationManager.RegistrationFinishedListener registrationListener = new RegistrationManager.RegistrationFinishedListener() {
                @Override
                public void registrationFinished(RegistrationResult result) {
                    if (result != RegistrationResult.DidntRegister && result != RegistrationResult.Canceled) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                if (continueFromDialog(dialog)) {
                                    if (dialog != null) {
                                        dialog.dispose();
                                    }
                                }
                            }
                        });
                    }
                }
            };

            // The message is computed from the dialog itself, not the chosen parent, and passed
            // through as given even when null.
            String activationMessage = getMessage((Component) dialog);
            RegistrationManager.showLicenseDialog(parent, activationMessage, getRegistrationTypes(), registrationListener, null, null);
            // Returns false; the dialog is only disposed later by the registration listener's
            // continuation.
            return false;
        }

        /**
         * Forwards to the enclosing instance's continueFromDialog, so the nested listeners call it
         * on the dialog model.
         */
        protected boolean continueFromDialog(GDialog dialog) {
            return LicensePromptOptions.this.continueFromDialog(dialog);
        }

        protected abstract String getMessage(final Component parent);

        protected abstract List<RegistrationTypeOptionValue> getRegistrationTypes();
    }
}
