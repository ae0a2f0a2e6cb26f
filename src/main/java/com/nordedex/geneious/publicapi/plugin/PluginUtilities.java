package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import jebl.util.ProgressListener;

import javax.swing.JComponent;
import java.awt.Dialog;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Access for plugins to what the running program has loaded: services, operations, importers, exporters,
 * viewers and the plugins themselves. The program installs the {@link Implementation} at start-up
 * ({@code PluginUtilitiesImplementation.setImplementation()}); every method asks it.
 */
public class PluginUtilities {

    private static volatile Implementation implementation;

    private PluginUtilities() {
    }

    /**
     * What the program supplies behind {@link PluginUtilities}.
     */
    public interface Implementation {
        List<SequenceAnnotationGenerator> getSequenceAnnotationGenerators();

        SequenceAlignmentDocument doAlignment(List<SequenceDocument> sequences, ProgressListener progress) throws DocumentOperationException;

        List<AnnotatedPluginDocument> importDocuments(File file, Map<String, String> importerOptions, ProgressListener progress) throws IOException, DocumentImportException;

        List<AnnotatedPluginDocument> importDocumentsToDatabase(File file, WritableDatabaseService destination, ProgressListener progress) throws DocumentImportException, IOException;

        void exportDocumentsInGeneiousFormat(File destination, ProgressListener progress,
                                             Geneious.MajorVersion minVersionToTryToMakeCompatible,
                                             Geneious.MajorVersion minVersionMustBeCompatible,
                                             Geneious.MajorVersion minVersionToNotLoseDataWhenImporting,
                                             AnnotatedPluginDocument... documents) throws IOException, DocumentOperationException;

        void exportDocumentsInGeneiousFormat(File destination, ProgressListener progress, AnnotatedPluginDocument[] documents) throws IOException;

        void exportDocumentsInGeneiousFormat(OutputStream outputStream, ProgressListener progress, AnnotatedPluginDocument[] documents) throws IOException;

        void exportFolderInGeneiousFormat(File destination, WritableDatabaseService folder, ProgressListener progress) throws DatabaseServiceException;

        GeneiousService getGeneiousService(String uniqueId);

        List<GeneiousService> getGeneiousServices();

        List<DocumentFileExporter> getDocumentFileExporters();

        List<DocumentFileImporter> getDocumentFileImporters();

        List<SequenceGraphFactory> getSequenceGraphFactories();

        List<TreeViewerExtension.Factory> getTreeViewerExtensionFactories();

        List<SequenceViewerExtension.Factory> getSequenceViewerExtensionFactories();

        List<DocumentOperation> getDocumentOperations();

        List<Assembler> getAssemblers();

        @SuppressWarnings("rawtypes")
        DocumentSelectionOption.FolderOrDocuments displayDocumentSearchDialog(DocumentSearchCache searchCache,
                                                                              List<AnnotatedPluginDocument> initiallySelectedDocuments,
                                                                              DocumentSelectionOption.FolderOrDocuments alreadySelected,
                                                                              List<DocumentField> fieldsToShow,
                                                                              boolean allowMultipleSelection,
                                                                              boolean showUseAllButton,
                                                                              JComponent owner);

        DocumentSelectionOption.FolderOrDocuments displayDocumentSearchDialog(String dialogTitle,
                                                                              DocumentSearchCache<?> searchCache,
                                                                              Set<DocumentType<?>> allowedDocumentTypes,
                                                                              DocumentFilter restrictionFilter,
                                                                              String restrictionText,
                                                                              List<AnnotatedPluginDocument> initiallySelectedDocuments,
                                                                              DocumentSelectionOption.FolderOrDocuments alreadySelected,
                                                                              List<DocumentField> fieldsToShow,
                                                                              boolean allowMultipleSelection,
                                                                              boolean showUseAllButton,
                                                                              JComponent owner);

        DocumentOperation getDocumentOperation(String uniqueId);

        SequenceAnnotationGenerator getSequenceAnnotationGenerator(String uniqueId);

        DocumentFileImporter getDocumentFileImporterForSingleFile(File file) throws DocumentImportException;

        List<DocumentViewerFactory> getDocumentViewerFactories(AnnotatedPluginDocument... documents);

        DocumentOperation getCategoryOperation(GeneiousActionOptions.Category category);

