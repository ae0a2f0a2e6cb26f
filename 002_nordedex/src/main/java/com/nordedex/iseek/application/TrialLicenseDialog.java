/*
 * Builds the buttons of a licensing dialog: request a trial, activate a license, continue in
 * restricted mode, or cancel. The constructor picks the button set once, based on whether the user
 * is within the trial and whether the license manager already has a license. continueFromDialog is
 * left to subclasses; the actions call it, and its result decides whether the dialog closes.
 * Registration-based actions leave the dialog open while registration runs. After any result other
 * than DidntRegister or Canceled, they call continueFromDialog on the Swing event thread and
 * dispose the dialog when it returns true.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.properties.ApplicationProperties;
import com.nordedex.geneious.publicapi.components.Dialogs;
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

/**
 * Provides the trial, license activation and restricted mode actions shown in the trial dialog.
 */
public abstract class TrialLicenseDialog extends TrialDialogModel {
    /**
     * Opens the trial URL and starts activation; this is the default action while within the
     * trial.
     */
    private final Dialogs.DialogAction trialAction;
    /**
     * Opens the license dialog offering all registration types; this is the default action outside
     * the trial.
     */
    private final Dialogs.DialogAction activateAction;
    /**
     * Buttons for the normal dialog, fixed once the constructor finishes.
     */
    private final Dialogs.DialogAction[] actions;
    /**
     * Buttons for the restricted-mode dialog: one activation action followed by "Restricted Mode".
     */
    private final Dialogs.DialogAction[] restrictedActions;


    /**
     * Passes a null trialLaterText, which the full constructor turns into "Trial Later".
     */
    public TrialLicenseDialog(final SimpleListener listener, boolean showTrialOption) {
        this(listener, showTrialOption, null);
    }

