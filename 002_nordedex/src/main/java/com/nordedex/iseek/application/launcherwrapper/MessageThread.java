package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.iseek.plugin.fileimport.FileImporterManager;

import java.io.File;

public abstract class MessageThread extends Thread {
	@Override
	public void run() {
		processMessages();

	}


    protected abstract void processMessages();


    protected void handleMessage(String message) {
        if(message.startsWith(MessageSender.OPEN_FILE_PREFIX)) {
            String filename = message.substring(MessageSender.OPEN_FILE_PREFIX.length());
            if(filename.startsWith("geneious://")) {
                GeneiousUriHandler.openUri(filename);
            } else {
                File file = new File(filename);
                // A path that does not exist is reported in an error dialog instead of being
                // queued.
                if(FileUtilities.exists(file)) {
                    FileImporterManager.queueOpenedFile(file);
                } else {
                    Dialogs.showMessageDialog("Could not open file because it could not be found:\n" + filename, "Failed To Open", null, Dialogs.DialogIcon.ERROR);
                }
            }
        }
    }
}
