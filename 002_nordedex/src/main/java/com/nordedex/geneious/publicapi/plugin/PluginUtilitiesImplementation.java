/*
 * Backs the static PluginUtilities API by handing almost every call to an application-side
 * registry or manager: operations, importers, exporters, viewer extensions, services, plugins and
 * script flags. setImplementation registers a new instance with PluginUtilities. Id-based lookups
 * scan the registry's list in order and return null when nothing matches. The versioned
 * Geneious-format export validates and clamps the requested compatibility versions against what
 * the chosen documents support before building export options. Service queries walk the
 * GeneiousServiceNode tree from its root, and the initialization wait polls a flag that a monitor
 * listener sets.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.core.services.GeneiousServiceNode;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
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
import com.nordedex.iseek.application.ExportCompatibilityOptions;
import com.nordedex.iseek.gui.DocumentChooser;
import com.nordedex.iseek.plugin.DocumentViewerFactories;
import com.nordedex.iseek.plugin.SequenceAnnotationGeneratorRegistry;
import com.nordedex.iseek.plugin.SequenceGraphFactoryRegistry;
import com.nordedex.iseek.plugin.SequenceViewerExtensionRegistry;
import com.nordedex.iseek.plugin.TreeViewerExtensionRegistry;
import com.nordedex.iseek.plugin.PluginInstaller;
import com.nordedex.iseek.plugin.fileexport.ExportRegistry;
import com.nordedex.iseek.plugin.fileimport.FileImporterManager;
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
 * The implementation of {@link com.nordedex.geneious.publicapi.plugin.PluginUtilities}
 */
public class PluginUtilitiesImplementation implements PluginUtilities.Implementation {

    @Override
    public List<SequenceAnnotationGenerator> getSequenceAnnotationGenerators() {
        return SequenceAnnotationGeneratorRegistry.getGenerators();
    }

    @Override
    public SequenceAlignmentDocument doAlignment(List<SequenceDocument> sequences, ProgressListener progress) throws DocumentOperationException {
        return OperationManager.performAlignment(sequences, progress);
    }

    @Override
    public List<AnnotatedPluginDocument> importDocuments(File fileToImport, Map<String, String> map, ProgressListener progressListener) throws IOException, DocumentImportException {
        return FileImporterManager.importFileRecordingDocuments(fileToImport, map, progressListener);
    }

    @Override
    public List<AnnotatedPluginDocument> importDocumentsToDatabase(File geneiousArchive, WritableDatabaseService destination, ProgressListener progressListener) throws DocumentImportException, IOException {
        return FileImporterManager.importFileToDatabase(geneiousArchive, destination, progressListener);
    }