    public TrialLicenseDialog(final SimpleListener listener, boolean showTrialOption, String trialLaterText) {
        trialAction = new RequestTrialAction(listener);
        trialAction.setTooltip("<html>Start a free trial.<br>After your trial, you won't lose any data but " +
                " features will be " + License.restrictedName(false) + ". To continue using " + Geneious.getName() + " you will then need to buy a license.</html>");
        // Read once here, so the arrays built below keep this snapshot; getDefaultAction reads the
        // value again on each call.
        boolean inTrial = TrialReminder.isWithinTrial();

        activateAction = new ActivateLicenseAction(listener);

        if(trialLaterText == null || trialLaterText.length() == 0) {
            trialLaterText = "Trial Later";
        }
        // With showTrialOption and within the trial, the label is trialLaterText. With
        // showTrialOption outside the trial, it is "Run in … Mode" using the restricted name.
        // Without showTrialOption, it is "Cancel".
        String runLaterText = showTrialOption ? (inTrial ? trialLaterText : "Run in " + License.restrictedName(true) + " Mode"): "Cancel";
        Dialogs.DialogAction cancelAction = new Dialogs.DialogAction(runLaterText) {
            @Override
            public boolean performed(GDialog dialog) {
                // The user must accept the terms dialog, whose links come from the TERMS and
                // PRIVACY application properties. Declining returns false, which keeps the dialog
                // open and skips notifying the listener.
                if(!Dialogs.showContinueCancelDialog("<html>By clicking Continue you agree to our " + String.format("<html><a href=\"%s\">Terms of Service</a><html>", ApplicationProperties.getInstance().getProperty("TERMS")) + " and " + String.format("<html><a href=\"%s\">Privacy Policy</a><html>", ApplicationProperties.getInstance().getProperty("PRIVACY")) + "<html>",
                        "Terms", dialog, Dialogs.DialogIcon.INFORMATION)) {
                    return false;
                }
                listener.objectChanged();
                return continueFromDialog(dialog);
            }
        };
        cancelAction.setTooltip("<html>Use the "+License.restrictedName(false)+" version of "+Geneious.getName()+" (not all features will be enabled)." +
                "<br>The trial can be activated at any time from the Help menu.</html>");


        // Unlike cancelAction, this action skips the terms confirmation and goes straight to
        // notifying the listener.
        Dialogs.DialogAction runRestrictedAction = new Dialogs.DialogAction("Restricted Mode") {


            @Override
            public boolean performed(GDialog dialog) {
                listener.objectChanged();
                return continueFromDialog(dialog);
            }
        };
        runRestrictedAction.setTooltip("<html>Use the "+License.restrictedName(false)+" version of "+Geneious.getName()+" (not all features will be enabled)." +
                "<br>The trial can be activated at any time from the Help menu.</html>");
        activateAction.setTooltip("Activate a license if you have already purchased " + Geneious.getName());

        // Starts activation through the license manager. The anchor is the dialog's first
        // JComponent child, or null when it has none.
        final Dialogs.DialogAction purchaseAction = new Dialogs.DialogAction("Activate a License") {
            @Override
            public boolean performed(GDialog dialog) {
                JComponent messageBox = null;
                for (Component component : dialog.getComponents()) {
                    if(component instanceof JComponent) {
                        messageBox = (JComponent) component;
                        break;
                    }
                }
                RegistrationManager.RegistrationFinishedListener finishedListener = new RegistrationManager.RegistrationFinishedListener() {
                    @Override
                    public void registrationFinished(RegistrationResult result) {
                        // DidntRegister and Canceled leave the dialog open without calling
                        // continueFromDialog.
                        if (result == RegistrationResult.DidntRegister || result == RegistrationResult.Canceled) {
                            return;
                        }
                        // Continuing is deferred to the Swing event thread, and the dialog is
                        // disposed only when continueFromDialog returns true.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                if (continueFromDialog(dialog) && dialog != null) {
                                    dialog.dispose();
                                }
                            }
                        });
                    }
                };
                IsulLicensingFactory.getInstance().getLicenseManager().startActivation(messageBox, finishedListener);
                // Returning false keeps the dialog open while activation runs; the listener above
                // closes it later.
                return false;
            }
        };

        // Within the trial, the buttons are activate (or purchase), trial, then cancel. Outside
        // the trial, they are purchase then cancel. purchaseAction replaces activateAction
        // whenever the license manager already has a license.
        actions = inTrial ? new Dialogs.DialogAction[]{IsulLicensingFactory.getInstance().getLicenseManager().hasLicense() ? purchaseAction : activateAction, trialAction, cancelAction} : new Dialogs.DialogAction[] {purchaseAction, cancelAction};
        restrictedActions = new Dialogs.DialogAction[] {IsulLicensingFactory.getInstance().getLicenseManager().hasLicense() ? purchaseAction : activateAction, runRestrictedAction};
    }

    @Override
    public Dialogs.DialogAction[] getActions() {
        return actions;
    }

    public Dialogs.DialogAction[] getRestrictedActions() {
        return restrictedActions;
    }

    @Override
    public Dialogs.DialogAction getDefaultAction() {
        // Checked again on every call, unlike the action arrays.
        return TrialReminder.isWithinTrial() ? trialAction : activateAction;
    }

    private class RequestTrialAction extends RegistrationAction {
        public RequestTrialAction(SimpleListener listener) {
            super("Request Trial", listener);
        }

        /**
         * Stops the trial URL from being opened again while a request is pending. The flag is
         * cleared by a task queued with ThreadUtilities.invokeLater, so calls made before that
         * task runs do not reopen the browser.
         */
        private AtomicBoolean requestPending = new AtomicBoolean(false);
        @Override
        protected String getRegistrationMessage(Component parent) {
            String url = TrialReminder.getTrialUrl();
            if(!requestPending.get()) {
                requestPending.set(true);
                SystemUtilities.openUrl(toUrl(url), parent);
                ThreadUtilities.invokeLater(new Runnable() {
                    public void run() {
                        requestPending.set(false);
                    }
                });
            }
            return "<html><a href=\""+url+"\">Register online</a> for a trial.</html>";
        }

        @Override
        protected List<RegistrationTypeOptionValue> getRegistrationTypes() {
            return Collections.singletonList(RegistrationTypeOptionValue.LICENSE_KEY);
        }

        /**
         * A malformed trial URL is rethrown as an unchecked RuntimeException.
         */
        private URL toUrl(String url) {
            URL urlObject = null;
            try {
                return urlObject = new URL(url);
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }
        /**
         * Overrides RegistrationAction.performed without calling it, so the listener is not
         * notified. After opening the URL, it starts activation the same way purchaseAction does.
         */
        @Override
        public boolean performed(GDialog dialog) {
            String url = TrialReminder.getTrialUrl();
            if(!requestPending.get()) {
                requestPending.set(true);
                SystemUtilities.openUrl(toUrl(url), dialog);
                ThreadUtilities.invokeLater(new Runnable() {
                    public void run() {
                        requestPending.set(false);
                    }
                });
            }
            JComponent messageBox = null;
            for (Component component : dialog.getComponents()) {
                if(component instanceof JComponent) {
                    messageBox = (JComponent) component;
                    break;
                }
            }
            RegistrationManager.RegistrationFinishedListener finishedListener = new RegistrationManager.RegistrationFinishedListener() {
                @Override
                public void registrationFinished(RegistrationResult result) {
                    if (result == RegistrationResult.DidntRegister || result == RegistrationResult.Canceled) {
                        return;
                    }
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            if (continueFromDialog(dialog) && dialog != null) {
                                dialog.dispose();
                            }
                        }
                    });
                }
            };
            IsulLicensingFactory.getInstance().getLicenseManager().startActivation(messageBox, finishedListener);
            return false;
        }
    }

    /**
     * Offers every registration type from getAll(true), with no extra message.
     */
    private class ActivateLicenseAction extends RegistrationAction {
        ActivateLicenseAction(SimpleListener listener) {
            super("Activate a License", listener);
        }

        @Override
        protected String getRegistrationMessage(Component parent) {
            return null;
        }

        @Override
        protected List<RegistrationTypeOptionValue> getRegistrationTypes() {
            return RegistrationTypeOptionValue.getAll(true);
        }
    }

    /**
     * Notifies the listener first, then shows the license dialog with the message and registration
     * types that subclasses provide.
     */
    private abstract class RegistrationAction extends Dialogs.DialogAction {
        private final SimpleListener listener;

        public RegistrationAction(String name, SimpleListener listener) {
            super(name);
            this.listener = listener;
        }
        public boolean performed(GDialog dialog) {
            listener.objectChanged();
            JComponent messageBox = null;
            // This loop has no break, so the last JComponent child becomes the anchor, unlike the
            // other actions, which use the first.
            for (Component component : dialog.getComponents()) {
                if(component instanceof JComponent) {
                    messageBox = (JComponent) component;
                }
            }
            RegistrationManager.RegistrationFinishedListener finishedListener = new RegistrationManager.RegistrationFinishedListener() {
                @Override
                public void registrationFinished(RegistrationResult result) {
                    if (result == RegistrationResult.DidntRegister || result == RegistrationResult.Canceled) {
                        return;
                    }
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            if (continueFromDialog(dialog) && dialog != null) {
                                dialog.dispose();
                            }
                        }
                    });
                }
            };

            // Returning false keeps the dialog open; closing happens only through
            // finishedListener.
            RegistrationManager.showLicenseDialog(messageBox, getRegistrationMessage(dialog), getRegistrationTypes(), finishedListener, null, null);
            return false;
        }

        /**
         * Forwards to the outer class's abstract method, which the callbacks above use.
         */
        protected boolean continueFromDialog(GDialog window) {
            return TrialLicenseDialog.this.continueFromDialog(window);
        }

        protected abstract String getRegistrationMessage(Component dialog);

        protected abstract List<RegistrationTypeOptionValue> getRegistrationTypes();
    }
}
