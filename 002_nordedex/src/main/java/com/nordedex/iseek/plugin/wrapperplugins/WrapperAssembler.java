/*
 * Runs an external command-line tool as an assembler or read mapper, driven by the settings in a
 * WrapperPluginData. Each assembly writes the reads, and for read mappers also the reference
 * sequences, as files into a fresh temporary directory. It then runs the tool there through
 * WrapperOperation, imports the documents the tool produced and hands them to the callback as
 * contigs, consensus sequences, unused reads or plain documents. Whether the plugin type is
 * ReadMapper decides the reference support, the kind of contig output, unused-read support and how
 * each result is treated. It ends by adding a report with the command line, an optional read-count
 * note and, optionally, the tool's output.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;
import jebl.util.SafePrintWriter;

public class WrapperAssembler extends Assembler {
    /**
     * Shared configuration that supplies the id, name, menu position, options and command; every
     * behaviour switch in this class reads from it.
     */
    final WrapperPluginData pluginData;

    public WrapperAssembler(WrapperPluginData pluginData) {
        this.pluginData = pluginData;
    }


    @Override
    public String getUniqueId() {
        return pluginData.getIdentifier();
    }

    public String getName() {
        return pluginData.getName();
    }

    public double getMenuPosition() {
        return pluginData.getMenuPosition();
    }

    /**
     * Options are built from the plugin data for the nucleotide alphabet and receive the input's
     * properties before being returned; assemble later casts its options back to
     * WrapperPluginOptions, so options of any other class would fail there.
     */
    public Options getOptions(OperationLocationOptions locationOptions, AssemblerInput.Properties inputProperties) throws DocumentOperationException {
        WrapperPluginData.WrapperPluginOptions options = pluginData.buildOptions(SequenceDocument.Alphabet.NUCLEOTIDE, null);
        options.setProperties(inputProperties);
        return options;
    }

    /**
     * Read mappers accept any number of reference sequences; all other plugin types take none.
     */
    @Override
    public ReferenceSequenceSupport getReferenceSequenceSupport() {
        return isReadMapper() ? ReferenceSequenceSupport.MultipleReferenceSequences : ReferenceSequenceSupport.NoReferenceSequence;
    }

    /**
     * Read mappers return contig alignments, while de novo types return only consensus sequences,
     * which matches how assemble treats each imported result.
     */
    public ContigOutputSupport getContigOutputSupport() {
        return isReadMapper() ? ContigOutputSupport.ContigsOnly : ContigOutputSupport.ConsensusOnly;
    }

    public boolean providesUnusedReads() {
        return isReadMapper();
    }

    private boolean isReadMapper() {
        return pluginData.getPluginType() == WrapperPluginData.PluginType.ReadMapper;
    }


    /**
     * The steps run in a fixed order inside one temporary directory: input files and the reference
     * file are written before the command runs, and results are imported only after it finishes.
     * If the tool leaves no documents, the method returns without adding a report. Any IOException
     * is rethrown as a DocumentOperationException.
     */
    public void assemble(Options assemblyOptions, AssemblerInput assemblyInput, ProgressListener progressListener, final Callback callback) throws DocumentOperationException {
        WrapperPluginData.WrapperPluginOptions options = (WrapperPluginData.WrapperPluginOptions)assemblyOptions;
        try {
            File tempDirectory = WrapperOperation.createTempDirectory();
            ProcessOutputListener outputListener = pluginData.createRunner(progressListener, tempDirectory);
            CompositeProgressListener progress = new CompositeProgressListener(progressListener, 5);

            progress.beginSubtask("Creating Input Files");
            List<File> inputFiles = createInputFiles(assemblyInput, tempDirectory, progress);
            // The file is always named refSeq.fasta in the temp directory; only read mappers write
            // it, but its name is passed to the command in every case.
            File referenceFile = new File(tempDirectory, "refSeq.fasta");
            progress.beginSubtask("Creating Input Files");
            // The returned map links each reference name as written to the file (non-word
            // characters replaced) to its index in the input, and is used below to tie contigs
            // back to the original references.
            Map<String, Integer> referenceFileAllNames = createReferenceFile(referenceFile, assemblyInput, progress);
            List<String> inputFileNames = new ArrayList<String>();
            for (File inputFile : inputFiles) {
                inputFileNames.add(inputFile.getName());
            }



            // Holds the command text, which is read after the run when the report is built.
            final AtomicReference<String> commandLine = new AtomicReference<String>();
            progress.beginSubtask("Running " + pluginData.getName());
            WrapperOperation.executeCommand(pluginData, referenceFile.getName(), inputFileNames, tempDirectory, progress, SequenceDocument.Alphabet.NUCLEOTIDE, outputListener, options, commandLine);
            progress.beginSubtask("Importing Results");
            List<AnnotatedPluginDocument> documents = WrapperOperation.importResultDocuments(pluginData, null, tempDirectory, referenceFile, progress);

            if(documents.isEmpty()) {
                return;
            }

            progress.beginSubtask("Saving Results");
            CompositeProgressListener subProgress = new CompositeProgressListener(progress, documents.size());
            // The input and output read totals are compared at the end, but only for read mappers.
            long inputReads = assemblyInput.getNumberOfReadSequences();
            long outputReads = 0;
            for (AnnotatedPluginDocument document : documents) {
                subProgress.beginSubtask();
                // A sequence list holds either the reads the mapper left unused, which count
                // toward the output total, or, for de novo tools, consensus sequences that are
                // each added as a separate contig.
                if(SequenceListDocument.class.isAssignableFrom(document.getDocumentClass())) {
                    SequenceListDocument sequenceListDocument = (SequenceListDocument)document.getDocument();
                    if(isReadMapper()) {                            
                        callback.addUnusedReads(sequenceListDocument, subProgress);
                        outputReads = outputReads + sequenceListDocument.getNucleotideSequences().size();
                    }
                    else {
                        for (NucleotideSequenceDocument contig : sequenceListDocument.getNucleotideSequences()) {
                            callback.addContigDocument(null, contig, false, ProgressListener.EMPTY);
                        }
                    }
                }
                else if(SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass())) {
                    if(isReadMapper()) {
                        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)document.getDocument();
                        // The tool names the reference row by its sanitized name, and looking that
                        // name up gives the input index, so the contig points at the user's
                        // reference document. Example: input reference "chr 1" is written as
                        // "chr_1" at index 0, so a contig whose reference row is "chr_1" is linked
                        // to reference 0.
                        int referenceSequenceIndex = alignment.getContigReferenceSequenceIndex();
                        if(referenceSequenceIndex < 0) {
                            throw new DocumentOperationException(getName() + " created a contig without a reference sequence. Name=" + document.getName());
                        }
                        String referenceSequenceName = alignment.getSequence(referenceSequenceIndex).getName();
                        Integer referenceIndex = referenceFileAllNames.get(referenceSequenceName);
                        if(referenceIndex == null) {
                            throw new DocumentOperationException("Can't find reference sequence name '" + referenceSequenceName + "' in input name list: '" +
                                                               StringUtilities.join(", ", referenceFileAllNames.keySet()) + "'");
                        }
                        alignment.setReferencedSequence(referenceSequenceIndex, assemblyInput.getReferenceSequenceReference(referenceIndex));
                        callback.addContigDocument(alignment, null, false, subProgress);
                        // One row is subtracted for the reference itself, so a contig with 101
                        // rows counts as 100 reads.
                        outputReads = outputReads + alignment.getNumberOfSequences() - 1;
                    }
                    else {
                        throw new IllegalStateException(
                                "De novo assembler wrapper plugins which produce contigs are not yet supported. Only assemblers which produce consensus sequences are currently supported");
                    }
                }
                else if(!isReadMapper() && NucleotideSequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
                    callback.addContigDocument(null, (NucleotideSequenceDocument)document.getDocument(), true, ProgressListener.EMPTY);
                }
                else {
                    callback.addDocument(document, subProgress);
                }
            }
            String additionalMessage = "";
            if(isReadMapper()) {
                // Example: 1,000 input reads that come back as 1,200 mapped plus unused reads add
                // the note; equal counts add nothing.
                if(outputReads != inputReads) {
                    additionalMessage = additionalMessage + "<br>Note: " + getName() + " produced " + StringUtilities.commaFormat(outputReads) + " output reads from " + StringUtilities.commaFormat(inputReads) +
                            " input reads. This may be due to " + getName() + " either mapping reads to multiple locations, or splitting long reads and mapping those split reads to different regions " +
                            "of the reference sequence(s).<br>";
                }
            }
            additionalMessage += "<br>Command Line:<br><font color=gray>" + commandLine.get() + "</font>";
            // Stderr comes first and is separated from stdout by a blank line only when it is
            // non-empty; the combined text is HTML-escaped because the report is HTML.
            if (pluginData.isSaveStandardOut()) {
                String stderr = outputListener.getStderr();
                if (!stderr.isEmpty()) {
                    stderr += "\n\n";
                }

                String stdoutText = "<font color=gray>" + StringUtilities.escapeHtmlCharacters(stderr + outputListener.getStdout()) + "</font>";
                additionalMessage += "<br><br>Output:<br>" + stdoutText;
            }
            callback.addAssemblyReportText(additionalMessage);
        }
        catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Returns the written files, whose names rather than paths are passed on the command line.
     * Combined mode merges every library into one set with the prefix "input"; otherwise library i
     * gets the prefix "input_i_", so files from different libraries don't share a prefix. Progress
     * is split into two steps, or into one step per library.
     */
    private List<File> createInputFiles(AssemblerInput assemblerInput, File tempDirectory, ProgressListener progress) throws DocumentOperationException {
        List<File> files = new ArrayList<File>();
        if(pluginData.isCombineAllInputReads()) {
            CompositeProgressListener subProgress = new CompositeProgressListener(progress, 2);
            AssemblerInput.Library input = assemblerInput.getMergedLibraries(subProgress);
            subProgress.beginNextSubtask();
            files.addAll(input.asFastqOrFastaFiles(new File(tempDirectory, "input"), false, true, pluginData.isReplaceSpacesWithUnderscores(), subProgress));
        }
        else {
            List<AssemblerInput.Library> libraries = assemblerInput.getLibraries();
            CompositeProgressListener subProgress = new CompositeProgressListener(progress, libraries.size());
            for(int i = 0; i < libraries.size(); i++) {
                subProgress.beginSubtask();
                files.addAll(libraries.get(i).asFastqOrFastaFiles(new File(tempDirectory, "input_" + i + "_"), false, false, pluginData.isReplaceSpacesWithUnderscores(), subProgress));
            }
        }
        return files;
    }

    /**
     * The first parameter receives the reference FASTA file itself. For read mappers, each
     * reference is written as a FASTA record, and non-word characters in its name become
     * underscores, so "chr 1.a" becomes "chr_1_a". Two names that become equal, such as "a b" and
     * "a-b", throw an exception instead of being merged. Other plugin types write nothing and get
     * an empty map. Insertion order is kept, so the lookup error in assemble lists names in input
     * order.
     */
    private Map<String, Integer> createReferenceFile(File tempDirectory, AssemblerInput assemblerInput, ProgressListener progress) throws DocumentOperationException, IOException {
        Map<String, Integer> allNames = new LinkedHashMap<String, Integer>();
        if(isReadMapper()) {
            try (SafePrintWriter printer = new SafePrintWriter(new BufferedOutputStream(new FileOutputStream(tempDirectory)))) {
                CompositeProgressListener subProgress = new CompositeProgressListener(progress, assemblerInput.getNumberOfReferenceSequences());
                for (int i = 0; i < assemblerInput.getNumberOfReferenceSequences(); i++) {
                    subProgress.beginSubtask();
                    NucleotideSequenceDocument referenceSequence = assemblerInput.getReferenceSequence(i, subProgress);
                    //replace all non-word characters with _
                    String replacedName = referenceSequence.getName().replaceAll("\\W", "_");
                    if (allNames.containsKey(replacedName)) {
                        throw new DocumentOperationException("Duplicate reference sequences with name '" + replacedName + "'");
                    }
                    allNames.put(replacedName, i);
                    printer.println(">" + replacedName);
                    printer.println(referenceSequence.getCharSequence());
                }
            }
        }
        return allNames;
    }
}
