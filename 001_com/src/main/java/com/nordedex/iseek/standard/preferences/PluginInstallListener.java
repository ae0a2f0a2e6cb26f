/*
 * Handles an install click from the plugin table. It checks that installation is allowed, refuses
 * a second download of a plugin already in progress, and asks for confirmation before installing a
 * restricted plugin without a pro license. An accepted plugin is added to the pane's pending list
 * and handed to the download manager with a finish listener. Refused or cancelled installs refresh
 * the pane's installed list instead.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.iseek.plugin.DownloadablePluginInformation;
import com.nordedex.iseek.plugin.LoadPlugins;
import com.nordedex.iseek.plugin.PluginDownloadManager;
import com.nordedex.iseek.plugin.PluginInstaller;
import com.nordedex.iseek.plugin.PluginTable;

import java.util.Collections;

class PluginInstallListener extends PluginTable.InstallClickedListener {
    final PluginsAndFeaturesPane pane;

    PluginInstallListener(PluginsAndFeaturesPane pane) {
        this.pane = pane;
    }

    @Override
    public void onInstall(final DownloadablePluginInformation.PluginVersion plugin) {
        String fileName = plugin.getPlugin().getName();
        // Either condition is enough: installation is enabled globally, or this plugin's name is
        // not disabled.
        if(LoadPlugins.isPluginInstallationEnabled() || LoadPlugins.isPluginNotDisabled(fileName)) {
            // In-progress downloads are tracked by plugin name, so a repeated click only shows a
            // message.
            if(PluginDownloadManager.isInProgress(fileName)) {
                Dialogs.showMessageDialog(plugin.getPlugin().getName() + " is already being download and installed.", "Already Installing", pane.availablePluginTable, Dialogs.DialogIcon.INFORMATION);
            } else {
                if(plugin.getPlugin().isProOnly() && !License.isProVersion()) {
                boolean doInstall = Dialogs.showYesNoDialog("<html>This plugin is Restricted. You will only be able to use it if you purchase a license (visit our "+ ProductName.Links.createLink(ProductName.Links.getPricingUrl(), "pricing page")+").<br><br>Do you wish to continue?</html>", "Restricted Plugin", pane.availablePluginTable, Dialogs.DialogIcon.INFORMATION);
                    if(!doInstall) {
                        // Declining refreshes the installed list and returns before anything is
                        // queued or downloaded.
                        pane.refreshInstalledPlugins();
                        return;
                    }
                }
                pane.pendingPlugins.add(plugin);
                PluginDownloadManager.downloadAndInstall(Collections.singletonList(plugin), new PluginInstallFinishedListener(this, plugin), pane.availablePluginTable, false);
            }
        } else {
            // The installer supplies both the message and the details text for the disabled case.
            PluginInstaller.InstallResult result = PluginInstaller.getInstallationDisabledResult();
            Dialogs.showMessageDialog(result.message + "\n\n" + result.details);
            pane.refreshInstalledPlugins();
        }
    }
}