        List<WritableDatabaseService> getWritableDatabaseServiceRoots();

        void removeWritableDatabaseServiceRootListener(WritableDatabaseServicesListener listener);

        void addWritableDatabaseServiceRootListener(WritableDatabaseServicesListener listener);

        void addRootWritableDatabaseServiceListenerAndCallAddedOnExistingRootServices(WritableDatabaseServicesListener listener);

        void waitForGeneiousServiceInitializationToComplete();

        DocumentFileImporter getDocumentFileImporter(String uniqueId);

        DocumentFileExporter getDocumentFileExporter(String uniqueId);

        DatabaseFolderImporter getDatabaseFolderImporter(String uniqueId);

        List<GeneiousPlugin> getActiveGeneiousPlugins();

        GeneiousPlugin getPluginForOperation(DocumentOperation operation);

        GeneiousPlugin getPluginForAssembler(Assembler assembler);

        GeneiousPlugin getPluginForSequenceAnnotationGenerator(SequenceAnnotationGenerator generator);

        boolean isConfiguringScript();

        boolean isRunningFromScript();

        void setRunningFromScript(boolean runningFromScript);

        void setConfiguringScript(boolean configuringScript);

        void installPluginSilently(File pluginFile) throws IOException;

        Map<GeneiousService, Options> getGeneiousRemoteServicesThatCanRunOperation(DocumentOperation operation, AnnotatedPluginDocument[] documents);

        void runJobForGeneiousGridOperation(GeneiousGridDocumentOperation operation, AnnotatedPluginDocument[] documents,
                                            ProgressListener progress, Options options, SequenceSelection selection,
                                            DocumentOperation.OperationCallback callback) throws DocumentOperationException;

        String askUserForNewFolderName(WritableDatabaseService parentService, Dialog parentDialog);
    }

    /**
     * Told when a root writable database (a local database, a shared database connection...) is added or removed.
     */
    public interface WritableDatabaseServicesListener {
        void serviceAdded(WritableDatabaseService service);

        /**
         * Called when a root database goes away. Listeners that only track additions needn't override this.
         */
        default void serviceRemoved(WritableDatabaseService service) {
            // listeners interested only in additions ignore removals
        }
    }

    public static void setImplementation(Implementation newImplementation) {
        implementation = newImplementation;
    }

    private static Implementation implementation() {
        Implementation current = implementation;
        if (current == null) {
            throw new IllegalStateException("PluginUtilities has no implementation: the program hasn't finished starting up");
        }
        return current;
    }

    /**
     * @return the service with this unique id, or null if there is none or it isn't available
     */
    public static GeneiousService getGeneiousService(String uniqueId) {
        return implementation().getGeneiousService(uniqueId);
    }

    /**
     * @return all services, with child services after their parents
     */
    public static List<GeneiousService> getGeneiousServices() {
        return implementation().getGeneiousServices();
    }

    /**
     * @return the top-level writable databases (local databases, shared database connections...)
     */
    public static List<WritableDatabaseService> getWritableDatabaseServiceRoots() {
        return implementation().getWritableDatabaseServiceRoots();
    }

    public static List<DocumentOperation> getDocumentOperations() {
        return implementation().getDocumentOperations();
    }

    /**
     * @return the operation with this unique id, or null if no loaded plugin provides it
     */
    public static DocumentOperation getDocumentOperation(String uniqueId) {
        return implementation().getDocumentOperation(uniqueId);
    }

    /**
     * @return the operation that groups the operations of a category (e.g. all alignment operations), or null
     */
    public static DocumentOperation getCategoryOperation(GeneiousActionOptions.Category category) {
        return implementation().getCategoryOperation(category);
    }

    public static List<DocumentFileExporter> getDocumentFileExporters() {
        return implementation().getDocumentFileExporters();
    }

    public static DocumentFileExporter getDocumentFileExporter(String uniqueId) {
        return implementation().getDocumentFileExporter(uniqueId);
    }

    public static List<DocumentFileImporter> getDocumentFileImporters() {
        return implementation().getDocumentFileImporters();
    }

    public static DocumentFileImporter getDocumentFileImporter(String uniqueId) {
        return implementation().getDocumentFileImporter(uniqueId);
    }

