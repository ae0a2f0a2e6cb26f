/*
 * Downloads a URL on its own thread and hands the resulting file to a subclass through
 * onDownloaded. When started from a drop, the drop event is completed as successful only if a file
 * was obtained. A download IOException shows a message dialog and marks the drop as failed.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;

public abstract class UrlDownloadThread extends Thread {
    private final DropTargetDropEvent dropEvent;
    private final URL url;

    public UrlDownloadThread(DropTargetDropEvent dropEvent, URL url) {
        super("Download and import from URL: " + url);
        this.dropEvent = dropEvent;
        this.url = url;
    }

    @Override
    public void run() {
        File f = null;
        UrlDownloader downloader = null;
        try {
            downloader = new UrlDownloader();
            f = downloader.download(url);
        } catch (IOException ex) {
            Dialogs.showMessageDialog("<html><b>Failed to import file from URL.</b>" +
                    "<br><br>Reason: " + ex.getMessage() +
                    "<br><br>Make sure you copy/drag a URL which points to a file. URL: " + url,
                    "Download Failed");
        }
        // The drop is reported complete only after onDownloaded returns. A null file, left by a
        // failed download, reports the drop as failed.
        if (f != null) {
            onDownloaded(f);
            if(dropEvent != null) {
                dropEvent.dropComplete(true);
            }
        }
        else if(dropEvent != null) {
            dropEvent.dropComplete(false);
        }
        // downloader stays null only if creating it threw an IOException, and then "-" is logged.
        Logs.fine("Download and import complete for " + (downloader != null ? downloader.getTempDir() : "-"));
    }

    protected abstract void onDownloaded(File downloadedFile);
}
