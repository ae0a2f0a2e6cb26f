package com.nordedex.iseek.standard.preferences;

import com.nordedex.iseek.plugin.DownloadablePluginInformation;

import org.virion.jam.util.SimpleListener;

/**
 * Told when the download and installation of a plugin chosen in the plugins pane has finished: the plugin is no
 * longer pending and the pane shows the plugins as they are now.
 */
class PluginInstallFinishedListener implements SimpleListener {
    final PluginInstallListener listener;
    final DownloadablePluginInformation.PluginVersion plugin;

    PluginInstallFinishedListener(PluginInstallListener listener, DownloadablePluginInformation.PluginVersion plugin) {
        this.listener = listener;
        this.plugin = plugin;
    }

    public void objectChanged() {
        // The plugin is removed before the refresh so the refreshed pane no longer lists it as
        // pending.
        listener.pane.pendingPlugins.remove(plugin);
        listener.pane.refreshInstalledPlugins();
    }
}
