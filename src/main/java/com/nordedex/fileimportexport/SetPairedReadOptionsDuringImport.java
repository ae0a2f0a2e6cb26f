package com.nordedex.fileimportexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Options an importer of sequencing reads adds to its options: how the reads are paired. Mates either follow each
 * other in each file (interlaced; applied to each imported list of reads) or are in pairs of files (the lists
 * imported from two files are joined by the paired reads operation, which takes these options). They start
 * unavailable; the file importer makes them available when it can pair reads.
 */
public class SetPairedReadOptionsDuringImport extends Options {
    private static final OptionValue INTERLACED = new OptionValue("interlaced", "Interlaced (mates follow each other in each file)");
    private static final OptionValue ACROSS_FILES = new OptionValue("acrossFiles", "Pairs of files (mates are in two files)");

    private final ComboBoxOption<OptionValue> pairing;
    private final IntegerOption expectedDistance;

    public SetPairedReadOptionsDuringImport() {
        super(SetPairedReadOptionsDuringImport.class);
        List<OptionValue> pairings = Arrays.asList(INTERLACED, ACROSS_FILES);
        pairing = addComboBoxOption("pairing", "Paired reads:", pairings, INTERLACED);
        expectedDistance = addIntegerOption("expectedDistance", "Expected distance (insert size):", 500, 1, Integer.MAX_VALUE);
        setUnavailable(true);
    }

    /**
     * @param unavailable true to disable the options (reads are not paired)
     */
    public void setUnavailable(boolean unavailable) {
        setEnabled(!unavailable);
    }

    /**
     * @return true if the mates are in pairs of files
     */
    public boolean isPairedAcrossFiles() {
        return ACROSS_FILES.getName().equals(pairing.getValue().getName());
    }

    /**
     * @return true if the pairing is applied to each imported document on its own ({@link #applyTo}): the mates
     * follow each other in each file
     */
    public boolean isAppliedPerDocument() {
        return !isPairedAcrossFiles();
    }

    /**
     * Pairs the reads of an imported list of interlaced reads: each read with the one that follows it. Documents
     * that aren't lists of reads are left as they are.
     */
    public void applyTo(AnnotatedPluginDocument document) {
        PluginDocument pluginDocument = document.getDocumentOrCrash();
        if (!(pluginDocument instanceof DefaultSequenceListDocument)) {
            return;
        }
        DefaultSequenceListDocument reads = (DefaultSequenceListDocument) pluginDocument;
        int count = reads.getNucleotideSequences().size();
        for (int i = 0; i + 1 < count; i += 2) {
            reads.setMates(i, i + 1, expectedDistance.getValue());
        }
        document.saveDocument(AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PromptUser, ProgressListener.EMPTY);
    }
}
