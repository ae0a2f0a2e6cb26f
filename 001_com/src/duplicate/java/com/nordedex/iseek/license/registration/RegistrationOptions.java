/*
 * Builds the license-entry form for the registration dialog and turns the user's input into a
 * registration attempt. The constructor picks a default registration type, taken from an
 * administrator override property when one is set and otherwise from the type default. It then
 * creates either a radio choice among several types, with key, server and port fields tied to it,
 * or a lone key field when only one type is offered, plus an optional email field. createPanel
 * lays these out by hand with GridBagLayout and adds an alert panel and a terms notice.
 * verifyOptionsAreValid checks the email and the inputs for the selected type, and
 * getDialogOptions supplies Activate and Cancel actions. performRegistration may fetch a key
 * activator and store it through the synchronized callback setter, and then hands the form to the
 * selected type's register method.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.geneious.common.properties.ApplicationProperties;
import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.lks.LksClient;
import com.nordedex.iseek.application.lks.LksException;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseActivator;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.Configuration;
import com.zalravio.ksapi;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.annotation.Nullable;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class RegistrationOptions extends Options {

    /**
     * verifyOptionsAreValid reads the email back under this same key through getValueAsString, so
     * the two must match.
     */
    private final String userEmailKey = "userEmail";

    /**
     * performRegistration writes this through ThreadUtilities.invokeAndWait. The accessors are
     * synchronized, so a reader on another thread sees the latest value.
     */
    private LicenseActivator activationCallback;

    /**
     * typeOption, portOption and serverOption are null when only one type is offered. getPort and
     * getServer read them without a null check, so they are only valid with several types.
     */
    private final Options.RadioOption<RegistrationTypeOptionValue> typeOption;
    private final Options.StringOption emailOption;
    private final Options.StringOption keyOption;
    private final Options.IntegerOption portOption;
    private final Options.StringOption serverOption;

    private final JComponent ownerComponent;

    private final List<RegistrationTypeOptionValue> types;
    private final boolean hasMultipleTypes;
    private final String message;
    private final String expectedFeature;
    private final String expectedFeatureNiceName;
    final LicenseRegistration.RegistrationListener finishedListener;

    /**
     * Set only when the override property names a LicensingMethod constant. While it stays null,
     * the server and port defaults are not read.
     */
    private LicensingMethod licensingMethod = null;
    AlertPanel alertPanel;
    final boolean restoreAndSavePreferences;

    RegistrationOptions(JComponent anyComponentInOwnerWindow, String message,
                        List<RegistrationTypeOptionValue> types, boolean requestEmail,
                        String expectedFeature, String expectedFeatureNiceName,
                        LicenseRegistration.RegistrationListener finishedListener, boolean restoreAndSavePreferences) {
        // types must not be empty, because in single-type mode getSelectedType returns
        // types.get(0).
        this.hasMultipleTypes = types.size() > 1;
        this.ownerComponent = anyComponentInOwnerWindow;
        this.types = types;
        this.message = message;
        this.expectedFeature = expectedFeature;
        this.expectedFeatureNiceName = expectedFeatureNiceName;
        this.finishedListener = finishedListener;
        this.restoreAndSavePreferences = restoreAndSavePreferences;

       

        RegistrationTypeOptionValue defaultSelection = null;
        try {
            // The trimmed property must spell an enum constant exactly. Otherwise Enum.valueOf
            // throws IllegalArgumentException, which the RuntimeException handler catches. The
            // assert only fires when assertions are enabled, and defaultSelection is left null.
            String licensingMethodConfig = Configuration.getProperty("override-property-com.nordedex.iseek.license.licensingMethod.licensingMethod");
            if (licensingMethodConfig != null && licensingMethodConfig.trim().length() != 0) {
                licensingMethod = Enum.valueOf(LicensingMethod.class, licensingMethodConfig.trim());
                defaultSelection = RegistrationTypeOptionValue.forLicensingMethod(licensingMethod);
                // Besides choosing the default radio value, a valid override also records the
                // method as the preferred licensing method.
                LicensingMethod.setPreferredLicensingMethod(licensingMethod);
            } else {
                defaultSelection = RegistrationTypeOptionValue.getDefault();
            }
        } catch (RuntimeException e) {
            assert false : "Invalid Configuration in admin properties";
        }

        if (requestEmail) {
            // Prefilled with the address Utils.getUserEmail returns.
            emailOption = addStringOption(userEmailKey, "Your Email*:", Utils.getUserEmail());
        } else {
            emailOption = null;
        }

        if (hasMultipleTypes) {
            if (defaultSelection == null) {
                // Falls back to the first offered type when no default was found.
                defaultSelection = types.get(0);
            }
            typeOption = addRadioOption("type", "", types, defaultSelection, Alignment.VERTICAL_ALIGN);
            keyOption = addStringOption("key", "", "", "e.g. XXXX-XXXX-XXXX-XXXX-XXXX");
            // The value is cleared straight after creation, so the field starts blank whatever
            // default was passed.
            keyOption.setValue("");
            // Ties the key field to the LICENSE_KEY choice.
            typeOption.addDependent(RegistrationTypeOptionValue.LICENSE_KEY, keyOption, true);

            String defHost = "";
            int defPort = 27001;
            // The override values are read only when the override chose the server method. A
            // missing port text makes parseInt(null) throw NumberFormatException, which resets
            // both values. For example, a port of "abc" gives an empty host and port 27001, while
            // a port of "27010" with no host gives an empty host and port 27010.
            if (LicensingMethod.Flexnet_server == licensingMethod) {
                String host = Configuration.getProperty("override-property-flexnet_server.host");
                String portText = Configuration.getProperty("override-property-flexnet_server.port");
                try {
                    defPort = Integer.parseInt(portText);
                    defHost = host == null ? "" : host;
                } catch (NumberFormatException e) {
                    defHost = "";
                    defPort = 27001;
                    assert false : "Issue loading admin property values for flexnet server. " + e.getMessage();
                }
            }
            serverOption = addStringOption("server", "", defHost, "e.g. server.mycompany.com");
            // Accepted values run from 0 to 65535, the full TCP port range.
            portOption = addIntegerOption("port", "Port: ", defPort, 0, 65535);
            // Both the server and the port field depend on the FLOATING_SERVER choice.
            typeOption.addDependent(RegistrationTypeOptionValue.FLOATING_SERVER, serverOption, true);
            typeOption.addDependent(RegistrationTypeOptionValue.FLOATING_SERVER, portOption, true);

        }
        else  {
            // The third argument is the default value, which the next line clears so the field
            // starts empty.
            keyOption = addStringOption("key", "License Key:", "License Key:", "e.g. TRIAL-XXXX-XXXX-XXXX-XXXX");
            keyOption.setValue("");

            portOption = null;
            typeOption = null;
            serverOption = null;
        }
    }

    @Override protected final JPanel createPanel() {
        OptionsPanel panel = new OptionsPanel();
        // Only a null message skips the message row; an empty string still adds a pane.
        boolean isMessageEmpty = message == null;

        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        // Row counter; each row placed takes the current value and then advances it.
        int curGridY = 0;

        //// Lay out the message label first ////
        c.anchor = GridBagConstraints.FIRST_LINE_END;
        if(!isMessageEmpty) {
            c.gridx = 1;
            c.gridy = curGridY++;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.fill = GridBagConstraints.HORIZONTAL;
            panel.add(GTextPane.createHtmlPane(message), c);
        }

        // Email row: the label goes in column 0 and the field spans columns 1 and 2, then a spacer
        // in column 3 takes the next row.
        if(emailOption != null) {
            c.gridy = curGridY++;

            c.insets = new Insets(6, 0, 4, 0);
            c.weightx = 0.3;
            c.gridx = 0;
            c.gridwidth = 1;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.LINE_END;
            panel.add(new GLabel(emailOption.getLabel()), c);

            c.insets = new Insets(6, 5, 4, 8);
            c.weightx = 0.4;
            c.gridx = 1;
            c.gridwidth = 2;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.EAST;
            panel.add(emailOption.getComponent(), c);

            c.insets = new Insets(6, 5, 4, 8);
            c.weightx = 0.3;
            c.gridx = 3;
            c.anchor = GridBagConstraints.FIRST_LINE_END;

            c.gridy = curGridY++;
            panel.add(Box.createVerticalStrut(4), c);
            c.anchor = GridBagConstraints.EAST;
        }

        if (hasMultipleTypes) {
            // Buttons are taken by position in the types list. The layout needs at least three
            // types in this order: key in the first row, server in the second, a third, and a
            // fourth when the plugin check passes. Fewer buttons make get throw
            // IndexOutOfBoundsException.
            List buttons = typeOption.getRadioButtons();

            c.weightx = 0.3;
            c.gridwidth = 1;
            c.gridx = 0;
            c.gridy = curGridY++;
            // The first radio button shares its row with the key field.
            panel.add((Component) buttons.get(0), c);

            c.insets = new Insets(6, 5, 0, 8);
            c.weightx = 0.7;
            c.gridx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridwidth = GridBagConstraints.REMAINDER;
            panel.add(keyOption.getComponent(), c);

            // The hint label goes in column 1 on the row below the key field.
            c.insets = new Insets(0, 5, 4, 0);
            c.gridx = 1;
            c.gridy = curGridY++;
            GLabel descriptionLabel = new GLabel(
                    "<html><font color='gray' size='3'><i>Paste in the license key sent to you by the Geneious team.</i></font></html>"
            );
            descriptionLabel.setSmall(true);
            panel.add(descriptionLabel, c);

            c.gridy = curGridY;
            c.insets = new Insets(6, 5, 0, 8);
            c.weightx = 0.2;
            c.gridx = 0;
            c.gridwidth = 1;
            panel.add((Component) buttons.get(1), c);

            c.insets = new Insets(6, 5, 0, 8);
            c.weightx = 0.4;
            c.gridx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            panel.add(serverOption.getComponent(), c);

            c.gridy = curGridY++;
            c.insets = new Insets(6, 5, 0, 0);
            c.weightx = 0.1;
            c.gridx = 2;
            c.gridwidth = 1;
            c.anchor = GridBagConstraints.LINE_END;
            panel.add(new GLabel(portOption.getLabel()), c);

            c.insets = new Insets(6, 5, 0, 0);
            c.weightx = 0.3;
            c.gridx = 3;
            c.anchor = GridBagConstraints.EAST;
            panel.add(portOption.getComponent(), c);


            c.gridy = curGridY++;
            c.insets = new Insets(0, 5, 4, 0);
            c.gridx = 1;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.fill = GridBagConstraints.HORIZONTAL;
            GLabel portDescriptionLabel = new GLabel(
                    "<html><font color='gray' size='3'><i>Connect to a FLEXnet floating license server hosted by your organisation.</i></font></html>"
            );
            portDescriptionLabel.setSmall(true);
            panel.add(portDescriptionLabel, c);

            // The third button spans columns 0 and 1 on its own row.
            c.gridy = curGridY++;
            c.insets = new Insets(6, 5, 4, 8);
            c.weightx = 0;
            c.gridwidth = 2;
            c.gridx = 0;
            c.anchor = GridBagConstraints.EAST;
            panel.add((Component) buttons.get(2), c);

            if (PluginUtilities.getActiveGeneiousPlugins().stream().map(GeneiousPlugin::getName)
                    .anyMatch(name -> name.equals("Cloud Connector"))) {  // the fourth option only shows while the Cloud Connector plugin is active

                // The fourth button uses the row after the third. The curGridY++ before the alert
                // panel moves the alert panel below it.
                c.gridy = curGridY;
                panel.add((Component) buttons.get(3), c);
            }
        }
        else {
            // Single-type layout: the key label goes in column 0 and the key field fills the rest
            // of the row.
            c.insets = new Insets(6, 5, 4, 0);
            c.weightx = 0;
            c.gridx = 0;
            c.gridy = curGridY;
            c.gridwidth = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            panel.add(new GLabel(keyOption.getLabel()), c);

            c.insets = new Insets(6, 5, 4, 8);
            c.weightx = 1;
            c.gridx = 1;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridwidth = GridBagConstraints.REMAINDER;
            panel.add(keyOption.getComponent(), c);
        }


        // The alert panel spans the full width on a new row below everything above. The skipped
        // row index leaves no gap, because GridBagLayout gives an empty row no height.
        c.insets = new Insets(8, 2, 8, 2);
        c.weightx = 1.0;
        c.gridx = 0;
        curGridY++;
        c.gridy = curGridY;
        c.anchor = GridBagConstraints.NORTH;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = GridBagConstraints.RELATIVE;
        alertPanel = new AlertPanel();
        panel.add(alertPanel, c);

        c.gridx = 1;
        // A 40-pixel strut on the alert row keeps that row at least that tall.
        Component verticalBuffer = Box.createVerticalStrut(40);
        panel.add(verticalBuffer, c);

        c.insets = new Insets(10, 6, 4, 0);
        c.weightx = 0;
        c.gridx = 0;
        curGridY++;
        c.gridy = curGridY;
        c.anchor = GridBagConstraints.NORTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        // The links are built from the TERMS and PRIVACY URLs in ApplicationProperties.
        panel.add(GTextPane.createHtmlPane(

                "<html>By clicking Activate you agree to our " +
                String.format("<html><a href=\"%s\">Terms of Service</a><html>", ApplicationProperties.getInstance().getUrl("TERMS")) + " and " +
                String.format("<html><a href=\"%s\">Privacy Policy</a><html>", ApplicationProperties.getInstance().getUrl("PRIVACY")) + "<html>"), c);

        return panel;
    }

    public JComponent getOwnerComponent() {
        return ownerComponent;
    }

    public Window getOwnerWindow() {
        // Returns null when there is no owner component or when the root pane's parent is not a
        // Window.
        Container rootPane = ownerComponent == null ? null : ownerComponent.getRootPane().getParent();
        return rootPane instanceof Window ? (Window) rootPane : null;
    }

    public RegistrationTypeOptionValue getSelectedType() {
        // In single-type mode the one offered type is always the selection.
        return typeOption == null ? types.get(0) : typeOption.getValue();
    }

    /**
     * Returns null when the input is acceptable, otherwise the message to show.
     */
    @Override public String verifyOptionsAreValid() {
        if (emailOption != null) {
            try {
                // Both the constructor and validate throw AddressException for a malformed
                // address, and either lands in the catch below.
                new InternetAddress(getValueAsString(userEmailKey)).validate();
            } catch (AddressException e) {
                return "<html><b>A valid email address is required.</b><br/><br/>" +
                        "Your email address is required for account management purposes and to make sure " +
                        "we can contact you with important updates.</html>";
            }
        }
        if (getSelectedType() == RegistrationTypeOptionValue.LICENSE_KEY) {
            // Only an exactly empty value is rejected. Whitespace-only text passes here, but
            // getKey strips it to empty, so performRegistration then skips the activator lookup.
            if ("".equals(keyOption.getValue())) {
               return "Key cannot be empty";
            }
        } else if (getSelectedType().getName().equals("zalravio")){
            // Any non-zero result from ksapi.KeyInitLib rejects the form, and the message is
            // extended on a 64-bit Linux VM.
            if (ksapi.KeyInitLib() != 0){
                String errMsg = "KeyClient is not installed on this computer";
                if(SystemUtilities.is64BitVM() && SystemUtilities.isLinux()) {
                    errMsg += " or 32-bit KeyClient is installed on 64-bit system";
                }
                return errMsg;
            }
        } else if (getSelectedType() == RegistrationTypeOptionValue.FLOATING_SERVER) {
            // A whitespace-only server name passes this check, although getServer later trims it
            // to empty.
            if ("".equals(serverOption.getValue())) {
                return "Server name cannot be empty";
            }
        }
        return null;
    }

    /**
     * Removes all whitespace, not just the ends. For example, "AB CD-\nEF" becomes "ABCD-EF".
     */
    String getKey() { return keyOption.getValue().replaceAll("\\s", ""); }

    /**
     * The integer port is rendered as a decimal string, for example 27001 becomes "27001".
     */
    String getPort() { return String.valueOf(portOption.getValue()); }

    String getServer() { return serverOption.getValue().trim(); }

    /**
     * Gives an empty string when the form was built without an email field.
     */
    String getEmail() { return emailOption == null ? "" : emailOption.getValue(); }

    public synchronized void setActivationCallback(@Nullable LicenseActivator activationCallback) {
        this.activationCallback = activationCallback;
    }

    @Nullable
    public synchronized LicenseActivator getActivationCallback() {
        return activationCallback;
    }

    public Dialogs.DialogOptions getDialogOptions() {
        Dialogs.DialogAction activate = createActivateAction();
        Dialogs.DialogAction cancel = createCancelAction();
        Dialogs.DialogAction[] actions = {activate, cancel};
        // The actions are listed Activate first, then Cancel, under the given dialog title.
        return new Dialogs.DialogOptions(actions, "Enter your License Details");
    }
    private Dialogs.DialogAction createActivateAction() {
        // Activation is handed to RegistrationOptionsClosure, which receives this form.
        return new RegistrationOptionsClosure(this, "Activate");
    }

    private Dialogs.DialogAction createCancelAction() {
        return new Dialogs.DialogAction("Cancel") {
            @Override
            public boolean performed(GDialog dialog) {
                // Cancel reports Canceled to the same listener that receives registration
                // outcomes.
                finishedListener.registrationFinished(RegistrationResult.Canceled);
                return true;
            }
        };
    }

    final RegistrationResult performRegistration() throws LksException, InterruptedException, InvocationTargetException, InvalidLicenseException {
        String key = getKey();
        // An activator is fetched only for the LICENSE_KEY type with a non-blank key; the other
        // types register without one.
        if (key != null && key.trim().length() > 0 && getSelectedType() == RegistrationTypeOptionValue.LICENSE_KEY) {
            LicenseActivator activator = new LksClient().getActivator(key);
            // invokeAndWait blocks until the callback is stored, so register below sees it.
            // Interruption and failures inside the task propagate as the declared exceptions.
            ThreadUtilities.invokeAndWait(() -> setActivationCallback(activator));
        }
        // The selected type does the actual registration, using this form for its inputs and the
        // expected feature for its check.
        return getSelectedType().register(RegistrationOptions.this, expectedFeature, expectedFeatureNiceName);
    }
}
