/*
 * Pastes the copied documents after transforming each one, with subclasses supplying the transform
 * for single sequences, alignments and sequence lists. actionPerformed calls getResults, which
 * fetches the clipboard documents and runs getResultsFrom under a delay dialog; that loop follows
 * aliases, dispatches each document by type to the abstract adjust methods and wraps the outputs
 * as new annotated documents. Non-empty results go to the transfer handler as a document selection
 * for the importing component, and an empty result falls back to pastePlainIfPossible. Failures
 * become message dialogs, with the action's NAME value choosing the wording.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public abstract class PasteAction extends AbstractAction {
    /**
     * Receives the transformed documents through importData, with importingComponent as the
     * target.
     */
    private final TransferHandler transferHandler;
    private final JComponent importingComponent;

    /**
     * Serves both as a thrown message and as the marker actionPerformed compares against to show
     * the explanatory dialog.
     */
    private static final String INVALID_INPUT_DOC = "Invalid Input Document";

    /**
     * Private, so only the nested subclasses below can extend this class; name becomes the
     * action's NAME value, which actionPerformed later matches.
     */
    private PasteAction(TransferHandler transferHandler, JComponent importingComponent, String name) {
        super(name);
        this.transferHandler = transferHandler;
        this.importingComponent = importingComponent;
    }

    /**
     * A null clipboard lookup is reported as invalid input rather than as an empty paste; the
     * transform runs through DelayDialog with a progress listener, and its
     * DocumentOperationException reaches the caller.
     */
    public List<AnnotatedPluginDocument> getResults() throws DocumentOperationException {
        final List<AnnotatedPluginDocument> docsToPaste = ListSearch.getCopiedDocuments();
        if(docsToPaste == null) {
            throw new DocumentOperationException(INVALID_INPUT_DOC);
        }
        return DelayDialog.executeTaskOrThrow(null, "Pasting", progressListener -> getResultsFrom(docsToPaste, progressListener), true);
    }

    private List<AnnotatedPluginDocument> getResultsFrom(List<AnnotatedPluginDocument> docsToPaste, ProgressListener progressListener) throws DocumentOperationException {
        List<PluginDocument> newDocs = new ArrayList<PluginDocument>();
        // Splits progress into one subtask per copied document, e.g. four documents give four
        // equal shares.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, docsToPaste.size());
        for(AnnotatedPluginDocument importedDocument : docsToPaste) {
            progress.beginSubtask();
            // Cancellation is checked before each document, so a cancel takes effect between
            // documents and throws Canceled, which actionPerformed swallows.
            if(progressListener.isCanceled()) {
                 throw new DocumentOperationException.Canceled();
            }
            // An alias is replaced by the document it points to, so the transform works on the
            // real content.
            if(AliasDocument.isAlias(importedDocument)) {
                importedDocument = AliasDocument.followAlias(importedDocument);
            }
            // A document whose content cannot be loaded yields null here and is skipped without
            // error.
            PluginDocument importedPluginDocument = importedDocument.getDocumentOrNull();
            if(importedPluginDocument != null) {
                PluginDocument newDocument;
                // Sequences are tested first, so a document that is also an alignment or list
                // takes the sequence branch; gaps are removed before the subclass transform sees
                // it.
                if(importedPluginDocument instanceof SequenceDocument) {
                    importedPluginDocument = SequenceExtractionUtilities.removeGaps((SequenceDocument)importedPluginDocument);
                    newDocument = adjustSequence((SequenceDocument)importedPluginDocument);
                } else if(importedPluginDocument instanceof SequenceAlignmentDocument) {
                    newDocument = adjustAlignment((SequenceAlignmentDocument)importedPluginDocument, progress);
                } else if(importedPluginDocument instanceof SequenceListDocument) {
                    newDocument = adjustSequenceList((SequenceListDocument)importedPluginDocument, progress);
                }
                else {
                     // Any other document type aborts the whole paste, discarding results already
                     // built for earlier documents.
                     throw new DocumentOperationException(INVALID_INPUT_DOC);
                }
                // A subclass may return null to drop a document from the paste.
                if(newDocument != null) {
                    newDocs.add(newDocument);
                }
            }
        }

        // All surviving documents are wrapped in one call; if every document was skipped the list
        // is empty.
        return DocumentUtilities.createAnnotatedPluginDocuments(newDocs);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            List<AnnotatedPluginDocument> results = getResults();
            // An empty result, such as when no copied document had loadable content, falls back to
            // the plain paste, which does nothing unless a subclass overrides it.
            if(results.isEmpty()) {
                pastePlainIfPossible(e);
            } else {
                // The empty string and false flags go straight to the selection constructor;
                // importData then inserts the documents into importingComponent.
                DocumentListSelection transferable = new DocumentListSelection(results, "", null, null, false, false);
                transferHandler.importData(importingComponent, transferable);
            }
        } catch (DocumentOperationException.Canceled e1) {
            // User canceled - do nothing
        }
        catch (DocumentOperationException e1) {
            String message = e1.getMessage();
            // Only the reverse-complement action shows its messages verbatim; its three amino acid
            // checks all throw messages beginning with this prefix.
            if(getValue(AbstractAction.NAME).equals("Paste Reverse Complement") && message.startsWith("Cannot reverse complement")) {
                Dialogs.showMessageDialog(message, "Paste Reverse Complement Failed", null, Dialogs.DialogIcon.ERROR);
            } else if(message.equals(INVALID_INPUT_DOC)) {
                // Explains which clipboard contents are accepted, naming the action from its NAME
                // value, e.g. "Cannot Paste Without Annotations."
                Dialogs.showMessageDialog("Cannot " + getValue(AbstractAction.NAME) + ".<br><br> This operation can only be used after copying all or part of individual sequences, or after copying entire sequence list and alignment documents.", message, null, Dialogs.DialogIcon.ERROR);
            } else {
                // Other failures, including ones from the subclass transforms, go to the shared
                // error handler.
                ErrorUtilities.handleException(e1);
            }
        }
    }

    /**
     * Performs a standard paste when transforming the contents of the clipboard gives no documents.
     *
     * @param e The ActionEvent that triggered the paste.
     */
    protected void pastePlainIfPossible(ActionEvent e) {}

    protected abstract SequenceDocument adjustSequence(SequenceDocument importedPluginDocument) throws DocumentOperationException;
    protected abstract DefaultAlignmentDocument adjustAlignment(SequenceAlignmentDocument importedPluginDocument, ProgressListener progress) throws DocumentOperationException;
    protected abstract DefaultSequenceListDocument adjustSequenceList(SequenceListDocument importedPluginDocument, ProgressListener progress) throws DocumentOperationException;

    /**
     * Creates a new {@link com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument} from a given sequence list.  If the given {@code sequenceListDocument} is not an instance of {@link com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument}
     * the sequences will be read into one.
     *
     * @param sequenceListDocument The sequence list to transform
     * @param sequenceType The type of sequence in the returned document.  Can be {@code null}, or if transformed sequences can be of mixed type.
     * @param transformer The transformer that will transform sequences from sequenceListDocument.
     * @param progressListener The progress listener.  If the progress listener is cancelled in the middle of the operation this method will throw {@link com.nordedex.geneious.publicapi.plugin.DocumentOperationException.Canceled}
     * @return A new {@link com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument} made from sequenceListDocument with the given transformer applied.
     * @throws DocumentOperationException if there is a problem creating the new document.
     */
    private static DefaultSequenceListDocument createNewSequenceListByTransformingSequences(
            SequenceListDocument sequenceListDocument, SequenceDocument.Alphabet sequenceType, SequenceDocument.Transformer transformer, ProgressListener progressListener
    ) throws DocumentOperationException {
        // A list that is not already a DefaultSequenceListDocument is copied into one holding both
        // its nucleotide and amino acid sequences, because the transform method below is called on
        // that class.
        SequenceListDocument readDocument = sequenceListDocument;
        if(!(readDocument instanceof DefaultSequenceListDocument)) {
            readDocument = DefaultSequenceListDocument.forBothSequenceTypes(readDocument.getNucleotideSequences(), readDocument.getAminoAcidSequences());
        }
        DefaultSequenceListDocument newSequenceListDocument = ((DefaultSequenceListDocument)readDocument).createNewDocumentByTransformingSequences(sequenceType, transformer, progressListener);
        // Cancellation is checked after the transform returns, so a cancelled run throws Canceled
        // instead of returning its result.
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        return newSequenceListDocument;
    }

    public static class PasteReverseComplementAction extends PasteAction {
        public PasteReverseComplementAction(TransferHandler transferHandler, JComponent importingComponent) {
            super(transferHandler, importingComponent, "Paste Reverse Complement");
        }

        @Override
        protected SequenceDocument adjustSequence(SequenceDocument importedPluginDocument) throws DocumentOperationException {
            // Only nucleotide sequences are accepted; the message prefix matters to
            // actionPerformed.
            if(SequenceUtilities.getAlphabet(importedPluginDocument) != SequenceDocument.Alphabet.NUCLEOTIDE) {
                throw new DocumentOperationException("Cannot reverse complement amino acid sequences");
            }
            return SequenceExtractionUtilities.reverseComplement(importedPluginDocument);
        }

        @Override
        protected DefaultAlignmentDocument adjustAlignment(SequenceAlignmentDocument importedPluginDocument, ProgressListener progress) throws DocumentOperationException {
            // The alphabet comes from the alignment's sequence type, so an amino acid alignment is
            // rejected before any work starts.
            if(SequenceUtilities.getAlphabet(importedPluginDocument.getSequenceType()) != SequenceDocument.Alphabet.NUCLEOTIDE) {
                throw new DocumentOperationException("Cannot reverse complement amino acid alignments");
            }
            return SequenceExtractionUtilities.reverseComplement(importedPluginDocument, progress);
        }

        @Override
        protected DefaultSequenceListDocument adjustSequenceList(SequenceListDocument importedPluginDocument, ProgressListener progress) throws DocumentOperationException {
            // A list with even one amino acid sequence is rejected as a whole.
            if(!importedPluginDocument.getAminoAcidSequences().isEmpty()) {
                throw new DocumentOperationException("Cannot reverse complement Sequence Lists containing amino acid sequences");
            }

            // Lists of fewer than 10000 nucleotide sequences count as small, e.g. 9999 is small
            // and 10000 is not; the flag picks the per-sequence path below.
            final boolean isSmallList = importedPluginDocument.getNucleotideSequences().size() < 10000;

            DefaultSequenceListDocument result = createNewSequenceListByTransformingSequences(importedPluginDocument, SequenceDocument.Alphabet.NUCLEOTIDE, new SequenceDocument.Transformer() {
                @Override
                public SequenceDocument transformSequence(SequenceDocument sequence) throws DocumentOperationException {
                    // In large lists, immutable sequences use their own reverseComplement; other
                    // sequences, and every sequence in a small list, go through
                    // SequenceExtractionUtilities with isSmallList passed on.
                    if(sequence instanceof ImmutableSequence && !isSmallList) {
                        return ((ImmutableSequence)sequence).reverseComplement();
                    } else {
                        return SequenceExtractionUtilities.reverseComplement(sequence, true, isSmallList);
                    }
                }
            }, progress);

            String name;
            // The list's own name is used when it is a PluginDocument, otherwise the new list's
            // name; either way " (reversed)" is appended, e.g. "Primers" becomes "Primers
            // (reversed)".
            if(importedPluginDocument instanceof PluginDocument) {
                name = ((PluginDocument)importedPluginDocument).getName();
            }
            else {
                name = result.getName();
            }
            result.setName(name + " (reversed)");
            return result;
        }
    }

    public static class PasteWithoutAnnotationsAction extends PasteAction {
        /**
         * Invoked by pastePlainIfPossible when the transform yields no documents.
         */
        private Action standardPasteAction;

        public PasteWithoutAnnotationsAction(TransferHandler transferHandler, JComponent importingComponent, Action standardPasteAction) {
            super(transferHandler, importingComponent, "Paste Without Annotations");
            this.standardPasteAction = standardPasteAction;
        }

        @Override
        protected SequenceDocument adjustSequence(SequenceDocument importedPluginDocument) throws DocumentOperationException {
            // Single sequences get an explicit name built from their own name and alphabet.
            return extractSequenceWithoutAnnotations(importedPluginDocument, createOverrideName(importedPluginDocument.getName(), SequenceUtilities.getAlphabet(importedPluginDocument)));
        }

        private String createOverrideName(String originalName, SequenceDocument.Alphabet alphabet) {
            // Only NUCLEOTIDE gives "bases"; protein and null both give "residues", e.g. "Contig
            // 1" as nucleotides becomes "Contig 1 - bases only".
            return originalName + " - " + (alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? "bases" : "residues") + " only";
        }

        private SequenceDocument extractSequenceWithoutAnnotations(SequenceDocument importedPluginDocument, String overrideName) {
            // One interval from 1 to the sequence length selects the whole sequence, and
            // residues-only extraction leaves out its annotations.
            SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(new SequenceAnnotationInterval[] {new SequenceAnnotationInterval(1, importedPluginDocument.getSequenceLength())});
            options.setResiduesOnly(true);
            // A null name leaves naming to the extraction, which is how list members are handled.
            if(overrideName != null) {
                options.setOverrideName(overrideName);
            }
            return SequenceExtractionUtilities.extract(importedPluginDocument, options);
        }

        @Override
        protected DefaultAlignmentDocument adjustAlignment(SequenceAlignmentDocument importedPluginDocument, ProgressListener progress) throws DocumentOperationException {
            DefaultAlignmentDocument result = SequenceExtractionUtilities.withoutAnnotations(importedPluginDocument, progress);
            // The suffix follows the same bases/residues rule as createOverrideName, taken from
            // the alignment's sequence type.
            result.setName(importedPluginDocument.getName() + " - " + (SequenceUtilities.getAlphabet(importedPluginDocument.getSequenceType()) == SequenceDocument.Alphabet.NUCLEOTIDE ? "bases" : "residues") + " only");
            return result;
        }

        @Override
        protected DefaultSequenceListDocument adjustSequenceList(SequenceListDocument importedPluginDocument, ProgressListener progress) throws DocumentOperationException {
            // Mixed content gives a null alphabet and so the "residues" suffix; an empty list also
            // ends up as PROTEIN because it has no nucleotides.
            boolean hasMixedContent = !importedPluginDocument.getAminoAcidSequences().isEmpty() && !importedPluginDocument.getNucleotideSequences().isEmpty();
            final SequenceDocument.Alphabet alphabet = 
                    hasMixedContent ? null : !importedPluginDocument.getNucleotideSequences().isEmpty() ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;

            // A null sequence type lets the new list hold both kinds of sequence; each member is
            // extracted without a name override.
            DefaultSequenceListDocument newSequenceList = createNewSequenceListByTransformingSequences(importedPluginDocument, null, new SequenceDocument.Transformer() {
                @Override
                public SequenceDocument transformSequence(SequenceDocument sequence) throws DocumentOperationException {
                    return extractSequenceWithoutAnnotations(sequence, null);
                }
            }, progress);

            String name;
            if(importedPluginDocument instanceof PluginDocument) {
                name = ((PluginDocument)importedPluginDocument).getName();
            }
            else {
                name = newSequenceList.getName();
            }
            // The list name gets the suffix, e.g. a nucleotide-only "Reads" becomes "Reads - bases
            // only".
            newSequenceList.setName(createOverrideName(name, alphabet));
            return newSequenceList;
        }

        @Override
        protected void pastePlainIfPossible(ActionEvent e) {
            // Delegates to the standard paste with the same event, so a paste that produced no
            // documents still runs the normal paste.
            standardPasteAction.actionPerformed(e);
        }
    }
}
