/*
 * Shared pipeline for command-line actions that run a document operation. runOperation resolves
 * the operation, prepares services and the output location, and gathers input documents by
 * importing files and retrieving database entries. It then builds the operation options and hands
 * everything to a DocumentOperationTask. Subclasses choose which operation to pass in, or pass
 * null to have it looked up by the operation name held in the options. Options given as name=value
 * strings are parsed into maps by getOptionPairs. When an options profile file is given, it is
 * applied to the operation options before the name=value pairs.
 */
package com.nordedex.iseek.application.cli.geneiousCLI.actions.operationActions;

import com.nordedex.geneious.common.StatusLogger;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.iseek.application.ReferenceFeaturesInitializer;
import com.nordedex.iseek.application.cli.CliRunner;
import com.nordedex.iseek.application.cli.DocumentOperationTask;
import com.nordedex.iseek.application.cli.ExportSettings;
import com.nordedex.iseek.application.cli.TaskOutputFiles;
import com.nordedex.iseek.application.cli.geneiousCLI.CliOptions;
import com.nordedex.iseek.application.cli.geneiousCLI.ImportModeValidator;
import com.nordedex.iseek.application.cli.geneiousCLI.actions.CliAction;
import com.nordedex.iseek.plugin.fileimport.FileImporterManager;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.OptionsApplier;
import com.nordedex.utilities.TaskProgress;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;

public abstract class AbstractCliDocumentOperation implements CliAction {

