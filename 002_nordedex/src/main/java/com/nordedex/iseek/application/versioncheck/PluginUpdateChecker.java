/*
 * Runs a background thread that announces installer updates, plugin updates and new plugins, in
 * that order. The whole run is skipped unless the internet-check override property is set. If the
 * installer check returns true, the run stops there. Otherwise updates to installed plugins are
 * fetched (the cloud plugin is filtered out when it is installed), followed by newly available
 * plugins. Each non-empty list opens a dialog through `invokeNowOrWait`: a single-plugin prompt
 * for one entry, or a selectable table for several. Every listed version is then passed to
 * `markAnnounced`. In both dialogs, a "don't check" checkbox turns off either the update check or
 * new-plugin announcements, depending on the `update` flag.
 */
package com.nordedex.iseek.application.versioncheck;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.plugin.DownloadablePluginInformation;
import com.nordedex.iseek.plugin.PluginDownloadManager;
import com.nordedex.iseek.plugin.PluginTable;
import com.nordedex.iseek.standard.preferences.UpgradePreferences;
import com.nordedex.utilities.OverrideProperties;

import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import org.virion.jam.util.SimpleListener;

public class PluginUpdateChecker extends Thread {
    @Override
    public void run() {
        if(!isInternetCheckEnabled()) {
            return;
        }
        if(UpgradePreferences.getInstance().isCheckForNewVersions()) {
            // The installer check runs only when the user preference asks for new versions. A true
            // result skips both plugin checks for this run.
            if(new InstallerUpdateCheck(true).checkForUpdates()) {
                return;
            }
        }
        // Updates are checked before new plugins, and each check finishes its own dialog call
        // before the next check starts.
        checkForPluginUpdatesSkippingCloud();
        checkForPluginUpdates();
    }

    public static boolean isInternetCheckEnabled() {
        return OverrideProperties.getBoolean("enable-check-internet-for-new-versions");
    }

