/*
 * Acts on a parsed link when notified. A file URL is downloaded on a background thread and the
 * local copy is queued for import. A URN list is handed to a UrnSelectionThread. A malformed URL
 * is printed and shown in an error dialog.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.iseek.plugin.fileimport.FileImporterManager;
import com.nordedex.iseek.plugin.fileimport.UrlDownloadThread;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.virion.jam.util.SimpleListener;

class GeneiousUriListener implements SimpleListener {
    final GeneiousUriHandler.ParsedUri parsedUri;

    GeneiousUriListener(GeneiousUriHandler.ParsedUri parsedUri) {
        this.parsedUri = parsedUri;
    }

    @Override
    public void objectChanged() {
        // url is non-null only for file links, so this branch follows the ParsedUri constructor
        // that was used.
        if(parsedUri.url != null){
            try {
                new UrlDownloadThread(null, new URL(parsedUri.url)) {
                    @Override
                    protected void onDownloaded(File localCopy) {
                        FileImporterManager.queueOpenedFile(localCopy);
                    }
                }.start();
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
                Dialogs.showMessageDialog(ex.getMessage(), "Error Opening url",null, Dialogs.DialogIcon.ERROR);
            }
        }else{
            new UrnSelectionThread(this, "Select URNs from link").start();
        }

    }
}
