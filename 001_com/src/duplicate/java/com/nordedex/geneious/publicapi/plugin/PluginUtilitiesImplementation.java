/*
 * Gives plugins their view of the running application by implementing
 * PluginUtilities.Implementation, mostly by forwarding each call to a static registry or manager
 * for importers, exporters, operations, viewers, plugins, services and writable databases. Some
 * methods add their own logic. The versioned Geneious-format export fits the caller's version
 * wishes into the range the documents support before exporting. Service lookups read a tree of
 * ServiceInfo nodes, and the initialization wait polls a flag set by a tracker listener. Lookups
 * by id scan a registry list and return the first match or null, and setImplementation must
 * install an instance before PluginUtilities can route calls here.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.core.services.ServiceInfo;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.geneious.common.privateapi.LocalDatabaseServices;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseServiceActions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.GeneiousFileExporter;
import com.nordedex.iseek.application.ISeekServices;
import com.nordedex.iseek.application.LocalDatabaseExporterImporter;
import com.nordedex.iseek.application.ExportVersionOptions;
import com.nordedex.iseek.gui.DocumentChooser;
import com.nordedex.iseek.plugin.AnnotationGeneratorRegistry;
import com.nordedex.iseek.plugin.SequenceGraphFactoryRegistry;
import com.nordedex.iseek.plugin.PluginInstaller;
import com.nordedex.iseek.plugin.SequenceViewerRegistry;
import com.nordedex.iseek.plugin.TreeViewerRegistry;
import com.nordedex.iseek.plugin.fileexport.FileExporterRegistry;
import com.nordedex.iseek.plugin.fileimport.FileImporterManager;
import com.nordedex.iseek.plugin.DocumentViewerRegistry;
import com.nordedex.iseek.plugin.operations.RemoteServiceOperationOptions;
import com.nordedex.iseek.plugin.operations.OperationManager;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.utilities.Utils;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import jebl.util.ProgressListener;

/**
 * Holds no instance fields, so all state it reads or changes lives in the static registries,
 * managers and LocalDatabaseServices it calls.
 */
public class PluginUtilitiesImplementation implements PluginUtilities.Implementation {

    public List<SequenceAnnotationGenerator> getSequenceAnnotationGenerators() {
        return AnnotationGeneratorRegistry.getGenerators();
    }

    public SequenceAlignmentDocument doAlignment(List<SequenceDocument> sequences, ProgressListener progressListener) throws DocumentOperationException {
        return OperationManager.performAlignment(sequences, progressListener);
    }

    public List<AnnotatedPluginDocument> importDocuments(File file, Map<String, String> extraOptions, ProgressListener progress) throws IOException, DocumentImportException {
        return FileImporterManager.importFileToList(file, extraOptions, progress);
    }

    public List<AnnotatedPluginDocument> importDocumentsToDatabase(File file, WritableDatabaseService destination, ProgressListener progress) throws DocumentImportException, IOException {
        return FileImporterManager.importFile(file, destination, progress);
    }

