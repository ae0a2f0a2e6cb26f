package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * A database folder whose documents and sub folders can be changed. A database is a tree of such folders; its
 * root is {@link #getDatabaseRoot()}. Changes to a read-only folder are refused, except through
 * {@link WritableDatabaseServiceActions}. Folders of a database may also hold hidden folders and hidden XML
 * elements, for the program's own data.
 */
public abstract class WritableDatabaseService extends DatabaseService implements ColorableService {
    /**
     * How long waitForSearchIndexingToComplete sleeps between checks.
     */
    private static final long INDEXING_POLL_MILLISECONDS = 200;

    /**
     * Set by package code for all folders at once; null until then.
     */
    private static volatile Function<WritableDatabaseService, List<GeneiousAction>> standardFolderActions;

    /**
     * Copy-on-write, so actions can be added while another thread is building the action list.
     */
    private final List<GeneiousAction> additionalActions = new CopyOnWriteArrayList<GeneiousAction>();
    /**
     * Read only on the top folder of a database; see getDeletedItemsRootService.
     */
    private volatile WritableDatabaseService deletedItemsRootService;
    private volatile boolean allowChangingFolderProperties = true;

    /**
     * How deleted documents and folders of a database are kept.
     */
    public enum DeletedItemsType {
        /** they are moved to a Deleted Items folder the program creates in the database */
        Standard,
        /** the database keeps them itself and provides its own Deleted Items folder */
        CustomHandling
    }

    /**
     * @param actionsForFolder creates the actions offered on a writable folder while it is selected (new folder...)
     */
    static void setStandardFolderActions(Function<WritableDatabaseService, List<GeneiousAction>> actionsForFolder) {
        // Replaces the actions for every folder, including folders that already exist.
        standardFolderActions = actionsForFolder;
    }

    /**
     * @return the name of this folder alone (the name of the service may say more)
     */
    public abstract String getFolderName();

    /**
     * @return true if documents and folders may not be added, changed or removed here
     */
    public abstract boolean isReadOnly();

    /**
     * @return true if this folder is in a database on this computer
     */
    public abstract boolean isLocal();

    /**
     * @return true if this folder is in a cloud database
     */
    public abstract boolean isCloud();

    /**
     * @return true if this is a hidden folder, which the user doesn't see
     */
    public abstract boolean isHidden();

    /**
     * @return true if this folder has been deleted
     */
    public abstract boolean isDeleted();

    /**
     * @return true if documents in this folder may refer to other documents of the database
     */
    public abstract boolean supportsReferencesBetweenDocuments();

    /**
     * @param includeSubfolders true to count the documents in sub folders too
     * @return the number of documents
     */
    public abstract int getDocumentCount(boolean includeSubfolders);

    /**
     * @return the documents of the database with the given URNs that can be found
     * @throws DatabaseServiceException if the database can't be read
     */
    public abstract List<AnnotatedPluginDocument> getDocuments(List<URN> urns) throws DatabaseServiceException;

    /**
     * @return true if the document with the given URN is directly in this folder (not in a sub folder)
     */
    public abstract boolean containsDocumentInThisFolder(URN urn) throws DatabaseServiceException;

    /**
     * @return the folder of this folder's database that holds the document with the given URN, or null if none does
     */
    public abstract WritableDatabaseService getDocumentLocation(URN urn) throws DatabaseServiceException;

    /**
     * @return the document holding this folder's view (see {@link FolderViewDocument}), or null if it has none
     */
    public abstract AnnotatedPluginDocument getFolderViewDocument() throws DatabaseServiceException;

    /**
     * Stores a copy of a document in this folder.
     */
    protected abstract AnnotatedPluginDocument _addDocumentCopy(AnnotatedPluginDocument document, ProgressListener progressListener,
                                                                Map<String, Object> searchResultProperties) throws DatabaseServiceException;

    /**
     * Removes a document of this folder from the database.
     */
    protected abstract void _removeDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * @return the new sub folder
     * @throws DatabaseServiceException if it can't be created
     */
    protected abstract WritableDatabaseService _createChildFolder(String folderName) throws DatabaseServiceException;

    /**
     * Removes a sub folder and everything in it.
     */
    protected abstract void _removeChildFolder(String folderName, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * Renames this folder. renameFolder has already checked that the folder holding it allows
     * this.
     */
    protected abstract void _renameFolder(String newName) throws DatabaseServiceException;

    /**
     * Moves this folder into another folder of the same database.
     */
    protected abstract void _moveTo(WritableDatabaseService destination) throws DatabaseServiceException;

    /**
     * @param name   the hidden folder's name
     * @param create true to create it if it doesn't exist
     * @return the hidden folder, or null if it doesn't exist and create is false
     * @throws DatabaseServiceException if it can't be read or created
     */
    public abstract WritableDatabaseService getHiddenFolder(String name, boolean create) throws DatabaseServiceException;

    /**
     * @return the names of the hidden elements stored in this folder
     */
    public abstract String[] getHiddenElementNames() throws DatabaseServiceException;

    /**
     * @return the hidden element with the given name, or null if there is none
     */
    public abstract Element getHiddenElement(String name, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * Stores an element, replacing any hidden element with the same name.
     */
    public abstract void addHiddenElement(String name, Element element, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * Removes the hidden element with the given name from this folder.
     */
    public abstract void removeHiddenElement(String name) throws DatabaseServiceException;

    /**
     * @return the characters with a special meaning in searches of this database (which the user may type)
     */
    public abstract Collection<String> getSpecialQuerySymbols();

    /**
     * @return false while documents added recently aren't yet found by searches
     */
    public abstract boolean isSearchIndexingComplete();

    /**
     * Rebuilds the search index of the database, in the background.
     */
    public abstract void recreateSearchIndex();

    public abstract DeletedItemsType getDeletedItemsType();

    /**
     * @return where a folder in Deleted Items was before it was deleted, or null if unknown
     */
    public abstract String getOriginalLocationOfFolderInDeletedItems();

    /**
     * @param location where this folder was before it was moved to Deleted Items, or null once it is restored
     */
    public abstract void setOriginalLocationOfFolderInDeletedItems(String location) throws DatabaseServiceException;

    /**
     * @return the unique id of the folder a document in Deleted Items was in before it was deleted, or null if unknown
     */
    public abstract String getOriginalLocationOfDocumentInDeletedItems(AnnotatedPluginDocument document);

    /**
     * Restores documents of a {@link DeletedItemsType#CustomHandling} database from its Deleted Items.
     *
     * @param restoreToOriginalLocation true to put them back where they were, false to leave them in this folder
     */
    public abstract void restoreDocuments(List<AnnotatedPluginDocument> documents, ProgressListener progressListener, boolean restoreToOriginalLocation) throws DatabaseServiceException;

    /**
     * Restores this folder of a {@link DeletedItemsType#CustomHandling} database from its Deleted Items.
     */
    public abstract void restore() throws DatabaseServiceException;

    private void checkWritable() throws DatabaseServiceException {
        if (isReadOnly()) {
            throw new DatabaseServiceException("The folder " + getFolderName() + " is read-only", false);
        }
    }

    /**
     * Stores a copy of a document in this folder.
     *
     * @return the stored copy
     * @throws DatabaseServiceException if the folder is read-only or the copy can't be stored
     */
    public AnnotatedPluginDocument addDocumentCopy(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        return addDocumentCopyWithProperties(document, progressListener, null);
    }

    /**
     * Stores a copy of a document in this folder together with the properties it had as a search result.
     *
     * @param searchResultProperties values by field code, or null
     * @return the stored copy
     * @throws DatabaseServiceException if the folder is read-only or the copy can't be stored
     */
    public AnnotatedPluginDocument addDocumentCopyWithProperties(AnnotatedPluginDocument document, ProgressListener progressListener,
                                                                 Map<String, Object> searchResultProperties) throws DatabaseServiceException {
        checkWritable();
        // Listeners are told only after the read-only check passes, so they never hear of a copy
        // that is refused. They are told before the copy is stored, even if storing then fails.
        fireDocumentCopyAboutToBeAdded(document);
        return _addDocumentCopy(document, progressListener, searchResultProperties);
    }

    /**
     * Stores copies of documents in this folder.
     *
     * @return the stored copies, in order; fewer if progressListener was canceled
     */
    public List<AnnotatedPluginDocument> addDocumentCopies(List<AnnotatedPluginDocument> documents, ProgressListener progressListener) throws DatabaseServiceException {
        checkWritable();
        List<AnnotatedPluginDocument> copies = new ArrayList<AnnotatedPluginDocument>(documents.size());
        // At least one subtask, so an empty list still gives a positive count. Three documents
        // give three subtasks, each a third of the progress.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, Math.max(1, documents.size()));
        for (AnnotatedPluginDocument document : documents) {
            // Cancelling stops quietly and returns the copies made so far, unlike moveDocuments
            // and removeDocuments, which throw Canceled.
            if (progress.isCanceled()) {
                break;
            }
            progress.beginSubtask();
            // addDocumentCopy checks writability again and tells the listeners once for each
            // document.
            copies.add(addDocumentCopy(document, progress));
        }
        return copies;
    }

    /**
     * Removes a document of this folder.
     *
     * @throws DatabaseServiceException if the folder is read-only or the document can't be removed
     */
    public void removeDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        checkWritable();
        _removeDocument(document, progressListener);
    }

    /**
     * Removes documents of this folder.
     */
    public void removeDocuments(List<AnnotatedPluginDocument> documents, ProgressListener progressListener) throws DatabaseServiceException {
        removeDocuments(documents, progressListener, false);
    }

    /**
     * Removes documents, checking the read-only status unless told not to ({@link WritableDatabaseServiceActions}).
     * The listener is only asked whether to cancel: callers hand on one that is already complete (DocumentOperationTask).
     */
    void removeDocuments(List<AnnotatedPluginDocument> documents, ProgressListener progressListener, boolean ignoreReadOnlyStatus) throws DatabaseServiceException {
        // Only package code can skip the check. It serves WritableDatabaseServiceActions, which
        // changes read-only folders on purpose.
        if (!ignoreReadOnlyStatus) {
            checkWritable();
        }
        for (AnnotatedPluginDocument document : documents) {
            // Cancelling is checked before each document. Documents removed before the cancel stay
            // removed, and the same listener goes to every removal rather than a share of it.
            if (progressListener.isCanceled()) {
                throw new DatabaseServiceException.Canceled();
            }
            _removeDocument(document, progressListener);
        }
    }

    /**
     * Stores a copy of a document without checking the read-only status ({@link WritableDatabaseServiceActions}).
     */
    AnnotatedPluginDocument addDocumentCopyIgnoringReadOnlyStatus(AnnotatedPluginDocument document, ProgressListener progressListener,
                                                                  Map<String, Object> searchResultProperties) throws DatabaseServiceException {
        // Same as addDocumentCopyWithProperties but without checkWritable; listeners are still
        // told.
        fireDocumentCopyAboutToBeAdded(document);
        return _addDocumentCopy(document, progressListener, searchResultProperties);
    }

    /**
     * Moves a document into this folder from the folder that holds it.
     *
     * @return the document in this folder
     * @throws DatabaseServiceException if either folder is read-only or the document can't be moved
     */
    public AnnotatedPluginDocument moveDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        // A document already in this folder is returned as it is. No read-only check is made and
        // no listener is told, so this works even on a read-only folder.
        if (document.getDatabase() == this) {
            return document;
        }
        checkWritable();
        // The source folder is checked here, before anything changes, so a read-only source is
        // refused before a copy is made in this folder.
        if (document.getDatabase() instanceof WritableDatabaseService) {
            ((WritableDatabaseService) document.getDatabase()).checkWritable();
        }
        // The copy is stored before the original is removed, so a failure while storing leaves the
        // document where it was. The removal gets ProgressListener.EMPTY, so once the copy exists,
        // cancelling can no longer stop the original being removed.
        fireDocumentCopyAboutToBeAdded(document);
        AnnotatedPluginDocument copy = _addMovedDocument(document, progressListener);
        if (document.getDatabase() instanceof WritableDatabaseService) {
            ((WritableDatabaseService) document.getDatabase()).removeDocument(document, ProgressListener.EMPTY);
        }
        return copy;
    }

    /**
     * Stores in this folder the copy of a document that is moved here, which stands for the document from then on; by
     * default as {@link #_addDocumentCopy} stores any copy.
     */
    protected AnnotatedPluginDocument _addMovedDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        return _addDocumentCopy(document, progressListener, null);
    }

    /**
     * Moves documents into this folder.
     *
     * @return the documents in this folder, in order
     */
    public List<AnnotatedPluginDocument> moveDocuments(List<AnnotatedPluginDocument> documents, ProgressListener progressListener) throws DatabaseServiceException {
        // Writability isn't checked up front. Each moveDocument checks it, so a refusal partway
        // leaves the earlier documents already moved.
        List<AnnotatedPluginDocument> moved = new ArrayList<AnnotatedPluginDocument>(documents.size());
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, Math.max(1, documents.size()));
        for (AnnotatedPluginDocument document : documents) {
            if (progress.isCanceled()) {
                // Throws rather than returning part of the list, so the caller can't take the
                // documents moved before the cancel for the whole result.
                throw new DatabaseServiceException.Canceled();
            }
            progress.beginSubtask();
            moved.add(moveDocument(document, progress));
        }
        return moved;
    }

    /**
     * @param searchText text to find in the documents of this folder; empty for all of them
     * @return the documents found
     * @throws IllegalStateException if the database can't be searched
     */
    public List<AnnotatedPluginDocument> retrieve(String searchText) {
        try {
            // The extended query is given no options beyond the text.
            return retrieve(Query.Factory.createExtendedQuery(searchText, Collections.<String, Object>emptyMap()), ProgressListener.EMPTY);
        } catch (DatabaseServiceException e) {
            // Turns the checked exception into an unchecked one for callers of this convenience
            // method, keeping the cause.
            throw new IllegalStateException("Could not search " + getFolderName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return the documents of this folder matching query
     */
    public List<AnnotatedPluginDocument> retrieve(Query query, ProgressListener progressListener) throws DatabaseServiceException {
        final List<AnnotatedPluginDocument> found = new ArrayList<AnnotatedPluginDocument>();
        retrieve(query, new RetrieveCallback(progressListener) {
            @Override
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                // A writable database must hand back stored documents. A bare PluginDocument here
                // is treated as a broken database rather than being wrapped.
                throw new IllegalStateException("A writable database must return stored documents, not " + document.getName());
            }

            @Override
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                // Adds are synchronized in case the callback is called from more than one thread.
                synchronized (found) {
                    found.add(document);
                }
            }
        }, new URN[0]);
        return found;
    }

    /**
     * Waits until {@link #isSearchIndexingComplete()}, or the program shuts the database down.
     */
    public void waitForSearchIndexingToComplete() {
        // Polls every INDEXING_POLL_MILLISECONDS. It also stops once the database is shutting
        // down, so it can return while indexing is still incomplete instead of waiting forever.
        while (!isSearchIndexingComplete() && !hasShutdownOrStartedShuttingDown()) {
            ThreadUtilities.sleep(INDEXING_POLL_MILLISECONDS);
        }
    }

    /**
     * @return the new sub folder
     * @throws DatabaseServiceException if sub folders can't be changed here or the folder can't be created
     */
    public WritableDatabaseService createChildFolder(String folderName) throws DatabaseServiceException {
        if (!canModifySubFolders()) {
            throw new DatabaseServiceException("Can't create folder in " + getFolderName() + ": its sub folders can't be changed", false);
        }
        return _createChildFolder(folderName);
    }

    /**
     * Removes a sub folder and everything in it.
     *
     * @throws DatabaseServiceException if sub folders can't be changed here or the folder can't be removed
     */
    public void removeChildFolder(String folderName) throws DatabaseServiceException {
        removeChildFolder(folderName, ProgressListener.EMPTY);
    }

    /**
     * Removes a sub folder and everything in it.
     *
     * @throws DatabaseServiceException if sub folders can't be changed here or the folder can't be removed
     */
    public void removeChildFolder(String folderName, ProgressListener progressListener) throws DatabaseServiceException {
        if (!canModifySubFolders()) {
            throw new DatabaseServiceException("Can't remove folder from " + getFolderName() + ": its sub folders can't be changed", false);
        }
        _removeChildFolder(folderName, progressListener);
    }

    public void renameFolder(String newName) throws DatabaseServiceException {
        // A folder with no writable parent has nothing to check here. Renaming depends on the
        // parent allowing changes to its sub folders, not on this folder's own read-only status.
        WritableDatabaseService parent = getParentService() instanceof WritableDatabaseService ? (WritableDatabaseService) getParentService() : null;
        if (parent != null && !parent.canModifySubFolders()) {
            throw new DatabaseServiceException("Can't rename folder " + getFolderName() + ": the folder holding it can't be changed", false);
        }
        _renameFolder(newName);
    }

    /**
     * Moves this folder into another folder.
     *
     * @throws DatabaseServiceException if {@link #canMoveTo(WritableDatabaseService)} is false or the move fails
     */
    public void moveTo(WritableDatabaseService destination) throws DatabaseServiceException {
        if (!canMoveTo(destination)) {
            throw new DatabaseServiceException("Can't move folder " + getFolderName() + " to " + destination.getFolderName(), false);
        }
        _moveTo(destination);
    }

    /**
     * @return true if this folder can be moved into destination: a folder of the same database that is neither
     * this folder nor inside it, and both this folder's parent and destination allow changing their sub folders
     */
    public boolean canMoveTo(WritableDatabaseService destination) {
        // A folder without a parent (a top folder) never moves. isSameRootService is false for a
        // null destination, so the calls after it are never made on null.
        if (!isSameRootService(destination) || !destination.canModifySubFolders() || getParentService() == null) {
            return false;
        }
        if (getParentService() instanceof WritableDatabaseService && !((WritableDatabaseService) getParentService()).canModifySubFolders()) {
            return false;
        }
        // Walks up from destination towards the top. Meeting this folder means destination is this
        // folder or inside it, and the move would put a folder inside itself. For example, moving
        // A into A/B reaches A from B.
        for (GeneiousService service = destination; service != null; service = service.getParentService()) {
            if (service == this) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true if documents in this folder may be edited
     */
    public boolean canEditDocuments() {
        return !isReadOnly();
    }

    /**
     * @return true if sub folders may be added to, removed from or moved within this folder
     */
    public boolean canModifySubFolders() {
        return !isReadOnly();
    }

    /**
     * @param allow false to stop the user renaming, recoloring or deleting this folder
     */
    public void setAllowChangingFolderProperties(boolean allow) {
        allowChangingFolderProperties = allow;
    }

    /**
     * @return true if the user may rename, recolor or delete this folder
     */
    public boolean isAllowChangingFolderProperties() {
        // Both the flag and writability must allow it, so a read-only folder is never changeable
        // whatever the flag says.
        return allowChangingFolderProperties && !isReadOnly();
    }

    /**
     * @return the top folder of the database this folder is in
     */
    public WritableDatabaseService getDatabaseRoot() {
        WritableDatabaseService root = this;
        // Climbs while the parent is still a writable folder. For folder C in B in A, where A's
        // parent is some other kind of service, the result is A.
        while (root.getParentService() instanceof WritableDatabaseService) {
            root = (WritableDatabaseService) root.getParentService();
        }
        return root;
    }

    /**
     * @return true if service is in the same database as this folder
     */
    public boolean isSameRootService(WritableDatabaseService service) {
        // Compares top folders by identity. A null service is never in the same database.
        return service != null && service.getDatabaseRoot() == getDatabaseRoot();
    }

    /**
     * @param folderName the name of a sub folder
     * @return the sub folder with that name, or null
     */
    public WritableDatabaseService getChildService(String folderName) {
        for (GeneiousService child : getChildServices()) {
            if (child instanceof WritableDatabaseService && ((WritableDatabaseService) child).getFolderName().equals(folderName)) {
                return (WritableDatabaseService) child;
            }
        }
        return null;
    }

    /**
     * @return the Deleted Items folder of this folder's database, or null if it has none yet
     */
    public WritableDatabaseService getDeletedItemsRootService() {
        WritableDatabaseService root = getDatabaseRoot();
        // Only the top folder stores the Deleted Items folder; every other folder asks its top
        // folder, so the whole database shares one value.
        return root == this ? deletedItemsRootService : root.getDeletedItemsRootService();
    }

    /**
     * @param service the Deleted Items folder of this database, created for a {@link DeletedItemsType#Standard} database
     */
    public void setDeletedItemsRootService(WritableDatabaseService service) {
        // Always written on the top folder, whichever folder of the database it is called on.
        getDatabaseRoot().deletedItemsRootService = service;
    }

    /**
     * @return true if this is the Deleted Items folder of its database
     */
    public boolean isDeletedItemsRootFolder() {
        // By identity; false while the database has no Deleted Items folder.
        return getDeletedItemsRootService() == this;
    }

    /**
     * @return true if this is the Deleted Items folder of its database or a folder inside it
     */
    public boolean isDeletedItemsRootOrChildFolder() {
        WritableDatabaseService deletedItems = getDeletedItemsRootService();
        if (deletedItems == null) {
            return false;
        }
        // Starts at this folder itself, so the Deleted Items folder counts as well as folders
        // inside it.
        for (GeneiousService service = this; service != null; service = service.getParentService()) {
            if (service == deletedItems) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param action an action offered while this folder is selected, besides the standard folder actions
     */
    public void addAdditionalAction(GeneiousAction action) {
        additionalActions.add(action);
    }

    /**
     * @return the standard folder actions (unless this folder is read-only) followed by the additional actions
     */
    @Override
    public List<GeneiousAction> getActionsEnabledWhenServiceSelected() {
        // A copy, so the list from super is never changed.
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>(super.getActionsEnabledWhenServiceSelected());
        // The volatile field is read once, so the null check and the apply below see the same
        // value even if it is set meanwhile. Until it is set, no standard actions are offered.
        Function<WritableDatabaseService, List<GeneiousAction>> folderActions = standardFolderActions;
        if (!isReadOnly() && folderActions != null) {
            actions.addAll(folderActions.apply(this));
        }
        // Additional actions are offered even on a read-only folder.
        actions.addAll(additionalActions);
        return actions;
    }

    /**
     * A folder that holds nothing and can't be changed, standing in a folder tree for something that isn't a
     * folder of any database (e.g. a group of documents chosen elsewhere).
     */
    public static class DummyService extends WritableDatabaseService {
        private final String name;
        private final String uniqueId;
        private final Icons icons;

        public DummyService(String name, String uniqueId, Icons icons) {
            this.name = name;
            this.uniqueId = uniqueId;
            this.icons = icons;
        }

        /**
         * Returns the exception rather than throwing it, so each caller writes throw readOnly()
         * and the compiler sees that the method ends there.
         */
        private DatabaseServiceException readOnly() {
            return new DatabaseServiceException(name + " is not a folder that can hold documents", false);
        }

        @Override
        public String getUniqueID() {
            return uniqueId;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getFolderName() {
            return name;
        }

        @Override
        public String getDescription() {
            return name;
        }

        @Override
        public String getHelp() {
            return null;
        }

        @Override
        public Icons getIcons() {
            return icons;
        }

        @Override
        protected void initialize(GeneiousServiceListener listener) {
            // nothing to set up: the folder holds nothing
        }

        @Override
        public boolean isReadOnly() {
            // Always read-only, so the public methods refuse before reaching the underscore
            // methods. Those methods still throw because package code can reach them without the
            // read-only check.
            return true;
        }

        @Override
        public boolean isLocal() {
            return true;
        }

        @Override
        public boolean isCloud() {
            return false;
        }

        @Override
        public boolean isHidden() {
            return false;
        }

        @Override
        public boolean isDeleted() {
            return false;
        }

        @Override
        public boolean supportsReferencesBetweenDocuments() {
            return false;
        }

        @Override
        public int getDocumentCount(boolean includeSubfolders) {
            return 0;
        }

        @Override
        public List<AnnotatedPluginDocument> getDocuments(List<URN> urns) {
            return Collections.emptyList();
        }

        @Override
        public boolean containsDocumentInThisFolder(URN urn) {
            return false;
        }

        @Override
        public WritableDatabaseService getDocumentLocation(URN urn) {
            return null;
        }

        @Override
        public AnnotatedPluginDocument getFolderViewDocument() {
            return null;
        }

        @Override
        public ExtendedSearchOption[] getExtendedSearchOptions(boolean allOptions) {
            return new ExtendedSearchOption[0];
        }

        @Override
        protected AnnotatedPluginDocument _addDocumentCopy(AnnotatedPluginDocument document, ProgressListener progressListener, Map<String, Object> searchResultProperties) throws DatabaseServiceException {
            throw readOnly();
        }

        @Override
        protected void _removeDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
            throw readOnly();
        }

        @Override
        protected WritableDatabaseService _createChildFolder(String folderName) throws DatabaseServiceException {
            throw readOnly();
        }

        @Override
        protected void _removeChildFolder(String folderName, ProgressListener progressListener) throws DatabaseServiceException {
            throw readOnly();
        }

        @Override
        protected void _renameFolder(String newName) throws DatabaseServiceException {
            throw readOnly();
        }

        @Override
        protected void _moveTo(WritableDatabaseService destination) throws DatabaseServiceException {
            throw readOnly();
        }

        @Override
        public WritableDatabaseService getHiddenFolder(String folderName, boolean create) throws DatabaseServiceException {
            // Asking without create gets null, meaning no such hidden folder. Only creating is
            // refused.
            if (create) {
                throw readOnly();
            }
            return null;
        }

        @Override
        public String[] getHiddenElementNames() {
            return new String[0];
        }

        @Override
        public Element getHiddenElement(String elementName, ProgressListener progressListener) {
            return null;
        }

        @Override
        public void addHiddenElement(String elementName, Element element, ProgressListener progressListener) throws DatabaseServiceException {
            throw readOnly();
        }

        @Override
        public void removeHiddenElement(String elementName) throws DatabaseServiceException {
            throw readOnly();
        }

        @Override
        public Collection<String> getSpecialQuerySymbols() {
            return Collections.emptyList();
        }

        @Override
        public boolean isSearchIndexingComplete() {
            return true;
        }

        @Override
        public void recreateSearchIndex() {
            // nothing is indexed: the folder holds nothing
        }

        @Override
        public DeletedItemsType getDeletedItemsType() {
            // Standard, though the folder never holds deleted items.
            return DeletedItemsType.Standard;
        }

        @Override
        public String getOriginalLocationOfFolderInDeletedItems() {
            return null;
        }

        @Override
        public void setOriginalLocationOfFolderInDeletedItems(String location) throws DatabaseServiceException {
            throw readOnly();
        }

        @Override
        public String getOriginalLocationOfDocumentInDeletedItems(AnnotatedPluginDocument document) {
            return null;
        }

        @Override
        public void restoreDocuments(List<AnnotatedPluginDocument> documents, ProgressListener progressListener, boolean restoreToOriginalLocation) throws DatabaseServiceException {
            throw readOnly();
        }

        @Override
        public void restore() throws DatabaseServiceException {
            throw readOnly();
        }

        @Override
        public Color getColor(boolean inherited) {
            return null;
        }

        @Override
        public void setColor(Color color) {
            // Unchecked, because setColor declares no checked exception.
            throw new UnsupportedOperationException(name + " can't be colored");
        }

        @Override
        public boolean isBrowsable() {
            // Browsable, so it can be opened like a folder; retrieve then finds nothing and it
            // shows empty.
            return true;
        }

        @Override
        public QueryField[] getSearchFields() {
            return new QueryField[0];
        }

        @Override
        public boolean isDocumentUnreadStatusEnabled() {
            return false;
        }

        @Override
        public boolean showAdvancedSearchByDefault() {
            return false;
        }

        @Override
        public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) {
            // the folder holds no documents, so none match
        }

        @Override
        public void retrieve(AnnotatedPluginDocument[] summaryDocuments, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
            // Throws rather than returning nothing, because none of the summaries can be documents
            // of this folder.
            throw new DatabaseServiceException(name + " has no documents to download", false);
        }
    }
}
