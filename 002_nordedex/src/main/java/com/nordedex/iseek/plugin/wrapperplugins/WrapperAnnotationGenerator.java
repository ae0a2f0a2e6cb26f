/*
 * Presents a wrapper plugin described by WrapperPluginData as a sequence annotation generator. The
 * data supplies the menu label, help, id, selection signatures and options, and WrapperOperation
 * runs the wrapped tool. When the data supports selection and the input is a contig with a
 * reference sequence, generate first rebuilds the alignment with a renamed copy of that sequence
 * as the contig reference. It then runs the tool and passes the returned annotations and track
 * annotations through gap information taken from the original reference. The tool may return at
 * most one sequence document; its annotations and tracks fill one AnnotationGeneratorResult,
 * returned either targeted at a single sequence or as a one-element list.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.Utils;

import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public class WrapperAnnotationGenerator extends SequenceAnnotationGenerator{
    /**
     * The wrapper's description, shared by every method here; it is never replaced after
     * construction.
     */
    final WrapperPluginData pluginData;

    public WrapperAnnotationGenerator(WrapperPluginData pluginData){
        this.pluginData = pluginData;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // The menu entry uses the description with formatting stripped, while getHelp returns it
        // unchanged.
        GeneiousActionOptions options = new GeneiousActionOptions(pluginData.getMenuLabel(), Utils.stripFormatting(pluginData.getDescription2()));
        options.setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.2501);
        options.setProOnly(true);
        return options;
    }

    @Override
    public String getHelp() {
        return pluginData.getDescription2();
    }

    @Override
    public String getUniqueId() {
        return pluginData.getIdentifier();
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        List<DocumentSelectionSignature> selectionSignatures = pluginData.getSelectionSignatures();
        return selectionSignatures.toArray(new DocumentSelectionSignature[selectionSignatures.size()]);
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange) throws DocumentOperationException {
        // At most one document is accepted; an empty array comes from getGeneralOptions.
        if(annotatedDocuments.length > 1) {
            throw new IllegalStateException(); // This shouldn't happen
        }
        // Rejects a selected document only when all four hold: selection is supported, the
        // document has no reference index, and the wrapper's format is exactly
        // "GeneiousBamExporter".
        if(annotatedDocuments.length > 0 && pluginData.isSelectionSupported() && getReferenceSequenceIndex(annotatedDocuments[0]) < 0 &&
                pluginData.getFormat().equals("GeneiousBamExporter")) {
            throw new DocumentOperationException("'" + pluginData.getName() + "'' only works on a contig with a reference sequence (created from mapping rather than de novo assembly)");
        }
        return pluginData.createOptions(annotatedDocuments);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // Passing no documents skips the reference check and lets the data build
        // document-independent options.
        return getOptions(new AnnotatedPluginDocument[0], null);
    }

    /**
     * Returns -1 when the field is absent or not an Integer; callers treat any negative value as
     * "no reference sequence".
     */
    private static int getReferenceSequenceIndex(AnnotatedPluginDocument annotatedDocument) {
        Object value = annotatedDocument.getFieldValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_INDEX);
        if(!(value instanceof Integer)) {
            return -1;
        }
        return (Integer)value;
    }

    @Override
    public List<AnnotationGeneratorResult> generate(
            AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selection, ProgressListener progress, Options options
    ) throws DocumentOperationException {
        // Unlike getOptions, generation needs exactly one document.
        if(annotatedDocuments.length != 1) {
            throw new IllegalStateException(); // This shouldn't happen
        }
        AnnotatedPluginDocument annotatedDocument = annotatedDocuments[0];
        int referenceSequenceIndex = getReferenceSequenceIndex(annotatedDocument);
        boolean singleSelectionSupported = pluginData.isSelectionSupported();
        if(singleSelectionSupported && referenceSequenceIndex >= 0) {
            DefaultAlignmentDocument alignment = createReferenceAlignment(
                (SequenceAlignmentDocument)annotatedDocument.getDocument(), referenceSequenceIndex, "Reference Sequence for Annotation Generator"
            );

            // From here on the tool receives the rebuilt alignment instead of the user's document,
            // but annotatedDocument still refers to the original for the later steps.
            annotatedDocuments = new AnnotatedPluginDocument[] {DocumentUtilities.createAnnotatedPluginDocument(alignment)};
        }
        List<AnnotatedPluginDocument> results = WrapperOperation.performWrappedOperation(pluginData, annotatedDocuments, options, progress);
        AnnotationGeneratorResult result = new AnnotationGeneratorResult();
        // More than one output document is an error; zero outputs fall through and return an empty
        // result.
        if(results.size() > 1) {
            throw new DocumentOperationException(pluginData.getName() + " produced " + results.size() + " documents");
        }
        else if(results.size() == 1) {
            PluginDocument resultDocument = results.get(0).getDocument();
            if(!(resultDocument instanceof SequenceDocument)) {
                throw new DocumentOperationException(pluginData.getName() + " produced a " + resultDocument.getClass() + " document, but expected a SequenceDocument");
            }
            SequenceDocument resultingSequence = (SequenceDocument)resultDocument;

            SequenceGapInformation sequenceGapInformation = null;
            // Gap information comes from the reference sequence in the original input alignment,
            // not the rebuilt copy, and is applied both to plain annotations and to every track.
            if(singleSelectionSupported && referenceSequenceIndex >= 0) {
                 sequenceGapInformation = SequenceGapInformation.forSequenceDocument(
                    ((SequenceAlignmentDocument)annotatedDocument.getDocument()).getSequence(referenceSequenceIndex)
                );
            }

            List<SequenceAnnotation> annotations = resultingSequence.getSequenceAnnotations();
            if(sequenceGapInformation != null) {
                annotations = sequenceGapInformation.adjustAnnotationsForGapInsertion(annotations);
            }
            for(SequenceAnnotation resultingAnnotation : annotations) {
                result.addAnnotationToAdd(resultingAnnotation);
            }

            SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(resultingSequence);
            if(trackManager != null) {
                List<SequenceTrack> tracks = trackManager.getTracks();
                for(SequenceTrack track : tracks) {
                    if(sequenceGapInformation != null) {
                        track.setAnnotations(sequenceGapInformation.adjustAnnotationsForGapInsertion(
                            track.getSequenceAnnotations(ProgressListener.EMPTY)
                        ));
                    }
                    // A track is renamed only when selection is supported, a reference exists, the
                    // first output format contains ".vcf" and the tool produced exactly one track.
                    if(singleSelectionSupported && referenceSequenceIndex >= 0 &&
                            pluginData.getOutputs().get(0).format.contains(".vcf") && tracks.size() == 1) {
                        // A single vcf track is named after the first word of the wrapper name plus a suffix for the alignment
                        String name = pluginData.getName();
                        // Example: "Call_vars v2" is cut at the space to "Call_vars", then at the
                        // underscore to "Call", and then the suffix is appended. An index of 0
                        // leaves a leading space or underscore uncut.
                        int index = name.indexOf(' ');
                        if(index > 0) {
                            name = name.substring(0, index);
                        }
                        index = name.indexOf('_');
                        if(index > 0) {
                            name = name.substring(0, index);
                        }
                        name += SequenceTrack.getSuggestedTrackNameSuffixForAlignmentWithReferenceSequence(
                            annotatedDocument, (SequenceAlignmentDocument)annotatedDocument.getDocument()
                        );
                        track.setName(name);
                    }
                    result.addSequenceTrackToAdd(track);
                }
            }
        }

        if(singleSelectionSupported) {
            // Assumes the SEQUENCE_COUNT field holds an Integer; the cast and unboxing fail
            // otherwise.
            int numberOfSequences = (int)(Integer)annotatedDocument.getFieldValue(DocumentField.SEQUENCE_COUNT);
            // With a reference, the result targets that sequence's index.
            if(referenceSequenceIndex >= 0) {
                return new AnnotationGeneratorResultsOnSingleSequence(numberOfSequences, referenceSequenceIndex, result);
            }
            // Without a reference, the target index equals the current count, one past the
            // existing sequences; for example, 5 sequences give (6, 5).
            return new AnnotationGeneratorResultsOnSingleSequence(numberOfSequences + 1, numberOfSequences, result);
        }
        // Without selection support, the single result is returned in a one-element list.
        return Collections.singletonList(result);
    }

    /**
     * The original alignment is not modified; the work is done on a DefaultAlignmentDocument built
     * from it.
     */
    private static DefaultAlignmentDocument createReferenceAlignment(SequenceAlignmentDocument original, int referenceSequenceIndex, String name) {
        // Copies the alignment with a renamed copy of the given sequence as contig reference, moved back to its original position
        DefaultAlignmentDocument result = new DefaultAlignmentDocument(original);
        DefaultSequenceDocument referenceSequence = SequenceUtilities.createSequenceCopyEditable(original.getSequence(referenceSequenceIndex));
        referenceSequence.setName(name);
        // The reference index is cleared before the sequence at that index is removed, so it never
        // points at a removed or shifted sequence.
        result.setContigReferenceSequenceIndex(-1);
        result.removeSequence(referenceSequenceIndex);
        result.addContigReferenceSequence(referenceSequence);
        // Index 0 needs no reordering.
        if(referenceSequenceIndex != 0) {
            int[] newOrder = new int[result.getNumberOfSequences()];
            for(int i=0; i<result.getNumberOfSequences(); i++) {
                if(i < referenceSequenceIndex) {
                    // Example: with referenceSequenceIndex 2 and 4 sequences, newOrder is [1, 2,
                    // 0, 3]: 0 sits at the reference's old index and the entries before it shift
                    // by one.
                    newOrder[i] = i+1;
                }
                else if(i == referenceSequenceIndex) {
                    newOrder[i] = 0;
                }
                else {
                    newOrder[i] = i;
                }
            }
            result.reorderSequences(newOrder);
        }
        return result;
    }
}
