/*
 * Checks imported sequence and alignment documents for characters they may not contain and, where
 * needed, rewrites them before import continues. Whitespace is always stripped first, and stray
 * gaps are removed or turned into '?' in plain sequences. Then an action is resolved for any
 * remaining invalid residues: a preset action, a remembered "Apply to all" choice, or a blocking
 * dialog, which can discard, replace or remove residues. validateDocument loads the document and
 * hands it to validateSequence or validateAlignment, and results travel in ValidationResult2
 * wrappers. The defaultAction and sessionAction fields carry the user's choices across every call
 * made on one validator instance.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.geneious.common.EditableDocumentUtilities;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.SequenceValidation;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

/**
 * Handles validation of documents and presentation of options to users
 */
public class DocumentValidator {

    // Whitespace characters that are stripped from sequences
    private static String invalidCharacters = " \t\n\r";

    /**
     * Returns null when nothing needs changing, otherwise the fixed sequence. With isUnknown
     * false, gaps and whitespace are removed, so "AC-G T" becomes "ACGT". With isUnknown true,
     * both are replaced by '?' and the length is kept, so "AC-G T" becomes "AC?G?T".
     */
    static CharSequence cleanSequence(CharSequence sequence, boolean isUnknown) throws DocumentImportException {
        boolean containsGaps;
        try {
            containsGaps = CharSequenceUtilities.contains(sequence, '-');
            if (containsGaps) {
                if (isUnknown) {
                    sequence = sequence.toString().replace("-", "?");
                } else {
                    sequence = SequenceUtilities.removeGaps(sequence);
                }
            }
            CharSequence cleanedSequence = filterInvalidCharacters(sequence);
            if (cleanedSequence != null) {
                if (isUnknown) {
                    String escapedInvalidChars = '[' + invalidCharacters + ']';
                    // The regex character class is applied to the gap-processed sequence rather
                    // than to cleanedSequence, so each whitespace character becomes one '?' and no
                    // position is lost.
                    return sequence.toString().replaceAll(escapedInvalidChars, "?");
                } else {
                    return cleanedSequence;
                }
            }
        } catch (OutOfMemoryError e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
        // Reached only when no whitespace was found. A gap-only change still returns the modified
        // sequence.
        return containsGaps ? sequence : null;
    }

    /**
     * Wraps a PluginDocument and AnnotatedPluginDocument to provide the results of a validation. Used to pass data
     * around after validation is performed.
     *
     * @param <T> The type of document returned by the ValidationResult
     */
    public static class ValidationResult2<T extends PluginDocument> {
        /**
         * May be null.
         */
        private final String errorMessage;
        /**
         * May be null when only a plugin document is being worked with.
         */
        private final AnnotatedPluginDocument nswsDoc;

        /**
         * The validated document. May be null.
         */
        private final T sequence;

        /**
         * Shared all-null result that isValid() reports as valid. Callers tell a discard apart
         * only by identity comparison against this instance.
         */
        public static final ValidationResult2 DISCARD_RESULT = new ValidationResult2();

        private ValidationResult2() {
            this.errorMessage = null;
            this.nswsDoc = null;
            this.sequence = null;
        }

        /**
         * Error result. isValid() is false and both document references are null.
         */
        ValidationResult2(String errorMessage) {
            this.errorMessage = errorMessage;
            this.nswsDoc = null;
            this.sequence = null;
        }

        /**
         * Success result. Either reference may be null, depending on the caller.
         */
        ValidationResult2(AnnotatedPluginDocument document, T sequence) {
            this.errorMessage = null;
            this.nswsDoc = document;
            this.sequence = sequence;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public AnnotatedPluginDocument getDocument() {
            return nswsDoc;
        }

        public T getSequence2() {
            return sequence;
        }

        /**
         * Looks only at the message, so DISCARD_RESULT also counts as valid.
         */
        public boolean isValid() {
            return errorMessage == null;
        }
    }

    /**
     * Holds the action given to the constructor, or else the first "Apply to all" choice made in
     * the dialog. It is reused for every later sequence.
     */
    private InvalidBasesAction defaultAction;
    /**
     * Holds an "Apply to all" choice made while defaultAction was already set. It is used only for
     * plain sequences when defaultAction is gap replacement.
     */
    private InvalidBasesAction sessionAction;

    /**
     * Indicates the action to take when invalid characters are found in a sequence or alignment
     */
    public static class InvalidBasesAction {
        /**
         * Returned when no invalid residues are found. testMode is false, so it is never
         * remembered.
         */
        static InvalidBasesAction importAsIs = new InvalidBasesAction(false, ImportUtilities.ActionWhenInvalid.ImportWithInvalidBases);

        /**
         * Comes from the "Apply to all" checkbox. When true, resolveValidityAction stores the
         * action for the sequences that follow.
         */
        private final boolean testMode;
        private final ImportUtilities.ActionWhenInvalid action;

        /**
         * @param testMode whether this action should be applied to all following sequences
         * @param action The recommended action to take
         */
        public InvalidBasesAction(boolean testMode, ImportUtilities.ActionWhenInvalid action) {
            this.testMode = testMode;
            this.action = action;
        }

        /**
         * True only for the three actions that rewrite residues. Discarding and importing as-is
         * are handled by the callers.
         */
        boolean requiresCorrection() {
            return action == ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases ||
                    action == ImportUtilities.ActionWhenInvalid.RemoveInvalidBases ||
                    action == ImportUtilities.ActionWhenInvalid.ReplaceInvalidBasesWithGaps;
        }
    }

    /**
     * @param defaultAction An optional {@link InvalidBasesAction} to use. If this is of <code>null</code> the user will be
     *                      shown a dialog asking which action to take.
     */
    public DocumentValidator(InvalidBasesAction defaultAction) {
        // Under tests, a null action becomes a remembered "replace with ambiguities", so no dialog
        // is ever shown.
        this.defaultAction = TestGeneious.isRunningTest() && defaultAction == null ? new InvalidBasesAction(true, ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases) : defaultAction;
    }

    /**
     * Validates (and possibly fixes) a sequence.
     *
     * @param nswsDoc           The annotated document holding the sequence. May be <code>null</code>
     * @param doc               The sequence document to validate
     * @param replaceExisting   Whether fixes should be made to a document freshly loaded from {@code nswsDoc}.
     * @return A {@link ValidationResult2} containing the results of the validation.
     * @throws DocumentImportException
     */
    public ValidationResult2<? extends SequenceDocument> validateSequence(AnnotatedPluginDocument nswsDoc, SequenceDocument doc, boolean replaceExisting) throws DocumentImportException {
        // Runs two stages: fixSequence strips whitespace and gaps, and applyInvalidAction then
        // handles any invalid residues left in that output.
        return applyInvalidAction(
                fixSequence(
                        new ValidationResult2<SequenceDocument>(nswsDoc, doc)
                        , replaceExisting)
                , replaceExisting
        );
    }

    private ValidationResult2<? extends SequenceDocument> fixSequence(ValidationResult2<? extends SequenceDocument> doc, boolean replaceExisting) throws DocumentImportException {
        // Sequences with quality or traces count as unknown, so their characters are substituted
        // rather than deleted and their length stays the same.
        final CharSequence cleanedSequence = cleanSequence(doc.getSequence2().getCharSequence(), doc.getSequence2() instanceof NucleotideGraphSequenceDocument);
        if(cleanedSequence == null) {
            return doc;
        }

        // Reloads the stored document before editing it. This requires a non-null annotated
        // document whenever replaceExisting is true.
        if (replaceExisting) {
            AnnotatedPluginDocument d = doc.getDocument();
            try {
                doc = new ValidationResult2<>(d, (SequenceDocument) d.getDocumentOrThrow(false, ProgressListener.EMPTY, DocumentOperationException.class));
            } catch (DocumentOperationException e) {
                return new ValidationResult2<>(ErrorUtilities.getErrorMessage(e));
            }
        }
        // Makes an editable copy when needed, so the result's document may differ from the one
        // passed in.
        ValidationResult2<EditableSequenceDocument> editableDocument = toEditableResult(doc);
        replaceSequenceContent(editableDocument, cleanedSequence);
        // Saves only when editing an existing stored document. Otherwise the change stays in
        // memory.
        if (replaceExisting && editableDocument.getDocument() != null) {
            editableDocument.nswsDoc.saveDocument();
        }
        return editableDocument;
    }

    /**
     * Given a sequence filter out any invalid characters and return a CharSequence none-the-less. If there are
     * no problems a null is returned
     * @param sequence
     * @return the filtered sequence as a CharSequence OR null if there was no work to do...
     * @throws DocumentImportException
     */
    private static CharSequence filterInvalidCharacters(CharSequence sequence) throws DocumentImportException {
        // Returns null when the sequence has no space, tab, newline or carriage return.
        if(!containsInvalidCharacter(sequence)) {
            return null;
        }
        byte[] validBases = extractValidBytes(sequence);

        final ByteBackedCharSequence byteBackedCharSequence = new ByteBackedCharSequence(validBases);

        return byteBackedCharSequence;
    }

    /**
     * Works in two passes: it counts the characters that will be kept, allocates an array of
     * exactly that size, then copies them in.
     */
    private static byte[] extractValidBytes(CharSequence sequence) throws DocumentImportException{
        int validBases = countValidCharacters(sequence);

        byte[] validBytes;
        int c;
        try {
            validBytes = new byte[validBases];
            c = 0;
        }
        catch (OutOfMemoryError e){
            throw new DocumentImportException(e.getMessage(), e);
        }
        for (int i = 0; i < sequence.length(); i++) {
            char base = sequence.charAt(i);

            if(invalidCharacters.indexOf(base) == -1) {
                // may not be in the range required for byte zones so just replace
                if (base < Byte.MIN_VALUE || base > Byte.MAX_VALUE){
                    base = '!';
                }
                validBytes[c++] = (byte) base;
            }
        }
        return validBytes;
    }

    /**
     * Must use the same filter as extractValidBytes. Otherwise the array size and the number of
     * bytes written would not match.
     */
    private static int countValidCharacters(CharSequence sequence) {
        int wantedCount = 0;
        for (int i = 0; i < sequence.length(); i++) {
            final char base = sequence.charAt(i);
            if(invalidCharacters.indexOf(base) == -1) {
                wantedCount++;
            }
        }
        return wantedCount;
    }

    /**
     * Makes up to one full scan of the sequence per whitespace character, four scans at most.
     */
    private static boolean containsInvalidCharacter(CharSequence sequence) {
        char[] invalidBasesArray = invalidCharacters.toCharArray();
        for (char invalidBase : invalidBasesArray) {
            if(CharSequenceUtilities.contains(sequence, invalidBase)) {
                return true;
            }
        }
        return false;
    }

    /**
     * resolveValidityAction may show a dialog, throw in headless mode, or throw if removal is not
     * allowed.
     */
    private ValidationResult2 applyInvalidAction(ValidationResult2<? extends SequenceDocument> doc, boolean replaceExisting) throws DocumentImportException {
        InvalidBasesAction action = resolveValidityAction(doc.getSequence2(), false);
        if (action.action == ImportUtilities.ActionWhenInvalid.DiscardSequence) {
            // The document is left untouched, and the caller sees the shared discard marker.
            return ValidationResult2.DISCARD_RESULT;
        }

        // Reloads when replacing an existing document, makes an editable copy if needed, and
        // writes the corrected residues. Unlike fixSequence, it saves whenever an annotated
        // document exists.
        if (action.requiresCorrection()) {
            if (replaceExisting){
                AnnotatedPluginDocument d = doc.getDocument();
                try {
                    doc = new ValidationResult2<>(d, (SequenceDocument) d.getDocumentOrThrow(false, ProgressListener.EMPTY, DocumentOperationException.class));
                } catch (DocumentOperationException e) {
                    return new ValidationResult2<>(ErrorUtilities.getErrorMessage(e));
                }
            }
            ValidationResult2<EditableSequenceDocument> editableDocument = toEditableResult(doc);
            // Passes false for the alignment flag, so the residues are corrected as a standalone
            // sequence.
            replaceSequenceContent(editableDocument, getCorrectedSequence(action, editableDocument.getSequence2(), false));
            if(editableDocument.getDocument() != null) {
                editableDocument.nswsDoc.saveDocument();
            }
            doc = editableDocument;
        }
        // ImportWithInvalidBases reaches here with the document unchanged.
        return doc;
    }

    /**
     * Keeps the existing annotations and swaps only the residues.
     */
    private static void replaceSequenceContent(ValidationResult2<EditableSequenceDocument> doc, CharSequence sequence) {
        EditableSequenceDocument document = doc.getSequence2();
        document.setSequenceAndAnnotations(sequence, document.getSequenceAnnotations());
    }

    /**
     * Handles three cases. An already editable sequence is re-wrapped with the same objects. With
     * an annotated document, an editable copy of that document is created and becomes the result's
     * document. Without one, only the sequence is copied and the document stays null.
     */
    ValidationResult2<EditableSequenceDocument> toEditableResult(ValidationResult2<? extends SequenceDocument> doc){
        if(doc.getSequence2() instanceof EditableSequenceDocument){
            return new ValidationResult2<EditableSequenceDocument>(doc.getDocument(), (EditableSequenceDocument)doc.getSequence2());
        }

        AnnotatedPluginDocument doc2;
        if(doc.getDocument() != null){
            doc2 = EditableDocumentUtilities.createEditableDocument(doc.getDocument());
            return new ValidationResult2<>(doc2, (EditableSequenceDocument)doc2.getDocumentOrNull());
        }
        else{
            return new ValidationResult2<>(null, EditableDocumentUtilities.createEditableSequence(doc.getSequence2()));
        }
    }


    /**
     * Validates a sequence alignment to make sure that there are not invalid bases in the sequences in the alignment.
     *
     * @param doc The annotated document holding the alignment. May be <code>null</code>
     * @param alignment The Alignment Document to validate
     * @param replaceExisting Whether fixes should be made to a document freshly loaded from {@code doc}.
     *
     * @return a {@link ValidationResult2} wrapping the validation results
     * @throws DocumentImportException If the document is not valid and the user has selected that they want to stop
     *                                 import, or if there is a problem replacing invalid characters in a sequence
     */
    public ValidationResult2<SequenceAlignmentDocument> validateAlignment(AnnotatedPluginDocument doc,
                                                                          SequenceAlignmentDocument alignment, boolean replaceExisting
    ) throws DocumentImportException {

        boolean haveFixedSequence = false;
        // For a DefaultAlignmentDocument with a summary, only indices 0 and 1 are checked, so in a
        // 1000-sequence alignment the other 998 are never examined.
        boolean isBigAlignment = alignment instanceof DefaultAlignmentDocument && (((DefaultAlignmentDocument)alignment).getSummary() != null);
        // Validate max first two sequences only if big alignment
        for (int sequenceIndex = 0; sequenceIndex < alignment.getSequences().size() && (sequenceIndex < 2 || !isBigAlignment); sequenceIndex++) {
            SequenceDocument sequence = alignment.getSequences().get(sequenceIndex);
            // replace invalid chars (e.g. space)
            CharSequence cleanedSequence = filterInvalidCharacters(sequence.getCharSequence());
            if (cleanedSequence != null) {
                if (replaceExisting){
                    try {
                        // Reloads the stored alignment once. Clearing the flag makes later fixes
                        // edit this same instance, which requires doc to be non-null.
                        alignment = (SequenceAlignmentDocument)doc.getDocumentOrThrow(false, ProgressListener.EMPTY, DocumentOperationException.class);
                        replaceExisting = false; // We created a new document anyway
                    } catch (DocumentOperationException e) {
                        return new ValidationResult2<>(ErrorUtilities.getErrorMessage(e));
                    }
                }
                alignment.updateSequence(sequenceIndex,
                        cleanedSequence,
                        sequence.getSequenceAnnotations(),
                        asNucleotideGraph(sequence), false);
                // Fetches the sequence again so the residue check below sees the cleaned version.
                sequence = alignment.getSequence(sequenceIndex);
                haveFixedSequence = true;
            }


            // Passes true for the alignment flag, so gaps count as valid and gap replacement is
            // offered.
            InvalidBasesAction action = resolveValidityAction(sequence, true);

            if (action.action != ImportUtilities.ActionWhenInvalid.ImportWithInvalidBases) {
                // Read-only alignments are copied. doc is reassigned to the copy so that the
                // returned result points at it, and no reload is needed afterwards.
                if (!alignment.isEditable()){
                    replaceExisting = false;
                    if (doc == null){
                        alignment = EditableDocumentUtilities.createEditableAlignment(alignment);
                    }
                    else if (!alignment.isEditable()){
                        doc = EditableDocumentUtilities.createEditableAlignmentDocument(doc);
                        alignment = (SequenceAlignmentDocument)doc.getDocumentOrNull();
                    }
                }

                if (replaceExisting){
                    try {
                        alignment = (SequenceAlignmentDocument)doc.getDocumentOrThrow(false, ProgressListener.EMPTY, DocumentOperationException.class);
                        replaceExisting = false; // We created a new document anyway
                    } catch (DocumentOperationException e) {
                        return new ValidationResult2<>(ErrorUtilities.getErrorMessage(e));
                    }
                }

                if (action.action == ImportUtilities.ActionWhenInvalid.DiscardSequence) {
                    // Removing the sequence shifts later ones down one place. If index 3 is
                    // removed, the decrement to 2 and the loop's increment revisit index 3, which
                    // now holds the old index 4.
                    alignment.removeSequence(sequenceIndex);
                    sequenceIndex--; // We removed this sequence so we want to hit the next one again
                } else {
                    // Both callers exclude discard and import-as-is first, so only a correcting
                    // action reaches getCorrectedSequence.
                    alignment.updateSequence(sequenceIndex, getCorrectedSequence(action, sequence, true), sequence.getSequenceAnnotations(), asNucleotideGraph(sequence), false);
                }
                haveFixedSequence = true;
            }
        }

        String errorMessage;
        // Without an annotated document the alignment itself is checked. Otherwise the annotated
        // document reports its own validity.
        if (doc == null) {
            errorMessage = SequenceValidation.getValidationError(alignment);
        } else {
            errorMessage = doc.confirmDocumentValid();
        }
        if (errorMessage != null) {
            return new ValidationResult2<>(errorMessage);
        }

        // We need to save changes made to the sequence in the alignment
        if(haveFixedSequence) {
            if(doc != null) {
                stripModifiedSuffix(doc);
            }
        }
        // doc and alignment may be an editable copy or a reloaded instance, not the objects passed
        // in.
        return new ValidationResult2<SequenceAlignmentDocument>(doc, alignment);
    }

    // Saves the document and removes the " (modified)" suffix from its name
    private static void stripModifiedSuffix(AnnotatedPluginDocument nas) {
        // Saves first, then renames, so "Reads (modified)" becomes "Reads". Names without the
        // suffix are left as they are.
        nas.saveDocument();
        String suffix = " (modified)";
        String name = nas.getName();
        if(name.endsWith(suffix)) {
            nas.setName(name.substring(0, name.length() - suffix.length()));
        }
    }

    /**
     * Returns null for sequences without quality or traces, which updateSequence then receives.
     */
    private static NucleotideGraphSequenceDocument asNucleotideGraph(SequenceDocument sequence) {
        return sequence instanceof NucleotideGraphSequenceDocument ? (NucleotideGraphSequenceDocument)sequence : null;
    }

    /**
     * Gets the sequence with invalid bases corrected for the given document according to the
     * {@link DocumentValidator.InvalidBasesAction}
     */
    private static CharSequence getCorrectedSequence(InvalidBasesAction action, SequenceDocument sequence, boolean alignment) throws DocumentImportException {
        // Both replacement actions use getValidSequence, and the final flag picks gaps over
        // ambiguities.
        try {
            if (action.action == ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases || action.action == ImportUtilities.ActionWhenInvalid.ReplaceInvalidBasesWithGaps) {
                return SequenceUtilities.getValidSequence(sequence, alignment, action.action == ImportUtilities.ActionWhenInvalid.ReplaceInvalidBasesWithGaps);
            }
            // The assertion is checked only when assertions are enabled. Otherwise any other
            // action also takes the removal path.
            assert action.action == ImportUtilities.ActionWhenInvalid.RemoveInvalidBases;
            return SequenceUtilities.removeInvalidResidues(sequence.getCharSequence(), SequenceUtilities.getSequenceType(sequence), alignment);
        } catch (OutOfMemoryError e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * Requires an AnnotatedDocumentImplementation because of the cast. A load failure becomes an
     * error result. Documents that are neither a sequence nor an alignment get only
     * confirmDocumentValid.
     */
    public ValidationResult2 validateDocument(AnnotatedPluginDocument document) throws DocumentImportException {
        PluginDocument pluginDocument;
        try {
            pluginDocument = ((AnnotatedDocumentImplementation) document).getDocumentOrThrow(false, ProgressListener.EMPTY, DocumentOperationException.class);
        } catch (DocumentOperationException e) {
            return new ValidationResult2(ErrorUtilities.getErrorMessage(e));
        }
        boolean alignment = false;
        ValidationResult2<?> validationResult2 = null;
        if(DocumentType.isSequence(pluginDocument)) {
            validationResult2 = validateSequence(document, (SequenceDocument)pluginDocument, true);
        }
        else if(DocumentType.isAlignment(pluginDocument)){
            validationResult2 = validateAlignment(document, (SequenceAlignmentDocument)pluginDocument, true);
            alignment = true;
        }
        // Next part validates imported document
        if(validationResult2 != null) {
            // Error and discard results are returned as they are, and the caller can tell them
            // apart by identity with DISCARD_RESULT.
            if(validationResult2.isValid() && validationResult2 != ValidationResult2.DISCARD_RESULT) {
                // Switches to the document in the result, which may be an editable copy created
                // during validation.
                document = validationResult2.getDocument();
            }
            else {
                return validationResult2;
            }
        }
        // validateAlignment already ran confirmDocumentValid, so it runs here only for other
        // documents.
        if (!alignment){
            String message = document.confirmDocumentValid();
            if (message != null){
                return new ValidationResult2(message);
            }
        }
        if (validationResult2 == null) {
            // The returned result carries only the annotated document. Its plugin document is
            // null.
            return new ValidationResult2(document, (PluginDocument) null);
        }
        // The document in the validationResult2 may be different from the one that was passed in
        return new ValidationResult2(validationResult2.getDocument(), (PluginDocument)null);
    }

    /**
     * With no invalid residues it returns importAsIs. In headless mode invalid residues abort the
     * import. Otherwise defaultAction wins, except for a plain sequence when defaultAction is gap
     * replacement: then sessionAction is used if set, and if not, the dialog is shown.
     */
    private InvalidBasesAction resolveValidityAction(final SequenceDocument sequence, boolean alignment) throws DocumentImportException {
        String invalidChar = SequenceValidation.getInvalidResidueMessage(sequence, alignment);
        if(invalidChar != null) {
            if(Geneious.isHeadless()) {
                throw new DocumentImportException(invalidChar);
            }

            if(defaultAction != null){
                // Fails the whole import if a preset removal would hit a sequence with quality or
                // traces.
                checkRemovalAllowed(sequence, defaultAction.action);
                if (!alignment && defaultAction.action == ImportUtilities.ActionWhenInvalid.ReplaceInvalidBasesWithGaps){
                    // We ignore defaultAction if we are inserting a sequence as we do not allow gaps in sequences.
                    if (sessionAction != null) {
                        // Use the applied to all option to replace gaps
                        checkRemovalAllowed(sequence, sessionAction.action);
                        return sessionAction;
                    }
                }
                else {
                    return defaultAction;
                }
            }

            // The options offered depend on the alignment flag and on the kind of sequence.
            final DocumentValidationOptions options = new DocumentValidationOptions(sequence, alignment);
            showValidityDialog(options,
                    SequenceUtilities.getSequenceType(sequence) == SequenceType.NUCLEOTIDE ? "bases" : "residues");

            final InvalidBasesAction invalidBasesAction = options.buildAction();
            // Suppose the user picks gaps and ticks "Apply to all" in an alignment: defaultAction
            // becomes gaps. A later plain sequence then gets the dialog again, and ticking the box
            // there stores the choice in sessionAction.
            if(invalidBasesAction.testMode) {
                if(defaultAction == null) {
                    defaultAction = invalidBasesAction;
                }
                else {
                    sessionAction = invalidBasesAction;
                }
            }
            return invalidBasesAction;
        }
        return InvalidBasesAction.importAsIs;
    }

    /**
     * The dialog never offers removal for these sequences. A remembered or preset action can still
     * carry it, and this check then stops the import.
     */
    private void checkRemovalAllowed(SequenceDocument sequence, ImportUtilities.ActionWhenInvalid action) throws DocumentImportException {
        if(sequence instanceof NucleotideGraphSequenceDocument && action == ImportUtilities.ActionWhenInvalid.RemoveInvalidBases) {
            throw new DocumentImportException("You have chosen to remove invalid bases from sequences. " +
                    "However, invalid bases have been found in a sequence with quality and/or traces." +
                    "The import cannot proceed.");
        }
    }


    /**
     * Blocks until the dialog on the UI thread closes. The AtomicBoolean carries its answer back,
     * and closing without accepting cancels the import.
     */
    protected void showValidityDialog(final DocumentValidationOptions options, final String type) throws DocumentImportException.Canceled {
        final AtomicBoolean accepted = new AtomicBoolean();
        try {
            ThreadUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    accepted.set(Dialogs.showOptionsDialog(options, "Invalid " + type + " found", true));
                }
            });
        } catch (Exception e) {
            // Failures from invokeAndWait are rethrown unchecked rather than as an import
            // exception.
            throw new RuntimeException(e);
        }
        if(!accepted.get())
            throw new DocumentImportException.Canceled();
    }

    /**
     * Exposes the possibly updated default within the package.
     */
    InvalidBasesAction getDefaultAction() {
        return defaultAction;
    }

    /**
     * Always offers discard and "replace with ambiguities", which is the preselected choice.
     * "Remove" is offered only for plain sequences without quality or traces, and gap replacement
     * only for alignments.
     */
    @SuppressWarnings({"MismatchedQueryAndUpdateOfCollection", "FieldCanBeLocal"})
    protected static class DocumentValidationOptions extends Options {
        private final RadioOption<ValidityCheckOptionValue> actionOption;
        private final BooleanOption applyToAllOption;
        private final boolean alignment;

        DocumentValidationOptions(SequenceDocument sequence, boolean alignment) {
            this.alignment = alignment;
            String type = "invalid " + (SequenceUtilities.getSequenceType(sequence) == SequenceType.NUCLEOTIDE ? "bases" : "residues");
            List<ValidityCheckOptionValue> values = new ArrayList<ValidityCheckOptionValue>();
            values.add(new ValidityCheckOptionValue("discard", "Discard this sequence", ImportUtilities.ActionWhenInvalid.DiscardSequence));
            values.add(new ValidityCheckOptionValue("replace", "Replace " + type + " with ambiguities", ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases));
            if(!alignment) {
                if (!(sequence instanceof NucleotideGraphSequenceDocument)) {
                    values.add(new ValidityCheckOptionValue("remove", "Remove " + type, ImportUtilities.ActionWhenInvalid.RemoveInvalidBases));
                }
            } else {
                values.add(new ValidityCheckOptionValue("gap", "Replace " + type + " with gaps", ImportUtilities.ActionWhenInvalid.ReplaceInvalidBasesWithGaps));
            }
            addLabel(sequence.getName() + " contains " + type + ". What do you want to do?");
            //noinspection unchecked
            actionOption = addRadioOption("validityAction", "", values, values.get(1), Alignment.VERTICAL_ALIGN);
            applyToAllOption = addBooleanOption("applyToAll", "Apply to all", false);
        }

        // testMode mirrors the "Apply to all" checkbox.
        InvalidBasesAction buildAction() {
            return new InvalidBasesAction(applyToAllOption.getValue(), actionOption.getValue().getAction());
        }

        boolean isAlignment() {
            return alignment;
        }
    }

    /**
     * An option offered when importing sequences which don't validate
     */
    private static class ValidityCheckOptionValue extends Options.OptionValue {
        private final ImportUtilities.ActionWhenInvalid action;

        /**
         * Pairs a radio button's name and label with the action it selects.
         */
        public ValidityCheckOptionValue(String name, String label, ImportUtilities.ActionWhenInvalid action) {
            super(name, label);
            this.action = action;
        }

        ImportUtilities.ActionWhenInvalid getAction() {
            return action;
        }
    }
}
