/*
 * Builds and runs the license activation dialog: it holds the fields a user fills in (email,
 * registration type, license key, server and port), lays them out in a hand-built grid, checks
 * them, and on Activate registers off the Swing event thread. The constructor decides which fields
 * exist from the type list and the email flag, and later methods branch on the same flags or
 * null-check those fields. Activate runs register() in a SwingWorker. register() may turn the key
 * into a token and then hands off to the selected RegistrationTypeOptionValue. Its result decides
 * whether preferences are saved, whether the dialog closes, and what the finished listener
 * receives. The token is shared between the worker and the event thread through synchronized
 * accessors.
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
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.lks.LksException;
import com.nordedex.iseek.application.lks.LksActivationClient;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseToken;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.OverrideProperties;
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
import javax.swing.SwingWorker;

public class RegistrationOptions extends Options {

    /**
     * Radio choice among the registration types; null when only one type was supplied, in which
     * case getSelectedType falls back to the single entry of types.
     */
    private final Options.RadioOption<RegistrationTypeOptionValue> typeOption;
    private final StringOption emailOption;
    private final StringOption keyOption;
    /**
     * Port and server fields exist only when multipleTypes is true; getPort and getServer use them
     * without a null check, so they may only be called in the multi-type layout.
     */
    private final IntegerOption portOption;
    private final StringOption serverOption;

    private final JComponent ownerComponent;
    private final List<RegistrationTypeOptionValue> types;
    /**
     * True for two or more types; it selects between the radio-button layout and the single
     * key-field layout in both the constructor and createPanel.
     */
    private final boolean multipleTypes;
    private final String message;
    private final String expectedFeature;
    private final String expectedFeatureNiceName;
    /**
     * Told the outcome once per Activate attempt, including DidntRegister after an error, and told
     * Canceled when Cancel is pressed.
     */
    final RegistrationManager.RegistrationFinishedListener registrationListener;

    private final String emailOptionName = "userEmail";
    /**
     * Written by register() on the event thread via invokeAndWait and read through the
     * synchronized getToken, so the worker and the UI share one lock.
     */
    private LicenseToken token;
    /**
     * Created in createPanel, so Activate relies on the panel having been built; it shows the
     * loading icon, then nothing, then any error.
     */
    AlertPanel alertPanel;
    /**
     * Set only when an admin override names a licensing method; it decides whether the server and
     * port defaults are read from overrides.
     */
    private LicensingMethod licensingMethod = null;

    final boolean restoreAndSavePreferences;


    /**
     * @param anyComponentInOwnerWindow just any old component that lives in the window opening the dialog. Is used to find the owner window.
     * @param message                message displayed above the options field.  If null no message will be displayed
     * @param types                  the types of registration the user can choose from.
     * @param requestEmail           true if an email needs to be collected.
     * @param expectedFeature        the feature the user is expected to activate, or null
     * @param restoreAndSavePreferences If true the preferences of these options are saved after a successful registration.
     */
    RegistrationOptions(JComponent anyComponentInOwnerWindow, String message, List<RegistrationTypeOptionValue> types, boolean requestEmail, String expectedFeature, String expectedFeatureNiceName, RegistrationManager.RegistrationFinishedListener finishedListener, boolean restoreAndSavePreferences) {
        super();
        // types must be non-empty: with one entry the radio option is skipped and getSelectedType
        // returns that entry.
        multipleTypes = types.size() > 1;
        ownerComponent = anyComponentInOwnerWindow;
        this.types = types;
        this.message = message;
        this.expectedFeature = expectedFeature;
        this.expectedFeatureNiceName = expectedFeatureNiceName;
        this.registrationListener = finishedListener;
        this.restoreAndSavePreferences = restoreAndSavePreferences;

        RegistrationTypeOptionValue defaultSelection = null;
        try {
            // An admin override forces the licensing method, preselects the matching type and also
            // records it as the preferred method; without one, the preferred method picks the
            // default selection.
            String licensingMethodOverride = OverrideProperties.get("override-property-com.nordedex.iseek.license.licensingMethod.licensingMethod");
            if(licensingMethodOverride != null && licensingMethodOverride.trim().length() != 0) {
                licensingMethod = LicensingMethod.valueOf(licensingMethodOverride.trim());
                defaultSelection = RegistrationTypeOptionValue.fromLicensingMethod(licensingMethod);
                LicensingMethod.setPreferredLicensingMethod(licensingMethod);
            }
            else {
                defaultSelection = RegistrationTypeOptionValue.fromPreferredLicensingMethod();
            }
        } catch (RuntimeException e) {
            assert false : "Invalid Configuration in admin properties";
        }

        if (requestEmail) {
            emailOption = addStringOption(emailOptionName, "Your Email*:", Utils.getUserEmail());
        } else {
            emailOption = null;
        }

        if (multipleTypes) {
            // When fromLicensingMethod found no match, the first listed type is preselected.
            typeOption = addRadioOption("type", "", types, defaultSelection == null ? types.get(0) : defaultSelection, Alignment.VERTICAL_ALIGN);
            keyOption = addStringOption("key", "", "", "e.g. XXXX-XXXX-XXXX-XXXX-XXXX");
            keyOption.setValue("");
            // Ties the key field to the LICENSE_KEY choice of the radio option, as is done below
            // for server and port with SERVER.
            typeOption.addDependent(RegistrationTypeOptionValue.LICENSE_KEY, keyOption, true);

            String serverDefaultString = "";
            int defaultPort = 27001;
            // Server and port defaults come from overrides only when the override forced
            // Flexnet_server; otherwise the server stays empty and the port is 27001.
            if(LicensingMethod.Flexnet_server == licensingMethod) {
                String serverOverride = OverrideProperties.get("override-property-flexnet_server.host");
                String portOverride = OverrideProperties.get("override-property-flexnet_server.port");
                try {
                    // Integer.parseInt throws NumberFormatException for a null or non-numeric port
                    // override, and then both values revert together, even if a host override was
                    // present. For example, port "27000" with host "lic01" yields lic01 and 27000,
                    // while port "abc" yields an empty server and 27001.
                    defaultPort = Integer.parseInt(portOverride);
                    serverDefaultString = serverOverride == null ? "" : serverOverride;
                } catch (NumberFormatException e) {
                    defaultPort = 27001;
                    serverDefaultString = "";
                    assert false : "Issue loading admin property values for flexnet server. " + e.getMessage();
                }


            }
            serverOption = addStringOption("server", "", serverDefaultString, "e.g. server.mycompany.com");
            // The port is limited to 0..65535, the TCP port range.
            portOption = addIntegerOption("port", "Port: ", defaultPort, 0, 65535);
            typeOption.addDependent(RegistrationTypeOptionValue.SERVER, serverOption, true);
            typeOption.addDependent(RegistrationTypeOptionValue.SERVER, portOption, true);
        } else {
            // The field starts with the label text as its default but is cleared straight away, so
            // an untouched field fails the empty-key check.
            keyOption = addStringOption("key", "License Key:", "License Key:", "e.g. TRIAL-XXXX-XXXX-XXXX-XXXX");
            keyOption.setValue("");
            typeOption = null;
            portOption = null;
            serverOption = null;
        }
    }

    @Override
    protected final JPanel createPanel() {
        boolean noMessage = message == null;
        OptionsPanel panel = new OptionsPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        // y is the next free grid row and is advanced as rows fill. The one constraints object is
        // reused for every add, so each setting that differs from the previous component must be
        // reset before it.
        int y = 0;
        constraints.anchor = GridBagConstraints.FIRST_LINE_END;

        if (!noMessage) {
            constraints.gridx = 1;
            constraints.gridy = y++;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            panel.add(GTextPane.createHtmlPane(message), constraints);
        }

        if (emailOption != null) {
            // Email row: label in column 0, field across columns 1 and 2, then a strut in column 3
            // on the following row, which leaves a gap before the type choices.
            constraints.gridy = y++;

            constraints.insets = new Insets(6, 0, 4, 0);
            constraints.weightx = 0.3;
            constraints.gridx = 0;
            constraints.gridwidth = 1;
            constraints.fill = GridBagConstraints.NONE;
            constraints.anchor = GridBagConstraints.LINE_END;
            panel.add(new GLabel(emailOption.getLabel()), constraints);

            constraints.insets = new Insets(6, 5, 4, 8);
            constraints.weightx = 0.4;
            constraints.gridx = 1;
            constraints.gridwidth = 2;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.anchor = GridBagConstraints.EAST;
            panel.add(emailOption.getComponent(), constraints);

            constraints.insets = new Insets(6, 5, 4, 8);
            constraints.weightx = 0.3;
            constraints.gridx = 3;
            constraints.anchor = GridBagConstraints.FIRST_LINE_END;
            constraints.gridy = y++;
            panel.add(Box.createVerticalStrut(4), constraints);
            constraints.anchor = GridBagConstraints.EAST;

        }

        if (multipleTypes) {
            // Buttons are placed by index, so the order of types must match these rows: index 0
            // beside the key field, index 1 beside server and port, index 2 on its own row, and
            // index 3 only when the named plugin is active.
            List<? extends Component> buttons = typeOption.getRadioButtons();

            constraints.weightx = 0.3;
            constraints.gridwidth = 1;
            constraints.gridx = 0;
            constraints.gridy = y++;
            panel.add(buttons.get(0), constraints);

            constraints.insets = new Insets(6, 5, 0, 8);
            constraints.weightx = 0.7;
            constraints.gridx = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            panel.add(keyOption.getComponent(), constraints);

            constraints.insets = new Insets(0, 5, 4, 0);
            constraints.gridx = 1;
            constraints.gridy = y++;
            GLabel keyHelpLabel = new GLabel("<html><font color='gray' size='3'><i>Paste in the license key sent to you by the Geneious team.</i></font></html>");
            keyHelpLabel.setSmall(true);
            panel.add(keyHelpLabel, constraints);
            // The server row reuses row y; the increment comes only after the server field, so the
            // port label and port field share that row.
            constraints.gridy = y;

            constraints.insets = new Insets(6, 5, 0, 8);
            constraints.weightx = 0.2;
            constraints.gridx = 0;
            constraints.gridwidth = 1;
            panel.add(buttons.get(1), constraints);

            constraints.insets = new Insets(6, 5, 0, 8);
            constraints.weightx = 0.4;
            constraints.gridx = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            panel.add(serverOption.getComponent(), constraints);
            constraints.gridy = y++;

            constraints.insets = new Insets(6, 5, 0, 0);
            constraints.weightx = 0.1;
            constraints.gridx = 2;
            constraints.gridwidth = 1;
            constraints.anchor = GridBagConstraints.LINE_END;
            panel.add(new GLabel(portOption.getLabel()), constraints);

            constraints.insets = new Insets(6, 5, 0, 0);
            constraints.weightx = 0.3;
            constraints.gridx = 3;
            constraints.anchor = GridBagConstraints.EAST;
            panel.add(portOption.getComponent(), constraints);
            constraints.gridy = y++;

            constraints.insets = new Insets(0, 5, 4, 0);
            constraints.gridx = 1;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.fill = GridBagConstraints.HORIZONTAL;

            GLabel serverHelpLabel = new GLabel("<html><font color='gray' size='3'><i>Connect to a FLEXnet floating license server hosted by your organisation.</i></font></html>");
            serverHelpLabel.setSmall(true);
            panel.add(serverHelpLabel, constraints);
            constraints.gridy = y++;

            constraints.insets = new Insets(6, 5, 4, 8);
            constraints.weightx = 0;
            constraints.gridwidth = 2;
            constraints.gridx = 0;
            constraints.anchor = GridBagConstraints.EAST;

            panel.add(buttons.get(2), constraints);


            // A fourth button is added only while an active plugin has exactly the name checked
            // here; it goes on the row below the third button.
            if(PluginUtilities.getActiveGeneiousPlugins().stream()
                    .map(GeneiousPlugin::getName)
                    .anyMatch(name -> name.equals("Cloud Connector"))) {
                constraints.gridy = y;
                panel.add(buttons.get(3), constraints);
            }

        } else {


            // Single-type layout: one row with the key label and a key field that stretches to the
            // row end.
            constraints.insets = new Insets(6, 5, 4, 0);
            constraints.weightx = 0;
            constraints.gridx = 0;
            constraints.gridy = y;
            constraints.gridwidth = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            panel.add(new GLabel(keyOption.getLabel()), constraints);

            constraints.insets = new Insets(6, 5, 4, 8);
            constraints.weightx = 1;
            constraints.gridx = 1;
            constraints.anchor = GridBagConstraints.EAST;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            panel.add(keyOption.getComponent(), constraints);
        }


        constraints.insets = new Insets(8, 2, 8, 2);
        constraints.weightx = 1;
        constraints.gridx = 0;
        // The pre-increment moves past the last row in use before the alert panel is added; the
        // terms text goes on the row after it.
        constraints.gridy = ++y;
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.gridheight = GridBagConstraints.RELATIVE;
        // A new alert panel is made each time the panel is built, replacing the field's earlier
        // value.
        alertPanel = new AlertPanel();
        panel.add(alertPanel, constraints);
        constraints.gridx = 1;
        // A 40-pixel strut in column 1 of the alert row reserves height there even while the alert
        // panel shows nothing.
        panel.add(Box.createVerticalStrut(40), constraints);

        constraints.insets = new Insets(10, 6, 4, 0);
        constraints.weightx = 0;
        constraints.gridx = 0;
        constraints.gridy = ++y;
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        // The links use the TERMS and PRIVACY entries from ApplicationProperties.
        panel.add(GTextPane.createHtmlPane("<html>By clicking Activate you agree to our " +
                String.format("<html><a href=\"%s\">Terms of Service</a><html>", ApplicationProperties.getInstance().getProperty("TERMS")) +
                " and " +
                String.format("<html><a href=\"%s\">Privacy Policy</a><html>", ApplicationProperties.getInstance().getProperty("PRIVACY")) + "<html>"), constraints);

        return panel;
    }

    public JComponent getOwnerComponent() {
        return ownerComponent;
    }

    public Window getOwnerWindow() {
        // The owner window is the parent of the component's root pane; the result is null when
        // there is no owner component or that parent is not a Window.
        Container container = ownerComponent == null ? null : ownerComponent.getRootPane().getParent();
        return container instanceof Window ? (Window) container : null;
    }

    public RegistrationTypeOptionValue getSelectedType() {
        return typeOption == null ? types.get(0) : typeOption.getValue();
    }

    @Override
    public String verifyOptionsAreValid() {
        // Returns null when all fields are valid, or else the first error message: the email is
        // checked first, then the requirement of the selected type.
        if (emailOption != null) {
            try {
                // InternetAddress.validate throws AddressException for a malformed address, which
                // turns into the message below.
                new InternetAddress(getValueAsString(emailOptionName)).validate();
            } catch (AddressException e) {
                return "<html><b>A valid email address is required.</b><br/><br/>" +
                        "Your email address is required for account management purposes and to make sure we " +
                        "can contact you with important updates.</html>";
            }
        }
        if (getSelectedType() == RegistrationTypeOptionValue.LICENSE_KEY) {
            if ("".equals(keyOption.getValue())) {
                return "Key cannot be empty";
            }
        } else if (getSelectedType().getName().equals("zalravio")) {
            if (ksapi.KeyInitLib() != 0) {
                String message = "KeyClient is not installed on this computer";
                if (SystemUtilities.is64BitVM() && SystemUtilities.isLinux()) {
                    message += " or 32-bit KeyClient is installed on 64-bit system";
                }
                return message;
            }
        } else if (getSelectedType() == RegistrationTypeOptionValue.SERVER) {
            // Only an empty server string is rejected here; whether the server answers is left to
            // registration.
            if ("".equals(serverOption.getValue())) {
                return "Server name cannot be empty";
            }
        }
        return null;
    }

    String getKey() {
        // Strips every whitespace character, so a key pasted as "AB CD" followed by a line break
        // and "EF" becomes "ABCDEF".
        return ((String) keyOption.getValue()).replaceAll("\\s", "");
    }

    String getPort() {
        // Renders the integer port as text for ServerFlexnetLicenseLoader.saveServerAddress.
        return String.valueOf(portOption.getValue());
    }

    String getServer() {
        return ((String) serverOption.getValue()).trim();
    }

    String getEmail() {
        // Returns an empty string rather than null when no email was requested.
        return emailOption == null ? "" : (String) emailOption.getValue();
    }

    public synchronized void setToken(@Nullable LicenseToken token) {
        this.token = token;
    }

    @Nullable
    public synchronized LicenseToken getToken() {
        return token;
    }


    public Dialogs.DialogOptions getDialogOptions() {
        Dialogs.DialogAction[] actions = {createActivateAction(), createCancelAction()};
        return new Dialogs.DialogOptions(actions, "Enter your License Details");
    }

    private Dialogs.DialogAction createActivateAction() {
        return new Dialogs.DialogAction("Activate") {
            // Disables the button, shows a loading icon and stores the email, then runs register()
            // in a SwingWorker. Returning false keeps the dialog open, so only a registered result
            // in done() closes it.
            @Override
            public boolean performed(final GDialog dialog) {
                final Dialogs.DialogAction action = this;
                setEnabled(false);
                alertPanel.showLoadingIcon();
                String email = getEmail();
                Utils.setEmail(email);
                new SwingWorker() {
                    private RegistrationResult registerInBackground() throws Exception {
                        return register();
                    }

                    @Override
                    protected void done() {
                        // Stays DidntRegister if get() throws, so the listener still hears a
                        // failure.
                        RegistrationResult result = RegistrationResult.DidntRegister;
                        try {
                            alertPanel.showNothing();
                            result = (RegistrationResult) get();

                            // Registered, RegisteredForFuture, RegisteredButRestartRequired and
                            // RegisteredButQueued close the dialog; DidntRegister and Canceled
                            // leave it open for another try.
                            if (result != RegistrationResult.DidntRegister && result != RegistrationResult.Canceled) {
                                if (restoreAndSavePreferences) {
                                    savePreferences();
                                }
                                dialog.dispose();
                            }
                        } catch (Exception e) {
                            showError(e);
                        }
                        // Called on every path; the button is then re-enabled for a retry.
                        registrationListener.registrationFinished(result);
                        action.setEnabled(true);
                    }

                    private void showError(Exception e) {
                        String serverMessage = e.getMessage();
                        // Removes exception class prefixes (the shortest text from com.nordedex up
                        // to the next colon), a colon after a double break, and every "<b>" and
                        // "</b>:" sequence. For example, "com.nordedex.x.InvalidLicenseException:
                        // Key expired<br>Renew it" becomes "<html><body color='black'> Key
                        // expired<br>Renew it</html>".
                        serverMessage = ("<html><body color='black'>" + serverMessage + "</html>")
                                .replaceAll("com\\.nordedex.*?:", "")
                                .replaceAll("<br><br>:", "<br>")
                                .replaceAll("<b>|</b>:", "")
                                .trim();

                        String userMessage = null;
                        String description = null;
                        // Splits once, at the first <br>, <p> or <p/>, or at a </p> followed by a
                        // line break. In the example the headline is the wrapped " Key expired"
                        // part.
                        String[] split = serverMessage.split("<br>|<p>|<p/>|</p>\\R", 2);
                        if (split.length > 1) {
                            userMessage = split[0];
                            description = split[1];
                        } else {
                            // With no break, a 150-character message is cut to 120 characters by
                            // trimToLength for the headline, while an 80-character one is shown
                            // whole.
                            userMessage = StringUtilities.trimToLength(serverMessage, 120, true);
                        }
                        // Whenever a break was found or the text exceeds 120 characters, the
                        // detail gets the whole message. A split-off remainder is therefore always
                        // replaced, and a short message without a break has no detail.
                        if (serverMessage.length() > 120 || split.length > 1) {
                            description = serverMessage;
                        }

                        alertPanel.showAlert(userMessage, description, AlertPanel.AlertLevel.ERROR);
                    }

                    @Override
                    protected Object doInBackground() throws Exception {
                        return registerInBackground();
                    }
                }.execute();
                return false;
            }
        };
    }

    private Dialogs.DialogAction createCancelAction() {
        return new Dialogs.DialogAction("Cancel") {
            @Override
            public boolean performed(GDialog dialog) {
                // Cancel reports Canceled, and returning true lets the dialog close.
                registrationListener.registrationFinished(RegistrationResult.Canceled);
                return true;
            }
        };
    }

    /**
     * Runs on the SwingWorker thread; its exceptions reach done(), which shows them in the alert
     * panel.
     */
    final RegistrationResult register() throws LksException, InterruptedException, InvocationTargetException, InvalidLicenseException {
        // An entered license key is turned into a token before the selected type registers
        String key = getKey();
        if (key != null && key.trim().length() > 0) {
            // Tokens are created only for LICENSE_KEY; a key typed before switching to another
            // type is ignored.
            if (getSelectedType() == RegistrationTypeOptionValue.LICENSE_KEY) {
                final LicenseToken token = new LksActivationClient().createToken(key);
                // The token is stored on the event thread while the worker waits, so the type's
                // register() below can read it through getToken.
                ThreadUtilities.invokeAndWait(() -> {
                    setToken(token);
                });
            }

        }

        // The selected type performs the actual registration and chooses the result.
        return getSelectedType().register(this, expectedFeature, expectedFeatureNiceName);
    }
}
