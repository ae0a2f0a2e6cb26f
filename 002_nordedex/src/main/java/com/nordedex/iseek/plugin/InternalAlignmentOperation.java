package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.SequenceDocumentFactory;
import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.plugins.NordedexAlignmentOperation;
import com.nordedex.geneious.plugins.alignment.AlignmentSequences;
import com.nordedex.geneious.plugins.alignment.AlignmentUtilities;
import com.nordedex.geneious.plugins.alignment.SequenceFilter;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class InternalAlignmentOperation  extends DocumentOperation {
    /**
     * Put in front of the result's description when circular inputs were aligned: CIRCULAR_PREFIX
     * when a common origin region was found and the sequences were rotated, LINEAR_PREFIX when
     * none was found and they were aligned as they stand.
     */
    private static final String CIRCULAR_PREFIX = "Circular ";
    private static final String LINEAR_PREFIX = "Linear ";

    /**
     * The wrapped operation that does the actual aligning; this class adds the menus, the options,
     * the preprocessing of the inputs and the mapping of the aligned rows back to the inputs.
     */
    private final AlignmentOperation operation;
    /**
     * Null marks the generic entry, whose alphabet is chosen per run by determineAlphabet from the
     * first input document.
     */
    private final SequenceDocument.Alphabet alphabet;
    /**
     * Passed on to the unique id and the selection signatures, and when an alphabet is set it also
     * adds the alphabet name to the display name.
     */
    private final boolean matchOtherAlphabet;
    /**
     * Added to the operation's tab position so that sibling entries get a fixed order in the Tools
     * menu; with a tab position of 5.0 the four entries land at 5.0, 5.001, 5.002 and 5.003.
     */
    private final double positionIncrement;

    /**
     * Entry point that builds the default entries and then lets a NordedexAlignmentOperation
     * replace or adjust that list before it is returned.
     */
    static List<? extends DocumentOperation> getOperations(AlignmentOperation operation) {
        List<? extends DocumentOperation> operations = createInternalOperations(operation);
        if(operation instanceof NordedexAlignmentOperation) {
            operations = ((NordedexAlignmentOperation)operation).customizeOperations(operations);
        }
        return operations;
    }

    /**
     * An operation that supports both alphabets gets four entries (each alphabet with and without
     * matching the other); one that supports a single alphabet gets one entry with matching on and
     * increment 0. The generic null-alphabet entry at 0.004 is appended in every case that does
     * not throw.
     */
    private static List<? extends DocumentOperation> createInternalOperations(AlignmentOperation operation) {
        List<DocumentOperation> creators = new ArrayList<DocumentOperation>();
        if(operation.supportsAlphabet(SequenceDocument.Alphabet.NUCLEOTIDE)) {
            if(operation.supportsAlphabet(SequenceDocument.Alphabet.PROTEIN)) {
                creators.addAll(Arrays.asList(
                        new InternalAlignmentOperation(operation, SequenceDocument.Alphabet.NUCLEOTIDE, false, 0.0),
                        new InternalAlignmentOperation(operation, SequenceDocument.Alphabet.PROTEIN, false, 0.001),
                        new InternalAlignmentOperation(operation, SequenceDocument.Alphabet.NUCLEOTIDE, true, 0.002),
                        new InternalAlignmentOperation(operation, SequenceDocument.Alphabet.PROTEIN, true, 0.003)
                ));
            } else {
                creators.add(new InternalAlignmentOperation(operation, SequenceDocument.Alphabet.NUCLEOTIDE, true, 0.0));
            }
        } else if(operation.supportsAlphabet(SequenceDocument.Alphabet.PROTEIN)) {
            creators.add(new InternalAlignmentOperation(operation, SequenceDocument.Alphabet.PROTEIN, true, 0.0));
        } else {
            // Reached only when the operation supports neither alphabet, so no entry list is
            // returned at all.
            throw new IllegalStateException("Must match at least one alphabet");
        }
        creators.add(new InternalAlignmentOperation(operation, null, true, 0.004));
        return creators;
    }

    public InternalAlignmentOperation(AlignmentOperation operation, SequenceDocument.Alphabet alphabet, boolean matchOtherAlphabet, double positionIncrement) {
        this.operation = operation;
        this.alphabet = alphabet;
        this.matchOtherAlphabet = matchOtherAlphabet;
        this.positionIncrement = positionIncrement;

    }

    /**
     * Entries with an alphabet go in the Alignment category, the Tools menu, the main toolbar and
     * the popup menu, and are kept out of workflows. The generic entry starts in category None and
     * is then turned into a workflow-available submenu item.
     */
    @Override
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions actionOptions = new GeneiousActionOptions(
                buildDisplayName(),
                operation.getDescription(),
                operation.getIcons(), alphabet != null ? GeneiousActionOptions.Category.Alignment : GeneiousActionOptions.Category.None);
        if(alphabet != null) {
            actionOptions.setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, operation.getTabPosition()+positionIncrement);
            actionOptions.setInMainToolbar(true).setInPopupMenu(true).setProOnly(operation.isProOnly());
            actionOptions.setAvailableToWorkflows(false);
        }
        else {
            // The generic entry is nested under a submenu labelled with the Alignment category's
            // name, and its position increment is never used because no main menu location is set.
            actionOptions = GeneiousActionOptions.createSubmenuActionOptions(new GeneiousActionOptions(GeneiousActionOptions.Category.Alignment.name()), actionOptions);
            actionOptions.setAvailableToWorkflows(true);
        }
        return actionOptions;
    }

    /**
     * Built from the operation's prefix, the alphabet and the match flag, which are exactly the
     * values that tell apart the entries made by createInternalOperations.
     */
    @Override
    public String getUniqueId() {
        return AlignmentUtilities.createUniqueId(operation.getUniqueIdPrefix(), alphabet, matchOtherAlphabet);
    }

    /**
     * For an operation named X, the PROTEIN entry with matchOtherAlphabet true reads "X Protein
     * Alignment", while the PROTEIN entry without matching and the generic entry both read "X
     * Alignment".
     */
    protected String buildDisplayName() {
        // The alphabet name is only appended when this operation is tied to one alphabet and also matches the other.
        String appendedText = alphabet != null && matchOtherAlphabet ? " " + (alphabet == SequenceDocument.Alphabet.NUCLEOTIDE? "Nucleotide":"Protein") : "";
        return MessageFormat.format("{0} Alignment", operation.getName() + appendedText);
    }

    @Override
    public String getHelp() {
        return operation.getHelp();
    }

    /**
     * The generic entry accepts whichever alphabets the operation supports. With both supported it
     * lists nucleotide and protein sequences and alignments, each with 2 as the minimum and no
     * upper bound. Entries with an alphabet delegate to AlignmentUtilities together with their
     * match flag.
     */
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        if(alphabet == null) {
            if(operation.supportsAlphabet(SequenceDocument.Alphabet.NUCLEOTIDE) && operation.supportsAlphabet(SequenceDocument.Alphabet.PROTEIN)) {
                return new DocumentSelectionSignature[]{
                        DocumentSelectionSignature.forNucleotideSequences(2, Integer.MAX_VALUE),
                        DocumentSelectionSignature.forProteinSequences(2, Integer.MAX_VALUE),
                        DocumentSelectionSignature.forNucleotideAlignment(2, Integer.MAX_VALUE),
                        DocumentSelectionSignature.forProteinAlignment(2, Integer.MAX_VALUE)};
            }
            else if(operation.supportsAlphabet(SequenceDocument.Alphabet.NUCLEOTIDE)) {
                return AlignmentUtilities.createSelectionSignatures(SequenceDocument.Alphabet.NUCLEOTIDE, false, 2);
            } else {
                return AlignmentUtilities.createSelectionSignatures(SequenceDocument.Alphabet.PROTEIN, false, 2);
            }
        } else {
            return AlignmentUtilities.createSelectionSignatures(alphabet, matchOtherAlphabet, 2);
        }

    }

    /**
     * Looks the checkbox up by its key, so option sets without it, such as OnlyOneSequenceOptions
     * or a non-boolean option under that key, give false. A checked box without the
     * CircularAlignment licence throws, so the run stops with a message instead of taking the
     * circular path.
     */
    private static boolean isCircularRotationEnabled(Options options) throws DocumentOperationException {
        Options.Option circularOption = options.getOption("rotateOriginForCircularAlignment");
        boolean rotateCircularOrigin = false;
        if(circularOption instanceof Options.BooleanOption) {
            rotateCircularOrigin = (Boolean)((Options.BooleanOption)circularOption).getValue();
            if(rotateCircularOrigin && !License.GatedFeature.CircularAlignment.isEnabled()) {
                throw new DocumentOperationException("Align Circular sequences feature is not available on your subscription plan.");
            }
        }
        return rotateCircularOrigin;
    }

    /**
     * Change listener for the checkbox when the licence is missing: any attempt to tick it is
     * undone straight away. The upsell is shown only once the component exists. compareAndSet lets
     * only one upsell open at a time, and the flag is cleared on a later event-queue turn so that
     * change events fired while the upsell is handled do not open it again.
     */
    private static void onCircularOptionChanged(Options.BooleanOption circularOption, AtomicBoolean upsellDisplayed) {
        if((Boolean)circularOption.getValue() && !License.GatedFeature.CircularAlignment.isEnabled()) {
            circularOption.setValue(false);
            if(!circularOption.hasComponentBeenCreated()) {
                return;
            }
            if(!upsellDisplayed.compareAndSet(false, true)) {
                return;
            }
            CircularAlignmentUpsell.showUpsell();
            ThreadUtilities.invokeLater(() -> upsellDisplayed.set(false));
        }
    }

    /**
     * The alphabet is fixed by this entry or taken from the inputs, and the wrapped operation's
     * own options are built through the factory lambda and then extended by createOptions.
     */
    @Override
    public Options getOptions(DocumentOperationInput documentOperationInput) throws DocumentOperationException {
        SequenceDocument.Alphabet alphabet = determineAlphabet(documentOperationInput.getInputDocumentsArray());
        return createOptions(alphabet, operation.getSupportedCharacters(alphabet), documentOperationInput, inputProperties -> operation.getOptions(inputProperties));
    }

    /**
     * Shared by getOptions (real input) and getGeneralOptions (null input, alphabet and
     * characters). It counts the distinct sequences when the inputs are small enough, builds
     * InputProperties for the factory, and then adds the circular row and any warning to the
     * options the factory returns.
     */
    public static Options createOptions(SequenceDocument.Alphabet alphabet, String supportedCharacters, DocumentOperationInput documentOperationInput, OptionsFactory optionsFactory) throws DocumentOperationException {
        // A null input is treated as an empty selection, which takes the no-input branch below.
        AnnotatedPluginDocument[] inputDocumentsArray = documentOperationInput != null ? documentOperationInput.getInputDocumentsArray(): new AnnotatedPluginDocument[0];
        // Only a selection of exactly one alignment document counts as re-aligning an alignment;
        // this flag also lowers the distinct-count limit to 2.
        boolean areAligningAlignment = inputDocumentsArray.length == 1 && DocumentType.isAlignment(inputDocumentsArray[0]);
        long approxNumSequences = SequenceUtilities.getNumberOfSequences(Arrays.asList(inputDocumentsArray), alphabet);
        long numUniqueSequences;
        String defaultMessage = null;
        boolean maybeCircular = false;
        // With no input there is nothing to inspect, so the values are chosen to show the full
        // option set: 100 unique sequences (not 1 or 2) and the circular option left enabled.
        if(inputDocumentsArray.length == 0) {
            // No input documents available
            numUniqueSequences = 100;
            maybeCircular = true;
        }
        else if(fitsAlignmentLimit(inputDocumentsArray, approxNumSequences)) {
            AlignmentSequences alignmentSequences = new AlignmentSequences(inputDocumentsArray, alphabet);

            long numSequences = alignmentSequences.getSequenceCount();
            // Counting stops early and gives Integer.MAX_VALUE once the limit is passed, so for
            // large selections the exact number is never built. MAX_VALUE is never less than
            // numSequences, so no duplicate warning follows, and it matches neither 1 nor 2 in the
            // checks below.
            numUniqueSequences = countDistinctSequences(supportedCharacters, alphabet, alignmentSequences, areAligningAlignment ? 2 : 100);
            // For example, 5 selected sequences of which 3 are distinct give the label "5
            // sequences are selected but only 3 are unique".
            if(numSequences > numUniqueSequences) {
                defaultMessage = numSequences + " sequences are selected but only " + numUniqueSequences + " are unique";
            }

            if(alignmentSequences.hasCircularCandidates()) {
                maybeCircular = true;
            }
        } else {
            // Above the size limit duplicates are not looked for, so the approximate count stands
            // in as the distinct count.
            numUniqueSequences = (int) approxNumSequences;
        }

        // The third argument tells the operation whether exactly two distinct sequences are being
        // aligned, and the last one whether the checkbox may be offered.
        AlignmentOperation.InputProperties inputProperties = new AlignmentOperation.InputProperties(
                        documentOperationInput != null ? documentOperationInput.getLocationOptions() : null, alphabet, numUniqueSequences == 2, areAligningAlignment, maybeCircular);

        // The factory's options receive the circular row; in getGeneralOptions the factory ignores
        // inputProperties and returns the operation's general options.
        Options options = optionsFactory.getOptions(inputProperties);
        // The row is an empty filler label, an optional padlock, the checkbox, the help button and
        // another filler label; the two fillers center the row, and moveOptionToTop puts it above
        // the operation's own options.
        options.beginAlignHorizontally();
        options.addLabel("").setFillHorizontalSpace(true);
        // The padlock icon appears only when the feature is unlicensed, a user interface exists
        // and ListSearch is not available, the same condition that attaches the upsell listener
        // below.
        if(!License.GatedFeature.CircularAlignment.isEnabled() && !Geneious.isHeadless() && !ListSearch.isAvailable()) {
            Icons padlockIcon = IconUtilities.getIconsFromPrefix("padlock");
            if(padlockIcon != null) {
                options.addCustomComponent(() -> {
                    Options.LabelOption lock = new Options.LabelOption("padlock", "");
                    lock.setIcon(padlockIcon.getIcon16());
                    return lock.getComponent();
                });
            }
        }
        // Ticked by default; the disabled value makes the option report false whenever
        // setEnabled(false) below greys it out.
        Options.BooleanOption circularOption = options.addBooleanOption("rotateOriginForCircularAlignment", "Circular alignment", true);
        circularOption.setDisabledValue(false);

        if(!License.GatedFeature.CircularAlignment.isEnabled() && !Geneious.isHeadless() && !ListSearch.isAvailable()) {
            // Restoring preferences or defaults is switched off here, so neither can turn the box
            // back on while the licence is missing.
            circularOption.setRestorePreferenceApplies(false);
            circularOption.setRestoreDefaultApplies(false);
            // Show upsell dialog when the circular option is turned on without the feature being licensed.
            AtomicBoolean upsellDisplayed = new AtomicBoolean();
            circularOption.addChangeListener(() -> onCircularOptionChanged(circularOption, upsellDisplayed));
        }

        options.addHelpButton("Circular Alignment", "When all selected sequences are circular, a circular alignment may be performed." +
                " Linear sequences can be made circular using 'Circularize Sequences' from the Sequence menu.<br><br>" +
                "<b>Circular Alignment Algorithm Overview</b><br>" +
                "<ol><li>The longest conserved region present across all sequences is found, " +
                "including looking at the reverse complement of each sequence. " +
                "A conserved region must be at least 7 bp (or 3 aa) perfect matches and may be longer with up to 20% mismatches.</li>" +
                "<li>The origins of all sequences are shifted so the new origin is in the centre of the conserved region." +
                " Alternatively if a conserved region is found which spans at least 10 bp either side of the origin of the first sequence," +
                " then the first sequence will be kept as is, and other sequences rotated if necessary to match it.</li>" +
                "<li>A standard linear alignment (without free end gaps) is run.</li>" +
                "<li>The linear alignment is converted to a circular alignment.</li>" +
                "<li>The alignment is rotated so that the first input sequence has its original origin at the start of the alignment.</li></ol>" +
                "<b>Circular Alignment Limitations</b><br><ol>" +
                "<li>If a conserved region between all sequences can't be found, the sequences will be aligned as is without shifting the origin" +
                " and the description column in the result will start with 'Linear ' instead of 'Circular '</li>" +
                "<li>When a sequence has been rotated in the alignment, the alignment sequence will not be linked back to the input sequence.</li></ol></html>");
        options.addLabel("").setFillHorizontalSpace(true);
        options.endAlignHorizontally();
        options.moveOptionToTop("rotateOriginForCircularAlignment");

        // Only inputs with circular candidates (or no input at all) keep the box enabled and
        // registered on inputProperties. Without the licence it is unticked here directly, since
        // the listener only reacts to changes.
        if(maybeCircular) {
            inputProperties.setCircularAlignmentOption(circularOption);
            if(!License.GatedFeature.CircularAlignment.isEnabled()) {
                circularOption.setValue(false);
            }
        }
        else {
            circularOption.setEnabled(false);
        }

        // When every selected sequence is the same, the options built so far are thrown away. The
        // returned marker type is what shouldPreserveOrder, scoreAlignment and shouldRefine check
        // for, and it lacks the circular key, so isCircularRotationEnabled gives false.
        if(numUniqueSequences == 1) {
            return new OnlyOneSequenceOptions();
        }

        if(defaultMessage != null) {
            //noinspection deprecation
            Options.LabelOption warningOption = (Options.LabelOption)options.addLabel(defaultMessage);
            warningOption.setIcon(IconUtilities.getIcons("warning16.png", "warning24.png", "warning32.png", "warning48.png",
                    "warning64.png").getIcon16());
        }
        return options;
    }

    /**
     * General options are built with no input, so the no-input branch applies. If that throws, the
     * base class defaults are returned instead of an error.
     */
    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        try {
            return createOptions(null, null, null, inputProperties -> operation.getGeneralOptions());
        } catch (DocumentOperationException e) {
            return super.getGeneralOptions();
        }
    }

    /**
     * Each sequence is costed as 1000 characters plus the true total length. For example, 10
     * sequences totalling 5,000,000 give 10,000 + 5,000,000, which is under 100,000,000 and
     * passes. When the length is unknown (-1), only the count is checked, against one million.
     */
    private static boolean fitsAlignmentLimit(AnnotatedPluginDocument[] inputDocumentsArray, long numSequences) {
        long totalLength = totalSequenceLength(inputDocumentsArray);
        if(totalLength == -1) {
            return numSequences < 1000000L;
        } else {
            return numSequences * 1000L + totalLength < 100000000L;
        }
    }

    /**
     * Adds the sequence length of single sequences and the stored nucleotide count of sequence
     * lists. Any other document type, or a list without a stored count, gives -1 for the whole
     * selection, meaning "unknown".
     */
    private static long totalSequenceLength(AnnotatedPluginDocument[] selectedDocuments) {
        long result = 0;
        for (AnnotatedPluginDocument selectedDocument : selectedDocuments) {
            if(DocumentType.isSequence(selectedDocument)) {
                result += (Integer)selectedDocument.getFieldValue(DocumentField.SEQUENCE_LENGTH);
            }
            else if(DocumentType.isSequenceList(selectedDocument)) {
                Long num_nucleotides = (Long) selectedDocument.getFieldValue(DocumentField.NUCLEOTIDES_COUNT);
                if (num_nucleotides == null) {
                    return -1;
                } else {
                    result += num_nucleotides;
                }
            } else {
                return -1;
            }

        }
        return result;
    }


    /**
     * A fixed alphabet always wins. Otherwise only the first document is looked at: its class
     * first, then its stored nucleotide-sequence count. Anything not found to be nucleotide is
     * treated as protein, so the array needs at least one document.
     */
    public SequenceDocument.Alphabet determineAlphabet(AnnotatedPluginDocument[] inputDocuments) {
        if(this.alphabet != null) {
            return this.alphabet;
        }
        inputDocuments[0].getDocumentClass();
        if(NucleotideSequenceDocument.class.isAssignableFrom(inputDocuments[0].getDocumentClass())) {
            return SequenceDocument.Alphabet.NUCLEOTIDE;
        }
        else if(AminoAcidSequenceDocument.class.isAssignableFrom(inputDocuments[0].getDocumentClass())) {
            return SequenceDocument.Alphabet.PROTEIN;
        }
        else if(getNucleotideSequenceCount(inputDocuments[0])  > 0) {
            return SequenceDocument.Alphabet.NUCLEOTIDE;
        }
        else {
            return SequenceDocument.Alphabet.PROTEIN;
        }
    }

    /**
     * The field value is read through toString and parsed as an int. A missing or unparsable value
     * gives 0, which determineAlphabet then reads as protein.
     */
    private static int getNucleotideSequenceCount(AnnotatedPluginDocument document) {
        Object nucCountObj = document.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
        if(nucCountObj != null) {
            try {
                return Integer.parseInt(nucCountObj.toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Lets createOptions wrap option sets from different sources: getOptions passes the
     * operation's input-specific options and getGeneralOptions passes its general ones.
     */
    public interface OptionsFactory {
        Options getOptions(AlignmentOperation.InputProperties inputProperties) throws DocumentOperationException;
    }

    /**
     * Marker option set used when all selected sequences are identical; options of this type turn
     * off order preservation, scoring and refinement in this class.
     */
    private static class OnlyOneSequenceOptions extends Options {

        OnlyOneSequenceOptions() {
            addLabel("All sequences are identical.  Options will not affect the result of the alignment");
        }

    }

    /**
     * Counts the distinct sequences in the selection after filtering them to the supported characters.
     * @param supportedCharacters The characters that are allowed in the aligned result, or null for no filtering.
     * @param limit stop counting distinct sequences once more than this many are counted
     * @return the number of distinct sequences, or Integer.MAX_VALUE if the limit was exceeded
     */
    private static int countDistinctSequences(String supportedCharacters, SequenceDocument.Alphabet alphabet, AlignmentSequences alignmentSequences, int limit) throws DocumentOperationException {
        // Gap characters are always allowed through the filter, so a supported-character set
        // without "-" still keeps gaps, for example "ACGT" becomes "ACGT-".
        if(supportedCharacters != null && !supportedCharacters.contains("-")) {
            supportedCharacters += "-";
        }
        SequenceFilter sequenceFilter = supportedCharacters == null ? null : SequenceFilter.create(alphabet, supportedCharacters);
        List<CharSequence> seqs = alignmentSequences.getSequences();
        // Groups by length only when the sequences are not all circular; otherwise every sequence
        // goes into one set.
        if(alignmentSequences.allCircular()) {
            // Circular sequences are compared as one group instead of being grouped by length.
            return countDistinctList(limit, sequenceFilter, seqs);
        }
        // Sequences of different raw lengths are never compared with each other. A group with a
        // single member counts as one distinct sequence without being filtered.
        Map<Integer, List<CharSequence>> groupedBySequencesLength = groupByLength(seqs);
        return countDistinctGroups(limit, sequenceFilter, groupedBySequencesLength);
    }

    /**
     * Each sequence is filtered and stripped of gaps before going into the set, so rows that
     * differ only in gaps or filtered characters collapse into one. With limit 2, the third
     * distinct entry returns Integer.MAX_VALUE at once.
     */
    private static int countDistinctList(int limit, SequenceFilter sequenceFilter, List<CharSequence> seqs) throws DocumentOperationException {
        LinkedHashSet<CharSequence> allAlignInSequences = new LinkedHashSet<>();
        for (CharSequence seq : seqs) {
            allAlignInSequences.add(mapSequence(sequenceFilter, true, seq));
            if(allAlignInSequences.size() > limit) {
                return Integer.MAX_VALUE;
            }
        }
        return allAlignInSequences.size();
    }

    /**
     * Each group gets only the budget left over from earlier groups. With limit 100, a first group
     * giving 60 leaves 40 for the next, and passing any group's budget ends the count with
     * Integer.MAX_VALUE.
     */
    private static int countDistinctGroups(int limit, SequenceFilter sequenceFilter, Map<Integer, List<CharSequence>> groupedBySequencesLength) throws DocumentOperationException {
        int result = 0;
        for (Map.Entry<Integer, List<CharSequence>> entry : groupedBySequencesLength.entrySet()) {
            if(entry.getValue().size() == 1) {
                ++result;
                continue;
            }
            int filteredCount = countDistinctList(limit - result, sequenceFilter, entry.getValue());
            if(filteredCount == Integer.MAX_VALUE) {
                return filteredCount;
            }
            result += filteredCount;
        }
        return result;
    }

    /**
     * Buckets the sequences by raw length; HashMap iteration order does not matter because only
     * the counts are used.
     */
    private static Map<Integer, List<CharSequence>> groupByLength(List<CharSequence> sortedSequences) {
        Map<Integer, List<CharSequence>> groupedBySequencesLength = new HashMap<>();
        for (CharSequence sortedSequence : sortedSequences) {
            int seqLen = sortedSequence.length();
            List<CharSequence> groupedSequences = groupedBySequencesLength.get(seqLen);
            if(groupedSequences == null) {
                groupedSequences = new ArrayList<>();
                groupedBySequencesLength.put(seqLen, groupedSequences);
            }
            groupedSequences.add(sortedSequence);
        }
        return groupedBySequencesLength;
    }

    /**
     * Documents must be loaded first because createOptions reads the sequences to count duplicates
     * and find circular candidates.
     */
    @Override
    public boolean loadDocumentsBeforeShowingOptions() {
        return true;
    }

    /**
     * Normal runs pass selfAlignment false, so a row that cannot be matched raises
     * IllegalArgumentException instead of DocumentOperationException.
     */
    @Override
    public List<AnnotatedPluginDocument> performOperation(final AnnotatedPluginDocument[] annotatedDocuments, final ProgressListener _progressListener, Options options) throws DocumentOperationException {
        return alignDocuments(annotatedDocuments, _progressListener, options, false);
    }

    public List<AnnotatedPluginDocument> alignDocuments(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener _progressListener, Options options, boolean selfAlignment) throws DocumentOperationException {
        // The options are expected to come from this class: the OnlyOneSequenceOptions checks and
        // the circular checkbox key are read from them below.
        SequenceDocument.Alphabet alphabet = determineAlphabet(annotatedDocuments);

        String supportedCharacters = operation.getSupportedCharacters(alphabet);
        boolean refinable = shouldRefine(options);
        // Same gap allowance as in countDistinctSequences, so the filter applied here matches the
        // one used to count duplicates.
        if(supportedCharacters != null && !supportedCharacters.contains("-")) {
            supportedCharacters += "-";
        }
        SequenceFilter inFilter = supportedCharacters == null ? null :  SequenceFilter.create(alphabet, supportedCharacters);

        // Empty sequences are left out of the sequence count here; their number is reported later
        // by showEmptySequenceWarning.
        AlignmentSequences alignmentSequences = new AlignmentSequences(annotatedDocuments, alphabet);
        if(alignmentSequences.getSequenceCount() == 0) {
            throw new DocumentOperationException("Cannot align because all sequences are empty");
        }
        if(alignmentSequences.getSequenceCount() == 1) {
            throw new DocumentOperationException("Cannot align because only one sequence had length > 0");
        }
        boolean doingCircular = false;
        boolean aligningCircularSequences = false;
        // Any circular candidate marks the result as circular-aware (circular length, no free end
        // gaps, description prefix), even when rotation is off or finds no common region.
        if(alignmentSequences.hasCircularCandidates()) {
            aligningCircularSequences = true;
            boolean rotateOriginForCircularAlignment = isCircularRotationEnabled(options);
            if(rotateOriginForCircularAlignment) {
                // Progress is weighted 10 to 90: the first part covers finding the origin, and the
                // rest, wrapped by the new listener, covers everything after it.
                CompositeProgressListener compositeProgressListener = new CompositeProgressListener(_progressListener, 10, 90);
                compositeProgressListener.beginSubtask("Finding most conserved region for circular alignment origin");
                boolean commonRegionFound = alignmentSequences.findCircularOrigin(compositeProgressListener);
                // Rotation happens only when a region shared by all sequences was found; otherwise
                // the sequences are aligned as they stand and the description gets LINEAR_PREFIX.
                doingCircular = commonRegionFound;
                compositeProgressListener.beginSubtask("");
                _progressListener = compositeProgressListener;
            }
        }
        showEmptySequenceWarning(alignmentSequences.getEmptySequenceCount());

        List<CharSequence> unalignedSequencesFiltered = alignmentSequences.getSequences();
        // Each input is filtered to the supported characters, and gaps are removed only when the
        // run is not a refinement and every sequence is circular. The list keeps one entry per
        // input, in input order, which findMatches and getAlignedSequence rely on.
        List<CharSequence> usToAl = mapSequences(unalignedSequencesFiltered, inFilter, !refinable && alignmentSequences.allCircular());
        // The operation receives each distinct string once; duplicates are joined back to the same
        // aligned row later by findMatches.
        List<CharSequence> unalignedSequencesWithDuplicatesRemoved = removeDuplicates(usToAl);
        // Two subtasks (matching and building) when there is nothing to align, three when the
        // operation runs first.
        CompositeProgressListener compositeProgressListener =  new CompositeProgressListener(_progressListener, unalignedSequencesWithDuplicatesRemoved.size() == 1 ? 2 : 3);

        List<CharSequence> alignedSequences;
        if(unalignedSequencesWithDuplicatesRemoved.size() == 1) {
            alignedSequences = unalignedSequencesWithDuplicatesRemoved;
        } else {
            compositeProgressListener.beginSubtask();
            alignedSequences = operation.align(alphabet, unalignedSequencesWithDuplicatesRemoved, options, compositeProgressListener);
            // A null result from the operation means the user canceled.
            if(alignedSequences == null) {
                throw new DocumentOperationException.Canceled();
            }

            // One row is expected per distinct input; any other count stops here because matching
            // inputs to rows would be unreliable.
            if(alignedSequences.size() != unalignedSequencesWithDuplicatesRemoved.size()) {
                String errorMessage = "";
                if(alignedSequences.size() > 0) {
                    errorMessage = operation.getName() + " alignment produced only "+alignedSequences.size()+" results.  Should have been " + unalignedSequencesWithDuplicatesRemoved.size();
                } else {
                    errorMessage = operation.getName() + " alignment did not produce any sequences";
                }
                throw new DocumentOperationException(errorMessage);
            }
        }

        if(doingCircular) {
            // Copied so the rotation works on a list this method owns instead of the one the
            // operation returned.
            alignedSequences = new ArrayList<CharSequence>(alignedSequences);
            alignmentSequences.rotateAlignedSequences(alignedSequences, usToAl, unalignedSequencesWithDuplicatesRemoved);
        }

        compositeProgressListener.beginSubtask();
        // Gives one match per entry of usToAl, that is one per input sequence, holding the aligned
        // row index and, for partial matches, where in the input that row sits.
        SequenceMatch[] matches = findMatches(alphabet, usToAl, alignedSequences, compositeProgressListener, options, selfAlignment);
        compositeProgressListener.beginSubtask();

        List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences;
        CharSequence[] finalAlignedSequences = new CharSequence[alignmentSequences.getSequenceCount()];
        SequenceDocument[] finalDocuments = new SequenceDocument[alignmentSequences.getSequenceCount()];
        referencedSequences = new ArrayList<SequenceAlignmentDocument.ReferencedSequence>(alignmentSequences.getSequenceCount());
        int outputIndex = 0;
        // In order-preserving mode the outputs follow the inputs one by one. Otherwise the loop
        // walks the aligned rows and, for each row, collects every input matched to it, so inputs
        // that were duplicates come out next to each other.
        if(shouldPreserveOrder(options)) {
            for (int i = 0; i < alignmentSequences.getSequenceCount(); i++) {
                compositeProgressListener.setProgress(((double)i)/(double)alignmentSequences.getSequenceCount());
                SequenceAlignmentDocument.ReferencedSequence referencedSequence = alignmentSequences.getReferencedSequence(i);
                referencedSequences.add(referencedSequence);
                CharSequence alignedSequence = getAlignedSequence(inFilter, unalignedSequencesFiltered, alignedSequences, matches, i);
                SequenceDocument extractedDocument = extractSequenceDocument(alignmentSequences, alignedSequence, i);
                // A null referenced sequence means the row is not linked to a source document, so
                // its tracks are copied into the new document.
                finalDocuments[outputIndex] = createAlignedDocument(alignedSequence, extractedDocument, referencedSequence == null);
                finalAlignedSequences[outputIndex] = alignedSequence;
                ++outputIndex;
            }
        }
        else {
            for(int i=0; i<alignedSequences.size(); i++) {
                compositeProgressListener.setProgress(((double)i)/(double)alignedSequences.size());
                // For matches [row 0, row 1, row 0] and row 0, this gives input 0, then input 2,
                // then -1, which ends the inner loop.
                int matchedUnalignedIndex = findNextSequenceIndex(matches, i, 0);
                while(matchedUnalignedIndex != -1) {
                    CharSequence alignedSequence = getAlignedSequence(inFilter, unalignedSequencesFiltered, alignedSequences, matches, matchedUnalignedIndex);
                    SequenceAlignmentDocument.ReferencedSequence referencedSequence = alignmentSequences.getReferencedSequence(matchedUnalignedIndex);
                    referencedSequences.add(referencedSequence);
                    finalDocuments[outputIndex] = createAlignedDocument(alignedSequence, extractSequenceDocument(alignmentSequences, alignedSequence, matchedUnalignedIndex), referencedSequence == null);
                    matchedUnalignedIndex = findNextSequenceIndex(matches, i, matchedUnalignedIndex+1);
                    finalAlignedSequences[outputIndex] = alignedSequence;
                    ++outputIndex;
                }
            }
        }
        // Sorts the referenced sequences and the documents into the sequence order from
        // AlignmentSequences; the array used for scoring is not reordered.
        AlignmentUtilities.sortBySequenceOrder(referencedSequences, finalDocuments, alignmentSequences.getSequenceOrder());

        // Null for OnlyOneSequenceOptions, otherwise whatever the operation scores for the final
        // rows.
        Double score = scoreAlignment(options, finalAlignedSequences);

        String name = AlignmentUtilities.createAlignmentName(refinable, annotatedDocuments);
        DefaultAlignmentDocument alignmentDocument = new DefaultAlignmentDocument(name, finalDocuments);
        for(int i = 0; i< referencedSequences.size(); i++) {
            alignmentDocument.setReferencedSequence(i, referencedSequences.get(i));
        }
        alignmentDocument.setScore(score);

        if(aligningCircularSequences) {
            // All rows of an alignment have the same length, so the first row's length is taken as
            // the circular length.
            alignmentDocument.setCircularLength(alignmentDocument.getSequence(0).getSequenceLength());
            alignmentDocument.setFreeEndGapAlignment(false);
        }

        // For a pair of linear sequences, any partial matches are recorded as match regions, for
        // example "3-10 (in Seq A)". The circular length is then set to zero.
        if(alignmentSequences.getSequenceCount() == 2 && !aligningCircularSequences) {
            List<String> intervalDescriptions = new ArrayList<String>();
            for(int i=0;i<2;i++) {
                if(matches[i].interval != null) {
                    intervalDescriptions.add(describeInterval(matches[i].interval, finalDocuments[i]));
                }
            }
            if(!intervalDescriptions.isEmpty()) {
                String matchRegion = StringUtilities.join(" ", intervalDescriptions);
                alignmentDocument.setMatchRegions(matchRegion);
                alignmentDocument.setCircularLength(0);
            }
        }
        AnnotatedPluginDocument alignmentAnnotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(alignmentDocument);
        if(aligningCircularSequences) {
            // The description the new document reports is read back and gets CIRCULAR_PREFIX or
            // LINEAR_PREFIX added in front.
            String description = (String)alignmentAnnotatedDocument.getFieldValue(DocumentField.DESCRIPTION_FIELD);
            String newDescription;
            if(doingCircular) {
                newDescription = CIRCULAR_PREFIX + description;
            }
            else {
                newDescription = LINEAR_PREFIX + description;
            }
            alignmentAnnotatedDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, newDescription);
        }
        return Collections.singletonList(alignmentAnnotatedDocument);
    }

    /**
     * LinkedHashSet keeps the first occurrence of each string in input order, so the list sent to
     * the operation follows the input order. An out-of-memory error while building the set is
     * rethrown as a DocumentOperationException.
     */
    private ArrayList<CharSequence> removeDuplicates(List<CharSequence> usToAl) throws DocumentOperationException {
        try {
            return new ArrayList<CharSequence>(new LinkedHashSet<CharSequence>(usToAl));
        } catch (OutOfMemoryError error) {
            throw new DocumentOperationException(error.getMessage(), error);
        }
    }

    /**
     * Builds a gapped document for one row. The source interval is first stripped of gaps, then
     * its annotations, and any nucleotide graph, are shifted to the gap positions of
     * alignedSequence. The alphabet follows the extracted interval, and so does the circular flag.
     */
    private DefaultSequenceDocument createAlignedDocument(CharSequence alignedSequence, SequenceDocument extractedInterval, boolean isNewSequence) {
        SequenceDocument dnaExtractedInterval = SequenceExtractionUtilities.removeGaps(extractedInterval);
        boolean isProtein =SequenceDocument.Alphabet.PROTEIN ==  SequenceUtilities.getAlphabet(dnaExtractedInterval);
        List<SequenceAnnotation> alignedAnnotations = SequenceExtractionUtilities.adjustAnnotationsForGaps(alignedSequence,  dnaExtractedInterval.getSequenceAnnotations());

        ExtendedNucleotideGraph adjustedNucGraph = null;
        if(dnaExtractedInterval instanceof NucleotideGraph){
            adjustedNucGraph = DefaultNucleotideGraph.createNucleotideGraphAdjustedForGapInsertion((NucleotideGraph)dnaExtractedInterval, alignedSequence);
        }

        DefaultSequenceDocument alignedDocument = SequenceDocumentFactory.createSequenceDocument(isProtein, dnaExtractedInterval.getName(), dnaExtractedInterval.getDescription(),
                alignedSequence, alignedAnnotations,  dnaExtractedInterval.getCreationDate(), adjustedNucGraph);
        alignedDocument.setCircular(dnaExtractedInterval.isCircular());
        // Only rows not linked to a referenced sequence get copies of the source's tracks, each
        // with its annotations shifted for gaps in the same way.
        if(isNewSequence) {
            final SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(  dnaExtractedInterval , true);
            if(trackManager != null && !trackManager.getTracks().isEmpty()) {
                final SequenceTrack.Manager manager = alignedDocument.getTrackManager(false);
                for(SequenceTrack track : trackManager.getTracks()) {
                    SequenceTrack copy = track.createCopyWithoutAnnotations();
                    copy.setAnnotations(SequenceExtractionUtilities.adjustAnnotationsForGaps(alignedSequence, track.getSequenceAnnotations(ProgressListener.EMPTY)));
                    manager.addTrack(copy);
                }
            }
        }
        return alignedDocument;
    }

    /**
     * For example, 1 gives "One sequence will not be included…" and 3 gives "3 sequences will not
     * be included…"; with 0 nothing is shown.
     */
    private void showEmptySequenceWarning(int numberOfStrippedSequences) {
        if(numberOfStrippedSequences != 0) {
            String message;
            if(numberOfStrippedSequences == 1) {
                message = "One sequence will not be included in the alignment because it is empty";
            } else {
                message = numberOfStrippedSequences + " sequences will not be included in the alignment because they are empty";
            }
            Dialogs.showMessageDialog(message, "Empty Sequence(s) Found", null, Dialogs.DialogIcon.INFORMATION);
        }
    }

    /**
     * Cuts out of input document i the part that matches the aligned row, which is the whole
     * document unless only part of the input was found in the row.
     */
    private SequenceDocument extractSequenceDocument(AlignmentSequences alignmentSequences, CharSequence sequence, int i) throws DocumentOperationException {
        SequenceDocument documentToExtractFrom = alignmentSequences.getDocument(i);
        return extractSubsequence(documentToExtractFrom, sequence);
    }

    /**
     * The list passed as usToAl is the unfiltered input list. With no filter, the row is returned
     * as the operation produced it; otherwise it is passed through inFilter together with the
     * unfiltered input, or with only its matched part when the input was found partly.
     */
    private CharSequence getAlignedSequence(SequenceFilter inFilter, List<CharSequence> usToAl, List<CharSequence> alignedSequences, SequenceMatch[] matches, int matchedUnalignedIndex) throws DocumentOperationException {

        CharSequence alignedSequence = alignedSequences.get(matches[matchedUnalignedIndex].sequenceIndex);
        if(inFilter == null) {
            return alignedSequence;
        }
        else {
            SequenceMatch sequenceMatch = matches[matchedUnalignedIndex];
            SequenceAnnotationInterval interval = sequenceMatch.interval;
            CharSequence sourceSequence = usToAl.get(matchedUnalignedIndex);
            if(interval != null) {
                // Intervals are 1-based and inclusive, so for example 3-10 gives subSequence(2,
                // 10), the 8 gap-free characters the row covers.
                sourceSequence = SequenceUtilities.removeGaps(sourceSequence).subSequence(interval.getMinimumIndex()-1, interval.getMaximumIndex());
            }
            return inFilter.filter(alignedSequence, sourceSequence, true);
        }
    }

    /**
     * Preserving order is decided by the operation, except for the identical-sequences case, where
     * it is always off.
     */
    private boolean shouldPreserveOrder(Options options) {
        return options instanceof OnlyOneSequenceOptions ? false : operation.preserveSequenceOrder(options);
    }

    private Double scoreAlignment(Options options, CharSequence[] finalAlignedSequences) {
        return options instanceof OnlyOneSequenceOptions ? null : operation.getScore(Arrays.asList(finalAlignedSequences), options);
    }

    private boolean shouldRefine(Options options) {
        return !(options instanceof OnlyOneSequenceOptions) && operation.isRefine(options);
    }

    /**
     * Linear scan from startAt for the next input mapped to aligned row index; -1 when there is
     * none. Calling it once per row makes the non-order-preserving loop quadratic in the number of
     * inputs.
     */
    private static int findNextSequenceIndex(SequenceMatch[] matches, int index, int startAt) {
        for(int i=startAt; i<matches.length; i++) {
            if(matches[i].sequenceIndex == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Formats a 1-based inclusive interval with the sequence name, for example "3-10 (in Seq A)".
     */
    private static String describeInterval(SequenceAnnotationInterval interval, SequenceDocument sequence) {
        return interval.getMinimumIndex() + "-" + interval.getMaximumIndex() + " (in " + sequence.getName() + ")";
    }

    /**
     * Keeps one output per input in input order; an out-of-memory error during filtering is
     * rethrown as a DocumentOperationException.
     */
    private static List<CharSequence> mapSequences(List<CharSequence> unalignedSequencesFiltered, SequenceFilter inFilter, boolean removeGaps) throws DocumentOperationException {
        List<CharSequence> mappedSequences = new ArrayList<CharSequence>();
        for(CharSequence sequence : unalignedSequencesFiltered) {
            try {
                mappedSequences.add(mapSequence(inFilter, removeGaps, sequence));
            } catch (OutOfMemoryError error) {
                throw new DocumentOperationException(error.getMessage(), error);
            }
        }
        return mappedSequences;
    }

    /**
     * Returns the very same object when filtering and gap removal change nothing; only a changed
     * result is wrapped as a SequenceCharSequence.
     */
    private static CharSequence mapSequence(SequenceFilter inFilter, boolean removeGaps, CharSequence sequence) throws DocumentOperationException {
        CharSequence mappedSequence;
        if(inFilter == null) {
            mappedSequence = sequence;
        } else {
            mappedSequence = inFilter.filter(sequence);
        }
        if(removeGaps) {
            mappedSequence = SequenceUtilities.removeGaps(mappedSequence);
        }
        if(CharSequenceUtilities.equals(sequence, mappedSequence)) {
            mappedSequence = sequence;
        } else {
            mappedSequence = SequenceCharSequence.valueOf(mappedSequence);
        }
        return mappedSequence;
    }

    /**
     * Links one input to the aligned row at sequenceIndex. The interval is null for an exact
     * match; for a partial match it gives, 1-based and with a direction, where the row's text sits
     * inside the input.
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
     * Both lists are stripped of gaps and upper-cased before comparing, with progress split 0.2,
     * 0.2 and 0.6. If the lists are then equal, input i is taken to be row i. That can only happen
     * when no duplicates were removed and the operation kept the order; otherwise each input is
     * searched for.
     */
    private SequenceMatch[] findMatches(SequenceDocument.Alphabet alphabet, List<CharSequence> unalignedSequencesFiltered, List<CharSequence> alignedSequences, ProgressListener progressListener, Options options, boolean selfAlignment) throws DocumentOperationException {
        CompositeProgressListener comp = new CompositeProgressListener(progressListener, 0.2, 0.2, 0.6);
        comp.beginSubtask();
        unalignedSequencesFiltered = stripGapsAndUpperCase(unalignedSequencesFiltered, comp);
        comp.beginSubtask();
        alignedSequences = stripGapsAndUpperCase(alignedSequences, comp);
        comp.beginSubtask();
        if(unalignedSequencesFiltered.equals(alignedSequences)) {
            return createUnmatched(unalignedSequencesFiltered.size());
        } else {
            return matchSequences(alphabet, unalignedSequencesFiltered, alignedSequences, comp, options, selfAlignment);
        }
    }

    /**
     * Identity mapping: input i is row i with no interval.
     */
    private SequenceMatch[] createUnmatched(int sequenceCount) {
        SequenceMatch[] matches = new SequenceMatch[sequenceCount];
        for(int i=0; i<sequenceCount; i++) {
            matches[i] = new SequenceMatch(i, null);
        }
        return matches;
    }

    /**
     * Searches the rows for each input in turn. Any input that cannot be matched ends the whole
     * run, since every output document depends on the match.
     */
    private SequenceMatch[] matchSequences(SequenceDocument.Alphabet alphabet, List<CharSequence> unalignedSequencesFiltered, List<CharSequence> alignedSequences, CompositeProgressListener comp, Options options, boolean selfAlignment) throws DocumentOperationException {
        List<CharSequence> alignedDNA = null;

        SequenceMatch[] result = new SequenceMatch[unalignedSequencesFiltered.size()];
        for(int i=0; i<unalignedSequencesFiltered.size(); i++) {
            CharSequence unaligned = unalignedSequencesFiltered.get(i);
            comp.setProgress(((double)i)/(double)unalignedSequencesFiltered.size());
            SequenceMatch match = findMatch(alphabet, unaligned, alignedSequences);
            // Nucleotide inputs that found no match are retried in DNA form, but only when that
            // form differs from the input. The DNA form of the rows is computed once and reused
            // for later inputs.
            if(match == null && SequenceDocument.Alphabet.NUCLEOTIDE == alphabet) {
                // Retry using the DNA form of both the unaligned and the aligned sequences
                CharSequence dnaUnalignedSequence = SequenceUtilities.asDna(unaligned);
                if(!CharSequenceUtilities.equals(dnaUnalignedSequence, unaligned)) {
                    if(alignedDNA == null) {
                        alignedDNA = toDnaSequences(alignedSequences);
                    }
                    match = findMatch(alphabet, dnaUnalignedSequence, alignedDNA);
                }
            }
            if(match == null) {
                // The message lists the input, all rows, all inputs and the options as XML, to
                // show what was being compared.
                String errorMessage = "couldn't find unaligned "+unalignedSequencesFiltered.get(i)+" in aligned sequences:\n"+ StringUtilities.join("\n", alignedSequences) +
                        "\nHere are all the unaligned sequences:\n"+ StringUtilities.join("\n",unalignedSequencesFiltered) +
                        "\nHere are the alignment options:\n" + (options != null ? StringUtilities.formatElement(options.toXML()) : null);
                if(selfAlignment) {
                    throw new DocumentOperationException(errorMessage);
                } else {
                    throw new IllegalArgumentException(errorMessage);
                }
            }
            result[i] = match;
        }

        return result;
    }

    /**
     * Tries each value in ListSearch.MATCH_OPTIONS in order; for each value the forward strand is
     * tried first, then, for nucleotides, the reverse complement, whose match gets a right-to-left
     * interval.
     */
    private SequenceMatch findMatch(SequenceDocument.Alphabet alphabet, CharSequence each, List<CharSequence> alignedSeqs) {
        for (boolean useContains : ListSearch.MATCH_OPTIONS) {
            SequenceMatch forwardResult = findMatchInList(each, alignedSeqs, false, useContains);
            if (forwardResult != null) {
                return forwardResult;
            }
            if (SequenceDocument.Alphabet.NUCLEOTIDE == alphabet) {
                SequenceMatch reverseResult = findMatchInList(SequenceUtilities.reverseComplement(each).toString(), alignedSeqs, true, useContains);
                if (reverseResult != null) {
                    return reverseResult;
                }
            }
        }
        return null;
    }

    /**
     * An exact match wins first, at the lowest row index, and yields no interval. With
     * useContains, the first row whose text appears inside the query matches next. For example,
     * query "AACGTT" and row "CGT" give start 2 and the interval 3 to 5. For a reverse search
     * these positions are counted in the reverse-complemented query.
     */
    private SequenceMatch findMatchInList(CharSequence queryString, List<CharSequence> list, boolean useReverseInterval, boolean useContains) {
        for(int i=0; i<list.size(); i++) {
            if(CharSequenceUtilities.equals(list.get(i), queryString)) {
                return new SequenceMatch(i, null);
            }

        }
        if(useContains) {
            String queryStringString = queryString.toString();
            for(int i=0; i<list.size(); i++) {
                if(queryStringString.contains(list.get(i))) {
                    int startIndex = queryStringString.indexOf(list.get(i).toString());
                    SequenceAnnotationInterval.Direction direction = useReverseInterval ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
                    SequenceAnnotationInterval interval = new SequenceAnnotationInterval(startIndex+1, startIndex + list.get(i).length(), direction);
                    return new SequenceMatch(i, interval);
                }

            }
        }

        return null;
    }

    /**
     * Used for both inputs and rows. Any entry left empty once its gaps are removed stops the run
     * with an error naming the operation.
     */
    private List<CharSequence> stripGapsAndUpperCase(List<CharSequence> unaligned, ProgressListener progressListener) throws DocumentOperationException {
        List<CharSequence> unalignedSequences = new ArrayList<CharSequence>();
        for(int i=0; i<unaligned.size(); i++) {
            progressListener.setProgress(((double)i)/(double)unaligned.size());
            // Upper-casing makes the matching ignore case, so a row the operation returned in a
            // different case still matches its input.
            SequenceCharSequence result = SequenceCharSequence.valueOf(CharSequenceUtilities.asUpperCase(SequenceUtilities.removeGaps(unaligned.get(i))));
            if(result.length() == 0) {
                throw new DocumentOperationException(operation.getName()+" alignment produced one or more aligned sequences consisting entirely of gaps");
            }
            unalignedSequences.add(result);
        }
        return unalignedSequences;
    }

    /**
     * Converts every row to its DNA form for the retry in matchSequences.
     */
    private static List<CharSequence> toDnaSequences(List<CharSequence> sequences) {
        List<CharSequence> dna = new ArrayList<CharSequence>();
        for(CharSequence each : sequences) {
            dna.add(SequenceUtilities.asDna(each));
        }
        return dna;
    }

    /**
     * Works on a gap-free copy of the source. If the gap-free row matches the whole source
     * (compared in DNA form for nucleotides), that copy is returned as it is. Otherwise the row is
     * located in the source and extracted, and a reverse-strand match gets the reversed-sequence
     * name.
     */
    private SequenceDocument extractSubsequence(SequenceDocument annotatedSequence, CharSequence subsequence) throws DocumentOperationException {
        SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(annotatedSequence);


        SequenceDocument sourceSequence = SequenceExtractionUtilities.removeGaps(annotatedSequence);
        CharSequence sourceData = sourceSequence.getCharSequence();
        CharSequence targetData = SequenceUtilities.removeGaps(subsequence);
        if(targetData.equals("")){
            throw new IllegalArgumentException("subsequence contains only gaps, but we cannot construct and therefore " +
                    "cannot extract an empty interval. The length before we removed the the gaps  was "+subsequence.length() +
                    ". The original sequence had length " + sourceData.length());

        }
        // Both sides are converted to DNA form for nucleotides, so the equality test and the
        // search compare like with like.
        if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
            sourceData = SequenceUtilities.asDna(sourceData);
            targetData = SequenceUtilities.asDna(targetData);
        }
        if(CharSequenceUtilities.equals(sourceData, targetData)) {
            return sourceSequence;
        }

        SequenceAnnotationInterval interval = findInterval(alphabet, sourceData, targetData);
        // Reaching this means the row's text was not found in the source document, which is
        // reported as the sequence having changed.
        if(interval == null){
            throw new DocumentOperationException("Referenced sequence "+sourceSequence.getName()+ " has changed since alignment began.  Alignment " +
                    "cannot complete. If you have not modified this sequence since beginning the alignment, "+PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON);
        }
        SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(Collections.singletonList(interval));
        String name = sourceSequence.getName();
        if(SequenceAnnotationInterval.Direction.rightToLeft == interval.getDirection()) {
            name = SequenceExtractionUtilities.getReversedSequenceName(name);
        }
        options.setOverrideName(name).setRemoveGaps(false);
        return SequenceExtractionUtilities.extractIntervals(sourceSequence, options);
    }



    private SequenceAnnotationInterval findInterval(SequenceDocument.Alphabet alphabet, CharSequence sourceData, CharSequence subsequence) {
        boolean reverseStrand = false;
        String sourceSeqStr = sourceData.toString().toUpperCase();
        String subStr = subsequence.toString().toUpperCase();
        int startOfThisInterval = sourceSeqStr.indexOf(subStr);
        if(startOfThisInterval < 0 && SequenceDocument.Alphabet.NUCLEOTIDE == alphabet){
            String revCmpStr = SequenceUtilities.reverseComplement(subStr).toString();
            startOfThisInterval = sourceSeqStr.indexOf(revCmpStr);
            if(startOfThisInterval < 0){
                startOfThisInterval = sourceSeqStr.replace('I','D').indexOf(revCmpStr.replace('I','D'));
            }
            reverseStrand = true;
        }
        if(startOfThisInterval < 0){
            return null;
        }
        return new SequenceAnnotationInterval(startOfThisInterval+1,
                startOfThisInterval+subsequence.length(),
                reverseStrand ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight);
    }

    /**
     * Uses the unique id as the text form, so the entries of one operation can be told apart in
     * logs and lists.
     */
    @Override
    public String toString() {
        return getUniqueId();
    }

    /**
     * Whether this wrapper can run locally or on a server is decided by the wrapped operation.
     */
    @Override
    public boolean canRunOnLocalGeneious() {
        return operation.canRunOnLocalGeneious();
    }

    @Override
    public boolean canRunOnGeneiousServer() {
        return operation.canRunOnGeneiousServer();
    }
}
