/*
 * Decides at startup which dialog, if any, to show, based on first-startup state and license
 * state. On first startup it queues a non-modal welcome dialog for choosing the data location and
 * opting into usage tracking, then blocks the calling thread until that dialog's continue action
 * clears dialogShowing. Otherwise it may show an email prompt for pro users, license or trial
 * dialogs or token activation for unlicensed users, or an expiring-soon notice. Data-location
 * warnings are computed on separate threads each time the chosen path changes. Test runs skip all
 * of this.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.FileSelectionPanel;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.properties.ApplicationProperties;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.isul.IsulLicensingFactory;
import com.nordedex.iseek.license.FreeLicenseType;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.LicenseManager;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.plugin.PluginDownloadManager;
import com.nordedex.iseek.standard.preferences.GeneralPreferencePane;
import com.nordedex.plugins.usageTracking.UsageTrackingPreferences;
import com.nordedex.utilities.DataLocation;
import com.nordedex.utilities.Utils;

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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

/**
 * Utility class for checking if the user's license is correct upon startup.
 *
 */
class StartupLicenseCheck {

    /**
     * Set on the calling thread and cleared by a dialog action on the Swing thread, so volatile is
     * needed for the polling loop to see the change.
     */
    private static volatile boolean dialogShowing = false;

    static boolean isDialogShowing() {
        return dialogShowing;
    }
    
