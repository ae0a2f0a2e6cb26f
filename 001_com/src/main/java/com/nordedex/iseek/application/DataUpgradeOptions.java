/*
 * Builds the options dialog shown when stored data from an earlier major version must be upgraded.
 * The constructor decides which controls exist: a backup checkbox, or a radio choice between
 * copying the old data and starting empty, plus an optional email field. createPanel lays them out
 * and may add a usage-tracking opt-in checkbox, handing it to the caller through a shared
 * AtomicReference. After the dialog, verifyOptionsAreValid checks the email, and getBackupChoice
 * and getUserEmail read the user's answers.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.properties.ApplicationProperties;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.plugins.usageTracking.UsageTrackingSettings;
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

@SuppressWarnings({"unchecked"})
public class DataUpgradeOptions extends Options {

    // Value of the radio entry meaning "start empty"; getBackupChoice compares the selected value
    // against it.
    private final static String NEW_DATABASE = "newDatabase";
    private final String userEmailKey = "userEmail";

    // Null unless requestEmail was set, so getUserEmail falls back to an empty string.
    private final Options.StringOption emailOption;
    // Exactly one of backupRadioOption and backupOption is non-null, chosen by runningBeta;
    // addBackupSection and getBackupChoice rely on this.
    private final RadioOption<OptionValue> backupRadioOption;
    private final boolean changingDataLocation;
    private final boolean licenseEligible;
    private final String lastMajorVersion;
    // Shared with the caller; addBackupSection stores the opt-in checkbox here only when the
    // tracking prompt has not been shown before, otherwise it is left as passed in.
    private final AtomicReference<JCheckBox> usageTrackingCheckbox;
    private final BooleanOption backupOption;
    private final boolean runningBeta;
    private final boolean requestEmail;

    public DataUpgradeOptions(boolean changingDataLocation, boolean licenseEligible, boolean requestEmail, String lastMajorVersion, AtomicReference<JCheckBox> usageTrackingCheckbox) {
        this.changingDataLocation = changingDataLocation;
        this.licenseEligible = licenseEligible;
        this.lastMajorVersion = lastMajorVersion;
        this.usageTrackingCheckbox = usageTrackingCheckbox;
        this.requestEmail = requestEmail;

        if(this.requestEmail){
            // Pre-filled from Utils.getUserEmail(), and the 13-column width keeps the field small
            // on its row.
            emailOption = this.addStringOption(userEmailKey, "Your Email*:", Utils.getUserEmail());
            this.emailOption.setNumberOfColumns(13);
        }
        else{
            emailOption = null;
        }

        // The radio form is used only outside tests, in a beta build that offers a data copy, when
        // not changing data location; a beta build opening a new data location still gets the
        // checkbox.
        this.runningBeta = !TestGeneious.isRunningTest() && ProductName.isBeta() && !changingDataLocation && ProductName.shouldOfferDataCopy();
        if (runningBeta) {
            this.backupOption = null;
            OptionValue backup = new OptionValue("backup", "Copy my " + lastMajorVersion + " data");
            OptionValue newDatabase = new OptionValue(NEW_DATABASE, "New empty database");
            // Both forms register under the key "backup", which is safe because only one is
            // created per instance; copying is the default.
            backupRadioOption = this.addRadioOption("backup", "backup", Arrays.asList(backup, newDatabase), backup, Alignment.VERTICAL_ALIGN);
        } else {
            backupRadioOption = null;
            // Defaults to true, so a backup is kept unless the user unticks it.
            this.backupOption = this.addBooleanOption("backup", "<html>Keep a backup <font color=\"gray\">(for " + ProductName.formatVersionName(lastMajorVersion, true) + ")</font></html>", true);
        }
    }

    public Dialogs.DialogOptions getDialogOptions() {
        String title;
        if (changingDataLocation) {
            title = "Data is from a Previous Version of Geneious";
        } else {
            title = "Welcome to " + ProductName.getName() + (ProductName.isBeta() ? " Beta" : "");
        }
        // Button order is Continue, then Quit.
        return new Dialogs.DialogOptions(new String[]{"Continue", "Quit"}, title);
    }

    @Override
    protected JPanel createPanel() {
        OptionsPanel panel = new OptionsPanel();
        addBackupSection(panel);
        // Same condition as in verifyOptionsAreValid, so a hidden email field is never validated.
        if(!changingDataLocation && requestEmail){
            addEmailSection(panel);
        }
        return panel;
    }

    private void addEmailSection(OptionsPanel panel){
        GLabel message = new GLabel("<html><font color='gray'>" +
        "Please update your details for account management purposes and to make sure we can contact you with important updates</font></html>");
        message.setSmall(true);
        // A preferred width of 1 keeps the long text from widening the panel, and the doubled
        // height leaves room for a second line.
        message.setPreferredSize(new Dimension(1, 2 * message.getPreferredSize().height));

        Box box = new Box(BoxLayout.X_AXIS);
        box.add(Box.createHorizontalStrut(8));
        box.add(new GLabel(emailOption.getLabel()));
        box.add(Box.createHorizontalStrut(5));
        box.add(emailOption.getComponent());
        box.add(Box.createHorizontalStrut(5));
        // The link target comes from the "PRIVACY" application property.
        box.add(GTextPane.createHtmlPane(String.format("<a href=\"%s\">Privacy Policy</a>", ApplicationProperties.getInstance().getProperty("PRIVACY"))));
        box.add(Box.createHorizontalGlue());
        panel.addSpanningComponent(box);


        panel.addSpanningComponent(message);
        panel.addGap();
    }

    private void addBackupSection(OptionsPanel panel) {
        String promptString;
        JComponent backupChoiceComponent;
        if (runningBeta) {
            promptString = "<html>Because this is a beta, your " + lastMajorVersion + " data will be backed up " +
                    "automatically. Choose which data you want to use with " + ProductName.getProductName() + ".</html>";
            backupChoiceComponent = backupRadioOption.getComponent();
        } else {
            // Uses "This" when changing data location and "Your" otherwise, followed by the
            // formatted previous version name.
            promptString = String.format("<html>%s  data needs to be upgraded, meaning %s  will no longer be able to access it.</html>",
                    changingDataLocation ? "This" : "Your",
                    ProductName.formatVersionName(lastMajorVersion, true));
            backupChoiceComponent = backupOption.getComponent();
        }
        GLabel promptLabel = new GLabel(promptString);
        promptLabel.setSmall(true);
        // Fixed width of 400 with doubled height, so the prompt wraps onto two lines.
        promptLabel.setPreferredSize(new Dimension(400, (int) promptLabel.getPreferredSize().getHeight() * 2));
        panel.addSpanningComponent(promptLabel);
        panel.addSpanningComponent(backupChoiceComponent);
        panel.addGap();
        // Shown only the first time, and stored in the shared reference so the caller can read its
        // state once the dialog closes.
        if (!UsageTrackingSettings.hasBeenDisplayed()) {
            usageTrackingCheckbox.set(UsageTrackingSettings.createOptInCheckBox());
            panel.addGap();
            panel.addSpanningComponent(usageTrackingCheckbox.get());
        }
    }

    @Override
    public String verifyOptionsAreValid() {
        // Under tests, validation is skipped entirely.
        if(TestGeneious.isRunningTest()) return null;
        if(!changingDataLocation && this.requestEmail){
            try {
                // Either the constructor or validate can throw AddressException on a malformed
                // address, and both cases return the same message.
                new InternetAddress(this.getValueAsString(userEmailKey)).validate();
            } catch (AddressException e) {
                return "<html><b>A valid email address is required.</b><br/><br/>Your email address is required for account management purposes and to make sure we can contact you with important updates.</html>";
            }
        }

        return null;
    }

    // Checkbox ticked gives backup and unticked gives dontBackup; for the radio form, NEW_DATABASE
    // gives newDatabase and anything else gives backup.
    public BackupChoice getBackupChoice() {
        if (backupOption != null) {
            return backupOption.getValue() ? BackupChoice.backup : BackupChoice.dontBackup;
        } else {
            return NEW_DATABASE.equals(backupRadioOption.getValueAsString()) ? BackupChoice.newDatabase : BackupChoice.backup;
        }
    }

    public String getUserEmail() {
        // Returns an empty string when no email field was created.
        return this.emailOption == null ? "" : this.emailOption.getValue();
    }
}