    @Override
    public void exportDocumentsInGeneiousFormat(File destination, ProgressListener progress, Geneious.MajorVersion minVersionToTryToMakeCompatible, Geneious.MajorVersion minVersionMustBeCompatible, Geneious.MajorVersion minVersionToNotLoseDataWhenImporting, AnnotatedPluginDocument... documentsToExport) throws IOException, DocumentOperationException {
        // The varargs are copied into a list, and an empty selection is rejected with an
        // IOException before any version lookup is made.
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>(Arrays.asList(documentsToExport));

        if(documents.size() == 0) {
            throw new IOException("No documents selected");
        }

        ExportCompatibilityOptions options = new ExportCompatibilityOptions();
        // Two support types are requested in this order, and the code reads element 0 as the
        // oldest version the documents can be written for and element 1 as the latest.
        Geneious.MajorVersion[] versionsWeCanExportTo = LocalDatabaseExporterImporter.getSupportedVersions(documents.stream().map(AnnotatedPluginDocument::getURN).collect(Collectors.toSet()), new XMLSerializable.VersionSupportType[]{XMLSerializable.VersionSupportType.OldestVersionSerializableTo, XMLSerializable.VersionSupportType.FormatLastChanged});
        Geneious.MajorVersion oldestVersion = versionsWeCanExportTo[0];
        Geneious.MajorVersion latestVersion = versionsWeCanExportTo[1];

        // A hard requirement older than the oldest supported version cannot be met, so it fails
        // outright instead of being raised to the oldest version.
        if(minVersionMustBeCompatible != null && minVersionMustBeCompatible.compareTo(oldestVersion) < 0) {
            throw new DocumentOperationException("Documents can't be exported in a format compatible with " + minVersionMustBeCompatible + ". Minimum supported version is " + oldestVersion);
        }
        // The preferred target is lowered to the required version when it is unset or newer than
        // it, so the preferred range always reaches back at least as far as the required one. For
        // example, if the required version is older than the preferred one, the preferred version
        // becomes the required one.
        if(minVersionMustBeCompatible != null && (minVersionToTryToMakeCompatible == null || minVersionMustBeCompatible.compareTo(minVersionToTryToMakeCompatible) < 0)) {
            minVersionToTryToMakeCompatible = minVersionMustBeCompatible;
        }
        // The preferred target is then clamped into the range from the oldest to the latest
        // supported version. A preferred version before the oldest is raised to the oldest, and
        // one after the latest is lowered to the latest. Because the earlier check rejected a
        // required version below the oldest, raising it here never skips past a required version.
        if(minVersionToTryToMakeCompatible != null && minVersionToTryToMakeCompatible.compareTo(oldestVersion) < 0) {
            minVersionToTryToMakeCompatible = oldestVersion;
        }
        if(minVersionToTryToMakeCompatible != null && minVersionToTryToMakeCompatible.compareTo(latestVersion) > 0) {
            minVersionToTryToMakeCompatible = latestVersion;
        }
        // The data-loss threshold gets the same lower-bound check as the hard requirement, but it
        // is not clamped to the latest version and is passed on unchanged.
        if(minVersionToNotLoseDataWhenImporting != null) {
            if(minVersionToNotLoseDataWhenImporting.compareTo(oldestVersion) < 0) {
                throw new DocumentOperationException("Documents can't be exported in a format compatible with " + minVersionToNotLoseDataWhenImporting + ". Minimum supported version is " + oldestVersion);
            }
            options.setMinimumVersionToNotWarnAboutDataLoss(minVersionToNotLoseDataWhenImporting);
        }
        // When no preferred version was given or derived, no range is set and the
        // ExportCompatibilityOptions defaults apply.
        if(minVersionToTryToMakeCompatible != null) {
            // The range's upper end is the running application's major version, not the latest
            // version returned for the documents.
            options.setVersionRange(minVersionToTryToMakeCompatible, Geneious.getMajorVersion());
        }

        LocalDatabaseExporterImporter.exportDocuments(destination, null, documents, progress, options);
    }

    /**
     * Unlike the versioned overload, this skips all version checks and empty-array handling and
     * writes straight to the file through a new GeneiousFileExporter.
     */
    @Override
    public void exportDocumentsInGeneiousFormat(final File destination, ProgressListener progress, AnnotatedPluginDocument[] documents) throws IOException {
        new GeneiousFileExporter().export(destination, documents, progress, null);
    }

    /**
     * This is the stream counterpart of the file overload above, with the same null final argument
     * and no version handling.
     */
    @Override
    public void exportDocumentsInGeneiousFormat(OutputStream outputStream, ProgressListener progressListener, AnnotatedPluginDocument[] documentsToExport) throws IOException {
        new GeneiousFileExporter().exportToStream(outputStream, documentsToExport, progressListener, null);
    }

    /**
     * Each call registers a fresh instance with PluginUtilities.
     */
    public static void setImplementation() {
        PluginUtilities.setImplementation(new PluginUtilitiesImplementation());
    }

    /**
     * Null is returned both for an unknown id and for a known node whose status is anything but
     * AVAILABLE, so callers cannot tell the two apart.
     */
    @Override
    public GeneiousService getGeneiousService(String id) {
        GeneiousServiceNode service = ServiceRegistry.getServiceNode(id);
        if(service == null) {
            return null;
        }
        if(service.getStatus() != GeneiousService.ServiceStatus.AVAILABLE) {
            return null;
        }

        return service.getService();
    }

    /**
     * The root node's own service is not added; only its descendants are collected.
     */
    @Override
    public List<GeneiousService> getGeneiousServices() {
        GeneiousServiceNode rootService = ServiceRegistry.getRootServiceNode();
        ArrayList<GeneiousService> allServices = new ArrayList<GeneiousService>();
        addServicesRecursively(allServices, rootService);
        return allServices;
    }

    @Override
    public List<DocumentFileExporter> getDocumentFileExporters() {
        return ExportRegistry.getExporters();
    }

    @Override
    public List<DocumentFileImporter> getDocumentFileImporters() {
        return FileImporterManager.getFileImporters();
    }

    /**
     * The walk is depth-first pre-order: each child's service is added before those of its own
     * children, in getChildren order.
     */
    private void addServicesRecursively(List<GeneiousService> addTo, GeneiousServiceNode parent) {
        for(GeneiousServiceNode child : parent.getChildren()) {
            addTo.add(child.getService());
            addServicesRecursively(addTo, child);
        }
    }

