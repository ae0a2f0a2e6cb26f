/*
 * Runs one sequence annotation generator in bulk over two or more selected alignment documents and
 * saves its results straight onto those documents. The wrapped GeneiousAction checks and sorts the
 * selection. run2 then converts it to alignments, validates it, warns the user and gathers options
 * on the calling thread, and starts a background thread in which runOnDocuments calls
 * generateResults. For each document, buildInterval picks which result indexes apply and
 * applyResults writes annotations and tracks onto the consensus or the sequences.
 * selectedDocuments and alignments are parallel lists matched by index throughout.
 */
package com.nordedex.iseek.application;

import ca.weblite.objc.Proxy;

import com.nordedex.geneious.common.EditableDocumentUtilities;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.operations.OperationTracker;
import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.components.PublicApiComponentsAccessor;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.utilities.ObjcActivities;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

public class AnnotationGeneratorAction {

    /**
     * The generator being run. Its action options supply the display name, and its selection
     * signatures decide which selections are accepted.
     */
    private final SequenceAnnotationGenerator generator;

    /**
     * Action handed to the UI. It is created once in the constructor and is enabled or disabled
     * only through refreshEnabled.
     */
    private final GeneiousAction action;

    public GeneiousAction getAction() {
        return action;
    }

    public AnnotationGeneratorAction(final SequenceAnnotationGenerator generator) {
        this.generator = generator;
        // The action reads the current selection when fired rather than using a stored list. It
        // therefore re-checks canRunOn and throws if it was enabled on a selection it can't
        // handle.
        this.action = new GeneiousAction(generator.getActionOptions()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                List<AnnotatedPluginDocument> docs = DocumentUtilities.getSelectedDocuments();
                if(!canRunOn(docs)) {
                    throw new IllegalStateException("generator " + generator.getUniqueId() + " should not be enabled on documents: " + docs.size());
                }
                // The selection is copied before sorting so the returned list isn't reordered.
                // Documents are then processed in case-insensitive name order, e.g. "alpha",
                // "Beta", "gamma".
                List<AnnotatedPluginDocument> selectedCopy = new ArrayList<AnnotatedPluginDocument>(docs);
                selectedCopy.sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
                run2(selectedCopy);
            }
        };
    }

    /**
     * Recomputes enablement from the current selection. The action's enabled state changes only
     * when this is called.
     */
    public void refreshEnabled() {
        List<AnnotatedPluginDocument> docs = DocumentUtilities.getSelectedDocuments();
        action.setEnabled(canRunOn(docs));
    }

    /**
     * Accepts only selections of at least two documents that are all alignment classes. Their
     * signatures must match either the whole set at once or every document taken alone. A single
     * selected document gives false, so this bulk path never handles one alignment.
     */
    private boolean canRunOn(final List<AnnotatedPluginDocument> selectedDocs) {
        if(selectedDocs.size() < 2) {
            return false;
        }
        for (AnnotatedPluginDocument doc : selectedDocs) {
            if(!SequenceAlignmentDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                return false;
            }
        }
        return matchesSelectionSignature(selectedDocs) ||
                (selectedDocs.stream().allMatch(doc -> SequenceAlignmentDocument.class.isAssignableFrom(doc.getDocumentClass()) && matchesSelectionSignature(Collections.singletonList(doc))));
    }

    /**
     * True only when at least one document reports nucleotide sequences and at least one reports
     * protein sequences. For example, one nucleotide and one protein alignment give true, while
     * two nucleotide alignments give false.
     */
    private static boolean hasMixedSequenceTypes(List<AnnotatedPluginDocument> selectedDocuments) {
        boolean hasNucs = false;
        boolean hasProts = false;
        for (AnnotatedPluginDocument selectedDocument : selectedDocuments) {
            if(hasPositiveCount(selectedDocument, DocumentField.NUCLEOTIDE_SEQUENCE_COUNT)) {
                hasNucs = true;
            }
            if(hasPositiveCount(selectedDocument, DocumentField.PROTEIN_SEQUENCE_COUNT)) {
                hasProts = true;
            }
        }
        return hasNucs && hasProts;
    }

    private static boolean hasPositiveCount(AnnotatedPluginDocument selectedDocument, DocumentField field) {
        // A missing field or a non-Integer value counts as zero.
        Object count = selectedDocument.getFieldValue(field);
        return count instanceof Integer && (Integer)count > 0;
    }


    /**
     * Called with the full list to test a whole-set run, and with single-element lists to test
     * per-document runs.
     */
    private boolean matchesSelectionSignature(List<AnnotatedPluginDocument> selectedDocs) {
        return DocumentSelectionSignature.matches(generator.getSelectionSignatures(), selectedDocs);
    }


    /**
     * Builds a list parallel to the input. A combined alignment-and-sequence document is replaced
     * by a new annotated wrapper around its inner alignment, other alignments pass through
     * unchanged, and any non-alignment aborts with an exception. The index match matters because
     * generateResults pairs alignments.get(i) with selectedDocuments.get(i).
     */
    private List<AnnotatedPluginDocument> toAlignmentDocuments(List<AnnotatedPluginDocument> selectedDocuments) throws DocumentOperationException {
        List<AnnotatedPluginDocument> alignments = new ArrayList<AnnotatedPluginDocument>(selectedDocuments.size());
        for (AnnotatedPluginDocument selectedDocument : selectedDocuments) {
            Class<? extends PluginDocument> documentClass = selectedDocument.getDocumentClass();
            if(!SequenceAlignmentDocument.class.isAssignableFrom(documentClass)) {
                throw new DocumentOperationException(generator.getActionOptions().getName() + " can't be run on these documents without the sequence viewer showing");
            } else if(CombinedAlignmentAndSequenceDocument.class.isAssignableFrom(documentClass)) {
                alignments.add(DocumentUtilities.createAnnotatedPluginDocument(((CombinedAlignmentAndSequenceDocument)selectedDocument.getDocument()).getAlignmentDocument()));
            } else {
                alignments.add(selectedDocument);
            }
        }
        return alignments;
    }

    /**
     * Entry point run on the caller's thread. Everything up to the options dialog is interactive,
     * and any early return leaves the documents untouched.
     */
    void run2(final List<AnnotatedPluginDocument> selectedDocuments) {
        List<AnnotatedPluginDocument> alignments;
        try {
            alignments = toAlignmentDocuments(selectedDocuments);
        } catch (DocumentOperationException e) {
            ErrorUtilities.handleError(e);
            return;
        }
        // The mixture check uses the converted alignments, since combined documents have been
        // replaced by their inner alignment.
        if(hasMixedSequenceTypes(alignments)) {
            Dialogs.showMessageDialog("This operation cannot be run on a mixture of protein and nucleotide alignments.");
            return;
        }
        // matchesWhole fixes the mode for the rest of the run. True means one generateOnAlignments
        // call over all alignments; false means each alignment must match on its own and is
        // generated on separately.
        final boolean matchesWhole = matchesSelectionSignature(alignments);
        if(!matchesWhole) {
            for (AnnotatedPluginDocument alignment : alignments) {
                if(!matchesSelectionSignature(Collections.singletonList(alignment))) {
                    Dialogs.showMessageDialog(generator.getActionOptions().getName() + " can't be run on these documents");
                    return;
                }
            }
        }

        // The warning says "alignments" only when every selected document is an alignment class.
        String alignmentsString = "documents";
        if(allAlignments(selectedDocuments)) {
            alignmentsString = "alignments";
        }
        final String title = "Changes can't be undone";
        String errorMessage = "<html><b>" + title +"</b><br><br>When running this operation on 2 or more " + alignmentsString + ", the results will be saved directly to the documents " +
                "and can't be undone.<br><br>";
        String dontShowAgainKeySuffix = "";
        // The generator with this unique id gets only the generic warning. All others also get a
        // paragraph on whether results depend on all inputs.
        if(!generator.getUniqueId().equals("CalculateExpressionLevels")) {            
            if(generator.resultsDependOnAllInputAlignments()) {
                errorMessage += "For '" + generator.getActionOptions().getName() + "', all" + " selected documents are taken into consideration " +
                        "simultaneously so that the results saved on each document will depend on properties of the other selected documents.";
                // A separate don't-show-again key for the dependent case means dismissing one
                // warning doesn't suppress the other.
                dontShowAgainKeySuffix = "2";
            } else {
                errorMessage += "For '" + generator.getActionOptions().getName() + "', results " +
                        "are produced for each document independently. (The contents of one document will have no effect on the results produced on other documents.)";
                errorMessage += "<br><br>To show an undo-able view of the results, try running this on one document at a time.";
            }
        }
        errorMessage += "</html>";

        String continueOption = "Continue";
        String cancelOption = "Cancel";

        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] {continueOption, cancelOption}, title, null, Dialogs.DialogIcon.INFORMATION);
        String choice;
        if(!TestGeneious.isRunningTest()) {             // if running test don't bother showing the dialog, just run.
             choice = Dialogs.showDialogWithDontShowAgain(options, errorMessage, "runAnnotationGeneratorOnLotsOfAlignments" + dontShowAgainKeySuffix, "Don't show again");
            // Only the Cancel choice stops here; any other returned choice continues to the
            // options step.
            if(cancelOption.equals(choice)) {
                return;
            }
        }


        final Options options1;
        try {
            // In whole mode, options come from all alignments. Otherwise general options are tried
            // first; if the generator throws, options built for the first alignment are used as
            // the template for every document.
            options1 = (Options) new OperationTracker.TrackedComputation<Options>() {
                protected Options computeOptions() throws DocumentOperationException {
                    if(matchesWhole) {
                        return generator.getOptions(null, alignments);
                    } else {
                        try {
                            return generator.getGeneralOptions();
                        } catch (DocumentOperationException ignored) {
                            // These options come from the first alignment alone. generateResults
                            // later copies their values onto each document's own options via XML.
                            return generator.getOptions(null, new AnnotatedPluginDocument[] { alignments.get(0) });
                        }
                    }
                }

                protected Options compute() throws DocumentOperationException {
                    return computeOptions();
                }
            }.execute();
        } catch (DocumentOperationException e) {
            ErrorUtilities.handleError(e);
            return;
        }

        // A null options object skips the dialog, and a dialog that isn't confirmed ends the run.
        // Outside whole mode, only the first alignment is passed to the dialog, matching how the
        // options were built.
        if(options1 != null && !PublicApiComponentsAccessor.showOptionsDialog(options1, generator.getActionOptions().getName(), generator, matchesWhole ? alignments : alignments.subList(0, 1), null, null, true, null)) {
            return;
        }

        final String name = generator.getActionOptions().getName();
        final ProgressFrame progressFrame = new ProgressFrame(name, name);
        // The selection is cleared before work starts. The background thread later selects the
        // documents that were saved or generated.
        DocumentUtilities.unselectDocuments();

        // generatedDocuments is filled by generateResults, and its URNs become the new selection
        // once runOnDocuments returns. That includes runs ended by a DocumentOperationException,
        // which runOnDocuments catches itself.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                List<AnnotatedPluginDocument> generatedDocuments = new ArrayList<AnnotatedPluginDocument>();
                runOnDocuments(alignments, selectedDocuments, options1, progressFrame, matchesWhole, generatedDocuments);
                List<URN> generatedDocIds = new ArrayList<URN>();
                for (AnnotatedPluginDocument annotatedPluginDocument : generatedDocuments) {
                    generatedDocIds.add(annotatedPluginDocument.getURN());
                }
                DocumentUtilities.selectDocuments(generatedDocIds);
            }
        };
        new Thread(runnable, ".annotationGenerator." + generator.getActionOptions().getName()).start();
    }

    /**
     * True when every document's class is a SequenceAlignmentDocument. An empty list gives true.
     */
    private static boolean allAlignments(List<AnnotatedPluginDocument> selectedDocuments) {
        for (AnnotatedPluginDocument selectedDocument : selectedDocuments) {
            if(!SequenceAlignmentDocument.class.isAssignableFrom(selectedDocument.getDocumentClass())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Wraps generateResults in a tracked task and reports how many documents got results. Errors
     * are shown unless the user canceled through the progress frame, and the frame is marked
     * complete in every outcome.
     */
    private void runOnDocuments(final List<AnnotatedPluginDocument> alignments, final List<AnnotatedPluginDocument> selectedDocuments, final Options options, final ProgressFrame progressFrame, final boolean matchesWhole, final List<AnnotatedPluginDocument> generatedDocuments) {
        try {
            new OperationTracker.TrackedTask() {
                protected void perform() throws DocumentOperationException {
                    int successCount = generateResults(alignments, selectedDocuments, options, matchesWhole, progressFrame, false, generatedDocuments);

                    Dialogs.showMessageDialog(String.format("Found and saved results on %,d of %,d documents", successCount, selectedDocuments.size()), generator.getActionOptions().getName());
                }
            }.execute();
        } catch (DocumentOperationException e) {
            if(!progressFrame.isCanceled()) {
                ErrorUtilities.handleError(e);
            }
        } finally {
            progressFrame.setComplete();
        }
    }

    /**
     * Progress is split in two when matchesWhole: the first half covers generateOnAlignments and
     * the second the per-document loop. The loop gets three subtasks per document (load or
     * generate, apply, save), so 4 documents give 12. Cancellation is checked before each
     * document, after generation and after applying; a cancel throws but leaves earlier documents
     * already saved. applyToReferences true skips the references question and applies changes to
     * originals.
     */
    int generateResults(final List<AnnotatedPluginDocument> alignments, final List<AnnotatedPluginDocument> selectedDocuments, Options options, final boolean matchesWhole, ProgressListener progressListener, boolean applyToReferences, List<AnnotatedPluginDocument> generatedDocuments) throws DocumentOperationException {
        Proxy token = null;
        // Dialog values are captured once as XML, so every per-document options object in
        // per-document mode receives the same user choices.
        Element optionData = options == null ? null : options.valuesToXML("generatorOptions");
        try {
            // Begun before any work and ended in the finally block, so it is closed on cancel or
            // error too.
            token = ObjcActivities.begin();
            UsageTrackingConstants.trackEvent("annotationGeneratorRunUniqueId=" + generator.getUniqueId());

            List<SequenceAnnotationGenerator.AnnotationGeneratorResultOnAlignment> wholeResults = null;
            // In whole mode, one uniquifier accumulates every document so track names stay
            // distinct across the set. In per-document mode it is replaced for each document
            // below.
            TrackNameUniquifier uniquifier = new TrackNameUniquifier(selectedDocuments);
            if (matchesWhole) {
                CompositeProgressListener progrssSplitter = new CompositeProgressListener(progressListener, 2);
                wholeResults = this.generator.generateOnAlignments(
                        alignments.toArray(new AnnotatedPluginDocument[alignments.size()]),
                        progrssSplitter, options);
                if(progressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                if(wholeResults == null) {
                    throw new RuntimeException("generator " + generator.getUniqueId() + " returned null from generateOnAlignments");
                }
                progrssSplitter.beginNextSubtask();
                // After the whole-set call, the second half of this splitter becomes the parent of
                // the per-document splitter.
                progressListener = progrssSplitter;
            }
            CompositeProgressListener progressSplitter = new CompositeProgressListener(progressListener, selectedDocuments.size() * 3);
            int successCount = 0;
            // Two flags are shared across all documents and result indexes: the first records that
            // the references question has been settled, the second holds the answer. Passing false
            // from runOnDocuments means the user is asked at most once per run, on the first
            // referenced sequence that gets changes.
            AtomicBoolean applyChangesToAllOnReferences = new AtomicBoolean(applyToReferences);
            AtomicBoolean applyToOriginals = new AtomicBoolean(applyToReferences);
            // Retains at most one referenced document at a time while changes are applied to it.
            // It is released after the loop.
            DocumentHolder holder = new DocumentHolder();
            for(int i=0; i < selectedDocuments.size(); i++) {
                if(progressSplitter.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                progressSplitter.beginSubtask(String.format("Document %,d of %,d. " + (matchesWhole ? "Loading" : "Generating Results"), i+1, selectedDocuments.size()));
                AnnotatedPluginDocument selectedDoc = selectedDocuments.get(i);
                AnnotatedPluginDocument doc = alignments.get(i);
                // The alignment that gets modified comes from the selected document, while results
                // were generated on the converted alignment at the same index.
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) selectedDoc.getDocument();
                // The sequence count both validates the result count and locates the consensus
                // result, which is the last one.
                int numReferences = alignment.getNumberOfSequences();
                List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results;
                if(matchesWhole) {
                    results = wholeResults.get(i).getResults();
                } else {
                    // Each document gets its own options object from the generator. The captured
                    // dialog values are then loaded into it so its settings match what the user
                    // chose.
                    Options options1 = generator.getOptions(null, new AnnotatedPluginDocument[] { doc });
                    if(optionData != null && options1 != null) {
                        options1.valuesFromXML(optionData);
                    }
                    results = generator.generate(new AnnotatedPluginDocument[] { doc }, null, progressSplitter, options1);
                }
                if(progressSplitter.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                if(!matchesWhole) {
                    // we need to uniquify track names per document and not over all documents
                    uniquifier = new TrackNameUniquifier(Collections.singletonList(selectedDoc));
                }
                else {
                    uniquifier.addDocument(selectedDoc);    
                }

                uniquifier.uniquifyResults(results);

                // Turns the result list into the range of indexes to apply, with -1 meaning the
                // consensus.
                Interval results2 = buildInterval(generator.getUniqueId(), results, numReferences);

                progressSplitter.beginSubtask(String.format("Document %,d of %,d. Applying Results", i+1, selectedDocuments.size()));

                // An editable copy is made in two cases: results target the consensus but the
                // alignment can't take consensus annotations, or results target any sequence index
                // but it can't take sequence annotations. Changes then go onto the copy, which is
                // added as a new document rather than saved over the selected one.
                boolean alignmentChanged = false;
                if(results2.getMin() == -1 && !alignment.canSetAnnotationsOnConsensus()) {
                    alignmentChanged = true;
                }
                if(results2.getMaxExclusive() > 0 && !alignment.canSetAnnotations()) {
                    alignmentChanged = true;
                }

                if(alignmentChanged) {
                    alignment = EditableDocumentUtilities.createEditableAlignment(alignment);
                }

                boolean changed = applyResults(
                        alignment,
                        numReferences,
                        results,
                        results2,
                        applyChangesToAllOnReferences,
                        applyToOriginals,
                        holder);

                if(progressSplitter.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                progressSplitter.beginSubtask(String.format("Document %,d of %,d. Saving Results", i+1, selectedDocuments.size()));

                // Only changed documents count and are saved. An in-place change saves the
                // selected document, while a copied alignment becomes a newly added document.
                if(changed) {
                    successCount++;
                    if(alignmentChanged) {
                        selectedDoc = DocumentUtilities.createAnnotatedPluginDocument(alignment, progressSplitter);
                        generatedDocuments.addAll(DocumentUtilities.addAndReturnGeneratedDocuments(Collections.singletonList(selectedDoc), false, Collections.emptyList()));
                    } else {
                        selectedDoc.saveDocument();
                        generatedDocuments.add(selectedDoc);
                    }
                }

                // Documents produced by the generator are added with lineage pointing at the
                // selected document, or at the new copy. A document with no annotation changes
                // still counts as a success if it produced any.
                boolean generatedDocsOfSingle = false;
                for (SequenceAnnotationGenerator.AnnotationGeneratorResult result : results) {
                    List generatedDocs = result.getGeneratedDocuments();
                    if(!generatedDocs.isEmpty()) {
                        //noinspection unchecked
                        List<AnnotatedPluginDocument> added = DocumentUtilities.addGeneratedDocumentsWithLineage(generatedDocs, false, null, generator.getUniqueId(), Collections.singletonList(selectedDoc), true, ProgressListener.EMPTY);
                        generatedDocuments.addAll(added);
                        generatedDocsOfSingle = true;
                    }
                }
                if(!changed && generatedDocsOfSingle) {
                    successCount++;
                }
            }

            holder.release();

            return successCount;
        } finally {
            ObjcActivities.end(token);
        }
    }

    /**
     * Holds a ListSearch retain on at most one document. replace releases the previous one first
     * and ignores null or the same document, so repeated replace calls with one reference retain
     * it only once.
     */
    private static class DocumentHolder {
        private AnnotatedPluginDocument document;

        public void replace(AnnotatedPluginDocument doc) throws DocumentOperationException {
            if(doc == document || doc == null) {
                return;
            }
            release();
            ListSearch.retain(doc);
            this.document = doc;
        }

        public void release() {
            if(document != null) {
                ListSearch.release(document);
            }
            document = null;
        }
    }

    /**
     * Applies every result index in the interval and returns whether any result carried work.
     * Results that change residues, notes or fields abort the whole run, because this mode writes
     * only annotations and tracks. Index -1 reads the extra last result,
     * results.get(numReferences), and writes onto the consensus; other indexes write onto that
     * sequence.
     */
    private boolean applyResults( SequenceAlignmentDocument alignment, int numReferences, List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results, Interval stuff, AtomicBoolean applyChangesToAllOnReferences, AtomicBoolean applyChangesToAllOnReferencesResult, DocumentHolder holder) throws DocumentOperationException {
        boolean changed = false;
        for (Integer value : stuff) {
            int num = value;
            SequenceAnnotationGenerator.AnnotationGeneratorResult result = results.get(num == -1 ? numReferences : num);

            List<SequenceTrack> tracksToAdd = result.getSequenceTracksToAdd();
            boolean residueAdjustments = !result.getResidueAdjustments().isEmpty();
            if(residueAdjustments) {
                throw new DocumentOperationException("Bulk running operations that modify residues is not supported");
            }

            boolean hasNotes = !result.getDocumentNotesToSet().isEmpty();
            boolean setFields = !result.getDocumentFieldsToSet().isEmpty();
            if(hasNotes || setFields) {
                throw new DocumentOperationException("Bulk running operations that modify notes or fields is not supported");
            }
            List<SequenceAnnotation> annotationsToAdd = result.getAnnotationsToAdd();

            // A result with nothing to add or remove and no tracks is skipped, and it doesn't mark
            // the document changed.
            boolean nothingToDo = annotationsToAdd.isEmpty() &&
                    tracksToAdd.isEmpty() &&
                    !hasNotes  &&
                    result.getAnnotationsToRemove().isEmpty();

            if(nothingToDo) {
                continue;
            }
            changed = true;
            if (num == -1) {
                List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(alignment.getAnnotationsOnConsensus());
                annotations.removeAll(result.getAnnotationsToRemove());
                annotationsToAdd = addTracksAndAnnotations(
                        tracksToAdd,
                        annotationsToAdd,
                        alignment);
                annotations.addAll(annotationsToAdd);
                alignment.setAnnotationsOnConsensus(annotations);
            } else {
                AnnotatedPluginDocument ref = alignment.getReferencedDocument(num);
                // The first referenced sequence with changes triggers the one-time question.
                // Answering No clears this sequence's reference, so the change stays on the
                // alignment only; Yes retains the reference in the holder while it is updated.
                if(!applyChangesToAllOnReferences.get() && ref != null) {
                    applyChangesToAllOnReferences.set(true);
                    applyChangesToAllOnReferencesResult.set(askApplyToReferences());
                }
                if(ref != null && !applyChangesToAllOnReferencesResult.get()) {
                    alignment.setReferencedDocument(num, null);
                }
                if(ref != null && applyChangesToAllOnReferencesResult.get()) {
                    holder.replace(ref);
                }
                SequenceDocument sequence = alignment.getSequence(num);
                annotationsToAdd = addTracksAndAnnotations(
                        tracksToAdd,
                        annotationsToAdd,
                        sequence);
                // When tracks went to a track manager and there are no annotation edits, nothing
                // is written through the alignment, though the document is already marked changed.
                if(annotationsToAdd.isEmpty() && result.getAnnotationsToRemove().isEmpty()) {
                    continue;
                }
                List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(sequence.getSequenceAnnotations());
                annotations.removeAll(result.getAnnotationsToRemove());
                annotations.addAll(annotationsToAdd);

                // The references answer is passed to setAnnotations or updateSequence as their
                // apply-to-references argument.
                boolean applyToRefsPartOfTheSaveApi = applyChangesToAllOnReferencesResult.get();
                // An alignment that can't set annotations directly has the sequence rewritten with
                // its existing residues and the new annotation list. Nucleotide graph data is kept
                // when the sequence has it.
                if(alignment.canSetAnnotations()) {
                    alignment.setAnnotations(num, annotations, applyToRefsPartOfTheSaveApi);
                } else {
                    alignment.updateSequence(num, sequence.getCharSequence(), annotations, sequence instanceof NucleotideGraph ? (NucleotideGraph)sequence : null, applyToRefsPartOfTheSaveApi);
                }
            }
        }
        return changed;
    }

    /**
     * An empty track list returns the input list as is. When the document has its own track
     * manager, copies of the tracks are added to it and the annotation list comes back unchanged.
     * Otherwise each track's annotations are flattened into a new list, leaving the caller's list
     * unmodified.
     */
    private List<SequenceAnnotation> addTracksAndAnnotations(List<SequenceTrack> tracks, List<SequenceAnnotation> annotations, PluginDocument document) {
        if(!tracks.isEmpty()) {
            if(document instanceof SequenceTrack.Manager.Provider) {
                SequenceTrack.Manager trackManager = ((SequenceTrack.Manager.Provider) document).getTrackManager(false);
                for (SequenceTrack track : tracks) {
                    trackManager.addTrack(track.createCopy());
                }
            } else {
                annotations = new ArrayList<SequenceAnnotation>(annotations);
                for (SequenceTrack track : tracks) {
                    annotations.addAll(track.getSequenceAnnotations(ProgressListener.EMPTY));
                }
            }

        }

        return annotations;
    }

    /**
     * Uses a remembered-preference dialog. Cancel aborts the run by throwing, No returns false,
     * and any other choice returns true.
     */
    public boolean askApplyToReferences()  throws DocumentOperationException.Canceled {
        String message = "Do you wish to also apply changes to referenced sequences?\n" +
                "\n" +
                "If you choose no, the alignments will permanently discard references to the " +
                "original sequences and you will no longer be able to apply changes to the " +
                "referenced sequences.";
        Object choice = Dialogs.showDialogWithRememberMyPreference(
                new Dialogs.DialogOptions(
                        Dialogs.YES_NO_CANCEL,
                        "Apply Changes to Originals?",
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                        Dialogs.DialogIcon.INFORMATION
                ),
                message,
                "applyChangesToOriginalSequencesBulk",
                "Remember My Preference");

        if( choice.equals(Dialogs.CANCEL) ) {
            throw new DocumentOperationException.Canceled();
        } else if( choice.equals(Dialogs.NO) ) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * With 3 sequences, 3 results give Interval(0,3) for sequences 0 to 2. Four results give
     * Interval(-1,3), where -1 is the consensus held in the last result, and any other size
     * throws. A single-sequence result list narrows the range to its own index; for example, index
     * 3 with 3 sequences becomes -1, giving Interval(-1,0).
     */
    private static Interval buildInterval(String uniqueId, List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results, int numReferences) {
        int min = 0;
        int max = numReferences -1;
        if(results.size() == numReferences) {
            //good
        } else if(results.size() == numReferences+1) {
            min = -1;
        } else {
            throw new IllegalArgumentException("annotation generator " + uniqueId + " results size=" + results.size() + " but expected=" + numReferences);
        }
        if(results instanceof SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence) {
            SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence specific = (SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence) results;
            int index = specific.getResultIndex();
            if(index == numReferences) {
                index = -1;
            }
            min = index;
            max = index;
        }

        return new Interval(min, max+1);
    }

}
