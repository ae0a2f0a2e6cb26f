/*
 * Manages a per-database Deleted Items folder for writable database services.
 * setUpDeletedItemsService must first wait for the service and resolve its Deleted Items root
 * before the other methods can move anything. A Standard service gets a child folder named
 * "Deleted Items", while a CustomHandling service must supply its own root. The class then moves
 * documents and folders into that root, recording where each came from, restores them to that
 * place on request, and erases the whole root. Long work runs on new threads or DelayDialog tasks
 * that report to progress frames. The only shared state is a user Preferences node holding each
 * database's document count for the next "many deleted items" warning.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.services.FolderNameUtilities;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;

public class DeletedItemsManager {

    public static final String deleteDocumentOrFolderAction = "deleteDocumentOrFolder";
    public static final String deleteDocumentOrFolderPermanentlyAction = "deleteDocumentOrFolderPermanently";
    public static final String restoreFromDeletedItemsAction = "restoreFromDeletedItems";

    /**
     * Label for the restore menu item, worded "Put Back" on Mac and "Restore" elsewhere;
     * createRestoreAction uses it.
     */
    public static final String restoreMenuLabel = (SystemUtilities.isMac() ? "Put Back" : "Restore") + " from Deleted Items";

    /**
     * Shift+Delete action placed at 0.48 in the File menu, just above Erase All at 0.5;
     * confirmMoveToDeletedItems also quotes its shortcut in the text it shows.
     */
    public static final GeneiousActionOptions deletePermanentlyOptions = new GeneiousActionOptions("Delete Document/Folder Permanently...").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK)).setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.48);

    /**
     * Suffix only; getWarningCountKey puts the database root's unique ID in front, so each
     * database keeps its own warning threshold.
     */
    private static final String nextWarningCountKey = "nextTrashDocumentCountWarning";

    /**
     * Per-user preferences node for this class's package; it stores the warning thresholds read
     * and written by setUpDeletedItemsService and eraseAllDeletedItems.
     */
    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(DeletedItemsManager.class);
    }

    /**
     * All members are static, so no instances are made.
     */
    private DeletedItemsManager() {
    }

    /**
     * Greys the Deleted Items service and locks its folder properties right away. The Erase All
     * action itself is built through ThreadUtilities.invokeNowOrLater, so it may be added after
     * this method returns. Its enabled state is computed once, when the action is created, from
     * canEraseDeletedItems. It gets a Shift+menu-key+Backspace shortcut only on Mac; elsewhere the
     * shortcut is null.
     */
    private static void addEraseAllAction(final WritableDatabaseService deletedItemsService) {
        deletedItemsService.setColor(Color.GRAY);
        deletedItemsService.setAllowChangingFolderProperties(false);
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                GeneiousAction eraseAllDeletedItems = new GeneiousAction("Erase All Deleted Items...", "Erase all documents and folders in the Deleted Items") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        eraseAllDeletedItems(deletedItemsService);
                    }
                };
                eraseAllDeletedItems.setInPopupMenu(true).
                        setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.5).
                        setShortcutKey(SystemUtilities.isMac() ?KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, InputEvent.SHIFT_MASK | GuiUtilities.MENU_MASK) : null);

                eraseAllDeletedItems.setEnabled(canEraseDeletedItems(deletedItemsService));
                deletedItemsService.addAdditionalAction(eraseAllDeletedItems);
            }
        });
    }

    /**
     * Create an appropriate deleted items folder for the given service, if required, on a new thread.
     * @param databaseToHaveDeletedItems The service to perform initialization on
     */
    public static void initializeDeletedItemsService(final WritableDatabaseService databaseToHaveDeletedItems) {
        if (Utils.isHeadless()) {
            return;
        }

        Thread initializeDeletedItemsService = new Thread("initializeDeletedItemsService."+databaseToHaveDeletedItems.getUniqueID()) {
            public void run() {
                setUpDeletedItemsService(databaseToHaveDeletedItems);
            }
        };
        initializeDeletedItemsService.start();
    }

    /**
     * Sets up the deleted items service.
     * @param databaseToHaveDeletedItems the service to set up deleted items for
     */
    public static void setUpDeletedItemsService(final WritableDatabaseService databaseToHaveDeletedItems) {
        if (Utils.isHeadless()) {
            return;
        }

        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();

        // False means the service shut down, or began shutting down, while this method was
        // waiting, so there is nothing to set up.
        if(!waitUntilAvailable(databaseToHaveDeletedItems)) {
            return;
        }

        WritableDatabaseService deletedItemsRootService = databaseToHaveDeletedItems.getDeletedItemsRootService();
        // A CustomHandling service must already return its own root from
        // getDeletedItemsRootService, and nothing else is created for it.
        if(databaseToHaveDeletedItems.getDeletedItemsType() == WritableDatabaseService.DeletedItemsType.CustomHandling) {
            if (deletedItemsRootService == null) {
                throw new IllegalStateException("DeletedItemsType.CustomHandling must provide a deleted items service");
            }
        }
        else if(databaseToHaveDeletedItems.getDeletedItemsType() == WritableDatabaseService.DeletedItemsType.Standard){

            // A Standard service must not have a root set beforehand, because this method sets it
            // below.
            if(deletedItemsRootService != null) {
                throw new IllegalStateException("DeletedItemsType.Standard must not provide a deleted items service");
            }
            // An existing "Deleted Items" child is reused, so running setup again does not create
            // a second one.
            deletedItemsRootService = databaseToHaveDeletedItems.getChildService("Deleted Items");
            if (deletedItemsRootService == null) {
                try {
                    deletedItemsRootService = databaseToHaveDeletedItems.createChildFolder("Deleted Items");
                } catch (DatabaseServiceException e) {
                    // A create failure while the service is shutting down is dropped without a
                    // report. Any other failure is reported, and the method returns before any
                    // root is set.
                    if (databaseToHaveDeletedItems.hasShutdownOrStartedShuttingDown()) {
                        return;
                    }
                    e.printStackTrace();
                    ErrorUtilities.reportError("Failed to create Deleted Items folder in " + databaseToHaveDeletedItems.getName() + ". Try restarting " + Geneious.getName() + ".", e);
                    return;
                }
            }
            // Once set here, the root is returned by getDeletedItemsRootService. The move, erase
            // and permanent-deletion checks below depend on that.
            databaseToHaveDeletedItems.setDeletedItemsRootService(deletedItemsRootService);
        }
        else {
            // Do nothing
            return;
        }

        addEraseAllAction(deletedItemsRootService);

        // The warning threshold starts at maxDocuments when no value is stored. For example, with
        // no stored value and 7,200 deleted documents, 7,200 > 5,000, so the dialog is shown.
        // Choosing Close stores 7,200 + 5,000 = 12,200, and later starts stay quiet until the
        // count passes that.
        int deletedDocumentCount = deletedItemsRootService.getDocumentCount(true);
        final int maxDocuments = 5000;
        int nextWarningDocumentCount = getPreferences().getInt(getWarningCountKey(deletedItemsRootService), maxDocuments);
        if (deletedDocumentCount > nextWarningDocumentCount) {
            String eraseAllDeletedItems = "Erase All Deleted Items";
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{"Close", eraseAllDeletedItems}, "Many Deleted Items", null, Dialogs.DialogIcon.INFORMATION);
            String message = deletedItemsRootService.getDatabaseRoot().getName() + "/Deleted Items now contains " + StringUtilities.commaFormat(deletedDocumentCount) + " documents which are using up hard drive space and may impact performance of " + Geneious.getName() + ". Erasing Deleted Items periodically is recommended.";
            String answer = Dialogs.showDialogWithDontShowAgain(dialogOptions, message, "largeTrashWarning", "Don't show this again");
            // Any answer other than the erase button, including whatever the don't-show-again
            // dialog returns, raises the threshold instead of erasing.
            if (eraseAllDeletedItems.equals(answer)) {
                eraseAllDeletedItems(deletedItemsRootService);
            } else {
                getPreferences().putInt(getWarningCountKey(deletedItemsRootService), deletedDocumentCount + maxDocuments);
            }
        }
    }

    /**
     * Plain concatenation of the root's unique ID and the suffix, so thresholds for different
     * databases never share a key.
     */
    private static String getWarningCountKey(WritableDatabaseService deletedService) {
        return deletedService.getDatabaseRoot().getUniqueID() + nextWarningCountKey;
    }

    /**
     * @param databaseToHaveDeletedItems the location of the deleted items service to be initialized
     * @return true if the service is available, false if it has been shutdown or shutdown has been initiated
     */
    private static boolean waitUntilAvailable(WritableDatabaseService databaseToHaveDeletedItems) {
        while (databaseToHaveDeletedItems.getStatus(false) == GeneiousService.ServiceStatus.UNAVAILABLE) {
            if (databaseToHaveDeletedItems.hasShutdownOrStartedShuttingDown()) {
                return false;
            }
            ThreadUtilities.sleep(50);
        }
        return true;
    }

    /**
     * True when at least one selected document cannot go to Deleted Items. That is the case when
     * its database is not writable, or is null (instanceof fails), when its database has no
     * Deleted Items root, or when the document already sits inside Deleted Items. The first such
     * document ends the scan. An empty list returns false, so nothing is forced to permanent
     * deletion. This can throw DatabaseServiceException, which callers must handle.
     */
    public static boolean isPermanentDeletionRequired(List<AnnotatedPluginDocument> selectedDocuments) throws DatabaseServiceException {
        if (selectedDocuments.isEmpty()) {
            return false;
        }
        for (AnnotatedPluginDocument doc : selectedDocuments) {
            DatabaseService service = doc.getDatabase();
            if (!(service instanceof WritableDatabaseService)) {
                return true;
            }
            if (((WritableDatabaseService) service).getDeletedItemsRootService() == null) {
                return true;
            }
            if (((WritableDatabaseService) service).isDeletedItemsRootOrChildFolder()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides for one folder. With no root, or when the folder is already inside Deleted Items, it
     * must be deleted permanently. When a local root already holds a child of the same name, only
     * a folder from a different database root must be deleted permanently. A same-root folder can
     * still be moved, because deleteFolders renames it. Otherwise the answer comes from the
     * service's canMoveTo.
     */
    public static boolean mustDeletePermanently(WritableDatabaseService service) {
        WritableDatabaseService deletedItemsRootService = service.getDeletedItemsRootService();
        if (deletedItemsRootService == null) {
            return true;
        }
        if (service.isDeletedItemsRootOrChildFolder()) {
            return true;
        }
        else if(deletedItemsRootService.isLocal() && deletedItemsRootService.getChildService(service.getFolderName()) != null) {
            // A folder with this name is already in local Deleted Items; only a folder from another database must be deleted permanently
            return service.getDatabaseRoot() != deletedItemsRootService.getDatabaseRoot();
        }
        else {
            return !service.canMoveTo(deletedItemsRootService);
        }
    }


    /**
     * Return true if deletion should go ahead
     */
    public static boolean confirmMoveToDeletedItems(int count, String type, boolean erasureRequired) {
        String deleteLabel = "Delete";
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{deleteLabel, "Cancel"}, "Move to Deleted Items", null, Dialogs.DialogIcon.INFORMATION);

        String message = "<html><b>";
        if (count > 1) message += "These " + type + "s";
        else message += "This " + type;
        message += " will be moved to Deleted Items";
        if (erasureRequired) message += ", and then permanently deleted after 30 days.";
        else message += ".";
        message += "</b><br><br>";
        message += "Deleted " + type + "s can be recovered from the <i>Deleted Items</i> folder panel to the left." +
                "<br>To delete " + type + "s permanently, select <i>Delete " +
                StringUtilities.capitalize(type) + "s Permanently... </i>in the File menu or press " +
                GuiUtilities.getStringForKeyStroke(deletePermanentlyOptions.getShortcut()).replace("\u21e7", "Shift-") + ".";


        String answer = Dialogs.showDialogWithRememberMyPreference(dialogOptions, message, "move" + type + "ToDeletedItems", "Don't show this message again");
        return deleteLabel.equals(answer);
    }

    /**
     * Must not run on the event dispatch thread, because it shows a progress frame while blocking
     * on database calls. Documents are first grouped by their Deleted Items root, then each root
     * receives one moveDocuments call. A stop during grouping therefore returns before anything is
     * moved. A missing root raises an error that is reported once, and again nothing is moved.
     * Every document's database is cast to WritableDatabaseService, and documents with a null
     * database are skipped.
     */
    public static void moveDocumentsToDeletedItems(final List<AnnotatedPluginDocument> documentsToMove) {
        Utils.assertNotEventDispatchThread();

        if(documentsToMove.isEmpty()) {
            return;
        }

        final ProgressFrame progressFrame = new ProgressFrame("Deleting Documents", "Deleting " + documentsToMove.size() + " documents", GuiUtilities.getMainFrame());
        try {
            progressFrame.setCancelButtonLabel("Stop");
            // One equal subtask per document, started during grouping. The moveDocuments calls
            // then report into the same listener.
            CompositeProgressListener progress = new CompositeProgressListener(progressFrame, documentsToMove.size());

            Map<WritableDatabaseService, List<AnnotatedPluginDocument>> destinationToDocuments = new HashMap<WritableDatabaseService, List<AnnotatedPluginDocument>>();

            for (AnnotatedPluginDocument doc : documentsToMove) {
                if (progress.isCanceled()) {
                    return;
                }
                progress.beginSubtask();
                WritableDatabaseService database = (WritableDatabaseService) doc.getDatabase();
                if(database == null) {
                    continue;
                }
                WritableDatabaseService deletedItems = database.getDeletedItemsRootService();
                if(deletedItems == null) {
                    throw new DatabaseServiceException("Database not initialized.", false);
                }
                // HashMap keyed by the root service, so documents from folders sharing one root
                // are moved in a single call.
                List<AnnotatedPluginDocument> docsForDestination = destinationToDocuments.computeIfAbsent(deletedItems, k -> new ArrayList<AnnotatedPluginDocument>());
                docsForDestination.add(doc);
            }

            for (Map.Entry<WritableDatabaseService, List<AnnotatedPluginDocument>> entry : destinationToDocuments.entrySet()) {
                entry.getKey().moveDocuments(entry.getValue(), progress);
            }

        } catch (DatabaseServiceException e) {
            ErrorUtilities.reportError("Failed to move document to Deleted Items", e);
        } finally {
            // Runs on every path, including the early return on Stop, so the progress frame is
            // always closed.
            progressFrame.setComplete();
        }
    }

    /**
     * Deletes the given services by moving them to deleted items, or to permanent deleted items (this requires no additional action)
     * @param serviceToDelete the service to move to the deleted items folder
     */
    public static void deleteFolders(final List<WritableDatabaseService> serviceToDelete) {
        DelayDialog.executeTask(null, "Deleting Folder" + (serviceToDelete.size() > 1 ? "s" : ""), progressListener -> {
            Set<String> alreadyExistingFolders = new HashSet<String>();
            // key is the folder and value is its new name
            Map<WritableDatabaseService, String> renames = new HashMap<WritableDatabaseService, String>();
            for (int i = 0; i < serviceToDelete.size(); i++) {
                if (progressListener.setProgress(i, serviceToDelete.size())) {
                    return null;  // Cancelled
                }
                WritableDatabaseService service = serviceToDelete.get(i);
                WritableDatabaseService rootOfDeletedItems = service.getDeletedItemsRootService();
                if(service.getDeletedItemsType() == WritableDatabaseService.DeletedItemsType.Standard) {
                    if(rootOfDeletedItems == null) {
                        Logs.info("Couldn't delete: the Deleted Items Database was null");
                        return null;
                    }

                    // The unique name is checked against both the root's children and the names
                    // already given in this batch. For example, if two selected folders are both
                    // "Data", the second cannot receive the name recorded for the first.
                    String newName = FolderNameUtilities.getUniqueFolderName(service, rootOfDeletedItems, alreadyExistingFolders);
                    if (!service.getFolderName().equals(newName)) {
                        renames.put(service, newName);
                    }
                    alreadyExistingFolders.add(newName);
                    // renames.get returns null when the name did not change, so
                    // moveFolderToDeletedItems then moves the folder without renaming it.
                    moveFolderToDeletedItems(service, renames.get(service));
                }
                else if(service.getDeletedItemsType() == WritableDatabaseService.DeletedItemsType.CustomHandling) {
                    // CustomHandling services move under their own name; no batch name tracking is
                    // done for them.
                    moveFolderToDeletedItems(service, null);
                }
                else {
                    throw new IllegalStateException("Shouldn't be able to batchMoveToDeletedItems when isDeletingPermanentlyCompulsary==true");  // should not be able to get here
                }
            }
            return null;
        }, serviceToDelete.size() > 1);
    }

    /**
     * Root services are skipped silently. Otherwise the folder must pass mustDeletePermanently, or
     * an unchecked IllegalStateException is thrown. A requested rename happens under the current
     * parent, and the method then polls every 100 ms until the parent lists a child with the new
     * name. It swaps in that reference before recording the original location and moving the
     * folder.
     */
    private static void moveFolderToDeletedItems(WritableDatabaseService folderToDelete, String newNameForFolder) {
        if (folderToDelete.getParentService() == null) {
            return; // This is a root service
        }
        if(mustDeletePermanently(folderToDelete)) {
            throw new IllegalStateException("This folder cannot be moved to Deleted Items service=" + folderToDelete.getUniqueID());
        }

        try {
            GeneiousService parent = folderToDelete.getParentService();
            if (parent == null) {
                Logs.warning("folder to delete has no parent. Probably already deleted " + folderToDelete.getName());
                return;
            }
            if (!(parent instanceof WritableDatabaseService)) {
                throw new IllegalStateException("UI should have disabled deleting a root WritableDatabaseService");
            }
            WritableDatabaseService parentService = (WritableDatabaseService) parent;

            // Renaming only when the name differs avoids a needless rename and the polling wait
            // after it.
            if (newNameForFolder != null && !newNameForFolder.equals(folderToDelete.getFolderName())) {
                folderToDelete.renameFolder(newNameForFolder);
                do {
                    folderToDelete = (WritableDatabaseService) parentService.getChildService(newNameForFolder);
                    ThreadUtilities.sleep(100);
                // Wait until the renamed folder appears under its parent
                } while(folderToDelete == null);
            }
            // The parent's unique ID is what moveFolderToOriginalLocation later resolves through
            // PluginUtilities.getGeneiousService.
            String oldLocation = parentService.getUniqueID();

            // The root is looked up through the parent, so the folder goes to the Deleted Items of
            // the database it came from.
            WritableDatabaseService rootOfDeletedItems = parentService.getDeletedItemsRootService();
            if(rootOfDeletedItems  == null) {
                Logs.info("Couldn't delete: deletedItemsService was null");
                return;
            }

            // we have to get a fresh reference here, in case we refreshed it by renaming it above
            folderToDelete.setOriginalLocationOfFolderInDeletedItems(oldLocation);
            folderToDelete.moveTo(rootOfDeletedItems);
        } catch (DatabaseServiceException e) {
            ErrorUtilities.reportError("Failed to move folder to Deleted Items", e);
        }
    }

    /**
     * Renames the given folder to a name that is unique within the given new parent.
     * @param folderToDelete the folder to be renamed
     * @return the folder after it has been renamed
     */
    private static WritableDatabaseService renameToUniqueFolderName(WritableDatabaseService folderToDelete, WritableDatabaseService newParent) {
        Utils.assertNotEventDispatchThread();

        String newNameForFolderToDelete = FolderNameUtilities.getUniqueFolderName(folderToDelete, newParent, null);
        WritableDatabaseService originalParent = (WritableDatabaseService) folderToDelete.getParentService();
        try {
            folderToDelete.renameFolder(newNameForFolderToDelete);
            do {
                folderToDelete = (WritableDatabaseService) originalParent.getChildService(newNameForFolderToDelete);
                ThreadUtilities.sleep(100);
                // Wait until the renamed folder appears under its parent
            } while(folderToDelete == null);
        } catch (DatabaseServiceException e) {
            ErrorUtilities.reportError("Failed to rename folder to \"" + newNameForFolderToDelete + "\"", e);
            e.printStackTrace();
        }
        return folderToDelete;
    }

    /**
     * Erases all the items in the root deleted items folder.
     *
     * Documents and subfolders are removed one at a time so that progress can be shown.
     *
     * @param deletedService the deleted items service to be erased.
     */
    public static void eraseAllDeletedItems(final WritableDatabaseService deletedService) {
        if(deletedService != null  && canEraseDeletedItems(deletedService)) {

            Thread eraseAllDeletedItems = new Thread("Erase all deleted items") {
                public void run() {
                    String question = "<html><b>Are you sure you want to erase all documents in " + deletedService.getDatabaseRoot().getName() + "/Deleted Items?</b><br><br>The documents cannot be recovered once erased.</html>";
                    String eraseLabel = "Erase All";
                    String cancel = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{eraseLabel, "Cancel"}, "Confirm Erase", null, Dialogs.DialogIcon.WARNING), question);
                    if(!eraseLabel.equals(cancel)) {
                        return;
                    }

                    ProgressFrame progressFrame = new ProgressFrame("Erase All Deleted Items", "Erasing deleted items", GuiUtilities.getMainFrame());
                    progressFrame.setCancelButtonLabel("Stop");
                    CompositeProgressListener mainProgress = new CompositeProgressListener(progressFrame, new double[]{0.1, 0.9});
                    try{
                        mainProgress.beginSubtask();
                        mainProgress.setIndeterminateProgress();
                        Query browseQuery = Query.Factory.createBrowseQuery();
                        // Copied into a new list, so the removals below do not iterate over the
                        // collection returned by retrieve.
                        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>(deletedService.retrieve(browseQuery, mainProgress));

                        List<GeneiousService> subfolders = deletedService.getChildServices();

                        // An empty Deleted Items returns here. The finally block still closes the
                        // frame, and the stored warning threshold is kept.
                        if(documents.isEmpty() && subfolders.isEmpty()) {
                            return;
                        }

                        // Each document weighs 1, and each subfolder weighs its document count,
                        // with a floor of 0.1 so empty folders still get a slot. For example, 3
                        // documents plus subfolders holding 20 and 0 documents give weights [1, 1,
                        // 1, 20, 0.1].
                        double[] subtaskSizes = new double[documents.size() + subfolders.size()];
                        Arrays.fill(subtaskSizes, 0, documents.size(), 1.0);

                        int i = documents.size();
                        for (GeneiousService subfolder : subfolders) {
                            int numberOfDocuments = ((WritableDatabaseService) subfolder).getDocumentCount(true);
                            subtaskSizes[i++] = Math.max(0.1, numberOfDocuments);
                        }

                        mainProgress.beginSubtask("Erasing");
                        CompositeProgressListener progress = new CompositeProgressListener(mainProgress, subtaskSizes);
                        // Documents are erased before subfolders. A Stop between items leaves the
                        // items already erased gone and the rest in place.
                        for (AnnotatedPluginDocument doc : documents) {
                            if (progress.isCanceled()) {
                                return;
                            }
                            progress.beginSubtask();
                            deletedService.removeDocument(doc, progress);
                        }
                        for (GeneiousService subfolder : subfolders) {
                            progress.beginSubtask();
                            if (progress.isCanceled()) {
                                return;
                            }
                            deletedService.removeChildFolder(((WritableDatabaseService)subfolder).getFolderName(), progress);
                        }
                        // Reached only after every item was erased. Removing the key makes the
                        // next setup fall back to the 5,000 default threshold.
                        getPreferences().remove(getWarningCountKey(deletedService));
                    }
                    catch(DatabaseServiceException e) {
                        ErrorUtilities.reportError("Failed to erase all deleted items", e);
                    } finally{
                        progressFrame.setComplete();
                    }
                }
            };
            eraseAllDeletedItems.start();
        }
    }

    /**
     * Moves the given documents back to the location they came from if this location still exists.
     *
     * @param selectedDocuments The Documents to be restored
     */
    public static void restoreDocuments(final List<AnnotatedPluginDocument> selectedDocuments) {
        Thread moveToOriginal = new Thread("Move to original location") {
            public void run() {
                ProgressFrame progressFrame = new ProgressFrame("Restore Deleted Items", "Restoring deleted items", GuiUtilities.getMainFrame());
                progressFrame.setCancelButtonLabel("Stop");
                CompositeProgressListener topProgressListener = new CompositeProgressListener(progressFrame, new double[]{0.1, 0.9});
                topProgressListener.beginSubtask("Identifying original locations");
                CompositeProgressListener progressListener = new CompositeProgressListener(topProgressListener, selectedDocuments.size());
                List<AnnotatedPluginDocument> unRestoreable = new ArrayList<AnnotatedPluginDocument>();
                List<AnnotatedPluginDocument> unRecorded = new ArrayList<AnnotatedPluginDocument>();

                Map<WritableDatabaseService, List<AnnotatedPluginDocument>> destinationToDocuments = new HashMap<WritableDatabaseService, List<AnnotatedPluginDocument>>();

                try{
                    for (AnnotatedPluginDocument doc : selectedDocuments) {
                        progressListener.beginSubtask();

                        if(!(doc.getDatabase() instanceof WritableDatabaseService)) {
                            assert false : "Document's location is not a WritableDatabaseService";
                            unRestoreable.add(doc);
                            continue;
                        }
                        WritableDatabaseService docService = (WritableDatabaseService) doc.getDatabase();

                        // The original location is read from the service currently holding the
                        // document, which is its Deleted Items folder.
                        String originalPath = docService.getOriginalLocationOfDocumentInDeletedItems(doc);
                        if(originalPath == null) {
                            unRecorded.add(doc);
                            continue;
                        }
                        GeneiousService originalService = PluginUtilities.getGeneiousService(originalPath);
                        if (originalService == null) {
                            Logs.info("Can't find original location (" + originalPath + ") for document " + doc.getName());
                            unRestoreable.add(doc);
                            continue;
                        }
                        else if(!(originalService instanceof WritableDatabaseService)) {
                            assert false : "Documents original location is not a WritableDatabaseService";
                            unRestoreable.add(doc);
                            continue;
                        }

                        WritableDatabaseService originalDatabaseService = (WritableDatabaseService) originalService;
                        // Grouping by destination gives one restore or move call per original
                        // folder.
                        List<AnnotatedPluginDocument> docsForDestination = destinationToDocuments.computeIfAbsent(originalDatabaseService, k -> new ArrayList<AnnotatedPluginDocument>());
                        docsForDestination.add(doc);
                    }
                    topProgressListener.beginSubtask("Restoring documents");
                    // One equal subtask per destination folder, not per document.
                    CompositeProgressListener moveToLocationsProgress = new CompositeProgressListener(topProgressListener, destinationToDocuments.entrySet().size());
                    for (Map.Entry<WritableDatabaseService, List<AnnotatedPluginDocument>> entry : destinationToDocuments.entrySet()) {
                        moveToLocationsProgress.beginSubtask("Restoring documents originally from " + entry.getKey().getName());
                        WritableDatabaseService docService = entry.getKey();

                        List<AnnotatedPluginDocument> documentsToMove = entry.getValue();
                        // CustomHandling services restore through their own restoreDocuments call;
                        // Standard documents are simply moved back.
                        if(docService.getDeletedItemsType() == WritableDatabaseService.DeletedItemsType.CustomHandling) {
                            docService.restoreDocuments(documentsToMove, moveToLocationsProgress, true);
                        }
                        else {
                            docService.moveDocuments(documentsToMove, moveToLocationsProgress);
                        }
                    }
                }
                catch (DatabaseServiceException e) {
                    // Cancelled by the user, nothing to report
                    if(e.getCause() instanceof DocumentOperationException.Canceled) {
                        return;
                    }
                    ErrorUtilities.reportError("Failed to restore documents from Deleted Items", e);
                } finally {
                    progressFrame.setComplete();
                }
                // Built after the finally block, so documents set aside before a reported failure
                // are still listed. Both parts can appear in one message.
                String message = "";
                if(!unRestoreable.isEmpty()) {
                    message += "Could not restore " + unRestoreable.size() + " documents from Deleted Items because the folders they came from cannot be found. " +
                            "The folders may have been deleted or renamed. Try drag and dropping them to the location you wish to restore them to.\n\n";
                }
                if(!unRecorded.isEmpty()) {
                    message += "Could not restore " + unRecorded.size() + " documents from Deleted Items because their original location was not recorded. " +
                            "The documents may have been moved to Deleted Items without using the Delete function. Try drag and dropping them to the location you wish to restore them to.";
                }

                if(!message.isEmpty()) {
                    Dialogs.showMessageDialog(message, "Restore Failed", null, Dialogs.DialogIcon.INFORMATION);
                }
            }
        };
        moveToOriginal.start();
    }

    /**
     * Runs as a DelayDialog task and restores the folders one after another. A stop is checked
     * before each folder, so folders already restored stay restored.
     */
    public static void restoreFolders(final List<WritableDatabaseService> serviceToDelete) {
        DelayDialog.executeTask(null, "Restoring Folder" + (serviceToDelete.size() > 1 ? "s" : ""), progressListener -> {
            assert !SwingUtilities.isEventDispatchThread();
            for (int i = 0; i < serviceToDelete.size(); i++) {
                if (progressListener.setProgress(i, serviceToDelete.size())) {
                    return null;  // Cancelled
                }
                restoreFolder(serviceToDelete.get(i));
            }
            return null;
        }, serviceToDelete.size() > 1);
    }

    /**
     * Restores one folder on a new thread without a progress frame. Any dialogs come from
     * moveFolderToOriginalLocation.
     */
    public static void restoreFolderAsync(final WritableDatabaseService folderToDelete) {
        Thread moveToOriginal = new Thread("Move folder to original location") {
            public void run() {
                restoreFolder(folderToDelete);
            }
        };
        moveToOriginal.start();
    }

    /**
     * Standard folders go back to their recorded location, which may ask the user questions.
     * CustomHandling folders call the service's own restore, and cancellation there is ignored.
     * Other types are left as they are.
     */
    private static void restoreFolder(WritableDatabaseService folderToDelete) {
        if(folderToDelete.getDeletedItemsType() == WritableDatabaseService.DeletedItemsType.Standard) {
            WritableDatabaseService source = folderToDelete;
            moveFolderToOriginalLocation(source);
        }
        else if(folderToDelete.getDeletedItemsType() == WritableDatabaseService.DeletedItemsType.CustomHandling) {
            try {
                folderToDelete.restore();
            } catch (DatabaseServiceException.Canceled ignored) {
            } catch (DatabaseServiceException e) {
                ErrorUtilities.reportException(e);
            }
        }
    }

    /**
     * Enabled only when no listed service is read-only; an empty list leaves it enabled, because
     * anyMatch returns false. It sits at popup position 0.
     */
    public static GeneiousAction createRestoreAction(final List<WritableDatabaseService> databaseService) {
        GeneiousAction action = new GeneiousAction(restoreMenuLabel) {
            @Override
            public void actionPerformed(ActionEvent e) {
                DeletedItemsManager.restoreFolders(databaseService);
            }
        };
        action.setInPopupMenu(true, 0);
        action.setEnabled(!databaseService.stream().anyMatch(WritableDatabaseService::isReadOnly));
        return action;
    }

    /**
     * A null recorded location ends with a message. A location that no longer exists can be
     * rebuilt on request: the path is split on "/", the first part is resolved as a service, and
     * each later part is reused if present or created. For example, "LocalDocuments/Projects/Old"
     * with Projects present and Old missing reuses Projects and creates Old. A name clash at the
     * destination can be resolved by renaming before the move.
     */
    private static void moveFolderToOriginalLocation(WritableDatabaseService folderToDelete) {
        String originalPath = folderToDelete.getOriginalLocationOfFolderInDeletedItems();
        if(originalPath == null) {
            String mesage = "Could not restore \"" + folderToDelete.getFolderName() + "\" from Deleted Items because its original location was not recorded. " +
                    "You can restore the data instead by dragging it out of Deleted Items.";
            Dialogs.showMessageDialog(mesage);
            return;
        }
        GeneiousService originalService = PluginUtilities.getGeneiousService(originalPath);
        if (originalService == null) {
            String createFolderAction = "Create Folder(s)";
            String message = "Could not restore \"" + folderToDelete.getFolderName() + "\" from Deleted Items because its original location could not be found. " +
                    "The folder it came from may have been deleted or renamed. Try drag and dropping it to the location you wish to restore it to.";
            // The replacement changes only the displayed text; originalPath itself is left as it
            // was for the lookups below.
            message += "\n\nOriginal location: " + originalPath.replace("LocalDocuments", "Local");
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{createFolderAction, "Cancel"}, "Original Folder Not Found");
            String reponse = Dialogs.showDialog(dialogOptions, message);

            if(!createFolderAction.equals(reponse)) {
                return;
            }
            String[] requiredFolders = originalPath.split("/");
            // The first path part must resolve to a WritableDatabaseService, because each later
            // part is looked up or created under it.
            WritableDatabaseService parent = (WritableDatabaseService) PluginUtilities.getGeneiousService(requiredFolders[0]);
            for(int i = 1, len = requiredFolders.length; i < len; i++) {
                String folderName = requiredFolders[i];
                if(parent.getChildService(folderName) == null) {
                    try {
                        parent = parent.createChildFolder(folderName);
                    } catch (DatabaseServiceException e) {
                        ErrorUtilities.reportError("Failed to create folder \"" + folderName + "\"", e);
                        return;
                    }
                }
                else {
                    parent = (WritableDatabaseService) parent.getChildService(folderName);
                }
            }
            // The rebuilt path is resolved again; if it is still missing, an unchecked exception
            // is thrown rather than moving the folder anywhere else.
            originalService = PluginUtilities.getGeneiousService(originalPath);
            if(originalService == null) {
                throw new IllegalStateException("originalService is still null after creating it");
            }
        }
        WritableDatabaseService dest = (WritableDatabaseService) originalService;
        String myName = folderToDelete.getFolderName();
        if(dest.getChildService(myName) != null) {
            String okLabel = "Rename Folder";
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{okLabel, "Cancel"}, "Folder Already Exists", null, Dialogs.DialogIcon.INFORMATION);
            String reponse = Dialogs.showDialog(dialogOptions, "The folder \"" + folderToDelete.getFolderName() + "\" already exists in the original location.");
            if(!okLabel.equals(reponse)) {
                return;
            }
            // Renaming replaces folderToDelete with the reference to the renamed folder, and that
            // new reference is what gets moved.
            folderToDelete = renameToUniqueFolderName(folderToDelete, dest);
        }

        try{
            // The recorded location is cleared before the move, so a restored folder does not
            // carry an old Deleted Items origin.
            folderToDelete.setOriginalLocationOfFolderInDeletedItems(null);
            folderToDelete.moveTo(dest);
        } catch (DatabaseServiceException e) {
            ErrorUtilities.reportError("Failed to move \"" + folderToDelete.getFolderName() + "\" to original location", e);
        }
    }


    /**
     * Erasing is allowed only when the database root exists, is shown in the service tree, and the
     * Deleted Items service is not read-only. Both the Erase All action's enabled state and
     * eraseAllDeletedItems use this check.
     */
    private static boolean canEraseDeletedItems(WritableDatabaseService deletedService) {
        final WritableDatabaseService databaseRoot = deletedService.getDatabaseRoot();
        return databaseRoot != null && databaseRoot.showInServiceTree() && !deletedService.isReadOnly();
    }
}