    /**
     * On first startup this waits for a dialog that a task queued with invokeLater builds, so that
     * path must be entered from a thread other than the Swing event thread.
     */
    static void checkLicense(final Component parent) {
        Utils.ensureInitialized();

        if(TestGeneious.isRunningTest()) {
            // make sure we never pop up the Welcome dialog in the middle of a unit test run
            return;
        }

        if(DataLocation.isFirstStartup()) {
            // A holder is used because the listener below is created before the checkbox exists
            // and must read it later. The checkbox is set further down in the same Swing task.
            final AtomicReference<JCheckBox> usageTrackingCheckbox = new AtomicReference<JCheckBox>();
            dialogShowing = true;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    PluginDownloadManager.markAllAnnounced();
                    if(ISeekFrame.isTesting) {
                        //don't show welcome dialog during tests
                        return;
                    }
                    // The label starts empty; DataLocationWarningUpdater fills it and toggles its
                    // visibility once a check completes.
                    final JLabel dataLocationWarningLabel = new JLabel("", StandardIcons.warning.getIcons().getIcon16(), SwingConstants.LEFT);
                    dataLocationWarningLabel.setIconTextGap(8);
                    dataLocationWarningLabel.setBorder(new EmptyBorder(0, 20, 0, 0));

                    final OptionsPanel optionsPanel = new OptionsPanel(true, true);

                    final FileSelectionPanel dataLocationPanel = FileSelectionPanel.forDataDirectory(DataLocation.getDataDirectory().getAbsolutePath());
                    TrialDialogModel welcomeOptions = createWelcomeOptions(dataLocationPanel, new SimpleListener() {
                        public void objectChanged() {
                            // The checkbox may be absent (see below), in which case no
                            // usage-tracking preference is written.
                            if (usageTrackingCheckbox.get() != null) {
                                UsageTrackingPreferences.setUsageTrackingEnabled(usageTrackingCheckbox.get().isSelected());
                                UsageTrackingPreferences.markDisplayed();
                            }

                        }
                    }, parent);
                    final Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(welcomeOptions.getActions(), "Welcome to " + Geneious.getName(), parent, Dialogs.DialogIcon.NO_ICON);
                    dialogOptions.setDefaultButton(welcomeOptions.getDefaultAction());
                    // Not modal; the caller waits through the polling loop at the end of this
                    // branch, not through modality.
                    dialogOptions.setModal(false);
                    
                    
                    optionsPanel.addGap();
                    optionsPanel.addSpanningComponent(new JLabel("<html>Choose a location to store your data:</html>"));

                    dataLocationPanel.setButtonText("Browse...");
                    optionsPanel.addSpanningComponent(dataLocationPanel);
                    optionsPanel.addSpanningComponent(dataLocationWarningLabel);
                    // Checks the initial path right away; each later edit starts another check
                    // thread, and results reach the label asynchronously.
                    updateDataLocationWarning(dataLocationWarningLabel, dataLocationPanel.getText());

                    dataLocationPanel.addFilenameChangeListener(new SimpleListener(){
                        @Override
                        public void objectChanged(){
                            updateDataLocationWarning(dataLocationWarningLabel, dataLocationPanel.getText());
                        }
                    });
                    
                    optionsPanel.addGap();

                    // createOptInCheckBox can return null, in which case the checkbox and its
                    // trailing gap are left out.
                    usageTrackingCheckbox.set(UsageTrackingPreferences.createOptInCheckBox());
                    if (usageTrackingCheckbox.get() != null) {
                        optionsPanel.addSpanningComponent(usageTrackingCheckbox.get());
                        optionsPanel.addGap();
                    }
                    
                    JComponent keyServerNotice = createKeyServerNotice();
                    JPanel sideComponent = new JPanel();

                    // An empty side panel is still passed when there is no KeyServer notice.
                    if(keyServerNotice != null) {
                        sideComponent.add(keyServerNotice);
                    }
                    
                    Dialogs.showDialog(dialogOptions,  optionsPanel, sideComponent);
                }

            });
            // Polls every 50 ms; only a successful applyDataLocation in the continue action clears
            // the flag.
            while(dialogShowing) {
                ThreadUtilities.sleep(50);
            }
        } else if (License.isProVersion() && Utils.shouldAskForEmail() && Utils.getUserEmail().isEmpty()) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    showEmailDialog(parent);
                }
            });
        } else if (!License.isProVersion()) {
            // Skipped entirely while another license dialog is already open.
            if(!LicenseDialogs.licenseDialogShowing.get()) {
                // Token licenses have three outcomes. A token past its expiration gets a trial or
                // subscription-expired dialog. A token whose start date has passed and that has
                // not yet expired is activated. Anything else, such as a start date still in the
                // future, gets the no-license or trial dialog.
                if (GeneiousLicenseImplementation.isLks2Token()) {
                    OffsetDateTime tokenExpirationDate = GeneiousLicenseImplementation.getLksTokenExpirationDate();
                    assert tokenExpirationDate != null;
                    if (OffsetDateTime.now().isAfter(tokenExpirationDate)) {
                        if (FreeLicenseType.TRIAL_7_DAYS.equals(GeneiousLicenseImplementation.getLicenseType())) {
                            LicenseDialogs.showTrialDialog(true);
                        } else {
                            LicenseDialogs.showLicenseDialog("Subscription expired " + ProductName.getEditionName(), parent, true);
                        }

                    } else if (new Date().after(GeneiousLicenseImplementation.getStartDate()) && OffsetDateTime.now().isBefore(tokenExpirationDate)) {
                        LicenseDialogs.activateToken(GeneiousLicenseImplementation.getLksToken(), GeneiousLicenseImplementation.getActivationId());
                    } else {
                        if (FreeLicenseType.FREE.equals(GeneiousLicenseImplementation.getLicenseType())) {
                            LicenseDialogs.showLicenseDialog("No License for " + ProductName.getEditionName(), parent, true);
                        } else {
                            LicenseDialogs.showTrialDialog(false);
                        }
                    }
                } else if (IsulLicensingFactory.getInstance().getLicenseManager().shouldShowLicenseDialog()) {
                    IsulLicensingFactory.getInstance().getLicenseManager().showLicenseDialog(parent);
                } else {
                    // While a license request is queueing, no dialog is shown.
                    if (!GeneiousLicenseImplementation.isQueueing()) {
                        LicenseDialogs.showLicenseDialog("No License for "+ProductName.getEditionName(), parent, true);
                    }
                }
            }
        } else {
            // Days left until a pro license expires; a token with no expiration date counts as 365
            // days, which is outside the warning window.
            long daysLeft;
            if (GeneiousLicenseImplementation.isLks2Token()) {
                OffsetDateTime tokenExpirationDate = GeneiousLicenseImplementation.getLksTokenExpirationDate();
                daysLeft = tokenExpirationDate == null ? 365
                        : Duration.between(OffsetDateTime.now(), tokenExpirationDate).toDays();
            } else {
                daysLeft = GeneiousLicenseImplementation.getLicenseRemainDays();
            }
            // Warns in the inclusive window from 0 to 7 days left, and only when the license
            // implementation allows it.
            if (daysLeft >= 0 && daysLeft <= 7) {
                if (GeneiousLicenseImplementation.shouldDisplayExpiringSoonWarning()) {
                    final String DIALOG_TITLE = "Subscription Expiring Soon";
                    final String days;
                    if (daysLeft == 0) {
                        days = "less than 1 day.";
                    } else if (daysLeft == 1) {
                        days = "1 day.";
                    } else {
                        days = daysLeft + " days.";
                    }
                    Dialogs.DialogOptions options = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{Dialogs.OK}, DIALOG_TITLE, parent, Dialogs.DialogIcon.INFORMATION);
                    // The STORE application property becomes the pricing-page link target.
                    String pricingLink = ApplicationProperties.getInstance().getProperty("STORE");
                    
                    String message = "<html><b>Your subscription to "+Geneious.getName()+" will expire in " + days +
                            "</b><br><br>To continue using "+Geneious.getName()+" after this date, renew your subscription" +
                            " (or request a quote) on our " + ProductName.html.createLink(pricingLink, "pricing page") + ".</html>";
                    // Widens the dialog by 50 pixels beyond its default maximum, to fit the longer
                    // message.
                    options.setMaxWidth(options.getMaxDimensions().width + 50);
                    // The key carries a product-specific suffix, so "Don't show again" is
                    // remembered separately for each product.
                    final String PREFS_DONTSHOWAGAIN = "license_will_expire" + ProductName.getPreferenceKeySuffix();
                    Dialogs.showDialogWithDontShowAgain(options, message, PREFS_DONTSHOWAGAIN, "Don't show again");
                }
            }
        }
    }

    /**
     * Starts a fresh thread for every call; the label is updated later on the Swing thread through
     * DataLocationWarningUpdater.
     */
    private static void updateDataLocationWarning(JLabel warningLabel, String path) {
        Thread checkNetworkDriveWarning = new DataLocationWarningThread("displayDataLocationWarningIfNecessary", path, warningLabel);

        checkNetworkDriveWarning.start();
    }

    /**
     * Returns null unless the current licensing method is Zalravio or LicenseManager is enabled.
     */
    private static JComponent createKeyServerNotice() {
        if(!isZalravioLicense() && !LicenseManager.isEnabled()) {
            return null;
        }
        final JLabel keyServerNotice = new JLabel("KeyServer license found");
        keyServerNotice.setForeground(Color.gray);
        keyServerNotice.setToolTipText("<html>"+ProductName.getName()+" has detected that you have a license accessible via KeyServer.<p>" +
                "This license will be used by default. You can choose a different license by<p>selecting Activate License in the Help menu.</html>");
        return keyServerNotice;
    }

    private static TrialDialogModel createWelcomeOptions(final FileSelectionPanel dataLocationPanel, final SimpleListener usageTrackingListener, final Component parent) {
        // Users who are neither pro nor queueing get the trial dialog; otherwise a single Continue
        // action is used. Both variants clear dialogShowing only once the data location is saved.
        return !License.isProVersion() && !GeneiousLicenseImplementation.isQueueing() ?
                // Not licensed
                new TrialLicenseDialog(usageTrackingListener, true) {
                    @Override
                    protected boolean continueFromDialog(GDialog gDialog) {
                        // If saving fails, this returns false and leaves dialogShowing set, so
                        // checkLicense keeps waiting.
                        boolean dataLocationApplied = applyDataLocation(gDialog, dataLocationPanel.getText());
                        if (dataLocationApplied) {
                            dialogShowing = false;
                        }
                        return dataLocationApplied;
                    }
                } :
                // Licensed or queueing for a license
                new ContinueDialogOptions(dataLocationPanel, usageTrackingListener, parent);
    }

    /**
     * Returns the result of GeneralPreferencePane.saveDataDirectory; both welcome-dialog variants
     * treat false as "keep waiting".
     */
    protected static boolean applyDataLocation(GDialog gDialog, String path) {
        return GeneralPreferencePane.saveDataDirectory(gDialog, path, true);
    }

    private static boolean isZalravioLicense() {
        return GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Zalravio;
    }

    /**
     * Welcome-dialog model for licensed or queueing users, with one Continue action that is also
     * the default button.
     */
    private static class ContinueDialogOptions extends TrialDialogModel {
        private final Dialogs.DialogAction action;
        private final FileSelectionPanel dataLocationPanel;

        ContinueDialogOptions(FileSelectionPanel dataLocationPanel, final SimpleListener usageTrackingListener, final Component parent) {
            this.dataLocationPanel = dataLocationPanel;
            this.action = new Dialogs.DialogAction("Continue") {
                @Override
                public boolean performed(GDialog gDialog) {
                    // Order matters here: the email prompt comes first, then the data location is
                    // saved, then the usage-tracking choice is stored. That choice is stored even
                    // when saving the location fails.
                    showEmailDialog(parent);
                    boolean dataLocationApplied = continueFromDialog(gDialog);
                    usageTrackingListener.objectChanged();
                    return dataLocationApplied;
                }
            };
        }

        @Override
        public Dialogs.DialogAction[] getActions() {
            return new Dialogs.DialogAction[]{action};
        }

        @Override
        public Dialogs.DialogAction getDefaultAction() {
            return action;
        }

        @Override
        protected boolean continueFromDialog(GDialog gDialog) {
            boolean dataLocationApplied = applyDataLocation(gDialog, dataLocationPanel.getText());
            if (dataLocationApplied) {
                dialogShowing = false;
            }
            return dataLocationApplied;
        }
    }
    
    private static void showEmailDialog(Component parent) {
        // The option object is created even when no email is asked for, but it is used only inside
        // the branch.
        final WelcomeEmailOption emailOption = new WelcomeEmailOption();
        if(Utils.shouldAskForEmail()) {
            final Dialogs.DialogAction okAction = new Dialogs.DialogAction("OK") {
                @Override
                public boolean performed(GDialog gDialog) {
                    JComponent parentComponent = null;
                    // Keeps the last JComponent among the dialog's children, or null if none, as
                    // the parent for the error dialog.
                    for(Component c : gDialog.getComponents()) {
                        if(c instanceof JComponent) {
                            parentComponent = (JComponent)c;
                        }
                    }
                    // A null message means the email is valid; it is then stored and true is
                    // returned. Otherwise the reason is shown and false is returned.
                    String invalidMessage = emailOption.verifyOptionsAreValid();
                    if(invalidMessage == null) {
                        Utils.setEmail(emailOption.getEmail());
                        return true;
                    } else {
                        Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Invalid Email", parentComponent, Dialogs.DialogIcon.INFORMATION), invalidMessage);
                        return false;
                    }
                }
            };
            final Dialogs.DialogOptions emailDialogOptions = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{okAction}, "Email", parent, Dialogs.DialogIcon.QUESTION);
            // An empty label is passed as the side component.
            Dialogs.showDialog(emailDialogOptions, emailOption.createPanel(), new JLabel());
        }
    }

}
