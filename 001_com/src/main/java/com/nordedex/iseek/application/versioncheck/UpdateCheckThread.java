/*
 * Runs on its own thread to look, over the network, for a newer installer, then for updates to
 * installed plugins, then for plugins not yet installed, asking the user about each. run first
 * checks the internet override property, then the installer check. If that check reports a result,
 * no plugin prompt follows in the same run. Each plugin step fetches a list and shows either a
 * single-plugin dialog or a table dialog through ThreadUtilities.invokeNowOrWait. It then marks
 * every listed version as announced. The dialogs' "don't check" box changes the same
 * PluginDownloadManager settings that the next run reads.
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

/**
 * Check for any updates
 * Asks the user if they want to install them
 */
public class UpdateCheckThread extends Thread {
    @Override
    public void run() {
        // When the override property is false the thread ends at once: no installer check and
        // neither plugin check runs.
        if (!isInternetCheckEnabled()) return;

        if (UpgradePreferences.getInstance().isCheckForNewVersions()) {
            InstallerUpdateCheck updateCheck = new InstallerUpdateCheck(true);
            // A true result from checkAndRecord ends the run here, so plugin prompts are skipped
            // whenever the installer check has handled something.
            if (updateCheck.checkAndRecord()) return;
        }

        // Updates to installed plugins are offered before new plugins, and each step's dialog is
        // shown through invokeNowOrWait before the next step begins.
        checkPluginUpdates();
        checkUpdates();
    }

    public static boolean isInternetCheckEnabled() {
        return OverrideProperties.getBoolean("enable-check-internet-for-new-versions");
    }

