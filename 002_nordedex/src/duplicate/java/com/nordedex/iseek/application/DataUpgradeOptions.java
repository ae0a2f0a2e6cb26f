/*
 * Builds the dialog options shown when data from an earlier major version must be upgraded,
 * collecting a backup choice and, when requested, the user's email. The constructor picks one of
 * two backup controls: a radio choice between copying the old data or starting an empty database
 * (automatic-backup mode), or a single keep-a-backup checkbox. createPanel lays out the notice,
 * that control, an optional usage-tracking opt-in and the email row. verifyOptionsAreValid checks
 * the email before the dialog closes, and getBackupChoice and getEmail read the results
 * afterwards.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.BuildChannel;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.links.WebLinks;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.plugins.usageTracking.UsageTrackingPreferences;
import com.nordedex.utilities.Utils;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class DataUpgradeOptions extends Options {
    /**
     * Non-null only when requestEmail is true, so every use of it sits behind a requestEmail check
     * or a null check.
     */
    private final Options.StringOption emailOption;
    /**
     * Exactly one of this and backupOption is non-null, decided by automaticBackup in the
     * constructor.
     */
    private final Options.RadioOption<Options.OptionValue> backupRadioOption;
    private static final String NEW_DATABASE_VALUE = "newDatabase";
    private final boolean dataLocationChanging;
    private final boolean licenseEligibleForUpgrade;
    private final String lastMajorVersion;
    /**
     * Caller-owned holder that addUpgradeNotice fills with the opt-in checkbox so the caller can
     * read it after the dialog closes; it is left untouched when the prompt was already displayed.
     */
    private final AtomicReference<JCheckBox> usageTrackingCheckbox;
    private final boolean automaticBackup;
    private final Options.BooleanOption backupOption;
    private final boolean requestEmail;
    private final String userEmailKey = "userEmail";

    public DataUpgradeOptions(boolean changingDataLocationWhileGeneiousRunning, boolean licenseEligibleForUpgrade, boolean requestEmail, String lastMajorVersion, AtomicReference<JCheckBox> usageTrackingCheckbox) {
        this.dataLocationChanging = changingDataLocationWhileGeneiousRunning;
        this.licenseEligibleForUpgrade = licenseEligibleForUpgrade;
        this.lastMajorVersion = lastMajorVersion;
        this.usageTrackingCheckbox = usageTrackingCheckbox;
        this.requestEmail = requestEmail;
        if(this.requestEmail) {
            emailOption = addStringOption(userEmailKey, "Your Email*:", Utils.getUserEmail());
            emailOption.setNumberOfColumns(13);
        } else {
            emailOption = null;
        }
        // Automatic backup needs a beta build outside tests, no data location change and upgrade
        // support; for example, a beta build whose location is changing while running falls back
        // to the checkbox.
        automaticBackup = !TestGeneious.isRunningTest() && BuildChannel.isBeta() && !changingDataLocationWhileGeneiousRunning && ProductName.isUpgradeSupported();
        if(automaticBackup) {
            backupOption = null;
            // Only one option keyed "backup" is ever added, either this radio option or the
            // boolean one below.
            Options.OptionValue thisVersion = new Options.OptionValue("backup", "Copy my " + lastMajorVersion + " data");
            Options.OptionValue newDatabase = new Options.OptionValue(NEW_DATABASE_VALUE, "New empty database");
            // Copying the old data is the preselected choice.
            backupRadioOption = addRadioOption("backup", "backup", Arrays.asList(thisVersion, newDatabase), thisVersion, Options.Alignment.VERTICAL_ALIGN);
        }
        else {
            backupRadioOption = null;
            // The checkbox starts ticked, so the default outcome is a backup.
            backupOption = addBooleanOption("backup", "<html>Keep a backup <font color=\"gray\">(for " + ProductName.formatVersionName(lastMajorVersion, true) + ")</font></html>", true);
        }
    }

    /**
     * Button order gives "Continue" and "Quit" their positions in the dialog.
     */
    public Dialogs.DialogOptions getDialogOptions() {
        String title = dataLocationChanging ?
                "Data is from a Previous Version of Geneious" :
                "Welcome to " + ProductName.getName() + (BuildChannel.isBeta() ? " Beta" : "");
        return new Dialogs.DialogOptions(new String[]{"Continue", "Quit"}, title);
    }

    @Override
    protected JPanel createPanel() {
        OptionsPanel optionsPanel = new OptionsPanel();

        addUpgradeNotice(optionsPanel);
        // Uses the same condition as verifyOptionsAreValid, so the email is only validated when
        // its field is actually shown.
        if(!dataLocationChanging && requestEmail) {
            addEmailSection(optionsPanel);
        }

        return optionsPanel;
    }

    private void addEmailSection(OptionsPanel optionsPanel) {
        GLabel notice = new GLabel("<html><font color='gray'>Please update your details for account management " +
                "purposes and to make sure we can contact you with important updates</font></html>");
        notice.setSmall(true);

        // A preferred width of 1 keeps the long notice from widening the panel, while doubling the
        // height leaves room for it to wrap onto a second line.
        notice.setPreferredSize(new Dimension(1, notice.getPreferredSize().height * 2));

        Box emailBox = new Box(BoxLayout.X_AXIS);
        emailBox.add(Box.createHorizontalStrut(8));
        emailBox.add(new GLabel(emailOption.getLabel()));
        emailBox.add(Box.createHorizontalStrut(5));
        emailBox.add(emailOption.getComponent());
        emailBox.add(Box.createHorizontalStrut(5));
        emailBox.add(GTextPane.createHtmlPane(String.format("<a href=\"%s\">Privacy Policy</a>", WebLinks.getInstance().getUrl("PRIVACY"))));
        emailBox.add(Box.createHorizontalGlue());

        optionsPanel.addSpanningComponent(emailBox);
        optionsPanel.addSpanningComponent(notice);
        optionsPanel.addGap();
    }

    private void addUpgradeNotice(OptionsPanel optionsPanel) {
        String upgradeMessage;
        JComponent component;
        if(automaticBackup){
            upgradeMessage = "<html>Because this is a beta, your " + lastMajorVersion + " data will be backed up " +
                    "automatically. Choose which data you want to use with " + ProductName.getShortName() + ".</html>";
            component = backupRadioOption.getComponent();
        } else {
            upgradeMessage = String.format("<html>%s  data needs to be upgraded, meaning %s  " +
                            "will no longer be able to access it.</html>", dataLocationChanging ? "This" : "Your",
                    ProductName.formatVersionName(lastMajorVersion, true));
            component = backupOption.getComponent();
        }
        GLabel upgradeNotice = new GLabel(upgradeMessage);
        upgradeNotice.setSmall(true);
        // Fixed 400-pixel width with doubled height so the message wraps over two lines.
        upgradeNotice.setPreferredSize(new Dimension(400, (int)upgradeNotice.getPreferredSize().getHeight() * 2));

        optionsPanel.addSpanningComponent(upgradeNotice);
        optionsPanel.addSpanningComponent(component);
        optionsPanel.addGap();
        // A fresh opt-in checkbox is created only while the usage-tracking prompt has not yet been
        // displayed.
        if (!UsageTrackingPreferences.hasBeenDisplayed()) {
            usageTrackingCheckbox.set(UsageTrackingPreferences.createOptInCheckBox());
            optionsPanel.addGap();
            optionsPanel.addSpanningComponent(usageTrackingCheckbox.get());
        }

    }

    @Override
    public String verifyOptionsAreValid() {
        // Tests skip validation entirely, so no email is needed to proceed.
        if (TestGeneious.isRunningTest()) {
            return null;
        }

        if(!dataLocationChanging && requestEmail) {
            try {
                // Both parsing and validate can throw AddressException, so an empty or malformed
                // value such as "name@" returns the error message and keeps the dialog open.
                new InternetAddress(getValueAsString(userEmailKey)).validate();
            } catch (AddressException e) {
                return "<html><b>A valid email address is required.</b><br/><br/>Your email address is required " +
                        "for account management purposes and to make sure we can contact you with important updates.</html>";
            }
        }

        return null;
    }

    public BackupChoice getBackupChoice() {
        // Checkbox mode: ticked gives backup, unticked gives dontBackup.
        if(backupOption != null) {
            return backupOption.getValue() ? BackupChoice.backup : BackupChoice.dontBackup;
        }
        // Radio mode: "newDatabase" gives newDatabase; the only other value, "backup", gives
        // backup.
        return NEW_DATABASE_VALUE.equals(backupRadioOption.getValueAsString()) ? BackupChoice.newDatabase : BackupChoice.backup;
    }

    public String getEmail() {
        // Returns an empty string rather than null when the email was not requested.
        return emailOption == null ? "" : emailOption.getValue();
    }
}
