/*
 * Runs the application headless when it is launched with key=value arguments. It chooses between a
 * single operation, a JSON batch of task requests and a V2 batch, then builds the matching task,
 * loads its options and input documents, and runs it with console progress. Failures are written
 * to an exception file. Shared helpers export result documents either into one file or into one
 * file per document, choosing an exporter by file extension. Other helpers resolve "database:path"
 * strings to writable database folders or documents. configureCliMode sets a process-wide flag,
 * and each mode installs a default uncaught-exception handler before its task runs.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.cli.jto.CliAddDatabaseRequest;
import com.nordedex.geneious.cli.jto.CliTaskRequest;
import com.nordedex.geneious.cli.jto.CliTaskRequests;
import com.nordedex.geneious.cli.jto.ExtraOption;
import com.nordedex.geneious.common.StatusLogger;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.privateApi.GeneiousServerOperationUtilities;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.iseek.application.LocalImportResult;
import com.nordedex.iseek.application.ISeekMain;
import com.nordedex.iseek.application.LocalDatabaseExporterImporter;
import com.nordedex.iseek.application.cli.nucleus.NucleusBatchRunner;
import com.nordedex.iseek.plugin.operations.OperationManager;
import com.nordedex.options.TagOption;
import com.nordedex.utilities.ConsoleProgressListener;
import com.nordedex.utilities.OptionsApplier;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * CLI interceptor for when geneious is launched from the command line.
 */
public class CliRunner {
    /**
     * All members are static, so the class is never instantiated.
     */
    private CliRunner() {}

    /**
     * The value after this prefix names a JSON batch file, which Jackson reads into
     * CliTaskRequests. The V2 form below is handed to NucleusBatchRunner instead.
     */
    private static final String BATCH_TASKS_OPTION = "batchTasks=";
    private static final String BATCH_TASKS_V2_OPTION = "batchTasksV2=";

    /**
     * Holds the same text as the two constants above, written out literally, so both must be
     * changed together or hasBatchOption will keep matching the old prefix.
     */
    private static final Set<String> BATCH_OPTION_KEYS = new HashSet<>(Arrays.asList(
            "batchTasks=", "batchTasksV2="
    ));

