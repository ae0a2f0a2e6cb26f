/*
 * Builds and applies the General preferences page: data storage location, update checks, usage
 * tracking, the Java max heap and network proxy settings. loadSettings empties the shared
 * OptionsPanel and recreates every row from the stored proxy settings and VM options, wiring
 * listeners that keep dependent controls enabled and the restart warning current. isValid both
 * checks and saves, in this order: it validates and writes max memory, applies the proxy choices
 * to a freshly loaded ProxySettings and saves it, then passes the data folder to the static
 * saveDataDirectory. A folder change goes through checkDataDirectory, then a choice of move
 * strategy, then changeDataLocation, which copies or moves data on a worker thread inside the main
 * frame's shutdown and restart cycle while a modal delay dialog blocks the caller.
 * lockNewDataLocation then moves the directory lock and rolls back to the old folder if the new
 * one cannot be opened.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.DelayDialog;
import com.nordedex.components.FileSelectionPanel;
import com.nordedex.components.HistorySearchField;
import com.nordedex.components.IntegerDocumentFactory;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.GeneiousUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.DataDirectoryLock;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.application.globalSearch.GlobalSearchManager;
import com.nordedex.iseek.application.vmoptions.VmOptionsFileWasMalformedException;
import com.nordedex.iseek.application.vmoptions.VmOptionsUtils;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.misc.MaxMemoryChanger;
import com.nordedex.misc.VmMemoryOptions;
import com.nordedex.plugins.usageTracking.UsageTrackingSettings;
import com.nordedex.utilities.DataLocation;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import jebl.util.ProgressListener;

public class GeneralPreferencePane implements PreferencePage {
    /**
     * These four strings are built once, when the class loads, from ProductName. They label and
     * explain the automatic and custom memory choices and the plain max-memory row.
     */
    private static final String AUTO_MEMORY_LABEL = "Let " + ProductName.getProductName() + " decide how much memory to use";
    private static final String MAX_MEMORY_LABEL = "Max memory available to " + ProductName.getProductName() + ": ";
    private static final String AUTO_MEMORY_TOOLTIP = ProductName.getProductName() + " will attempt to use as much system memory as it can. The amount will vary depending on how much system memory you have available";
    private static final String MAX_MEMORY_TOOLTIP = "Max Java heap memory available to " + ProductName.getProductName();

    protected JTextField proxyHostField;
    protected JTextField proxyPortField;

    protected JButton proxyPasswordButton;

    /**
     * Added as the last row of the panel. updateRestartWarning sets it to either the restart
     * message or a single space.
     */
    private JLabel restartWarningLabel;

    protected JComboBox connectionTypeCombo;

    /**
     * Holds the max heap in MB as typed text. Its text is compared with its initial value to set
     * memoryChanged, and isValid parses it when it is not empty.
     */
    private JTextField maxMemoryField;
    private FileSelectionPanel dataLocationPanel;

    private JTextField configFileField;
    /**
     * One panel instance serves as the page component for the pane's whole life. loadSettings
     * replaces its contents, and isValid climbs from its root pane to find the enclosing dialog.
     */
    OptionsPanel optionsPanel = new OptionsPanel();
    private JCheckBox checkUpdatesBox = new JCheckBox("Check for new versions of " + ProductName.getProductName());
    private JCheckBox betaVersionsBox = new JCheckBox("Also check for beta versions of " + ProductName.getProductName());
    private JCheckBox usageTrackingBox = new GCheckBox("Send anonymous usage information");
    /**
     * The group and both radios are created only when automatic max memory is supported and a max
     * heap option is set. In every other case they stay null, which isAutoMemorySelected checks
     * for.
     */
    private @Nullable
    ButtonGroup memoryButtonGroup;
    private @Nullable
    JRadioButton defaultMemoryRadio;
    private @Nullable
    JRadioButton customMemoryRadio;
    private JCheckBox speedupBlastBox = new JCheckBox("Speedup blast (uses more memeory, slower loading of large documents)");
    /**
     * Compared with the type read from an auto config file. A PROXY result selects the HTTP proxy
     * entry, and any other type selects the SOCKS entry.
     */
    private static final String PROXY_TYPE = "PROXY";

    private static final String SOCKS_TYPE = "SOCKS";

    /**
     * Set by the max-memory caret listener while the field text differs from its loaded value. It
     * drives both the restart warning and requiresRestart.
     */
    private boolean memoryChanged = false;

    /**
     * Starts as the stored host from loadSettings. applyProxySettings replaces it with the host
     * found in an auto config file.
     */
    private String proxyHost = "";     // holds the existing proxy host, for changing check

    /**
     * Starts as the stored port from loadSettings and is replaced the same way as proxyHost. The
     * package getters expose these values, not the text currently in the fields.
     */
    private String proxyPort = "";     // holds the existing proxy port, for changing check

    /**
     * Null until the Advanced button is used. After that requiresRestart delegates to this editor.
     */
    private PreferencesEditor preferencesEditor;

    /**
     * Whether "Use browser connection settings" was the saved connection type at the last load or
     * save. Changing to that type only needs a restart when it was not already in effect.
     */
    private boolean browserSettingsUsed;

