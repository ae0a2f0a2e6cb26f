package com.nordedex.core.documents;

import com.nordedex.core.task.TaskStatusHandler;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.utilities.Logs;

import jebl.evolution.align.SmithWatermanLinearSpaceAffine;
import jebl.evolution.align.scores.Blosum62;
import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;

import java.util.Collections;
import java.util.List;

/**
 * Gives the sequences of a document list, in the background, the E-value of their best local alignment
 * (Smith-Waterman, with BLAST's default scores) with the sequence of a {@link SearchQuery.SimilarityQuery}, as an
 * extra value of the list. One calculation runs at a time.
 */
public class SimilaritySearch {
    /** blastn's default scores and the Karlin-Altschul parameters for them */
    private static final float NUCLEOTIDE_MATCH = 2, NUCLEOTIDE_MISMATCH = -3, NUCLEOTIDE_GAP_OPEN = 5, NUCLEOTIDE_GAP_EXTEND = 2;
    /**
     * Karlin-Altschul parameters that belong to the scores above; changing the scores without them
     * gives wrong E-values.
     */
    private static final double NUCLEOTIDE_LAMBDA = 0.625, NUCLEOTIDE_K = 0.41;
    /** blastp's default scores (BLOSUM62) and the Karlin-Altschul parameters for them */
    private static final float PROTEIN_GAP_OPEN = 11, PROTEIN_GAP_EXTEND = 1;
    private static final double PROTEIN_LAMBDA = 0.267, PROTEIN_K = 0.041;

    /**
     * Guarded by this.
     */
    private Calculation current;

    /**
     * Starts calculating; a calculation still running is cancelled.
     *
     * @param fieldCode the code of the field the values are given under
     * @param status    shows the progress and is told how the calculation ends
     */
    public synchronized void calculateSimilarity(SearchQuery.SimilarityQuery query, DocumentCollection documents, String fieldCode, TaskStatusHandler status) {
        // The lock is reentrant, so cancel can run here; at most one calculation is current.
        cancel();
        current = new Calculation(query, documents, fieldCode, status);
        Thread thread = new Thread(current, "Calculate similarity");
        // Daemon, so a long calculation does not keep the program from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stops the calculation running, if any, and tells its status so.
     */
    public void cancel() {
        // The lock covers only the swap; the status is cancelled outside it.
        Calculation calculation;
        synchronized (this) {
            calculation = current;
            current = null;
        }
        // A calculation that already succeeded or failed does not have its status cancelled.
        if (calculation != null && !calculation.finished) {
            calculation.canceled = true;
            calculation.status.cancel();
        }
    }

    /**
     * Stops the calculation running, if any, and removes the values given so far by the last calculation.
     */
    public void reset() {
        Calculation calculation;
        synchronized (this) {
            calculation = current;
            current = null;
        }
        if (calculation == null) {
            return;
        }
        synchronized (calculation) {
            // Taking the calculation's lock waits out any value being written in run, so nothing
            // written later overwrites the clearing below.
            calculation.canceled = true;
        }
        if (!calculation.finished) {
            calculation.status.cancel();
        }
        // Every document is set to null, including those that never got a value.
        for (AnnotatedPluginDocument document : DocumentCollection.Copies.copyOf(calculation.documents)) {
            calculation.documents.setProperties(document, Collections.<String, Object>singletonMap(calculation.fieldCode, null));
        }
    }

    private static final class Calculation implements Runnable {
        private final SearchQuery.SimilarityQuery query;
        private final DocumentCollection documents;
        private final String fieldCode;
        private final TaskStatusHandler status;
        private volatile boolean canceled = false;
        private volatile boolean finished = false;

        Calculation(SearchQuery.SimilarityQuery query, DocumentCollection documents, String fieldCode, TaskStatusHandler status) {
            this.query = query;
            this.documents = documents;
            this.fieldCode = fieldCode;
            this.status = status;
        }

        @Override
        public void run() {
            try {
                // A snapshot, so changes to the collection do not disturb the loop.
                List<AnnotatedPluginDocument> toCompare = DocumentCollection.Copies.copyOf(documents);
                // The first query value is the query sequence.
                String querySequence = (String) query.getValues()[0];
                boolean protein = query.getAlphabet() == SequenceDocument.Alphabet.PROTEIN;
                Scores scores = protein ? new Blosum62() : new NucleotideScores(NUCLEOTIDE_MATCH, NUCLEOTIDE_MISMATCH);
                SmithWatermanLinearSpaceAffine aligner = protein ? new SmithWatermanLinearSpaceAffine(scores, PROTEIN_GAP_OPEN, PROTEIN_GAP_EXTEND)
                        : new SmithWatermanLinearSpaceAffine(scores, NUCLEOTIDE_GAP_OPEN, NUCLEOTIDE_GAP_EXTEND);
                for (int i = 0; i < toCompare.size(); i++) {
                    // Checked once per document; an alignment already running finishes first.
                    if (canceled) {
                        return;
                    }
                    AnnotatedPluginDocument document = toCompare.get(i);
                    // The alignment uses the aliased document, but the value goes on the listed
                    // document.
                    AnnotatedPluginDocument sequenceDocument = AliasDocument.followAlias(document);
                    if (!query.matches(sequenceDocument)) {
                        continue;
                    }
                    PluginDocument loaded = sequenceDocument.getDocumentOrNull();
                    // Documents that are not loaded or not sequences get no value.
                    if (!(loaded instanceof SequenceDocument)) {
                        continue;
                    }
                    status.showBusyMessage("Calculating similarity (" + (i + 1) + " of " + toCompare.size() + ")");
                    // Gaps are removed before aligning.
                    String sequence = ((SequenceDocument) loaded).getSequenceString().replace("-", "");
                    // Both sequences are upper-cased so letter case does not change the score.
                    aligner.doAlignment(querySequence.toUpperCase(), sequence.toUpperCase());
                    double lambda = protein ? PROTEIN_LAMBDA : NUCLEOTIDE_LAMBDA;
                    double k = protein ? PROTEIN_K : NUCLEOTIDE_K;
                    // E = K·m·n·e^(−λS). Nucleotide, query 100, sequence 1000, score 40:
                    // 0.41·100·1000·e^(−25) ≈ 5.7e-7.
                    double eValue = k * querySequence.length() * sequence.length() * Math.exp(-lambda * aligner.getScore());
                    // Synchronized with reset, so no value lands after reset has cancelled.
                    synchronized (this) {
                        if (canceled) {
                            return;
                        }
                        documents.setProperties(document, Collections.<String, Object>singletonMap(fieldCode, new EValue(eValue)));
                    }
                }
                // A cancelled run is neither marked finished nor reported.
                if (!canceled) {
                    finished = true;
                    status.succeed("");
                }
            } catch (RuntimeException e) {
                Logs.warning("Calculating similarity failed: " + e);
                if (!canceled) {
                    finished = true;
                    status.fail("Calculating similarity failed: " + e.getMessage());
                }
            }
        }
    }
}