    private static void checkForPluginUpdates() {
        final boolean checkForBetaPlugins = PluginDownloadManager.isCheckForBeta();
        final PluginDownloadManager.AnnouncementType updateCheck = PluginDownloadManager.getAnnouncementType();
        // `CHECK_FOR_NONE` turns new-plugin announcements off. Any other type is passed to
        // `getNewPluginVersions` to decide which plugins are returned.
        boolean checkForUpdates = updateCheck != PluginDownloadManager.AnnouncementType.CHECK_FOR_NONE;
        if (!checkForUpdates) {
            return;
        }
        try {
            final List<DownloadablePluginInformation.PluginVersion> plugins = PluginDownloadManager.getNewPluginVersions(checkForBetaPlugins, updateCheck, false);

            // Zero plugins shows no dialog. One plugin shows its description in a single prompt.
            // Two or more go into the table dialog.
            if (plugins.size() == 1) {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    @Override
                    public void run() {
                        showSinglePluginDialog(false, plugins.get(0));
                    }
                });
            } else if (plugins.size() > 1) {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    @Override
                    public void run() {
                        showPluginListDialog(false, plugins);
                    }
                });
            }
            // Runs after the dialog call returns, whatever the user picked, so declined plugins
            // are passed to `markAnnounced` too.
            for (DownloadablePluginInformation.PluginVersion plugin : plugins) {
                PluginDownloadManager.markAnnounced(plugin);
            }
        } catch (IOException e) {
            // A failed fetch is only logged: no dialog is shown and nothing is marked.
            Logs.info("UpgradeCheck IOException: " + e.getMessage());
        }
    }

    private static void checkForPluginUpdatesSkippingCloud() {
        // This check is governed by `isCheckForUpdates`, separately from the announcement type
        // that governs new plugins. The single and list dialogs switch these two settings off
        // independently.
        boolean checkForAnnouncements = PluginDownloadManager.isCheckForUpdates();
        boolean checkForBetaPlugins = PluginDownloadManager.isCheckForBeta();

        if (!checkForAnnouncements) {
            return;
        }

        try {
            List<DownloadablePluginInformation.PluginVersion> plugins = PluginDownloadManager.getUpdatedPluginVersions(checkForBetaPlugins, false);

            // Example: if the cloud plugin is installed and the fetched list is [A, cloud, B], the
            // result is [A, B]. If the cloud plugin is not installed, the list is kept as it is.
            if (CloudPluginUpdates.isCloudPluginInstalled()) {
                ArrayList<DownloadablePluginInformation.PluginVersion> nonCloudPlugins = new ArrayList<DownloadablePluginInformation.PluginVersion>();
                for (DownloadablePluginInformation.PluginVersion plugin : plugins) {
                    if (!plugin.getPlugin().getClassName().equals(CloudPluginUpdates.CLOUD_PLUGIN_CLASS)) {
                        nonCloudPlugins.add(plugin);
                    }
                }
                plugins = nonCloudPlugins;
            }

            // The anonymous `Runnable`s need a final local, and `plugins` may have been reassigned
            // above.
            final List<DownloadablePluginInformation.PluginVersion> pluginsToDownload = plugins;

            if (pluginsToDownload.size() == 1) {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    @Override
                    public void run() {
                        showSinglePluginDialog(true, pluginsToDownload.get(0));
                    }
                });
            } else if (pluginsToDownload.size() > 1) {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    @Override
                    public void run() {
                        showPluginListDialog(true, pluginsToDownload);
                    }
                });
            }
            for (DownloadablePluginInformation.PluginVersion plugin : pluginsToDownload) {
                PluginDownloadManager.markAnnounced(plugin);
            }
        } catch (IOException e) {
            Logs.info("UpgradeCheck IOException: " + e.getMessage());
        }
    }

    private static void showSinglePluginDialog(boolean update, DownloadablePluginInformation.PluginVersion plugin) {
        // The `update` flag chooses the wording, the HTML shown (detailed or description), and
        // which setting the checkbox turns off.
        String newTypeOfPluginSentence = update ? "plugin update" : "plugin";
        String titleStart = update ? "Plugin Update" : "Plugin";

        List<DownloadablePluginInformation.PluginVersion> plugins = Collections.singletonList(plugin);

        final String downloadAndInstall = "Download and Install";
        final String dontInstall = "Don't Install";
        String[] options = new String[] {downloadAndInstall, dontInstall};

        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(options, "New " + titleStart + " Available");
        // The maximum width is widened by 30 pixels beyond the default maximum that
        // `DialogOptions` computes.
        dialogOptions.setMaxWidth(dialogOptions.getMaxDimensions().width + 30);

        OptionsPanel optionsPanel = new OptionsPanel();
        optionsPanel.addSpanningComponent(new JLabel("A new " + newTypeOfPluginSentence + " is available for download:"));
        String descriptionHtml = update ? plugin.getDetailedHtml() : plugin.getDescriptionHtml();
        JComponent pluginDetailsPanel = Dialogs.createTextComponentForDialog(descriptionHtml, true, dialogOptions);
        // The scroll pane is created only to reuse its default border on the details component.
        JScrollPane scroller = new JScrollPane();
        pluginDetailsPanel.setBorder(scroller.getBorder());
        // When the text component is a scroll pane, its view is given a white, opaque background.
        if (pluginDetailsPanel instanceof JScrollPane) {
            ((JScrollPane) pluginDetailsPanel).getViewport().getView().setBackground(Color.white);
            if (((JScrollPane) pluginDetailsPanel).getViewport().getView() instanceof JComponent) {
                ((JComponent) ((JScrollPane) pluginDetailsPanel).getViewport().getView()).setOpaque(true);
            }
        }
        optionsPanel.addSpanningComponent(pluginDetailsPanel);

        JCheckBox dontCheckAgain = new GCheckBox("Don't check for new " + newTypeOfPluginSentence + "s");
        // `showDialog` returns the chosen option. The checkbox is read only after the dialog has
        // closed.
        Object dialogChoice = Dialogs.showDialog(dialogOptions, optionsPanel, dontCheckAgain);
        // Applied before any install and regardless of which button was chosen, including when the
        // dialog is dismissed.
        if (dontCheckAgain.isSelected()) {
            if (update) {
                PluginDownloadManager.setCheckForUpdates(false);
            } else {
                PluginDownloadManager.setAnnouncementType(PluginDownloadManager.AnnouncementType.CHECK_FOR_NONE);
            }
        }
        // Only the exact "Download and Install" string triggers an install. "Don't Install" or any
        // other result installs nothing. The plugin is passed as a one-element list.
        if (downloadAndInstall.equals(dialogChoice)) {
            PluginDownloadManager.downloadAndInstall(plugins, null, null, update);
        }
    }

    private static void showPluginListDialog(boolean update, List<DownloadablePluginInformation.PluginVersion> plugins) {
        String newTypeOfPluginSentence = update ? "plugin updates" : "plugins";
        String titleStart = update ? "Plugin Updates" : "Plugins";

        OptionsPanel optionsPanel = new OptionsPanel();
        optionsPanel.addSpanningComponent(new JLabel("New " + newTypeOfPluginSentence + " are available for download:"));

        PluginTable.PluginControl defaultControlType = update ? PluginTable.PluginControl.UPDATE : PluginTable.PluginControl.INSTALL;

        // New-plugin tables receive `CHECK_FOR_ANY`; update tables receive null.
        final PluginTable table = new PluginTable(true, defaultControlType, true, update, update ? null : PluginDownloadManager.AnnouncementType.CHECK_FOR_ANY, false);
        table.setDownloadablePluginsData(plugins, Collections.emptySet());
        table.setPreferredSize(new Dimension(700, 220));
        optionsPanel.addSpanningComponent(table);

        final Dialogs.DialogAction installAction = new Dialogs.DialogAction("Download and Install " + titleStart) {
            @Override
            public boolean performed(GDialog dialog) {
                // Both actions return true from `performed` and do no work themselves. The chosen
                // action is compared with the result of `showDialog` afterwards.
                return true;
            }
        };
        // Starts disabled. The listener enables it only while at least one table row is selected
        // for install. For example, states {A=false, B=true} enable it, and all-false states
        // disable it.
        installAction.setEnabled(false);
        SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                Map<DownloadablePluginInformation.PluginVersion, Boolean> pluginStates = table.getDownloadablePluginStates();
                boolean anyInstall = false;
                for (boolean value : pluginStates.values()) {
                    if (value) {
                        anyInstall = true;
                        break;
                    }
                }
                installAction.setEnabled(anyInstall);
            }
        };
        // Called once before it is registered so the button matches the table's initial states,
        // not just later changes.
        listener.objectChanged();
        table.addStateChangedListener(listener);

        Dialogs.DialogAction cancelAction = new Dialogs.DialogAction("Don't Install") {
            @Override
            public boolean performed(GDialog dialog) {
                return true;
            }
        };

        JCheckBox dontCheckAgain = new GCheckBox("Don't check for new " + newTypeOfPluginSentence);

        Dialogs.DialogAction[] options = new Dialogs.DialogAction[] {installAction, cancelAction};

        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(options, "New " + titleStart + " Available", optionsPanel, Dialogs.DialogIcon.NO_ICON);
        dialogOptions.setMaxWidth(1400);
        dialogOptions.setMaxHeight(440);
        Object choice = Dialogs.showDialog(dialogOptions, optionsPanel, dontCheckAgain);
        // Collects only the versions whose state is true and passes the table along to
        // `downloadAndInstall`.
        if (installAction.equals(choice)) {
            List<DownloadablePluginInformation.PluginVersion> plugsToInstall = new ArrayList<DownloadablePluginInformation.PluginVersion>();
            for (Map.Entry<DownloadablePluginInformation.PluginVersion, Boolean> stateEntrySet : table.getDownloadablePluginStates().entrySet()) {
                if (stateEntrySet.getValue()) {
                    plugsToInstall.add(stateEntrySet.getKey());
                }
            }
            PluginDownloadManager.downloadAndInstall(plugsToInstall, null, table, update);
        }
        // Unlike the single-plugin prompt, the checkbox is applied here after the install request.
        // It still takes effect regardless of the chosen action.
        if (dontCheckAgain.isSelected()) {
            if (update) {
                PluginDownloadManager.setCheckForUpdates(false);
            } else {
                PluginDownloadManager.setAnnouncementType(PluginDownloadManager.AnnouncementType.CHECK_FOR_NONE);
            }
        }
    }


    /**
     * When set to a non-null value, this replaces the beta-product test in `isUpdateCheckEnabled`.
     */
    @Deprecated
    public static Boolean checkEnabledOverride = null;

    /**
     * Returns the override when it is set. Otherwise returns true only for beta builds of the
     * product.
     */
    static boolean isUpdateCheckEnabled() {
        if(checkEnabledOverride != null) {
            return checkEnabledOverride;
        }
        return ProductName.isBeta();
    }
}
