/*
 * Runs on the Swing event thread after plugin versions are fetched. It sets the owning table's
 * empty-list message, then hands the table the fetched list and the versions being downloaded.
 */
package com.nordedex.iseek.plugin;

import java.util.List;

class DownloadablePluginsUpdater implements Runnable {
final List val$list;
final PluginInformationDownloadThread this$0;

DownloadablePluginsUpdater(PluginInformationDownloadThread closure, List list) {
this.this$0 = closure;
this.val$list = list;
}

@Override
public void run() {
// The table's updates flag picks the wording: true means updates were asked for.
this.this$0.this$0.setEmptyMessage(this.this$0.this$0.updates != false ? "No plugin updates available" : "No new plugins available");
this.this$0.this$0.setDownloadablePluginsData(this.val$list, this.this$0.val$versionsBeingDownloaded);
}
}
