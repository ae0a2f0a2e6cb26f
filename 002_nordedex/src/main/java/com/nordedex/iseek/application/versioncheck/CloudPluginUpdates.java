/*
 * Looks for an available update to the cloud plugin and, if one exists, shows an update prompt for
 * it. `findCloudPluginUpdate` queries the download manager only when `isCloudPluginInstalled`
 * finds the plugin enabled. It returns the first updated version whose class name matches
 * `CLOUD_PLUGIN_CLASS`. It returns null when the plugin is not enabled, when no entry matches, or
 * when the query throws `IOException`, which is logged. A null result means no dialog.
 */
package com.nordedex.iseek.application.versioncheck;

import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.plugin.DownloadablePluginInformation;
import com.nordedex.iseek.plugin.PluginDownloadManager;
import com.nordedex.iseek.plugin.PluginManager;

import java.io.IOException;
import java.util.List;

public class CloudPluginUpdates {
    public static final String CLOUD_PLUGIN_CLASS = "com.nordedex.plugins.cloud.CloudPlugin";

    /**
     * The flag is passed unchanged as the beta argument of the update query.
     */
    public static void showCloudUpdateDialog(boolean upToDateU) {
        DownloadablePluginInformation.PluginVersion cloudPlugin = findCloudPluginUpdate(upToDateU);
        if(cloudPlugin == null) {
            return;
        }
        new NewUpdateDialog(UpdatePrompt.createPluginUpdate(cloudPlugin)).show();
    }

    private static DownloadablePluginInformation.PluginVersion findCloudPluginUpdate(boolean checkForBetaPlugins) {
        boolean cloudPluginInstalled = isCloudPluginInstalled();
        if(cloudPluginInstalled) {
            try {
                List<DownloadablePluginInformation.PluginVersion> plugins = PluginDownloadManager.getUpdatedPluginVersions(checkForBetaPlugins, false);
                for (DownloadablePluginInformation.PluginVersion plugin : plugins) {
                    if(plugin.getPlugin().getClassName().equals(CLOUD_PLUGIN_CLASS)) {
                        return plugin;
                    }
                }
            } catch (IOException e) {
                Logs.info("UpgradeCheck IOException: " + e.getMessage());
            }
        }
        return null;
    }

    public static boolean isCloudPluginInstalled() {
        for (GeneiousPlugin plugin : PluginManager.getEnabledPlugins()) {
            // Matches the runtime class of each enabled plugin instance, so a plugin that is
            // installed but disabled counts as not installed.
            if(plugin.getClass().getName().equals(CLOUD_PLUGIN_CLASS)) {
                return true;
            }
        }
        return false;
    }
}