    /**
     * Imports local files into the local database service, passing the import options as
     * name=value pairs, and returns every resulting document. An import failure is rethrown as a
     * DocumentOperationException, keeping the original as its cause.
     */
    public List<AnnotatedPluginDocument> importInputFiles(List<File> fileInputs, ProgressListener progressListener, CliOptions options) throws IOException, DocumentOperationException {
        List<AnnotatedPluginDocument> docs;
        List<String> importOptions = options.importOptions;
        Map<String, String> convertedOps = getOptionPairs(importOptions);
        WritableDatabaseService importDb = ServiceUtilities.getLocalDatabaseService();

        try {
            // In per-file mode, each file gets its own import call, so documents from one file are
            // never grouped with those of another. Files that yield nothing are skipped.
            if (ImportModeValidator.isSequenceListPerFile(options.importMode)) {
                docs = new ArrayList<AnnotatedPluginDocument>();
                for (File file : fileInputs) {
                    List<AnnotatedPluginDocument> textDocs = FileImporterManager.importFilesWithCallback(FileUtils.createSelectionResult(new File[]{file}, -1), importDb, null, progressListener, ImportUtilities.CreateSequenceListAction.AskUser, 	ImportUtilities.ImportDocumentType.AskUserIfAmbiguous, null, convertedOps);
                    if (!textDocs.isEmpty()) {
                        docs.addAll(textDocs);
                    }
                }
            } else {
                // In the other mode, all files go into a single import call. Separate-sequences
                // mode forces stand-alone sequences; otherwise the importer asks, as in per-file
                // mode.
                ImportUtilities.CreateSequenceListAction action = ImportUtilities.CreateSequenceListAction.AskUser;
                if (ImportModeValidator.isSeparateSequences(options.importMode)) {
                    action = ImportUtilities.CreateSequenceListAction.CreateStandAloneSequences;
                }
                docs = FileImporterManager.importFilesWithCallback(FileUtils.createSelectionResult(fileInputs.toArray(new File[0]), -1), importDb, null, progressListener, action, ImportUtilities.ImportDocumentType.AskUserIfAmbiguous, null, convertedOps);
            }
        } catch (DocumentImportException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
        // The log line is written only when something was imported. For example, 3 documents from
        // 1 file logs "Imported 3 documents from 1 file".
        int size = docs.size();
        if (size > 0) {
            StatusLogger.log("Imported " + size + " document" + (size != 1 ? "s" : "") + " from " + fileInputs.size() + " file" + (fileInputs.size() != 1 ? "s" : ""));
        }
        return docs;
    }

    /**
     * Retrieves the documents for each database input path, in the order the paths are given, and
     * concatenates them. With no database inputs, it returns an empty list and logs nothing.
     */
    public List<AnnotatedPluginDocument> findDbServiceInputFiles(ProgressListener progressListener, CliOptions options) throws DocumentOperationException {
        List<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>();
        for (String inputFilePath : options.getDatabaseInputs()) {
            List<AnnotatedPluginDocument> searchDocuments = CliRunner.retrieveDocuments(inputFilePath, progressListener);
            docs.addAll(searchDocuments);
        }
        int size = docs.size();
        if (size > 0) {
            StatusLogger.log("Found " + size + " document" + (size != 1 ? "s" : "") + " in database");
        }
        return docs;
    }

    /**
     * Runs the whole pipeline for one operation. Cancellation ends it quietly, without the success
     * banner, while IO and database errors are rethrown as DocumentOperationException.
     */
    protected void runOperation(DocumentOperation operation, CliOptions options, TaskProgress progress) throws DocumentOperationException {
        // A null operation means the caller did not resolve one, so the name from the options is
        // looked up. If that lookup also fails, the exception below is thrown.
        if (operation == null) {
            operation = CliRunner.findOperation(options.operation);
        }
        if (operation == null) {
            throw new DocumentOperationException("Could not find the operation: [" + options.operation + "], please use --list to see all available operations");
        }
        // The plasmid database is initialised before any import or run, either for the nucleotide
        // feature finder operation or when the options request it explicitly.
        if (operation.getUniqueId().equals("Operation_com.nordedex.plugins.featureFinder.FeatureFinder_NUCLEOTIDE") || options.loadPlasmidDatabase) {
            // Initialize plasmid database
            StatusLogger.logHeader("...Initialising Default Plasmid Database");
            ReferenceFeaturesInitializer.initialize();
        }

        // Connected database services must finish initialising before findDbServiceInputFiles
        // retrieves from them.
        if(options.hasDatabaseInput()){
            StatusLogger.log("Initializing connected databases");
            ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
        }

        // Parsing happens here, before any import starts, so a malformed or duplicated pair fails
        // fast.
        Map<String, String> rawOptionsPairs = getOptionPairs(options.options);
        Map<String, String> exportRawOptionsPairs = getOptionPairs(options.exportOptions);

        List<File> docsToImport = options.getFileInputs().map(options::resolveFile).collect(Collectors.toList());
        File outputFile = null;
        // An output with a database prefix leaves outputFile null, so no folder is created and the
        // task receives a null file.
        if (!CliRunner.hasDatabasePrefix(options.output)) {
            outputFile = options.resolveFile(options.output);
            File folder = outputFile.getParentFile();
            // Missing parent folders are created so the task can write the file. A bare file name
            // has no parent, which is why the null check is needed.
            if(folder != null){
                folder.mkdirs();
            }
            if (FileUtilities.exists(outputFile)) {
                StatusLogger.log("WARNING: Output file [" + options.output + "] already exists, this operation will overwrite it");
            }
        }

        try {
            // An empty input set makes this step throw, so the task is never built without
            // documents.
            List<AnnotatedPluginDocument> documents = findOrImportInputDocuments(options, progress, docsToImport);
            ExportSettings exportSettings = new ExportSettings(null, null, exportRawOptionsPairs);
            TaskOutputFiles outputFiles = new TaskOutputFiles(outputFile, null).withFlag(options.multiFile);
            DocumentOperationTask opTask = new DocumentOperationTask(operation, documents, null, null, exportSettings, outputFiles, options.output, options.hasDatabaseInput(), options.dataIndependentDefaults);

            // With data-independent defaults, the task's empty options are used instead of options
            // derived from the input documents.
            Options operationOptions = options.dataIndependentDefaults ? opTask.getEmptyOptions() : opTask.getOptions();

            // The profile is applied before OptionsApplier, so any name=value pair given on the
            // command line overrides the matching value from the profile.
            if (options.optionsFile != null && operationOptions != null) {
                StatusLogger.log("Using options from file: [" + options.optionsFile + "]");
                setOptionsFromOptionsProfile(options.resolveFile(options.optionsFile), operationOptions);
            }
            OptionsApplier.apply(operationOptions, rawOptionsPairs);
            // Progress is reset so the task starts reporting from zero, whatever import and
            // retrieval reported before.
            progress.setProgress(0.0);
            progress.setMessage("");
            opTask.runOperation(operationOptions, progress);

            StatusLogger.logSeparator();
            StatusLogger.logHeader("Operation Completed Successfully");
            StatusLogger.logSeparator();
        } catch (DocumentOperationException.Canceled e) {
            //do nothing
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Imports the file inputs and finds the database inputs, then combines them; the database documents come first
     * when the first input is a database input.
     *
     * @return a list of the input documents that can then be used with the selected operation options
     */
    private List<AnnotatedPluginDocument> findOrImportInputDocuments(CliOptions options, TaskProgress progress, List<File> docsToImport) throws IOException, DocumentOperationException, DatabaseServiceException {
        StatusLogger.log("Identifying input documents: " + options.inputs);
        List<AnnotatedPluginDocument> databaseDocuments;
        List<AnnotatedPluginDocument> filesToImport = importInputFiles(docsToImport, progress, options);
        databaseDocuments = findDbServiceInputFiles(progress, options);

        List<AnnotatedPluginDocument> potentialOperationDocuments = new ArrayList<AnnotatedPluginDocument>();

        List<AnnotatedPluginDocument> firstList = options.firstInputIsDatabase() ? databaseDocuments : filesToImport;
        List<AnnotatedPluginDocument> secondList = options.firstInputIsDatabase() ? filesToImport : databaseDocuments;

        potentialOperationDocuments.addAll(firstList);
        potentialOperationDocuments.addAll(secondList);

        if (potentialOperationDocuments.size() == 0) {
            throw new DocumentOperationException("Operation failed. No files could be imported");
        }
        return potentialOperationDocuments;
    }

    /**
     * Converts strings such as "threshold=5" into a map entry from "threshold" to "5". A null list
     * gives an empty map.
     */
    private Map<String, String> getOptionPairs(List<String> options) throws DocumentOperationException {
        Map<String, String> convertedOps = new HashMap<String, String>();
        if (options != null) {
            for (String op : options) {
                String[] opPieces = op.split("=");
                // Each pair must split into exactly two pieces. "a=b=c" gives three and "a=" gives
                // one, because String.split drops trailing empty strings, so both are rejected.
                if (opPieces.length != 2) {
                    throw new DocumentOperationException("Invalid option pair syntax, expected [<name>=<value>] but it was: " + op);
                }
                // Names are case-sensitive map keys, and repeating the same name is an error
                // rather than last-one-wins.
                if (convertedOps.containsKey(opPieces[0])) {
                    throw new DocumentOperationException("Option \"" + opPieces[0] + "\" was specified more than once.");
                }
                convertedOps.put(opPieces[0], opPieces[1]);
            }
        }
        return convertedOps;
    }

    /**
     * Reads an XML options profile and loads its values into opts.
     */
    private void setOptionsFromOptionsProfile(File optionsFile, Options opts) throws DocumentOperationException {
        try {
            Element root = new FastSaxBuilder().build(new FileReader(optionsFile)).getRootElement();
            Element optionsElement = root;
            // A profile is an OptionsWrapper root with an Options child, and only that child is
            // loaded in that case. Otherwise a warning is logged and the root element itself is
            // passed to valuesFromXML.
            if (root.getName().equals("OptionsWrapper") && root.getChild("Options") != null) {
                optionsElement = root.getChild("Options");
            } else {
                Logs.warning("Ignoring options file, options file is not an Options Profile");
            }
            opts.valuesFromXML(optionsElement);
        } catch (IOException e) {
            throw new DocumentOperationException("Could not read the XML file: [" + optionsFile.getName() + "], this could be due to the file using incorrect XML format", e);
        } catch (JDOMException e) {
            throw new DocumentOperationException("Could not read the XML file: [" + optionsFile.getName() + "], this could be due to the file using incorrect XML format", e);
        }
    }
}