    /**
     * @return the importer that would be chosen to import this file on its own
     * @throws DocumentImportException if no importer can read it
     */
    public static DocumentFileImporter getDocumentFileImporterForSingleFile(File file) throws DocumentImportException {
        return implementation().getDocumentFileImporterForSingleFile(file);
    }

    /**
     * @return the viewers that can show these documents, in the order they are offered
     */
    public static List<DocumentViewerFactory> getDocumentViewerFactories(AnnotatedPluginDocument... documents) {
        return implementation().getDocumentViewerFactories(documents);
    }

    public static List<GeneiousPlugin> getActiveGeneiousPlugins() {
        return implementation().getActiveGeneiousPlugins();
    }

    /**
     * @return the plugin that provides this operation, or null if it doesn't come from a plugin
     */
    public static GeneiousPlugin getPluginForDocumentOperation(DocumentOperation operation) {
        return implementation().getPluginForOperation(operation);
    }

    /**
     * Imports a file with the importer chosen for it, keeping the documents in memory.
     */
    public static List<AnnotatedPluginDocument> importDocuments(File file, ProgressListener progress) throws IOException, DocumentImportException {
        return implementation().importDocuments(file, Collections.<String, String>emptyMap(), progress);
    }

    /**
     * Imports a file into a database folder.
     *
     * @return the imported documents, as stored in the destination
     */
    public static List<AnnotatedPluginDocument> importDocumentsToDatabase(File file, WritableDatabaseService destination, ProgressListener progress) throws DocumentImportException, IOException {
        return implementation().importDocumentsToDatabase(file, destination, progress);
    }

    /**
     * Writes documents to a Geneious archive file.
     *
     * @param makeCompatibleWithOldestVersion if true the file is made readable by the oldest version the documents
     *                                        can be written for (it may then hold them in more than one format);
     *                                        if false they are written in the current format only
     */
    public static void exportDocumentsInGeneiousFormat(File destination, boolean makeCompatibleWithOldestVersion, AnnotatedPluginDocument... documents) throws IOException, DocumentOperationException {
        if (makeCompatibleWithOldestVersion) {
            Geneious.MajorVersion oldest = Geneious.MajorVersion.values()[0];
            implementation().exportDocumentsInGeneiousFormat(destination, ProgressListener.EMPTY, oldest, null, null, documents);
        } else {
            implementation().exportDocumentsInGeneiousFormat(destination, ProgressListener.EMPTY, documents);
        }
    }

    /**
     * @return the remote services (servers, grids) able to run this operation on these documents, each with the
     * options it needs for the job (null if it needs none)
     */
    public static Map<GeneiousService, Options> getGeneiousRemoteServicesThatCanRunOperation(DocumentOperation operation, AnnotatedPluginDocument[] documents) {
        return implementation().getGeneiousRemoteServicesThatCanRunOperation(operation, documents);
    }

    /**
     * Submits a grid operation as a job and passes its results to the callback.
     */
    public static void runJobForGeneiousGridOperation(GeneiousGridDocumentOperation operation, AnnotatedPluginDocument[] documents,
                                                      ProgressListener progress, Options options, SequenceSelection selection,
                                                      DocumentOperation.OperationCallback callback) throws DocumentOperationException {
        implementation().runJobForGeneiousGridOperation(operation, documents, progress, options, selection, callback);
    }

    /**
     * Lets the user pick documents (or a folder) from those found by a search.
     *
     * @return the choice, or null if the user cancelled
     */
    public static DocumentSelectionOption.FolderOrDocuments displayDocumentSearchDialog(DocumentSearchCache<?> searchCache,
                                                                                        List<AnnotatedPluginDocument> initiallySelectedDocuments,
                                                                                        DocumentSelectionOption.FolderOrDocuments alreadySelected,
                                                                                        List<DocumentField> fieldsToShow,
                                                                                        boolean allowMultipleSelection,
                                                                                        boolean showUseAllButton,
                                                                                        JComponent owner) {
        return implementation().displayDocumentSearchDialog(searchCache, initiallySelectedDocuments, alreadySelected,
                fieldsToShow, allowMultipleSelection, showUseAllButton, owner);
    }

    /**
     * Blocks (off the event thread) until every service has finished initializing.
     */
    static void waitForGeneiousServiceInitializationToComplete() {
        implementation().waitForGeneiousServiceInitializationToComplete();
    }
}
