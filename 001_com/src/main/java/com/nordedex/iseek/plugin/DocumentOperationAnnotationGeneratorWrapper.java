/*
 * Runs a SequenceAnnotationGenerator as a DocumentOperation and writes the generator's results
 * back into the user's documents. Action options, help and the ID come from the generator. Options
 * come from the generator once the selection has been converted into a form its selection
 * signatures accept, with an advanced applyToReferencedSequences flag added. At run time,
 * prepareDocuments duplicates and converts the selection, and runOperation then picks a path:
 * alignments in one batch or one at a time, or sequences and lists through a single-sequence
 * generator, per-document calls or one batch call. Results become annotations, tracks, fields and
 * notes on the documents, which are saved and returned with any documents the generator created,
 * while CompositeProgressListeners split progress and cancellation checks throw Canceled.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.SequenceDocumentConverter;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.iseek.application.TrackNameUniquifier;
import com.nordedex.utilities.Counter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class DocumentOperationAnnotationGeneratorWrapper extends DocumentOperation {

    /**
     * The wrapped generator, set once in the constructor; every other member reads its signatures,
     * options or ID.
     */
    private SequenceAnnotationGenerator generator;

    public DocumentOperationAnnotationGeneratorWrapper(SequenceAnnotationGenerator generator) {
        this.generator = generator;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // A null result is rejected here with the generator's ID in the message, because every
        // line below dereferences it.
        GeneiousActionOptions generatorOptions = generator.getActionOptions();
        if(generatorOptions == null) {
            throw new NullPointerException("SequenceAnnotationGenerator.getActionOptions cannot return null for generator " + generator.getUniqueId());
        }

        // Builds a new options object rather than returning the generator's own, copying only the
        // name, description, icons and workflow availability.
        GeneiousActionOptions toReturn = new GeneiousActionOptions(generatorOptions.getName(), generatorOptions.getDescription(),
                generatorOptions.getIcons()).setAvailableToWorkflows(generatorOptions.isAvailableToWorkflows());

        // When the generator sits under a parent menu, the copy is wrapped in a submenu named
        // after that parent, and the workflow flag is set again on the wrapper.
        GeneiousActionOptions parentOptions = generatorOptions.getParentOptions();
        if (parentOptions != null) {
            toReturn = GeneiousActionOptions.createSubmenuActionOptions(
                    new GeneiousActionOptions(parentOptions.getName(), "this is for workflows only")
                    , toReturn
            ).setAvailableToWorkflows(generatorOptions.isAvailableToWorkflows());
        }

        return toReturn;
    }

    @Override
    public String getHelp() {
        return generator.getHelp();
    }

    /**
     * Accepts any documents; they are converted to types the generator supports when the operation runs.
     */
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // A single signature takes one to Integer.MAX_VALUE documents of any PluginDocument type,
        // so type checks happen later in prepareDocuments and matchOptions, which throw when no
        // conversion fits the generator.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getOptions(SequenceSelection selectionWhenPerformingOperation, AnnotatedPluginDocument... selectedDocument) throws DocumentOperationException {
        return resolveOptions(selectionWhenPerformingOperation, selectedDocument);
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... selectedDocument) throws DocumentOperationException {
        // With a null selection, toSelectionRange returns null, so the generator receives no
        // selection range.
        return resolveOptions((SequenceSelection)null, selectedDocument);
    }

    /**
     * The generator's options are resolved first and the reference flag is then appended to that
     * same Options object.
     */
    private Options resolveOptions(SequenceSelection selection, AnnotatedPluginDocument... selectedDocuments) throws DocumentOperationException {
        return addReferenceOption(matchOptions(selection, selectedDocuments));
    }

    private Options addReferenceOption(Options originalOptions) {
        // matchOptions passes on whatever generator.getOptions returns, which may be null; a fresh
        // Options keyed on the generator's class is made so the flag always exists, because
        // runOperation reads it without a null check.
        if(originalOptions == null) {
            originalOptions = new Options(generator.getClass());
        }
        originalOptions.addBooleanOption("applyToReferencedSequences", "When run on alignments/contigs, apply annotations to referenced sequences", false).setAdvanced(true);
        return originalOptions;
    }

    /**
     * Tries three ways to get options, in order: the whole prepared selection, the first document
     * when each document matches on its own, and, for a single alphabet, a lone sequence. It
     * throws if none works.
     */
    private Options matchOptions(SequenceSelection selection, AnnotatedPluginDocument... selectedDocuments) throws DocumentOperationException {
        SequenceAnnotationGenerator.SelectionRange selectionWhenPerformingOperation = toSelectionRange(selection);
        // The documents are duplicated and converted first, so the signature tests below see the
        // same shapes that runOperation will pass to the generator.
        AnnotatedPluginDocument[] selectedDocs = prepareDocuments(selectedDocuments);

        // If any of the generator's signatures match our selected documents, then get options for those. If none match and
        // the documents share a single alphabet, then try the first document on its own
        if (DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(selectedDocs))) {
            // The whole prepared selection is handed to the generator together with the converted
            // selection range.
            return generator.getOptions(selectedDocs, selectionWhenPerformingOperation);
        } else if (matchesAnySignature(generator.getSelectionSignatures(), selectedDocs)) {
            // We failed on the before test, but when we tried each document individually, they all match.
            // Strip out all but the first && call with that. Maybe it's slow if we have a lot of docs, but smarter
            // than calling with all combinations individually.
            return generator.getOptions(new AnnotatedPluginDocument[] {selectedDocs[0]}, selectionWhenPerformingOperation);
        } else if (hasSingleAlphabet(selectedDocs)){
            // The selection holds only nucleotide or only protein sequences, counting list
            // contents through their document fields, so options for one representative sequence
            // stand in for the lot.
            PluginDocument doc = selectedDocs[0].getDocument();
            if (doc instanceof SequenceDocument) {
                // Aminoacid and nucleotide can be selected on their own
                if (DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(selectedDocs[0]))) {
                    return generator.getOptions(new AnnotatedPluginDocument[] {selectedDocs[0]}, selectionWhenPerformingOperation);
                }
            } else {
                // hasSingleAlphabet returns false for anything that is not a sequence or a list,
                // so a non-sequence here is a SequenceListDocument. A standalone document is built
                // from its first nucleotide sequence, or from its first protein sequence when it
                // holds no nucleotides, matching the per-sequence fallback in runOperation.
                SequenceListDocument seqDoc = (SequenceListDocument)doc;
                AnnotatedPluginDocument nucleotide = DocumentUtilities.createAnnotatedPluginDocument(seqDoc.getNucleotideSequences().size() > 0 ?
                                (SequenceDocument) seqDoc.getNucleotideSequences().get(0) : (SequenceDocument) seqDoc.getAminoAcidSequences().get(0));
                if(DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(nucleotide))) {
                    return generator.getOptions(new AnnotatedPluginDocument[] {nucleotide}, selectionWhenPerformingOperation);
                }
            }
        }

        // Also reached when the single-alphabet fallback's lone document fails the signature test.
        throw createUnsupportedDocumentsException();
    }

    /**
     * Builds a chain of inclusive SelectionRanges from the selection's non-zero-length intervals.
     * Intervals are walked from last to first and each new range takes the one built before as its
     * last argument, so the range for the first interval comes back holding the rest. A null
     * selection, or one with only zero-length intervals, gives null.
     */
    static SequenceAnnotationGenerator.SelectionRange toSelectionRange(@Nullable SequenceSelection selectionWhenPerformingOperation) {
        if(selectionWhenPerformingOperation == null) {
            return null;
        }
        SequenceAnnotationGenerator.SelectionRange baseSelectionRange = null;
        List<SequenceSelection.SelectionInterval> intervals = selectionWhenPerformingOperation.getNonZeroLengthIntervals();
        for(int i = intervals.size() - 1; i >= 0; i--) {
            SequenceSelection.SelectionInterval interval = intervals.get(i);
            Interval sequenceRange = interval.getSequencesRange();
            int sequenceMinIndex = sequenceRange.getMin();
            int sequenceMaxIndex = sequenceRange.getMaxInclusive();
            int residueMinIndex = interval.getMinResidue();
            // Example: a selection of residues 10 up to an exclusive end of 20 becomes the
            // inclusive range 10 to 19.
            int residueMaxIndex = interval.getMaxResidue() - 1; // SelectionRange is inclusive
            if(baseSelectionRange == null) {
                baseSelectionRange = new SequenceAnnotationGenerator.SelectionRange(sequenceMinIndex, sequenceMaxIndex, residueMinIndex, residueMaxIndex);

            } else {
                baseSelectionRange = new SequenceAnnotationGenerator.SelectionRange(
                    sequenceMinIndex, sequenceMaxIndex, residueMinIndex, residueMaxIndex, baseSelectionRange
                );
            }
        }
        return baseSelectionRange;
    }

    /**
     * True when some single signature accepts every document on its own. This can pass when
     * DocumentSelectionSignature.matches fails on the full list, for example when a signature's
     * maximum count is 1 but three documents are selected. An empty signature array gives false.
     */
    private static boolean matchesAnySignature(DocumentSelectionSignature[] sig, AnnotatedPluginDocument[] selectedDocs) {
        for (DocumentSelectionSignature signature : sig) {
            boolean isAll = true;
            for (AnnotatedPluginDocument doc : selectedDocs) {
                if (!signature.matches(Arrays.asList(doc))) {
                    isAll = false;
                }
            }
            if (isAll) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts nucleotide and protein sequences across the selection, taking list counts from the
     * NUCLEOTIDE_SEQUENCE_COUNT and PROTEIN_SEQUENCE_COUNT fields and ignoring values that are not
     * Integers. Example: one nucleotide document plus a list with counts 5 and 0 gives 6 and 0, so
     * the result is true. Any non-sequence document gives false at once.
     */
    private static boolean hasSingleAlphabet(AnnotatedPluginDocument[] selectedDocs) {
        int ntCount = 0;
        int aaCount = 0;

        for (AnnotatedPluginDocument doc : selectedDocs) {
            if (NucleotideSequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                ntCount++;
            } else if (AminoAcidSequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                aaCount++;
            } else if (SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                Object nt = doc.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
                if(nt instanceof Integer) {
                    ntCount += (Integer)nt;
                }
                nt = doc.getFieldValue(DocumentField.PROTEIN_SEQUENCE_COUNT);
                if(nt instanceof Integer) {
                    aaCount += (Integer)nt;
                }
            } else {
                // Not a sequence or sequence list
                return false;
            }
        }

        // Also true when both counts are zero, such as for lists whose count fields are missing.
        return ntCount == 0 || aaCount == 0;
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // General options get the same reference flag, so runOperation can read it whichever
        // options path supplied the Options.
        return addReferenceOption(generator.getGeneralOptions());
    }

    @Override
    public String getUniqueId() {
        // this generator keeps its own id unprefixed
        if(generator.getUniqueId().equals("com.nordedex.plugins.stripalignmentcolumns.StripAlignmentColumnsOperation")) {
            // Every other generator gets an Operation_ prefix, so a generator with ID X shows up
            // as operation Operation_X.
            return generator.getUniqueId();
        }
        return "Operation_" + generator.getUniqueId();
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] selectedDocuments, ProgressListener progressListener, Options options, SequenceSelection selectionWhenPerformingOperation) throws DocumentOperationException {
        // Unlike the overridden three-argument form, this overload passes the caller's sequence
        // selection through to the generator.
        return runOperation(selectedDocuments, progressListener, options, selectionWhenPerformingOperation);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] originalDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        return runOperation(originalDocuments, progressListener, options, null);
    }

    /**
     * Reads the reference flag, converts the selection range and prepares the documents, then
     * branches. If every prepared document is an alignment, it uses the alignment paths. Otherwise
     * it runs the sequence paths, where results are applied either at once through the
     * single-sequence generator or afterwards by position in applyResultsToDocuments. Each branch
     * returns the modified inputs together with any generated documents.
     */
    List<AnnotatedPluginDocument> runOperation(AnnotatedPluginDocument[] selectedDocs, ProgressListener progress, Options options, @Nullable SequenceSelection selection) throws DocumentOperationException {
        // Throws if the option is missing, so options must come from getOptions or
        // getGeneralOptions, which always add it.
        boolean applyToReferenced = ((Options.BooleanOption)options.getOption("applyToReferencedSequences")).getValue();
        SequenceAnnotationGenerator.SelectionRange selectionRange = toSelectionRange(selection);
        selectedDocs = prepareDocuments(selectedDocs);

        // Also true for an empty selection. prepareDocuments turns other alignment types into
        // DefaultAlignmentDocument, which is why the casts below hold.
        boolean allAlignments = true;
        for (AnnotatedPluginDocument selectedDoc : selectedDocs) {
            if (!SequenceAlignmentDocument.class.isAssignableFrom(selectedDoc.getDocumentClass())) {
                allAlignments = false;
            }
        }

        List<AnnotatedPluginDocument> toReturn = new ArrayList<AnnotatedPluginDocument>();

        if(allAlignments) {
            // The batch path needs more than one alignment and a signature match on the whole set.
            // A single alignment always goes one at a time through generate, which, unlike
            // generateOnAlignments, also receives the selection range.
            if(selectedDocs.length != 1 &&
                    DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(selectedDocs))) {
                // Generation gets 9 of the 10 progress weights and applying the results gets the
                // last one.
                CompositeProgressListener progTop = new CompositeProgressListener(progress, 9, 1);
                List<SequenceAnnotationGenerator.AnnotationGeneratorResultOnAlignment> alignment = generator.generateOnAlignments(selectedDocs, progTop, options);
                if (progress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                // Results are paired with alignments by index, so the generator must return
                // exactly one per alignment, in input order.
                if (alignment.size() != selectedDocs.length) {
                    throw new IllegalStateException("Operation " + generator.getUniqueId() + " returned " + alignment.size() + " from generateOnAlignments but expected results for " +
                            selectedDocs.length + " alignments");
                }

                // The uniquifier is seeded with all selected alignments, and each alignment is
                // added again just before its own result names are uniquified.
                TrackNameUniquifier keysHolder = new TrackNameUniquifier(Arrays.asList(selectedDocs));
                progTop.beginNextSubtask();
                CompositeProgressListener progSub = new CompositeProgressListener(progTop, alignment.size());
                for (int i = 0; i < alignment.size(); i++) {
                    progSub.beginSubtask();
                    AnnotatedPluginDocument adoc = selectedDocs[i];
                    // Writing results mutates the prepared DefaultAlignmentDocument, which is then
                    // saved through its AnnotatedPluginDocument in applyAlignmentResults.
                    DefaultAlignmentDocument alig = (DefaultAlignmentDocument)adoc.getDocument();
                    SequenceAnnotationGenerator.AnnotationGeneratorResultOnAlignment result = alignment.get(i);
                    keysHolder.addDocument(adoc);
                    List<SequenceAnnotationGenerator.AnnotationGeneratorResult> annots = result.getResults();
                    keysHolder.uniquifyResults(annots);
                    toReturn.addAll(applyAlignmentResults(annots, alig, adoc, progSub, applyToReferenced));
                }
            } else {
                // Run the generator on one alignment at a time
                CompositeProgressListener progSubs = new CompositeProgressListener(progress, selectedDocs.length);
                for (AnnotatedPluginDocument selectedDoc : selectedDocs) {
                    progSubs.beginSubtask();
                    CompositeProgressListener progSub = new CompositeProgressListener(progSubs, 9, 1);
                    DefaultAlignmentDocument doc = (DefaultAlignmentDocument) selectedDoc.getDocument();
                    // Each call gets a one-element array, so the generator's result list covers
                    // only the rows of this alignment.
                    List<SequenceAnnotationGenerator.AnnotationGeneratorResult> resultList = generator.generate(new AnnotatedPluginDocument[] {selectedDoc}, selectionRange, progSub, options);
                    if (progress.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }
                    // Unlike the batch path, each uniquifier here knows only the current
                    // alignment.
                    TrackNameUniquifier keysHolder = new TrackNameUniquifier(Arrays.asList(selectedDoc));
                    keysHolder.uniquifyResults(resultList);
                    progSub.beginNextSubtask();
                    toReturn.addAll(applyAlignmentResults(resultList, doc, selectedDoc, progSub, applyToReferenced));
                }
            }
        } else {
            // Sequences or a mix of sequences and alignments
            CompositeProgressListener progSub = new CompositeProgressListener(progress, 9., 1);

            // A non-null single-sequence generator makes every document go one at a time, with
            // results applied straight away; in that case applyResultsToDocuments is skipped
            // below. Documents also go one at a time when the whole selection fails the
            // generator's signatures.
            SequenceAnnotationGenerator.SingleSequenceResultGenerator ssrg = generator.getSingleSequenceGenerator(options);
            List<SequenceAnnotationGenerator.AnnotationGeneratorResult> resultList;
            // When neither condition holds, the generator runs once on the whole selection and its
            // result list is applied by position afterwards.
            if(ssrg != null || !DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(selectedDocs))) {
                resultList = new ArrayList<SequenceAnnotationGenerator.AnnotationGeneratorResult>();

                // Running on documents one at a time
                CompositeProgressListener genSubs = new CompositeProgressListener(progSub, selectedDocs.length);
                // resultList grows in the same order as documents and list sequences are visited,
                // which is the order applyResultsToDocuments later reads it in.
                for(final AnnotatedPluginDocument selectedDoc : selectedDocs) {
                    genSubs.beginSubtask();
                    if(ssrg != null) {
                        CompositeProgressListener genSub = new CompositeProgressListener(genSubs, 2);
                        // Runs the single-sequence generator on each sequence of a list without
                        // its own progress reporting. Generated documents cannot be returned from
                        // inside a transform, so any such output throws rather than being lost.
                        SequenceDocument.Transformer t = new SequenceDocument.Transformer() {
                            @Override
                            public SequenceDocument transformSequence(SequenceDocument sequence) throws DocumentOperationException {
                                SequenceAnnotationGenerator.AnnotationGeneratorResult result = ssrg.generate(sequence, selectionRange, ProgressListener.EMPTY);
                                if(!result.getGeneratedDocuments().isEmpty()) {
                                    throw new UnsupportedOperationException("addGeneratedDocument is not supported when combined with getSingleSequenceGenerator");
                                }
                                return result.createNewSequenceWhenAppliedTo(sequence);
                            }
                        };
                        PluginDocument sd = selectedDoc.getDocument();
                        // Prepared lists are always DefaultSequenceListDocuments holding one
                        // alphabet (see restrictToAlphabet), which the cast and getAlphabet depend
                        // on.
                        if(sd instanceof SequenceListDocument) {
                            DefaultSequenceListDocument s = (DefaultSequenceListDocument)sd;
                            DefaultSequenceListDocument sequenceListDocument = s.createNewDocumentByTransformingSequences(getAlphabet(s), t, genSub);
                            // A skipped document is neither saved nor returned, and its
                            // cancellation check is skipped as well.
                            if (sequenceListDocument.getNucleotideSequences().size() + sequenceListDocument.getAminoAcidSequences().size() < 1) {
                                // Skip documents that ended up with no sequences in them
                                continue;
                            }
                            s.replaceContents(sequenceListDocument);
                        } else {
                            // prepareDocuments turns other sequence types into
                            // DefaultSequenceDocument before this cast.
                            DefaultSequenceDocument s = (DefaultSequenceDocument)sd;
                            SequenceAnnotationGenerator.AnnotationGeneratorResult result = ssrg.generate(s, selectionRange, genSub);
                            // A sequence the generator marks for deletion is left unchanged,
                            // unsaved and out of the returned list.
                            if (result.isDeleteSequence()) {
                                continue;
                            }
                            applyResult(selectedDoc, s, result);
                        }

                        if(genSub.isCanceled()) {
                            throw new DocumentOperationException.Canceled();
                        }
                        genSub.beginNextSubtask();
                        // The document is saved and returned even when its result changed nothing.
                        selectedDoc.saveDocument(AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PromptUser, genSub);
                        toReturn.add(selectedDoc);
                    } else if(DocumentSelectionSignature.matches(
                            generator.getSelectionSignatures(), Arrays.asList(selectedDoc))) {
                        // A document that matches on its own adds its results in order; they are
                        // applied by position only after the loop.
                        resultList.addAll(generator.generate(new AnnotatedPluginDocument[]{selectedDoc}, selectionRange, genSubs, options));
                    } else {
                        // This document is a SequenceListDocument and the generator cannot process these documents simultaneously,
                        // so we call it for each individual sequence in the list.
                        SequenceListDocument listDocument = (SequenceListDocument) selectedDoc.getDocument();
                        // The prepared list holds one alphabet, so only one of the two loops below
                        // runs, producing one generate call and one set of results per sequence.
                        CompositeProgressListener genSubsub = new CompositeProgressListener(genSubs, listDocument.getNucleotideSequences().size() + listDocument.getAminoAcidSequences().size());
                        for(NucleotideSequenceDocument sequenceDocument : listDocument.getNucleotideSequences()) {
                            genSubsub.beginSubtask();
                            resultList.addAll(generator.generate(
                                    new AnnotatedPluginDocument[]{DocumentUtilities.createAnnotatedPluginDocument(sequenceDocument)},
                                    selectionRange, genSubsub, options));
                            if(genSubsub.isCanceled()) {
                                throw new DocumentOperationException.Canceled();
                            }
                        }
                        for(AminoAcidSequenceDocument sequenceDocument : listDocument.getAminoAcidSequences()) {
                            genSubsub.beginSubtask();
                            resultList.addAll(generator.generate(
                                    new AnnotatedPluginDocument[]{DocumentUtilities.createAnnotatedPluginDocument(sequenceDocument)},
                                    selectionRange, genSubsub, options));
                            if(genSubsub.isCanceled()) {
                                throw new DocumentOperationException.Canceled();
                            }
                        }
                    }
                    if(genSubs.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }
                }
            } else {
                // all documents at once:
                resultList = generator.generate(selectedDocs, selectionRange, progSub, options);
            }

            // Checked on the top-level listener so that cancellation during the single batch call
            // is caught as well.
            if(progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // Moves to the last tenth of progress, which is spent applying results.
            progSub.beginNextSubtask();
            // The single-sequence path has already applied, saved and collected its documents.
            if(ssrg == null) {
                toReturn.addAll(applyResultsToDocuments(selectedDocs, resultList, progSub));
            }
        }

        return toReturn;
    }

    /**
     * Null flags keep each document's own view and alphabet, and let prepareDocumentsWithFlags
     * search the alternatives when the generator rejects them.
     */
    private AnnotatedPluginDocument[] prepareDocuments(AnnotatedPluginDocument[] selectedDocs) throws DocumentOperationException {
        return prepareDocumentsWithFlags(null, null, selectedDocs);
    }

    /**
     * Duplicates each document and converts it: combined documents to a sequence or an alignment,
     * other alignment and sequence types to the Default classes, and lists to one alphabet.
     * forceGraph picks the sequence view for combined documents and forceNt picks the alphabet for
     * mixed lists. Only the top-level call, with both flags null, tries alternatives, so recursion
     * is one level deep.
     */
    private AnnotatedPluginDocument[] prepareDocumentsWithFlags(Boolean forceGraph, Boolean forceNt, AnnotatedPluginDocument... selectedDocs) throws DocumentOperationException {
        AnnotatedPluginDocument[] toReturn = new AnnotatedPluginDocument[selectedDocs.length];
        for(int i = 0; i < selectedDocs.length; i++) {
            AnnotatedPluginDocument doc = selectedDocs[i];
            doc = DocumentUtilities.duplicateDocumentThrowingDocumentOperationExceptionOnFailure(doc, false);
            Class<? extends PluginDocument> documentClass = doc.getDocumentClass();
            if(CombinedAlignmentAndSequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                // The combined document's current view decides the default. Example: a document
                // showing the sequence view becomes a DefaultSequenceDocument unless forceGraph is
                // false.
                boolean isGraph = ((CombinedAlignmentAndSequenceDocument)doc.getDocument()).showSequenceView();
                if(forceGraph != null) {
                    isGraph = forceGraph;
                }
                if(isGraph) {
                    doc = SequenceDocumentConverter.toDefaultSequenceDocument(doc);
                } else {
                    doc = SequenceDocumentConverter.toDefaultAlignmentDocument(doc);
                }
            } else if(SequenceAlignmentDocument.class.isAssignableFrom(documentClass) && !DefaultAlignmentDocument.class.isAssignableFrom(documentClass)) {
                doc = SequenceDocumentConverter.toDefaultAlignmentDocument(doc);
            } else if(SequenceDocument.class.isAssignableFrom(documentClass) && !DefaultSequenceDocument.class.isAssignableFrom(documentClass)) {
                doc = SequenceDocumentConverter.toDefaultSequenceDocument(doc);
            } else if(SequenceListDocument.class.isAssignableFrom(documentClass)) {
                // Lists that already hold a single alphabet may pass through unchanged (see
                // restrictToAlphabet).
                doc = restrictToAlphabet(forceNt, doc);
            }
            toReturn[i] = doc;
        }

        // Three passes each try the four flag pairs in the order (graph, nt), (graph, protein),
        // (alignment, nt), (alignment, protein); each attempt duplicates the original selection
        // again.
        if(forceGraph == null && forceNt == null && !DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(toReturn))) {
            for(boolean isGraph : new boolean[] { true, false }) {
                for(boolean isNt : new boolean[] { true, false }) {
                    AnnotatedPluginDocument[] deCombined = prepareDocumentsWithFlags(isGraph, isNt, selectedDocs);
                    if(DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(deCombined))) {
                        return deCombined;
                    }
                }
            }
            // and with each sequence individually
            for(boolean isGraph : new boolean[] { true, false }) {
                // Second pass: every document must match on its own, as matchesAnySignature checks
                // in matchOptions.
                for(boolean isNt : new boolean[] { true, false }) {
                    AnnotatedPluginDocument[] deCombined = prepareDocumentsWithFlags(isGraph, isNt, selectedDocs);
                    boolean ok = true;
                    for(AnnotatedPluginDocument d : deCombined) {
                        if(!DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(new AnnotatedPluginDocument[] { d }))) {
                            ok = false;
                        }
                    }
                    if(ok) {
                        return deCombined;
                    }
                }
            }
            // Third pass: a list is accepted when its first sequence would be accepted alone,
            // which is the case runOperation handles by calling the generator once per sequence.
            for(boolean isGraph : new boolean[] { true, false }) {
                for(boolean isNt : new boolean[] { true, false }) {
                    AnnotatedPluginDocument[] deCombined = prepareDocumentsWithFlags(isGraph, isNt, selectedDocs);
                    boolean ok = true;
                    for(AnnotatedPluginDocument d : deCombined) {
                        if(SequenceListDocument.class.isAssignableFrom(d.getDocumentClass())) {
                            SequenceListDocument listDocument = (SequenceListDocument) d.getDocument();
                            // After restrictToAlphabet a list holds one alphabet, so this picks
                            // the first sequence of whichever alphabet is present.
                            SequenceDocument platinumSequence = (SequenceDocument) (
                                    listDocument.getNucleotideSequences().size() > 0 ?
                                            listDocument.getNucleotideSequences().get(0) :
                                            listDocument.getAminoAcidSequences().get(0));
                            if(!DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(new AnnotatedPluginDocument[] { DocumentUtilities.createAnnotatedPluginDocument(platinumSequence) }))) {
                                ok = false;
                                break;
                            }
                        } else if(!DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(new AnnotatedPluginDocument[] { d }))) {
                            ok = false;
                            break;
                        }
                    }
                    if(ok) {
                        return deCombined;
                    }
                }
            }
            // Reached only after all twelve attempts fail.
            throw createUnsupportedDocumentsException();
        }

        return toReturn;
    }

    /**
     * Strips a trailing ellipsis from the action name, so a name such as Find Motifs... reads Find
     * Motifs in the message.
     */
    private DocumentOperationException createUnsupportedDocumentsException() {
        String titleName = generator.getActionOptions().getName();
        if(titleName.endsWith("...")) {
            titleName = titleName.substring(0, titleName.length() - 3);
        }
        return new DocumentOperationException(titleName + " isn't designed to run on the type of documents provided.");
    }

    /**
     * Returns a DefaultSequenceListDocument holding only one alphabet. Nucleotides are kept when
     * present unless forceNt is false and both alphabets exist. Example: a list of 3 nucleotide
     * and 2 protein sequences keeps the 3 nucleotides with forceNt null or true, and becomes a new
     * list of the 2 proteins with forceNt false.
     */
    private static AnnotatedPluginDocument restrictToAlphabet(Boolean forceNt, AnnotatedPluginDocument doc) throws DocumentOperationException {
        SequenceListDocument listDocument = (SequenceListDocument)doc.getDocument();
        if(forceNt == null && listDocument instanceof DefaultSequenceListDocument) {
            if (listDocument.getNucleotideSequences().size() == 0 ||
                    listDocument.getAminoAcidSequences().size() == 0) {
                // With no forcing, a default list that already holds one alphabet is returned as
                // it stands.
                return doc;
            }
        }
        boolean restrictToNts = listDocument.getNucleotideSequences().size() > 0;
        if(forceNt != null && listDocument.getNucleotideSequences().size() > 0 && listDocument.getAminoAcidSequences().size() > 0) {
            restrictToNts = forceNt;
        }
        // A default list already holding only the chosen alphabet is reused; any other type is
        // always rebuilt, even when it holds one alphabet.
        if(listDocument instanceof DefaultSequenceListDocument) {
            if (restrictToNts && listDocument.getAminoAcidSequences().isEmpty()) {
                return doc;
            } else if (!restrictToNts && listDocument.getNucleotideSequences().isEmpty()) {
                return doc;
            }
        }

        DefaultSequenceListDocument newDocument;
        if(restrictToNts) {
            newDocument = DefaultSequenceListDocument.forNucleotideSequences(listDocument.getNucleotideSequences());
        } else {
            newDocument = DefaultSequenceListDocument.forAminoAcidSequences(listDocument.getAminoAcidSequences());
        }
        // Pairing is carried over only when nucleotides are kept. The whole manager is used when
        // the source has one; otherwise mates are copied per index, which line up because the new
        // list is built from the same nucleotide list.
        if(restrictToNts && (listDocument instanceof PairedReads)) {
            // preserve the pairings
            PairedReads pairedReads = (PairedReads)listDocument;
            PairedReadManager manager = pairedReads.getImmutablePairedReadManager();
            if(manager != null) {
                newDocument.setPairedReadsManager(manager);
            } else {
                int size = newDocument.getNucleotideSequences().size();
                for(int i = 0; i < size; i++) {
                    int mateIndex = pairedReads.getMateIndex(i);
                    if(mateIndex >= 0) {
                        newDocument.setMates(i, mateIndex, pairedReads.getMateExpectedDistance(i));
                    }
                }
            }
        }

        // The new list gets the source's name and notes copied across.
        AnnotatedPluginDocument toReturn = DocumentUtilities.createAnnotatedPluginDocument(newDocument);
        toReturn.setName(doc.getName());
        DocumentNoteUtilities.addNotesTo(toReturn, doc.getDocumentNotes(false).getAllNotes());
        return toReturn;
    }

    /**
     * Applies a flat result list to documents in order, using one shared counter: a sequence
     * document takes one result and a list takes one per sequence. Example: a sequence followed by
     * a list of three uses results 0 to 3, and fewer results throw in getResultAt. A document is
     * returned when its results changed something or when they created no documents, so a document
     * whose results only produced new documents is left out.
     */
    private List<AnnotatedPluginDocument> applyResultsToDocuments(AnnotatedPluginDocument[] selectedDocs, List<SequenceAnnotationGenerator.AnnotationGeneratorResult> resultList, ProgressListener progress) throws DocumentOperationException {
        final Counter j = new Counter(0);
        CompositeProgressListener progSubs = new CompositeProgressListener(progress, selectedDocs.length);
        List<AnnotatedPluginDocument> toReturn = new ArrayList<AnnotatedPluginDocument>();
        for (final AnnotatedPluginDocument selectedDoc : selectedDocs) {
            progSubs.beginSubtask();
            PluginDocument sd = selectedDoc.getDocument();
            // Atomic holders let the anonymous transformer below set these flags, since locals
            // captured by it must be effectively final.
            final AtomicBoolean addDoc = new AtomicBoolean(false);
            final AtomicBoolean generatedDoc = new AtomicBoolean(false);
            if (sd instanceof SequenceDocument) {
                DefaultSequenceDocument s = (DefaultSequenceDocument) sd;

                SequenceAnnotationGenerator.AnnotationGeneratorResult result = getResultAt(resultList, j);
                // The deleted sequence's document is neither saved nor returned, and its
                // cancellation check is skipped.
                if (result.isDeleteSequence()) {
                    continue;
                }
                applyResult(selectedDoc, s, result);
                if (!result.getGeneratedDocuments().isEmpty()) {
                    generatedDoc.set(true);
                    toReturn.addAll(result.getGeneratedDocuments());
                }
                if (!result.isEmpty() && !result.isDeleteSequence()) {
                    addDoc.set(true);
                }
            } else if (sd instanceof SequenceListDocument) {
                DefaultSequenceListDocument s = (DefaultSequenceListDocument) sd;

                // Each sequence in the list consumes the next result in turn; the alphabet comes
                // from the one-alphabet list built during preparation.
                s.replaceContents(s.createNewDocumentByTransformingSequences(getAlphabet(s), new SequenceDocument.Transformer() {
                    @Override
                    public SequenceDocument transformSequence(SequenceDocument sequence) throws DocumentOperationException {
                        SequenceAnnotationGenerator.AnnotationGeneratorResult result = getResultAt(resultList, j);
                        if (!result.getGeneratedDocuments().isEmpty()) {
                            // Additions from inside the transformer are synchronized on the shared
                            // output list.
                            synchronized (toReturn) {
                                generatedDoc.set(true);
                                toReturn.addAll(result.getGeneratedDocuments());
                            }
                        }
                        if (!result.isEmpty() && !result.isDeleteSequence()) {
                            addDoc.set(true);
                        }
                        return result.createNewSequenceWhenAppliedTo(sequence);
                    }

                }, ProgressListener.EMPTY, false));
            } else {
                throw new IllegalStateException("Unexpected class " + sd.getClass());
            }
            // Saved whether or not it ends up in the returned list.
            selectedDoc.saveDocument(AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PromptUser, progSubs);
            if(addDoc.get() || !generatedDoc.get()) {
                toReturn.add(selectedDoc);
            }

            if(progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
        }
        return toReturn;
    }

    /**
     * Writes a result into an existing sequence in place: the result builds a new sequence, and
     * its residues, annotations and, for graph sequences, graph data are copied back into s.
     * Tracks, document fields and notes follow, with notes going onto the annotated document
     * rather than the sequence.
     */
    private void applyResult(AnnotatedPluginDocument selectedDoc, DefaultSequenceDocument s, SequenceAnnotationGenerator.AnnotationGeneratorResult result) {
        SequenceDocument sequenceDocument = result.createNewSequenceWhenAppliedTo(s);

        assert sequenceDocument != null;

        // The cast assumes that a graph result comes from a sequence that is itself a
        // DefaultNucleotideGraphSequence.
        if(sequenceDocument instanceof NucleotideGraphSequenceDocument) {
            NucleotideGraphSequenceDocument graphDoc = (NucleotideGraphSequenceDocument) sequenceDocument;
            ((DefaultNucleotideGraphSequence)s).setSequenceAndAnnotationsAndGraph(
                    graphDoc.getCharSequence(),
                    graphDoc.getSequenceAnnotations(),
                    graphDoc
            );
        } else {
            s.setSequenceAndAnnotations(
                    sequenceDocument.getCharSequence(),
                    sequenceDocument.getSequenceAnnotations()
            );
        }
        result.applyTracksToAddTo(s.getTrackManager(false));
        for(DocumentFieldAndValue documentFieldAndValue : result.getDocumentFieldsToSet()) {
            DocumentField field = documentFieldAndValue.getField();
            Object value = documentFieldAndValue.getValue();
            // The name field goes through setName with the value's string form; every other field
            // is stored as given.
            if(field.equals(DocumentField.NAME_FIELD)) {
                s.setName(value.toString());
            } else {
                s.setFieldValue(field, value);
            }
        }
        for(DocumentNote documentNote : result.getDocumentNotesToSet()) {
            selectedDoc.getDocumentNotes(true).setNote(documentNote);
        }
    }

    /**
     * Throws for a list holding both alphabets; an empty list counts as protein.
     */
    private SequenceDocument.Alphabet getAlphabet(DefaultSequenceListDocument s) {
        if(s.getNucleotideSequences().size() > 0 && s.getAminoAcidSequences().size() > 0) {
            throw new IllegalStateException();
        }
        return s.getNucleotideSequences().size() > 0 ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;
    }

    /**
     * Each call consumes the next index from the shared counter, tying results to documents purely
     * by the order in which they are visited.
     */
    private SequenceAnnotationGenerator.AnnotationGeneratorResult getResultAt(List<SequenceAnnotationGenerator.AnnotationGeneratorResult> resultList, Counter j) {
        int index = j.next();
        if(index < resultList.size()) {
            return resultList.get(index);
        }
        throw new IllegalStateException("Generator " + generator.getUniqueId() + " didn't return enough sequences for the documents provided. " +
                "It only provided " + resultList.size() + " results");
    }

    /**
     * Writes one alignment's results row by row. A results-on-single-sequence list touches only
     * its own index, a list of the row count covers every row, and a list one short covers all but
     * the last row; other sizes throw. Example: for 4 rows, 3 results update rows 0 to 2 and 5
     * results throw. A single-sequence index equal to the row count reaches the consensus branch.
     */
    private List<AnnotatedPluginDocument> applyAlignmentResults(List<SequenceAnnotationGenerator.AnnotationGeneratorResult> resultList,
                                                                DefaultAlignmentDocument alig, AnnotatedPluginDocument selectedAlignment,
                                                                ProgressListener prog, boolean applyToReferenced) throws DocumentOperationException.Canceled {
        int startCount = 0;
        int endCount = alig.getNumberOfSequences();
        if(resultList instanceof SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence) {
            SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence annotationGeneratorResultsOnSingleSequence = (SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence)resultList;
            startCount = annotationGeneratorResultsOnSingleSequence.getResultIndex();
            endCount = startCount + 1;
        } else if(endCount == resultList.size() + 1) {
            // one result fewer than the number of sequences is let through
            endCount = resultList.size();
        } else if(endCount != resultList.size()) {
            throw new IllegalStateException(
                    "Annotation generator " + generator.getUniqueId() + " returned " + resultList.size() + " results for an alignment of " +
                            alig.getNumberOfSequences() + " sequences");
        }
        List<AnnotatedPluginDocument> toReturn = new ArrayList<AnnotatedPluginDocument>();
        boolean addAlignment = false;
        boolean notEmpty = false;
        for(int i = startCount; i < endCount; i++) {
            SequenceAnnotationGenerator.AnnotationGeneratorResult res = resultList.get(i);
            toReturn.addAll(res.getGeneratedDocuments());
            if (!res.isEmpty()) {
                notEmpty = true;
            }
            if(!res.getGeneratedDocuments().isEmpty()) {
                addAlignment = true;
            }
            if (i == alig.getNumberOfSequences()) {
                // the result for the consensus
                List<SequenceAnnotation> annots = new ArrayList<SequenceAnnotation>(alig.getAnnotationsOnConsensus());
                // Removals happen before additions, so an annotation that a result both removes
                // and adds stays in place.
                annots.removeAll(res.getAnnotationsToRemove());
                annots.addAll(res.getAnnotationsToAdd());
                if(!res.getSequenceTracksToAdd().isEmpty()) {
                    res.applyTracksToAddTo(alig.getTrackManager(false));
                }
                alig.setAnnotationsOnConsensus(annots);
                for(DocumentFieldAndValue documentFieldAndValue : res.getDocumentFieldsToSet()) {
                    // Fields from the consensus result are set on the alignment document itself
                    // rather than on a row.
                    selectedAlignment.setFieldValue(documentFieldAndValue.getField(), documentFieldAndValue.getValue());
                }
            } else {
                SequenceDocument sequenceDocument = alig.getSequence(i);
                SequenceDocument newSequence = res.createNewSequenceWhenAppliedTo(
                    sequenceDocument
                );
                List<SequenceAnnotation> annotations = newSequence.getSequenceAnnotations();
                List<SequenceTrack> tracks = res.getSequenceTracksToAdd();
                // A row that cannot hold a track manager gets the track annotations merged in as
                // plain annotations, and the emptied list skips the track step below.
                if(!tracks.isEmpty() && !(sequenceDocument instanceof SequenceTrack.Manager.Provider)) {
                    for(SequenceTrack track : tracks) {
                        annotations.addAll(track.getSequenceAnnotations(ProgressListener.EMPTY));
                    }
                    tracks = Collections.emptyList();
                }
                NucleotideGraph graph = newSequence instanceof NucleotideGraph ? (NucleotideGraph) newSequence : null;
                alig.updateSequence(
                    i, newSequence.getCharSequence(), annotations, graph, applyToReferenced
                );
                if(!tracks.isEmpty()) {
                    // The row's link to its referenced document is cleared before tracks are
                    // added, unless the user chose to apply annotations to referenced sequences.
                    if(!applyToReferenced) {
                        alig.setReferencedDocument(i, null);
                    }
                    res.applyTracksToAddTo(((SequenceTrack.Manager.Provider)sequenceDocument).getTrackManager(false));
                }
                for(DocumentFieldAndValue documentFieldAndValue : res.getDocumentFieldsToSet()) {
                    alig.setFieldValue(i, documentFieldAndValue.getField(), documentFieldAndValue.getValue(), false);
                }
            }
        }

        // We add the alignment as a modified document if there was something actually done to it.
        // otherwise it is just ignored - this stops us getting unwanted modified documents every time when the operation
        // actually does something else.
        if(notEmpty || !addAlignment) {
            // A failed or declined save is treated as a cancellation; otherwise the alignment is
            // returned after any generated documents.
            if (!selectedAlignment.saveDocument(AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PromptUser, prog)) {
                throw new DocumentOperationException.Canceled();
            }
            toReturn.add(selectedAlignment);
        }

        if(prog.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        return toReturn;
    }

}