    public void exportDocumentsInGeneiousFormat(
            File outputFile,
            ProgressListener progressListener,
            Geneious.MajorVersion minimumVersionToTryToMakeCompatibleWith,
            Geneious.MajorVersion minimumVersionMustBeCompatibleWith,
            Geneious.MajorVersion minimumVersionToNotWarnAboutDataLossWhenImporting,
            AnnotatedPluginDocument... documents
    ) throws IOException, DocumentOperationException {
        // The varargs array is copied into a list, and an empty selection fails with IOException
        // before any version lookup or file output takes place.
        List<AnnotatedPluginDocument> documentsToExport = new ArrayList<AnnotatedPluginDocument>(Arrays.asList(documents));
        if(documentsToExport.size() == 0) {
            throw new IOException("No documents selected");
        }

        ExportVersionOptions exportVersionOptions = new ExportVersionOptions();
        Geneious.MajorVersion minVersion;
        Geneious.MajorVersion maxVersion;
        {
            // Determine the range of Geneious versions that are compatible with these documents
            Set docUrns = documentsToExport.stream().map(AnnotatedPluginDocument::getURN).collect(Collectors.toSet());
            // Index 0 of the returned pair is used as the oldest version every document can be
            // written for, and index 1 as the upper bound for the compatibility target.
            final Geneious.MajorVersion[] versionRange =
                    LocalDatabaseExporterImporter.getSupportedVersions(docUrns, new XMLSerializable.VersionSupportType[]{
                            XMLSerializable.VersionSupportType.OldestVersionSerializableTo,
                            XMLSerializable.VersionSupportType.FormatLastChanged
                    });
            minVersion = versionRange[0];
            maxVersion = versionRange[1];
            // A hard requirement older than what the documents support cannot be met, so the
            // export stops here and no file is written.
            if (minimumVersionMustBeCompatibleWith != null && minimumVersionMustBeCompatibleWith.compareTo(minVersion) < 0) {
                throw new DocumentOperationException("Documents can't be exported in a format compatible with " + minimumVersionMustBeCompatibleWith + ". Minimum supported version is " + minVersion);
            }
        }

        // A hard requirement overrides a weaker or absent wish: try=null, must=V gives try=V, and
        // try=A with must=B where A<B gives try=B.
        if(minimumVersionMustBeCompatibleWith != null && (minimumVersionToTryToMakeCompatibleWith == null || minimumVersionMustBeCompatibleWith.compareTo(minimumVersionToTryToMakeCompatibleWith) < 0)) {
            minimumVersionToTryToMakeCompatibleWith = minimumVersionMustBeCompatibleWith;
        }
        // These two steps clamp the target into [minVersion, maxVersion]. For a range [B, D], a
        // target of A becomes B, E becomes D, and C is left as C. They run after the merge above,
        // so a raised value is clamped too.
        if(minimumVersionToTryToMakeCompatibleWith != null && minimumVersionToTryToMakeCompatibleWith.compareTo(minVersion) < 0) {
            minimumVersionToTryToMakeCompatibleWith = minVersion;
        }
        if(minimumVersionToTryToMakeCompatibleWith != null && minimumVersionToTryToMakeCompatibleWith.compareTo(maxVersion) > 0) {
            minimumVersionToTryToMakeCompatibleWith = maxVersion;
        }
        // The data-loss threshold is checked against minVersion like the hard requirement, but it
        // is only passed on to the options, not merged into the target.
        if(minimumVersionToNotWarnAboutDataLossWhenImporting != null) {
            if(minimumVersionToNotWarnAboutDataLossWhenImporting.compareTo(minVersion) < 0) {
                throw new DocumentOperationException("Documents can't be exported in a format compatible with " + minimumVersionToNotWarnAboutDataLossWhenImporting + ". Minimum supported version is " + minVersion);
            }
            exportVersionOptions.setMinimumVersionWithoutDataLossWarning(minimumVersionToNotWarnAboutDataLossWhenImporting);
        }
        // The target range runs from the clamped version up to the running application's own major
        // version. With no target, the options keep their default range.
        if(minimumVersionToTryToMakeCompatibleWith != null) {
            exportVersionOptions.setTargetVersionRange(minimumVersionToTryToMakeCompatibleWith, Geneious.getMajorVersion());
        }
        // Every check has passed by this point, so writing starts only once the version options
        // are complete.
        LocalDatabaseExporterImporter.exportDocuments(outputFile, null, documentsToExport, progressListener, exportVersionOptions);
    }

    /**
     * Export with no version negotiation. The exporter handles the documents directly, and the
     * last argument is passed as null.
     */
    public void exportDocumentsInGeneiousFormat(File outputFile, ProgressListener progressListener, AnnotatedPluginDocument[] documents) throws IOException {
        GeneiousFileExporter fileExporter = new GeneiousFileExporter();
        fileExporter.export(outputFile, documents, progressListener, null);
    }

    /**
     * Same as the file overload, but it writes to a caller-supplied stream, which this method does
     * not close.
     */
    public void exportDocumentsInGeneiousFormat(OutputStream outputStream, ProgressListener progressListener, AnnotatedPluginDocument[] documents) throws IOException {
        GeneiousFileExporter fileExporter = new GeneiousFileExporter();
        fileExporter.exportToStream(outputStream, documents, progressListener, null);
    }

    /**
     * After this call, PluginUtilities' static entry points are served by the new instance.
     */
    public static void setImplementation() {
        PluginUtilities.install(new PluginUtilitiesImplementation());
    }

    /**
     * Returns null both for an unknown id and for a known service whose status is anything other
     * than AVAILABLE, so callers cannot tell these apart.
     */
    public GeneiousService getGeneiousService(String uniqueID) {
        ServiceInfo serviceInfo = ServiceManager.getServiceInfo(uniqueID);
        if(serviceInfo == null) {
            return null;
        }
        if(serviceInfo.getStatus() != GeneiousService.ServiceStatus.AVAILABLE) {
            return null;
        }
        return serviceInfo.getService();
    }

