/*
 * Swing action that asks for a folder name, creates the folder under the service currently
 * selected in the combo box, then refreshes the combo and selects the new folder. The stored
 * dialog is passed to the name prompt. The selected service is cast to WritableDatabaseService, so
 * the action expects a writable service to be selected.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.ServiceTreeComboBox;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseServiceActions;
import com.nordedex.utilities.Utils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

/**
 * Creates a new folder under the service selected in a ServiceTreeComboBox
 */
public class ServiceTreeComboBoxNewFolderAction  extends AbstractAction {
        final ServiceTreeComboBox combo;
        final JDialog dialog;

            public ServiceTreeComboBoxNewFolderAction(ServiceTreeComboBox combo, JDialog dialog) {
                super("New Folder");
                this.combo = combo;
                this.dialog = dialog;
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                WritableDatabaseService selectedService = (WritableDatabaseService)combo.getSelectedService();
                //gets the folder name, returning if this cannot be returned
                String newFolderName = WritableDatabaseServiceActions.NewFolderAction.askUserForNewFolderName(selectedService,dialog);

                // A null name means the prompt returned no name, so nothing is created.
                if(newFolderName == null)
                {
                    return;
                }
                WritableDatabaseService child;
                try {
                    child = selectedService.createChildFolder(newFolderName);
                    final WritableDatabaseService finalChild = child;
                    // runInSwingThread moves the combo update onto the Swing thread. refresh comes
                    // first so that the new child is in the tree before it is selected.
                    Utils.runInSwingThread(new Runnable() {
                        @Override
                        public void run() {
                            combo.refresh();
                            //noinspection unchecked
                            combo.setSelectedService(finalChild);
                        }
                    });
                } catch (DatabaseServiceException e1) {
                    // A failed creation is printed and shown in a dialog rather than rethrown.
                    e1.printStackTrace();
                    Dialogs.showMessageDialog("can't create folder: "+e1.getMessage());
                }
            }
        }
