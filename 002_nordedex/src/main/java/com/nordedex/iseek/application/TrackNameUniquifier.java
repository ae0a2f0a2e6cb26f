/*
 * Renames new sequence tracks so that their names do not clash with tracks already present on a
 * set of alignment documents. The set of existing names is built lazily, on first need, from every
 * document passed to the constructor, and addDocument extends it with further documents.
 * uniquifyResults then walks annotation generator results and gives each track they add a unique
 * name, unless that result merges its tracks with existing ones.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Makes sure that track names are unique.
 */
public class TrackNameUniquifier {
    /**
     * Null until ensureTrackNamesLoaded runs; collectTrackNames relies on the set having been
     * created first.
     */
    Set<String> trackNames = null;
    private List<AnnotatedPluginDocument> documents;

    public TrackNameUniquifier(List<AnnotatedPluginDocument> documents) {
        this.documents = documents;
    }

    private void ensureTrackNamesLoaded() throws DocumentOperationException {
        if (trackNames == null) {
            trackNames = new HashSet<String>();
            for (AnnotatedPluginDocument document : documents) {
                addDocumentTracks(document);
            }
        }
    }

    private void addDocumentTracks(AnnotatedPluginDocument document) throws DocumentOperationException {
        // Every document must hold a SequenceAlignmentDocument, since anything else fails this
        // cast with a ClassCastException.
        SequenceAlignmentDocument alignment = ((SequenceAlignmentDocument)document.getDocument());

        collectTrackNames(SequenceTrack.getTrackManager(alignment));
        int contigReference = alignment.getContigReferenceSequenceIndex();

        // Below 10000 sequences, each sequence's tracks are read; at 10000 or more, only the
        // contig reference sequence is read, and none when that index is negative.
        if(alignment.getNumberOfSequences() < 10000) {
            for(SequenceDocument sequence : alignment.getSequences()) {
                collectTrackNames(SequenceTrack.getTrackManager(sequence));
            }
        } else {
            if(contigReference >= 0) {
                collectTrackNames(SequenceTrack.getTrackManager(alignment.getSequence(contigReference)));
            }
        }
    }

    private void collectTrackNames(SequenceTrack.Manager manager) {
        if(manager == null) {
            return;
        }
        for (SequenceTrack track : manager.getTracks()) {
            trackNames.add(track.getName());
        }
    }

    public void addDocument(AnnotatedPluginDocument document) throws DocumentOperationException {
        // Loading comes first because trackNames would otherwise still be null when
        // collectTrackNames adds to it.
        ensureTrackNamesLoaded();
        addDocumentTracks(document);
    }

    private void makeTrackNameUnique(SequenceTrack resultTrack) throws DocumentOperationException {
        ensureTrackNamesLoaded();
        resultTrack.setName(SequenceTrack.Manager.getUniqueTrackName(trackNames, resultTrack.getName()));
    }

    private void uniquifyResultTracks(SequenceAnnotationGenerator.AnnotationGeneratorResult result) throws DocumentOperationException {
        for(SequenceTrack resultTrack : result.getSequenceTracksToAdd()) {
            // Tracks of a result that merges with existing tracks keep their names.
            if(!result.isMergeTracksWithExistingTracks()) {
                makeTrackNameUnique(resultTrack);
            }
        }
    }

    /**
     * Makes the names of the tracks added by the given results unique.
     */
    public void uniquifyResults(List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results) throws DocumentOperationException {
        // For a single-sequence results list, only the entry at getResultIndex is processed; for
        // any other list, every result is processed.
        if(results instanceof SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence) {
            SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence resultsOnSingleSequence = (SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence)results;
            uniquifyResultTracks(resultsOnSingleSequence.get(resultsOnSingleSequence.getResultIndex()));
        } else {
            for(SequenceAnnotationGenerator.AnnotationGeneratorResult result : results) {
                uniquifyResultTracks(result);
            }
        }
    }
}
