package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import jebl.util.ProgressListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The actions on folders of writable databases (new folder, delete folder, folder color), and the changes the
 * program may make to read-only folders.
 */
public class WritableDatabaseServiceActions {
    /** position of the Delete Folder action in popup menus */
    private static final double DELETE_FOLDER_MENU_POSITION = 0.9;
    /** position of the folder color action in popup menus */
    private static final double CHANGE_COLOR_MENU_POSITION = 0.95;
    private static final String FOLDER_NAME_SEPARATOR = "/";

    private WritableDatabaseServiceActions() {
    }

    /**
     * Offers the New Folder action on every writable folder while it is selected.
     */
    public static void setImplemtation() {
        WritableDatabaseService.setStandardFolderActions(folder -> Collections.<GeneiousAction>singletonList(new NewFolderAction(folder)));
    }

    /**
     * Removes documents from a folder even if it is read-only (for folders the program fills itself).
     */
    public static void removeDocumentsIgnoringReadOnlyStatus(WritableDatabaseService database, List<AnnotatedPluginDocument> documents, ProgressListener progressListener) throws DatabaseServiceException {
        database.removeDocuments(documents, progressListener, true);
    }

    /**
     * Stores a copy of a document in a folder even if it is read-only (for folders the program fills itself).
     *
     * @param searchResultProperties the properties the document had as a search result, or null
     * @param documentToReplace      a document of the folder the copy replaces, removed once the copy is stored; or null
     * @return the stored copy
     */
    public static AnnotatedPluginDocument addDocumentCopyWithPropertiesIgnoringReadOnlyStatus(WritableDatabaseService database, AnnotatedPluginDocument document,
                                                                                              ProgressListener progressListener, Map<String, Object> searchResultProperties,
                                                                                              AnnotatedPluginDocument documentToReplace) throws DatabaseServiceException {
        AnnotatedPluginDocument copy = database.addDocumentCopyIgnoringReadOnlyStatus(document, progressListener, searchResultProperties);
        if (documentToReplace != null) {
            database.removeDocuments(Collections.singletonList(documentToReplace), ProgressListener.EMPTY, true);
        }
        return copy;
    }

    /**
     * Creates a sub folder of a folder, named by the user: File > New and the folder's popup menu.
     */
    public static class NewFolderAction extends GeneiousAction {
        private final WritableDatabaseService parent;

        /**
         * @param parent the folder to create sub folders in
         */
        public NewFolderAction(WritableDatabaseService parent) {
            super(new GeneiousActionOptions("Folder...", "Create a new folder in the selected folder")
                    .setMainMenuLocation(GeneiousActionOptions.MainMenu.New, 0.1).setInPopupMenu(true, 0.1));
            this.parent = parent;
        }

        /**
         * Asks the user for the name of a new sub folder until they give a usable one or cancel.
         *
         * @param parent       the folder to create the sub folder in
         * @param parentDialog the dialog to show the question over, or null for the main window
         * @return the name, or null if the user canceled
         */
        public static String askUserForNewFolderName(WritableDatabaseService parent, Component parentDialog) {
            String name = "New Folder";
            while (true) {
                name = Dialogs.showTextFieldDialog("Folder name:", name, "New Folder", parentDialog);
                if (name == null) {
                    return null;
                }
                name = name.trim();
                String problem = null;
                if (name.isEmpty()) {
                    problem = "Please enter a name for the folder.";
                } else if (name.contains(FOLDER_NAME_SEPARATOR)) {
                    problem = "A folder name can't contain \"" + FOLDER_NAME_SEPARATOR + "\".";
                } else if (parent.getChildService(name) != null) {
                    problem = "There is already a folder called " + name + " in " + parent.getFolderName() + ".";
                }
                if (problem == null) {
                    return name;
                }
                Dialogs.showMessageDialog(problem, "New Folder", parentDialog, Dialogs.DialogIcon.INFORMATION);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            final String name = askUserForNewFolderName(parent, null);
            if (name == null) {
                return;
            }
            new Thread(new WritableDatabaseServiceActionsNewFolderActionClosure(this, parent, name), "Create folder " + name).start();
        }
    }

    /**
     * Deletes folders permanently, with everything in them.
     */
    public static class DeleteFolderAction {
        private DeleteFolderAction() {
        }

        /**
         * @return the position of the Delete Folder action in popup menus
         */
        public static double getMenuPosition() {
            return DELETE_FOLDER_MENU_POSITION;
        }

        /**
         * @return true if the folder may be deleted: it is a sub folder the user may change, in a folder whose sub
         * folders may be changed, and not the Deleted Items folder
         */
        public static boolean canDeleteFolder(WritableDatabaseService folder) {
            GeneiousService parent = folder.getParentService();
            return parent instanceof WritableDatabaseService && ((WritableDatabaseService) parent).canModifySubFolders()
                    && folder.isAllowChangingFolderProperties() && !folder.isDeletedItemsRootFolder();
        }

        /**
         * Asks the user to confirm, then deletes the folders that may be deleted, in the background.
         */
        public static void deleteFolders(List<WritableDatabaseService> folders) {
            final List<WritableDatabaseService> deletable = new ArrayList<WritableDatabaseService>();
            for (WritableDatabaseService folder : folders) {
                if (canDeleteFolder(folder)) {
                    deletable.add(folder);
                }
            }
            if (deletable.isEmpty()) {
                return;
            }
            String what = deletable.size() == 1 ? "the folder " + deletable.get(0).getFolderName() : deletable.size() + " folders";
            if (!Dialogs.showYesNoDialog("Permanently delete " + what + " and everything in " + (deletable.size() == 1 ? "it" : "them") + "?",
                    "Delete Folder", null, Dialogs.DialogIcon.WARNING)) {
                return;
            }
            new Thread(() -> {
                for (WritableDatabaseService folder : deletable) {
                    try {
                        ((WritableDatabaseService) folder.getParentService()).removeChildFolder(folder.getFolderName());
                    } catch (DatabaseServiceException e) {
                        Logs.warning("Could not delete folder " + folder.getFolderName() + ": " + e.getMessage());
                        ThreadUtilities.invokeLater(() -> Dialogs.showMessageDialog("<html><b>Can't delete folder " + folder.getFolderName() + "</b><br><br>"
                                + e.getMessage() + "</html>", "Error Deleting Folder"));
                    }
                }
            }, "Delete folders").start();
        }
    }

    /**
     * Sets the color of folders.
     */
    public static class ChangeFolderColorAction {
        private ChangeFolderColorAction() {
        }

        /**
         * @return the position of the folder color action in popup menus
         */
        public static double getMenuPosition() {
            return CHANGE_COLOR_MENU_POSITION;
        }

        /**
         * @return true if there are services and the user may change the color of all of them
         */
        public static boolean canChangeColor(List<? extends ColorableService> services) {
            if (services.isEmpty()) {
                return false;
            }
            for (ColorableService service : services) {
                if (service instanceof WritableDatabaseService && !((WritableDatabaseService) service).isAllowChangingFolderProperties()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Asks the user for a color (starting from the first service's) and gives it to all the services.
         */
        public static void changeColor(List<? extends ColorableService> services) {
            if (!canChangeColor(services)) {
                return;
            }
            Color newColor = GuiUtilities.getUserSelectedColor(services.get(0).getColor(false), null, "Choose Color", true);
            if (newColor == null) {
                return;
            }
            for (ColorableService service : services) {
                service.setColor(GuiUtilities.CLEAR.equals(newColor) ? null : newColor);
            }
        }
    }
}
