/*
 * Runs an external command-line program, described entirely by a WrapperPluginData, as a document
 * operation in the host application. performOperation may strip gaps from a single input and then
 * calls performWrappedOperation, which makes a temp directory, a ProcessOutputListener that
 * collects the program's output and a progress split. Aligners are driven through
 * InternalAlignmentOperation, which calls back into the nested WrapperAlignmentOperation's align.
 * Other categories export the inputs, run the command, import the declared output files and, for
 * trees, attach the input alignment. The temp directory is the working directory, the export
 * target and the import source for one run, and an AtomicReference carries the formatted command
 * line back out to be stored as a note on the first result.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.plugins.alignment.AlignmentUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.types.RootedTreeDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultPhylogenyDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.plugin.InternalAlignmentOperation;
import com.nordedex.utilities.NoteUtilities;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.WindowsCommandWrapper;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jebl.evolution.alignments.Alignment;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.Tree;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * A DocumentOperation whose menu placement, selection signatures, options, command line,
 * environment and expected outputs all come from the WrapperPluginData it was built with, so one
 * class serves every wrapped program.
 */
@SuppressWarnings({"AssignmentToForLoopParameter", "StringConcatenationInsideStringBufferAppend"})
public class WrapperOperation extends DocumentOperation {

    // Supplies every plugin-specific setting; it is read on each call and never replaced.
    private final WrapperPluginData pluginData;

