package com.nordedex.iseek.application.cli.geneiousCLI.actions.operationActions;

import com.nordedex.fileimportexport.builder.SequenceListBuilder;
import com.nordedex.geneious.common.CliLog;
import com.nordedex.geneious.common.privateapi.LocalDatabaseServices;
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
import com.nordedex.iseek.application.PlasmidDatabaseInitializer;
import com.nordedex.iseek.application.cli.CliRunner;
import com.nordedex.iseek.application.cli.geneiousCLI.CliParameters;
import com.nordedex.iseek.application.cli.geneiousCLI.actions.CliAction;
import com.nordedex.iseek.application.cli.geneiousCLI.CliFlags;
import com.nordedex.iseek.application.cli.OperationRunner;
import com.nordedex.iseek.application.cli.ExporterSelection;
import com.nordedex.iseek.application.cli.OutputSettings;
import com.nordedex.iseek.plugin.fileimport.FileImporterManager;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.OptionsApplier;
import com.nordedex.utilities.ProgressMonitor;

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
     * @param importInputFiles Files to import from disk into the local database service
     * @param progressListener A progress listener to receive progress updates and allow for cancellation of the import
     * @param parameters The parameters from the command line
     * @return A list of the imported documents
     * @throws IOException If there is an error reading or parsing one of the files
     * @throws DocumentOperationException if the import fails or the import options are malformed
     */
    public List<AnnotatedPluginDocument> importInputFiles(List<File> importInputFiles, ProgressListener progressListener,
                                                          CliParameters parameters) throws IOException, DocumentOperationException {
        Map<String, String> importOptionsMap = getOptionPairs(parameters.importOptions);
        WritableDatabaseService databaseService = LocalDatabaseServices.getWritableDatabaseService();
        List<AnnotatedPluginDocument> results;
        try {
            if (CliFlags.isPerFile(parameters.flags)) {
                List<AnnotatedPluginDocument> docs = new ArrayList<>();
                for (File file : importInputFiles) {
                    List<AnnotatedPluginDocument> fileDocs = FileImporterManager.importFilesWithCallback(
                            FileUtils.expandFiles(new File[]{file}, -1), databaseService, null,
                            progressListener, SequenceListBuilder.CreateSequenceListAction.AskUser, ImportUtilities.ImportDocumentType.AskUser, null, importOptionsMap);
                    if (!fileDocs.isEmpty()) {
                        docs.addAll(fileDocs);
                    }
                }
                results = docs;
            } else {
                SequenceListBuilder.CreateSequenceListAction createSequenceListAction = CliFlags.isStandAlone(parameters.flags) ?
                        SequenceListBuilder.CreateSequenceListAction.CreateStandAloneSequences :
                        SequenceListBuilder.CreateSequenceListAction.AskUser;
                results = FileImporterManager.importFilesWithCallback(FileUtils.expandFiles(importInputFiles.toArray(new File[0]), -1), databaseService, null,
                        progressListener, createSequenceListAction, ImportUtilities.ImportDocumentType.AskUser, null, importOptionsMap);
            }

        } catch (DocumentImportException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
        int size = results.size();
        if (size > 0) {
            CliLog.info("Imported " + size + " document" + (size != 1 ? "s" : "") + " from " + importInputFiles.size() + " file" + (importInputFiles.size() != 1 ? "s" : ""));
        }
        return results;
    }

    /**
     * Searches for documents contained in databases specified in the parameters
     *
     * @param progressListener A ProgressListener for reporting progress
     * @param parameters       Parameters parsed from the command line stipulating where to query
     * @return The list of documents that matched the query
     * @throws DocumentOperationException if there is an error reading from the specified database services
     */
    public List<AnnotatedPluginDocument> findDbServiceInputFiles(ProgressListener progressListener, CliParameters parameters) throws DocumentOperationException {
        List<AnnotatedPluginDocument> inputDocs = new ArrayList<>();
        for (String query : parameters.getDatabasePaths()) {
            inputDocs.addAll(CliRunner.retrieveDocuments(query, progressListener));
        }
        int size = inputDocs.size();
        if (size > 0) {
            CliLog.info("Found " + size + " document" + (size != 1 ? "s" : "") + " in database");
        }
        return inputDocs;
    }


    protected void runOperation(DocumentOperation operation, CliParameters parameters, ProgressMonitor progressMonitor) throws DocumentOperationException {
        operation = operation == null ? CliRunner.findOperation(parameters.operationName) : operation;

        if (operation == null) {
            throw new DocumentOperationException("Could not find the operation: [" + parameters.operationName + "], please use --list to see all available operations");
        }


        // The plasmid database is initialised for the feature finder or when requested
        if (operation.getUniqueId().equals("Operation_com.nordedex.plugins.featureFinder.FeatureFinder_NUCLEOTIDE") || parameters.usePlasmidDb) {
            CliLog.step("...Initialising Default Plasmid Database");
            PlasmidDatabaseInitializer.initialize();
        }

        if (parameters.waitForServices()) {
            CliLog.info("Initializing connected databases");
            ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
        }

        Map<String, String> operationPairs = getOptionPairs(parameters.operationOptions);
        Map<String, String> exporterPairs = getOptionPairs(parameters.exporterOptions);
        List<File> importInputFiles = parameters.getInputPaths()
                .map(parameters::resolveFile)
                .collect(Collectors.toList());

        File outputFile = null;
        if (!CliRunner.hasDatabasePrefix(parameters.outputPath)) {
            outputFile = parameters.resolveFile(parameters.outputPath);

            // Make the output directory if it does not already exist
            File outputParentDir = outputFile.getParentFile();
            if (outputParentDir != null) {
                //noinspection ResultOfMethodCallIgnored
                outputParentDir.mkdirs();
            }
            if (FileUtilities.exists(outputFile)) {
                CliLog.info("WARNING: Output file [" + parameters.outputPath + "] already exists, this operation will overwrite it");
            }
        }

        try {
            List<AnnotatedPluginDocument> inputDocs = findOrImportInputDocuments(parameters, progressMonitor, importInputFiles);
            ExporterSelection exporterSelection = new ExporterSelection(null, null, exporterPairs);

            OutputSettings outputSettings = new OutputSettings(outputFile, null).withFormat(parameters.outputFormat);
            OperationRunner operationRunner = new OperationRunner(operation, inputDocs, null, null,
                    exporterSelection, outputSettings, parameters.outputPath, parameters.waitForServices(),
                    parameters.useBatchOptions);

            Options options = parameters.useBatchOptions ? operationRunner.buildBatchOptions() : operationRunner.buildOptions();
            if (parameters.optionsFile != null && options != null) {
                CliLog.info("Using options from file: [" + parameters.optionsFile + "]");
                setOptionsFromOptionsProfile(parameters.resolveFile(parameters.optionsFile), options);
            }

            OptionsApplier.apply(options, operationPairs);

            // reset the progress monitor for the operation
            progressMonitor.setProgress(0);
            progressMonitor.setMessage("");

            operationRunner.execute(options, progressMonitor);

            CliLog.step();
            CliLog.step("Operation Completed Successfully");
            CliLog.step();

        } catch (DocumentOperationException.Canceled canceled) {
            // a cancelled operation ends quietly
        } catch (IOException | DatabaseServiceException e) {
            throw new DocumentOperationException(e);
        }
    }

    private List<AnnotatedPluginDocument> findOrImportInputDocuments(CliParameters parameters, ProgressMonitor progressListener, List<File> importInputFiles) throws IOException, DocumentOperationException, DatabaseServiceException {
        CliLog.info("Identifying input documents: " + parameters.inputDescription);
        List<AnnotatedPluginDocument> imported = importInputFiles(importInputFiles, progressListener, parameters);
        List<AnnotatedPluginDocument> found = findDbServiceInputFiles(progressListener, parameters);
        List<AnnotatedPluginDocument> inputDocs = new ArrayList<>();
        List<AnnotatedPluginDocument> highPriorityMinority = parameters.isDatabaseFirst() ? found : imported;
        List<AnnotatedPluginDocument> lowPriorityMajority = parameters.isDatabaseFirst() ? imported : found;
        inputDocs.addAll(highPriorityMinority);
        inputDocs.addAll(lowPriorityMajority);
        if (inputDocs.size() == 0) {
            throw new DocumentOperationException("Operation failed. No files could be imported");
        }
        return inputDocs;
    }

    /**
     * Given a list of option pairs as strings take that expected to follow the pattern <name>=<value> return a map
     * pairing each of the <name>'s with their respective <value>
     *
     * @param optionPairsString option pairs as strings
     * @return the option pairs as a map
     * @throws DocumentOperationException if there is an error with the formatting of any option pair.
     */
    private Map<String, String> getOptionPairs(List<String> optionPairsString) throws DocumentOperationException {
        Map<String, String> optionsAsPairs = new HashMap<>();
        if (optionPairsString != null) {
            for (String optionsPairString : optionPairsString) {
                String[] optionsPair = optionsPairString.split("=");
                if (optionsPair.length != 2) {
                    throw new DocumentOperationException("Invalid option pair syntax, expected [<name>=<value>] but it was: " + optionsPairString);
                }
                optionsAsPairs.put(optionsPair[0], optionsPair[1]);
            }
        }
        return optionsAsPairs;
    }

    /**
     * Parse an xml file containing the state of Options (must be saved from geneious in options profile format)
     * to initialise the contained options with values
     *
     * @param optionsFile      the XML file containing the state of the options.
     * @param operationOptions the Options to apply the states to
     * @throws DocumentOperationException if there is an error with reading or parsing the file
     */
    private void setOptionsFromOptionsProfile(File optionsFile, Options operationOptions) throws DocumentOperationException {
        try {
            Element rootElement = new FastSaxBuilder().build(new FileReader(optionsFile)).getRootElement();
            Element optionsFromFileElement = rootElement;
            if (rootElement.getName().equals("OptionsWrapper") && rootElement.getChild("Options") != null) {
                optionsFromFileElement = rootElement.getChild("Options");
            } else {
                Logs.warning("Ignoring options file, options file is not an Options Profile");
            }
            operationOptions.valuesFromXML(optionsFromFileElement);
        } catch (IOException | JDOMException e) {
            throw new DocumentOperationException("Could not read the XML file: [" + optionsFile.getName() + "], this could be due to the file using " +
                    "incorrect XML format", e);
        }
    }

}
