/*
 * Wraps an external tool described by a WrapperPluginData as a sequence annotation generator,
 * taking its menu text, help, id, selection signatures and options from that data. generate runs
 * the tool through WrapperOperation.performWrappedOperation on a single document. It turns the one
 * SequenceDocument the tool may return into annotations and sequence tracks. When the tool runs on
 * a contig's reference sequence, the input is swapped for a copy of the alignment whose reference
 * is a renamed editable copy. The results are then passed through the original reference's gap
 * information and returned as results for that one sequence.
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
import com.nordedex.utilities.HtmlTextExtractor;

import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public class  WrapperAnnotationGenerator extends SequenceAnnotationGenerator {
    /**
     * Source of every name, id, signature, option set and file spec used here; set once in the
     * constructor.
     */
    final WrapperPluginData wrapperData;

    public WrapperAnnotationGenerator(WrapperPluginData wrapperData) {
        this.wrapperData = wrapperData;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // The action description gets the plain text extracted from the help HTML, while getHelp
        // returns the help as stored.
        GeneiousActionOptions options = new GeneiousActionOptions(wrapperData.getMenuName(), HtmlTextExtractor.extractText(wrapperData.getHelp()));
        options.setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.2501);
        options.setProOnly(true);
        return options;
    }

    @Override
    public String getHelp() {
        return wrapperData.getHelp();
    }

    @Override
    public String getUniqueId() {
        return wrapperData.getUniqueId();
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Copies the configured list into the array form the superclass expects; an empty list
        // gives an empty array.
        List<DocumentSelectionSignature> sigs = wrapperData.getSelectionSignatures();
        return sigs.toArray(new DocumentSelectionSignature[sigs.size()]);
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        // At most one document is allowed. An empty array is the general-options case from
        // getGeneralOptions, which skips the reference check below.
        if(documents.length > 1) {
            throw new IllegalStateException();
        }
        if(documents.length > 0) {
            // The check fails only when all three hold: the tool runs on the reference sequence,
            // the document has no reference index (a missing or non-Integer field gives -1), and
            // the exporter name is exactly GeneiousBamExporter.
            if (wrapperData.runsOnReferenceSequence() && getReferenceSequenceIndex(documents[0]) < 0 && wrapperData.getExporterName().equals("GeneiousBamExporter")) {
                throw new DocumentOperationException("'" + wrapperData.getName() + "'' only works on a contig with a reference sequence (created from mapping rather than de novo assembly)");
            }
        }
        return wrapperData.createOptions(documents);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // Reuses getOptions with no documents and no selection range, so the options come straight
        // from wrapperData.createOptions with an empty array.
        AnnotatedPluginDocument[] zeroDocuments = new AnnotatedPluginDocument[0];
        return getOptions(zeroDocuments, null);
    }

    private static int getReferenceSequenceIndex(AnnotatedPluginDocument doc) {
        // Returns the field value when it is an Integer and -1 otherwise, so a missing field reads
        // as having no reference.
        Object contigRefIndex = doc.getFieldValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_INDEX);
        return contigRefIndex instanceof Integer ? (Integer) contigRefIndex : -1;
    }


    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] documents, SelectionRange selectionRange, jebl.util.ProgressListener progressListener, Options options) throws DocumentOperationException {
        // generate needs exactly one document, unlike getOptions, which also accepts none.
        if(documents.length != 1) {
            throw new IllegalStateException();
        }
        AnnotatedPluginDocument theDocument = documents[0];
        int contigRefIndex = getReferenceSequenceIndex(theDocument);
        boolean doRefOn = wrapperData.runsOnReferenceSequence();

        // Reference mode with a contig feeds the tool a single new document wrapping a copy of the
        // alignment, so the user's document is not passed in and the reference sequence carries a
        // fixed name.
        if(doRefOn && contigRefIndex >= 0)  {
            DefaultAlignmentDocument replacement = makeContigReferenceCopy((SequenceAlignmentDocument)theDocument.getDocument(),
                    contigRefIndex, "Reference Sequence for Annotation Generator");
            documents = new AnnotatedPluginDocument[] {DocumentUtilities.createAnnotatedPluginDocument(replacement) };
        }
        // docResults may be empty; then the empty result built below is returned without
        // annotations or tracks.
        List<AnnotatedPluginDocument> docResults = WrapperOperation.performWrappedOperation(wrapperData, documents, options, progressListener);
        AnnotationGeneratorResult result = new AnnotationGeneratorResult();

        // More than one result document cannot be mapped onto one sequence, so the operation is
        // aborted.
        if(docResults.size() > 1) {
            throw new DocumentOperationException(wrapperData.getName() + " produced " + docResults.size() + " documents");
        }
        if(docResults.size() == 1) {
            PluginDocument doc = docResults.get(0).getDocument();
            if(!(doc instanceof SequenceDocument)) {
                throw new DocumentOperationException(wrapperData.getName() + " produced a " + doc.getClass() + " document, but expected a SequenceDocument");
            }
            SequenceDocument resultSequenceDocument = (SequenceDocument) doc;

            // this holds all gap mapping info when we're importing a result into an alignment
            SequenceGapInformation mappingOldGappyToNewGappy = null;

            // Gap information is taken from the reference sequence in the original alignment, the
            // sequence the results are later attached to.
            if(doRefOn && contigRefIndex >= 0) {

                mappingOldGappyToNewGappy = SequenceGapInformation.forSequenceDocument((
                        (SequenceAlignmentDocument)theDocument.getDocument()).getSequence(contigRefIndex)
                );
            }

            // now grab all the annotations from the result and put them into the result

            List<SequenceAnnotation> annots = resultSequenceDocument.getSequenceAnnotations();
            // When no gap mapping exists, the tool's annotations are added unchanged.
            if(mappingOldGappyToNewGappy != null) {
                annots = mappingOldGappyToNewGappy.adjustAnnotationsForGapInsertion(annots);
            }
            for (SequenceAnnotation annot : annots) {
                result.addAnnotationToAdd(annot);
            }

            // also grab any SequenceTracks present
            SequenceTrack.Manager psm = SequenceTrack.getTrackManager(resultSequenceDocument);
            // A result document may have no track manager; then only the annotations are returned.
            if(psm != null) {
                List<SequenceTrack> sts = psm.getTracks();
                for (SequenceTrack st : sts) {
                    if(mappingOldGappyToNewGappy != null) {
                        st.setAnnotations(mappingOldGappyToNewGappy.adjustAnnotationsForGapInsertion(st.getSequenceAnnotations(ProgressListener.EMPTY)));
                    }
                    // Renaming happens only in reference mode with a contig, when the first file
                    // spec lists .vcf among its extensions and the result has exactly one track.
                    if(doRefOn && contigRefIndex >= 0 && ((WrapperPluginData.FileSpec) wrapperData.getFileSpecs().get(0)).extensions.contains(".vcf") && sts.size() == 1) {
                        String baseName = wrapperData.getName();
                        // The tool name is cut at its first space and then at its first
                        // underscore, each only when found after the first character: 'abc_def
                        // ghi' becomes 'abc_def' and then 'abc'.
                        int spaceIndex = baseName.indexOf(' ');
                        if(spaceIndex > 0)
                            baseName = baseName.substring(0,spaceIndex);
                        int underscoreIndex = baseName.indexOf('_');
                        if(underscoreIndex > 0)
                            baseName = baseName.substring(0,underscoreIndex);
                        st.setName(baseName + SequenceTrack.getSuggestedTrackNameSuffixForAlignmentWithReferenceSequence(
                                theDocument, (SequenceAlignmentDocument)theDocument.getDocument()));
                    }
                    result.addSequenceTrackToAdd(st);
                }
            }

        }

        // Reference-mode results are pinned to one sequence of the document, and the sequence
        // count comes from its SEQUENCE_COUNT field.
        if(doRefOn) {
            int numSequencesInDocument = (Integer)theDocument.getFieldValue(DocumentField.SEQUENCE_COUNT);

            if(contigRefIndex >= 0) {
                return new AnnotationGeneratorResultsOnSingleSequence(
                        numSequencesInDocument, contigRefIndex, result);
            } else {
                // Without a reference index the target is one past the existing sequences: a
                // 3-sequence document gives a count of 4 and index 3.
                return new AnnotationGeneratorResultsOnSingleSequence(
                        numSequencesInDocument + 1, numSequencesInDocument, result);
            }
        }

        return Collections.singletonList(result);
    }

    private static DefaultAlignmentDocument makeContigReferenceCopy(SequenceAlignmentDocument doc, int index, String newName) {
        // Builds a copy in which the sequence at index is removed and re-added through
        // addContigReferenceSequence as an editable, renamed copy; the reference index is cleared
        // first.
        DefaultAlignmentDocument res = new DefaultAlignmentDocument(doc);
        DefaultSequenceDocument newContigRefSeq = SequenceUtilities.createSequenceCopyEditable(doc.getSequence(index));
        newContigRefSeq.setName(newName);
        res.setContigReferenceSequenceIndex(-1);
        res.removeSequence(index);
        res.addContigReferenceSequence(newContigRefSeq);

        // The permutation maps i to i+1 below index, index to 0 and keeps the rest, so for index 0
        // it would be the identity and is skipped. With index 2 and four sequences it is [1, 2, 0,
        // 3].
        if(index != 0) {
            int[] order = new int[res.getNumberOfSequences()];
            for (int i = 0; i < res.getNumberOfSequences(); i++) {
                if(i < index)
                    order[i] = i+1;
                else if(i == index)
                    order[i] = 0;
                else
                    order[i] = i;
            }
            res.reorderSequences(order);
        }

        return res;
    }

}
