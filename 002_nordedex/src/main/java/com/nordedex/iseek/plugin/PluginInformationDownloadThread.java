/*
 * Fetches downloadable plugin versions for a PluginTable on its own thread, then posts the outcome
 * back to the Swing event thread. The table's updates flag chooses between new plugins and
 * updates. Success sends the list to DownloadablePluginsUpdater, and an IOException is logged and
 * sent to PluginInformationFailedRunnable.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.plugin.DownloadablePluginInformation.PluginVersion;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

class PluginInformationDownloadThread
extends Thread {
final PluginTable this$0;
final Set val$versionsBeingDownloaded;

PluginInformationDownloadThread(PluginTable pluginTable, String name, Set set) {
super(name);
this.this$0 = pluginTable;
this.val$versionsBeingDownloaded = set;
}

@Override
public void run() {
try {
// Only the new-plugins query takes announcementType.
List<PluginVersion> list = this.this$0.updates == false ? PluginDownloadManager.getNewPluginVersions(this.this$0.includeBetaVersions, this.this$0.announcementType, this.this$0.includeAlreadyAnnouncedVersions) : PluginDownloadManager.getUpdatedPluginVersions(this.this$0.includeBetaVersions, this.this$0.includeAlreadyAnnouncedVersions);
// invokeLater keeps all table changes on the event dispatch thread.
SwingUtilities.invokeLater(new DownloadablePluginsUpdater(this, list));
}
catch (IOException e) {
Logs.info("PluginInformationCheck IOException:" + e.getMessage());
SwingUtilities.invokeLater(new PluginInformationFailedRunnable(this, e));
}
}
}