    /**
     * Returns true at the first argument that starts with either batch prefix. A bare "batchTasks"
     * without "=" does not match, and an empty args array gives false.
     */
    private static boolean hasBatchOption(String[] args) {
        for (String key : BATCH_OPTION_KEYS) {
            for (String arg : args) {
                if (arg.startsWith(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * If we are NOT in development mode or we are on a release branch (or master), return null. If we are on a non-release branch
     * return the branch name.
     *
     * @return The branch name or null if we are not on a development branch.
     */
    @Nullable
    public static String getBranchName() {
        // Only development builds read the branch file. Every other build returns null without
        // touching the disk.
        if (ProductName.isDevelopmentBuild()) {
            try {
                // Trimming removes a trailing newline in the file, which would otherwise defeat
                // the equality check against "master" below.
                String branchName = FileUtilities.getTextFromFile(getInstallDirectory().toPath().resolve("resources").resolve("branchName.txt").toFile()).trim();
                // Example: "release/x", "feature/release/x" and "master" all give null, while
                // "feature/abc" is returned unchanged.
                if (branchName.startsWith("release/") || branchName.contains("/release/") || branchName.equals("master")) {
                    return null;
                }
                return branchName;
            } catch (IOException | URISyntaxException ignored) {
            }
        }
        // Reached for non-development builds, a missing or unreadable branch file, or a
        // code-source location that cannot be converted to a URI. None of these cases fails the
        // caller.
        return null;
    }

    public static File getInstallDirectory() throws URISyntaxException {
        // Converts the code-source URL of the jar or class folder that loaded ISeekMain into a
        // file and takes its parent directory. A URL that is not a valid URI throws
        // URISyntaxException.
        return new File(ISeekMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
    }





    /**
     * Prefixes for single-operation mode. Each is matched with startsWith, and the value is the
     * rest of the argument after "=".
     */
    public static final String OPERATION_UNIQUE_ID_OPTION = "operationUniqueId=";
    /**
     * This prefix may be repeated: getFileArgs collects every occurrence. Single-valued prefixes
     * keep only their last occurrence.
     */
    public static final String OPERATION_INPUT_FILE_OPTION = "operationInputFile=";
    public static final String SEQUENCE_SELECTION_FILE_OPTION = "sequenceSelectionFile=";
    public static final String OPERATION_OPTIONS_FILE_OPTION = "operationOptionsFile=";
    public static final String OPERATION_OUTPUT_FILE_OPTION = "operationOutputFile=";
    /**
     * runSingleOperation creates this file if it is absent, and writes a stack trace into it when
     * a task fails with a checked exception.
     */
    public static final String OPERATION_EXCEPTION_FILE_OPTION = "operationExceptionFile=";
    /**
     * ID of exporter to use to export the results of this operation
     */
    private static final String EXPORTER_UNIQUE_ID_OPTION = "exporterUniqueId=";
    /**
     * Extra Options for the exporter to use to export the results of this operation.
     */
    private static final String EXPORTER_OPTIONS_FILE_OPTION = "exporterOptionsFile=";
    public static final String BLAST_PROGRAM_OPTION = "blastProgram=";
    public static final String ADD_DATABASE_OPTION = "addDatabase=";
    /**
     * A comma-separated list parsed by parseUrns and passed to FileImportHelper together with the
     * input files.
     */
    public static final String URNS_REFERENCED_BY_OPTIONS_OPTION = "urnsReferencedByOptions=";


    /**
     * Any argument starting with one of these keys selects single-operation mode, and
     * parseOverrideOptions keeps these keys out of the option overrides. DATABASE_TYPE_OPTION,
     * SERVICE_ID_OPTION and URNS_TO_NOT_RETRIEVE_OPTION are absent, so they neither select the
     * mode nor are excluded from overrides.
     */
    private static final Set<String> OPERATION_OPTION_KEYS = new HashSet<>(Arrays.asList(
            OPERATION_UNIQUE_ID_OPTION,
            OPERATION_INPUT_FILE_OPTION,
            SEQUENCE_SELECTION_FILE_OPTION,
            URNS_REFERENCED_BY_OPTIONS_OPTION,
            OPERATION_OPTIONS_FILE_OPTION,
            OPERATION_OUTPUT_FILE_OPTION,
            OPERATION_EXCEPTION_FILE_OPTION,
            EXPORTER_UNIQUE_ID_OPTION,
            EXPORTER_OPTIONS_FILE_OPTION,
            BLAST_PROGRAM_OPTION,
            ADD_DATABASE_OPTION
    ));

    /**
     * Prefix of the error logged when a stack trace could not be written to its exception file.
     */
    private static final String FATAL_EXCEPTION_MESSAGE = "FATAL Exception Occurred:";
    public static final String DATABASE_TYPE_OPTION = "databaseType=";
    public static final String SERVICE_ID_OPTION = "serviceId=";


    /**
     * A bare flag with no value, matched by exact equality in hasArg rather than by prefix.
     */
    public static final String RETRIEVE_FULL_DOCUMENTS_FLAG = "-retrieveFullDocumentsForSummarys";
    public static final String URNS_TO_NOT_RETRIEVE_OPTION = "urnsToNotRetrieve=";

    /**
     * Same scan as hasBatchOption, over the operation keys. Iteration order over the HashSet does
     * not matter because any match returns true at once.
     */
    private static boolean hasOperationOption(String[] args) {
        for(String key : OPERATION_OPTION_KEYS) {
            for(String arg : args) {
                if(arg.startsWith(key)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * @return true if the arguments ask for an operation or a batch of tasks (key=value arguments), which run
     * without a user interface
     */
    public static boolean containsHeadlessFlag(String[] args) {
        return hasOperationOption(args) || hasBatchOption(args);
    }

    /**
     * The server-CLI flag is set to true only for operation arguments and is explicitly reset to
     * false otherwise, so batch runs proceed with it off. The return value always equals
     * containsHeadlessFlag(args).
     */
    public static boolean configureCliMode(String[] args) {
        boolean runCommandLine = false;

        boolean hasBatchOption = hasBatchOption(args);
        if(CliRunner.hasOperationOption(args)) {
            PrivateApiUtilities.setRunningFromGeneiousServerCommandLineInterface(true);
            runCommandLine = true;
        } else {
            PrivateApiUtilities.setRunningFromGeneiousServerCommandLineInterface(false);
            if(hasBatchOption) {
                runCommandLine = true;
            }
        }

        return runCommandLine;
    }

    public static void runCliAndExit(String[] args) {
        // Refers to a different CliRunner in the geneiousCLI subpackage that shares this simple
        // name, which is why the fully qualified name is needed.
        com.nordedex.iseek.application.cli.geneiousCLI.CliRunner runner = new com.nordedex.iseek.application.cli.geneiousCLI.CliRunner(args);
        // The exit code stays 0 on success and becomes 1 for any exception. A
        // DocumentOperationException logs only its message; any other exception also prints its
        // stack trace to standard out.
        int errorCode = 0;
        try {
            runner.run();
        } catch (DocumentOperationException e) {
            StatusLogger.error("ERROR: " + e.getMessage());
            errorCode = 1;
        } catch (Exception e) {
            e.printStackTrace(System.out);
            StatusLogger.error("ERROR: " + e.getMessage());
            errorCode = 1;
        }
        // Buffered log output is flushed first because System.exit ends the JVM straight away.
        StatusLogger.flush();
        System.exit(errorCode);
    }

    /**
     * Main entry point for running Geneious in command line mode.
     *
     * @param args The command line arguments.
     * @throws RuntimeException If a problem occurs running command line mode.
     */
    public static void dispatchCommand(String[] args) {
        // Returns without doing anything when no headless argument is present. configureCliMode
        // has still set the server-CLI flag to false.
        if(!configureCliMode(args)) return;

        // We do not count this as being a command line operation if running the batch CLI
        File batchTaskInput = resolveFileArg(BATCH_TASKS_OPTION, args, false);
        // Batch files must already exist because createIfNeeded is false. A missing file prints to
        // stderr and gives null, so the run falls through to the next branch or to
        // runSingleOperation.
        File batchTaskInputV2 = resolveFileArg(BATCH_TASKS_V2_OPTION, args, false);
        // When both batch prefixes are given, the first batch format takes precedence and the V2
        // file is ignored.
        if(batchTaskInput != null) {
            // runBatchFile installs the exception handler itself. The V2 branch below installs it
            // here, before handing the file to NucleusBatchRunner.
            runBatchFile(batchTaskInput, resolveFileArg(OPERATION_EXCEPTION_FILE_OPTION, args, true));
        } else if(batchTaskInputV2 != null){
            CliRunner.setUncaughtHandler(resolveFileArg(OPERATION_EXCEPTION_FILE_OPTION, args, true));
            try {
                NucleusBatchRunner.runBatch(batchTaskInputV2);
            } catch (IOException e) {
                // An IOException from reading the V2 batch is rethrown unchecked to the caller of
                // dispatchCommand.
                throw new RuntimeException(e);
            }
        } else {
            runSingleOperation(args);
        }
    }

    /**
     * With a null error file, the installed handler prints traces to stderr instead of writing a
     * file.
     */
    private static void setUncaughtHandler(@Nullable File errorFile) {
        Thread.setDefaultUncaughtExceptionHandler(CliRunner.createUncaughtExceptionHandler(errorFile));
    }

    /**
     * Parses all single-operation arguments and resolves the exporter, then installs the exception
     * handler. It picks a task class from which arguments are present, imports the inputs,
     * prepares the options and runs the task. If no task class matches, nothing runs and nothing
     * is written.
     */
    private static void runSingleOperation(String[] args) {
        // Options related to running operations
        String operationId = getArgValue(OPERATION_UNIQUE_ID_OPTION, args);
        String blastProgram = getArgValue(BLAST_PROGRAM_OPTION, args);
        // Exact-match flag; any value attached to it would stop it from matching.
        boolean retrieveFullDocumentForSummarys = hasArg(RETRIEVE_FULL_DOCUMENTS_FLAG, args);
        // Absent or blank values give an empty array. A malformed URN throws
        // IllegalArgumentException before any task is built.
        URN[] referencedURNs = parseUrns(getArgValue(URNS_REFERENCED_BY_OPTIONS_OPTION, args));
        URN[] referenceURNsToNotRetrieve = parseUrns(getArgValue(URNS_TO_NOT_RETRIEVE_OPTION, args));
        // The input files are not checked for existence here; FileImportHelper sees them as given.
        List<File> inputFiles = getFileArgs(OPERATION_INPUT_FILE_OPTION, args);
        File sequenceSelectionFile = resolveFileArg(SEQUENCE_SELECTION_FILE_OPTION, args, false);
        File operationOptionsFile = resolveFileArg(OPERATION_OPTIONS_FILE_OPTION, args, false);
        // The output and exception files, with any missing parent directories, are created now, so
        // they exist even if the task later fails. If creation fails, the value is null and no
        // task is selected.
        File outputFile = resolveFileArg(OPERATION_OUTPUT_FILE_OPTION, args, true);
        File exceptionFile = resolveFileArg(OPERATION_EXCEPTION_FILE_OPTION, args, true);
        final String addDatabase = getArgValue(ADD_DATABASE_OPTION, args);
        final String localDatabaseTypeString = getArgValue(DATABASE_TYPE_OPTION, args);
        final String serviceId = getArgValue(SERVICE_ID_OPTION, args);

        // Options related to exporting the results
        final String exporterId = getArgValue(EXPORTER_UNIQUE_ID_OPTION, args);
        final File exporterOptionsFile = resolveFileArg(EXPORTER_OPTIONS_FILE_OPTION, args, false);

        // With a null exporter id this gives null exporter and null options. Export then picks an
        // exporter from the output file's extension.
        ExportSettings exporterSelection = resolveExporter(exporterId, null);
        if(exporterOptionsFile != null) {
            try {
                // The exporter options file is applied only when an exporter id produced options;
                // otherwise the file is silently ignored.
                if(exporterSelection.options != null) {
                    String logMessage = "exporter options for " + exporterId;
                    GeneiousServerOperationUtilities.restoreOptionsValuesFromFile(exporterOptionsFile, exporterSelection.options, logMessage, null);
                }
            } catch (JDOMException | IOException | DocumentOperationException e) {
                throw new RuntimeException(e);
            }
        }

        // Installed only after the exporter is resolved. An exception thrown above, such as an
        // unknown exporter id, propagates before this handler exists.
        Thread.setDefaultUncaughtExceptionHandler(createUncaughtExceptionHandler(exceptionFile));


        // The kind of task to run depends on which arguments are present.
        Class<? extends CliTask> taskClass = null;
        // Every task needs both output and exception files. Precedence: an operation id wins; then
        // serviceId with addDatabase and inputs; then inputs with the retrieve flag; then inputs
        // with an options file and a blast program. Example: input, options file and blastProgram
        // without outputFile leaves taskClass null.
        if(outputFile != null && exceptionFile != null) {
            if(operationId != null) {
                taskClass = DocumentOperationTask.class;
            } else if(serviceId != null && addDatabase != null && !inputFiles.isEmpty()) {
                taskClass = AddDatabaseOperation.class;
            } else if (!inputFiles.isEmpty()){
                if (retrieveFullDocumentForSummarys) {
                    taskClass = RetrieveFromSummariesTask.class;
                } else if (operationOptionsFile != null && blastProgram != null){
                    taskClass = BlastSearchOperation.class;
                }
            }
        }
        // Only the checked exceptions listed in the catch below are stored. Unchecked ones escape
        // to the uncaught-exception handler installed above.
        Exception exception = null;
        if(taskClass != null) {
            // Console progress is split 10% for "Importing input data" and 90% for "Perfoming
            // task", matching the two beginSubtask calls.
            CompositeProgressListener progress = new CompositeProgressListener(new ConsoleProgressListener(
                    System.out,
                    System.in
            ), 0.1, 0.9);

            progress.beginSubtask("Importing input data");

            try {
                // Null when no selection file was given or the file does not exist.
                SequenceSelection sequenceSelection = readSequenceSelection(sequenceSelectionFile);

                TaskOutputFiles summarySettings = new TaskOutputFiles(outputFile, exceptionFile);

                // A databaseType argument means the input is already in local database form, so no
                // import happens and importResult stays null.
                boolean useMultiFileExporter = localDatabaseTypeString == null;
                DocumentBatch importResult = null;

                // Import receives the input files, the referenced URNs and the options file. The
                // result supplies both documents and options to the tasks below.
                if (useMultiFileExporter) {
                    // If local database type is specified then the file is already in the local database and doesn't need to go through the importers.
                    importResult = FileImportHelper.importAndRemapUrns(inputFiles, referencedURNs, operationOptionsFile);
                }

                CliTask task;
                // isAssignableFrom checks the chosen class, so if one task class extended another,
                // the order of these branches would decide which one is built.
                if(DocumentOperationTask.class.isAssignableFrom(taskClass)) {
                    DocumentOperation operation = OperationManager.getOperation(operationId);
                    if (operation == null) {
                        throw new DocumentOperationException("Operation for " + operationId + " does not exist");
                    }

                    // An operation id together with databaseType leaves importResult null and is
                    // rejected here.
                    if (importResult == null) {
                        throw new RuntimeException("Import results were null. Maybe \"databaseType\" was non-null or something, value is: " + localDatabaseTypeString);
                    }

                    task = new DocumentOperationTask(operation, importResult.documents, importResult.options, sequenceSelection, exporterSelection, summarySettings, null, false, false);
                } else if(AddDatabaseOperation.class.isAssignableFrom(taskClass)) {
                    // Without databaseType the imported documents are passed on. With it, only the
                    // type string and the first input file are passed. Example: databaseType plus
                    // two input files uses only the first file.
                    if (useMultiFileExporter) {
                        task = new AddDatabaseOperation(serviceId, addDatabase, null, null, importResult.documents, summarySettings);
                    } else {
                        File theFile = inputFiles.get(0);
                        task = new AddDatabaseOperation(serviceId, addDatabase, localDatabaseTypeString, theFile, null, summarySettings);
                    }
                } else if (RetrieveFromSummariesTask.class.isAssignableFrom(taskClass)) {
                    task = new RetrieveFromSummariesTask(blastProgram, importResult, exporterSelection, summarySettings, referenceURNsToNotRetrieve);
                }
                else if (BlastSearchOperation.class.isAssignableFrom(taskClass)) {
                    task = new BlastSearchOperation(blastProgram, importResult, sequenceSelection, exporterSelection, summarySettings);
                } else {
                    throw new IllegalStateException("Don't support " + taskClass);
                }

                // Overrides from the arguments are applied after the options file, so key=value on
                // the command line wins over the same key in the file.
                Options operationOptions = prepareOptions(task, operationOptionsFile, parseOverrideOptions(args));

                progress.beginSubtask("Perfoming task");
                // OperationTask receives the prepared options. Every other task is cast to
                // ProgressTask and runs without options.
                if(task instanceof OperationTask) {
                    ((OperationTask)task).runOperation(operationOptions, progress);
                } else {
                    ((ProgressTask)task).run(progress);
                }
            } catch (DocumentOperationException.Canceled e) {
                // Do nothing
            } catch (IOException | DatabaseServiceException | JDOMException | DocumentOperationException e) {
                // A cancellation skips this assignment, so exception stays null and nothing is
                // written to the exception file.
                exception = e;
            }

            if(exception != null) {
                writeExceptionToFile(exceptionFile, exception);
            }
        }
    }

    /**
     * "MultiFileExporter" wraps the delegate named by multiExporterDelegateUniqueId and requires
     * that id. Any other non-null id must match a registered exporter or IllegalArgumentException
     * is thrown. A null id gives empty settings. Options are the exporter's default getOptions().
     */
    public static ExportSettings resolveExporter(@Nullable String exporterId, @Nullable String multiExporterDelegateUniqueId) {
        DocumentFileExporter exporter = null;

        if("MultiFileExporter".equals(exporterId)) {
            if(multiExporterDelegateUniqueId == null) {
                throw new IllegalArgumentException("If using the MultiFileExporter to export, an internal exporter ID must be supplied.");
            }
            DocumentFileExporter internalExporter = PluginUtilities.getDocumentFileExporter(multiExporterDelegateUniqueId);
            exporter = new MultiFileExporter(internalExporter);
        } else if(exporterId != null) {
            exporter = PluginUtilities.getDocumentFileExporter(exporterId);
            if(exporter == null) {
                throw new IllegalArgumentException("Could not locate any exporter with the ID " + exporterId);
            }
        }

        Options exporterOptions = null;
        if(exporter != null) {
            exporterOptions = exporter.getOptions();
        }

        return new ExportSettings(exporter, exporterOptions);
    }

    /**
     * Only an OperationTask has options. For any other task the options file and overrides are
     * ignored and null is returned. File values are restored first, then overrides are applied on
     * top.
     */
    @Nullable
    private static Options prepareOptions(CliTask task, @Nullable File optionsFile, Map<String, String> overrideOptions) throws DocumentOperationException, JDOMException, IOException {
        Options operationOptions = null;
        if(task instanceof OperationTask) {
            OperationTask optionsTask = (OperationTask)task;
            operationOptions = optionsTask.getOptions();
            if(optionsFile != null && operationOptions != null) {
                optionsTask.restoreOptionsFromFile(operationOptions, optionsFile);
            }
            OptionsApplier.apply(operationOptions, overrideOptions);
        }
        return operationOptions;
    }

    /**
     * The handler is installed before parsing, so a later failure that escapes a request goes
     * through it. A malformed or unreadable JSON file is rethrown unchecked.
     */
    private static void runBatchFile(File batchFile, @Nullable File errorFile) {
        setUncaughtHandler(errorFile);
        ConsoleProgressListener progressListener = new ConsoleProgressListener(System.out, System.in);

        ObjectMapper mapper = new ObjectMapper();
        try {
            CliTaskRequests tasks = mapper.readValue(batchFile, CliTaskRequests.class);
            runBatchRequests(tasks, progressListener);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Progress is divided into one subtask per request, and requests run in list order. Each
     * request catches its own exceptions, so a failure does not stop later requests unless
     * failBatchOnUncaughtException makes the JVM exit.
     */
    public static void runBatchRequests(CliTaskRequests tasks, ConsoleProgressListener progressListener) {
        try {
            boolean failBatchOnUncaughtException = tasks.getFailBatchOnUncaughtException();
            java.util.List<CliTaskRequest> requests = tasks.getRequests();
            CompositeProgressListener subTaskProgressListener = new CompositeProgressListener(progressListener, requests.size());

            for (CliTaskRequest request : requests) {
                subTaskProgressListener.beginSubtask();
                runBatchRequest(request, failBatchOnUncaughtException, subTaskProgressListener);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Resolves the exporter and its extra options, imports direct input files unless a
     * database-type add request makes that unnecessary, and builds the task with
     * CliTaskDispatcher. It then applies extra options and runs the task. Any exception inside the
     * try is written to this request's exception file.
     */
    private static void runBatchRequest(
            CliTaskRequest batchRequest,
            boolean failBatchOnUncaughtException,
            ProgressListener progressListener
    ) throws IOException {
        // Used for everything up to and including running the task
        CompositeProgressListener loadingAndCreationProgress = new CompositeProgressListener(progressListener, 0.1, 0.9);

        // The first 10% covers importing and task creation. The second beginSubtask, just before
        // the run, starts the remaining 90%.
        loadingAndCreationProgress.beginSubtask("Importing input data");


        File exceptionFile = new File(batchRequest.getExceptionFile());
        // Created before the try, so failing to create it throws out of the batch rather than
        // being recorded. An existing file is left in place and overwritten only if the request
        // fails.
        exceptionFile.createNewFile();
        try {
            // Null paths stay null instead of being dropped, so the list keeps one entry per path
            // the request gave.
            java.util.List<File> compatibleInputFiles = batchRequest
                    .getDirectInputFiles()
                    .stream()
                    .map(it -> it == null ? null : new File(it))
                    .collect(Collectors.toList());

            String extraOptionsFile = batchRequest.getExtraOptionsFile();
            java.util.List<ExtraOption> extraOptions = Collections.emptyList();
            if (extraOptionsFile != null) {
                extraOptions = readExtraOptions(new File(extraOptionsFile));
            }
            String exporterUniqueId = batchRequest.getExporterUniqueId();
            String exporterExtraOptionsFilePath = batchRequest.getExporterExtraOptionsFile();
            // An absent exporter extra-options path gives an empty list rather than null.
            java.util.List<ExtraOption> exporterExtraOptions = exporterExtraOptionsFilePath != null ? readExtraOptions(new File(exporterExtraOptionsFilePath)) : Collections.emptyList();

            // An extra option named "internalExporter" supplies the delegate id that
            // resolveExporter needs for MultiFileExporter. For other exporter ids the value is
            // passed but unused.
            ExportSettings exporterSelection = resolveExporter(exporterUniqueId, findExtraOptionValue(exporterExtraOptions, it -> "internalExporter".equals(it.getName())));
            if (exporterSelection.options != null) {
                // If we are using the multifileexporter we don't want to apply the internal exporter option as part of options
                // We want to use it purely to decide what exporter to use
                if ("MultiFileExporter".equals(exporterUniqueId)) {
                    // The delegate id only selects the inner exporter, so it is removed here
                    // before the exporter options are set.
                    exporterExtraOptions = exporterExtraOptions.stream().filter(it -> !it.getName().equals("internalExporter")).collect(Collectors.toList());
                }
                // Exporter extra options are applied only when an exporter was resolved. With no
                // exporter id they are dropped.
                applyExtraOptions(exporterSelection.options, exporterExtraOptions);
            }

            java.util.List<AnnotatedPluginDocument> documentInputs;

            // A CliAddDatabaseRequest with a database type refers to files already in database
            // form, so nothing is imported and documentInputs is null. Otherwise documents from
            // every input file are imported and flattened into one list.
            if (batchRequest instanceof CliAddDatabaseRequest && ((CliAddDatabaseRequest) batchRequest).getDatabaseTypeString() != null) {
                documentInputs = null;
            } else {
                documentInputs= FileImportHelper.importFiles(compatibleInputFiles)
                        .stream()
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
            }
            CliTask task = CliTaskDispatcher.dispatch(batchRequest, documentInputs, compatibleInputFiles, exporterSelection);

            // Batch mode has no options file and no command-line overrides. The request's extra
            // options, applied next, are the only source of option values.
            Options operationOptions = prepareOptions(task, null, Collections.emptyMap());
            if (extraOptions != null) {
                applyExtraOptions(operationOptions, extraOptions);
            }

            loadingAndCreationProgress.beginSubtask();
            if (task instanceof OperationTask) {
                ((OperationTask) task).runOperation(operationOptions, loadingAndCreationProgress);
            } else {
                ((ProgressTask) task).run(loadingAndCreationProgress);
            }

        } catch (Exception e) {
            // Every exception, checked or not, is written here. With failBatchOnUncaughtException
            // set, the JVM exits with status 1 and later requests never run.
            writeExceptionToFile(exceptionFile, e);
            if (failBatchOnUncaughtException) {
                System.exit(1);
            }
        }
    }

    /**
     * Gives the string value of the first option accepted by the predicate, or null when the list
     * is null or nothing matches.
     */
    @Nullable
    private static String findExtraOptionValue(@Nullable java.util.List<ExtraOption> extraOptions, Predicate<ExtraOption> extraOptionPredicate) {
        if (extraOptions != null) {
            return extraOptions.stream().filter(extraOptionPredicate)
                    .findFirst().map(ExtraOption::getValueAsString).orElse(null);
        }
        return null;
    }

    /**
     * Reads a JSON array of ExtraOption objects with Jackson. A null file gives an empty list, and
     * malformed JSON throws IOException.
     */
    private static java.util.List<ExtraOption> readExtraOptions(@Nullable File extraOptionsFile) throws IOException {
        if (extraOptionsFile == null) {
            return Collections.emptyList();
        }

        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.readValue(extraOptionsFile,
                objectMapper.getTypeFactory().constructCollectionType(java.util.List.class, ExtraOption.class));
    }

    /**
     * Sets each ExtraOption on options by name and throws DocumentOperationException for an
     * unknown name. A multiple-options entry replaces all existing groups, and each inner list is
     * applied recursively to a new group. A plain entry sets either a document selection or a
     * string value.
     */
    private static void applyExtraOptions(Options options, java.util.List<ExtraOption> extraOptions) throws DocumentOperationException {
        for (ExtraOption extraOption : extraOptions) {

            String name = extraOption.getName();
            java.util.List<java.util.List<ExtraOption>> multipleOptionValues = extraOption.getMultipleOptionValues();
            if(multipleOptionValues != null) {
                Options.MultipleOptions multipleOptions = findMultipleOptions(options, name);
                if(multipleOptions == null) {
                    throw new DocumentOperationException("Tried to set multioption name " + name + " but it didn't exist");
                }

                // Iterates over a copy, so removing groups does not act on the collection being
                // looped over.
                for(Options optionGroup : new ArrayList<>(multipleOptions.getValues())) {
                    multipleOptions.removeValue(optionGroup);
                }

                for(java.util.List<ExtraOption> multiOptionValue : multipleOptionValues) {
                    // Example: two inner lists always leave exactly two groups, however many
                    // groups existed before.
                    Options optionGroup = multipleOptions.addValue(true);
                    applyExtraOptions(optionGroup, multiOptionValue);
                }
            } else {
                Options.Option option = options.getOption(name);
                if(option == null) {
                    throw new DocumentOperationException("Tried to set option name " + name + " but it didn't exist for cli " + options.getClass() + " in version " + Geneious.getVersion() + " " + ProductName.getBuildInfo());
                }

                // Imports the files listed in the option's inputDocumentFiles. Null means the
                // option listed none, as opposed to an empty result.
                java.util.List<AnnotatedPluginDocument> documents = getDocumentsFromOption(extraOption);

                // A document selection option takes only documents, and its string value is never
                // used; missing documents are an error.
                if (option instanceof DocumentSelectionOption) {
                    if (documents == null) {
                        throw new IllegalStateException("We expected documents for the option " + name + " but none were provided in the extraOptions");
                    }
                    DocumentSelectionOption.FolderOrDocuments documentSelectionOption = new DocumentSelectionOption.FolderOrDocuments(documents);
                    ThreadUtilities.invokeNowOrWait(() -> option.setValue(documentSelectionOption));
                } else {
                    String valueAsString = extraOption.getValueAsString();
                    // The string value is set even for a TagOption. Tag values built from
                    // documents are then set on top when any documents were provided.
                    ThreadUtilities.invokeNowOrWait(() -> options.setStringValue(name, valueAsString));

                    // We set both the string value and the tag values here, because we could
                    // have either a string value or input document files.
                    if (documents != null && !documents.isEmpty() && option instanceof TagOption) {
                        // Convert the plugin document values into tag values and set it on the option.
                        ((TagOption) option).setTagValues(Lists.transform(documents, TagValueConverters.FROM_DOCUMENT));
                    }
                }
            }
        }
    }


    /**
     * Tries the name directly first, then treats dots as a path through child options. Example:
     * "a.b.c" looks up child "a" and recurses with "b.c". A missing child at any level gives null.
     */
    @Nullable
    private static Options.MultipleOptions findMultipleOptions(Options options, String name) {
        Options.MultipleOptions multipleOptions = options.getMultipleOptions(name);
        if(multipleOptions != null) {
            return multipleOptions;
        }

        String DELIMITER = ".";

        if(name.contains(DELIMITER)) {
            java.util.List<String> elements = (java.util.List<String>)Arrays.asList(name.split(Pattern.quote(DELIMITER)));
            // String.split drops trailing empty strings, so "a." splits to ["a"] and "." splits to
            // an empty array. Both give null here.
            if(elements.size() <= 1) {
                return null;
            }
            String childName = elements.get(0);
            Options childOptions = options.getChildOptions().get(childName);
            if(childOptions != null) {
                return findMultipleOptions(childOptions, StringUtilities.join(DELIMITER, elements.subList(1, elements.size())));
            }
        }

        return null;
    }

    /**
     * Null input paths stay null through each step, so callers can tell an absent list of files
     * from one whose import produced nothing.
     */
    @Nullable
    private static java.util.List<AnnotatedPluginDocument> getDocumentsFromOption(ExtraOption extraOption) {
        java.util.List<String> documentPaths = extraOption.getInputDocumentFiles();
        java.util.List<File> inputFiles = documentPaths == null ? null : documentPaths.stream().map(File::new).collect(Collectors.toList());
        java.util.List<java.util.List<AnnotatedPluginDocument>> documentLists = inputFiles == null ? null : FileImportHelper.importFiles(inputFiles);
        return documentLists == null ? null : documentLists.stream().flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * With a file, the stack trace goes there; without one, the message and trace go to stderr.
     * The process then exits with status 1, except during tests or when ISeekMain reports it is
     * already shutting down.
     */
    public static Thread.UncaughtExceptionHandler createUncaughtExceptionHandler(@Nullable File exceptionFile) {
        return (t, e) -> {
            if(exceptionFile != null) {
                writeExceptionToFile(exceptionFile, e);
            } else {
                System.err.println("Error occurred: " + e.getMessage());
                e.printStackTrace();
            }

            if(!(TestGeneious.isRunningTest() || ISeekMain.isShuttingDown())) {
                System.exit(1);
            }

        };
    }

    /** Finds the DocumentOperation corresponding to the name or uniqueId of the specified operation.
     * @param nameOrId The name or unique ID identifying the operation that is to be found.
     * @return The DocumentOperation corresponding to the specified name or ID,
     * 	or null if there is no plugin that materializes that operation
     */
    @Nullable
    public static DocumentOperation findOperation(String nameOrId) {
        if (nameOrId == null){
            return null;
        }
        // The map built by getOperationsByName ignores case, so "align" finds an operation named
        // "Align". The id fallback below also ignores case.
        Map<String, DocumentOperation> operationsByName = getOperationsByName();
        if (operationsByName.containsKey(nameOrId)){
            // Return the first operation we've found matching this name.
            return operationsByName.get(nameOrId);
        }

        // Otherwise, search for the operation by ID
        return PluginUtilities.getDocumentOperations().stream().filter(o -> o.getUniqueId().equalsIgnoreCase(nameOrId)).findFirst().orElse(null);
    }

    /**
     * Get the document operations in the current running instance of Geneious mapped to a simpler, more
     * user-friendly name derived from the operation
     *
     * @return A case-insensitive map from name to DocumentOperation
     */
    public static Map<String, DocumentOperation> getOperationsByName() {
        java.util.List<DocumentOperation> operations = PluginUtilities.getDocumentOperations();
        // Make the naming deterministic by sorting on unique ID first
        operations.sort(Comparator.comparing(DocumentOperation::getUniqueId));
        // Because operations were sorted by unique id first, when two operations want the same
        // name, the one with the smaller id keeps it. The other falls back to its next candidate.
        Map<String, DocumentOperation> operationMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Records every name handed out so far, ignoring case, and is shared by all calls to
        // computeOperationName for this map.
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (DocumentOperation o : operations) {
            operationMap.put(computeOperationName(o, names), o);
        }
        return operationMap;

    }

    /**
     * Takes the first candidate not yet in alreadyGeneratedList. First the search name, then a
     * shortened unique id, and finally the full unique id, which is returned without being
     * recorded.
     */
    private static String computeOperationName(DocumentOperation o, Set<String> alreadyGeneratedList) {
        String menuName = o.getActionOptions().getSearchName();
        if (menuName != null && !menuName.isEmpty()) {
            // Example: the search name "Map to Reference..." becomes "Map_to_Reference".
            String potentialName = menuName.replaceAll("\\.\\.\\.$", "").replaceAll(" ", "_");
            // Set.add returns false when the name is already taken. With the case-insensitive set,
            // "Align" and "align" collide.
            if(alreadyGeneratedList.add(potentialName)){
                return potentialName;
            }
        }

        // Example: "com.x.Op-1a2b-3c4d" loses its trailing hex-and-dash run to give "com.x.Op",
        // then keeps only the part after the last dot, "Op".
        String name = o.getUniqueId().replaceAll("([0-9a-f]*-([0-9a-f]*-?)+)$", ""); // Strip UUID off the end
        // If uniqueId contains ".", we strip off the prefix and use only the suffix.
        int pos = name.lastIndexOf(".");
        if(pos != -1){
            name = name.substring(pos+1);
        }
        // Removes one leading and one trailing underscore, then replaces spaces with underscores.
        String potentialName = name.replaceAll("(^_|_$)", "").replaceAll(" ", "_");
        if(alreadyGeneratedList.add(potentialName)){
            return potentialName;
        }
        // Reached when both shorter names are taken. The full id is not added to the set.
        return o.getUniqueId();
    }

    /**
     * Collects key=value arguments as option overrides. Example: "gap=5" gives gap→5,
     * "operationUniqueId=x" is excluded, and "a=b=c", "x=" or a bare flag is logged and skipped.
     * Returns null rather than an empty map when nothing qualifies.
     */
    private static Map<String, String> parseOverrideOptions(String[] args) {
        Map<String, String> overrideOptions = new HashMap<>();
        for (String arg : args) {
            // Parse override options as options not used by ISeek
            if(!OPERATION_OPTION_KEYS.contains(arg)) {
                String[] keyValue = arg.split("=");
                if (keyValue.length != 2) {
                    StatusLogger.log("Ignoring incompatible option (Must be of the form key=value): " + arg);
                    continue;
                }
                // The key gets its "=" back before the lookup because OPERATION_OPTION_KEYS stores
                // prefixes that end in "=".
                if(!OPERATION_OPTION_KEYS.contains(keyValue[0] + "=")) {
                    overrideOptions.put(keyValue[0], keyValue[1]);
                }
            }
        }
        return overrideOptions.isEmpty() ? null : overrideOptions;
    }

    /**
     * Example: a value holding two comma-separated URNs gives an array of two; null, "" or spaces
     * give an empty array. Pieces are not trimmed, and a malformed piece throws
     * IllegalArgumentException wrapping MalformedURNException.
     */
    private static URN[] parseUrns(String urnsString) throws IllegalArgumentException {
        try {
            if(urnsString == null || urnsString.trim().length() <= 0) { //lets assume no urns were specified
                return new URN[0];
            } else { //assume we have URNs
                String[] urnStringArray = urnsString.split(",");
                URN[]urns = new URN[urnStringArray.length];
                for(int i = 0; i < urns.length; i++) {
                    urns[i] = new URN(urnStringArray[i]);
                }
                return urns;
            }
        } catch (MalformedURNException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Gives null when the argument is absent and returns an existing file as is. A missing file is
     * reported and gives null unless createIfNeeded is set; then parents and an empty file are
     * created, and any failure along the way gives null.
     */
    private static @Nullable File resolveFileArg(String argPrefix, String[] args, boolean createIfNeeded) {

        String optionValue = getArgValue(argPrefix, args);
        if(optionValue == null) return null;
        File file = new File(optionValue);

        if(!FileUtilities.exists(file) && !createIfNeeded) {
            System.err.println("File does not exist: " + optionValue);
            return null;
        }

        // Reached only when createIfNeeded is true, since a missing file without it has already
        // returned.
        if(!FileUtilities.exists(file)) {
            try {
                File containingDirectory = file.getParentFile();
                if(containingDirectory != null) {
                    if(!FileUtilities.exists(containingDirectory)) {
                        containingDirectory.mkdirs();
                    }
                    if(!containingDirectory.isDirectory()) {
                        System.err.println("Unable to create parent directories for " + optionValue);
                        return null;
                    }
                }
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return file;
    }

    private static java.util.List<File> getFileArgs(String argPrefix, String[] args) {
        java.util.List<String> stringValues = getArgValues(argPrefix, args);
        return stringValues.stream().map(File::new).collect(Collectors.toList());
    }

    /**
     * When a prefix repeats, the last occurrence wins. Example: "exporterUniqueId=a
     * exporterUniqueId=b" gives "b". "databaseType=" with nothing after it gives "", not null.
     */
    private static @Nullable String getArgValue(String argPrefix, String[] args) {
        String result = null;
        for (String arg : args) {
            if(arg.startsWith(argPrefix)) {
                result = arg.substring(argPrefix.length());
            }
        }
        return result;
    }

    /**
     * Returns every matching value in argument order, or an empty list when none match.
     */
    private static java.util.List<String> getArgValues(String argPrefix, String[] args) {
        java.util.List<String> results = new ArrayList<>();
        for (String arg : args) {
            if(arg.startsWith(argPrefix)) {
                results.add(arg.substring(argPrefix.length()));
            }
        }
        return results;
    }

    /**
     * Whole-argument equality, so "-retrieveFullDocumentsForSummarys=true" does not count as the
     * flag.
     */
    private static boolean hasArg(String arg, String[] args) {
        return Arrays.asList(args).contains(arg);
    }

    /**
     * A null or missing file gives null. Otherwise the XML root element is deserialized into a
     * SequenceSelection, and a serialization failure becomes DocumentOperationException naming the
     * file.
     */
    @Nullable
    public static SequenceSelection readSequenceSelection(@Nullable File sequenceSelectionFile) throws JDOMException, IOException, DocumentOperationException {
        if(sequenceSelectionFile == null || !FileUtilities.exists(sequenceSelectionFile)) return null;
        Element element;
        try {
            element = new FastSaxBuilder().build(new FileReader(sequenceSelectionFile)).getRootElement();
            return (SequenceSelection) XMLSerializer.classFromXML(element, SequenceSelection.class);
        } catch (XMLSerializationException e) {
            throw new DocumentOperationException("Could not restore SequenceSelection from " + sequenceSelectionFile.getAbsolutePath(), e);
        }
    }

    /**
     * Replaces the file's contents with the stack trace. If the file cannot be opened or the
     * writer reports an error, the failure is logged and the original trace goes to standard out
     * so it is still visible.
     */
    public static void writeExceptionToFile(File exceptionFile, Throwable e) {
        boolean success = true;
        IOException ioe = null;
        try {
            PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(exceptionFile)));
            e.printStackTrace(writer);
            // PrintWriter.checkError flushes the buffered writer before reporting its error state,
            // which is what pushes the trace into the file here.
            if(writer.checkError()) {
                success = false;
            }
        } catch (IOException e1) {
            ioe = e1;
            success = false;
        }

        if(!success) {
            StatusLogger.error(FATAL_EXCEPTION_MESSAGE + (ioe != null ? ioe.getMessage() : ""));
            if(ioe != null) {
                ioe.printStackTrace();
            }
            e.printStackTrace(System.out);
        }
    }

    /**
     * Returns the "most specific" exporter out of a list, using the number of dots in the extension
     * @param exporters the list of possible exporters
     * @return the exporter out of the list which has the higher number of dots in the extension
     */
    private static DocumentFileExporter pickBestExporter(List<DocumentFileExporter> exporters) {
        if(exporters.isEmpty()){
            return null;
        }
        else if(exporters.size() == 1){
            return exporters.get(0);
        }
        // Example: for "out.a.b", exporters with extensions "b" and "a.b" both match. ".a.b" has
        // two dots against one for ".b", so the "a.b" exporter wins.
        Comparator<DocumentFileExporter> comparator = Comparator.comparing(exporter -> getExtensionWithDot(exporter).chars().filter(ch -> ch == '.').count());
        DocumentFileExporter best = exporters.stream().max(comparator).orElse(null);
        return best;
    }

    /**
     * Returns the default extension of the best exporter whose extension ends the file name, or ""
     * when none does. exportResults cuts that many characters off the name, so an extension
     * returned without its dot leaves the dot in the prefix.
     */
    private static String getExporterExtension(File outputFile) {
        List<DocumentFileExporter> possibleExporters = new ArrayList<DocumentFileExporter>();
        String outputName = outputFile.getName();

        for (DocumentFileExporter exporter : PluginUtilities.getDocumentFileExporters()) {
            String extension = getExtensionWithDot(exporter);
            if(outputName.endsWith(extension)) {
                possibleExporters.add(exporter);
            }
        }
        DocumentFileExporter bestExporter = pickBestExporter(possibleExporters);
        if(bestExporter != null){
            return bestExporter.getDefaultExtension();
        }
        return "";
    }

    /**
     * Keeps registered exporters whose dotted extension ends the destination name and whose
     * selection signatures accept these documents, then picks the one with the most dots. An empty
     * document list gives null.
     */
    private static DocumentFileExporter findExporterFor(List<AnnotatedPluginDocument> documents, File dest) {
        if(documents.isEmpty()){
            return null;
        }

        String outputName = dest.getName();

        List<DocumentFileExporter> exporters = new ArrayList<DocumentFileExporter>();

        for (DocumentFileExporter exporter : PluginUtilities.getDocumentFileExporters()) {
            String extension = getExtensionWithDot(exporter);
            if(outputName.endsWith(extension)) {
                    if(DocumentSelectionSignature.matches(exporter.getSelectionSignatures(), documents)) {
                        exporters.add(exporter);
                    }
                }
            }
        return pickBestExporter(exporters);
    }

    /**
     * An exporter given in the settings keeps the options already configured on it. Otherwise one
     * is matched by file name and documents. Options still null are created, as defaults when
     * validating or for these documents otherwise, and extraSettings are applied. The exporter is
     * null when nothing matches.
     */
    private static Pair<DocumentFileExporter, Options> resolveExporterAndOptions(List<AnnotatedPluginDocument> documents, File dest, ExportSettings exporterSelection, boolean forValidation) {
        DocumentFileExporter exporter = null;
        Options exporterOptions = null;

        if(exporterSelection.exporter != null) {
            exporter = exporterSelection.exporter;
            exporterOptions = exporterSelection.options; // As we have an exporter id, exporterSelection already contains the applied options
        } else {
            exporter = findExporterFor(documents, dest);

        }
        if (exporter != null) {
            AnnotatedPluginDocument[] documentsArray = documents.toArray(new AnnotatedPluginDocument[0]);
            if (exporterOptions == null) {
                exporterOptions = forValidation ? exporter.getOptions() : exporter.getOptions(documentsArray);
                OptionsApplier.apply(exporterOptions, exporterSelection.extraSettings);
            }
        }
        return new Pair<>(exporter, exporterOptions);
    }


    /**
     * A null exporter gives ".geneious". Other extensions gain a leading dot when missing, so
     * "xyz" becomes ".xyz".
     */
    private static String getExtensionWithDot(DocumentFileExporter exporter) {
        String ext = exporter != null ? exporter.getDefaultExtension() : ".geneious";
        if(!ext.startsWith(".")) {
            ext = "." + ext;
        }
        return ext;
    }

    /**
     * Returns false without writing anything when no exporter resolves, which lets exportResults
     * fall back to the .geneious format.
     */
    private static boolean exportToSingleFile(List<AnnotatedPluginDocument> documents, File dest, ProgressListener progressListener, ExportSettings defaultExporterSelection, boolean generateExporterOptionValidations) throws IOException {
        String s = documents.size() == 1 ? "" : "s";
        StatusLogger.log("Exporting " + documents.size() + " result document" + s + " into file '" + dest + "'");
        Pair<DocumentFileExporter, Options> exporterAndOptions = resolveExporterAndOptions(documents, dest, defaultExporterSelection, generateExporterOptionValidations);
        DocumentFileExporter exporter = exporterAndOptions.getItemA();
        Options exporterOptions = exporterAndOptions.getItemB();
        if(exporter != null) {
            exporter.export(dest, (AnnotatedPluginDocument[])documents.toArray(new AnnotatedPluginDocument[]{}), progressListener, exporterOptions);
            return true;
        }
        return false;
    }

    /**
     * Lets the .geneious fallback be a lambda that throws IOException, which the standard
     * java.util.function interfaces do not allow.
     */
    @FunctionalInterface
    private interface ExportAction {
        void export(List<AnnotatedPluginDocument> docs, File outputFile) throws IOException;
    }

    /**
     * Finds the workflow by comparing registered operation ids before and after importing the
     * file, and requires exactly one new id. A cancelled import is not treated as an error; the
     * comparison afterwards decides the result.
     */
    public static DocumentOperation importWorkflow(File inputFile) throws DocumentOperationException {
        if(!FileUtilities.exists(inputFile)){
            throw new RuntimeException("The file: " + inputFile.getAbsolutePath() + " could not be found");
        }
        StatusLogger.debug("Importing Workflow " + inputFile.getName());
        List<DocumentOperation> firstImport = PluginUtilities.getDocumentOperations();
        try {
            FileImportHelper.importAndRemapUrns(Collections.singletonList(inputFile), new URN[]{}, null);
        } catch (IOException | RuntimeException e) {
            if (!(e.getCause() instanceof DocumentImportException.Canceled)) {
                throw new RuntimeException(e); // Unexpected exception
            }
        }
        // A workflow whose id was already registered before the import does not show up as new, so
        // it leads to "No workflow was found".
        List<DocumentOperation> secondImport = PluginUtilities.getDocumentOperations();
        List<DocumentOperation> imported = secondImport.stream()
                .filter(op2 -> firstImport.stream().noneMatch(op1 -> op2.getUniqueId().equals(op1.getUniqueId())))
                .collect(Collectors.toList());
        if (imported.size() > 1) {
            throw new DocumentOperationException("Geneious only supports running .geneiousWorkflow files which contain a single workflow");
        } else if (imported.isEmpty()) {
            throw new DocumentOperationException("No workflow was found in this file");
        }
        return imported.get(0);
    }

    /**
     * Empty results write nothing. Without the settings flag, all documents go into outputFile,
     * falling back to the .geneious format only when the name ends in .geneious. With the flag,
     * each document goes to its own file next to outputFile, and documents with no exporter fall
     * back to the .geneious format.
     */
    static void exportResults(List<AnnotatedPluginDocument> resultDocuments,
                              TaskOutputFiles outputSettings,
                              @Nullable LocalImportResult context,
                              ExportSettings defaultExporterSelection,
                              ProgressListener progressListener,
                              boolean generateExporterOptionValidations) throws IOException {

        if (resultDocuments.isEmpty()) {
            return;
        }

        File mainOutputFile = outputSettings.outputFile;
        boolean geneiousFileSpecified = mainOutputFile.getPath().endsWith(".geneious");

        // The settings flag being true selects one file per document; false puts everything into
        // the single output file.
        boolean exportAllToSingle = !outputSettings.getFlag();
        // Progress has one subtask in single-file mode and one per document otherwise.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, exportAllToSingle ? 1 : resultDocuments.size());

        ExportAction defaultExportAction = (documents, outputFile) -> {
            LocalDatabaseExporterImporter.exportDocuments(outputFile, documents, compositeProgressListener, context);
        };

        if(exportAllToSingle) {
            compositeProgressListener.beginSubtask();
            if(!exportToSingleFile(resultDocuments, mainOutputFile, compositeProgressListener, defaultExporterSelection, generateExporterOptionValidations)) {
                // If we couldn't find a suitable exporter, we can still export as a .geneious which doesn't require a selection
                if(geneiousFileSpecified) {
                    defaultExportAction.export(resultDocuments, mainOutputFile);
                } else {
                    throw new IOException("The output format specified does not support exporting all of this operations results to a single file. We recommend specifying an output file ending with .geneious, or using the --multi-file option.");
                }
            }
            return;
        }

        boolean anyExported = false;
        java.util.List<Pair<DocumentFileExporter, Options>> exporterAndOptionPairs = new ArrayList<Pair<DocumentFileExporter, Options>>();
        for (AnnotatedPluginDocument document : resultDocuments) {
            // Exporters for all documents are resolved before anything is written, so the
            // no-exporter error below is thrown before any file exists.
            Pair<DocumentFileExporter, Options> exporterAndOptions = resolveExporterAndOptions(java.util.List.of(document), mainOutputFile, defaultExporterSelection, generateExporterOptionValidations);
            if(exporterAndOptions.getItemA() != null){
                anyExported = true;
            }
            exporterAndOptionPairs.add(exporterAndOptions);
        }

        String outputFileName = mainOutputFile.getName();
        String outputNamePrefix;
        // If no document has an exporter, a name ending in .geneious gives its prefix, for example
        // "out.geneious" gives "out". Any other name throws, because nothing could be exported in
        // the requested format.
        if(!anyExported) {
            if(geneiousFileSpecified) {
                outputNamePrefix = outputFileName.substring(0, outputFileName.length() - ".geneious".length());
            } else {
                throw new IOException("The output format specified cannot be applied to ANY of the result documents. Please consider using an output path ending in .geneious or double-check your command.");
            }
        } else {
            // Example: "res.xyz" whose best exporter extension is ".xyz" gives prefix "res", and a
            // document named "d1" is written as "res_d1" plus its own exporter's extension.
            outputNamePrefix = outputFileName.substring(0, outputFileName.length() - getExporterExtension(mainOutputFile).length());
        }

        File outputDirectory = mainOutputFile.getAbsoluteFile().getParentFile();


        StatusLogger.log("Attempting to export all documents (" + resultDocuments.size() + ") individually (no-squash) to directory '" + outputDirectory + " prefixed with " + outputNamePrefix);
        for (int i = 0; i < resultDocuments.size(); i++) {
            compositeProgressListener.beginSubtask();
            AnnotatedPluginDocument annotatedPluginDocument = resultDocuments.get(i);
            Pair<DocumentFileExporter, Options> exporterOptionsPair = exporterAndOptionPairs.get(i);
            DocumentFileExporter exporter = exporterOptionsPair.getItemA();
            String extensionWithDot = getExtensionWithDot(exporter);
            File outputFileForExporter = new File(outputDirectory, outputNamePrefix + "_" + annotatedPluginDocument.getName() + extensionWithDot);

            if(exporter != null) {
                StatusLogger.log("\tExporting " + annotatedPluginDocument.getName() + " via " + extensionWithDot + " exporter.");
                exporter.export(outputFileForExporter, new AnnotatedPluginDocument[] {annotatedPluginDocument}, compositeProgressListener, exporterOptionsPair.getItemB());
            } else {
                // The fallback warning is logged only when the output name did not already ask for
                // the .geneious format.
                if(!geneiousFileSpecified) {
                    StatusLogger.log("Warning: The output format specified does not support exporting this document (" + annotatedPluginDocument.getName() + ") - falling back to Geneious exporter.");
                }
                StatusLogger.log("\tExporting " + annotatedPluginDocument.getName() + " via .geneious exporter.");
                defaultExportAction.export(java.util.List.of(annotatedPluginDocument), outputFileForExporter);
            }
        }
    }

    /**
     * Resolves a "database:folder/.../name" path. Each folder token before the last is descended
     * into, with "Workspace" tokens skipped. The last token is first matched as a document in its
     * parent folder; if none matches, it is treated as a folder and that folder's documents are
     * returned. Two or more matching documents is an error.
     */
    public static List<AnnotatedPluginDocument> retrieveDocuments(String arg, ProgressListener progress) throws DocumentOperationException {
        // Example: "local:A/B/doc" splits into "local" and "A/B/doc". Without a colon the whole
        // argument is the path and resolveDatabaseRoot uses any root.
        String[] sections = splitDatabasePath(arg);
        if(sections.length > 1) {
            arg = sections[1];
        }
        WritableDatabaseService destinationService = resolveDatabaseRoot(sections);
        // Splits on both "/" and "\", so either separator works in paths.
        String[] tokens = arg.split("/|\\\\");
        boolean atRoot = true;
        for(int i = 0; i < tokens.length - 1; i++) {
            if(tokens[i].trim().equalsIgnoreCase("Workspace")) {
                continue;
            }
            StatusLogger.debug("Looking for folder '" + tokens[i] + "' in " + destinationService.getName());
            int iterations = 0;
            // Polls up to 30 times for the child to appear. Only Cloud paths sleep one second
            // between attempts. While still at the root, each attempt re-resolves the root
            // service; deeper levels ask the same service again.
            while (destinationService.getChildService(tokens[i]) == null && iterations < 30) {
                if(sections[0].trim().equalsIgnoreCase("Cloud")) {
                    ThreadUtilities.sleep(1000);
                }
                if(atRoot) {
                    destinationService = resolveDatabaseRoot(sections);
                }
                iterations++;
            }
            WritableDatabaseService childDatabaseService = destinationService.getChildService(tokens[i]);

            if(childDatabaseService == null) {
                if(i < tokens.length - 1) {
                    throw new DocumentOperationException("Unable to find a document at the provided path \"" + arg + "\"");
                }
                break;
            }
            destinationService = childDatabaseService;
            atRoot = false;

        }
        destinationService.waitForSearchIndexingToComplete();
        // Candidate documents must be in a database named after the parent token, in either plain
        // or "Folder: " form and ignoring case, and have exactly the last token as their name.
        // Example: "local:A/doc" checks "A" and "Folder: A"; "local:doc" checks "local".
        String leafName = "Folder: " + (tokens.length >= 2 ? tokens[tokens.length - 2] : sections[0]);
        String lowerCaseLeafName =  leafName.toLowerCase();

        String folderName =  (tokens.length >= 2 ? tokens[tokens.length - 2] : sections[0]).toLowerCase();
        List<AnnotatedPluginDocument> allDocuments = destinationService.retrieve("");
        List<AnnotatedPluginDocument> documents = allDocuments.stream().
                filter(it -> {
                    String name = it.getDatabase().getName();
                    return name.equalsIgnoreCase(folderName) || name.equalsIgnoreCase(lowerCaseLeafName);
                })
                .filter(it -> it.getName().equals(tokens[tokens.length - 1]))
                .collect(Collectors.toUnmodifiableList());

        // With no matching document, the last token is tried as a child folder, and a missing
        // folder is reported as a missing document.
        if(documents.size() == 0) {
            destinationService = destinationService.getChildService(tokens[tokens.length - 1]);
            if (destinationService == null) {
                throw new DocumentOperationException("Unable to find a document at the provided path \"" + arg + "\"");
            }
            return retrieveFromService(arg, destinationService);
        } else if(documents.size() > 1) {
            throw new DocumentOperationException("Ambiguous local database document provided, " + documents.size() + " matching documents found at \"" + arg + "\"");
        }
        return documents;
    }

    /**
     * Waits for search indexing so recent documents are included, then treats an empty retrieval
     * as a missing path.
     */
    private static List<AnnotatedPluginDocument> retrieveFromService(String arg, WritableDatabaseService databaseService) throws DocumentOperationException {

        databaseService.waitForSearchIndexingToComplete();

        List<AnnotatedPluginDocument> documents = databaseService.retrieve("");
        if(documents.size() == 0) {
            throw new DocumentOperationException("Unable to find a document at the provided path \"" + arg + "\"");
        }
        return documents;
    }

    /**
     * Walks every token, including the last, as a folder, polling like retrieveDocuments but
     * without re-resolving the root. Missing folders are created when allowCreate is set;
     * otherwise the first missing folder makes this return null. Example: "local:A/B" with only A
     * present creates B.
     */
    public static WritableDatabaseService resolveDatabaseService(String arg, boolean allowCreate) throws DatabaseServiceException, DocumentOperationException {
        // probably a database location
        String[] sections = splitDatabasePath(arg);
        if(sections.length > 1) {
            arg = sections[1];
        }
        WritableDatabaseService destinationService = resolveDatabaseRoot(sections);
        String[] tokens = arg.split("/|\\\\");
        for(int i = 0; i < tokens.length; i++) {
            if(tokens[i].trim().equalsIgnoreCase("Workspace")) {
                continue;
            }
            StatusLogger.debug("Looking for folder '" + tokens[i] + "' in " + destinationService.getName());
            int iterations = 0;
            while (destinationService.getChildService(tokens[i]) == null && iterations < 30) {
                if(sections[0].trim().equalsIgnoreCase("Cloud")) {
                    ThreadUtilities.sleep(1000);
                }
                iterations++;
            }
            WritableDatabaseService childDatabaseService = destinationService.getChildService(tokens[i]);

            if(childDatabaseService == null) {
                if(allowCreate) {
                    StatusLogger.debug("Could not find folder '" + tokens[i] + "' so we are creating it.");
                    destinationService = destinationService.createChildFolder(tokens[i]);
                } else {
                    return null;
                }
            } else {
                destinationService = childDatabaseService;
            }
        }
        return destinationService;
    }

    /**
     * Without a database part, any writable root is used. "local" picks a local root, and "cloud"
     * polls for a cloud root for about 30 seconds, at one second per attempt. Any other name must
     * match exactly one root's folder name, ignoring case, and that service's database root is
     * used.
     */
    private static WritableDatabaseService resolveDatabaseRoot(String[] sections) throws DocumentOperationException {
        List<WritableDatabaseService> destinationServices = PluginUtilities.getWritableDatabaseServiceRoots();

        WritableDatabaseService destinationService = null;
        if(sections.length > 1) {
            String databaseName = sections[0];
            if("local".equalsIgnoreCase(databaseName)) {
                // orElseThrow throws NoSuchElementException when no local root is registered.
                destinationService = destinationServices.stream().filter(WritableDatabaseService::isLocal).findAny().orElseThrow();
            } else if("cloud".equalsIgnoreCase(databaseName)) {
                // The roots list is fetched again on every attempt, because a cloud root may only
                // be registered after login completes during these retries.
                int iterations = 0;
                while(destinationService == null && iterations < 30) {
                    ThreadUtilities.sleep(1000);
                    destinationService = PluginUtilities.getWritableDatabaseServiceRoots().stream().filter(WritableDatabaseService::isCloud).findAny().orElse(null);
                    iterations++;
                }
                if(destinationService == null) {
                    throw new DocumentOperationException("Cloud workspace could not be loaded, ensure you are logged in to your cloud workspace with remember me turned on");
                }
            } else {
                List<WritableDatabaseService> databaseServices = PluginUtilities.getWritableDatabaseServiceRoots();
                List<WritableDatabaseService> possibleDatabaseServiceTargets = databaseServices.stream().filter(it -> it.getFolderName().equalsIgnoreCase(databaseName)).collect(Collectors.toList());
                if(possibleDatabaseServiceTargets.size() > 1) {
                    throw new DocumentOperationException("Found multiple connections to database " + databaseName + ". Please ensure you only have 1 connection when using the CLI");
                } else if(possibleDatabaseServiceTargets.isEmpty()) {
                    String names = databaseServices.stream().map(WritableDatabaseService::getFolderName).collect(Collectors.joining("', '", "'", "'"));
                    throw new DocumentOperationException(String.format("Database '%s' could not be found. Available databases are: [%s]", databaseName, names));
                }
                GeneiousService databaseService = possibleDatabaseServiceTargets.get(0);
                if(!(databaseService instanceof WritableDatabaseService)) {
                    if(databaseService.getClass().getSimpleName().equals("DisconnectedServerDatabaseService")) {
                        throw new DocumentOperationException("Database " + databaseName + " is not connected. Please select 'Connect account on start up' checkbox in UI");
                    }
                    throw new DocumentOperationException(String.format("%s is not a valid database.", databaseName));
                }
                destinationService = ((WritableDatabaseService)databaseService).getDatabaseRoot();
            }
        } else {
            destinationService = destinationServices.stream().findAny().orElseThrow();
        }
        return destinationService;
    }

    /**
     * Ignores case, so "LOCAL:A/doc" counts as a local path.
     */
    public static boolean isLocalPath(String arg) {
        return arg.toLowerCase(Locale.ROOT).startsWith("local:");
    }

    /**
     * True when at least two characters precede some colon. Example: "local:A" matches, "C:\x"
     * does not, and "/home/a:b" does.
     */
    public static boolean hasDatabasePrefix(String arg) {
        return arg.matches(".{2,}:.*");
    }
    /**
     * The limit of 2 keeps later colons in the path: "cloud:A:B" gives "cloud" and "A:B".
     */
    public static String[] splitDatabasePath(String arg) {
        return arg.split(":", 2);
    }
}
