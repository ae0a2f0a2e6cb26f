/*
 * Runs on the Swing event thread after a failed plugin information fetch. It puts the
 * IOException's message into the table's empty-list message as HTML, along with a pointer to the
 * plugins web page.
 */
package com.nordedex.iseek.plugin;

import java.io.IOException;

class PluginInformationFailedRunnable implements Runnable {
final IOException val$exception;
final PluginInformationDownloadThread this$0;

PluginInformationFailedRunnable(PluginInformationDownloadThread closure, IOException exception) {
this.this$0 = closure;
this.val$exception = exception;
}

@Override
public void run() {
this.this$0.this$0.setEmptyMessage("<b>Failed to download plugin information:<br>" + this.val$exception.getMessage() + "</b><br><br>Get them from <a href=\"https://www.geneious.com/plugins\">https://www.geneious.com/plugins</a> instead.");
}
}