    private static void checkUpdates() {
        boolean betaReleasesIncluded = PluginDownloadManager.isCheckForBeta();
        PluginDownloadManager.AnnouncementType announcement = PluginDownloadManager.getAnnouncementType();
        // The announcement type CHECK_FOR_NONE switches this whole step off; any other type is
        // passed on to the fetch and decides which new plugins come back.
        boolean isPluginCheckEnabled =
                announcement != PluginDownloadManager.AnnouncementType.CHECK_FOR_NONE;

        if (!isPluginCheckEnabled) return;

        try {
            final List<DownloadablePluginInformation.PluginVersion> plugins = PluginDownloadManager.getNewPluginVersions(betaReleasesIncluded, announcement, false);
            // One plugin gets a text dialog, two or more get the checkbox table, and an empty list
            // shows nothing and marks nothing.
            if (plugins.size() == 1) {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        showSinglePluginPrompt(false, plugins.get(0));
                    }
                });
            } else if(plugins.size() > 1) {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        showPluginListPrompt(false, plugins);
                    }
                });
            }
            // Every fetched plugin is marked announced whatever the user chose, including when
            // they declined or ticked the box to stop checking.
            for(DownloadablePluginInformation.PluginVersion plugin : plugins) {
                PluginDownloadManager.markAnnounced(plugin);
            }
        }
        catch(IOException ex) {
            // A network failure is only logged: no dialog appears and nothing is marked announced
            // in this run.
            Logs.info("UpgradeCheck IOException: " + ex.getMessage());
        }
    }

    /**
     * Offers available updates for plugins
     */
    private static void checkPluginUpdates() {
        boolean areUpdatesEnabled = PluginDownloadManager.isCheckForUpdates();
        boolean betaReleasesIncluded = PluginDownloadManager.isCheckForBeta();
        // Both settings are read before this test, but the beta flag only matters once updates are
        // enabled.
        if (!areUpdatesEnabled) return;
        try {
            List<DownloadablePluginInformation.PluginVersion> plugins = PluginDownloadManager.getUpdatedPluginVersions(betaReleasesIncluded, false);

            // When the cloud plugin is installed, entries whose class name is the cloud plugin are
            // dropped. They are then neither offered nor marked announced by this method. For
            // example, three updates including the cloud plugin leave two, which leads to the
            // table dialog.
            if(CloudPluginUpdates.isCloudPluginInstalled()) {
                List<DownloadablePluginInformation.PluginVersion> filteredPlugins = new ArrayList<>();
                for(DownloadablePluginInformation.PluginVersion plugin : plugins) {
                    if(plugin.getPlugin().getClassName().equals("com.nordedex.plugins.cloud.CloudPlugin")) {
                        continue;
                    }
                    filteredPlugins.add(plugin);
                }
                plugins = filteredPlugins;
            }
            // A separate final variable is needed because plugins may be reassigned above, and the
            // anonymous Runnables can only capture an effectively final value.
            final List<DownloadablePluginInformation.PluginVersion> finalPlugins = plugins;
            if (plugins.size() == 1) {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        showSinglePluginPrompt(true, finalPlugins.get(0));
                    }
                });
            } else if(finalPlugins.size() > 1) {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        showPluginListPrompt(true, finalPlugins);
                    }
                });
            }
            for(DownloadablePluginInformation.PluginVersion plugin : plugins) {
                PluginDownloadManager.markAnnounced(plugin);
            }
        }
        catch(IOException ex) {
            Logs.info("UpgradeCheck IOException: " + ex.getMessage());
        }
    }

    private static void showSinglePluginPrompt(final boolean isUpdate, final DownloadablePluginInformation.PluginVersion pluginVersion) {
        // isUpdate picks the wording, which HTML text is shown, and which setting the checkbox
        // turns off.
        final String pluginType = isUpdate ? "plugin update" : "plugin";
        final String capitalPluginType = isUpdate ? "Plugin Update" : "Plugin";
        final List<DownloadablePluginInformation.PluginVersion> pluginsToInstall = Collections.singletonList(pluginVersion);

        final String installButton = "Download and Install";
        final Dialogs.DialogOptions choices = new Dialogs.DialogOptions(new String[]{
            installButton, "Don't Install"
        }, "New " + capitalPluginType + " Available");
        // The maximum width is set to 30 pixels more than the width the options currently report.
        choices.setMaxWidth(choices.getMaxDimensions().width + 30);

        OptionsPanel options = new OptionsPanel();
        options.addSpanningComponent(new JLabel("A new " + pluginType + " is available for download:"));

        String pluginDescription = isUpdate ? pluginVersion.getDetailedHtml() : pluginVersion.getDescriptionHtml();
        
        JComponent textComponentForDialog = Dialogs.createTextComponentForDialog(pluginDescription, true, choices);
        // The text component gets a scroll-pane border. If it is itself a scroll pane, its view is
        // made white and opaque so the description sits on a solid background.
        textComponentForDialog.setBorder(new JScrollPane().getBorder());
        if(textComponentForDialog instanceof JScrollPane) {
            ((JScrollPane)textComponentForDialog).getViewport().getView().setBackground(Color.white);
            if(((JScrollPane)textComponentForDialog).getViewport().getView() instanceof JComponent) {
                ((JComponent)((JScrollPane)textComponentForDialog).getViewport().getView()).setOpaque(true);
            }

        }
        options.addSpanningComponent(textComponentForDialog);

        final JCheckBox dontRemindMe = new GCheckBox("Don't check for new " + pluginType + "s");

        // The answer is compared with the install label below, so closing the dialog any other way
        // installs nothing.
        Object answer = Dialogs.showDialog(choices, options, dontRemindMe);
        // The checkbox is applied before any install and regardless of which button was pressed.
        if (dontRemindMe.isSelected()) {
            if(isUpdate) {
                PluginDownloadManager.setCheckForUpdates(false);
            }else {
                PluginDownloadManager.setAnnouncementType(PluginDownloadManager.AnnouncementType.CHECK_FOR_NONE);
            }
        }
        if (installButton.equals(answer)) {
            // The single version goes to downloadAndInstall as a one-element list.
            PluginDownloadManager.downloadAndInstall(pluginsToInstall, null, null, isUpdate);
        }
    }

    private static void showPluginListPrompt(boolean isUpdate, final List<DownloadablePluginInformation.PluginVersion> plugins) {
        final String pluginsName = isUpdate ? "plugin updates" : "plugins";
        final String capitalPluginsName = isUpdate ? "Plugin Updates" : "Plugins";

        OptionsPanel options = new OptionsPanel();
        options.addSpanningComponent(new JLabel("New " + pluginsName + " are available for download:"));
        PluginTable.PluginControl pluginControl = isUpdate ? PluginTable.PluginControl.UPDATE : PluginTable.PluginControl.INSTALL;
        // Update tables pass a null announcement type, while new-plugin tables pass CHECK_FOR_ANY.
        final PluginTable table = new PluginTable(true, pluginControl,
                true, isUpdate, isUpdate ? null : PluginDownloadManager.AnnouncementType.CHECK_FOR_ANY, false);
        table.setDownloadablePluginsData(plugins, Collections.emptySet());
        table.setPreferredSize(new Dimension(700, 220));

        options.addSpanningComponent(table);


        // Both actions only return true. The choice is acted on after showDialog returns, by
        // comparing the answer with install.
        final Dialogs.DialogAction install = new Dialogs.DialogAction("Download and Install " + capitalPluginsName) {
            @Override
            public boolean performed(GDialog dialog) {
                return true;
            }
        };
        // Install starts disabled, and the listener enables it while at least one table row is
        // ticked. For example, states {A: false, B: true} enable it, and all false disables it.
        install.setEnabled(false);
        SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                Map<DownloadablePluginInformation.PluginVersion, Boolean> states = table.getDownloadablePluginStates();
                boolean anyChecked = false;
                for(boolean b : states.values()) {
                    if(b) {
                        anyChecked = true;
                        break;
                    }
                }
                install.setEnabled(anyChecked);
            }
        };
        // Running the listener once before registering it makes the button match the table's
        // initial ticks.
        listener.objectChanged();
        table.addStateChangedListener(listener);


        Dialogs.DialogAction dontInstall = new Dialogs.DialogAction("Don't Install") {
            @Override
            public boolean performed(GDialog dialog) {
                return true;
            }

        };

        JCheckBox dontRemindMe = new GCheckBox("Don't check for new " + pluginsName);
        Dialogs.DialogOptions options2 = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{install, dontInstall},
                "New " + capitalPluginsName + " Available", options, Dialogs.DialogIcon.NO_ICON);
        options2.setMaxWidth(1400);
        options2.setMaxHeight(440);

        Object answer = Dialogs.showDialog(options2, options, dontRemindMe);
        // Only rows still ticked when the dialog closed are installed, and the table is passed
        // along with them.
        if(install.equals(answer)) {
            final List<DownloadablePluginInformation.PluginVersion> pluginsToInstall = new ArrayList<DownloadablePluginInformation.PluginVersion>();
            Map<DownloadablePluginInformation.PluginVersion, Boolean> states = table.getDownloadablePluginStates();
            for(Map.Entry<DownloadablePluginInformation.PluginVersion, Boolean> entry : states.entrySet()) {
                if(entry.getValue()) {
                    pluginsToInstall.add(entry.getKey());
                }
            }
            PluginDownloadManager.downloadAndInstall(pluginsToInstall, null, table, isUpdate);
        }
        // Here the "don't check" box is applied after the install starts, the reverse of the
        // single-plugin prompt's order.
        if(dontRemindMe.isSelected()) {
            if(isUpdate) {
                PluginDownloadManager.setCheckForUpdates(false);
            }else {
                PluginDownloadManager.setAnnouncementType(PluginDownloadManager.AnnouncementType.CHECK_FOR_NONE);
            }
        }
    }

    /**
     * When non-null, this field alone decides isUpdateCheckEnabled; when null, the product's beta
     * flag decides.
     */
    @Deprecated
    public static Boolean internetCheckOverride = null;

    static boolean isUpdateCheckEnabled() {
        if (internetCheckOverride != null) return internetCheckOverride;
        return ProductName.isBeta();
    }


}