    @Override
    public List<SequenceGraphFactory> getSequenceGraphFactories() {
        return SequenceGraphFactoryRegistry.getGraphFactories();
    }

    @Override
    public List<TreeViewerExtension.Factory> getTreeViewerExtensionFactories() {
        return TreeViewerExtensionRegistry.getTreeViewerExtensionFactories();
    }

    @Override
    public List<SequenceViewerExtension.Factory> getSequenceViewerExtensionFactories() {
        return SequenceViewerExtensionRegistry.getViewerExtensionFactories();
    }

    @Override
    public List<DocumentOperation> getDocumentOperations() {
        // This passes true to getOperations, whereas getCategoryOperation passes false.
        return OperationManager.getOperations(true);
    }

    @Override
    public List<Assembler> getAssemblers() {
        return PluginManager.getAssemblers2();
    }

    /**
     * This overload gives the chooser an empty title. The prior selection is applied before the
     * dialog opens, and null is returned whenever showDialog returns false.
     */
    @Override
    public DocumentSelectionOption.FolderOrDocuments displayDocumentSearchDialog(DocumentSearchCache searchCache, List<AnnotatedPluginDocument> initiallySelectedDocuments, DocumentSelectionOption.FolderOrDocuments alreadySelected, List<DocumentField> propertiesToShowInTable, boolean allowMultipleSelection, boolean showUseAllButton, JComponent component) {
        DocumentChooser chooser = new DocumentChooser(searchCache);
        chooser.setFolderOrDocuments(alreadySelected);
        if(chooser.showDialog("", component, initiallySelectedDocuments, propertiesToShowInTable, allowMultipleSelection, showUseAllButton)) {
            return chooser.getFolderOrDocuments();
        }
        return null;
    }

    /**
     * The type set, filter and restriction text go to the chooser's constructor. Otherwise the
     * flow matches the overload above: restore the prior selection, show the dialog, and return
     * null unless showDialog returns true.
     */
    @Override
    public DocumentSelectionOption.FolderOrDocuments displayDocumentSearchDialog(String dialogTitle, DocumentSearchCache<?> searchCache, Set<DocumentType<?>> allowedDocumentTypes, DocumentFilter restrictionFilter, String restrictionText, List<AnnotatedPluginDocument> initiallySelectedDocuments, DocumentSelectionOption.FolderOrDocuments alreadySelected, List<DocumentField> propertiesToShowInTable, boolean allowMultipleSelection, boolean showUseAllButton, JComponent component) {
        DocumentChooser chooser = new DocumentChooser(searchCache, allowedDocumentTypes, restrictionFilter, restrictionText);
        chooser.setFolderOrDocuments(alreadySelected);
        if(chooser.showDialog(dialogTitle, component, initiallySelectedDocuments, propertiesToShowInTable, allowMultipleSelection, showUseAllButton)) {
            return chooser.getFolderOrDocuments();
        }
        return null;
    }

    @Override
    public DocumentOperation getDocumentOperation(String operationId) {
        return OperationManager.getOperation(operationId);
    }

    @Override
    public SequenceAnnotationGenerator getSequenceAnnotationGenerator(String generatorId) {
        return SequenceAnnotationGeneratorRegistry.getGenerator(generatorId);
    }

    @Override
    public DocumentFileImporter getDocumentFileImporterForSingleFile(File file) throws DocumentImportException {
        return FileImporterManager.getFileImporter(file);
    }

    @Override
    public List<DocumentViewerFactory> getDocumentViewerFactories(AnnotatedPluginDocument... docs) {
        return DocumentViewerFactories.getViewerFactories(docs);
    }

    /**
     * Returns the first operation, in getOperations(false) order, whose category equals the
     * argument.
     */
    @Override
    public DocumentOperation getCategoryOperation(GeneiousActionOptions.Category category) {
        for (DocumentOperation documentOperation : OperationManager.getOperations(false)) {
            if(documentOperation.getActionOptions().getCategory().equals(category)) {
                return documentOperation;
            }
        }
        // Under tests a missing category operation is raised as a RuntimeException; outside tests
        // the method returns null.
        if (TestGeneious.isRunningTest()) {
            throw new RuntimeException("Something needs to have properly initialized the category options");
        }
        return null;
    }

    @Override
    public List<WritableDatabaseService> getWritableDatabaseServiceRoots() {
        return ISeekServices.getWritableDatabaseServices();
    }

