package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Adds annotations (and tracks, fields, notes...) to sequences, offered in the Annotate &amp; Predict menu. A
 * generator either implements {@link #generate} or supplies a {@link SingleSequenceResultGenerator}.
 */
public abstract class SequenceAnnotationGenerator {

    public abstract GeneiousActionOptions getActionOptions();

    public abstract String getHelp();

    /**
     * @return the selections of documents the generator works on
     */
    public abstract DocumentSelectionSignature[] getSelectionSignatures();

    /**
     * @return an identifier that stays the same between runs; by default the class name
     */
    public String getUniqueId() {
        return getClass().getName();
    }

    /**
     * @param documents the documents to generate for
     * @param selection the selected residues, or null
     * @return options for generating, or null for none
     */
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selection) throws DocumentOperationException {
        return null;
    }

    /**
     * Same as {@link #getOptions(AnnotatedPluginDocument[], SelectionRange)}.
     */
    public Options getOptions(SelectionRange selection, AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        return getOptions(documents, selection);
    }

    /**
     * Same as {@link #getOptions(AnnotatedPluginDocument[], SelectionRange)}.
     */
    public Options getOptions(SelectionRange selection, List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        return getOptions(documents.toArray(new AnnotatedPluginDocument[0]), selection);
    }

    /**
     * @return the options when no documents are known, as for documents of no kind
     */
    public Options getGeneralOptions() throws DocumentOperationException {
        return getOptions(new AnnotatedPluginDocument[0], null);
    }

    /**
     * @return a generator of results one sequence at a time, or null if this generator works on whole documents
     */
    public SingleSequenceResultGenerator getSingleSequenceGenerator(Options options) {
        return null;
    }

    /**
     * @return true if the results for each alignment depend on all the alignments given together
     */
    public boolean resultsDependOnAllInputAlignments() {
        return false;
    }

    /**
     * Generates results for the documents: one result per sequence (for an alignment, one per sequence and one
     * for its consensus). By default uses the {@link #getSingleSequenceGenerator single sequence generator}.
     */
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] documents, SelectionRange selection,
                                                    ProgressListener progressListener, Options options) throws DocumentOperationException {
        SingleSequenceResultGenerator singleSequenceGenerator = getSingleSequenceGenerator(options);
        if (singleSequenceGenerator == null) {
            throw new UnsupportedOperationException(getUniqueId() + " implements neither generate nor getSingleSequenceGenerator");
        }
        List<SequenceDocument> sequences = new ArrayList<>();
        for (AnnotatedPluginDocument document : documents) {
            PluginDocument pluginDocument = document.getDocument();
            if (pluginDocument instanceof SequenceDocument) {
                sequences.add((SequenceDocument) pluginDocument);
            } else if (pluginDocument instanceof SequenceListDocument) {
                sequences.addAll(((SequenceListDocument) pluginDocument).getNucleotideSequences());
                sequences.addAll(((SequenceListDocument) pluginDocument).getAminoAcidSequences());
            } else if (pluginDocument instanceof SequenceAlignmentDocument) {
                sequences.addAll(((SequenceAlignmentDocument) pluginDocument).getSequences());
            }
        }
        List<AnnotationGeneratorResult> results = new ArrayList<>();
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, Math.max(1, sequences.size()));
        for (SequenceDocument sequence : sequences) {
            progress.beginSubtask();
            if (progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            results.add(singleSequenceGenerator.generate(sequence, selection, progress));
        }
        return results;
    }

    /**
     * Generates results for several alignments; by default for each alignment on its own.
     *
     * @return one result per alignment, in order
     */
    public List<AnnotationGeneratorResultOnAlignment> generateOnAlignments(AnnotatedPluginDocument[] alignments, ProgressListener progressListener,
                                                                        Options options) throws DocumentOperationException {
        List<AnnotationGeneratorResultOnAlignment> results = new ArrayList<>();
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, Math.max(1, alignments.length));
        for (AnnotatedPluginDocument alignment : alignments) {
            progress.beginSubtask();
            results.add(new AnnotationGeneratorResultOnAlignment(generate(new AnnotatedPluginDocument[]{alignment}, null, progress, options)));
        }
        return results;
    }

    /**
     * Generates a result for one sequence.
     */
    public interface SingleSequenceResultGenerator {
        AnnotationGeneratorResult generate(SequenceDocument sequence, SelectionRange selection, ProgressListener progressListener) throws DocumentOperationException;
    }

    /**
     * A selected block of residues: sequences and residues from minimum to maximum, both included, counted from
     * 0. Several blocks are chained through {@link #getNext()}.
     */
    public static final class SelectionRange {
        private final int sequenceMinimum;
        private final int sequenceMaximum;
        private final int residueMinimum;
        private final int residueMaximum;
        private final SelectionRange next;

        public SelectionRange(int sequenceMinimum, int sequenceMaximum, int residueMinimum, int residueMaximum) {
            this(sequenceMinimum, sequenceMaximum, residueMinimum, residueMaximum, null);
        }

        /**
         * @param next another selected block, or null
         */
        public SelectionRange(int sequenceMinimum, int sequenceMaximum, int residueMinimum, int residueMaximum, SelectionRange next) {
            this.sequenceMinimum = sequenceMinimum;
            this.sequenceMaximum = sequenceMaximum;
            this.residueMinimum = residueMinimum;
            this.residueMaximum = residueMaximum;
            this.next = next;
        }

        public int getSequenceMinimum() {
            return sequenceMinimum;
        }

        public int getSequenceMaximum() {
            return sequenceMaximum;
        }

        public int getResidueMinimum() {
            return residueMinimum;
        }

        public int getResidueMaximum() {
            return residueMaximum;
        }

        public SelectionRange getNext() {
            return next;
        }
    }

    /**
     * The results for one alignment: one per sequence, then one for the consensus.
     */
    public static final class AnnotationGeneratorResultOnAlignment {
        private final List<AnnotationGeneratorResult> results;

        public AnnotationGeneratorResultOnAlignment(List<AnnotationGeneratorResult> results) {
            this.results = results;
        }

        public List<AnnotationGeneratorResult> getResults() {
            return results;
        }
    }

    /**
     * Results for a document of several sequences where only one sequence has a result; the others are empty.
     */
    public static final class AnnotationGeneratorResultsOnSingleSequence extends AbstractList<AnnotationGeneratorResult> {
        private final int numberOfResults;
        private final int resultIndex;
        private final AnnotationGeneratorResult result;
        private final AnnotationGeneratorResult emptyResult = new AnnotationGeneratorResult();

        /**
         * @param numberOfResults how many results the document takes (its sequences, and the consensus for an alignment)
         * @param resultIndex     which of them has the result
         */
        public AnnotationGeneratorResultsOnSingleSequence(int numberOfResults, int resultIndex, AnnotationGeneratorResult result) {
            if (resultIndex < 0 || resultIndex >= numberOfResults) {
                throw new IllegalArgumentException("Result index " + resultIndex + " is outside 0-" + (numberOfResults - 1));
            }
            this.numberOfResults = numberOfResults;
            this.resultIndex = resultIndex;
            this.result = result;
        }

        public int getResultIndex() {
            return resultIndex;
        }

        @Override
        public AnnotationGeneratorResult get(int index) {
            if (index < 0 || index >= numberOfResults) {
                throw new IndexOutOfBoundsException(index + " of " + numberOfResults);
            }
            return index == resultIndex ? result : emptyResult;
        }

        @Override
        public int size() {
            return numberOfResults;
        }
    }

    /**
     * Replaces residues from minimum to maximum (excluded), counted from 0, with other residues.
     */
    public static final class ResidueAdjustment {
        private final int minimumIndex;
        private final int maximumIndexExclusive;
        private final CharSequence replacement;

        public ResidueAdjustment(int minimumIndex, int maximumIndexExclusive, CharSequence replacement) {
            if (minimumIndex < 0 || maximumIndexExclusive < minimumIndex) {
                throw new IllegalArgumentException("Invalid residue range " + minimumIndex + "-" + maximumIndexExclusive);
            }
            this.minimumIndex = minimumIndex;
            this.maximumIndexExclusive = maximumIndexExclusive;
            this.replacement = replacement;
        }
    }

    /**
     * The changes a generator makes to one sequence: annotations and tracks to add, annotations to remove,
     * residues to replace, fields and notes to set, whether to delete the sequence, and new documents made.
     */
    public static class AnnotationGeneratorResult {
        private final List<SequenceAnnotation> annotationsToAdd = new ArrayList<>();
        private final List<SequenceAnnotation> annotationsToRemove = new ArrayList<>();
        private final List<SequenceTrack> sequenceTracksToAdd = new ArrayList<>();
        private final List<ResidueAdjustment> residueAdjustments = new ArrayList<>();
        private final List<DocumentFieldAndValue> documentFieldsToSet = new ArrayList<>();
        private final List<DocumentNote> documentNotesToSet = new ArrayList<>();
        private final List<AnnotatedPluginDocument> generatedDocuments = new ArrayList<>();
        private boolean deleteSequence = false;
        private boolean mergeTracksWithExistingTracks = false;

        public void addAnnotationToAdd(SequenceAnnotation annotation) {
            annotationsToAdd.add(annotation);
        }

        public List<SequenceAnnotation> getAnnotationsToAdd() {
            return annotationsToAdd;
        }

        public void addAnnotationToRemove(SequenceAnnotation annotation) {
            annotationsToRemove.add(annotation);
        }

        public List<SequenceAnnotation> getAnnotationsToRemove() {
            return annotationsToRemove;
        }

        public void addSequenceTrackToAdd(SequenceTrack track) {
            sequenceTracksToAdd.add(track);
        }

        public List<SequenceTrack> getSequenceTracksToAdd() {
            return sequenceTracksToAdd;
        }

        public void addResidueAdjustment(ResidueAdjustment adjustment) {
            residueAdjustments.add(adjustment);
        }

        public List<ResidueAdjustment> getResidueAdjustments() {
            return residueAdjustments;
        }

        public void addDocumentFieldToSet(DocumentFieldAndValue fieldAndValue) {
            documentFieldsToSet.add(fieldAndValue);
        }

        public List<DocumentFieldAndValue> getDocumentFieldsToSet() {
            return documentFieldsToSet;
        }

        public void addDocumentNoteToSet(DocumentNote note) {
            documentNotesToSet.add(note);
        }

        public List<DocumentNote> getDocumentNotesToSet() {
            return documentNotesToSet;
        }

        /**
         * @param document a new document made by the generator, kept apart from the sequence's changes
         */
        public void addGeneratedDocument(AnnotatedPluginDocument document) {
            generatedDocuments.add(document);
        }

        public List<AnnotatedPluginDocument> getGeneratedDocuments() {
            return generatedDocuments;
        }

        public void setDeleteSequence(boolean deleteSequence) {
            this.deleteSequence = deleteSequence;
        }

        public boolean isDeleteSequence() {
            return deleteSequence;
        }

        /**
         * @param merge true to add the annotations of tracks to existing tracks of the same name rather than add
         *              more tracks
         */
        public void setMergeTracksWithExistingTracks(boolean merge) {
            this.mergeTracksWithExistingTracks = merge;
        }

        public boolean isMergeTracksWithExistingTracks() {
            return mergeTracksWithExistingTracks;
        }

        /**
         * @return true if the result changes nothing about the sequence (it may still have generated documents)
         */
        public boolean isEmpty() {
            return annotationsToAdd.isEmpty() && annotationsToRemove.isEmpty() && sequenceTracksToAdd.isEmpty() && residueAdjustments.isEmpty()
                    && documentFieldsToSet.isEmpty() && documentNotesToSet.isEmpty() && !deleteSequence;
        }

        /**
         * Adds the tracks to a sequence's tracks (merging with tracks of the same name when asked to).
         */
        public void applyTracksToAddTo(SequenceTrack.Manager manager) {
            for (SequenceTrack track : sequenceTracksToAdd) {
                SequenceTrack existing = null;
                if (mergeTracksWithExistingTracks) {
                    for (SequenceTrack candidate : manager.getTracks()) {
                        if (candidate.getName().equals(track.getName())) {
                            existing = candidate;
                            break;
                        }
                    }
                }
                if (existing != null) {
                    List<SequenceAnnotation> merged = new ArrayList<>(existing.getSequenceAnnotations(ProgressListener.EMPTY));
                    merged.addAll(track.getSequenceAnnotations(ProgressListener.EMPTY));
                    existing.setAnnotations(merged);
                } else {
                    manager.addTrack(track);
                }
            }
        }

        /**
         * @return a copy of the sequence with the residues replaced and the annotations removed and added (annotations
         * after a replaced range move with it)
         */
        public SequenceDocument createNewSequenceWhenAppliedTo(SequenceDocument sequence) {
            StringBuilder residues = new StringBuilder(sequence.getCharSequence());
            List<SequenceAnnotation> annotations = new ArrayList<>(sequence.getSequenceAnnotations());
            annotations.removeAll(annotationsToRemove);
            List<ResidueAdjustment> adjustments = new ArrayList<>(residueAdjustments);
            adjustments.sort(Comparator.comparingInt((ResidueAdjustment a) -> a.minimumIndex).reversed());
            for (ResidueAdjustment adjustment : adjustments) {
                residues.replace(adjustment.minimumIndex, adjustment.maximumIndexExclusive, adjustment.replacement.toString());
                int shift = adjustment.replacement.length() - (adjustment.maximumIndexExclusive - adjustment.minimumIndex);
                if (shift != 0) {
                    List<SequenceAnnotation> shifted = new ArrayList<>();
                    for (SequenceAnnotation annotation : annotations) {
                        shifted.add(shiftAnnotation(annotation, adjustment.maximumIndexExclusive, shift));
                    }
                    annotations = shifted;
                }
            }
            annotations.addAll(annotationsToAdd);
            SequenceDocument copy = copyOf(sequence);
            if (copy instanceof DefaultSequenceDocument) {
                ((DefaultSequenceDocument) copy).setSequenceAndAnnotations(residues, annotations);
            }
            return copy;
        }

        /**
         * Moves the ends of an annotation's intervals that lie at or after a position (1-based intervals against a
         * 0-based position) by a number of residues.
         */
        private static SequenceAnnotation shiftAnnotation(SequenceAnnotation annotation, int fromPositionExclusive, int shift) {
            List<SequenceAnnotationInterval> intervals = new ArrayList<>();
            boolean changed = false;
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                int minimum = interval.getMinimumIndex();
                int maximum = interval.getMaximumIndex();
                int newMinimum = minimum > fromPositionExclusive ? minimum + shift : minimum;
                int newMaximum = maximum > fromPositionExclusive ? maximum + shift : maximum;
                if (newMaximum < newMinimum || newMinimum < 1) {
                    changed = true;
                    continue;
                }
                if (newMinimum != minimum || newMaximum != maximum) {
                    changed = true;
                    intervals.add(new SequenceAnnotationInterval(newMinimum, newMaximum, interval.getDirection(),
                            interval.isTruncatedLeft(), interval.isTruncatedRight()));
                } else {
                    intervals.add(interval);
                }
            }
            if (!changed) {
                return annotation;
            }
            SequenceAnnotation copy = annotation.copy();
            copy.setIntervals(intervals);
            return copy;
        }

        /**
         * @return a new sequence document of the same class as the given one (a plain nucleotide or protein
         * sequence if it can't be copied) with its name, description, residues and annotations
         */
        private static SequenceDocument copyOf(SequenceDocument sequence) {
            if (sequence instanceof DefaultSequenceDocument) {
                DefaultSequenceDocument original = (DefaultSequenceDocument) sequence;
                try {
                    DefaultSequenceDocument copy = original.getClass().getDeclaredConstructor().newInstance();
                    copy.fromXML(original.toXML());
                    return copy;
                } catch (ReflectiveOperationException | com.nordedex.geneious.publicapi.documents.XMLSerializationException e) {
                    // copied as a plain sequence below
                }
            }
            DefaultSequenceDocument copy = sequence instanceof AminoAcidSequenceDocument
                    ? new DefaultAminoAcidSequence(sequence.getName(), sequence.getCharSequence())
                    : new DefaultNucleotideSequence(sequence.getName(), sequence.getCharSequence());
            copy.setDescription(sequence.getDescription());
            copy.setSequenceAndAnnotations(sequence.getCharSequence(), new ArrayList<>(sequence.getSequenceAnnotations()));
            return copy;
        }
    }
}