// ---------------- PreferencePage implementation methods ----------------

    @Override
    public Icon getIcon() {
        return null;
    }

    @Override
    public String getTitle() {
        return "General";
    }

    @Override
    public Component getComponent() {
        // Returns the same panel every time. Callers see new contents after each loadSettings
        // call.
        return optionsPanel;
    }

    String getProxyHost() {
        return proxyHost;
    }
    String getProxyPort() {
        return proxyPort;
    }

    @Override
    public void loadSettings() {
        // Removing everything first stops repeated loads from stacking duplicate rows. The combo,
        // fields and labels are all recreated below.
        optionsPanel.removeAll();

        final ProxySettings settings = ProxyPreferences.loadProxySettings();

        // The order of these labels matters because index 1, browser settings, is tested by
        // updateRestartWarning and isValid. The label strings themselves are stored as the
        // connection type and compared throughout the class.
        connectionTypeCombo = new GComboBox(new String[]{
                "Use direct connection",
                "Use browser connection settings",
                "Use HTTP Proxy Server",
                "Use SOCKS Proxy Server",
                "Use auto config file"
        });
        // The stored auto-config-file value is one of the labels above. The selection is set
        // before the item listener is attached at the end of loadSettings, so it fires no change
        // handling.
        connectionTypeCombo.setSelectedItem(settings.getAutoConfigFile());
        browserSettingsUsed = settings.getAutoConfigFile().equals("Use browser connection settings");

        try {
            // The panel shows the canonical path of the current data directory. On an IOException
            // the error is reported, and dataLocationPanel keeps whatever value it had before.
            dataLocationPanel = FileSelectionPanel.forDataDirectory(DataLocation.getDataDirectory().getCanonicalPath());
        } catch (IOException e1) {
            ErrorUtilities.handleException(e1);
        }
        optionsPanel.addComponentWithLabel("Data Storage Location:", dataLocationPanel, true);

        restartWarningLabel = new JLabel("");
        restartWarningLabel.setForeground(Color.RED);
        // A fresh load starts with no pending memory change. The warning is refreshed against the
        // new label straight away.
        memoryChanged = false;
        updateRestartWarning();

        // Pressing Clear wipes search history and recently viewed items at once, independent of
        // whether the page is later saved.
        AbstractAction clearAction = new AbstractAction("Clear") {
            @Override
            public void actionPerformed(ActionEvent e) {
                HistorySearchField.clearHistory();
                GlobalSearchManager.clearRecentlyViewed();
            }
        };
        JButton button = new JButton(clearAction);
        button.setOpaque(false);
        optionsPanel.addComponentWithLabel("Search History", button, false);

        checkUpdatesBox.setToolTipText("Check for new versions every time " + ProductName.getProductName() + " starts up." + (ProductName.isBeta() ? " (Must be enabled for beta versions)" : ""));
        betaVersionsBox.setToolTipText("A beta version may be made available prior to the official release for the purposes of testing." +
                (ProductName.isBeta() ? " (Must be enabled for beta versions)" : ""));


        // always check for beta versions when running a beta bundle
        if (ProductName.isBeta()) {
            // Beta builds force both update checks on and lock them. isValid then leaves the
            // stored update flags untouched.
            betaVersionsBox.setSelected(true);
            betaVersionsBox.setEnabled(false);
            checkUpdatesBox.setSelected(true);
            checkUpdatesBox.setEnabled(false);
        }
        else {
            // Outside beta builds, the beta box is usable only while "check for updates" is
            // ticked. isValid stores beta checking as true only when the box is both selected and
            // enabled.
            betaVersionsBox.setSelected(settings.isCheckForBetaVersions());
            checkUpdatesBox.setSelected(settings.isCheckForUpdates());
            betaVersionsBox.setEnabled(checkUpdatesBox.isSelected());

            checkUpdatesBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    betaVersionsBox.setEnabled(checkUpdatesBox.isSelected());
                }
            });
        }

        speedupBlastBox.setSelected(settings.isSpeedupBlast());

        betaVersionsBox.setOpaque(false);
        checkUpdatesBox.setOpaque(false);
        speedupBlastBox.setOpaque(false);

        GButton checkUpdatesButton = new GButton(new CheckForUpdatesAction(this, "Check for updates now"));

        optionsPanel.addComponent(checkUpdatesBox, false);
        optionsPanel.addComponent(betaVersionsBox, false);
        optionsPanel.addComponent(checkUpdatesButton, false);

        // Usage tracking is read from, and written back to, UsageTrackingSettings directly, not
        // through ProxySettings.
        usageTrackingBox.setSelected(UsageTrackingSettings.isUsageTrackingEnabled());
        usageTrackingBox.setToolTipText(UsageTrackingSettings.getOptInTooltip(true));
        optionsPanel.addComponent(usageTrackingBox, false);

        // A value of -1 marks the current max memory as unknown. The block after the memory layout
        // then leaves the field empty and disabled.
        int currentMemory = -1;
        try {
            currentMemory = MaxMemoryChanger.readMaxMemory();
        } catch (MaxMemoryChanger.MaxMemoryReadException e) {
            // no problem, we'll just have to do without putting the max memory into the field
            Logs.warning("Unable to determine max memory: " + e);
        }

        maxMemoryField = new GTextField();
        maxMemoryField.setDocument(IntegerDocumentFactory.create());
        maxMemoryField.setColumns(8);
        GLabel megabytesLabel = new GLabel(" MB", false);
        ActionListener actionListener = null;

        // There are three layouts. Radios plus a field appear when automatic memory is supported
        // and a max heap option is set. No memory row appears when automatic memory is supported
        // but no option is set, and that case is only logged. A plain label, field and MB suffix
        // appear when automatic memory is not supported.
        if (GeneiousUtilities.supportsAutomaticMaxMemory()) {
            if (VmOptionsUtils.isMaxHeapSet()) {
                memoryButtonGroup = new ButtonGroup();
                Box radioPanel = new Box(BoxLayout.Y_AXIS);

                defaultMemoryRadio = new JRadioButton(AUTO_MEMORY_LABEL);
                defaultMemoryRadio.setOpaque(false);
                customMemoryRadio = new JRadioButton(MAX_MEMORY_LABEL);
                customMemoryRadio.setOpaque(false);

                List<JRadioButton> radioButtons = Arrays.asList(defaultMemoryRadio, customMemoryRadio);

                Box firstRadio = new Box(BoxLayout.X_AXIS);
                firstRadio.add(defaultMemoryRadio);
                firstRadio.add(Box.createHorizontalGlue());
                radioPanel.add(firstRadio);

                Box secondRadio = new Box(BoxLayout.X_AXIS);
                secondRadio.add(customMemoryRadio);
                secondRadio.add(maxMemoryField);
                secondRadio.add(megabytesLabel);
                radioPanel.add(secondRadio);
                optionsPanel.addComponent(radioPanel, false);

                memoryButtonGroup.add(defaultMemoryRadio);
                memoryButtonGroup.add(customMemoryRadio);

                defaultMemoryRadio.setToolTipText(AUTO_MEMORY_TOOLTIP);
                customMemoryRadio.setToolTipText(MAX_MEMORY_TOOLTIP);

                // Any read or parse failure leaves maxMemoryArgument null. That is only logged and
                // ends up selecting the custom radio.
                Integer maxMemoryArgument = null;
                String exceptionMessage = null;
                try{
                    maxMemoryArgument = VmOptionsUtils.readOptionValue(VmOptionsUtils.maxHeapOption);
                }catch(IOException | VmOptionsFileWasMalformedException | VmOptionsUtils.VmOptionWasMalformedException ex){
                    exceptionMessage = ex.getMessage();
                }
                if(exceptionMessage != null){
                    Logs.warning("Could not determine max memory: " + exceptionMessage);
                }
                // A max heap value of 0 means automatic sizing. For example, an option value of 0
                // selects the automatic radio, while 4096 or an unreadable value selects custom.
                boolean isUsingAutoMemoryUsage = maxMemoryArgument != null && maxMemoryArgument == 0;

                // When the current max memory reads as 0, meaning automatic, the field shows the
                // largest safe value instead, if one is known. For example, a reading of 0 with a
                // safe value of 6144 puts 6144 in the field.
                int possibleMemory = VmMemoryOptions.getLargestSafeMemory();
                if(possibleMemory > 0 && currentMemory == 0) {
                    currentMemory = possibleMemory;
                }
                memoryButtonGroup.setSelected((isUsingAutoMemoryUsage ? defaultMemoryRadio : customMemoryRadio).getModel(), true);

                // Both radios can only be changed when the max heap option lives in the VM options
                // file.
                boolean changeable = VmOptionsUtils.isMaxHeapInFile();

                for (JRadioButton radioButton : radioButtons) {
                    radioButton.setEnabled(changeable);
                }
                
                // Each radio gets its own identical listener. The variable keeps the last one, so
                // loadSettings can replay it once after all state is set.
                for (JRadioButton radioButton : radioButtons) {
                    actionListener = new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            boolean isEnabled = !defaultMemoryRadio.isSelected();
                            maxMemoryField.setEnabled(isEnabled);
                        }
                    };
                    radioButton.addActionListener(actionListener);
                }
            } else {
                Logs.severe("Failed to read any vm arguments from standard location");
            }
        } else {
            Box customBox = new Box(BoxLayout.X_AXIS);
            customBox.add(new GLabel(MAX_MEMORY_LABEL));
            customBox.add(maxMemoryField);
            customBox.add(megabytesLabel);
            customBox.setToolTipText(MAX_MEMORY_TOOLTIP);
            optionsPanel.addComponent(customBox, false);
        }

        // The field is disabled by default. It is enabled only when the current memory is known, a
        // max heap is set and that setting is in the file.
        maxMemoryField.setEnabled(false);
        if (currentMemory != -1 && VmOptionsUtils.isMaxHeapSet()) {
            // The caret listener compares against this snapshot, so typing the original value back
            // clears memoryChanged. For example, changing "4096" to "8192" raises the warning, and
            // returning to "4096" removes it.
            final String initialText = currentMemory + "";
            maxMemoryField.setText(currentMemory + "");
            maxMemoryField.setEnabled(VmOptionsUtils.isMaxHeapInFile());
            maxMemoryField.addCaretListener(new CaretListener() {
                @Override
                public void caretUpdate(CaretEvent e) {
                    memoryChanged = !initialText.equals(maxMemoryField.getText());
                    updateRestartWarning();
                }
            });
        }
        // Replays the radio listener with a null event so the field's enabled state matches the
        // selected radio. In the radio layout this overrides the enabled state chosen just above.
        if(actionListener != null) {
            actionListener.actionPerformed(null);
        }
        Action advancedAction = new AbstractAction("Advanced...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The editor is kept so that requiresRestart can ask it whether its changes need a
                // restart.
                preferencesEditor = PreferencesEditor.showPreferencesEditorDialog();
            }
        };
    
        GButton advancedButton = new GButton(advancedAction);
        optionsPanel.addComponent(advancedButton, false);

        optionsPanel.addDividerWithLabel("Connection settings");
        optionsPanel.addComponent(connectionTypeCombo, false);

        // The config file field is filled from the stored non-proxy-hosts value.
        // applyProxySettings writes the auto config location back into that same setting.
        proxyHostField = new GTextField(settings.getProxyHost(), 25);
        proxyPortField = new GTextField();
        configFileField = new GTextField(settings.getNonProxyHosts(), 25);

        optionsPanel.addComponentWithLabel("Proxy host:", proxyHostField, false);
        optionsPanel.addComponentWithLabel("Proxy port:", proxyPortField, false);
        // Pinning the minimum size to the preferred size stops the layout from shrinking these
        // fields below their column width.
        proxyHostField.setMinimumSize(proxyHostField.getPreferredSize());

        optionsPanel.addComponentWithLabel("Config file location:", configFileField, false);
        configFileField.setMinimumSize(configFileField.getPreferredSize());

            JButton proxyHelpButton = new JButton(new AbstractAction("Proxy Help...") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Dialogs.showMessageDialog("If " + Geneious.getName() + " is not able to detect your proxy settings" +
                            " automatically (by default) then they must be set manually.\n\n" +
                            "To do this, open your default browser (eg. Internet Explorer or Safari) and go to the connection settings:" +
                        "\n\nIn Internet Explorer these are under Tools -> Internet Options -> Connections -> Lan Settings..." +
                        "\nIn Safari, Preferences -> Advanced -> Proxies(Change Settings...)." +
                        "\nIn Firefox, Tools -> Options -> Connection Settings." +
                            "\n\nIf a proxy server or an automatic configuration script are specified here then they" +
                                " must be put into the Geneious preferences also." +
                            " If the proxy server you wish to access requires a username and password" +
                        " then you can specify these using the \"Proxy Password...\" button.", "Proxy Help", getComponent(), Dialogs.DialogIcon.INFORMATION);
                }
            });
            proxyHelpButton.setOpaque(false);

            Action proxyPasswordAction = new AbstractAction("Proxy Password...") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ProxyUtilities.showProxyAuthenticationDialog();
                }
            };

            // Kept in a field so updateProxyControls can enable the password button only for proxy
            // connection types.
            proxyPasswordButton = new GButton(proxyPasswordAction);
            GPanel buttonPanel = new GPanel(new BorderLayout(5, 0));
            buttonPanel.add(proxyPasswordButton, "West");
            buttonPanel.add(proxyHelpButton, "East");
            optionsPanel.addComponent(buttonPanel, false);

        // The loaded host and port are recorded as the baseline that later changes are checked
        // against.
        proxyPortField.setText(settings.getProxyPort());
        proxyPort = settings.getProxyPort();
        proxyHost = settings.getProxyHost();

        proxyPortField.setColumns(4);
        proxyPortField.setMinimumSize(proxyPortField.getPreferredSize());

        // Sets the initial enabled states. With shouldUpdatePort false, only the rule that clears
        // a 1080 port with an empty host can alter the port here.
        updateProxyControls(settings.getAutoConfigFile(), false);

        restartWarningLabel.setHorizontalAlignment(JLabel.CENTER);
        optionsPanel.addSpanningComponent(restartWarningLabel);

        // The listener is attached last so that none of the setup above, including the initial
        // combo selection, triggers proxy updates or warnings.
        addConnectionTypeListener();
    }

    /**
     * Each load creates a new combo, so the combo only ever carries this one listener.
     */
    private void addConnectionTypeListener() {
        connectionTypeCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent ie) {
                // A selection change fires one DESELECTED event and one SELECTED event. Acting
                // only on SELECTED handles each change once, using the new item.
                if (ie.getStateChange() == ItemEvent.SELECTED) {
                    updateProxyControls(ie.getItem().toString(), true);
                    updateRestartWarning();
                }
            }
        });
    }

    private void updateRestartWarning() {
        // The warning shows when browser settings (index 1) are chosen but were not in effect at
        // the last load or save, or when the memory text changed. Switching away from browser
        // settings does not show it.
        if ((!browserSettingsUsed && connectionTypeCombo.getSelectedIndex() == 1) || memoryChanged) {
            restartWarningLabel.setText(ProductName.getProductName() + " must be restarted for changes to take effect!");
        } else {
            restartWarningLabel.setText(" ");
        }
    }

    /**
     * Sets the enabled state of the proxy controls for the given connection label.
     * shouldUpdatePort is true only for changes the user makes in the combo.
     */
    private void updateProxyControls(String item, boolean shouldUpdatePort) {
        // Only these proxy labels enable the host, port and password controls.
        final boolean proxySelected = item.equals("Use Proxy Server - Autodetect Type") || item.equals("Use HTTP Proxy Server") || item.equals("Use SOCKS Proxy Server");
        proxyHostField.setEnabled(proxySelected);
        proxyPortField.setEnabled(proxySelected);
        proxyPasswordButton.setEnabled(proxySelected);

        final String port = proxyPortField.getText();
        
        // Swaps in each type's usual port only when the field is empty or holds the other type's
        // port. For example, choosing HTTP with port 1080 gives 8080, and choosing SOCKS with 8080
        // gives 1080. A custom port such as 3128 is kept.
        if(shouldUpdatePort && proxySelected) {
            if(item.equals("Use HTTP Proxy Server") && (port.equals("") || port.equals("1080"))) {
                proxyPortField.setText("8080");
            } else if(item.equals("Use SOCKS Proxy Server") && (port.equals("") || port.equals("8080"))) {
                proxyPortField.setText("1080");
            }
        } else if(shouldUpdatePort && port.equals("8080") || port.equals("1080") && proxyHostField.getText().equals("")) {
            proxyPortField.setText("");
        }
        
        // The config file location is only editable for the auto config connection type.
        configFileField.setEnabled(item.equals("Use auto config file"));
    }

    private boolean isAutoMemorySelected() {
        // Returns false when the radios were never created, so callers then use the typed custom
        // value.
        return defaultMemoryRadio != null && defaultMemoryRadio.isSelected();
    }

    @Override
    public boolean isValid() {

        // The cast requires this panel to be shown inside a JDialog. That dialog parents every
        // message that follows.
        JDialog prefsDialog = (JDialog)optionsPanel.getRootPane().getParent();
        String maxMemoryText = maxMemoryField.getText();
        // An empty memory field skips memory handling entirely. readMaxMemory acts as a probe: if
        // it fails, validation is skipped with a warning. Choosing the automatic radio sends 0
        // instead of the typed value.
        if(maxMemoryText.length()!=0) {
            try {
                MaxMemoryChanger.readMaxMemory();
                if(!validateMaxMemory(prefsDialog, isAutoMemorySelected() ? 0 : Integer.parseInt(maxMemoryText), isAutoMemorySelected())) return false;
            } catch (MaxMemoryChanger.MaxMemoryReadException e) {
                Logs.warning("Unable to check max memory: " + e);
            }
        }

        // Two independent loads are made. The original stays untouched for the change
        // notification, while the new copy is modified by the steps that follow.
        ProxySettings originalSettings = ProxyPreferences.loadProxySettings();
        ProxySettings newSettings = ProxyPreferences.loadProxySettings();

        // A proxy problem stops here, before anything proxy-related is saved. Any max memory
        // change was already written by validateMaxMemory.
        if (!applyProxySettings(prefsDialog, newSettings)) {
            return false;
        }

        if (!ProductName.isBeta()) {
            newSettings.setCheckForBetaVersions(betaVersionsBox.isSelected() && betaVersionsBox.isEnabled());
            newSettings.setCheckForUpdates(checkUpdatesBox.isSelected());
        }

        UsageTrackingSettings.setUsageTrackingEnabled(usageTrackingBox.isSelected());

        newSettings.setSpeedupBlast(speedupBlastBox.isSelected());
        // The proxy user and password are copied from whatever ProxyUtilities currently holds, as
        // set through the Proxy Password dialog.
        newSettings.setProxyUser(ProxyUtilities.getProxyUser());
        newSettings.setProxyPassword(ProxyUtilities.getProxyPassword());

        // Updating this flag makes the next restart-warning check compare against the choice that
        // is about to be saved.
        browserSettingsUsed = connectionTypeCombo.getSelectedIndex() == 1;

        // Listeners are only notified of the old and new settings when the save succeeded.
        final boolean saved = ProxyPreferences.save(newSettings, prefsDialog);
        if(saved) {
            ProxyPreferences.notifyChanged(originalSettings, newSettings);
        }

        // The data directory is handled last. If it is rejected, isValid returns false even though
        // the proxy and update settings were already saved.
        if (!saveDataDirectory(prefsDialog, dataLocationPanel.getText(), false)) {
            return false;
        }
        
        return saved;
    }
    
    /**
     * Checks that the specified directory is writable. If it is not writable, an error dialog will be shown and the
     * method will return false.
     *
     * @param parent the parent dialog
     * @param directory the directory to check
     * @return true if the directory is writable
     */
    private static boolean checkWritable(JDialog parent, File directory) {
        if(!directory.canWrite()) {
            String exampleFolder;
            // The platform only decides which example folder is suggested in the error message.
            switch(Utils.getPlatform()) {
                case Windows:
                    exampleFolder = "My Documents";
                    break;
                case MacOS:
                    exampleFolder = "Users/[Your Name]";
                    break;
                case Linux:
                    exampleFolder = "~/." + ProductName.getDataFolderName();
                    break;
                default:
                    exampleFolder = "a subdirectory of your home directory";
            }
            Dialogs.showMessageDialog("The specified data storage location doesn't have write access.\n" +
                    "Please choose a location that does (e.g. " + exampleFolder + ")).", "Invalid Directory", parent, Dialogs.DialogIcon.ERROR);
            return false;

        }
        return true;   
    }

    /**
     * Returns a sentence fragment that follows "Hosting your data ...". A null description gives
     * the generic network-drive text. useOpenTag inserts an HTML line break before the rest of the
     * sentence.
     */
    public static String getSyncWarning(String folderTypeDescription, boolean useOpenTag) {
        if(folderTypeDescription == null) {
            return "can lead to very poor performance and/or occasional data loss.";
        }
        return "can lead to data loss and/or cause " + Geneious.getName() + " to crash when " + folderTypeDescription + (useOpenTag ? "<br>" : "") + " only partially synchronizes data before Geneious is used from another location.";
    }

    public static boolean saveDataDirectory(JDialog parent, String newDataDirectory, boolean silent) {
        // The path is trimmed so that stray spaces from the text field do not become part of the
        // folder name.
        return saveDataDirectory(parent, new File(newDataDirectory.trim()), silent);
    }

    /**
     * OK_ExistingDatabase means the folder already holds data to switch to. OK_NewDatabase means
     * it is missing or empty and will receive data. NotOK means a dialog has already explained the
     * rejection.
     */
    public static enum DataDirectoryAcceptability {
        OK_NewDatabase,
        OK_ExistingDatabase,
        NotOK
    }

    /**
     * Runs the checks in order and returns at the first failure, after showing its dialog. Only a
     * folder that passes every check returns one of the OK values.
     */
    public static DataDirectoryAcceptability checkDataDirectory(JDialog parent, File directory) {
        // When a dataLocation system property is present, only the folder it names, compared by
        // canonical path, is accepted.
        if(System.getProperty("dataLocation", null) != null) {
            try {
                if(!new File(System.getProperty("dataLocation", null)).getCanonicalPath().equals(directory.getCanonicalPath())) {
                    Dialogs.showMessageDialog("Data location cannot be changed because it has been set by a command line parameter. (Only happens in development version)");
                    return DataDirectoryAcceptability.NotOK;
                }
            } catch (IOException e) {
                Dialogs.showMessageDialog("Error accessing the specified data location (" + e.getMessage() + ")");
                return DataDirectoryAcceptability.NotOK;
            }
        }

        // if the directory is relative and begins with the user.dir, then the data directory is only specified
        // relative to the installation, and that's not what we want...
        if (directory.getAbsolutePath().startsWith(System.getProperty("user.dir")) && !directory.getAbsolutePath().equals(directory.getPath())) {
            Dialogs.showMessageDialog("Please fully specify the data location.", "Ambiguous Location", parent, Dialogs.DialogIcon.INFORMATION);
            return DataDirectoryAcceptability.NotOK;
        }

        // Walks up every ancestor. A missing folder whose parent is a mount point means the drive
        // is not connected. For example, with /Volumes/Ext/data, a missing /Volumes/Ext is caught
        // when dir is /Volumes/Ext.
        File dir = directory;
        while(dir != null) {
            File parentDir = dir.getParentFile();
            if(!FileUtilities.exists(dir) && parentDir != null && isMountPoint(parentDir)) {
                Dialogs.showMessageDialog("The specified drive ("+dir+") is not connected. Please either " +
                        "connect it and try again or choose a different directory.");
                return DataDirectoryAcceptability.NotOK;
            }
            dir = parentDir;
        }

        // Rejects a filesystem root, a mount point itself, or a folder directly under one. For
        // example, /Volumes/Ext is refused, but /Volumes/Ext/data is accepted.
        File parent2 = directory.getParentFile();
        if(parent2 == null || isMountPoint(parent2) || isMountPoint(directory)) {
            Dialogs.showMessageDialog("Data location cannot be the root folder of a hard drive. Please choose a different directory.");
            return DataDirectoryAcceptability.NotOK;
        }

        // check that the directory is not contained within an existing data directory
        while(parent2 != null) {
            if(FileUtilities.exists(parent2)&& DataLocation.isDataDirectory(parent2)) {
                Dialogs.showMessageDialog("<html><b>The specified data location is within an existing data location.</b><br><br>" +
                        "Choose a different data location which is not inside another one.</html>");
                return DataDirectoryAcceptability.NotOK;
            }
            parent2 = parent2.getParentFile();
        }

        // Network drives and synced folders are not refused outright. The user is warned and must
        // choose to continue.
        boolean isNetworkLocation = FileUtils.isNetworkLocation(directory);
        String directoryTypeDescription = FileUtils.getSyncFolderType(directory);

        if (isNetworkLocation || directoryTypeDescription != null) {
            final String directoryType;
            final String spanOne;
            final String span2;
            if (isNetworkLocation) {
                spanOne = "on a";
                directoryType = "network drive";
                span2 = getSyncWarning(null, false);
            } else {
                spanOne = "in a";
                directoryType = directoryTypeDescription + " folder";
                span2 = getSyncWarning(directoryTypeDescription, false);
            }
            // %1$s and %2$s are each used twice, and the sync warning is spliced in as plain text
            // between them.
            String message = String.format("<html><b>The new location looks like it might be %1$s %2$s.</b><br><br>" +
                    "Hosting your data %1$s %2$s " + span2 + "<br><br>" +
                    "We strongly recommend hosting your data on a local drive and using the built in Geneious backup feature to regularly backup your data " +
                    "to the %2$s instead.<br><br>" +
                    "If you want to directly store data in a central location and optionally share it " +
                    "with other people, you can use <b>Geneious Cloud</b> or set up a <b>Shared Database</b>. Please see the Geneious Prime" +
                    " manual for information.</html>", spanOne, directoryType);
            // Cancel is the default button. Only a "Cancel" result rejects the folder.
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{"Continue", "Cancel"}, "Data Location", parent, Dialogs.DialogIcon.WARNING);
            dialogOptions.setDefaultButton("Cancel");
            if (Dialogs.showDialog(dialogOptions, message).equals("Cancel")) {
                return DataDirectoryAcceptability.NotOK;
            }
        }

        // An existing path must be a directory that is either empty or already a data directory.
        if (FileUtilities.exists(directory)) {
            if (!directory.isDirectory()) {
                Dialogs.showMessageDialog("The specified data storage location is not a directory. Please select a directory or a new location.", "Invalid Directory", parent, Dialogs.DialogIcon.ERROR);
                return DataDirectoryAcceptability.NotOK;
            }

            boolean isDatabase = DataLocation.isDataDirectory(directory);
            // No system-file filter is applied here, so a folder containing only hidden system
            // files counts as non-empty. It is then rejected unless it is a data directory.
            File[] directoryContents = directory.listFiles(); // even with no filter to ignore system stuff
            if (directoryContents == null) {
                Dialogs.showMessageDialog("<html><b>Cannot access data directory</b><br><br>The chosen data directory cannot be accessed. The drive may not be connected: " + directory + "</html>");
                return DataDirectoryAcceptability.NotOK;
            }
            boolean isEmpty = directoryContents.length == 0;

            if (!isDatabase && !isEmpty) {
                Dialogs.showMessageDialog("The specified data location must be empty or\nbe an existing Geneious data directory.", "Invalid Directory", parent, Dialogs.DialogIcon.ERROR);
                return DataDirectoryAcceptability.NotOK;
            }

            // A non-empty folder reaching this point is a data directory, so the caller switches
            // to it rather than copying into it.
            if(!isEmpty) {
                // we're loading from an existing directory
                return DataDirectoryAcceptability.OK_ExistingDatabase;
            }

            // the new directory is empty - make sure it is writable
            if(!checkWritable(parent, directory)) {
                return DataDirectoryAcceptability.NotOK;
            }
        }

        // A path that does not exist yet is accepted without a write check. saveDataDirectory
        // checks writability after creating it.
        return DataDirectoryAcceptability.OK_NewDatabase;
    }

    private static boolean isMountPoint(File dir) {
        // Only the exact paths /Volumes and /media count as mount points.
        String path = dir.getPath();
        return path.equals("/Volumes") || path.equals("/media");
    }

    /**
     * @param parent the parent component for dialogs. May be null.
     * @param newDataDirectory location of the data directory
     * @param silent true to change the location without asking the user
     * @return true if the data location is unchanged or was changed successfully
     */
    public static boolean saveDataDirectory(JDialog parent, File newDataDirectory, boolean silent) {

        // Must run on the event thread because it shows dialogs and, through changeDataLocation, a
        // modal delay dialog.
        Utils.assertEventDispatchThread();
        final File oldDirectory = DataLocation.getDataDirectory();
        DataMoveStrategy strategy = null;

 
        // Starts from an absolute-path comparison, which the canonical comparison can override to
        // unchanged. For example, /a/b/../c and /a/c differ as absolute paths but are the same
        // canonically. If canonicalisation fails, the absolute result stands.
        boolean changed = !newDataDirectory.getAbsolutePath().equals(oldDirectory.getAbsolutePath());
        try {
            if (newDataDirectory.getCanonicalPath().equals(oldDirectory.getCanonicalPath())) {
                changed = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Logs.info("saveDataDirectory changed=" + changed + " old='" + oldDirectory +"' new='"+ newDataDirectory +"' silent=" + silent);

        // An unchanged location returns true without touching anything.
        if (changed) {
            DataDirectoryAcceptability acceptability = checkDataDirectory(parent, newDataDirectory);
            if (acceptability == DataDirectoryAcceptability.NotOK) {
                return false;
            }
            // An existing data folder needs no strategy choice. A silent call switches to it at
            // once, and otherwise the user must confirm first.
            if (acceptability == DataDirectoryAcceptability.OK_ExistingDatabase) {
                if (silent || Dialogs.showOkCancelDialog("The specified directory already contains " + ProductName.getProductName() + " data. The data and preferences will be loaded. " +
                        "However, some preferences (such as window sizes) will not take effect unless you restart " + ProductName.getProductName() + ".", "Data Already Exists", parent)) {
                    strategy = DataMoveStrategy.switchToPreExistingData;
                } else {
                    return false;
                }
            }

            boolean createdNewDirectory = false;

            // A null strategy means the target is missing or empty and the current data has to go
            // somewhere.
            if (strategy == null) {  //strategy will not be null if we know if we are loading other data into Geneious and so we don't need to ask user for a strategy

            	// Silent changes always move the current data.
            	if(silent) {
                    strategy = DataMoveStrategy.moveCurrentData;
                }
                else {
                    Options copyOptions = new Options(GeneralPreferencePane.class);
                    copyOptions.addLabel("<html>The new location you have chosen doesn't contain any " +
                            ProductName.getProductName() + " data.<br>What would you like to do?</html>");

                    Options.OptionValue createEmpty = new Options.OptionValue("clearDatabase",
                            "Create an empty database at the new location",
                            "Create a new, empty data location - leaving the current data location as it is.");
                    Options.OptionValue copyDatabase = new Options.OptionValue("copyDatabase",
                            "Copy my documents to the new location",
                            "Create a copy of the current data at the new location - essentially leaving a backup");
                    Options.OptionValue moveDatabase = new Options.OptionValue("moveDatabase",
                            "Move my documents to the new location",
                            "Move all current data to the new location");

                    // Copy is the default, and it leaves the old location intact as a backup.
                    Options.RadioOption<Options.OptionValue> copyOption = copyOptions.addRadioOption("databaseAction", "", new Options.OptionValue[]{copyDatabase, moveDatabase, createEmpty}, copyDatabase, Options.Alignment.VERTICAL_ALIGN);

                    JPanel copyOptionsPanel = copyOptions.getPanel();

                    Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Copy Old Data?", parent, Dialogs.DialogIcon.QUESTION);
                    Dialogs.DialogAction confirmAction = (Dialogs.DialogAction) Dialogs.showDialog(dialogOptions, copyOptionsPanel);
                    // Cancelling here leaves everything unchanged and makes the caller report
                    // failure.
                    if (confirmAction.equals(Dialogs.CANCEL)) {
                        return false;
                    }

                    if (copyOption.getValue().equals(createEmpty)) {
                        strategy = DataMoveStrategy.createEmptyData;
                    } else if (copyOption.getValue().equals(moveDatabase)) {
                        strategy = DataMoveStrategy.moveCurrentData;
                    } else {
                        strategy = DataMoveStrategy.copyCurrentData;
                    }
                }
                // A missing target is created first, because changeDataLocation requires an
                // existing directory. An empty-data choice also initialises it, and then
                // writability is checked.
                if (!FileUtilities.exists(newDataDirectory)) {
                    if (!createDirectory(parent, newDataDirectory)) {
                        return false;
                    }
                    createdNewDirectory = true;

                    if (strategy == DataMoveStrategy.createEmptyData) {
                        if (!DataLocation.initializeDataDirectory(newDataDirectory)) {
                            return false;
                        }
                    }
                    
                    if(!checkWritable(parent, newDataDirectory)) {
                        return false;
                    }
                }

            }

            // If the change fails, a directory created just above is scheduled for deletion. An
            // existing directory is left in place.
            if (!changeDataLocation(parent, newDataDirectory, strategy)) {
                // there was a problem, don't change directories
                if (createdNewDirectory) {
                    FileUtilities.deleteFileOrDirectory(newDataDirectory, FileUtilities.RetryPolicy.Later);
                }
                return false;
            }
        }
        return true;
    }

    public static boolean createDirectory(JDialog parent, File newDataDirectory) {
        // mkdirs also returns false when the path already exists. Callers here only call this for
        // missing paths.
        if (!newDataDirectory.mkdirs()) {
            Dialogs.showMessageDialog("Failed to create directory " + newDataDirectory + ".\n\nCheck that the destination is not full, that you have write access, and that you specified the correct location.",
                    "Failed to Create",
                    parent, Dialogs.DialogIcon.ERROR);
            return false;
        }
        return true;
    }

    /**
     * switchToPreExistingData adopts a folder that already holds data. copyCurrentData and
     * moveCurrentData carry the old data over. createEmptyData only carries over
     * user_preferences.xml.
     */
    private enum DataMoveStrategy {
        switchToPreExistingData,
        copyCurrentData,
        moveCurrentData,
        createEmptyData
    }

    /**
     * Hands doDataCopy to the main frame's tryShutdown, which runs it on a worker thread. The
     * calling event thread blocks on the modal delay dialog until the worker hides it, and then
     * returns the worker's result.
     */
    private static boolean changeDataLocation(final JDialog parent, final File newDataDirectory, final DataMoveStrategy strategy) {
        final AtomicBoolean success = new AtomicBoolean(true);
        // Without a parent dialog, the main frame owns the delay dialog.
        final DelayDialog delayDialog = parent != null ? new DelayDialog(parent, "Changing data location...") : new DelayDialog(GuiUtilities.getMainFrame(), "Changing data location...");
        final File oldDirectory = DataLocation.getDataDirectory();
        Logs.info("doDataLocationChange from " + oldDirectory + " to " + newDataDirectory + " strategy=" + strategy);

        // The target must already exist as a directory. saveDataDirectory creates it before
        // calling when it is missing.
        if (!newDataDirectory.isDirectory() || !FileUtilities.exists(newDataDirectory)) {
            throw new IllegalArgumentException("newDataDirectory must exist and be a directory");
        }

        // tryShutdown may fill this in. The worker checks it first and stops with the message if
        // it is set.
        final AtomicReference<String> errorMessage = new AtomicReference<String>();

        Runnable doDataCopy = new Runnable() {

            public void run() {
                Utils.assertNotEventDispatchThread();

                // Polls every 50 ms until the dialog is showing. This way the hide queued in the
                // finally block cannot run before the caller shows the dialog, which would leave
                // the caller blocked.
                while (!delayDialog.isVisible()) {
                    ThreadUtilities.sleep(50);
                }

                // Holding the plugin manager class lock keeps other code that synchronises on it
                // out while the data is moved.
                synchronized (PluginManager.getPluginManagerClass()) {
                    try {
                        //copy current data to the new database directory if requested to do so
                        if(errorMessage.get() != null) {
                            // there was an error in the shutdown routine.
                            success.set(false);
                            // A shutdown error ends the worker before any file is touched. The
                            // finally block still hides the dialog and restarts.
                            Dialogs.showMessageDialog(errorMessage.get(), "Could not Move Data Directory");

                            return;
                        }

                        File newUserPrefs = new File(newDataDirectory, "user_preferences.xml");
                        File newDirLockFile = new File(newDataDirectory, "application.lock");
                        File currentUserPrefs = new File(oldDirectory, "user_preferences.xml");

                        // the #flush method throws an exception if the store is not available yet.
                        try{
                            // Writes pending Java preference changes to their backing store before
                            // data is copied or moved. A failure is only printed.
                            Preferences.userRoot().flush();
                        }catch(BackingStoreException bse){
                            // we simply have to suppress this.
                            bse.printStackTrace();
                        }
                        

                        // OS system files are filtered out, so they do not make the target look
                        // non-empty. A null result means the directory could not be read.
                        File[] filesInNewDataDirectory = newDataDirectory.listFiles(new FilenameFilter() {
                            public boolean accept(File dir, String name) {
                                return !SystemUtilities.isSystemFileWhichShouldBeIgnored(name);
                            }
                        });
                        if (filesInNewDataDirectory == null) {
                            success.set(false);
                            Dialogs.showMessageDialog("An error occurred writing to the new data directory.", "Copy failed", parent, Dialogs.DialogIcon.ERROR);
                            return;
                        }

                        // Copying or moving needs an empty target and an old folder that still
                        // exists. If the old folder is gone, only the lock switch below runs.
                        if ((strategy == DataMoveStrategy.copyCurrentData || strategy == DataMoveStrategy.moveCurrentData) && FileUtilities.exists(oldDirectory)) {

                            if (filesInNewDataDirectory.length > 0) {
                                //this should not happen it is a programming mistake
                                throw new IllegalArgumentException("copyData is not allowed if newDataDirectory is not empty");
                            }

                            try {
                                // The old folder's lock is released before its contents are
                                // renamed or copied.
                                DataDirectoryLock.releaseLock();
                                if (strategy == DataMoveStrategy.moveCurrentData) {
                                    // Deleting the empty target lets the old folder be renamed
                                    // into its place. A failed rename falls back to copy then
                                    // delete.
                                    newDataDirectory.delete();
                                    if (!oldDirectory.renameTo(newDataDirectory)) {
                                        Logs.warning("Can't rename '" + oldDirectory + "' to '" + newDataDirectory + "'. Doing copy and delete instead...");
                                        // The old folder's size is measured before and after the
                                        // copy to catch anything writing to it meanwhile. For
                                        // example, 10,000 bytes before and 10,240 after is logged,
                                        // and it throws unless this is a release build.
                                        long sizeBeforeCopy = FileUtilities.getFileOrFolderSize(oldDirectory, ProgressListener.EMPTY);
                                        FileUtilities.copyDirectory(oldDirectory, newDataDirectory, false, ProgressListener.EMPTY);
                                        long sizeAfterCopy = FileUtilities.getFileOrFolderSize(oldDirectory, ProgressListener.EMPTY);
                                        if (sizeBeforeCopy != sizeAfterCopy) {
                                            String message = String.format("Nothing should be modifying data location while it is being copied. Size changed from %,d to %,d", sizeBeforeCopy, sizeAfterCopy);
                                            Logs.warning(message);
                                            if (!ProductName.isReleaseBuild()){
                                                throw new IllegalStateException(message);
                                            }
                                        }
                                        FileUtilities.deleteDirectory(oldDirectory, ProgressListener.EMPTY);
                                    }
                                } else {
                                    FileUtilities.copyDirectory(oldDirectory, newDataDirectory, false, ProgressListener.EMPTY);
                                }
                                // Any lock file copied from the old folder is removed so a fresh
                                // lock can be taken on the new location.
                                newDirLockFile.delete();    // we need to run this before we acquire a lock for new data location.
                            }catch(IOException e) {
                                success.set(false);
                                Dialogs.showMessageDialog("Failed to copy data to new location.", "Copy failed" ,parent, Dialogs.DialogIcon.ERROR);
                                return;
                            }
                        } else if(strategy == DataMoveStrategy.createEmptyData && FileUtilities.exists(oldDirectory)){
                            // For empty data, the target may hold at most the data marker file,
                            // which initializeDataDirectory may have written. Only the user
                            // preferences file is carried over.
                            if(filesInNewDataDirectory.length > 1 || (filesInNewDataDirectory.length == 1 && !filesInNewDataDirectory[0].equals(DataLocation.getDataMarkerFile(newDataDirectory)))) {
                                throw new IllegalArgumentException("copyPreferences is not allowed if newDataDirectory is not empty");
                            }

                            // copy our old preferences to the new location.
                            try {
                                // The Fail action stops the copy from overwriting a preferences
                                // file already in the target.
                                FileUtilities.copyFile(currentUserPrefs, newUserPrefs, FileUtilities.TargetExistsAction.Fail, ProgressListener.EMPTY);
                            } catch (IOException e) {
                                success.set(false);
                                String message = e.getMessage();
                                // An "access is denied" message from the copy is replaced with
                                // advice to pick a different location.
                                if(message.toLowerCase().contains("access is denied")) {
                                    message = "You don't have permission to save data in that location. Try choosing a different location.";
                                }
                                Dialogs.showMessageDialog("<html>You can't change your data location to " + newDataDirectory + "<br><br>Reason: " + message + "<html>");
                                return;
                            }
                        }
                        // now set the database directory to the new one
                        success.set(lockNewDataLocation(newDataDirectory, false, parent));

                        // The lock switch sets the final result. On success, empty data clears
                        // recently viewed items at once, while copied or moved data schedules a
                        // search clear.
                        if(success.get()) {
                            if(strategy == DataMoveStrategy.createEmptyData) {
                                GlobalSearchManager.clearRecentlyViewed();
                            } else {
                                GlobalSearchManager.scheduleSearchClear();
                            }
                        }

                    }finally {
                        // Runs on every exit path, including early returns. The dialog is hidden
                        // on the event thread, which releases the caller, and the main frame
                        // starts up again.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                delayDialog.setVisible(false);
                            }
                        });
                        ((ISeekFrame)GuiUtilities.getMainFrame()).startupAfterShutdown();
                    }

                }
            }
        };

        // tryShutdown runs doDataCopy. A false result returns before the delay dialog is shown, so
        // nothing blocks.
        boolean shutdownOK = ((ISeekFrame)GuiUtilities.getMainFrame()).tryShutdown(false, false, doDataCopy, errorMessage);
        if(!shutdownOK) {
            return false;
        }

        // Stays blocked until the worker's finally block hides the dialog.
        delayDialog.setVisible(true); // this blocks till the thread is done.

        return success.get();
    }


    /**
     * Moves the data directory preference and its lock to the new folder. If the lock cannot be
     * taken, it restores the old folder and returns false. With restartAfterShutdown false the
     * work runs directly. The only call in this class passes false, because changeDataLocation
     * already runs inside a shutdown.
     */
    private static boolean lockNewDataLocation(final File newDataDirectory, final boolean restartAfterShutdown, final Component parent) {
        final AtomicBoolean success = new AtomicBoolean(true);

        Runnable runWhenSaving = new Runnable() {
            public void run() {
                final File oldDir = DataLocation.getDataDirectory();
                // The old lock is released and the new folder recorded before the new one is
                // opened.
                DataDirectoryLock.releaseLock();             // release the lock to the old directory
                //set the preference
                DataLocation.setDataDirectory(newDataDirectory);

                try {
                    DataDirectoryLock.LockResult result = DataDirectoryLock.openDataDirectory(true);
                    if(result != DataDirectoryLock.LockResult.success) {
                        // A declined upgrade gets no error dialog, but it is still rolled back
                        // like any other failure.
                        if(result != DataDirectoryLock.LockResult.upgradeDeclined) {
                            Dialogs.showMessageDialog("Could not change database location.\n\n" + result.getMessage(), "Could Not Change Database Location", parent, Dialogs.DialogIcon.ERROR);
                        }
                        // If the old folder no longer exists, the data was moved and there is
                        // nothing to fall back to. The user can only quit, and the process exits.
                        if(!FileUtilities.exists(oldDir)) {
                            String errorMessage = "<html>Your Geneious data was moved (rather than copied) to a new location that cannot be used.<br>" +
                                        "<br>Unfortunately Geneious is unable to recover from this situation.<br>" +
                                        "<br>You need to quit " + Geneious.getName() + " and either<br><ul>" +
                                        "<li>Fix the problem that prevented Geneious from using your new location</li>" +
                                        "<li>Manually copy your data back to the original location</li>" +
                                        "<li>Start Geneious again and choose a new data storage location</li></ul></html>";
                            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{"Quit"}, "No Data in Original Location");
                            Dialogs.showDialog(dialogOptions, errorMessage);
                            System.exit(0);
                        }
                        // Rolls back to the old folder and takes its lock again. An already-held
                        // lock is accepted, and any other failure throws.
                        DataLocation.setDataDirectory(oldDir);
                        // try to re-acquire the lock to the old directory
                        DataDirectoryLock.LockResult lockResult = DataDirectoryLock.openDataDirectory(true);
                        if (lockResult != DataDirectoryLock.LockResult.alreadyLocked && lockResult != DataDirectoryLock.LockResult.success) {
                            throw new RuntimeException("Couldn't lock old data: " + lockResult.getMessage());
                        }
                        success.set(false);
                        return;
                    }
                } finally {
                    // The restart here happens only when this method started the shutdown itself.
                    if(restartAfterShutdown) {
                        ((ISeekFrame)GuiUtilities.getMainFrame()).startupAfterShutdown();
                    }
                }
            }
        };
        if(restartAfterShutdown) {
            if(!((ISeekFrame)GuiUtilities.getMainFrame()).tryShutdown(false, true, runWhenSaving, null)) {
                return false;
            }
        }
        else {
            runWhenSaving.run();
        }

        return success.get();
    }

    /**
     * Copies the connection choice into settings. It returns false after showing a dialog for a
     * failed auto config lookup, an invalid port or a failed VM option change. Only non-empty
     * host, port and non-proxy values overwrite the stored ones.
     */
    private boolean applyProxySettings(JDialog prefsDialog, ProxySettings settings) {
        String hostname2 = "";
        String newProxyPort = "";
        String nonProxyHosts = "";

        // Direct connection turns off auto-detection and clears non-proxy hosts, but keeps the
        // stored host and port.
        if (connectionTypeCombo.getSelectedItem().equals("Use direct connection")) {
            settings.setAutoDetect(false);
            settings.setNonProxyHosts("");
        }
        else if (connectionTypeCombo.getSelectedItem().equals("Use auto config file")) {
            String location = configFileField.getText();
            if (location.length() < 7 || !location.substring(0, 7).contains(":")) {
                // they haven't given protocol
                location = "http://" + location;
                configFileField.setText(location);
            }

            // The auto config file is read, and its proxy host and port replace the pane's
            // proxyHost and proxyPort fields. A null result or null type means failure.
            ProxyUtilities.ProxyEntry result = ProxyUtilities.readProxyFromPacFile(location, null);
            String type = null;
            if (result != null) {
                type = result.getType();
                proxyHost = result.getHost();
                proxyPort = result.getPort();
            }

            if (type == null) {
                Dialogs.showMessageDialog("Could not retrieve automatic configuration. Check your browser connection settings for correct settings.\n" +
                        "Note: this should be a .pac file on your local network.", "Failed to retrieve auto config", optionsPanel, Dialogs.DialogIcon.ERROR);
                return false;
            }
            Logs.fine("proxy found: " + hostname2 + ":" + newProxyPort);
            hostname2 = proxyHost;
            newProxyPort = "" + proxyPort;
            nonProxyHosts = configFileField.getText();
            proxyHostField.setText(hostname2);  // update the fields
            proxyPortField.setText(newProxyPort);
            // Reselecting the combo fires the item listener, which may rewrite the port field. The
            // port to save was already captured, and the saved connection type becomes HTTP or
            // SOCKS rather than auto config.
            connectionTypeCombo.setSelectedItem(type.equals(PROXY_TYPE) ? "Use HTTP Proxy Server" : "Use SOCKS Proxy Server");
            settings.setAutoDetect(true);
        }
        else if (!connectionTypeCombo.getSelectedItem().equals("Use browser connection settings")){
            // if browser connection settings then we don't want to change anything
            newProxyPort = proxyPortField.getText();
            // validatePort returns a non-null value when the port is rejected.
            if (Utils.validatePort(newProxyPort) != null) {
                Dialogs.showMessageDialog("The specified port is invalid. It must be a number between 0 and 9000", "Invalid Port", prefsDialog, Dialogs.DialogIcon.INFORMATION);
                return false;
            }

            hostname2 = proxyHostField.getText();
            // A changed host or port turns off auto-detection. An unchanged pair keeps the
            // settings an earlier auto config produced.
            if (!newProxyPort.equals(settings.getProxyPort()) || !hostname2.equals(settings.getProxyHost())) {  // respect whatever the auto config detection gives
                settings.setAutoDetect(false);
                settings.setNonProxyHosts("");
            }
        }

        String oldAutoConfigFile = settings.getAutoConfigFile();
        String newAutoConfigFile = (String) connectionTypeCombo.getSelectedItem();
        // The system-proxies VM option is only updated when the choice moves into or out of
        // browser settings. A non-null return is an error message.
        if(!oldAutoConfigFile.equals(newAutoConfigFile) &&
                (oldAutoConfigFile.equals("Use browser connection settings") ||
                newAutoConfigFile.equals("Use browser connection settings"))) {
            String errorString = "Could not set Use Browser Connection settings - ";
            String error = VmOptionsUtils.updateOption(VmOptionsUtils.useSystemProxiesOption);

            if(error != null) {
                // the VM option could not be changed
                Dialogs.showMessageDialog(errorString + error, "Could not change proxy settings", null, Dialogs.DialogIcon.WARNING);
                return false;
            }
        }

        settings.setAutoConfigFile(newAutoConfigFile);

        // Empty strings never overwrite stored values. Direct and browser connections therefore
        // keep the last host and port.
        if(!hostname2.equals("")) {
            settings.setProxyHost(hostname2);
        }
        if(!newProxyPort.equals("")) {
            settings.setProxyPort(newProxyPort);
        }
        if(!nonProxyHosts.equals("")) {
            settings.setNonProxyHosts(nonProxyHosts);
        }

        return true;
    }


    /**
     * @param prefsDialog the dialog to use as the parent for any error messages
     * @param maxMemory the requested max memory in MB
     * @param isAuto    True if the max memory should be set (and checked) automatically. ie if isAuto is true and maxMemory
     * is out of bounds (eg, the system has no more memory available) then it will still work
     * @return true if the user is OK with the max memory setting
     */
    static boolean validateMaxMemory(JDialog prefsDialog, int maxMemory, boolean isAuto) {
        try {
            // A value equal to the current max memory is accepted without any checks or writes.
            if (maxMemory == MaxMemoryChanger.readMaxMemory()) {
                return true;
            }

            // Values under 256 are refused, except 0 when isAuto is set. For example, (0, auto)
            // passes, (0, custom) fails and (200, auto) fails.
            if (maxMemory < 256 && (!isAuto || maxMemory != 0)) {
                Dialogs.showMessageDialog("The maximum memory value of " + maxMemory + "MB is too small. Please specify a value greater than 256MB",
                        "Invalid Maximum Memory", prefsDialog, Dialogs.DialogIcon.INFORMATION);
                return false;
            }

            // The user is warned about values too close to the installed RAM. Only a confirmed
            // value is written.
            if (!confirmMemorySetting(prefsDialog, maxMemory)) {
                return false;
            }

            // setMaxMemory returns null on success, or a message that is shown as the error.
            String result = MaxMemoryChanger.setMaxMemory(maxMemory);
            if(result != null) {
                Dialogs.showMessageDialog(result, "Failed to Set Maximum Memory", prefsDialog, Dialogs.DialogIcon.ERROR);
                return false;
            }
        }
        catch (NumberFormatException e) {
            Dialogs.showMessageDialog(maxMemory + " is not a valid number for Max memory setting", "Invalid Memory Value", prefsDialog, Dialogs.DialogIcon.INFORMATION);
            return false;
        }
        catch (MaxMemoryChanger.MaxMemoryReadException e) {
            // An unreadable current max memory is turned into an unchecked
            // IllegalArgumentException.
            throw new IllegalArgumentException("changing max memory is not supported due to error: " + e);
        }
        return true;
    }

    /**
     * This method returns if the memory setting is ok to have been set.
     */
    private static boolean confirmMemorySetting(JDialog parent, int total) {
        try {
            // Works out RAM in MB, then the RAM left over for other programs. For example, with
            // 8192 MB the recommended reserve is 2000 and the minimum is 500. A setting of 7900
            // leaves 292, so it is refused. A setting of 7000 leaves 1192 and asks the user. A
            // setting of 6000 passes.
            final int ramMb = (int) (Utils.getSystemMemory() / 1024 / 1024);
            // memory to leave for the system: a quarter of the RAM, at most 2000MB (recommended) or 500MB (minimum)
            final int warningLevel = Math.min(2000, (int)(ramMb * 0.25));
            final int warningLevel2 = Math.min(500, (int)(ramMb * 0.25));
            String message = null;
            boolean isAbsolute = true;
            String extra = "<br><br>We recommend a memory setting of " + StringUtilities.commaFormat(ramMb - warningLevel) + " MB or less for this computer. ";


            // With less than 2000 MB of RAM both reserves equal a quarter of it. For example, 1600
            // MB gives 400 for both, so the second suggestion is left out.
            if (warningLevel != warningLevel2) {
                extra += "You could go as high as " + StringUtilities.commaFormat(ramMb - warningLevel2) + " MB but it may cause very poor performance if you do.";
            }
            final String message3 = extra + "</html>";

            // Going above RAM, or leaving less than the minimum reserve, is refused outright.
            // Leaving less than the recommended reserve only asks the user to confirm.
            if (total > ramMb) {
                message = "<html><b>Max memory is greater than the amount of RAM (" +
                        StringUtilities.commaFormat(ramMb) + " MB) " + "in your computer.</b>" + message3;
            }
            else if (ramMb - total < warningLevel2) {
                message = "<html><b>Max memory doesn't leave enough for other programs.</b><br><br>Your max memory setting is close to the amount of RAM (" +
                        StringUtilities.commaFormat(ramMb) + " MB) " + "in your computer. " + message3;
            }
            else if (ramMb - total < warningLevel) {
                isAbsolute = false;
                message = "<html><b>Max memory doesn't leave much for other programs.</b><br><br>Your max memory setting is close to the amount of RAM (" +
                        StringUtilities.commaFormat(ramMb) + " MB) " + "in your computer. " + message3;
            }

            if (message != null) {
                String title = "High Memory Setting";
                if (isAbsolute) {
                    Dialogs.showMessageDialog(message, title, parent, Dialogs.DialogIcon.WARNING);
                    return false;
                }
                else {
                    if (!Dialogs.showContinueCancelDialog(message, title, parent, Dialogs.DialogIcon.WARNING)) {
                        return false;
                    }
                }
            }
        } catch (Utils.CantGetSystemMemoryException e) {
            // don't say anything
        }
        // If system memory cannot be read, the setting is accepted without any warning.
        return true;
    }

    @Override
    public boolean requiresRestart() {
        // A changed memory value always needs a restart. Otherwise the Advanced editor decides, if
        // it has been opened.
        if(memoryChanged) {
            return true;
        }
        if(preferencesEditor != null) {
            return preferencesEditor.requiresRestart();
        }
        return false;
    }
}
