/*
 * Builds and runs the "Plugins and Features" preference page as a single Swing options panel. It
 * lists downloadable and installed plugins, handles uninstalling, installing from a file, checking
 * for updates and update and announcement settings, and opens the feature-set and
 * experimental-feature dialogs. loadSettings clears and rebuilds the whole panel and creates the
 * plugin tables, so it must run before refreshInstalledPlugins or checkForUpdates, which read
 * those tables. The chosen values are written back only by savePlugins, which must be called off
 * the event thread, while isValid always throws. The pendingPlugins set is passed to every table's
 * download of available plugin information.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.state.CoreState;
import com.nordedex.geneious.common.properties.ApplicationProperties;
import com.nordedex.geneious.plugins.ExperimentalFeatures;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.GeneiousDropTarget;
import com.nordedex.iseek.application.versioncheck.UpdateCheckThread;
import com.nordedex.iseek.plugin.DownloadablePluginInformation;
import com.nordedex.iseek.plugin.PluginDescriptor;
import com.nordedex.iseek.plugin.PluginDownloadManager;
import com.nordedex.iseek.plugin.PluginInstaller;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.iseek.plugin.PluginTable;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.virion.jam.util.SimpleListener;

/**
 * A preference pane for installing, uninstalling and customizing plugins/features and to configure the update notification system
 */

public class PluginsAndFeaturesPane implements PreferencePage {

    /**
     * The single component returned by getComponent; loadSettings empties and refills it, it
     * receives gplugin file drops and it owns the dialogs opened from this page.
     */
    OptionsPanel optionsPanel = new OptionsPanel();

    /**
     * Left package-private and replaced on each loadSettings; refreshInstalledPlugins re-downloads
     * into it and checkForUpdates passes it to the download-and-install call.
     */
    PluginTable availablePluginTable;
    private PluginTable installedPluginTable;
    /**
     * Null means no feature edits are pending; customizeFeatures creates it lazily, Cancel or a
     * new loadSettings set it back to null, and savePlugins applies its states only while it is
     * non-null.
     */
    private PluginTable featureTable;

    /**
     * Shared by all instances and never shown; it is read only to get the default row height that
     * refreshInstalledPlugins uses for sizing.
     */
    private static JTable table = new GTable();

    private JLabel installedPluginsLabel = new JLabel("Installed Plugins:");
    private JCheckBox autoCheckUpdatesBox = new GCheckBox("Automatically check for updates to installed plugins");
    private JCheckBox tellMeWhenBox = new GCheckBox("Tell me when");
    private JCheckBox betaReleasesBox = new GCheckBox("Also check for beta releases of plugins");
    /**
     * Assigned in the constructor after the tellMeWhenBox listener is registered; that listener
     * reads it only on later state changes.
     */
    private JComboBox announcementComboBox;

    /**
     * Plugins that have been queued for installation from this pane.
     */
    final Set<DownloadablePluginInformation.PluginVersion> pendingPlugins = new HashSet<DownloadablePluginInformation.PluginVersion>();

    /**
     * Combo items for the two announcement levels; savePlugins and loadSettings compare the
     * selected item by identity, so these static instances must be the exact objects placed in the
     * combo.
     */
    private static final GComboBox.DescriptionProvider excitingOnlyProvider = new GComboBox.DescriptionProvider() {
        public String getDescription() {
            return PluginDownloadManager.AnnouncementType.CHECK_FOR_EXCITING_ONLY.getDescription();
        }

        @Override
        public String toString() {
            return PluginDownloadManager.AnnouncementType.CHECK_FOR_EXCITING_ONLY.toString();
        }
    };
    private static final GComboBox.DescriptionProvider anyReleaseProvider = new GComboBox.DescriptionProvider() {
        public String getDescription() {
            return PluginDownloadManager.AnnouncementType.CHECK_FOR_ANY.getDescription();
        }

        @Override
        public String toString() {
            return PluginDownloadManager.AnnouncementType.CHECK_FOR_ANY.toString();
        }
    };