    @Override
    public void removeWritableDatabaseServiceRootListener(PluginUtilities.WritableDatabaseServicesListener listener) {
        ISeekServices.removeWritableDatabaseServicesListener(listener);
    }

    @Override
    public void addWritableDatabaseServiceRootListener(PluginUtilities.WritableDatabaseServicesListener listener) {
        ISeekServices.addWritableDatabaseServicesListener(listener);
    }

    /**
     * Adding the listener and replaying the existing roots are both left to ISeekServices in one
     * call.
     */
    @Override
    public void addRootWritableDatabaseServiceListenerAndCallAddedOnExistingRootServices(PluginUtilities.WritableDatabaseServicesListener newListener) {
        ISeekServices.addWritableDatabaseServicesListenerAndReplay(newListener);
    }

    @Override
    public void waitForGeneiousServiceInitializationToComplete() {
        // The method blocks by sleeping in a loop, so it is refused on the event-dispatch thread.
        Utils.assertNotEventDispatchThread();

        // The AtomicBoolean lets the listener set the flag from whichever thread fires it while
        // this thread polls it.
        final AtomicBoolean done = new AtomicBoolean(false);
        GeneiousServiceNode.initializationMonitor.addInitializationListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                done.set(true);
            }
        });
        long start = SystemUtilities.milliTime();
        long lastLogTime = SystemUtilities.milliTime();
        int i = 0;
        // The loop ends only when the listener has set the flag.
        while(!done.get()) {
            long millis = SystemUtilities.milliTime() - start;
            long millisSinceLastLog = SystemUtilities.milliTime() - lastLogTime;

            // Progress is logged only after 15 seconds of waiting, then at most once every 5
            // seconds, and never under tests. For example, the first message appears just after 15
            // s and the next no sooner than 5 s after that.
            if(millis > 15000 && millisSinceLastLog > 5000 && !TestGeneious.isRunningTest()) {
                Set<String> servicesNotFinished = GeneiousServiceNode.initializationMonitor.getUninitializedServices();

                if(servicesNotFinished.isEmpty()) {
                    Logs.info("Waiting for Geneious to finish initializing (waited " + millis + " milliseconds so far)");
                }
                else {
                    Logs.info("Waiting for Geneious and all services to finish initializing (waited " + millis + " milliseconds so far)");
                    String servicesList = StringUtilities.join(", ", servicesNotFinished);
                    // The joined list of pending service names is cut to 200 characters followed
                    // by "...", while the reported count stays the full size.
                    if(servicesList.length() > 200) {
                        servicesList = servicesList.substring(0, 200) + "...";
                    }
                     Logs.info("Uninitialised services: " + servicesNotFinished.size() + ": " + servicesList);
                }
                lastLogTime = SystemUtilities.milliTime();
            }
            // The sleep grows by 1 ms per pass (0, 1, 2, and so on) and is capped at 50 ms. Early
            // checks therefore come quickly, and from the 51st pass on the flag is polled every 50
            // ms.
            ThreadUtilities.sleep(Math.min(50, i++));
        }
    }

    @Override
    public DocumentFileImporter getDocumentFileImporter(String importerId) {
        // For backwards compatibility with the old "SeqBuilderDocImporter" id.
        if(importerId.equals("com.nordedex.plugins.fileimportexport.DNAStarImporter.SeqBuilderDocImporter")) {
            // After aliasing, the id is matched like any other against the registered importers.
            importerId = "dnastar";
        }

        // The first importer whose unique id equals the argument wins, and null is returned if
        // none matches. The comparison is called on the argument, so importers with a null id are
        // simply skipped.
        for (DocumentFileImporter documentFileImporter : FileImporterManager.getFileImporters()) {
            if(importerId.equals(documentFileImporter.getUniqueId())) {
                return documentFileImporter;
            }
        }
        return null;
    }

    @Override
    public DocumentFileExporter getDocumentFileExporter(String exporterId) {
        // This uses the same first-match scan as the importer lookup, over ExportRegistry's
        // exporters, with null when nothing matches.
        for (DocumentFileExporter documentFileExporter : ExportRegistry.getExporters()) {
            if(exporterId.equals(documentFileExporter.getUniqueId())) {
                return documentFileExporter;
            }
        }
        return null;
    }

    @Override
    public DatabaseFolderImporter getDatabaseFolderImporter(String importerId) {
        // This uses the same first-match scan over the database folder importers, with null when
        // nothing matches.
        for (DatabaseFolderImporter importer : FileImporterManager.getDatabaseFolderImporters()) {
            if(importerId.equals(importer.getUniqueId())) {
                return importer;
            }
        }
        return null;
    }

    @Override
    public List<GeneiousPlugin> getActiveGeneiousPlugins() {
        return PluginManager.getEnabledPlugins();
    }

    @Override
    public GeneiousPlugin getPluginForOperation(DocumentOperation operation) {
        return PluginManager.findPluginForOperation(operation);
    }

    @Override
    public GeneiousPlugin getPluginForAssembler(Assembler assembler) {
        return PluginManager.findPluginForAssembler(assembler);
    }

    @Override
    public GeneiousPlugin getPluginForSequenceAnnotationGenerator(SequenceAnnotationGenerator sequenceAnnotationGenerator) {
        return PluginManager.findPluginForGenerator(sequenceAnnotationGenerator);
    }

    @Override
    public boolean isConfiguringScript() {
        return ListSearch.isConfiguringScript();
    }

    @Override
    public boolean isRunningFromScript() {
        return ListSearch.isRunningFromScript();
    }

    @Override
    public void setRunningFromScript(boolean isRunningFromScript) {
        ListSearch.setRunningFromScript(isRunningFromScript);
    }

    @Override
    public void setConfiguringScript(boolean configuringScript) {
        ListSearch.setConfiguringScript(configuringScript);
    }

    @Override
    public void installPluginSilently(File pluginToInstall) throws IOException {
        PluginInstaller.install(pluginToInstall);
    }

    @Override
    public Map<GeneiousService, Options> getGeneiousRemoteServicesThatCanRunOperation(DocumentOperation operation, AnnotatedPluginDocument[] dummyDocuments) {
        // The LinkedHashMap keeps services in the order PluginUtilities.getGeneiousServices
        // returns them. Only remote services that support the operation are included.
        Map<GeneiousService, Options> toReturn = new LinkedHashMap<GeneiousService, Options>();
        for(GeneiousService service : PluginUtilities.getGeneiousServices()) {
            if(service instanceof GeneiousRemoteService) {
                GeneiousRemoteService remoteService = (GeneiousRemoteService)service;
                if(remoteService.supportsOperation(operation)) {
                    // The options stay null unless both the service is a grid service and the
                    // operation is a grid operation. In that case they come from the service for
                    // the operation's program name, using job info built from the dummy documents.
                    Options options = null;
                    if(remoteService instanceof GeneiousGridService && operation instanceof GeneiousGridDocumentOperation) {
                        GeneiousGridDocumentOperation gridOperation = (GeneiousGridDocumentOperation)operation;
                        GeneiousGridService.JobInfo jobInfo = GeneiousGridService.createJobInfo(gridOperation, dummyDocuments);
                        options = ((GeneiousGridService) remoteService).getOptions(gridOperation.getProgramName(), jobInfo);
                    }

                    toReturn.put(remoteService, options);
                }
            }
        }
        return toReturn;
    }

    @Override
    public void runJobForGeneiousGridOperation(GeneiousGridDocumentOperation operation, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options, SequenceSelection selection, DocumentOperation.OperationCallback operationCallback) throws DocumentOperationException {
        // Wrapped remote-service options are unwrapped to the inner operation options before the
        // job runs, so the runner gets the same kind of options either way.
        if(options instanceof RemoteServiceOperationOptions) {
            options = ((RemoteServiceOperationOptions)options).getOperationOptions();
        }
        GeneiousGridDocumentOperationRunner.runJob(operation, documents, progressListener, options, selection, operationCallback);
    }

    @Override
    public void exportFolderInGeneiousFormat(final File destination, WritableDatabaseService database, ProgressListener progress) throws DatabaseServiceException {
        // The folder is exported with default compatibility options, with none of the version
        // narrowing done for document exports.
        LocalDatabaseExporterImporter.exportFolder(destination, database, progress, new ExportCompatibilityOptions());
    }

    /**
     * This is a static pass-through to Icons and is not part of the PluginUtilities implementation
     * interface.
     */
    public static void setCrashOnIconCreation(boolean crashOnIconCreation) {
        Icons.setCrashOnIconCreation(crashOnIconCreation);
    }

    @Override
    public String askUserForNewFolderName(WritableDatabaseService parentService, Dialog parentDialog) {
        return WritableDatabaseServiceActions.NewFolderAction.askUserForNewFolderName(parentService, parentDialog);
    }
}