    public WrapperOperation(WrapperPluginData pluginData) {
        this.pluginData = pluginData;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        Icons icon = getCategoryIcons();
        GeneiousActionOptions actionOptions =
                new GeneiousActionOptions(pluginData.getName(), Utils.stripFormatting(pluginData.getHelp()), icon, pluginData.getCategory());
        // Only GeneralOperation plugins appear in the Tools menu; other types are kept out of the
        // main menu but still use the category and menu position. Help is stripped of formatting
        // for the action text, while getHelp returns it unchanged.
        if (pluginData.getPluginType() == WrapperPluginData.PluginType.GeneralOperation) {
            actionOptions.setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, pluginData.getMenuPosition());
        } else {
            actionOptions.setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent, pluginData.getMenuPosition());
        }
        actionOptions.setProOnly(true);
        return actionOptions;
    }

    // Gives icons for the Alignment and TreeBuilding categories only; any other category returns
    // null.
    private Icons getCategoryIcons() {
        if (pluginData.getCategory() == GeneiousActionOptions.Category.Alignment) {
            return StandardIcons.alignment.getIcons();
        } else if (pluginData.getCategory() == GeneiousActionOptions.Category.TreeBuilding) {
            return StandardIcons.tree.getIcons();
        }
        return null;
    }

    @Override
    public String getHelp() {
        return pluginData.getHelp();
    }

    @Override
    public String getUniqueId() {
        return pluginData.getIdentifier();
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        List<DocumentSelectionSignature> signatures = pluginData.getSelectionSignatures();
        // For aligners, each configured signature is rebuilt with the same minimum and maximum
        // counts and true as the final factory argument. Any signature that is not a nucleotide
        // signature is rebuilt as a protein one.
        if (pluginData.getPluginType() == WrapperPluginData.PluginType.Aligner) {
            List<DocumentSelectionSignature> newSignatures = new ArrayList<>();
            for (DocumentSelectionSignature signature : signatures) {
                if (signature.isNucleotideSequenceSignature()) {
                    newSignatures.add(DocumentSelectionSignature.forNucleotideSequences(signature.getNucleotideSequenceMinimum(), signature.getNucleotideSequenceMaximum(), true));
                } else {
                    newSignatures.add(DocumentSelectionSignature.forProteinSequences(signature.getProteinSequenceMinimum(), signature.getProteinSequenceMaximum(), true));
                }
            }
            signatures = newSignatures;
        }
        return signatures.toArray(new DocumentSelectionSignature[signatures.size()]);
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return pluginData.createOptions(documents);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // Calls the varargs getOptions with no arguments, so createOptions receives an empty
        // array.
        return getOptions();
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(final AnnotatedPluginDocument[] annotatedDocuments,
                                                          ProgressListener progressListener, Options _options) throws DocumentOperationException {
        SequenceDocument.Alphabet alphabet = WrapperPluginData.detectAlphabet(annotatedDocuments);
        // With exactly one input for an alignment plugin (for example an existing alignment), its
        // sequences are extracted with gaps removed and rewrapped as a sequence list that keeps
        // the original name. Element 0 of the caller's array is overwritten, and the later
        // alphabet detection and naming see this list.
        if (pluginData.getCategory() == GeneiousActionOptions.Category.Alignment && annotatedDocuments.length == 1) {
            List<SequenceDocument> sequences = SequenceUtilities.getSequences(annotatedDocuments, alphabet, ProgressListener.EMPTY);
            List<SequenceDocument> unalignedSequences = new ArrayList<>();
            for (SequenceDocument sequence : sequences) {
                unalignedSequences.add(SequenceExtractionUtilities.removeGaps(sequence));
            }
            String docName = annotatedDocuments[0].getName();
            annotatedDocuments[0] = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forBothSequenceTypes(unalignedSequences, ProgressListener.EMPTY));
            annotatedDocuments[0].setName(docName);
        }
        return performWrappedOperation(pluginData, annotatedDocuments, _options, progressListener);
    }

    static List<AnnotatedPluginDocument> performWrappedOperation(WrapperPluginData pluginData, AnnotatedPluginDocument[] annotatedDocuments, Options _options, ProgressListener progressListener) throws DocumentOperationException {
        // Alphabet is detected again here because this static entry point is also used without
        // performOperation.
        SequenceDocument.Alphabet alphabet = WrapperPluginData.detectAlphabet(annotatedDocuments);
        // Run and import take 90% of the progress and the rest is left for the remaining work. The
        // second subtask is begun only in the non-alignment branch, after the command finishes.
        CompositeProgressListener wrappedProgress = new CompositeProgressListener(progressListener, new double[]{0.9, 0.1});
        wrappedProgress.beginSubtask();
        File tempDirectory = createTempDirectory();
        // The listener returned here collects stdout and stderr. It is later used for the stdout
        // note and for the text in failure messages.
        ProcessOutputListener outputListener = pluginData.createRunner(wrappedProgress, tempDirectory);
        // The cast requires options created by pluginData.createOptions; any other Options type
        // fails with ClassCastException.
        WrapperPluginData.WrapperPluginOptions options = (WrapperPluginData.WrapperPluginOptions) _options;
        try {
            // executeCommand may run deep inside the alignment callback, so it fills this holder
            // and the note is written from it after the run.
            AtomicReference<String> commandLineReference = new AtomicReference<>();
            List<AnnotatedPluginDocument> importedDocuments;
            if (pluginData.getCategory() == GeneiousActionOptions.Category.Alignment) {
                // The adapter captures the same temp directory, listener, options and holder, so
                // the external program runs inside InternalAlignmentOperation's call to align.
                AlignmentOperation operation = new WrapperAlignmentOperation(pluginData, pluginData.getName(), annotatedDocuments, tempDirectory, outputListener, options, commandLineReference);
                importedDocuments = new InternalAlignmentOperation(operation, alphabet, false, 0.0).alignDocuments(annotatedDocuments, wrappedProgress, options.getInnerOptions(), true);
                List<WrapperPluginData.OutputSpec> primaryDocuments = pluginData.getOutputs();
                // The single-output rule is checked only after the alignment has run. The one
                // output's resultName then acts as a name pattern for the first imported document.
                if (primaryDocuments.size() != 1) {
                    throw new DocumentOperationException("Aligners must have only one output document");
                }
                importedDocuments.get(0).setName(resolveNamePattern(annotatedDocuments, primaryDocuments.get(0).resultName));
            } else {
                // Non-aligners export, run and import in sequence. A null result file means
                // importResultFile imports each output file on its own.
                runWrapperCommand(pluginData, annotatedDocuments, tempDirectory, wrappedProgress, alphabet, outputListener, options, commandLineReference);
                wrappedProgress.beginSubtask();
                importedDocuments = importResultDocuments(pluginData, annotatedDocuments, tempDirectory, null, wrappedProgress);
                attachPhylogenies(annotatedDocuments, importedDocuments);
            }

            // Both notes go only on the first imported document, and stdout is stored only when
            // the plugin asks for it.
            if (!importedDocuments.isEmpty() && pluginData.isSaveStandardOut()) {
                NoteUtilities.setOperationOutputNote(importedDocuments.get(0), outputListener.getStdout());
            }
            if (!importedDocuments.isEmpty()) {
                NoteUtilities.setSingleStringFieldDocumentNote(importedDocuments.get(0), "Command Line", "The command line parameters", commandLineReference.get());
            }
            // Checked before reporting completion, so a cancel during import still ends as
            // Canceled and not as a normal result.
            if (wrappedProgress.isCanceled()) throw new DocumentOperationException.Canceled();
            wrappedProgress.setProgress(1.0);
            return importedDocuments;
        } catch (DocumentOperationException e) {
            throw toFailureException(pluginData, e, wrappedProgress, outputListener);
        }
    }

    private static void runWrapperCommand(WrapperPluginData pluginData, AnnotatedPluginDocument[] annotatedDocuments, File tempDirectory, ProgressListener progressListener, SequenceDocument.Alphabet alphabet, ProcessOutputListener outputListener, WrapperPluginData.WrapperPluginOptions options, AtomicReference<String> commandLineReference) throws DocumentOperationException {
        // Weights 1:9 give export 10% and execution 90% of this listener's share.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, new double[]{1.0, 9.0});
        List<String> fileNames = exportInputs(pluginData, tempDirectory, compositeProgressListener, annotatedDocuments, alphabet);
        // Stops between export and execution, so a cancel during export never starts the program.
        if (compositeProgressListener.isCanceled()) throw new DocumentOperationException.Canceled();
        compositeProgressListener.beginSubtask("Running " + pluginData.getName() + "...");
        // Names in fileNames are bare names, valid because the temp directory becomes the working
        // directory.
        executeCommand(pluginData, null, fileNames, tempDirectory, compositeProgressListener, alphabet, outputListener, options, commandLineReference);
    }

    static void executeCommand(WrapperPluginData pluginData, String resultName, List<String> fileNames, File tempDirectory, ProgressListener progressListener, SequenceDocument.Alphabet alphabet, ProcessOutputListener outputListener, WrapperPluginData.WrapperPluginOptions options, AtomicReference<String> commandLineReference) throws DocumentOperationException {
        CommandTemplate commandInfo = pluginData.getCommandLine();
        List<String> extraFlags = new ArrayList<>();
        try {
            // The free-text flags are trimmed and split on runs of whitespace, and [pluginPath] in
            // each token becomes the canonical executable directory. For example "-d
            // [pluginPath]/db" with directory /opt/w gives "-d" and "/opt/w/db". An empty string
            // adds no flags.
            String extraFlagsString = options.getSpecificOptions(alphabet).trim();
            if (!extraFlagsString.isEmpty()) {
                for (String s : (List<String>) Utils.split(Pattern.compile("\\s+"), extraFlagsString)) {
                    extraFlags.add(s.replace("[pluginPath]", pluginData.getExecutableDirectory().getCanonicalPath()));
                }
            }
        } catch (IOException e) {
            // Only getCanonicalPath can throw IOException here, and it is reported as an operation
            // failure.
            throw new DocumentOperationException(e);
        }
        File wrappedExecutable = options.getExecutableFile();
        // The template builds the full argument vector from the executable path, result name,
        // input file names, inner options, extra flags, separators and directories. Element 0 is
        // the program.
        String[] commandAndArgs = commandInfo.buildArgs(wrappedExecutable.getAbsolutePath(), resultName, fileNames, options.getInnerOptions(), extraFlags, pluginData.getOptionSeparators(), tempDirectory, pluginData.getExecutableDirectory());
        // Recorded before any Windows wrapping, so the note shows the wrapped program's own
        // command, with the path dropped from element 0.
        commandLineReference.set(formatCommandLine(Arrays.asList(commandAndArgs)));

        File stdoutFile = null;
        File stderrFile = null;
        // Only when the plugin asks for the Linux subsystem and the host is Windows is the command
        // rewrapped to write stdout and stderr into files in the temp directory. Those files are
        // then given to Execution as the output sources.
        if (pluginData.isUseWindowsLinuxSubsystem()) {
            if (SystemUtilities.isWindows()) {
                // we need to do some tricky stuff to get stdout and stderr when running commands on Windows.
                stdoutFile = new File(tempDirectory, "stdout.txt");
                stderrFile = new File(tempDirectory, "stderr.txt");

                List<String> wrappedCommandAndArgs = WindowsCommandWrapper.wrapCommand(Arrays.asList(commandAndArgs), true, stdoutFile, stderrFile);
                commandAndArgs = wrappedCommandAndArgs.toArray(new String[0]);
            }
        }
        String commandText = StringUtilities.join(" ", Arrays.asList(commandAndArgs));
        // In debug mode the full final command is shown first, and choosing cancel aborts with
        // Canceled before anything runs.
        if (WrapperPluginManager.getDebugMode()) {
            if (!Dialogs.showOkCancelDialog("About to run command:\n\n" + commandText + "\n\nWith working directory: " + tempDirectory, "Wrapper Plugin Debugging", null)) {
                throw new DocumentOperationException.Canceled();
            }
        }
        Execution execution = new Execution(commandAndArgs, progressListener, outputListener, "", false);
        if (stdoutFile != null) {
            execution.setStdoutAndStderrSourceFiles(stdoutFile, stderrFile);
        }
        // The external program reports no progress, so the bar is set indeterminate for the whole
        // run.
        progressListener.setIndeterminateProgress();
        // The plugin's additional-files list is passed as the directories to add to the search
        // path.
        runExecution(pluginData, tempDirectory, execution, pluginData.getExecutableDirectory(), wrappedExecutable.getParentFile(), pluginData.getAdditionalFiles(), commandAndArgs, outputListener);
        // Closed after execution returns and before the cancel check, so the collected output is
        // complete when the caller reads it.
        outputListener.close();
        if (progressListener.isCanceled()) throw new DocumentOperationException.Canceled();
    }

    // Backslashes are turned into slashes only to find the last separator; the arguments are left
    // as they are. For example "C:\tools\prog.exe -q in.fa" becomes "prog.exe -q in.fa". Because
    // the test is lastSlash > 0, a name whose only slash is at index 0, such as "/prog", is kept
    // whole. The list must hold at least the command.
    private static String formatCommandLine(List<String> commandAndArgs) {
        String commandWithPath = commandAndArgs.get(0).replace('\\', '/');
        int lastSlash = commandWithPath.lastIndexOf('/');
        String justCommand = lastSlash > 0 ? commandWithPath.substring(lastSlash + 1) : commandWithPath;
        List<String> justCommandAndArgs = new ArrayList<>();
        justCommandAndArgs.add(justCommand);
        justCommandAndArgs.addAll(commandAndArgs.subList(1, commandAndArgs.size()));
        return StringUtilities.join(" ", justCommandAndArgs);
    }

    private static DocumentOperationException toFailureException(WrapperPluginData pluginData, DocumentOperationException e, ProgressListener progress, ProcessOutputListener outputListener) {
        // Cancellation wins over any other cause, whether it shows on the progress listener or in
        // the exception type.
        if (progress.isCanceled() || e instanceof DocumentOperationException.Canceled) return new DocumentOperationException.Canceled();
        String errorMessage = e.getMessage();
        // The prefix is added only for a non-empty message, so an empty message yields "Operation
        // failed. " followed directly by the listener's failure text. The original exception stays
        // as the cause.
        if (!errorMessage.isEmpty()) {
            errorMessage = "The error was:\n\n" + errorMessage;
        }
        String failureMessage = "Operation failed. " + errorMessage + "\n\n" + outputListener.buildFailureMessage(pluginData.getName());
        return new DocumentOperationException(failureMessage, e);
    }

    private static void attachPhylogenies(AnnotatedPluginDocument[] annotatedDocuments, List<AnnotatedPluginDocument> resultDocuments) throws DocumentOperationException {
        // Applies only when the single input is an alignment. Each tree result is then renamed
        // back to the alignment's names, and if the taxa agree it is replaced by a phylogeny
        // document that also holds the alignment's sequences.
        if (annotatedDocuments.length != 1 || !SequenceAlignmentDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass())) return;
        AnnotatedPluginDocument seqAlignmentDocument = annotatedDocuments[0];
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) seqAlignmentDocument.getDocument();
        for (int i = 0; i < resultDocuments.size(); i++) {
            AnnotatedPluginDocument resultDocument = resultDocuments.get(i);
            // Alignment results are not wrapped, and they get the input's description in the loop
            // after this one.
            if (SequenceAlignmentDocument.class.isAssignableFrom(resultDocument.getDocumentClass())) {
                continue;
            }
            // Stays null for result types that are neither a rooted tree nor a same-taxa tree set,
            // and those results are left untouched.
            List<Tree> trees = null;
            if (RootedTreeDocument.class.isAssignableFrom(resultDocument.getDocumentClass())) {
                trees = Collections.singletonList(((RootedTreeDocument)resultDocument.getDocument()).getTree());
            } else if (SameTaxaTreesDocument.class.isAssignableFrom(resultDocument.getDocumentClass())) {
                trees = ((SameTaxaTreesDocument)resultDocument.getDocument()).getTrees();
            }
            if (trees == null || trees.isEmpty()) continue;

            Alignment jeblAlignment = alignment.asJeblAlignment(false);
            // Matching uses the first tree's taxa, and the resulting map is then applied to every
            // tree in the result.
            Map<Taxon, Taxon> correctTaxonNames = matchTaxaByName(new HashSet<>(jeblAlignment.getTaxa()), trees.get(0).getTaxa());
            // A null map, meaning an unmatched or colliding name, skips renaming; the taxa test
            // below then decides.
            if (correctTaxonNames != null) {
                for (Tree tree : trees) {
                    renameTaxaToMatch(tree, correctTaxonNames);
                }
            }

            List<Taxon> alignmentTaxa = jeblAlignment.getTaxa();
            Set<Taxon> treeTaxa = trees.get(0).getTaxa();
            // Taxa are re-read after renaming. Equality of the alignment's taxa and the first
            // tree's taxa is what allows the trees and sequences to be combined.
            if (sameTaxa(new HashSet<>(alignmentTaxa), treeTaxa)) {
                List sequences = jeblAlignment.getSequenceList();
                DefaultPhylogenyDocument phylogenyDocument;
                try {
                    phylogenyDocument = new DefaultPhylogenyDocument(trees, sequences, resultDocument.getName(), "", seqAlignmentDocument, false);
                } catch(IllegalArgumentException e) {
                    throw new IllegalStateException(
                            e.getMessage() + " when original alignmentTaxa=" + alignmentTaxa + " treeTaxa=" + treeTaxa +
                            " and now alignmentTaxa=" + alignment.asJeblAlignment(false).getTaxa() +
                            " treeTaxa=" + trees.get(0).getTaxa(),
                            e);
                }
                AlignmentUtilities.copyAlignmentProperties(alignment, phylogenyDocument);
                // Replaced at the same index, which is why the loop walks indices rather than
                // iterating.
                resultDocuments.set(i, DocumentUtilities.createAnnotatedPluginDocument(phylogenyDocument));
            } else {
                // The user chooses: continue keeps the bare tree result, and cancel aborts the
                // whole operation with Canceled.
                boolean shouldContinue = Dialogs.showContinueCancelDialog("<html><b>Failed to attach input alignment.</b><br><br>"+
                        "The result phylogeny's taxa don't match the input document. Usually this happens if your sequence " +
                        "names contain invalid characters that Geneious isn't aware of.<br><br>Please use 'Contact Support' in the " +
                        "Help menu to send us your alignment.</html>", "Failed To Attach Alignment", null, Dialogs.DialogIcon.INFORMATION);
                if(!shouldContinue) {
                    throw new DocumentOperationException.Canceled();
                }
            }
        }
        for (AnnotatedPluginDocument resultDocument : resultDocuments) {
            if (SequenceAlignmentDocument.class.isAssignableFrom(resultDocument.getDocumentClass())) {
                // Copy the input's description onto alignment results
                resultDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, annotatedDocuments[0].getFieldValue(DocumentField.DESCRIPTION_FIELD));
            }
        }
    }

    // Every taxon of the tree must be a key in the map, or the lookup returns null and the name
    // access fails. A rename happens only when the mapped name differs.
    private static void renameTaxaToMatch(Tree tree, Map<Taxon, Taxon> correctTaxonNames) {
        for (Taxon taxon : tree.getTaxa()) {
            Taxon taxonWithName = correctTaxonNames.get(taxon);
            if (!taxonWithName.getName().equals(taxon.getName())) {
                tree.renameTaxa(taxon, taxonWithName);
            }
        }
    }

    /**
     * Finds the Taxon in {@code correctTaxa} with the same sanitized name as each of {@code taxaToMatch}
     * @param correctTaxa Set of Taxons with the correct (original) names
     * @param taxaToMatch Set of Taxons with names that may have been modified by an external wrapped program. All of
     *                    these names must match a Taxon in {@code correctTaxa} for the result to be non-null
     * @return A Map from each Taxon in {@code taxaToMatch} to a Taxon in {@code correctTaxa} with the same sanitized name.
     * null if any of the taxa in {@code taxaToMatch} do not have a corresponding Taxon in {@code correctTaxa},
     *                    or if sanitized names in {@code correctTaxa} are not unique
     */
    private static Map<Taxon, Taxon> matchTaxaByName(Set<Taxon> correctTaxa, Set<Taxon> taxaToMatch) {
        // A non-null return from put means two alignment taxa sanitize to the same name. For
        // example "a b" and "a_b" both give "a_b", and the whole match is then abandoned.
        Map<String, Taxon> correctTaxaLookup = new LinkedHashMap<>();
        for (Taxon taxon : correctTaxa) {
            if(correctTaxaLookup.put(sanitizeTaxonName(taxon.getName()), taxon) != null){
                // Fail if taxa in the document have non-unique names when sanitized
                return null;
            }
        }
        Map<Taxon, Taxon> resultMap = new LinkedHashMap<>();
        for (Taxon taxon : taxaToMatch) {
            // Both sides are sanitized, so a tree taxon "Seq_1" returned by the program matches
            // the alignment taxon "Seq 1". A single unmatched taxon makes the result null.
            Taxon correctTaxon = correctTaxaLookup.get(sanitizeTaxonName(taxon.getName()));
            if (correctTaxon == null) return null;
            resultMap.put(taxon, correctTaxon);
        }
        return resultMap;
    }

    // Replaces characters that wrapped programs may alter in names with underscores
    private static String sanitizeTaxonName(String name) {
        // Space, hyphen, parentheses, colon, comma, semicolon, square brackets, apostrophe,
        // newline and tab each become an underscore. This is the same set given to the FASTA
        // exporter for tree builders in exportInputFile, so names written out can be matched back.
        for (char c : " -():,;[]'\n\t".toCharArray()) {
            name = name.replace(c, '_');
        }
        return name;
    }

    private static boolean sameTaxa(Set<Taxon> firstTaxa, Set<Taxon> secondTaxa) {
        // Relies on Taxon equality, so it holds only after renaming has made the names identical.
        return firstTaxa.equals(secondTaxa);
    }

    // True only for a strict ancestor, found by walking the parent chain of directory; equal or
    // null arguments give false. For example /a is an ancestor of /a/b/c. It compares File
    // objects, so callers pass canonical files.
    private static boolean isAncestorDirectory(File possibleAncestor, File directory) {
        if (possibleAncestor == null || directory == null || possibleAncestor.equals(directory)) {
            return false;
        }
        File current = directory.getParentFile();
        while (current != null) {
            if (current.equals(possibleAncestor)) {
                return true;
            }
            current = current.getParentFile();
        }
        return false;
    }

    private static void runExecution(WrapperPluginData pluginData, File tempDirectory, Execution execution, File pluginDirectory, File executableParentDirectory, List<String> exportDirectories, String[] commandAndArgs, ProcessOutputListener outputListener) throws DocumentOperationException {
        // The program runs in the temp directory, where the exported inputs are and where its
        // outputs are expected.
        execution.setWorkingDirectory(tempDirectory.getAbsolutePath());
        try {
            Map<String, String> environment = new HashMap<>();

            // Windows names the search-path variable "Path"; other platforms use "PATH". The
            // separator is ";" or ":" to match.
            String pathVarName = SystemUtilities.isWindows() ? "Path" : "PATH";
            String oldPath = System.getenv(pathVarName);

            String pathSeparator = SystemUtilities.isWindows() ? ";" : ":";
            File pluginDirectoryCanonical = pluginDirectory.getCanonicalFile();
            File executableParentCanonical = executableParentDirectory.getCanonicalFile();

            // The set keeps insertion order and drops duplicates. The plugin directory comes
            // first, then, when the executable sits below it, each directory from the executable's
            // parent up to but not including the plugin directory. For example plugin /p and
            // executable /p/bin/linux/tool add /p, /p/bin/linux and /p/bin.
            Set<File> additionalPathEntries = new LinkedHashSet<>();
            additionalPathEntries.add(pluginDirectoryCanonical);
            if (isAncestorDirectory(pluginDirectoryCanonical, executableParentCanonical)) {
                File current = executableParentCanonical;
                while (!current.equals(pluginDirectoryCanonical)) {
                    additionalPathEntries.add(current);
                    current = current.getParentFile();
                }
            }
            // Additional-file entries are resolved against the plugin directory, and only those
            // that exist as directories are added.
            for (String exportDirectory : exportDirectories) {
                File path = new File(pluginDirectoryCanonical, exportDirectory).getCanonicalFile();
                if (path.isDirectory()) {
                    additionalPathEntries.add(path);
                }
            }

            // New entries go after the inherited path, so directories already on the system path
            // are searched first.
            StringBuilder newPath = new StringBuilder(oldPath);
            for (File additionalPathEntry : additionalPathEntries) {
                if (newPath.length() > 0) newPath.append(pathSeparator);
                newPath.append(additionalPathEntry);
            }
            // Settings are skipped unless their platform list contains the current platform, and
            // [pluginPath] in the value becomes the plugin directory. A setting named path, in any
            // case, is appended to the search path instead of replacing it.
            for (WrapperPluginData.EnvironmentVariable environmentSetting : pluginData.getEnvironmentVariables()) {
                if (!environmentSetting.platforms.contains(Utils.getPlatform())) continue;
                String newEnvironmentValue = environmentSetting.value.replace("[pluginPath]", pluginDirectoryCanonical.getPath());
                if (environmentSetting.name.equalsIgnoreCase("path")) {
                    newPath.append(pathSeparator).append(newEnvironmentValue);
                } else {
                    environment.put(environmentSetting.name, newEnvironmentValue);
                }
            }
            environment.put(pathVarName, newPath.toString());

            int exitStatus = execution.execute(environment);

            // On a non-zero exit the message combines a short stderr summary, the full command
            // with its exit code, and the listener's failure text plus any platform hints.
            if (exitStatus != 0) {
                String errorSummary = extractErrorSummary(outputListener.getStderr().trim(), pluginData);
                String osInfo = outputListener.buildFailureMessage(pluginData.getName());
                String commandLineInfo = appendPlatformHints(errorSummary, osInfo);

                throw new DocumentOperationException(errorSummary + "Failed to run: " + StringUtilities.join(" ", Arrays.asList(commandAndArgs)) + ", exit code: " + exitStatus + "\n\n" +
                        commandLineInfo);
            }
        } catch (InterruptedException | IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    // Hints are searched for in the already-shortened summary, not the full stderr, so text
    // dropped by extractErrorSummary never adds a hint. Each matching pattern appends one
    // paragraph to the given text.
    private static String appendPlatformHints(String errorSummary, String commandLineInfo) {
        if(SystemUtilities.isMacBigSurOrLater() && errorSummary.contains("CommandLineTools") && errorSummary.contains("missing xcrun at")) {
            commandLineInfo += "\n\nThis is likely caused by an OS upgrade. Please install the CommandLineTools by opening your 'terminal' app and run the following:\n\n" +
                    "<i>&nbsp;&nbsp;xcode-select --install</i></code>";
        }
        if(errorSummary.contains("env: python: No such file or directory")) {
            commandLineInfo += "\n\nPlease install a supported version of python, or make sure that a supported version of `python` is on the system path.";
        }
        return commandLineInfo;
    }

    // Empty stderr gives "". A missing python3 on Linux gives install instructions. A single line
    // shorter than 200 characters is returned whole. Otherwise the text runs from the first
    // "error:", in any case, to the end of that line, or is "" if there is none. For example "warn
    // x\nError: bad file\nmore" gives "Error: bad file". Results end with a blank line so the
    // caller can concatenate them directly.
    private static String extractErrorSummary(String errorMessage, WrapperPluginData pluginData) {
        if(errorMessage.isEmpty()) return "";
        if(errorMessage.contains("python3: No such file or directory") && SystemUtilities.isLinux()) {
            return pluginData.getName() + " requires python3 to be installed. To do this, on the command line run:\n" +
                    "yum install epel-release\n" +
                    "yum install python36\n\n";
        } else if (!errorMessage.contains("\n") && errorMessage.length() < 200) {
            return errorMessage + "\n\n";
        } else {
            int errorIndex = errorMessage.toLowerCase().indexOf("error:");
            if (errorIndex < 0) return "";
            String error = errorMessage.substring(errorIndex);
            int newLine = error.indexOf("\n");
            if (newLine > 0) {
                error = error.substring(0, newLine);
            }
            return error + "\n\n";
        }
    }

    static List<AnnotatedPluginDocument> importResultDocuments(WrapperPluginData plugin, AnnotatedPluginDocument[] inputDocuments,
                                                               File tempDirectory, File resultName,
                                                               ProgressListener progressListener) throws DocumentOperationException {
        // In debug mode the user can inspect the temp directory before import, and cancel aborts
        // with Canceled.
        if (WrapperPluginManager.getDebugMode()) {
            if (!Dialogs.showOkCancelDialog("Finished running. About to import results from:\n" + tempDirectory, "Wrapper Plugin Debugging", null)) {
                throw new DocumentOperationException.Canceled();
            }
        }

        List<AnnotatedPluginDocument> result = new ArrayList<>();
        List<WrapperPluginData.OutputSpec> resultFiles = plugin.getOutputs();
        Set<String> exportedDocumentNames = new LinkedHashSet<>();

        // Importing files takes 80% and the optional metadata step 20%. The file share is divided
        // evenly among the declared outputs.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, new double[]{80.0, 20.0});
        CompositeProgressListener segmentProgress = new CompositeProgressListener(compositeProgress, resultFiles.size());
        LinkedHashMap<String, Long> resultFileToSize = new LinkedHashMap<>();
        for (WrapperPluginData.OutputSpec resultFile : resultFiles) {
            // The subtask begins before any skip, so progress still advances for outputs that are
            // skipped.
            segmentProgress.beginSubtask();
            // Outputs sharing a resultName act as alternatives. Once one of them has yielded
            // documents, later outputs with that name are not read.
            if (exportedDocumentNames.contains(resultFile.resultName)) continue;
            // A missing file is an error only when exactly one output is declared; with several,
            // missing files are skipped.
            boolean expectOutputFile = resultFiles.size() == 1;
            File file = new File(tempDirectory, resultFile.fileName);
            if (!FileUtilities.exists(file)) {
                if (expectOutputFile) {
                    throw new DocumentOperationException("Output file " + file.getAbsolutePath() + " did not exist.  Maybe the operation failed.");
                }
                continue;
            }
            // Sizes of existing files are kept only for the diagnostic message if nothing imports.
            resultFileToSize.put(resultFile.fileName, file.length());
            List<AnnotatedPluginDocument> importedResults = importResultFile(file, resultFile, resultName, segmentProgress);
            if (importedResults.isEmpty()) {
                // the result file contained no documents
                continue;
            }
            exportedDocumentNames.add(resultFile.resultName);
            // The name pattern is applied only when a file yields exactly one document and the
            // input documents are known.
            if (importedResults.size() == 1 && inputDocuments != null) {
                importedResults.get(0).setName(resolveNamePattern(inputDocuments, resultFile.resultName));
            }
            result.addAll(importedResults);
        }
        if (result.isEmpty()) {
            // A sequence annotator with a single output may legitimately produce nothing, so it
            // gets an empty list instead of an error.
            if (resultFiles.size() == 1 && plugin.getPluginType() == WrapperPluginData.PluginType.SequenceAnnotator) {
                // A sequence annotator may produce no result documents
                return Collections.emptyList();
            }
            // Two different errors: no output file existed at all, which lists the expected names,
            // or files existed but held no documents, which lists each found file with its size in
            // bytes.
            if(resultFileToSize.isEmpty()) {
                throw new DocumentOperationException("None of the output files exist. Maybe the operation failed. " +
                        "Expected to find one of " + StringUtilities.join(", ", Lists.transform(resultFiles, outputFile -> outputFile.fileName)) + " in " + tempDirectory);
            }
            List<String> foundFiles = resultFileToSize.entrySet().stream().map(resultFileToSizeEntry ->
                            resultFileToSizeEntry.getKey() + ": " + StringUtilities.commaFormat(resultFileToSizeEntry.getValue()) + " bytes")
                    .collect(Collectors.toList());
            throw new DocumentOperationException("The result file(s) produced by " + plugin.getName() + " created no result documents when imported. " + StringUtilities.join(";", foundFiles));
        }

        // An empty metadata file name means no metadata step. Otherwise the importer may return a
        // changed result list, which replaces the current one.
        String newNameFile = plugin.getMetaDataName();
        compositeProgress.beginNextSubtask();
        if (!newNameFile.isEmpty()) {
            result = SequenceMetadataImporter.importMetadata(result, new File(tempDirectory, newNameFile), compositeProgress);
        }
        return result;
    }

    private static String resolveNamePattern(AnnotatedPluginDocument[] inputDocuments, String namePattern) {
        // Every occurrence of [inputNames] is replaced; a pattern without it is returned
        // unchanged.
        return namePattern.replace("[inputNames]", describeInputNames(inputDocuments));
    }

    // One input gives its name and two give "A and B". Otherwise the count is followed by
    // "sequences" when every input is a sequence, else by "documents", for example "5 sequences".
    // An empty array gives "0 sequences" because the flag starts true.
    private static String describeInputNames(AnnotatedPluginDocument[] inputDocuments) {
        if (inputDocuments.length == 1) {
            return inputDocuments[0].getName();
        } else if (inputDocuments.length == 2) {
            return inputDocuments[0].getName() + " and " + inputDocuments[1].getName();
        }

        boolean areAllDocumentsSequences = true;
        for (AnnotatedPluginDocument document : inputDocuments) {
            if (!SequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
                areAllDocumentsSequences = false;
            }
        }
        return String.valueOf(inputDocuments.length) + (areAllDocumentsSequences ? " sequences" : " documents");
    }

    static List<AnnotatedPluginDocument> importResultFile(File file, WrapperPluginData.OutputSpec formatId, File exportedAlignment,
                                                          ProgressListener progressListener) throws DocumentOperationException {
        try {
            List<AnnotatedPluginDocument> importedResults;
            // "autoDetect" lets the generic importer choose the format. Any other value names a
            // specific importer, and a missing importer is an error.
            if ("autoDetect".equals(formatId.format)) {
                importedResults = PluginUtilities.importDocuments(file, progressListener);
            } else {
                Element importOptions = null;
                // Importer options are parsed only when present and non-empty. XML that fails to
                // parse leaves them null, so the importer uses its defaults.
                if (formatId.importerOptions != null && !formatId.importerOptions.isEmpty()) {
                    try {
                        importOptions = StringUtilities.parseElement(formatId.importerOptions);
                    } catch (JDOMException ignored) { // invalid import options are ignored
                    }
                }
                DocumentFileImporter importer = PluginUtilities.getDocumentFileImporter(formatId.format);
                if(importer == null) {
                    throw new DocumentOperationException("Can't find importer '" + formatId.format + "'. Is the required plugin installed?");
                }
                List<File> filesToImport = new ArrayList<>();
                filesToImport.add(file);
                // When a second file is given, it is imported together with the output so the
                // importer can combine them.
                if (exportedAlignment != null) {
                    filesToImport.add(exportedAlignment);
                }
                try {
                    importedResults = ImportUtilitiesImplementation.importDocuments(filesToImport, importer, importOptions,
                            ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases, progressListener, true);
                } catch (UnsupportedOperationException e) {
                    importedResults = new ArrayList<>();
                    CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, filesToImport.size());
                    for (File fileToImport : filesToImport) {
                        compositeProgress.beginSubtask();
                        importedResults.addAll(ImportUtilitiesImplementation.importDocuments(Collections.singletonList(fileToImport),
                                importer, importOptions, ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases, compositeProgress, true));
                    }
                }
            }
            // Cancel is checked once all imports finish, so partial results are discarded.
            if (progressListener.isCanceled()) throw new DocumentOperationException.Canceled();
            return importedResults;
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        } catch (DocumentImportException e) {
            throw new DocumentOperationException("Could not import " + file + ": " + e.getMessage(), e);
        }
    }

    static File createTempDirectory() throws DocumentOperationException {
        try {
            return FileUtilities.createTempDir(true);
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    // Returns bare file names in export order. An exporter is required. With separate files
    // enabled and a first input that is not an alignment, every sequence from all inputs gets its
    // own file, for example input1.fasta, input2.fasta and input3.fasta for three sequences.
    // Otherwise all inputs go into one "input" file.
    private static List<String> exportInputs(WrapperPluginData plugin, File tempDirectory, ProgressListener progressListener, AnnotatedPluginDocument[] inputDocuments, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        List<String> result = new ArrayList<>();
        DocumentFileExporter inputExporter = plugin.getDocumentFileExporter();
        if(inputExporter == null) {
            throw new DocumentOperationException("Can't find exporter '" + plugin.getFormat() + "'. Is the required plugin installed?");
        }
        // Only the first document is tested for being an alignment.
        if (plugin.isSeparateFileForEachInput() && inputDocuments.length > 0 && !inputDocuments[0].isPluginDocumentInstanceOf(SequenceAlignmentDocument.class)) {
            List<SequenceDocument> sequences = SequenceUtilities.getSequences(inputDocuments, alphabet, ProgressListener.EMPTY);
            int n = 1;
            for (SequenceDocument sequence : sequences) {
                String baseName = "input" + n;
                n++;
                result.add(exportInputFile(plugin, tempDirectory, baseName, progressListener, new AnnotatedPluginDocument[]{DocumentUtilities.createAnnotatedPluginDocument(sequence)}, inputExporter));
            }
        } else {
            result.add(exportInputFile(plugin, tempDirectory, DEFAULT_INPUT_NAME, progressListener, inputDocuments, inputExporter));
        }
        return result;
    }

    // Base name of the single export file; it is package-visible so other code can refer to the
    // same name.
    static final String DEFAULT_INPUT_NAME = "input";

    private static String exportInputFile(WrapperPluginData plugin, File tempDirectory, String baseName, ProgressListener progressListener,
                                          AnnotatedPluginDocument[] inputDocuments, DocumentFileExporter inputExporter) throws DocumentOperationException {
        // The extension gets a leading dot if it lacks one; an empty extension leaves the file
        // with no extension.
        String extension = inputExporter.getDefaultExtension();
        if (!extension.isEmpty()) {
            if (!extension.startsWith(".")) {
                extension = "." + extension;
            }
        }
        File file = new File(tempDirectory, baseName+extension);
        try {
            Options exporterOptions = plugin.getExporterOptions();
            // Tree builders exporting FASTA replace the same characters that sanitizeTaxonName
            // replaces, so taxa in the returned tree can be matched back to the alignment.
            if (plugin.getPluginType().equals(WrapperPluginData.PluginType.TreeBuilder) && plugin.getFormat().equals("fasta")) {
                exporterOptions.setStringValue("replaceCharsInNameWithUnderscore", " -():,;[]'\n\t");
            }
            Options exportOptions = inputExporter.getOptions(inputDocuments);
            if (exportOptions != null && exporterOptions != null) {
                // The plugin's stored exporter settings are copied onto the exporter's fresh
                // options through an XML round trip; the element name is arbitrary. The copy is
                // skipped if either side is null.
                exportOptions.valuesFromXML(exporterOptions.valuesToXML("rootElementName"));
            }
            inputExporter.export(file, inputDocuments, progressListener, exportOptions);
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
        // Only the name is returned, which works because the program's working directory is this
        // same temp directory.
        return file.getName();
    }

    @Override
    public boolean canRunOnGeneiousServer() {
        // Server runs are allowed only when a non-empty bundled Linux executable is configured.
        String linuxExecutable = pluginData.getBundledExecutables().get(Utils.Platform.Linux);
        return linuxExecutable != null && !linuxExecutable.isEmpty();
    }

    // An AlignmentOperation adapter that lets InternalAlignmentOperation drive the external
    // program. It shares the outer call's temp directory, output listener, options and
    // command-line holder. getTabPosition, supportsAlphabet and isProOnly throw
    // UnsupportedOperationException.
    private static class WrapperAlignmentOperation extends AlignmentOperation {
        private final WrapperPluginData wrapperData;
        private final String operationName;
        /**
         * The original inputs, used only to resolve the output name pattern on import.
         */
        private final AnnotatedPluginDocument[] inputDocuments;
        private final File workingDirectory;
        private ProcessOutputListener outputListener;
        private final WrapperPluginData.WrapperPluginOptions options;
        private AtomicReference<String> commandLineReference;

        WrapperAlignmentOperation(WrapperPluginData wrapperData, String operationName, AnnotatedPluginDocument[] inputDocuments, File workingDirectory,
                                  ProcessOutputListener outputListener, WrapperPluginData.WrapperPluginOptions options, AtomicReference<String> commandLineReference) {
            this.wrapperData = wrapperData;
            this.operationName = operationName;
            this.inputDocuments = inputDocuments;
            this.workingDirectory = workingDirectory;
            this.outputListener = outputListener;
            this.options = options;
            this.commandLineReference = commandLineReference;
        }

        @Override
        public String getName() {
            return operationName;
        }

        @Override
        public double getTabPosition() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean supportsAlphabet(SequenceDocument.Alphabet sequenceAlphabet) {
            throw new UnsupportedOperationException();
        }

        /**
         * True if any option, searched recursively through child options, currently holds a value
         * whose label contains "preserve", "sequence" and "order" in any case, for example a
         * choice labelled "Preserve sequence order". Null options give false.
         */
        @Override
        public boolean preserveSequenceOrder(Options options) {
            if(options == null) return false;
            for (Options.Option option : options.getOptions()) {
                Object value = option.getValue();
                if(value instanceof Options.OptionValue) {
                    String optionName = ((Options.OptionValue)value).getLabel().toLowerCase();
                    if (optionName.contains("preserve") && optionName.contains("sequence") && optionName.contains("order")) {
                        return true;
                    }
                }
            }
            for (Options childOption : options.getChildOptions().values()) {
                if(preserveSequenceOrder(childOption)) return true;
            }
            return false;
        }

        @Override
        public List<CharSequence> align(SequenceDocument.Alphabet alphabet, List<CharSequence> unalignedSequences, Options alignmentOptions,
                                        ProgressListener progressListener) throws DocumentOperationException {
            List<SequenceDocument> unalignedSequenceDocuments = new ArrayList<>();
            // Sequences are named seq0, seq1 and so on by position, and wrapped as nucleotide or
            // amino-acid documents depending on the alphabet.
            for (int i = 0, unalignedSequencesSize = unalignedSequences.size(); i < unalignedSequencesSize; i++) {
                CharSequence unalignedSequence = unalignedSequences.get(i);
                String sequenceName = "seq" + i;
                unalignedSequenceDocuments.add(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? new DefaultNucleotideSequence(sequenceName, unalignedSequence) : new DefaultAminoAcidSequence(sequenceName, unalignedSequence));
            }
            AnnotatedPluginDocument sequenceListDocument = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forBothSequenceTypes(unalignedSequenceDocuments, ProgressListener.EMPTY));
            // Running takes 90% of this call's progress and import 10%, and runWrapperCommand
            // splits its share again.
            CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, new double[]{0.9, 0.1});

            WrapperOperation.runWrapperCommand(wrapperData, new AnnotatedPluginDocument[]{sequenceListDocument}, workingDirectory, compositeProgress, alphabet, outputListener, options, commandLineReference);
            compositeProgress.beginNextSubtask();
            // A null result file means only the declared outputs are imported, and the outer
            // inputs supply names for the pattern.
            List<AnnotatedPluginDocument> importedResults = WrapperOperation.importResultDocuments(wrapperData, inputDocuments, workingDirectory, null, compositeProgress);

            return toAlignedSequences(importedResults);
        }

        /**
         * Exactly one imported document is required, and it must be an alignment. The returned
         * list is a lazy view of its sequences' characters in the result's own order, not
         * reordered by the seq names.
         */
        private List<CharSequence> toAlignedSequences(List<AnnotatedPluginDocument> importedResults) throws DocumentOperationException {
            if (importedResults.size() != 1) {
                throw new DocumentOperationException("More than one result document!");
            }
            AnnotatedPluginDocument result = importedResults.get(0);
            if (!DocumentType.isAlignment(result)) {
                throw new DocumentOperationException("Result document is not an alignment!");
            }
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) result.getDocument();
            return Lists.transform(alignment.getSequences(), SequenceDocument::getCharSequence);
        }

        @Override
        public String getSupportedCharacters(SequenceDocument.Alphabet alphabet) {
            if (SequenceDocument.Alphabet.NUCLEOTIDE == alphabet) {
                return "ACGTMRWSYKVHDBN-";
            } else {
                return "ABCDEFGHIKLMNPQRSTVWXYZ-";
            }
        }

        @Override
        public boolean isProOnly() {
            throw new UnsupportedOperationException();
        }
    }

}