    /**
     * Couples the beta box's enabled state to the auto-check box and the combo's enabled state to
     * the "Tell me when" box, and refreshes the plugin lists after gplugin files are dropped on
     * the panel.
     */
    public PluginsAndFeaturesPane() {
        autoCheckUpdatesBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                betaReleasesBox.setEnabled(autoCheckUpdatesBox.isSelected());
            }
        });
        tellMeWhenBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                announcementComboBox.setEnabled(tellMeWhenBox.isSelected());
            }
        });
        GeneiousDropTarget dropTarget = new GeneiousDropTarget(optionsPanel, null, GeneiousDropTarget.DragTypes.GPLUGIN_FILES);

        dropTarget.addDropCompleteListener(new SimpleListener() {
            public void objectChanged() {
                refreshInstalledPlugins();
            }
        });

        optionsPanel.setDropTarget(dropTarget);
        // Items appear in this order, with exciting-only releases first and any release second.
        announcementComboBox = new GComboBox(new Object[]{excitingOnlyProvider, anyReleaseProvider});

        betaReleasesBox.setToolTipText("A beta version may be made available prior to the official release for the purposes of testing.");
    }

    @Override
    public Component getComponent() {
        return optionsPanel;
    }

    @Override
    public String getTitle() {
        return "Plugins and Features";
    }

    @Override
    public Icon getIcon() {
        return null;
    }

    /**
     * Calls removeAll first so that repeated loads do not stack duplicate components, then creates
     * new tables, which drops any unsaved feature edits.
     */
    @Override
    public void loadSettings() {
        optionsPanel.removeAll();
        optionsPanel.addDividerWithLabel("Plugins");

        GLabel description = new GLabel("Plugins are downloadable modules which add new functionality to " + Geneious.getName() + ".", true);
        optionsPanel.addSpanningComponent(description);
        optionsPanel.addGap();

        optionsPanel.addSpanningComponent(new JLabel("Available Plugins:"));
        // This table lists plugins that can be installed and reports installs through a
        // PluginInstallListener bound to this pane.
        availablePluginTable = new PluginTable(true, PluginTable.PluginControl.INSTALL_BUTTON, true, false, PluginDownloadManager.AnnouncementType.CHECK_FOR_ANY, true);

        availablePluginTable.downloadAvailablePluginInformation(pendingPlugins);
        // A starting size only; refreshInstalledPlugins later resets it from the installed-plugin
        // count.
        availablePluginTable.setPreferredSize(new Dimension(700, 110));

        optionsPanel.addSpanningComponent(availablePluginTable, true, 10, 1);

        availablePluginTable.setPluginInstalledListener(new PluginInstallListener(this));

        // Optional application property; when it is present it is rendered as an HTML pane below
        // the available table, otherwise nothing is added.
        final String extraPluginsMessage = ApplicationProperties.getInstance().getProperty("EXTRA_PLUGINS_MESSAGE");

        if (extraPluginsMessage != null) {
            GTextPane linkMessage = GTextPane.createHtmlPane(extraPluginsMessage);
            optionsPanel.addSpanningComponent(linkMessage);
        }

        List<PluginDescriptor> plugins = PluginManager.getAllPluginHolders();
        installedPluginTable = new PluginTable(plugins, true, PluginTable.PluginControl.UNINSTALL_BUTTON);
        installedPluginTable.setEmptyMessage("You have no plugins installed");
        installedPluginTable.setPluginUninstalledListener(new PluginTable.UninstallClickedListener() {
            @Override
            public void onUninstall(final PluginDescriptor plugin) {
                // A read-only plugin file cannot be deleted from here, so the user is shown its
                // absolute path to remove it by hand and nothing else is done.
                if (!plugin.getFile().canWrite()) {
                    Dialogs.showMessageDialog("<html><b>You do not have sufficient privileges to delete this plugin.</b>" +
                            "<br><br>To remove the plugin, log in as an administrator or shut down " + Geneious.getName() + " and manually delete this file:" +
                            "<br><br>" + plugin.getFile().getAbsolutePath() + "</html>");
                } else {
                    boolean doInstall = Dialogs.showYesNoDialog("Are you sure you want to delete the plugin " + plugin.getPlugin().getName() + "?", "Confirm Delete",
                            installedPluginTable, Dialogs.DialogIcon.QUESTION);

                    // Only a Yes answer uninstalls; the refresh steps below run after executeTask
                    // returns.
                    if (doInstall) {
                        // Remove the Plugin
                        DelayDialog.executeTask(installedPluginTable, "Uninstalling Plugin", () -> PluginInstaller.uninstall(plugin));

                        // Refreshes core state before re-reading the plugin holders so that the
                        // tables reflect the removal.
                        CoreState.refresh();
                        installedPluginTable.setInstalledPluginsData(PluginManager.getAllPluginHolders());
                        refreshInstalledPlugins();
                    } // end we want to remove
                }
            }
        });

        installedPluginTable.setPreferredSize(new Dimension(700, 110));
        // Called before the table is added, so its row data and preferred size replace the fixed
        // 110-pixel height set just above.
        refreshInstalledPlugins();
        optionsPanel.addSpanningComponent(installedPluginsLabel);
        optionsPanel.addSpanningComponent(installedPluginTable, true, 10, 1);

        // Discards any feature table from an earlier load so that unsaved feature edits are not
        // applied by savePlugins.
        featureTable = null;

        optionsPanel.addGap();

        GButton installPluginFromFileButton = new GButton(
                new AbstractAction("Install plugin from a gplugin file...") {
                    public void actionPerformed(ActionEvent e) {
                        // installPluginFromFile does not refresh anything itself, so the lists are
                        // refreshed here afterwards.
                        installPluginFromFile(optionsPanel);
                        refreshInstalledPlugins();
                    }
                }
        );
        installPluginFromFileButton.setIcon(StandardIcons.folder.getIcons().getIcon16());
        optionsPanel.addComponent(installPluginFromFileButton, false);

        GButton findUpdatesNowButton = new GButton(
            new AbstractAction("Check for plugin updates now") {
                public void actionPerformed(ActionEvent e) {
                    checkForUpdates();
                }
            }
        );
        // The enabled state is read once per load; changes to the internet-check setting show up
        // only after the next loadSettings.
        findUpdatesNowButton.setEnabled(UpdateCheckThread.isInternetCheckEnabled());


        findUpdatesNowButton.setIcon(StandardIcons.upArrow.getIcons().getIcon16());
        optionsPanel.addComponent(findUpdatesNowButton, false);
        // Gives this button the install button's width so the stacked buttons line up, keeping its
        // own height.
        findUpdatesNowButton.setPreferredSize(new Dimension(installPluginFromFileButton.getPreferredSize().width, findUpdatesNowButton.getPreferredSize().height));
        findUpdatesNowButton.setHorizontalAlignment(SwingConstants.LEFT);

        // setSelected fires change events only when the state actually changes, so the enabled
        // states below are set explicitly instead of relying on the listeners.
        autoCheckUpdatesBox.setSelected(PluginDownloadManager.isCheckForUpdates());
        optionsPanel.addComponent(autoCheckUpdatesBox, false);
        tellMeWhenBox.setSelected(PluginDownloadManager.getAnnouncementType() != PluginDownloadManager.AnnouncementType.CHECK_FOR_NONE);
        // CHECK_FOR_NONE shows the exciting-only item, but the combo is disabled in that case
        // because the "Tell me when" box is unchecked.
        announcementComboBox.setSelectedItem(PluginDownloadManager.getAnnouncementType() == PluginDownloadManager.AnnouncementType.CHECK_FOR_ANY ? anyReleaseProvider : excitingOnlyProvider);
        announcementComboBox.setEnabled(tellMeWhenBox.isSelected());
        JPanel announcementPanel = new GPanel(new BorderLayout(4, 0));
        announcementPanel.add(tellMeWhenBox, BorderLayout.WEST);
        announcementPanel.add(announcementComboBox, BorderLayout.CENTER);
        announcementPanel.add(new JLabel("new plugins are released"), BorderLayout.EAST);
        optionsPanel.addComponent(announcementPanel, false);
        betaReleasesBox.setSelected(PluginDownloadManager.isCheckForBeta());
        betaReleasesBox.setEnabled(autoCheckUpdatesBox.isSelected());
        optionsPanel.addComponent(betaReleasesBox, false);

        optionsPanel.addGap();

        optionsPanel.addDividerWithLabel("Features");

        GLabel description2 = new GLabel("The set of features available in " + Geneious.getName() + " can be customized to suit your work.", true);
        optionsPanel.addSpanningComponent(description2);
        optionsPanel.addGap();

        GButton customizeButton = new GButton(
                new AbstractAction("Customize Feature Set...") {
                    public void actionPerformed(ActionEvent e) {
                        customizeFeatures();
                    }
                }
        );
        customizeButton.setIcon(StandardIcons.tools.getIcons().getIcon16());


        GButton experimentalButton = new GButton(
                new AbstractAction("Experimental Features...") {
                    public void actionPerformed(ActionEvent e) {
                        showExperimentalFeatures();
                    }
                }
        );
        experimentalButton.setIcon(StandardIcons.tools.getIcons().getIcon16());

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(customizeButton);
        buttonPanel.add(experimentalButton);
        optionsPanel.addComponent(buttonPanel, false);

        optionsPanel.addGap();
    }

    /**
     * Re-downloads available-plugin information, reloads the installed list and resizes both
     * tables from the row height of the shared table. For example, with a row height of 16 on a
     * non-Mac system: with 0 or 1 plugins the available table is max(165, 80) = 165 high and the
     * installed table 48; with 3 or more plugins the installed table is min(16*(n+2), 80) = 80,
     * and with 2 plugins it is 64. On Mac the installed heights are fixed at 55 or 110.
     */
    final void refreshInstalledPlugins() {
        availablePluginTable.downloadAvailablePluginInformation(pendingPlugins);
        List<PluginDescriptor> plugins = PluginManager.getAllPluginHolders();
        installedPluginTable.setInstalledPluginsData(plugins);
        int rowHeight = table.getRowHeight();
        if (plugins.size() < 2) {
            availablePluginTable.setPreferredSize(new Dimension(700, Math.max(165, rowHeight * 5)));
            if (!SystemUtilities.isMac()) {
                installedPluginTable.setPreferredSize(new Dimension(700, rowHeight * 3));
            } else {
                installedPluginTable.setPreferredSize(new Dimension(700, 55));
            }
        } else {
            availablePluginTable.setPreferredSize(new Dimension(700, Math.max(110, rowHeight * 5)));
            if (!SystemUtilities.isMac()) {
                installedPluginTable.setPreferredSize(new Dimension(700, Math.min(rowHeight * (plugins.size() + 2), rowHeight * 5)));
            } else {
                installedPluginTable.setPreferredSize(new Dimension(700, 110));
            }
        }
    }

    /**
     * Shows the update table in a modal dialog whose install action stays disabled until at least
     * one row is checked; installation happens only after the dialog returns with that action.
     */
    private void checkForUpdates() {
        final PluginTable updatePluginTable = new PluginTable(true, PluginTable.PluginControl.UPDATE, true, true, null, true);
        updatePluginTable.downloadAvailablePluginInformation(pendingPlugins);
        Dialogs.DialogAction updateButton = new Dialogs.DialogAction("Download and Install Updates") {
            @Override
            public boolean performed(GDialog dialog) {
                // Returns true without doing any work; the download happens after showDialog
                // returns.
                return true;
            }
        };
        updateButton.setEnabled(false);

        // Scans the row states and enables the install action as soon as it finds one checked row,
        // stopping at the first match.
        SimpleListener fixUpdateButton = new SimpleListener() {
            @Override
            public void objectChanged() {
                boolean anySelected = false;
                Map<DownloadablePluginInformation.PluginVersion, Boolean> pluginsToInstall = updatePluginTable.getDownloadablePluginStates();
                for(Boolean isSelected : pluginsToInstall.values()) {
                    if(isSelected) {
                        anySelected = true;
                        break;
                    }
                }
                updateButton.setEnabled(anySelected);
            }
        };
        // Run once before the listener is registered so that the action's initial state matches
        // any rows already checked after the first download.
        fixUpdateButton.objectChanged();
        updatePluginTable.addStateChangedListener(fixUpdateButton);
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new Dialogs.DialogAction[] {
                updateButton,
                Dialogs.CANCEL
        }, "Plugin Updates", optionsPanel, Dialogs.DialogIcon.NO_ICON);
        options.setMaxWidth(700);
        options.setMaxHeight(440);
        Object result = Dialogs.showDialog(options, updatePluginTable);
        // Any other result, such as Cancel or closing the dialog, installs nothing.
        if(updateButton.equals(result)) {
            List<DownloadablePluginInformation.PluginVersion> pluginsToInstall = new ArrayList<DownloadablePluginInformation.PluginVersion>();
            Map<DownloadablePluginInformation.PluginVersion, Boolean> pluginStates = updatePluginTable.getDownloadablePluginStates();
            for (Map.Entry<DownloadablePluginInformation.PluginVersion, Boolean> entry : pluginStates.entrySet()) {
                if(entry.getValue()) {
                    pluginsToInstall.add(entry.getKey());
                }
            }
            // Passes only the checked versions, in map iteration order, using the available table
            // as the parent.
            PluginDownloadManager.downloadAndInstall(pluginsToInstall, null, availablePluginTable, true);
        }
    }

    /**
     * Reuses an existing feature table so edits from an earlier OK survive reopening; the
     * installed-plugin list is used only when a new table is created.
     */
    private void customizeFeatures() {
        ArrayList<PluginDescriptor> plugins = new ArrayList<PluginDescriptor>(PluginManager.getInstalledPlugins());
        if (featureTable == null) {
            featureTable = new PluginTable(plugins, true, PluginTable.PluginControl.ENABLE);
            featureTable.setEmptyMessage("You have no features!");
        }
        Dialogs.DialogOptions customizeOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Customize Feature Set", optionsPanel, Dialogs.DialogIcon.NO_ICON);
        customizeOptions.setMaxWidth(700);
        customizeOptions.setMaxHeight(440);
        Object option = Dialogs.showDialog(customizeOptions, featureTable);
        // Cancel throws away all unsaved feature edits, including ones accepted earlier with OK,
        // because the next open builds a new table from the current plugin states.
        if (Dialogs.CANCEL.equals(option)) {
            featureTable = null; // reset values by removing table
        }
    }

    private void showExperimentalFeatures() {
        Options options = ExperimentalFeatures.getOptions();
        // Applies the options only when the dialog reports acceptance; otherwise the edited
        // Options object is discarded.
        if (Dialogs.showOptionsDialog(options, "Experimental Features", false)) {
            ExperimentalFeatures.applyOptions(options);
        }
    }

    @Override
    public boolean isValid() {
        // Always throws; callers must use savePlugins instead, from a thread other than the event
        // dispatch thread.
        throw new UnsupportedOperationException("PluginsAndFeaturesPreferencePane.save() should not be called. Call savePlugins() from non-swing thread instead.");
    }

    /**
     * Writes the checkbox and combo choices to PluginDownloadManager, then applies pending feature
     * toggles. An unchecked "Tell me when" box always saves CHECK_FOR_NONE, whatever the combo
     * shows; otherwise the exciting-only item saves CHECK_FOR_EXCITING_ONLY and any other item
     * saves CHECK_FOR_ANY.
     */
    public void savePlugins() {
        PluginDownloadManager.setCheckForUpdates(autoCheckUpdatesBox.isSelected());
        PluginDownloadManager.setCheckForBeta(betaReleasesBox.isSelected());
        PluginDownloadManager.AnnouncementType notifyLevel;
        if (!tellMeWhenBox.isSelected()) {
            notifyLevel = PluginDownloadManager.AnnouncementType.CHECK_FOR_NONE;
        } else if (announcementComboBox.getSelectedItem() == excitingOnlyProvider) {
            notifyLevel = PluginDownloadManager.AnnouncementType.CHECK_FOR_EXCITING_ONLY;
        } else {
            notifyLevel = PluginDownloadManager.AnnouncementType.CHECK_FOR_ANY;
        }
        PluginDownloadManager.setAnnouncementType(notifyLevel);
        if (featureTable != null) {
            // Enabling and disabling plugins must not run on the event dispatch thread; the
            // assertion is checked only when there are feature edits to apply.
            Utils.assertNotEventDispatchThread();

            Map<PluginDescriptor, Boolean> featureStates = featureTable.getInstalledPluginStates();
            for (Map.Entry<PluginDescriptor, Boolean> entry : featureStates.entrySet()) {
                // Each plugin is keyed by its class name, and every row is written whether or not
                // its state changed.
                PluginManager.setPluginEnabled(entry.getKey().getClassName(), entry.getValue());
            }
        }
    }

    /**
     * Opens a file select dialog and lets the user choose a plugin file
     * (.gplugin, .zip or .jar)
     *
     * @return The selected file, null if Cancel was pressed
     */
    private static File selectPluginFile() {
        ArrayList<FileUtils.DescribedFileFilter> filters = new ArrayList<FileUtils.DescribedFileFilter>();
        // Accepts names by case-sensitive suffix, so ".zip", ".jar" and ".gplugin" match, while an
        // upper-case suffix such as ".GPLUGIN" does not.
        filters.add(new FileUtils.DescribedFileFilter() {
            public String getDescription() {
                return "Plugin File (.gplugin)";
            }

            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".zip") || name.endsWith(".jar") || name.endsWith(".gplugin");
            }
        });

        FileUtils.FileSelectionResult selectedFileInfo = FileUtils.chooseFiles(filters, 0, false,
                false, FileUtils.FileSelectionType.FILES_ONLY,
                "Select Plugin File", "Select", null);
        if (selectedFileInfo == null) {
            return null; // user cancelled
        }
        // A null result means the user cancelled; otherwise only the first chosen file is
        // returned.
        return selectedFileInfo.getFiles()[0];
    }

    /**
     * Does nothing when the user cancels the chooser, and it does not refresh any table, so
     * callers must refresh the lists themselves.
     */
    static void installPluginFromFile(JPanel optionsPanel) {
        File pluginFile = selectPluginFile();
        if (pluginFile != null) {
            PluginInstaller.installOnEventThread(pluginFile, optionsPanel);
        }
    }
}