    /**
     * The root node itself is never added. Only its descendants are collected, in the order
     * addChildServices visits them.
     */
    public List<GeneiousService> getGeneiousServices() {
        ServiceInfo serviceInfo = ServiceManager.getRootServiceInfo();
        List<GeneiousService> geneiousServices = new ArrayList<GeneiousService>();
        addChildServices(geneiousServices, serviceInfo);
        return geneiousServices;
    }

    public List<DocumentFileExporter> getDocumentFileExporters() {
        return FileExporterRegistry.getExporters();
    }

    public List<DocumentFileImporter> getDocumentFileImporters() {
        return FileImporterManager.getFileImporters();
    }

    /**
     * Depth-first pre-order walk in which each child is added before its own children. For
     * root→A→A1 and root→B, the list becomes [A, A1, B]. Status is not checked, so unavailable
     * services are included too.
     */
    private void addChildServices(List<GeneiousService> serviceList, ServiceInfo serviceInfo) {
        List<ServiceInfo> children = serviceInfo.getChildren();
        for (ServiceInfo child : children) {
            serviceList.add(child.getService());
            addChildServices(serviceList, child);
        }
    }

    public List<SequenceGraphFactory> getSequenceGraphFactories() {
        return SequenceGraphFactoryRegistry.getFactories();
    }

    public List<TreeViewerExtension.Factory> getTreeViewerExtensionFactories() {
        return TreeViewerRegistry.getFactories();
    }

    public List<SequenceViewerExtension.Factory> getSequenceViewerExtensionFactories() {
        return SequenceViewerRegistry.getFactories();
    }

    public List<DocumentOperation> getDocumentOperations() {
        return OperationManager.getOperations(true);
    }

    public List<Assembler> getAssemblers() {
        return PluginManager.getAssemblers();
    }

    /**
     * Opens the chooser with the given selection already set. An empty preference key is passed,
     * and null is returned when chooseDocuments reports the dialog was not accepted.
     */
    public DocumentSelectionOption.FolderOrDocuments displayDocumentSearchDialog(DocumentSearchCache searchCache, List<AnnotatedPluginDocument> extraDocuments, DocumentSelectionOption.FolderOrDocuments value, List<DocumentField> fieldsToDisplay, boolean allowMultipleSelection, boolean showUseAllButton, JComponent owner) {
        DocumentChooser selectionDialog = new DocumentChooser(searchCache);
        selectionDialog.setSelection(value);
        if(selectionDialog.chooseDocuments("", owner, extraDocuments, fieldsToDisplay, allowMultipleSelection, showUseAllButton)) {
            return selectionDialog.getSelection();
        }
        return null;
    }

    /**
     * Variant that also limits the chooser to the given document types and filter, and passes the
     * caller's preference key through.
     */
    public DocumentSelectionOption.FolderOrDocuments displayDocumentSearchDialog(String preferenceKey, DocumentSearchCache<?> searchCache, Set<DocumentType<?>> documentTypes, DocumentFilter documentFilter, String documentTypeDescription, List<AnnotatedPluginDocument> extraDocuments, DocumentSelectionOption.FolderOrDocuments folderOrDocuments, List<DocumentField> fieldsToDisplay, boolean allowMultipleSelection, boolean showUseAllButton, JComponent owner) {
        DocumentChooser selectionDialog = new DocumentChooser(searchCache, documentTypes, documentFilter, documentTypeDescription);
        selectionDialog.setSelection(folderOrDocuments);
        if(selectionDialog.chooseDocuments(preferenceKey, owner, extraDocuments, fieldsToDisplay, allowMultipleSelection, showUseAllButton)) {
            return selectionDialog.getSelection();
        }
        return null;
    }

    public DocumentOperation getDocumentOperation(String uniqueID) {
        return OperationManager.getOperation(uniqueID);
    }

    public SequenceAnnotationGenerator getSequenceAnnotationGenerator(String uniqueID) {
        return AnnotationGeneratorRegistry.getGeneratorById(uniqueID);
    }

    public DocumentFileImporter getDocumentFileImporterForSingleFile(File f) throws DocumentImportException {
        return FileImporterManager.findImporter(f);
    }

    public List<DocumentViewerFactory> getDocumentViewerFactories(AnnotatedPluginDocument... documents) {
        return DocumentViewerRegistry.getFactories(documents);
    }

    /**
     * Returns the first operation whose category equals the argument. When none matches, tests get
     * a RuntimeException so missing category setup is noticed, and other runs get null.
     */
    public DocumentOperation getCategoryOperation(GeneiousActionOptions.Category category) {
        for(DocumentOperation operation : OperationManager.getOperations(false)) {
            if(operation.getActionOptions().getCategory().equals(category)) {
                return operation;
            }
        }
        if(TestGeneious.isRunningTest()) {
            throw new RuntimeException("Something needs to have properly initialized the category options");
        }
        return null;
    }

