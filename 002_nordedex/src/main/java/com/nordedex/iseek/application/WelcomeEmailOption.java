/*
 * Options form with one required email field, laid out on a custom GridBag panel and checked with
 * the JavaMail InternetAddress parser. createPanel puts a grey explanatory note across the top
 * row, with the field's label and editor side by side below it. verifyOptionsAreValid rejects an
 * invalid address except when a test run is detected. getEmail returns the entered value.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class WelcomeEmailOption extends Options {

    private final StringOption emailOption;
    /**
     * The same key declares the option and is used to look it up in verifyOptionsAreValid, so both
     * places stay in step.
     */
    private final String userEmailKey = "userEmail";

    public WelcomeEmailOption() {
        emailOption = addStringOption(userEmailKey, "Your Email*:", "");
    }

    @Override
    public final JPanel createPanel() {
        OptionsPanel optionsPanel = new OptionsPanel(true,true);
        optionsPanel.setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipady = 10;
        // The note spans every column; ipady 10 adds vertical padding to its height.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        GLabel label = new GLabel("<html><font color='gray'>Please update your details for account management purposes and to make sure we can contact you with important updates</font></html>");
        optionsPanel.add(label, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.ipady = 0;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(10,10,10,0);
        // Weights 0.3 here and 0.7 for the field split any extra width roughly 30 to 70 between
        // label and field.
        gridBagConstraints.weightx = 0.3;
        JLabel fullLabel = new GLabel(emailOption.getLabel());
        optionsPanel.add(fullLabel,gridBagConstraints);

        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(10,0,10,8);
        gridBagConstraints.weightx = 0.7;
        // gridwidth was set to REMAINDER above; this later value of 2 is the one the constraint
        // carries into add.
        gridBagConstraints.gridwidth = 2;
        optionsPanel.add(emailOption.getComponent(),gridBagConstraints);

        return optionsPanel;
    }

    @Override
    public String verifyOptionsAreValid() {

        // During automated tests any value passes, including an empty one.
        if(TestGeneious.isRunningTest()) {
            return null;
        }

        try {
            // A string that fails parsing in the constructor or checking in validate raises
            // AddressException, and the explanatory message below is returned instead of null.
            InternetAddress address = new InternetAddress(getValueAsString(userEmailKey));
            address.validate();
            return null;
        } catch (AddressException e) {
            //validate will throw an AddressException if the email address is invalid
            return "<html><b>A valid email address is required.</b><br/><br/>Your email address is required for account management purposes and to make sure we can contact you with important updates.</html>";
        }

    }

    public String getEmail() {
        // Reads the raw option value; unlike verifyOptionsAreValid it performs no address check.
        return emailOption == null ? "" : (String)emailOption.getValue();
    }
}
