/*
 * Runs as a worker thread that fetches downloadable plugin versions, either updates or new plugins
 * depending on the table's flags, and hands them to the plugin table on the Swing event thread. If
 * the fetch throws an IOException, it logs the message and shows an error text in the table
 * instead of rows.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.utilities.Logs;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

class AvailablePluginInformationDownloader extends Thread {
    final Set pluginVersionsBeingDownloaded;
    final PluginTable pluginTable;

    /**
     * The string becomes the thread name; the set is passed unchanged to
     * setDownloadablePluginsData.
     */
    AvailablePluginInformationDownloader(final PluginTable table, final String string, final Set val) {
        super(string);
        this.pluginTable = table;
        this.pluginVersionsBeingDownloaded = val;
    }

    @Override
    public void run() {
        try {
            // The blocking fetch runs here, off the event thread; only the new-plugins query takes
            // announcementType.
            final List plugins = this.pluginTable.updates ? PluginDownloadManager.getUpdatedPluginVersions(this.pluginTable.includeBetaVersions, this.pluginTable.includeAlreadyAnnouncedVersions) : PluginDownloadManager.getNewPluginVersions(this.pluginTable.includeBetaVersions, this.pluginTable.announcementType, this.pluginTable.includeAlreadyAnnouncedVersions);
			// Swing components must be changed only on the event thread, so both updates are
			// queued with invokeLater.
			SwingUtilities.invokeLater(() -> {
                this.pluginTable.setEmptyMessage(this.pluginTable.updates ? "No plugin updates available" : "No new plugins available");
                this.pluginTable.setDownloadablePluginsData(plugins, this.pluginVersionsBeingDownloaded);
            });
        }
        catch (final IOException ex) {
            Logs.info("PluginInformationCheck IOException:" + ex.getMessage());
			// On failure no rows are set; only the empty message changes.
			SwingUtilities.invokeLater(() -> {
                this.pluginTable.setEmptyMessage("<b>Failed to download plugin information:<br>" + ex.getMessage() + "</b><br><br>Get them from <a href=\"https://www.vendor.example/plugins\">https://www.vendor.example/plugins</a> instead.");
            });
        }
    }
}
