/*
 * Runs the first-run and license checks at startup and shows the dialogs that fit the state found.
 * A first startup gets a non-modal welcome dialog for choosing the data directory and usage
 * tracking, and the calling thread polls welcomeDialogOpen until a welcome action confirms the
 * location and clears it. Otherwise pro users without a stored email are asked for one, non-pro
 * users get trial, expiry, no-internet or no-license dialogs depending on their token and
 * licensing method, and pro users close to expiry get a warning with a don't-show-again option.
 * Data location warnings are computed on worker threads started for each path change.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.FileSelectionPanel;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.isul.IsulLicensingFactory;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.FreeLicenseType;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.LicenseManager;
import com.nordedex.iseek.plugin.PluginDownloadManager;
import com.nordedex.iseek.standard.preferences.GeneralPreferencePane;
import com.nordedex.plugins.usageTracking.UsageTrackingSettings;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.DataLocation;

import java.awt.Color;
import java.awt.Component;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

class StartupLicenseDialogs {

    /**
     * Set true before the welcome dialog is posted and set false only when a welcome action
     * confirms the data location; volatile because it is written from a dialog action and polled
     * by the thread running checkLicenseStatus.
     */
    private static volatile boolean welcomeDialogOpen = false;

    static boolean isWelcomeDialogOpen() {
        return welcomeDialogOpen;
    }

    /**
     * Does nothing while tests are running. The branches are exclusive: first startup comes before
     * the email prompt, and the non-pro checks are skipped entirely once an expiry dialog has
     * already been shown.
     */
    @SuppressWarnings({"OverlyLongMethod", "NestedTryStatement"})
    static void checkLicenseStatus(final Component mainFrame) {
        //show dialogs showing data location if first time starting up
        //show an expired license warning dialog if it's a trial about to expire or expired
        //show a no-internet warning for trials if we can't connect to the lks.
        //warn pro users whose subscription expires soon
        Utils.ensureInitialized();
        if(TestGeneious.isRunningTest()) {
            return;
        }
        if (DataLocation.isFirstStartup()) {
            // Held in an AtomicReference because the tracking listener is created inside the
            // runnable before the checkbox exists, and reads it only when fired.
            final AtomicReference<JCheckBox> usageTrackingCheckBoxReference = new AtomicReference<JCheckBox>();

            welcomeDialogOpen = true;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Plugins are marked announced before the testing check, so this happens even
                    // when no welcome dialog is shown.
                    PluginDownloadManager.markAllAnnounced();
                    if (ISeekFrame.isTesting ) {
                        return;
                    }
                    JLabel iconLabel = new JLabel("", StandardIcons.warning.getIcons().getIcon16(), JLabel.LEFT);
                    iconLabel.setIconTextGap(8);
                    iconLabel.setBorder(new EmptyBorder(0, 20, 0, 0));

                    final OptionsPanel optionsPanel = new OptionsPanel(true,true);

                    final FileSelectionPanel locationPanel = FileSelectionPanel.forDataDirectory(DataLocation.getDataDirectory().getAbsolutePath());

                    // The listener copies the opt-in checkbox state into the usage tracking
                    // settings and marks them displayed; it does nothing when createOptInCheckBox
                    // gave no checkbox.
                    TrialDialogModel optionsPanel2 = createWelcomeOption(locationPanel, new SimpleListener() {
                        @Override
                        public void objectChanged() {
                            if (usageTrackingCheckBoxReference.get() != null) {
                                UsageTrackingSettings.setUsageTrackingEnabled(usageTrackingCheckBoxReference.get().isSelected());
                                UsageTrackingSettings.markDisplayed();
                            }
                        }
                    }, mainFrame);
                    Dialogs.DialogOptions options = new Dialogs.DialogOptions(optionsPanel2.getActions(), "Welcome to " + Geneious.getName(), mainFrame, Dialogs.DialogIcon.NO_ICON);
                    options.setDefaultButton(optionsPanel2.getDefaultAction());
                    // Not modal; the wait for a confirmed location is done by the polling loop
                    // after invokeLater instead.
                    options.setModal(false);
                    optionsPanel.addGap();

                    JLabel label = new JLabel("<html>Choose a location to store your data:</html>");

                    optionsPanel.addSpanningComponent(label);
                    locationPanel.setButtonText("Browse...");
                    optionsPanel.addSpanningComponent(locationPanel);
                    optionsPanel.addSpanningComponent(iconLabel);
                    // Checks the initial path once, then again after each filename change, each
                    // time on a new worker thread.
                    displayDataLocationWarning(iconLabel, locationPanel.getText());
                    locationPanel.addFilenameChangeListener(new SimpleListener() {
                        @Override
                        public void objectChanged() {
                            displayDataLocationWarning(iconLabel, locationPanel.getText());
                        }
                    });
                    optionsPanel.addGap();
                    usageTrackingCheckBoxReference.set(UsageTrackingSettings.createOptInCheckBox());
                    if (usageTrackingCheckBoxReference.get() != null){
                        optionsPanel.addSpanningComponent(usageTrackingCheckBoxReference.get());
                        optionsPanel.addGap();
                    }

                    // createKeyServerLabel returns null unless a KeyServer-style license is found,
                    // in which case the toolbar panel stays empty.
                    JComponent lowerToolbar = createKeyServerLabel();
                    JPanel toolbarPanel = new JPanel();
                    if (lowerToolbar != null) {
                        toolbarPanel.add(lowerToolbar);
                    }
                    Dialogs.showDialog(options, optionsPanel, toolbarPanel);
                }
            });

            // The flag is cleared only from continueFromDialog after a successful save, so a
            // rejected data location keeps this thread waiting.
            while (welcomeDialogOpen) {
                ThreadUtilities.sleep(50);  //wait until the welcome dialog has confirmed a data location
            }
        } else if (License.isProVersion() && Utils.shouldAskForEmail() && Utils.getUserEmail().isEmpty()) {
            //ask for the user's email address if we don't have it yet
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                @Override
                public void run() {
                    showWelcomeEmailDialog(mainFrame);
                }
            });
        } else if (!License.isProVersion()) {
            // LKS 2 tokens are judged by their dates: an expired token gets the trial-expired
            // dialog for a 7-day trial and the subscription-expired nag otherwise, and a token
            // between its start date and expiry gets the no-internet warning.
            if(!LicenseDialogs.expiryDialogShown.get()) {
                if (GeneiousLicenseImplementation.isLks2Token()) {
                    final OffsetDateTime expirationDate = GeneiousLicenseImplementation.getLksTokenExpirationDate();
                    // The branch relies on an LKS 2 token always having an expiration date; the
                    // assert only checks this when assertions are enabled.
                    assert expirationDate != null;
                    if (OffsetDateTime.now().isAfter(expirationDate)) {
                        // the token is expired
                        if (FreeLicenseType.TRIAL_7_DAYS.equals(GeneiousLicenseImplementation.getLicenseType())) {
                            // this is a trial, show the "your trial expired" dialog
                            LicenseDialogs.showTrialExpiredDialog(true);
                        } else {
                            // otherwise show the "subscription expired" license dialog
                            LicenseDialogs.showTrialNagDialog("Subscription expired " + ProductName.getLicensedProductName(), mainFrame, true);
                        }
                    } else if (new Date().after(GeneiousLicenseImplementation.getStartDate()) && OffsetDateTime.now().isBefore(expirationDate)) {
                        // the token is past its start date but not expired, show the internet access warning
                        LicenseDialogs.showNoInternetDialog(GeneiousLicenseImplementation.getLksToken(), GeneiousLicenseImplementation.getActivationId());
                    } else {
                        // Reached when the current time is not after the token's start date, or
                        // equals the expiry exactly: a FREE license gets the no-license nag and
                        // any other type the trial-expired dialog with false.
                        if (FreeLicenseType.FREE.equals(GeneiousLicenseImplementation.getLicenseType())) {
                            // we don't have a trial or a paid subscription, so show the TRIAL NAG dialog
                            LicenseDialogs.showTrialNagDialog("No License for " + ProductName.getLicensedProductName(), mainFrame, true);
                        } else {
                            LicenseDialogs.showTrialExpiredDialog(false);
                        }
                    }
                } else {
                    // this is not LKS 2
                    if(IsulLicensingFactory.getInstance().getLicenseManager().handlesStartupCheck()) {
                        // For non-LKS 2 licensing, the ISUL manager shows its own startup dialog
                        // when it claims the startup check; otherwise the nag appears unless a
                        // license is queueing.
                        IsulLicensingFactory.getInstance().getLicenseManager().showStartupDialog(mainFrame);
                    } else if (!GeneiousLicenseImplementation.isQueueing()) { // this is some other licensing method
                        LicenseDialogs.showTrialNagDialog("No License for " + ProductName.getLicensedProductName(), mainFrame, true);
                    }
                }
            }
        } else { //is pro version
            long daysRemaining;
            if (GeneiousLicenseImplementation.isLks2Token()) {
                final OffsetDateTime lksTokenExpirationDate = GeneiousLicenseImplementation.getLksTokenExpirationDate();
                // An LKS 2 token without an expiration date counts as 365 days left, well outside
                // the warning window. Duration.toDays truncates, so 7 days 23 hours gives 7 and 20
                // hours gives 0.
                daysRemaining = lksTokenExpirationDate == null ? 365 : Duration.between(OffsetDateTime.now(), lksTokenExpirationDate).toDays();
            } else {
                daysRemaining = GeneiousLicenseImplementation.getLicenseRemainDays();
            }

            // Warns only for 0 to 7 days left; a negative count, meaning already expired, shows
            // nothing here.
            if (daysRemaining >= 0 && daysRemaining <= 7 && GeneiousLicenseImplementation.shouldDisplayExpiringSoonWarning()) {
                // license is about to expire
                String title = "Subscription Expiring Soon";
                String expiryMessage;
                // e.g. 0 gives "less than 1 day.", 1 gives "1 day." and 5 gives "5 days.".
                String daysRemainingString = daysRemaining == 0 ? "less than 1 day." : daysRemaining == 1 ? "1 day." : daysRemaining + " days.";
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{Dialogs.OK}, title, mainFrame, Dialogs.DialogIcon.INFORMATION);
                // The pricing link target comes from the STORE application property.
                String pricingUrl = com.nordedex.geneious.common.properties.ApplicationProperties.getInstance().getProperty("STORE");
                expiryMessage = "<html><b>Your subscription to " + Geneious.getName() + " will expire in " + daysRemainingString + "</b><br><br>To continue using " + Geneious.getName() + " after this date, renew your subscription (or request a quote) on our " + ProductName.urls.createHtmlLink(pricingUrl, "pricing page") + ".</html>";
                dialogOptions.setMaxWidth(dialogOptions.getMaxDimensions().width + 50);
                // The don't-show-again choice is stored under a key carrying the product's
                // preference suffix, so it is kept per product name.
                Dialogs.showDialogWithDontShowAgain(dialogOptions, expiryMessage, "license_will_expire" + ProductName.getPreferenceKeySuffix(), "Don't show again");
            }
        }
    }

    /**
     * Starts a new thread on every call, one per filename change, handing it both the path and the
     * label to update.
     */
    private static void displayDataLocationWarning(final JLabel label, final String path) {
        new DataLocationWarningThread("displayDataLocationWarningIfNecessary", path, label).start();
    }

    /**
     * Returns a grey label when licensing is Zalravio or LicenseManager reports a license, and
     * null otherwise.
     */
    private static JComponent createKeyServerLabel() {
        JComponent localLicenseLabel = null;
        if (usesZalravioLicensing() || LicenseManager.hasLicense()) {
            localLicenseLabel = new JLabel("KeyServer license found");
            localLicenseLabel.setForeground(Color.gray);
            localLicenseLabel.setToolTipText("<html>" + ProductName.getProductName() + " has detected that you have a license accessible via KeyServer.<p>This license will be used by default. You can choose a different license by<p>selecting Activate License in the Help menu.</html>");

        }
        return localLicenseLabel;
    }

    /**
     * Pro and queued users get a single Continue button; everyone else gets the license prompt
     * options, whose continue step also verifies the data location and clears welcomeDialogOpen
     * only on success.
     */
    private static TrialDialogModel createWelcomeOption(final FileSelectionPanel locationPanel, final SimpleListener optOutStatusChangedListener, final Component mainFrame) {
        if (License.isProVersion() || GeneiousLicenseImplementation.isQueueing()) {
            //users with a pro license or a queued license only get a Continue button
            return new ContinueOption(locationPanel, optOutStatusChangedListener, mainFrame);
        }

        return new LicensePromptOptions(optOutStatusChangedListener, true) {
            @Override
            protected boolean continueFromDialog(GDialog dialog) {
                boolean confirmed = verifyDataLocation(dialog, locationPanel.getText());
                if(confirmed) {
                    welcomeDialogOpen = false;
                }
                return confirmed;
            }
        };
    }

    /**
     * True means the directory was saved; both welcome variants use this result to decide whether
     * to release the waiting startup thread.
     */
    protected static boolean verifyDataLocation(GDialog dialog, String dataDir) {
        return GeneralPreferencePane.saveDataDirectory(dialog, dataDir, true);
    }

    private static boolean usesZalravioLicensing() {
        return GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Zalravio;
    }

    /**
     * For people with existing licenses
     */
    private static class ContinueOption extends TrialDialogModel {
        private final Dialogs.DialogAction continueAction;
        private final FileSelectionPanel locationPanel;

        ContinueOption(final FileSelectionPanel locationPanel, final SimpleListener optOutStatusChangedListener, final Component mainFrame) {
            this.locationPanel = locationPanel;
            // Continue asks for an email first, then verifies the data location, then applies the
            // usage tracking choice; the choice is applied even when verification fails, and the
            // verification result is what is returned.
            continueAction = new Dialogs.DialogAction("Continue") {
                @Override
                public boolean performed(GDialog dialog) {
                    showWelcomeEmailDialog(mainFrame);
                    boolean confirmed = continueFromDialog(dialog);
                    optOutStatusChangedListener.objectChanged();
                    return confirmed;
                }
            };
        }

        @Override
        public Dialogs.DialogAction[] getActions() {
            return new Dialogs.DialogAction[] {continueAction};
        }

        @Override
        public Dialogs.DialogAction getDefaultAction() {
            return continueAction;
        }

        @Override
        protected boolean continueFromDialog(GDialog dialog) {
            boolean confirmed = verifyDataLocation(dialog, locationPanel.getText());
            if(confirmed) {
                welcomeDialogOpen = false;
            }
            return confirmed;
        }
    }

    /**
     * Checks shouldAskForEmail again, so nothing is shown when no email is wanted, even when
     * called from the Continue button.
     */
    private static void showWelcomeEmailDialog(final Component mainFrame) {
        final WelcomeEmailOption emailOption = new WelcomeEmailOption();
        //show a dialog asking for the user's email address
        if (Utils.shouldAskForEmail()) {
            final Dialogs.DialogAction okAction = new Dialogs.DialogAction("OK") {
                @Override
                public boolean performed(final GDialog dialog) {
                    // Keeps the last JComponent among the dialog's children as owner for the error
                    // dialog; it stays null if there is none.
                    JComponent comp = null;
                    Component[] c = dialog.getComponents();
                    for (Component element : c) {
                        if (element instanceof JComponent) {
                            comp = (JComponent) element;
                        }
                    }
                    final JComponent parentComponent = comp;
                    // A null error means the email passed validation and is stored; otherwise the
                    // error is shown and false is returned instead of true.
                    String errorMessage = emailOption.verifyOptionsAreValid();
                    if (errorMessage == null) {
                        Utils.setEmail(emailOption.getEmail());
                    } else {
                        Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Invalid Email", parentComponent, Dialogs.DialogIcon.INFORMATION), errorMessage);
                        return false;
                    }
                    return true;
                }
            };
            // An empty label fills the third showDialog argument, where the welcome dialog passes
            // its toolbar panel.
            JLabel temporaryComponent = new JLabel();
            Dialogs.showDialog(new Dialogs.DialogOptions(new Dialogs.DialogAction[]{okAction}, "Email", mainFrame, Dialogs.DialogIcon.QUESTION), emailOption.createPanel(), temporaryComponent);
        }
    }

}
