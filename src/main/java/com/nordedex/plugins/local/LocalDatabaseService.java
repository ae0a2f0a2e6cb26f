package com.nordedex.plugins.local;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentListener;
import com.nordedex.geneious.publicapi.documents.FieldValueXml;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import jebl.util.ProgressListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A folder of the local database; the root folder (unique id {@value #ROOT_ID}) stands for the whole database.
 * A folder's unique id is the slash-joined path of folder names below the root, e.g. "LocalDocuments/A/B".
 * <p>
 * Each folder is a directory (the root's is "data" in the plugin's data folder, ".localDatabase" in the data directory)
 * holding a "folder.xml" with its name, colour, hidden status, the location it had before it was moved to
 * Deleted Items and its hidden elements; a file for each document, written with the program's own XML
 * serialization of documents (the document element of the Geneious format); and a directory for each sub
 * folder. The database is read from disk when it is first used and every change is written at once.
 * <p>
 * A folder that is renamed or moved gets a new service (its unique id changes); the old one is removed from
 * its parent and the new one added.
 */
public class LocalDatabaseService extends WritableDatabaseService {
    static final String ROOT_ID = "LocalDocuments";
    private static final String ROOT_NAME = "Local";
    /** the hidden folder where operation records are kept (OperationManagerCallbackImplementation) */
    private static final String PARENT_DESCENDANTS_FOLDER = "parentDescendants";
    /** folders created with this name are hidden (FileImporterManager.createTempImportFolder) */
    private static final String HIDDEN_IMPORT_FOLDER_PREFIX = "Hidden Import Temp Folder 730458435";
    private static final String INCLUDE_SUBFOLDERS_OPTION = "includeSubfolders";

    private static final String FOLDER_FILE = "folder.xml";
    private static final String DOCUMENT_FILE_EXTENSION = ".xml";
    private static final String FOLDER_ELEMENT = "folder";
    private static final String NAME_ATTRIBUTE = "name";
    private static final String HIDDEN_ATTRIBUTE = "hidden";
    private static final String COLOR_ATTRIBUTE = "color";
    private static final String ORIGINAL_LOCATION_ATTRIBUTE = "originalLocation";
    private static final String HIDDEN_ELEMENT = "hiddenElement";
    private static final String DOCUMENT_ELEMENT = "document";
    private static final String PROPERTIES_ELEMENT = "properties";
    private static final String PLUGIN_DOCUMENT_ELEMENT = "pluginDocument";
    private static final String SEARCH_RESULT_PROPERTIES_ELEMENT = "searchResultProperties";
    private static final String PROPERTY_ELEMENT = "property";
    private static final String CODE_ATTRIBUTE = "code";

    private final Database database;
    private final LocalDatabaseService parentFolder;
    private final String folderName;
    private final boolean hidden;
    private File directory;
    private Color color;
    private String originalLocation;
    private final Map<String, Element> hiddenElements = new LinkedHashMap<String, Element>();
    private final Map<URN, StoredDocument> documents = new LinkedHashMap<URN, StoredDocument>();
    private final List<LocalDatabaseService> folders = new ArrayList<LocalDatabaseService>();
    private volatile boolean deleted = false;
    private GeneiousServiceListener listener;

    private LocalDatabaseService(Database database, LocalDatabaseService parentFolder, String folderName, boolean hidden, File directory) {
        this.database = database;
        this.parentFolder = parentFolder;
        this.folderName = folderName;
        this.hidden = hidden;
        this.directory = directory;
    }

    /**
     * @param directory the folder the database is kept in
     * @return the root of the database kept there, read when it is first used
     */
    static LocalDatabaseService createRoot(File directory) {
        Database database = new Database();
        database.root = new LocalDatabaseService(database, null, ROOT_NAME, false, directory);
        return database.root;
    }

    /**
     * What the folders of one database share: its lock, its search index and the listener that writes changed
     * documents.
     */
    private static final class Database {
        private LocalDatabaseService root;
        private boolean loaded = false;
        /** the lower case text a text search looks in, by document */
        private final Map<URN, String> searchIndex = new HashMap<URN, String>();
        private volatile boolean indexing = false;
        private final DocumentListener documentWriter = (document, repopulateDocumentViewers) -> {
            if (document.getDatabase() instanceof LocalDatabaseService) {
                ((LocalDatabaseService) document.getDatabase()).documentChanged(document);
            }
        };

        /**
         * Reads the database from disk the first time it is used.
         */
        private synchronized void ensureLoaded() {
            if (loaded) {
                return;
            }
            loaded = true;
            if (!root.directory.isDirectory() && !root.directory.mkdirs()) {
                Logs.warning("Could not create the local database folder " + root.directory);
            }
            root.load();
            if (root.findFolder(PARENT_DESCENDANTS_FOLDER, true) == null) {
                try {
                    root.createFolder(PARENT_DESCENDANTS_FOLDER, true);
                } catch (DatabaseServiceException e) {
                    Logs.warning("Could not create the hidden folder " + PARENT_DESCENDANTS_FOLDER + ": " + e.getMessage());
                }
            }
            startIndexing();
        }

        /**
         * Indexes every document of the database in the background; searches find documents that aren't indexed
         * yet by looking at them directly.
         */
        private void startIndexing() {
            indexing = true;
            Thread thread = new Thread("Index local database") {
                @Override
                public void run() {
                    List<StoredDocument> all = new ArrayList<StoredDocument>();
                    synchronized (Database.this) {
                        root.collectDocuments(all, true);
                    }
                    for (StoredDocument stored : all) {
                        if (root.hasShutdownOrStartedShuttingDown()) {
                            break;
                        }
                        index(stored.document);
                    }
                    indexing = false;
                }
            };
            thread.setDaemon(true);
            thread.start();
        }

        private void index(AnnotatedPluginDocument document) {
            StringBuilder text = new StringBuilder(document.getName());
            for (DocumentField field : document.getExtendedDisplayableFields()) {
                Object value = document.getFieldValue(field);
                if (value != null) {
                    text.append('\n').append(value);
                }
            }
            synchronized (searchIndex) {
                searchIndex.put(document.getURN(), text.toString().toLowerCase());
            }
        }

        private void unindex(URN urn) {
            synchronized (searchIndex) {
                searchIndex.remove(urn);
            }
        }

        /**
         * @return true if the document has every word of the query's text, or null if it isn't indexed
         */
        private Boolean matchesIndex(BasicSearchQuery query, URN urn) {
            String text;
            synchronized (searchIndex) {
                text = searchIndex.get(urn);
            }
            if (text == null) {
                return null;
            }
            for (String word : query.getSearchText().trim().toLowerCase().split("\\s+")) {
                if (!text.contains(word)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * A document of a folder, with the file it is kept in.
     */
    private static final class StoredDocument {
        private final AnnotatedDocumentImplementation document;
        private final String fileName;
        private final Map<String, Object> searchResultProperties;
        /** the unique id of the folder the document was in before it was moved to Deleted Items, or null */
        private final String originalLocation;

        private StoredDocument(AnnotatedDocumentImplementation document, String fileName, Map<String, Object> searchResultProperties, String originalLocation) {
            this.document = document;
            this.fileName = fileName;
            this.searchResultProperties = searchResultProperties;
            this.originalLocation = originalLocation;
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // Reading and writing

    /**
     * Reads this folder's metadata, documents and sub folders from its directory.
     */
    private void load() {
        File folderFile = new File(directory, FOLDER_FILE);
        if (folderFile.isFile()) {
            try {
                Element folderElement = readXml(folderFile);
                String rgb = folderElement.getAttributeValue(COLOR_ATTRIBUTE);
                color = rgb != null ? new Color(Integer.parseInt(rgb), true) : null;
                originalLocation = folderElement.getAttributeValue(ORIGINAL_LOCATION_ATTRIBUTE);
                for (Object child : folderElement.getChildren(HIDDEN_ELEMENT)) {
                    Element hiddenElement = (Element) child;
                    if (!hiddenElement.getChildren().isEmpty()) {
                        hiddenElements.put(hiddenElement.getAttributeValue(NAME_ATTRIBUTE), (Element) ((Element) hiddenElement.getChildren().get(0)).clone());
                    }
                }
            } catch (IOException | NumberFormatException e) {
                Logs.warning("Could not read " + folderFile + ": " + e.getMessage());
            }
        }
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory() && new File(file, FOLDER_FILE).isFile()) {
                try {
                    Element childElement = readXml(new File(file, FOLDER_FILE));
                    LocalDatabaseService child = new LocalDatabaseService(database, this, childElement.getAttributeValue(NAME_ATTRIBUTE),
                            Boolean.parseBoolean(childElement.getAttributeValue(HIDDEN_ATTRIBUTE)), file);
                    child.load();
                    folders.add(child);
                } catch (IOException e) {
                    Logs.warning("Could not read the folder " + file + ": " + e.getMessage());
                }
            } else if (file.isFile() && file.getName().endsWith(DOCUMENT_FILE_EXTENSION) && !file.getName().equals(FOLDER_FILE)) {
                try {
                    StoredDocument stored = readDocument(file);
                    stored.document.setDatabase(this);
                    stored.document.addWeakReferenceDocumentListener(database.documentWriter);
                    documents.put(stored.document.getURN(), stored);
                } catch (IOException | XMLSerializationException e) {
                    Logs.warning("Could not read the document " + file + ": " + e.getMessage());
                }
            }
        }
    }

    private StoredDocument readDocument(File file) throws IOException, XMLSerializationException {
        Element element = readXml(file);
        Element properties = element.getChild(PROPERTIES_ELEMENT);
        Element pluginDocument = element.getChild(PLUGIN_DOCUMENT_ELEMENT);
        if (properties == null || properties.getChildren().isEmpty() || pluginDocument == null || pluginDocument.getChildren().isEmpty()) {
            throw new IOException("The file holds no document");
        }
        AnnotatedDocumentImplementation document = new AnnotatedDocumentImplementation((Element) properties.getChildren().get(0),
                (Element) pluginDocument.getChildren().get(0));
        Map<String, Object> searchResultProperties = null;
        Element propertiesElement = element.getChild(SEARCH_RESULT_PROPERTIES_ELEMENT);
        if (propertiesElement != null) {
            searchResultProperties = new LinkedHashMap<String, Object>();
            for (Object child : propertiesElement.getChildren(PROPERTY_ELEMENT)) {
                Element property = (Element) child;
                searchResultProperties.put(property.getAttributeValue(CODE_ATTRIBUTE), FieldValueXml.valueFromXML(property));
            }
        }
        return new StoredDocument(document, file.getName(), searchResultProperties, element.getAttributeValue(ORIGINAL_LOCATION_ATTRIBUTE));
    }

    private void writeDocument(StoredDocument stored) throws IOException {
        Element element = new Element(DOCUMENT_ELEMENT);
        if (stored.originalLocation != null) {
            element.setAttribute(ORIGINAL_LOCATION_ATTRIBUTE, stored.originalLocation);
        }
        element.addContent(new Element(PROPERTIES_ELEMENT).addContent(stored.document.getAnnotatedDocumentXml()));
        element.addContent(new Element(PLUGIN_DOCUMENT_ELEMENT).addContent(stored.document.getPluginDocumentXml(ProgressListener.EMPTY)));
        if (stored.searchResultProperties != null) {
            Element propertiesElement = new Element(SEARCH_RESULT_PROPERTIES_ELEMENT);
            for (Map.Entry<String, Object> property : stored.searchResultProperties.entrySet()) {
                Object value = property.getValue();
                if (value == null) {
                    continue;
                }
                boolean storable = value instanceof String || value instanceof Boolean || value instanceof Integer || value instanceof Long
                        || value instanceof Float || value instanceof Double || value instanceof Date;
                Element propertyElement = FieldValueXml.valueToXML(PROPERTY_ELEMENT, storable ? value : value.toString());
                propertiesElement.addContent(propertyElement.setAttribute(CODE_ATTRIBUTE, property.getKey()));
            }
            element.addContent(propertiesElement);
        }
        writeXml(new File(directory, stored.fileName), element);
    }

    private void writeFolderFile() throws DatabaseServiceException {
        Element element = new Element(FOLDER_ELEMENT);
        element.setAttribute(NAME_ATTRIBUTE, folderName);
        element.setAttribute(HIDDEN_ATTRIBUTE, Boolean.toString(hidden));
        if (color != null) {
            element.setAttribute(COLOR_ATTRIBUTE, Integer.toString(color.getRGB()));
        }
        if (originalLocation != null) {
            element.setAttribute(ORIGINAL_LOCATION_ATTRIBUTE, originalLocation);
        }
        for (Map.Entry<String, Element> hiddenElement : hiddenElements.entrySet()) {
            element.addContent(new Element(HIDDEN_ELEMENT).setAttribute(NAME_ATTRIBUTE, hiddenElement.getKey())
                    .addContent((Element) hiddenElement.getValue().clone()));
        }
        try {
            writeXml(new File(directory, FOLDER_FILE), element);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Could not save the folder " + folderName + ": " + e.getMessage(), false);
        }
    }

    private static Element readXml(File file) throws IOException {
        try {
            return new SAXBuilder().build(file).getRootElement();
        } catch (JDOMException e) {
            throw new IOException("Could not read " + file.getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Writes the element to a file beside the target, then puts it in the target's place, so a failed write
     * leaves the old file.
     */
    private static void writeXml(File file, Element element) throws IOException {
        File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(temporary)) {
            new XMLOutputter(Format.getRawFormat()).output(new Document(element), out);
        }
        if (!FileUtilities.renameToWithRetry(temporary, file) && !(file.delete() && temporary.renameTo(file))) {
            throw new IOException("Could not replace " + file);
        }
    }

    /**
     * Writes a stored document again after it was changed (renamed, marked read, edited...). The folder's documents
     * stay the same, so browsing them isn't started again: the lists showing the document follow its changes.
     */
    private void documentChanged(AnnotatedPluginDocument document) {
        StoredDocument stored;
        synchronized (database) {
            stored = documents.get(document.getURN());
            if (stored == null || stored.document != document || deleted) {
                return;
            }
            try {
                writeDocument(stored);
            } catch (IOException e) {
                Logs.warning("Could not save " + document.getName() + ": " + e.getMessage());
            }
        }
        database.index(document);
    }

    // ---------------------------------------------------------------------------------------------------------
    // The service

    @Override
    public String getUniqueID() {
        return parentFolder == null ? ROOT_ID : parentFolder.getUniqueID() + "/" + folderName;
    }

    @Override
    public String getName() {
        return folderName;
    }

    @Override
    public String getFolderName() {
        return folderName;
    }

    @Override
    public String getDescription() {
        return parentFolder == null ? "Documents kept on this computer" : "A folder of documents kept on this computer";
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public Icons getIcons() {
        if (parentFolder == null) {
            return StandardIcons.database.getIcons();
        }
        return isDeletedItemsRootFolder() ? StandardIcons.trash.getIcons() : StandardIcons.folder.getIcons();
    }

    /**
     * Reports the sub folders to the listener.
     */
    @Override
    protected void initialize(GeneiousServiceListener listener) {
        database.ensureLoaded();
        List<LocalDatabaseService> children;
        synchronized (database) {
            this.listener = listener;
            children = new ArrayList<LocalDatabaseService>(folders);
        }
        for (LocalDatabaseService child : children) {
            listener.childServiceAdded(child);
        }
    }

    /**
     * @return the folder holding this one; for the root, the service it was added to
     */
    @Override
    public GeneiousService getParentService() {
        return parentFolder != null ? parentFolder : super.getParentService();
    }

    /**
     * @return the sub folders, hidden ones included
     */
    @Override
    public List<GeneiousService> getChildServices() {
        database.ensureLoaded();
        synchronized (database) {
            return Collections.unmodifiableList(new ArrayList<GeneiousService>(folders));
        }
    }

    @Override
    public boolean showInServiceTree() {
        return !hidden;
    }

    @Override
    public boolean hasUnreadDocs(boolean includeChildren) {
        synchronized (database) {
            for (StoredDocument stored : documents.values()) {
                if (stored.document.isUnread()) {
                    return true;
                }
            }
        }
        return super.hasUnreadDocs(includeChildren);
    }

    @Override
    public boolean isReadOnly() {
        return false;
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
        return hidden;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public boolean supportsReferencesBetweenDocuments() {
        return true;
    }

    @Override
    public boolean isBrowsable() {
        return true;
    }

    /**
     * @return any field, and each standard text field, searched with "contains"
     */
    @Override
    public QueryField[] getSearchFields() {
        List<QueryField> fields = new ArrayList<QueryField>();
        fields.add(new QueryField(DocumentField.ALL, Condition.values()));
        for (DocumentField field : DocumentField.ALL_STANDARD_FIELDS) {
            if (field.getValueType() == String.class && !field.equals(DocumentField.ALL)) {
                fields.add(new QueryField(field, Condition.values()));
            }
        }
        return fields.toArray(new QueryField[0]);
    }

    @Override
    public ExtendedSearchOption[] getExtendedSearchOptions(boolean allOptions) {
        return new ExtendedSearchOption[]{new ExtendedSearchOption(INCLUDE_SUBFOLDERS_OPTION, "Search subfolders")};
    }

    @Override
    public boolean isDocumentUnreadStatusEnabled() {
        return true;
    }

    @Override
    public boolean showAdvancedSearchByDefault() {
        return false;
    }

    @Override
    public Color getColor(boolean inherited) {
        synchronized (database) {
            if (color != null || !inherited || parentFolder == null) {
                return color;
            }
        }
        return parentFolder.getColor(true);
    }

    @Override
    public void setColor(Color color) {
        synchronized (database) {
            this.color = color;
            try {
                writeFolderFile();
            } catch (DatabaseServiceException e) {
                Logs.warning(e.getMessage());
            }
        }
        GeneiousServiceListener current = listener;
        if (current != null) {
            current.iconsChanged();
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // Documents

    /**
     * @param all               receives the stored documents
     * @param includeSubfolders true to add those of the sub folders too (not hidden ones, nor Deleted Items unless
     *                          this folder is in it)
     */
    private void collectDocuments(List<StoredDocument> all, boolean includeSubfolders) {
        all.addAll(documents.values());
        if (includeSubfolders) {
            for (LocalDatabaseService child : folders) {
                if (!child.hidden && (!child.isDeletedItemsRootFolder() || isDeletedItemsRootOrChildFolder())) {
                    child.collectDocuments(all, true);
                }
            }
        }
    }

    /**
     * @return the folder of this database holding the document, looking in this folder and those below it
     */
    private LocalDatabaseService findDocumentFolder(URN urn) {
        if (documents.containsKey(urn)) {
            return this;
        }
        for (LocalDatabaseService child : folders) {
            LocalDatabaseService found = child.findDocumentFolder(urn);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public int getDocumentCount(boolean includeSubfolders) {
        database.ensureLoaded();
        List<StoredDocument> all = new ArrayList<StoredDocument>();
        synchronized (database) {
            collectDocuments(all, includeSubfolders);
        }
        return all.size();
    }

    @Override
    public List<AnnotatedPluginDocument> getDocuments(List<URN> urns) {
        database.ensureLoaded();
        List<AnnotatedPluginDocument> found = new ArrayList<AnnotatedPluginDocument>();
        synchronized (database) {
            for (URN urn : urns) {
                LocalDatabaseService folder = database.root.findDocumentFolder(urn);
                if (folder != null) {
                    found.add(folder.documents.get(urn).document);
                }
            }
        }
        return found;
    }

    @Override
    public boolean containsDocumentInThisFolder(URN urn) {
        database.ensureLoaded();
        synchronized (database) {
            return documents.containsKey(urn);
        }
    }

    @Override
    public WritableDatabaseService getDocumentLocation(URN urn) {
        database.ensureLoaded();
        synchronized (database) {
            return database.root.findDocumentFolder(urn);
        }
    }

    /**
     * @return null: the local database keeps no folder views; the properties documents had as search results are
     * kept with each document instead and passed on when it is retrieved
     */
    @Override
    public AnnotatedPluginDocument getFolderViewDocument() {
        return null;
    }

    /**
     * A copy of a document the database holds already (Copy and Paste) gets a URN of its own.
     */
    @Override
    protected AnnotatedPluginDocument _addDocumentCopy(AnnotatedPluginDocument document, ProgressListener progressListener,
                                                       Map<String, Object> searchResultProperties) throws DatabaseServiceException {
        return addCopy(document, searchResultProperties, getDocumentLocation(document.getURN()) != null);
    }

    /**
     * A moved document keeps its URN, by which operation records and aliases know it.
     */
    @Override
    protected AnnotatedPluginDocument _addMovedDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        return addCopy(document, null, false);
    }

    private AnnotatedPluginDocument addCopy(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties, boolean newUrn) throws DatabaseServiceException {
        database.ensureLoaded();
        AnnotatedDocumentImplementation copy;
        try {
            AnnotatedDocumentImplementation source = document instanceof AnnotatedDocumentImplementation ? (AnnotatedDocumentImplementation) document
                    : new AnnotatedDocumentImplementation(document.getDocument());
            Element properties = source.getAnnotatedDocumentXml();
            if (newUrn) {
                AnnotatedDocumentImplementation.assignUrn(properties, AnnotatedDocumentImplementation.createUrn());
            }
            copy = new AnnotatedDocumentImplementation(properties, source.getPluginDocumentXml(ProgressListener.EMPTY));
        } catch (IOException | XMLSerializationException | DocumentOperationException e) {
            throw new DatabaseServiceException(e, "Could not copy " + document.getName() + ": " + e.getMessage(), false);
        }
        String documentOriginalLocation = null;
        if (isDeletedItemsRootOrChildFolder() && document.getDatabase() != null) {
            documentOriginalLocation = document.getDatabase().getUniqueID();
        }
        StoredDocument stored = new StoredDocument(copy, UUID.randomUUID() + DOCUMENT_FILE_EXTENSION,
                searchResultProperties != null ? new LinkedHashMap<String, Object>(searchResultProperties) : null, documentOriginalLocation);
        synchronized (database) {
            checkNotDeleted();
            try {
                writeDocument(stored);
            } catch (IOException e) {
                throw new DatabaseServiceException(e, "Could not save " + document.getName() + ": " + e.getMessage(), false);
            }
            copy.setDatabase(this);
            copy.addWeakReferenceDocumentListener(database.documentWriter);
            documents.put(copy.getURN(), stored);
        }
        database.index(copy);
        fireBrowsableContentsChanged();
        return copy;
    }

    @Override
    protected void _removeDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        database.ensureLoaded();
        synchronized (database) {
            StoredDocument stored = documents.get(document.getURN());
            if (stored == null) {
                throw new DatabaseServiceException("The document " + document.getName() + " is not in the folder " + folderName, false);
            }
            File file = new File(directory, stored.fileName);
            if (!FileUtilities.deleteFileOrDirectory(file, true)) {
                throw new DatabaseServiceException("Could not delete " + file, false);
            }
            documents.remove(document.getURN());
            stored.document.setDeletedFromDatabase(true);
            if (findDocumentFolderInDatabase(document.getURN()) == null) {
                database.unindex(document.getURN());
            }
        }
        fireBrowsableContentsChanged();
    }

    private LocalDatabaseService findDocumentFolderInDatabase(URN urn) {
        return database.root.findDocumentFolder(urn);
    }

    /**
     * Passes on the stored documents of this folder (and of its sub folders if the query's "includeSubfolders" option
     * is true) that match the query. A search of the root without that option (the tool-search box's Everywhere) looks
     * in the whole database. A text query is answered from the search index for the documents indexed.
     */
    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) {
        database.ensureLoaded();
        Object includeSubfoldersValue = query.getExtendedOptionValue(INCLUDE_SUBFOLDERS_OPTION);
        boolean includeSubfolders = includeSubfoldersValue != null ? Boolean.parseBoolean(String.valueOf(includeSubfoldersValue))
                : parentFolder == null && !query.isBrowse();
        List<StoredDocument> all = new ArrayList<StoredDocument>();
        synchronized (database) {
            collectDocuments(all, includeSubfolders);
        }
        Set<URN> excluded = new HashSet<URN>(Arrays.asList(urnsToNotRetrieve));
        BasicSearchQuery textQuery = query instanceof BasicSearchQuery ? (BasicSearchQuery) query : null;
        for (int i = 0; i < all.size(); i++) {
            if (callback.isCanceled()) {
                return;
            }
            StoredDocument stored = all.get(i);
            if (excluded.contains(stored.document.getURN())) {
                continue;
            }
            Boolean indexed = textQuery != null ? database.matchesIndex(textQuery, stored.document.getURN()) : null;
            if (indexed != null ? indexed : query.matches(stored.document)) {
                callback.add(stored.document, stored.searchResultProperties != null ? stored.searchResultProperties : Collections.<String, Object>emptyMap());
            }
            callback.setProgress(i + 1, all.size());
        }
    }

    /**
     * The local database holds full documents only: passes on the stored documents with the summaries' URNs.
     */
    @Override
    public void retrieve(AnnotatedPluginDocument[] summaryDocuments, RetrieveCallback callback, URN[] urnsToNotRetrieve) {
        List<URN> urns = new ArrayList<URN>();
        for (AnnotatedPluginDocument summary : summaryDocuments) {
            urns.add(summary.getURN());
        }
        urns.removeAll(Arrays.asList(urnsToNotRetrieve));
        for (AnnotatedPluginDocument document : getDocuments(urns)) {
            if (callback.isCanceled()) {
                return;
            }
            callback.add(document, Collections.<String, Object>emptyMap());
        }
    }

    @Override
    public Collection<String> getSpecialQuerySymbols() {
        return Collections.emptyList();
    }

    @Override
    public boolean isSearchIndexingComplete() {
        database.ensureLoaded();
        return !database.indexing;
    }

    @Override
    public void recreateSearchIndex() {
        database.ensureLoaded();
        synchronized (database.searchIndex) {
            database.searchIndex.clear();
        }
        database.startIndexing();
    }

    // ---------------------------------------------------------------------------------------------------------
    // Folders

    private void checkNotDeleted() throws DatabaseServiceException {
        if (deleted) {
            throw new DatabaseServiceException("The folder " + folderName + " has been deleted", false);
        }
    }

    /**
     * @param hiddenFolder true for a hidden folder, false for a folder the user sees
     * @return the sub folder with that name, or null
     */
    private LocalDatabaseService findFolder(String name, boolean hiddenFolder) {
        for (LocalDatabaseService child : folders) {
            if (child.folderName.equals(name) && child.hidden == hiddenFolder) {
                return child;
            }
        }
        return null;
    }

    private void checkNewFolderName(String name) throws DatabaseServiceException {
        if (name == null || name.trim().isEmpty() || name.contains("/")) {
            throw new DatabaseServiceException("\"" + name + "\" is not a folder name: it must not be empty or hold \"/\"", false);
        }
        for (LocalDatabaseService child : folders) {
            if (child.folderName.equals(name)) {
                throw new DatabaseServiceException("The folder " + folderName + " already holds a folder called " + name, false);
            }
        }
    }

    /**
     * @return a directory name under this folder's directory for a sub folder, based on its name
     */
    private File newFolderDirectory(String name) {
        String base = FileUtilities.getLegalFileName(name, "_");
        File folderDirectory = new File(directory, base);
        for (int i = 2; folderDirectory.exists(); i++) {
            folderDirectory = new File(directory, base + " " + i);
        }
        return folderDirectory;
    }

    private LocalDatabaseService createFolder(String name, boolean hiddenFolder) throws DatabaseServiceException {
        LocalDatabaseService child;
        GeneiousServiceListener current;
        synchronized (database) {
            checkNotDeleted();
            checkNewFolderName(name);
            File folderDirectory = newFolderDirectory(name);
            if (!folderDirectory.mkdirs()) {
                throw new DatabaseServiceException("Could not create the folder " + folderDirectory, false);
            }
            child = new LocalDatabaseService(database, this, name, hiddenFolder, folderDirectory);
            child.writeFolderFile();
            folders.add(child);
            current = listener;
        }
        if (current != null) {
            current.childServiceAdded(child);
        }
        return child;
    }

    @Override
    protected WritableDatabaseService _createChildFolder(String folderName) throws DatabaseServiceException {
        database.ensureLoaded();
        return createFolder(folderName, folderName.startsWith(HIDDEN_IMPORT_FOLDER_PREFIX));
    }

    @Override
    protected void _removeChildFolder(String folderName, ProgressListener progressListener) throws DatabaseServiceException {
        database.ensureLoaded();
        LocalDatabaseService child;
        GeneiousServiceListener current;
        synchronized (database) {
            child = findFolder(folderName, false);
            if (child == null) {
                child = findFolder(folderName, true);
            }
            if (child == null) {
                throw new DatabaseServiceException("The folder " + this.folderName + " holds no folder called " + folderName, false);
            }
            if (!FileUtilities.deleteFileOrDirectory(child.directory, true)) {
                throw new DatabaseServiceException("Could not delete the folder " + child.directory, false);
            }
            folders.remove(child);
            child.markDeleted();
            current = listener;
        }
        if (current != null) {
            current.childServiceRemoved(child);
        }
    }

    /**
     * Records that this folder and everything in it was removed from the database.
     */
    private void markDeleted() {
        deleted = true;
        for (StoredDocument stored : documents.values()) {
            stored.document.setDeletedFromDatabase(true);
            if (findDocumentFolderInDatabase(stored.document.getURN()) == null) {
                database.unindex(stored.document.getURN());
            }
        }
        for (LocalDatabaseService child : folders) {
            child.markDeleted();
        }
    }

    @Override
    protected void _renameFolder(String newName) throws DatabaseServiceException {
        database.ensureLoaded();
        if (parentFolder == null) {
            throw new DatabaseServiceException("The local database itself can't be renamed", false);
        }
        synchronized (database) {
            checkNotDeleted();
            if (newName.equals(folderName)) {
                return;
            }
            parentFolder.checkNewFolderName(newName);
        }
        replaceWith(parentFolder, newName, directory);
    }

    @Override
    protected void _moveTo(WritableDatabaseService destination) throws DatabaseServiceException {
        database.ensureLoaded();
        if (!(destination instanceof LocalDatabaseService) || ((LocalDatabaseService) destination).database != database || parentFolder == null) {
            throw new DatabaseServiceException("The folder " + folderName + " can only be moved within its database", false);
        }
        LocalDatabaseService newParent = (LocalDatabaseService) destination;
        File newDirectory;
        synchronized (database) {
            checkNotDeleted();
            newParent.checkNotDeleted();
            if (newParent == parentFolder) {
                return;
            }
            newParent.checkNewFolderName(folderName);
            newDirectory = newParent.newFolderDirectory(folderName);
            if (!FileUtilities.renameToWithRetry(directory, newDirectory)) {
                throw new DatabaseServiceException("Could not move " + directory + " to " + newDirectory, false);
            }
        }
        replaceWith(newParent, folderName, newDirectory);
    }

    /**
     * Replaces this folder by a new service for it, with another name or parent (so another unique id), holding
     * everything this one held. This one is then removed and the new one added in its new place.
     */
    private void replaceWith(LocalDatabaseService newParent, String newName, File newDirectory) throws DatabaseServiceException {
        LocalDatabaseService replacement;
        GeneiousServiceListener oldParentListener;
        GeneiousServiceListener newParentListener;
        synchronized (database) {
            replacement = copyTo(newParent, newName, newDirectory);
            replacement.writeFolderFile();
            parentFolder.folders.remove(this);
            newParent.folders.add(replacement);
            deleted = true;
            oldParentListener = parentFolder.listener;
            newParentListener = newParent.listener;
        }
        if (oldParentListener != null) {
            oldParentListener.childServiceRemoved(this);
        }
        if (newParentListener != null) {
            newParentListener.childServiceAdded(replacement);
        }
    }

    /**
     * @return a new service holding what this folder holds, its documents now in the new service
     */
    private LocalDatabaseService copyTo(LocalDatabaseService newParent, String newName, File newDirectory) {
        LocalDatabaseService copy = new LocalDatabaseService(database, newParent, newName, hidden, newDirectory);
        copy.color = color;
        copy.originalLocation = originalLocation;
        copy.hiddenElements.putAll(hiddenElements);
        for (StoredDocument stored : documents.values()) {
            stored.document.setDatabase(copy);
            copy.documents.put(stored.document.getURN(), stored);
        }
        for (LocalDatabaseService child : folders) {
            copy.folders.add(child.copyTo(copy, child.folderName, new File(newDirectory, child.directory.getName())));
            child.deleted = true;
        }
        if (getDatabaseRoot().getDeletedItemsRootService() == this) {
            setDeletedItemsRootService(copy);
        }
        return copy;
    }

    @Override
    public WritableDatabaseService getHiddenFolder(String name, boolean create) throws DatabaseServiceException {
        database.ensureLoaded();
        synchronized (database) {
            LocalDatabaseService folder = findFolder(name, true);
            if (folder != null || !create) {
                return folder;
            }
        }
        return createFolder(name, true);
    }

    @Override
    public String[] getHiddenElementNames() {
        database.ensureLoaded();
        synchronized (database) {
            return hiddenElements.keySet().toArray(new String[0]);
        }
    }

    @Override
    public Element getHiddenElement(String name, ProgressListener progressListener) {
        database.ensureLoaded();
        synchronized (database) {
            Element element = hiddenElements.get(name);
            return element != null ? (Element) element.clone() : null;
        }
    }

    @Override
    public void addHiddenElement(String name, Element element, ProgressListener progressListener) throws DatabaseServiceException {
        database.ensureLoaded();
        synchronized (database) {
            checkNotDeleted();
            hiddenElements.put(name, (Element) element.clone());
            writeFolderFile();
        }
    }

    @Override
    public void removeHiddenElement(String name) throws DatabaseServiceException {
        database.ensureLoaded();
        synchronized (database) {
            if (hiddenElements.remove(name) != null) {
                writeFolderFile();
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // Deleted Items

    /**
     * @return {@link DeletedItemsType#Standard}: deleted documents and folders are moved to the Deleted Items folder
     * the program creates in the database
     */
    @Override
    public DeletedItemsType getDeletedItemsType() {
        return DeletedItemsType.Standard;
    }

    @Override
    public String getOriginalLocationOfFolderInDeletedItems() {
        synchronized (database) {
            return originalLocation;
        }
    }

    @Override
    public void setOriginalLocationOfFolderInDeletedItems(String location) throws DatabaseServiceException {
        database.ensureLoaded();
        synchronized (database) {
            checkNotDeleted();
            originalLocation = location;
            writeFolderFile();
        }
    }

    /**
     * @return the unique id of the folder the document was in when it was moved to Deleted Items
     */
    @Override
    public String getOriginalLocationOfDocumentInDeletedItems(AnnotatedPluginDocument document) {
        database.ensureLoaded();
        synchronized (database) {
            StoredDocument stored = documents.get(document.getURN());
            return stored != null ? stored.originalLocation : null;
        }
    }

    /**
     * Not used by a {@link DeletedItemsType#Standard} database: documents are restored by moving them out of
     * Deleted Items.
     */
    @Override
    public void restoreDocuments(List<AnnotatedPluginDocument> documents, ProgressListener progressListener, boolean restoreToOriginalLocation) throws DatabaseServiceException {
        throw new DatabaseServiceException("The local database restores documents by moving them out of Deleted Items", false);
    }

    /**
     * Not used by a {@link DeletedItemsType#Standard} database: folders are restored by moving them out of Deleted
     * Items.
     */
    @Override
    public void restore() throws DatabaseServiceException {
        throw new DatabaseServiceException("The local database restores folders by moving them out of Deleted Items", false);
    }
}
