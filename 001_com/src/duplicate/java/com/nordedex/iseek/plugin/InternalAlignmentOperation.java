/*
 * Wraps an AlignmentOperation as one or more menu-level document operations and turns the raw rows
 * it returns into an alignment document. createOperations builds one instance per alphabet variant
 * plus a generic instance that picks its alphabet from the selection. getOptions counts distinct
 * input sequences to warn about duplicates, or swaps in a fixed options panel when only one
 * distinct sequence remains. alignDocuments maps characters to the set the wrapped operation
 * supports, drops duplicates, calls align, and matches every input back to an aligned row: whole,
 * as a contained stretch, or through its reverse complement. These matches drive the rebuilding of
 * each aligned row with the original characters, annotations and graph.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.SequenceDocumentFactory;
import com.nordedex.geneious.common.privateapi.LocalDatabaseServices;
import com.nordedex.geneious.plugins.NordedexAlignmentOperation;
import com.nordedex.geneious.plugins.alignment.AlignmentInput;
import com.nordedex.geneious.plugins.alignment.AlignmentUtilities;
import com.nordedex.geneious.plugins.alignment.CharacterMapper;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.Dialogs.DialogIcon;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument.ReferencedSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions.Category;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class InternalAlignmentOperation extends DocumentOperation {
    /**
     * The wrapped operation; titles, help, options, scoring and the actual alignment are all
     * delegated to it.
     */
    private final AlignmentOperation operation;
    /**
     * Fixed alphabet of this variant, or null for the generic variant, which then takes its
     * alphabet from the first selected document in getAlphabet and sits in an alignment submenu
     * instead of the Tools menu.
     */
    private final Alphabet alphabet;
    /**
     * Passed to createUniqueId and createSelectionSignatures; in getTitle it appends the alphabet
     * name, so only the true variants get "Nucleotide" or "Protein" in their titles.
     */
    private final boolean matchesOtherAlphabet;
    /**
     * Added to the wrapped operation's tab position to order the Tools menu entries; the generic
     * variant is given 0.004 but never reads it, because it is not placed in the main menu.
     */
    private final double positionIncrement;

    /**
     * Builds the alphabet variants, then lets a NordedexAlignmentOperation replace or reorder that
     * list before it is returned.
     */
    static List<? extends DocumentOperation> createOperations(AlignmentOperation operation) {
        List<? extends DocumentOperation> result = createAlphabetOperations(operation);
        if(operation instanceof NordedexAlignmentOperation) {
            result = ((NordedexAlignmentOperation)operation).adjustOperations(result);
        }
        return result;
    }

    /**
     * Supporting both alphabets yields four variants (each alphabet with the flag false and then
     * true). Supporting one alphabet yields a single variant with the flag true. The generic
     * variant is then added, giving five or two entries in all.
     */
    private static List<? extends DocumentOperation> createAlphabetOperations(AlignmentOperation operation) {
        List<DocumentOperation> result = new ArrayList<DocumentOperation>();
        if(operation.supportsAlphabet(Alphabet.NUCLEOTIDE)) {
            if(operation.supportsAlphabet(Alphabet.PROTEIN)) {
                result.addAll(Arrays.asList(
                        new InternalAlignmentOperation(operation, Alphabet.NUCLEOTIDE, false, 0.000),
                        new InternalAlignmentOperation(operation, Alphabet.PROTEIN, false, 0.001),
                        new InternalAlignmentOperation(operation, Alphabet.NUCLEOTIDE, true, 0.002),
                        new InternalAlignmentOperation(operation, Alphabet.PROTEIN, true, 0.003)
               ));
            }
            else {
                result.add(new InternalAlignmentOperation(operation, Alphabet.NUCLEOTIDE, true, 0.000));
            }
        }
        else if(operation.supportsAlphabet(Alphabet.PROTEIN)) {
            result.add(new InternalAlignmentOperation(operation, Alphabet.PROTEIN, true, 0.000));
        }
        else {
            // Thrown before the generic variant is added, so an operation supporting neither
            // alphabet produces no entries.
            throw new IllegalStateException("Must match at least one alphabet");
        }
        result.add(new InternalAlignmentOperation(operation, null, true, 0.0040));

        return result;

    }

    public InternalAlignmentOperation(AlignmentOperation alignmentOperation, Alphabet alphabet, boolean matchIfAlsoMatchesForOtherAlphabet, double positionIncrement) {
        this.operation = alignmentOperation;
        this.alphabet = alphabet;
        this.matchesOtherAlphabet = matchIfAlsoMatchesForOtherAlphabet;
        this.positionIncrement = positionIncrement;
    }

    /**
     * Alphabet variants go into the Tools menu, toolbar and popup menu but not into workflows. The
     * generic variant is wrapped in a submenu named after the Alignment category, and only it is
     * offered to workflows.
     */
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions actionOptions = new GeneiousActionOptions(
                getTitle(),
                operation.getDescription(),
                operation.getIcons(),
                alphabet != null ? Category.Alignment : Category.None
        );

        if(alphabet != null) {
            // Example: tab position 5 gives 5.000, 5.001, 5.002 and 5.003 for the four variants
            // when both alphabets are supported, keeping them in creation order.
            actionOptions.setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, operation.getTabPosition() + positionIncrement);
            actionOptions.setInMainToolbar(true).setInPopupMenu(true).setProOnly(operation.isProOnly());
            actionOptions.setAvailableToWorkflows(false);
        }
        else {
            actionOptions = GeneiousActionOptions.createSubmenuActionOptions(
                    new GeneiousActionOptions(Category.Alignment.name()),
                    actionOptions
            );
            actionOptions.setAvailableToWorkflows(true);
        }

        return actionOptions;
    }

    /**
     * The prefix, alphabet and flag together keep each variant's id distinct; toString returns the
     * same id.
     */
    public String getUniqueId() {
        return AlignmentUtilities.createUniqueId(operation.getUniqueIdPrefix(), alphabet, matchesOtherAlphabet);
    }

    protected String getTitle() {
        // Example: operation name "X" with NUCLEOTIDE and the flag true gives "X Nucleotide
        // Alignment"; the flag false or a null alphabet gives "X Alignment".
        String nameSuffix = alphabet != null ? (matchesOtherAlphabet ? (" " + (alphabet == Alphabet.NUCLEOTIDE ? "Nucleotide" : "Protein")) : "") : "";
        return MessageFormat.format("{0} Alignment", operation.getName() + nameSuffix );
    }

    @Override
    public String getHelp() {
        return operation.getHelp();
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // The generic variant accepts two or more nucleotide or protein sequences or alignments
        // when both alphabets are supported; otherwise it uses the utility's signatures for the
        // one supported alphabet with the flag false.
        if (alphabet == null) {
            if (operation.supportsAlphabet(Alphabet.NUCLEOTIDE) && operation.supportsAlphabet(Alphabet.PROTEIN)) {
                return new DocumentSelectionSignature[]{
                        DocumentSelectionSignature.forNucleotideSequences(2, Integer.MAX_VALUE),
                        DocumentSelectionSignature.forProteinSequences(2, Integer.MAX_VALUE),
                        DocumentSelectionSignature.forNucleotideAlignment(2, Integer.MAX_VALUE),
                        DocumentSelectionSignature.forProteinAlignment(2, Integer.MAX_VALUE)
                };
            }
            else if (operation.supportsAlphabet(Alphabet.NUCLEOTIDE)) {
                return AlignmentUtilities.createSelectionSignatures(Alphabet.NUCLEOTIDE, false, 2);
            } else {
                return AlignmentUtilities.createSelectionSignatures(Alphabet.PROTEIN, false, 2);
            }
        }
        return AlignmentUtilities.createSelectionSignatures(alphabet, matchesOtherAlphabet, 2);
    }

    /**
     * Reads the loaded selection, chooses the alphabet, and asks the wrapped operation for
     * options, describing whether the run is pairwise or a profile alignment; duplicate counting
     * may add a warning or replace the options entirely.
     */
    public Options getOptions(DocumentOperationInput input) throws DocumentOperationException {
        AnnotatedPluginDocument[] docs = input.getInputDocumentsArray();
        Alphabet alphabet = getAlphabet(docs);
        // A profile run is a single selected document that is itself an alignment.
        boolean isProfile = docs.length == 1 && DocumentType.isAlignment(docs[0]);
        // This count comes from document field values, so it is known before any sequence is read.
        long sequenceCount = SequenceUtilities.getNumberOfSequences(Arrays.asList(docs), alphabet);
        String warning = null;
        // Counting distinct sequences reads every sequence, so it is only done under the size
        // limit; otherwise the field-based count is kept.
        if(isWithinSizeLimit(docs, sequenceCount)) {
            AlignmentInput alignmentInput = new AlignmentInput(docs, alphabet);
            long totalSequences = alignmentInput.getSequenceCount();
            // The cap is 2 for a profile and 100 otherwise; past the cap the count becomes
            // Integer.MAX_VALUE, which hides the warning. Example: 150 selected, 40 distinct gives
            // "150 sequences are selected but only 40 are unique"; 150 selected, 120 distinct
            // exceeds 100 and gives no warning.
            sequenceCount = countUniqueSequences(alphabet, alignmentInput, isProfile ? 2 : 100);
            if(totalSequences > sequenceCount) {
                warning = totalSequences + " sequences are selected but only " + sequenceCount + " are unique";
            }
        }
        else {
            sequenceCount = (int) sequenceCount;
        }
        // The third InputProperties argument tells the wrapped operation whether exactly two
        // distinct sequences remain, so a capped count never counts as pairwise.
        Options options = operation.getOptions(new AlignmentOperation.InputProperties(input.getLocationOptions(), alphabet, sequenceCount == 2, isProfile));
        // When all inputs collapse to one distinct sequence, the options just built are discarded
        // for the marker options, which later stop shouldPreserveOrder, computeScore and
        // shouldRefine from consulting the wrapped operation.
        if(sequenceCount == 1) {
            return new OnlyOneSequenceOptions(operation);
        }
        // The duplicate warning is appended as a label with the 16-pixel warning icon.
        if(warning != null) {
            ((Options.LabelOption)options.addLabel(warning)).setIcon(
                    IconUtilities.getIcons(new String[]{"warning16.png", "warning24.png", "warning32.png", "warning48.png", "warning64.png" }).getIcon16()
            );
        }

        return options;
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // Falls back to the default general options when the wrapped operation throws.
        try {
            return operation.getGeneralOptions();
        } catch (DocumentOperationException e) {
            return super.getGeneralOptions();
        }
    }

    /**
     * When the total length is unknown (-1), only the sequence count is checked, against
     * 1,000,000. Otherwise each sequence is weighted as 1000 characters. Example: 500 sequences
     * totalling 5,000,000 residues gives 500,000 + 5,000,000, which is under 100,000,000, so it is
     * within the limit.
     */
    private boolean isWithinSizeLimit(AnnotatedPluginDocument[] docs, long sequenceCount) {
        long totalLength = getTotalLength(docs);
        if(totalLength == -1) {
            return sequenceCount < 1000000;
        }
        else {
            return (sequenceCount*1000) + totalLength < 100000000;
        }
    }

    /**
     * Sums lengths from field values without loading sequences. It returns -1 as soon as a
     * document is neither a sequence nor a sequence list, or a list lacks the nucleotide count
     * field.
     */
    private static long getTotalLength(AnnotatedPluginDocument[] docs) {
        long total = 0;
        for(AnnotatedPluginDocument doc : docs) {
            if(DocumentType.isSequence(doc)) {
                total += (Integer) doc.getFieldValue(DocumentField.SEQUENCE_LENGTH);
            }
            else if(DocumentType.isSequenceList(doc)) {
                Long lengthField = (Long) doc.getFieldValue(DocumentField.NUCLEOTIDES_COUNT);
                if(lengthField == null) {
                    return -1;
                }
                total += lengthField;
            }
            else {
                return -1;
            }
        }
        return total;
    }

    /**
     * A fixed alphabet wins. Otherwise only the first document decides: a nucleotide or amino-acid
     * document class first, then a positive nucleotide-sequence count field for other types such
     * as lists. It falls back to protein, so a mixed selection follows its first document.
     */
    public Alphabet getAlphabet(AnnotatedPluginDocument[] docs) {
        if(alphabet != null) {
            return alphabet;
        }
        docs[0].getDocumentClass();
        if(NucleotideSequenceDocument.class.isAssignableFrom(docs[0].getDocumentClass())) {
            return Alphabet.NUCLEOTIDE;
        }
        if(AminoAcidSequenceDocument.class.isAssignableFrom(docs[0].getDocumentClass())) {
            return Alphabet.PROTEIN;
        }
        int nucleotideSequenceCount = getNucleotideSequenceCount(docs[0]);
        if(nucleotideSequenceCount > 0) {
            return Alphabet.NUCLEOTIDE;
        }
        return Alphabet.PROTEIN;
    }

    /**
     * Returns 0 when the field is missing or its text is not an integer; the parse failure is
     * printed and otherwise ignored.
     */
    private static int getNucleotideSequenceCount(AnnotatedPluginDocument document) {
        Object fieldValue = document.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
        if(fieldValue != null) {
            try {
                return Integer.parseInt(fieldValue.toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Options shown when every selected sequence is the same after mapping; the helpers below
     * detect it by type with instanceof.
     */
    private static class OnlyOneSequenceOptions extends Options {
        OnlyOneSequenceOptions(AlignmentOperation operation) {
            super(operation.getClass());
            addLabel("All sequences are identical.  Options will not affect the result of the alignment");
        }
    }

    /*
     * Counts the number of sequences that are unique after mapping to the operation's supported characters and removing gaps.
     * Once a count exceeds maxValue, Integer.MAX_VALUE is returned
     */
    private int countUniqueSequences(Alphabet alphabet, AlignmentInput input, int maxValue) throws DocumentOperationException {
        // Same character-set preparation as alignDocuments, so uniqueness is judged on the
        // sequences the wrapped operation would actually receive; "-" is added so gaps survive
        // mapping, and a null set means no mapping.
        String alphabetString = operation.getSupportedCharacters(alphabet);
        if(alphabetString != null && !alphabetString.contains("-")) {
            alphabetString = alphabetString + "-";
        }
        CharacterMapper characterMapper = alphabetString == null ? null : CharacterMapper.create(alphabet, alphabetString);

        List<CharSequence> sequences = input.getSequences();
        // Unaligned input compares all sequences at once. For aligned input, rows are grouped by
        // length first, so rows of different lengths are counted as distinct without being
        // compared.
        if(input.isUnaligned()) {
            return countUniqueInList(maxValue, characterMapper, sequences);
        }
        else {
            return countUniqueByLength(maxValue, characterMapper, groupByLength(sequences));
        }
    }

    /**
     * Adds each mapped, gap-free sequence to a set and stops as soon as the set grows past
     * maxValue. Example: maxValue 2 with three distinct sequences returns Integer.MAX_VALUE on the
     * third.
     */
    private int countUniqueInList(int maxValue, CharacterMapper characterMapper, List<CharSequence> sequences) throws DocumentOperationException {
        LinkedHashSet<CharSequence> set = new LinkedHashSet<CharSequence>();
        for(CharSequence sequence : sequences) {
            set.add(mapSequence(characterMapper, true, sequence));
            if(set.size() > maxValue) {
                return Integer.MAX_VALUE;
            }
        }
        return set.size();
    }

    /**
     * A length shared by a single row counts as one without mapping it. Larger groups get the
     * remaining budget maxValue - total, so the cap applies to the running total across all
     * groups.
     */
    private int countUniqueByLength(int maxValue, CharacterMapper characterMapper, Map<Integer, List<CharSequence>> lengthMap) throws DocumentOperationException {
        int total = 0;
        for(Map.Entry<Integer, List<CharSequence>> entry : lengthMap.entrySet()) {
            if(entry.getValue().size() == 1) {
                total++;
            }
            else {
                int count = countUniqueInList(maxValue - total, characterMapper, entry.getValue());
                if(count == Integer.MAX_VALUE) {
                    return Integer.MAX_VALUE;
                }
                total += count;
            }
        }
        return total;
    }

    /**
     * A HashMap keyed by length, so group order is arbitrary; only the counts built from the
     * groups are used.
     */
    private static Map<Integer, List<CharSequence>> groupByLength(List<CharSequence> sequences) {
        Map<Integer, List<CharSequence>> result = new HashMap<Integer, List<CharSequence>>();
        for(CharSequence sequence : sequences) {
            int length = sequence.length();
            List<CharSequence> list = result.get(length);
            if(list == null) {
                list = new ArrayList<CharSequence>();
                result.put(length, list);
            }
            list.add(sequence);
        }

        return result;
    }

    /**
     * Forces the documents to load before getOptions, which reads their sequences to count
     * duplicates.
     */
    public boolean loadDocumentsBeforeShowingOptions() {
        return true;
    }

    /**
     * Passes false, so a sequence that cannot be matched back to an aligned row raises
     * IllegalArgumentException rather than DocumentOperationException.
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener _progressListener, Options options) throws DocumentOperationException {
        return alignDocuments(annotatedDocuments, _progressListener, options, false);
    }

    /**
     * Its last flag is only passed on to computeSequenceMappings, where true makes an unmatched
     * sequence raise DocumentOperationException.
     */
    public List<AnnotatedPluginDocument> alignDocuments(AnnotatedPluginDocument[] inputDocs, ProgressListener _progressListener, Options options, boolean nameBasedOnResultsNotInputDocs)
            throws DocumentOperationException {

        Alphabet alphabet = getAlphabet(inputDocs);
        String alphabetString = operation.getSupportedCharacters(alphabet);
        boolean isRefine = shouldRefine(options);
        if(alphabetString != null && !alphabetString.contains("-")) {
            alphabetString = alphabetString + "-";
        }
        CharacterMapper characterMapper = alphabetString == null ? null : CharacterMapper.create(alphabet, alphabetString);
        AlignmentInput input = new AlignmentInput(inputDocs, alphabet);
        // By these messages, at least two sequences of non-zero length are needed before anything
        // is shown or aligned.
        if(input.getSequenceCount() == 0) {
            throw new DocumentOperationException("Cannot align because all sequences are empty");
        }
        else if(input.getSequenceCount() == 1) {
            throw new DocumentOperationException("Cannot align because only one sequence had length > 0");
        }

        showEmptySequencesDialog(input.getEmptySequenceCount());

        List<CharSequence> originalSequences = input.getSequences();
        // Gaps are stripped only for unaligned input when not refining; aligned or refine input
        // keeps its gaps, so the wrapped operation receives the existing alignment.
        List<CharSequence> unalignedSequences = mapSequenceList(originalSequences, characterMapper, !isRefine && input.isUnaligned());
        // Duplicates are dropped keeping first-occurrence order; identical inputs then share one
        // aligned row, which computeSequenceMappings finds for each of them.
        List<CharSequence> deduplicatedSequences = deduplicateSequences(unalignedSequences);
        // Two subtasks when no alignment call is needed and three otherwise, matching the
        // beginSubtask calls below.
        CompositeProgressListener progressListener = new CompositeProgressListener(_progressListener, deduplicatedSequences.size() == 1 ? 2 : 3);
        List<CharSequence> alignedSequences;
        // A single distinct sequence is its own aligned row, so the wrapped operation is not
        // called.
        if(deduplicatedSequences.size() == 1) {
            alignedSequences = deduplicatedSequences;
        }
        else {
            progressListener.beginSubtask();
            alignedSequences = operation.align(alphabet, deduplicatedSequences, options, progressListener);
            // A null result from the wrapped operation is treated as cancellation; a row count
            // differing from the input count is reported as an error.
            if(alignedSequences == null) {
                throw new DocumentOperationException.Canceled();
            }
            if(alignedSequences.size() != deduplicatedSequences.size()) {
                String message;
                if(alignedSequences.size() > 0) {
                    message = operation.getName() + " alignment produced only " + alignedSequences.size() + " results.  Should have been " + deduplicatedSequences.size();
                }
                else {
                    message = operation.getName() + " alignment did not produce any sequences";
                }
                throw new DocumentOperationException(message);
            }
        }
        progressListener.beginSubtask();
        // matches[i] gives, for input i, the index of its aligned row and, when only part of the
        // input appears in that row, the interval it covers.
        SequenceMatch[] matches = computeSequenceMappings(
                alphabet,
                unalignedSequences,
                alignedSequences,
                progressListener,
                options,
                nameBasedOnResultsNotInputDocs
        );
        progressListener.beginSubtask();

        int numInputDocuments = input.getSequenceCount();
        CharSequence[] alignedSequenceStrings = new CharSequence[numInputDocuments];
        SequenceDocument[] resultDocs = new SequenceDocument[numInputDocuments];
        List<ReferencedSequence> refs = new ArrayList<ReferencedSequence>(numInputDocuments);
        // Preserved order keeps result i as input i. Otherwise results follow aligned-row order,
        // each row followed by every input mapped to it in input order. Example: inputs A, B, A2
        // (a duplicate of A) with aligned rows [B, A] give B, A, A2.
        if(shouldPreserveOrder(options)) {

            for(int i=0; i<numInputDocuments; i++) {
                progressListener.setProgress(i/(double)(numInputDocuments));
                refs.add(input.getReferencedSequence(i));
                CharSequence alignedSequence = buildAlignedSequence(characterMapper, originalSequences, alignedSequences, matches, i);
                resultDocs[i] = buildDocument(alignedSequence, getUnalignedDocument(input, alignedSequence, i));
                alignedSequenceStrings[i] = alignedSequence;
            }
        }
        else {
            int currentDoc = 0;
            for(int i=0; i<alignedSequences.size(); i++) {
                progressListener.setProgress(i/(double)alignedSequences.size());
                int index = findAlignedIndex(matches, i, 0);
                while(index != -1) {
                    CharSequence alignedSequence = buildAlignedSequence(characterMapper, originalSequences, alignedSequences, matches, index);
                    refs.add(input.getReferencedSequence(index));
                    resultDocs[currentDoc] = buildDocument(alignedSequence, getUnalignedDocument(input, alignedSequence, index));
                    index = findAlignedIndex(matches, i, index+1);
                    alignedSequenceStrings[currentDoc] = alignedSequence;
                    currentDoc++;
                }
            }

        }

        // Hands the references, built documents and the input's reference data to
        // prepareResultDocuments in the same order.
        AlignmentUtilities.prepareResultDocuments(refs, resultDocs, input.getReferenceData());

        // The score is null for the marker options, otherwise whatever the wrapped operation
        // reports for the final rows.
        Double score = computeScore(options, alignedSequenceStrings);
        String alignmentDocName = AlignmentUtilities.createAlignmentName(isRefine, inputDocs);
        DefaultAlignmentDocument alignmentDocument = new DefaultAlignmentDocument(alignmentDocName, resultDocs);
        for(int i = 0; i < refs.size(); i++) {
            alignmentDocument.setReferencedSequence(i, refs.get(i));
        }
        alignmentDocument.setScore(score);
        // For a pairwise result, partial matches are recorded as match regions, e.g. "3-10 (in
        // seqA)", using the match and result document at the same index.
        if(numInputDocuments == 2) {
            List<String> pieces = new ArrayList<String>();
            for(int j=0; j<2; j++) {
                if(matches[j].interval != null) {
                    pieces.add(describeInterval(matches[j].interval, resultDocs[j]));
                }
            }
            if(!pieces.isEmpty()) {
                alignmentDocument.setMatchRegions(StringUtilities.join(" ", pieces));
            }
        }

        return Collections.singletonList((AnnotatedPluginDocument)DocumentUtilities.createAnnotatedPluginDocument(alignmentDocument));
    }

    private ArrayList<CharSequence> deduplicateSequences(List<CharSequence> unalignedSequences) throws DocumentOperationException {
        try {
            // The LinkedHashSet removes equal sequences while keeping first-occurrence order;
            // running out of memory is turned into an operation failure.
            return new ArrayList<CharSequence>(new LinkedHashSet<CharSequence>(unalignedSequences));
        }
        catch(OutOfMemoryError e) {
            throw new DocumentOperationException(e.getMessage(), e);  
        }
    }

    /**
     * Strips gaps from the original, shifts its annotations to the gaps of the aligned row, and
     * rebuilds a chromatogram graph when the original has one. The new document keeps the original
     * name, description and creation date.
     */
    private DefaultSequenceDocument buildDocument(CharSequence alignedSequence, SequenceDocument originalDocument) {
        SequenceDocument gaplessOriginalDocument = SequenceExtractionUtilities.removeGaps(originalDocument);

        boolean isProtein = SequenceDocument.Alphabet.PROTEIN == SequenceUtilities.getAlphabet(gaplessOriginalDocument);
        List<SequenceAnnotation> annotations = SequenceExtractionUtilities.adjustAnnotationsForGaps(alignedSequence,
                gaplessOriginalDocument.getSequenceAnnotations());
        ExtendedNucleotideGraph graph = gaplessOriginalDocument instanceof NucleotideGraph ? DefaultNucleotideGraph.createNucleotideGraphAdjustedForGapInsertion(
                        (NucleotideGraph) gaplessOriginalDocument,
                        alignedSequence) : null;
        return SequenceDocumentFactory.createSequenceDocument(
                isProtein,
                gaplessOriginalDocument.getName(),
                gaplessOriginalDocument.getDescription(),
                alignedSequence,
                annotations, gaplessOriginalDocument.getCreationDate(), graph);
    }

    private void showEmptySequencesDialog(int emptyCount) {
        // Only informs the user; the empty sequences have already been left out of the input.
        if (emptyCount != 0) {
            String message;
            if (emptyCount == 1) {
                message = "One sequence will not be included in the alignment because it is empty";
            }
            else {
                message = (emptyCount + " sequences will not be included in the alignment because they are empty");
            }
            Dialogs.showMessageDialog(message, "Empty Sequence(s) Found",
                    null, DialogIcon.INFORMATION);
        }
    }

    /**
     * Get a copy of the unaligned input document corresponding to the aligned document
     * @param input the {@link com.nordedex.geneious.plugins.alignment.AlignmentInput} holding the input documents
     * @param alignedSequence the aligned sequence whose unaligned document is wanted
     * @param alignedIndex the index within {@link com.nordedex.geneious.plugins.alignment.AlignmentInput} of the corresponding input document
     * @return a {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument}
     * @throws DocumentOperationException if we can't recreate the original unaligned document corresponding to this
     * sequence
     */
    private SequenceDocument getUnalignedDocument(AlignmentInput input, CharSequence alignedSequence, int alignedIndex) throws DocumentOperationException {
        SequenceDocument originalSequenceDocument = input.getSequenceDocument(alignedIndex);
        return extractSubsequenceDocument(originalSequenceDocument, alignedSequence);
    }

    /**
     * Takes the aligned row matched to input i; without a mapper the row is used as is. Otherwise
     * mapAlignedSequence puts the original characters back in. For an overhang match the original
     * is first cut to the 1-based inclusive interval, e.g. 3..10 becomes subSequence(2, 10), eight
     * characters.
     */
    private CharSequence buildAlignedSequence(CharacterMapper characterMapper, List<CharSequence> originalSequences, List<CharSequence> alignedSequences, SequenceMatch[] matches, int i) throws DocumentOperationException {
        CharSequence alignedSequence = alignedSequences.get(matches[i].sequenceIndex);
        if(characterMapper == null) {
            return alignedSequence;
        }
        SequenceAnnotationInterval intervalInAlignedSequence = matches[i].interval;
        CharSequence originalUnalignedSequence = originalSequences.get(i);
        if(intervalInAlignedSequence != null) {
            CharSequence ungappedOriginalUnalignedSequence = SequenceUtilities.removeGaps(originalUnalignedSequence);
            originalUnalignedSequence = ungappedOriginalUnalignedSequence.subSequence(intervalInAlignedSequence.getMinimumIndex()-1, intervalInAlignedSequence.getMaximumIndex());
        }
        return characterMapper.mapAlignedSequence(alignedSequence, originalUnalignedSequence, true);
    }

    private boolean shouldPreserveOrder(Options options) {
        // Marker options always keep aligned-row order, without asking the wrapped operation.
        return options instanceof OnlyOneSequenceOptions ? false : operation.preserveSequenceOrder(options);
    }

    private Double computeScore(Options options, CharSequence[] alignedSequences) {
        return options instanceof OnlyOneSequenceOptions ? null : operation.getScore(Arrays.asList(alignedSequences), options);
    }

    private boolean shouldRefine(Options options) {
        return !(options instanceof OnlyOneSequenceOptions) && operation.isRefine(options);
    }

    /**
     * Linear scan from start for the next input mapped to aligned row i, or -1; calling it
     * repeatedly with index+1 lists every such input in turn.
     */
    private static int findAlignedIndex(SequenceMatch[] matches, int i, int start) {
        for(int k=start; k<matches.length; k++) {
            if(matches[k].sequenceIndex == i) {
                return k;
            }
        }

        return -1;
    }

    private static String describeInterval(SequenceAnnotationInterval interval, SequenceDocument containingDoc) {
        // Formats as "min-max (in name)" using the interval's 1-based indices.
        return interval.getMinimumIndex() + "-" + interval.getMaximumIndex() + " (in " + containingDoc.getName() + ")";
    }

    /**
     * Maps each sequence in turn, turning an out-of-memory failure into an operation failure.
     */
    private static List<CharSequence> mapSequenceList(List<CharSequence> inputSequences, CharacterMapper characterMapper, boolean removeGaps) throws DocumentOperationException {
        List<CharSequence> result = new ArrayList<CharSequence>();
        for(CharSequence sequence : inputSequences) {
            try {
                result.add(mapSequence(characterMapper, removeGaps, sequence));
            }
            catch (OutOfMemoryError e) {
                throw new DocumentOperationException(e.getMessage(), e);
            }
        }
        return result;
    }

    private static CharSequence mapSequence(CharacterMapper characterMapper, boolean removeGaps, CharSequence sequence) throws DocumentOperationException {
        // Maps characters, optionally strips gaps, and returns the same instance when nothing
        // changed so the unmapped input is reused; otherwise it wraps the result as a
        // SequenceCharSequence.
        CharSequence result = characterMapper == null ? sequence : characterMapper.map(sequence);
        if(removeGaps) {
            result = SequenceUtilities.removeGaps(result);
        }

        if(CharSequenceUtilities.equals(sequence, result)) {
            return sequence;
        }
        return SequenceCharSequence.valueOf(result);
    }

    /**
     * Index of the aligned row an input maps to, plus an interval that is null when the whole
     * input equals the row. Otherwise the interval is the 1-based span of the row within the
     * input, right-to-left when found in the reverse complement.
     */
    private static class SequenceMatch {
        private final int sequenceIndex;
        private final SequenceAnnotationInterval interval;

        private SequenceMatch(int sequenceIndex, SequenceAnnotationInterval interval) {
            this.sequenceIndex = sequenceIndex;
            this.interval = interval;
        }
    }

    /**
     * Both lists are gap-stripped and upper-cased, with progress weighted 0.2, 0.2 and 0.6. Equal
     * lists mean each input maps to the row at the same index; with duplicates removed the lists
     * differ in size and the full search runs.
     */
    private SequenceMatch[] computeSequenceMappings(Alphabet alphabet, List<CharSequence> unalignedSequence, List<CharSequence> alignedSequences, ProgressListener progress, Options options, boolean throwExceptionOnError) throws DocumentOperationException {
        CompositeProgressListener cpl = new CompositeProgressListener(progress, new double[]{.2, .2, .6});
        cpl.beginSubtask();
        unalignedSequence = normalizeSequences(unalignedSequence, cpl);
        cpl.beginSubtask();
        alignedSequences = normalizeSequences(alignedSequences, cpl);
        cpl.beginSubtask();
        if(unalignedSequence.equals(alignedSequences)) {
            return createIdentityMappings(unalignedSequence.size());
        }
        return computeMappingsWithProgress(alphabet, unalignedSequence, alignedSequences, cpl, options, throwExceptionOnError);
    }

    private SequenceMatch[] createIdentityMappings(int count) {
        SequenceMatch[] result = new SequenceMatch[count];
        for(int i = 0; i < count; i++) {
            result[i] = new SequenceMatch(i, null);
        }

        return result;
    }

    /**
     * Each input is searched against all rows. For nucleotides with no match, the input and the
     * rows are converted with asDna and searched again, but only when conversion changes the
     * input; the converted rows are built once, on first need.
     */
    private SequenceMatch[] computeMappingsWithProgress(Alphabet alphabet, List<CharSequence> unalignedSequence, List<CharSequence> alignedSequences, CompositeProgressListener cpl, Options options, boolean throwExceptionOnError) throws DocumentOperationException {
        List<CharSequence> reverseAlignedSequences = null;
        int count = unalignedSequence.size();
        SequenceMatch[] result = new SequenceMatch[count];
        for(int i = 0; i < count; i++) {
            CharSequence originalSequence = unalignedSequence.get(i);
            cpl.setProgress(i/(double)count);
            SequenceMatch match = findMapping(alphabet, originalSequence, alignedSequences);
            if(match == null && Alphabet.NUCLEOTIDE == alphabet) {
                CharSequence dna = SequenceUtilities.asDna(originalSequence);
                if(!CharSequenceUtilities.equals(dna, originalSequence)) {
                    if(reverseAlignedSequences == null) {
                        reverseAlignedSequences = toDnaSequences(alignedSequences);
                    }
                    match = findMapping(alphabet, dna, reverseAlignedSequences);
                }
            }
            if(match == null) {
                // The message lists every unaligned and aligned sequence and the options XML, so
                // it can be very long for large inputs.
                String error = "couldn't find unaligned " + unalignedSequence.get(i) + " in aligned sequences:" + StringUtilities.join("\n", alignedSequences) + ". Here are all the unaligned sequences:\n" + StringUtilities.join("\n", unalignedSequence) + "\n and here are the alignment options:\n" + (options != null ? StringUtilities.formatElement(options.toXML()) : null);
                if(throwExceptionOnError) {
                    throw new DocumentOperationException(error);
                }
                throw new IllegalArgumentException(error);
            }
            result[i] = match;
        }
        return result;
    }

    /**
     * Returns the first match found; for nucleotides the reverse complement is only tried after
     * the forward sequence fails under the same overhang setting.
     */
    private SequenceMatch findMapping(Alphabet alphabet, CharSequence originalSequence, List<CharSequence> alignedSequences) {
        for(boolean allowOverhang : LocalDatabaseServices.BOOLEAN_VALUES) {  //One pass per overhang setting, trying the forward sequence before the reverse complement
            SequenceMatch match = findMappingIn(originalSequence, alignedSequences, false, allowOverhang);
            if(match != null) {
                return match;
            }
            if(Alphabet.NUCLEOTIDE == alphabet) {
                match = findMappingIn(SequenceUtilities.reverseComplement(originalSequence).toString(), alignedSequences, true, allowOverhang);
                if(match != null) {
                    return match;
                }
            }
        }
        return null;
    }

    /**
     * Exact matches win over contained ones. With overhang allowed, an aligned row found inside
     * the input gives a 1-based interval at its first occurrence. Example: input "AACGTT" with row
     * "CGT" starts at 2, giving interval 3..5.
     */
    private SequenceMatch findMappingIn(CharSequence originalSequence, List<CharSequence> alignedSequences, boolean reverse, boolean allowOverhang) {
        for(int j = 0; j < alignedSequences.size(); j++) {
            if(CharSequenceUtilities.equals(alignedSequences.get(j), originalSequence)) {
                return new SequenceMatch(j, null);
            }
        }
        if(allowOverhang) { //Retry of the above loop, now also accepting an aligned sequence that is contained within the original sequence
            String originalSequenceString = originalSequence.toString();
            for(int j = 0; j < alignedSequences.size(); j++) {
                if (originalSequenceString.contains(alignedSequences.get(j))) {
                    int start = originalSequenceString.indexOf(alignedSequences.get(j).toString());
                    SequenceAnnotationInterval.Direction direction = reverse ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
                    SequenceAnnotationInterval interval = new SequenceAnnotationInterval(start+1, start+alignedSequences.get(j).length(), direction);
                    return new SequenceMatch(j, interval);
                }
            }
        }
        return null;
    }

    /**
     * Removes gaps and upper-cases each sequence; a sequence with nothing left after gap removal
     * stops the run with an error.
     */
    private List<CharSequence> normalizeSequences(List<CharSequence> sequence, ProgressListener cpl) throws DocumentOperationException {
        List<CharSequence> result = new ArrayList<CharSequence>();
        int count = sequence.size();
        for(int i = 0; i < count; i++) {
            cpl.setProgress(i/(double)count);
            SequenceCharSequence parsed = SequenceCharSequence.valueOf(CharSequenceUtilities.asUpperCase(SequenceUtilities.removeGaps(sequence.get(i))));
            if(parsed.length() == 0) {
                throw new DocumentOperationException(operation.getName() + " alignment produced one or more aligned sequences consisting entirely of gaps");
            }
            result.add(parsed);
        }
        return result;
    }

    /**
     * Converts each sequence with asDna, keeping list order so indices still match the aligned
     * rows.
     */
    private static List<CharSequence> toDnaSequences(List<CharSequence> originalSequences) {
        List<CharSequence> result = new ArrayList<CharSequence>();
        for(CharSequence sequence : originalSequences) {
            result.add(SequenceUtilities.asDna(sequence));
        }
        return result;
    }

    /**
     * Returns the gap-free original when it equals the aligned row without gaps. Otherwise the
     * matching interval is extracted, named as reversed for a right-to-left interval; gaps are
     * already gone, so extraction does not remove them again.
     */
    private SequenceDocument extractSubsequenceDocument(SequenceDocument sequenceDocument, CharSequence subsequence) throws DocumentOperationException {
        Alphabet alphabet = SequenceUtilities.getAlphabet(sequenceDocument);
        SequenceDocument docWithoutGaps = SequenceExtractionUtilities.removeGaps(sequenceDocument);
        CharSequence sequence = docWithoutGaps.getCharSequence();
        CharSequence gapsRemovedSubsequence = SequenceUtilities.removeGaps(subsequence);
        if (gapsRemovedSubsequence.equals("")){
            throw new IllegalArgumentException("subsequence contains only gaps, but we cannot construct and therefore cannot extract an empty interval. The length before we removed the the gaps  was "+subsequence.length()+". The original sequence had length "+ sequence.length());
        }
        // For nucleotides both sides are converted with asDna before comparing, matching the
        // conversion computeMappingsWithProgress may have used.
        if(Alphabet.NUCLEOTIDE == alphabet) {
            sequence = SequenceUtilities.asDna(sequence);
            gapsRemovedSubsequence = SequenceUtilities.asDna(gapsRemovedSubsequence);
        }
        if(CharSequenceUtilities.equals(sequence, gapsRemovedSubsequence)) {
            return docWithoutGaps;
        }
        SequenceAnnotationInterval interval = findIntervalOf(alphabet, sequence, gapsRemovedSubsequence);

        if(interval == null) {
            throw new DocumentOperationException("Referenced sequence " + docWithoutGaps.getName() + " has changed since alignment began.  Alignment cannot complete. If you have not modified this sequence since beginning the alignment, " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON);
        }
        SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(Collections.singletonList(interval));
        String name = docWithoutGaps.getName();
        if(SequenceAnnotationInterval.Direction.rightToLeft == interval.getDirection()) {
            name = SequenceExtractionUtilities.getReversedSequenceName(name);
        }
        options.setOverrideName(name).setRemoveGaps(false);
        return SequenceExtractionUtilities.extractIntervals(docWithoutGaps, options);
    }

    /**
     * Case-insensitive search for the input inside the description sequence. For nucleotides a
     * failed forward search retries the reverse complement, then that search with every 'I'
     * replaced by 'D' in both strings. A nucleotide result found after the forward search fails is
     * always marked right-to-left.
     */
    private SequenceAnnotationInterval findIntervalOf(Alphabet alphabet, CharSequence descriptionSequence, CharSequence inputSequence) {
        String descriptionSequenceString = descriptionSequence.toString().toUpperCase();
        String inputSequenceString = inputSequence.toString().toUpperCase();
        int start = descriptionSequenceString.indexOf(inputSequenceString);
        boolean reverse = false;
        if(start < 0 && Alphabet.NUCLEOTIDE == alphabet) {
            inputSequenceString = SequenceUtilities.reverseComplement(inputSequenceString).toString();
            start = descriptionSequenceString.indexOf(inputSequenceString);
            if(start < 0) {
                start = descriptionSequenceString.replace('I', 'D').indexOf(inputSequenceString.replace('I', 'D'));
            }
            reverse = true;
        }
        if(start < 0) {
            return null;
        }
        // The interval is 1-based and inclusive. Example: "GGACGT" containing "ACG" gives start 2
        // and interval 3..5, left-to-right.
        return new SequenceAnnotationInterval(start+1, start+inputSequence.length(), reverse ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight);
    }

    public String toString() {
        return getUniqueId();
    }


    /**
     * Whether it can run locally or on a server is decided entirely by the wrapped operation.
     */
    public boolean canRunOnLocalGeneious() {
        return operation.canRunOnLocalGeneious();
    }

    public boolean canRunOnGeneiousServer() {
        return operation.canRunOnGeneiousServer();
    }
}