    public List<WritableDatabaseService> getWritableDatabaseServiceRoots() {
        return ISeekServices.getWritableDatabaseServices();
    }

    public void removeWritableDatabaseServiceRootListener(PluginUtilities.WritableDatabaseServicesListener listener) {
        ISeekServices.removeWritableDatabaseServicesListener(listener);
    }

    public void addWritableDatabaseServiceRootListener(PluginUtilities.WritableDatabaseServicesListener listener) {
        ISeekServices.addWritableDatabaseServicesListener(listener);
    }

    /**
     * Delegates to the ISeekServices method that adds the listener and replays existing roots to
     * it, so the new listener is not limited to roots added later.
     */
    public void addRootWritableDatabaseServiceListenerAndCallAddedOnExistingRootServices(PluginUtilities.WritableDatabaseServicesListener newListener) {
        ISeekServices.addWritableDatabaseServicesListenerAndReplay(newListener);
    }

    /**
     * Blocks the caller until the service initialization tracker fires, so it must not run on the
     * event thread, as the assertion enforces.
     */
    public void waitForGeneiousServiceInitializationToComplete() {
        Utils.assertNotOnEventThread();
        // An AtomicBoolean is used because the tracker's listener may set it from another thread
        // while this loop reads it.
        final AtomicBoolean doneInitializing = new AtomicBoolean(false);
        ServiceInfo.initializationTracker.addListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doneInitializing.set(true);
            }
        });
        // Both clocks start at entry, so the first progress message comes only after more than 15
        // seconds. Later messages come at most once every 5 seconds, and none are logged during
        // tests.
        long startTime = SystemUtilities.milliTime();
        long timeSinceLastMessage = SystemUtilities.milliTime();
        int i = 0;
        while(!doneInitializing.get()) {
            long waitedSoFar = SystemUtilities.milliTime()-startTime;
            long timeSinceMessage = SystemUtilities.milliTime() - timeSinceLastMessage;
            if(waitedSoFar > 15000 && timeSinceMessage > 5000 && !TestGeneious.isRunningTest()) {
                Set<String> pending = ServiceInfo.initializationTracker.getPendingServices();
                // With no pending services left, only the general wait is reported. Otherwise the
                // pending service names are logged as well.
                if(pending.isEmpty()) {
                    Logs.info("Waiting for Geneious to finish initializing (waited " + waitedSoFar + " milliseconds so far)");
                } else {
                    Logs.info("Waiting for Geneious and all services to finish initializing (waited " + waitedSoFar + " milliseconds so far)");
                    String serviceList = StringUtilities.join(", ", pending);
                    // Keeps the log line short: a joined list longer than 200 characters is cut to
                    // its first 200 characters and "..." is added.
                    if(serviceList.length() > 200) {
                        serviceList = serviceList.substring(0, 200) + "...";
                    }
                    Logs.info("Uninitialised services: " + pending.size() + ": " + serviceList);
                }
                timeSinceLastMessage = SystemUtilities.milliTime();
            }
            // The sleep grows by 1 ms per pass (0, 1, 2, … ms) and stays at 50 ms from the 50th
            // pass on. Early completion is seen quickly, and the first 50 passes sleep about 1225
            // ms in total.
            ThreadUtilities.sleep(Math.min(50, i));
            i++;
        }
    }

    public DocumentFileImporter getDocumentFileImporter(String uniqueID) {
        // uniqueID must be non-null. This one id is rewritten before the scan, so it matches the
        // importer registered as "dnastar".
        if(uniqueID.equals("com.nordedex.plugins.fileimportexport.DNAStarImporter.SeqBuilderDocImporter")) {
            uniqueID = "dnastar"; // look this importer up under the "dnastar" id instead
        }
        // Linear scan of the registered importers. The first id that matches exactly is returned,
        // and null means no importer has that id.
        for(DocumentFileImporter importer : FileImporterManager.getFileImporters()) {
            if(uniqueID.equals(importer.getUniqueId())) {
                return importer;
            }
        }
        return null;
    }

    public DocumentFileExporter getDocumentFileExporter(String uniqueID) {
        // Same first-match scan over the exporter registry, returning null when nothing matches.
        // uniqueID must be non-null.
        for(DocumentFileExporter exporter : FileExporterRegistry.getExporters()) {
            if(uniqueID.equals(exporter.getUniqueId())) {
                return exporter;
            }
        }
        return null;
    }

    public DatabaseFolderImporter getDatabaseFolderImporter(String uniqueID) {
        // Same first-match scan over the database folder importers, returning null when nothing
        // matches.
        for(DatabaseFolderImporter importer : FileImporterManager.getDatabaseFolderImporters()) {
            if(uniqueID.equals(importer.getUniqueId())) {
                return importer;
            }
        }
        return null;
    }

    public List<GeneiousPlugin> getActiveGeneiousPlugins() {
        return PluginManager.getEnabledPlugins();
    }

    public GeneiousPlugin getPluginForOperation(DocumentOperation operation) {
        // The three getPluginFor calls differ only in argument type, so the overload chosen
        // depends on the static type passed.
        return PluginManager.getPluginFor(operation);
    }

    public GeneiousPlugin getPluginForAssembler(Assembler assembler) {
        return PluginManager.getPluginFor(assembler);
    }

    public GeneiousPlugin getPluginForSequenceAnnotationGenerator(SequenceAnnotationGenerator sequenceAnnotationGenerator) {
        return PluginManager.getPluginFor(sequenceAnnotationGenerator);
    }

    public boolean isConfiguringScript() {
        // The script flags live in LocalDatabaseServices, so these getters and setters read and
        // change state shared with every other user of that class.
        return LocalDatabaseServices.isConfiguring();
    }

    public boolean isRunningFromScript() {
        return LocalDatabaseServices.isRunningFromScript();
    }

    public void setRunningFromScript(boolean runningFromScript) {
        LocalDatabaseServices.setRunningFromScript(runningFromScript);
    }

    public void setConfiguringScript(boolean configuringScript) {
        LocalDatabaseServices.setConfiguringScript(configuringScript);
    }

    public void installPluginSilently(File pluginFile) throws IOException {
        PluginInstaller.install(pluginFile);
    }

    public Map<GeneiousService, Options> getGeneiousRemoteServicesThatCanRunOperation(DocumentOperation operation, AnnotatedPluginDocument[] documents) {
        // A LinkedHashMap keeps the services in the order PluginUtilities lists them. A map value
        // can be null when the service has no extra options.
        Map<GeneiousService, Options> canRun = new LinkedHashMap<GeneiousService, Options>();
        for(GeneiousService service : PluginUtilities.getGeneiousServices()) {
            // Services that are not remote are skipped, as are remote services that report they
            // cannot run this operation.
            if(service instanceof GeneiousRemoteService) {
                GeneiousRemoteService remoteService = (GeneiousRemoteService)service;
                if(remoteService.supportsOperation(operation)) {
                    Options serviceOptions = null;
                    // Options are built only when both the service and the operation are grid
                    // types. A job description is made from the operation and documents, and the
                    // service is asked for options for that program.
                    if(service instanceof GeneiousGridService && operation instanceof GeneiousGridDocumentOperation) {
                        GeneiousGridDocumentOperation gridOperation = (GeneiousGridDocumentOperation)operation;
                        GeneiousGridService bsSSService = (GeneiousGridService)service;
                        GeneiousGridService.JobInfo jobInfo = GeneiousGridService.createJobInfo(gridOperation, documents);
                        serviceOptions = bsSSService.getOptions(gridOperation.getProgramName(), jobInfo);
                    }
                    canRun.put(remoteService, serviceOptions);
                }
            }
        }
        return canRun;
    }

    public void runJobForGeneiousGridOperation(GeneiousGridDocumentOperation operation, AnnotatedPluginDocument[] documents, ProgressListener progress, Options options, SequenceSelection sequenceSelection, DocumentOperation.OperationCallback callback) throws DocumentOperationException {
        // Wrapped remote options are unwrapped to the operation's own options before running. Any
        // other options object is passed through unchanged.
        if(options instanceof RemoteServiceOperationOptions) {
            options = ((RemoteServiceOperationOptions)options).getOperationOptions();
        }
        GeneiousGridDocumentOperationRunner.run(operation, documents, progress, options, sequenceSelection, callback);
    }

    public static void setCrashOnIconCreation(boolean crash) {
        // A static switch forwarded to Icons, so it affects icon creation everywhere, not just for
        // this instance.
        Icons.setCrashOnCreation(crash);
    }

    public String askUserForNewFolderName(WritableDatabaseService parentService, Dialog parentDialog) {
        // Delegates to the new-folder action's prompt and returns its result directly.
        return WritableDatabaseServiceActions.NewFolderAction.askUserForNewFolderName(parentService, parentDialog);
    }
}
