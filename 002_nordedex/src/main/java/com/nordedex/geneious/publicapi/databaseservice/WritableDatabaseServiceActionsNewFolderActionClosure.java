/*
 * Creates a named child folder under a writable database service, then expands that service in the
 * main frame's service tree and bolds the new folder. A creation failure or an existing name is
 * reported in a dialog instead, and all GUI work is posted to the Swing event thread through
 * invokeLater.
 */
package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.application.ISeekFrame;

import javax.swing.SwingUtilities;

/**
 * Runnable used to create a folder, then expand the service in the tree and make the new folder bold
 */
class WritableDatabaseServiceActionsNewFolderActionClosure implements Runnable {
    final WritableDatabaseService service;
    final String folderName;
    WritableDatabaseServiceActionsNewFolderActionClosure(WritableDatabaseServiceActions.NewFolderAction newFolderAction, WritableDatabaseService service, String folderName) {
        this.service = service;
        this.folderName = folderName;
    }

    public void run() {
        // The folder is only created when the service has no child of that name; otherwise a
        // warning is shown.
        if (service.getChildService(folderName) == null) {
            try {
                service.createChildFolder(folderName);

                // The child is looked up again after creation, so the tree bolds the node the
                // service now holds.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        ((ISeekFrame)GuiUtilities.getMainFrame()).getServiceTree().expandService(service);
                        ((ISeekFrame)GuiUtilities.getMainFrame()).getServiceTree().boldifyService(service.getChildService(folderName));
                    }
                });

            } catch (final DatabaseServiceException e) {
                e.printStackTrace();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        String error = e.getMessage();
                        // Wrapping is skipped when the message already starts with the heading,
                        // ignoring case: "Can't create folder: name in use" is shown as is, while
                        // "Disk full" gets the bold heading above it.
                        if(!error.toLowerCase().startsWith("can't create folder")) {
                            error = "<html><b>Can't create folder</b><br/><br/>" + error + "</html>";
                        }
                        Dialogs.showMessageDialog(error, "Error Creating Folder");
                    }
                });
            }
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // The key lets the user turn this warning off for later attempts.
                    Dialogs.showOkDialogWithDontShowAgain(null, "warn_folder_exists_on_create", "Folder " + folderName + " already exists", "Folder already exists");
                }
            });
        }
    }
}
