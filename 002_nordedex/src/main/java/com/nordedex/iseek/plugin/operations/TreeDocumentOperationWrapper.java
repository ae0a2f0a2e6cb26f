/*
 * Wraps a tree-building document operation so that, for a single alignment, the user can exclude
 * masked sites before the tree is built. The options methods nest the wrapped operation's options
 * as a child under TREE_BUILDING_OPTIONS, beneath a row holding an exclusion checkbox, a
 * masked-track chooser and a help button. performOperation reads that checkbox, strips the chosen
 * masked columns from the alignment and runs the wrapped operation. Through a callback wrapper it
 * then puts the full alignment sequences, tracks and consensus annotations back onto each
 * resulting tree. Operations that take a same-taxa trees document pass through without masking
 * options.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.types.PhylogenyDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.plugin.wrapperplugins.WrapperOperation;
import com.nordedex.plugins.stripalignmentcolumns.MaskedColumnStripper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class TreeDocumentOperationWrapper extends DocumentOperation.Wrapper {
    /**
     * Every options and perform call is delegated to this operation; the wrapper only adds masking
     * around it.
     */
    private DocumentOperation wrappedOperation;

    /**
     * Built once at class load with the manual URL and application name filled in, and shown by
     * the help button next to the checkbox.
     */
    private static final String maskingHelp = "<html><h3>Alignment Masking</h3>" +
            "Selecting this option will exclude specified regions of your alignment from your phylogenetic inference.  " +
            "Typically you might exclude sites that can\u2019t be unambiguously aligned, such that the homology of the " +
            "character states at that site is in question.<br>" +
            "<br>" +
            "Add Masked annotations to the consensus sequence to mark the regions of an alignment " +
            "that you want tree builders to ignore when you infer trees.  You can add multiple alternative masks to an " +
            "alignment by adding Masked annotations to separate tracks.  When building a tree, only the regions " +
            "annotated in the specified track will be excluded.<br>" +
            "<br>" +
            "To add Masked annotations to your alignment, you can manually select regions of the consensus sequence and " +
            "click &ldquo;Add Annotation&rdquo; on the toolbar, or automatically generate Masked annotations with the " +
            "<i>Mask Alignment</i> tool. You can also import masks defined in NEXUS files as EXSETs.<br>" +
            "<br>" +
            "See the <a href=\"" + ProductName.current.getManualUrl() + "\">" + Geneious.getName() + " Manual</a> for more information.</html>";

    /**
     * stripMaskedOption, maskedTrackOption and warningLabel are overwritten by each
     * buildMaskingOptions call, so they refer to the most recently built options.
     */
    private Options.BooleanOption stripMaskedOption = null;
    private Options.Option maskedTrackOption;

    public static final String STRIP_MASKED_OPTION = "stripMasked";
    public static final String MASKED_TRACK_OPTION = "maskedTrack";
    public static final String TREE_BUILDING_OPTIONS = "treeBuildingOptions";
    public static final String ID_PREFIX = "TreeDocumentOperationWrapper_";

    /**
     * Sentinel track name passed by getGeneralOptions, so that buildMaskingOptions adds the
     * checkbox but no track chooser, since general options have no alignment to read tracks from.
     */
    private static final String NOT_A_TRACK_GENERAL_OPTIONS = "NotATrack_GeneralOptions";

    /**
     * Unique ids of the wrapped operations that get the custom block numbering warning;
     * isMaskingAware checks against this list.
     */
    private static final List<String> MASKING_CAPABLE_OPERATIONS = Arrays.asList(
            "mrbayes.plugin.MrBayesDocumentOperation",
            "com.nordedex.plugins.paup.PaupDocumentOperation",
            "RAxML_Nordedex_Ltd");


    private Options.LabelOption warningLabel = null;

    protected TreeDocumentOperationWrapper(DocumentOperation wrappedOperation) {
        super(wrappedOperation);
        this.wrappedOperation = wrappedOperation;
    }

    @Override
    public Options getOptions(final AnnotatedPluginDocument... documents) throws DocumentOperationException {
        Options wrappedOperationOptions = wrappedOperation.getOptions(documents);
        // Masking options are offered only for exactly one alignment document and only when the
        // wrapped operation does not take a same-taxa trees document; otherwise the wrapped
        // options come back unchanged.
        if(documents.length == 1 && DocumentType.isAlignment(documents[0]) && !takesSameTaxaTrees(wrappedOperation)) {
            return buildOptionsForAlignment(documents, wrappedOperationOptions);
        }
        return wrappedOperationOptions;
    }

    @Override
    public Options getOptions(DocumentOperationInput operationInput) throws DocumentOperationException {
        Options wrappedOperationOptions = wrappedOperation.getOptions(operationInput);
        AnnotatedPluginDocument[] documents = operationInput.getInputDocumentsArray();
        // Applies the same rule as the varargs overload to the documents held by the operation
        // input.
        if (documents.length == 1 && DocumentType.isAlignment(documents[0]) && !takesSameTaxaTrees(wrappedOperation)) {
            return buildOptionsForAlignment(documents, wrappedOperationOptions);
        }
        return wrappedOperationOptions;
    }

    private Options buildOptionsForAlignment(AnnotatedPluginDocument[] documents, Options wrappedOperationOptions) throws DocumentOperationException {
        // The alignment's masked track names become the choices in the track combo box.
        List<String> maskedTracks = MaskedColumnStripper.getMaskedTrackNames((SequenceAlignmentDocument)documents[0].getDocument());
        return buildMaskingOptions(maskedTracks, wrappedOperationOptions);
    }

    private Options buildMaskingOptions(List<String> maskedTracks, Options wrappedOperationOptions) throws DocumentOperationException {

        // A wrapped operation with no options still gets an empty child, so TREE_BUILDING_OPTIONS
        // always exists under the masking options.
        if(wrappedOperationOptions == null) {
            wrappedOperationOptions = new Options(this.getClass());
        }

        Options options = new Options(this.getClass());

        options.beginAlignHorizontally(null, false);
        // Empty labels that fill horizontal space on both sides keep the checkbox row centred.
        options.addLabel("").setFillHorizontalSpace(true);

        stripMaskedOption = options.addBooleanOption(
                STRIP_MASKED_OPTION,
                "Exclude masked sites:",
                false);
        // A disabled checkbox reports false, so it can never turn on stripping.
        stripMaskedOption.setDisabledValue(false);
        stripMaskedOption.setDescription("Excludes sites with Masked annotations on the consensus sequence when building the tree.");

        // Three cases: with no masked tracks the checkbox is disabled; with only the
        // general-options sentinel there is a checkbox but no track chooser; otherwise a combo box
        // lists each track and defaults to the first.
        if (maskedTracks.isEmpty()) {
            maskedTracks.add("No Track");
            stripMaskedOption.setEnabled(false);
        } else if(maskedTracks.size() == 1 && maskedTracks.get(0).equals(NOT_A_TRACK_GENERAL_OPTIONS)){
            // General options have no alignment, so no track chooser is kept.
            maskedTrackOption = null;
        } else {
            List<Options.OptionValue> values = new ArrayList<Options.OptionValue>();
            for (String track : maskedTracks) {
                values.add(new Options.OptionValue(track, track));
            }
            maskedTrackOption = options.addComboBoxOption(MASKED_TRACK_OPTION, "", values, values.get(0));
            // With a single track there is nothing to choose, so the combo box is shown but
            // disabled.
            if (values.size() == 1) {
                maskedTrackOption.setEnabled(false);
            }

            maskedTrackOption.setPreferredWidth(150);
            // Makes the combo box depend on the checkbox, enabled while the checkbox value is
            // true.
            stripMaskedOption.addDependent(maskedTrackOption, true);
        }

        options.addHelpButtonOption("Exclude Masked Sites", maskingHelp);
        options.addLabel("").setFillHorizontalSpace(true);

        options.endAlignHorizontally();

        // only the operations listed above show the custom block numbering warning
        if(isMaskingAware(wrappedOperation)) {
            options.beginAlignHorizontally();
            options.addLabel("").setFillHorizontalSpace(true);

            // The warning starts hidden and is shown only while stripping is selected.
            warningLabel = options.addLabelWithIcon("<html><i>Excluding masked sites will affect site numbering for custom blocks</i></html>", StandardIcons.warning.getIcons());
            warningLabel.setVisible(false);
            options.addLabel("").setFillHorizontalSpace(true);

            options.endAlignHorizontally();

            // The listener reads the current checkbox value on each change, so unticking the box
            // hides the warning again.
            stripMaskedOption.addChangeListener(() -> warningLabel.setVisible(stripMaskedOption.getValue()));
        }
        

        // The wrapped operation's options sit under TREE_BUILDING_OPTIONS; performOperation and
        // getTreeBuildingOptions extract them before calling the wrapped operation.
        options.addChildOptions(TREE_BUILDING_OPTIONS, "", "", wrappedOperationOptions);

        return options;
    }

    /**
     *
     * @param options the options to look in
     * @return the track name to remask or an empty string if we are not stripping
     */
    private String getMaskedTrackName(Options options) {
        // Example: with the checkbox ticked and track "Mask A" chosen, this returns "Mask A".
        if(isStripMasked(options)) {
            return options.getValueAsString(MASKED_TRACK_OPTION);
        }
        return "";
    }

    private boolean isStripMasked(Options options) {
        // The value is null when the options have no such checkbox, for example the wrapped
        // operation's own options returned unchanged; only a Boolean true counts as stripping.
        Object stripMasked = options.getValue(STRIP_MASKED_OPTION);
        return stripMasked != null && stripMasked.equals(true);
    }


    private boolean takesSameTaxaTrees(DocumentOperation operationToCheck) {
        DocumentSelectionSignature[] operationInputs = operationToCheck.getSelectionSignatures();
        // A signature for exactly one same-taxa trees document; if the wrapped operation's
        // signatures are more general than it, the operation can take such a document and gets no
        // masking options.
        DocumentSelectionSignature mrBayesInput = new DocumentSelectionSignature(SameTaxaTreesDocument.class,1,1);
        return DocumentSelectionSignature.isMoreGeneral(operationInputs, new DocumentSelectionSignature[] {mrBayesInput});
    }

    private boolean isMaskingAware(DocumentOperation operation) {
        return MASKING_CAPABLE_OPERATIONS.contains(operation.getUniqueId());
    }

    @Override
    public void performOperation(final AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options, SequenceSelection sequenceSelection_UNSUPPORTED, final OperationCallback callback) throws DocumentOperationException {
        // Both paths give the wrapped operation only the TREE_BUILDING_OPTIONS child, not the
        // masking options around it.
        if(isStripMasked(options)) {
            final String trackName = getMaskedTrackName(options);

            // The unstripped alignment is kept so restoreStrippedColumns can copy full sequences
            // and annotations back onto each tree.
            AnnotatedPluginDocument original = annotatedDocuments[0];
            // Progress is split 10% for stripping and 90% for the wrapped tree build.
            CompositeProgressListener composite = new CompositeProgressListener(progressListener, new double[] {0.1, 0.9});
            // Replaces the first element of the caller's array in place with the stripped
            // alignment, so the wrapped operation sees only the unmasked columns.
            annotatedDocuments[0] = (AnnotatedPluginDocument) MaskedColumnStripper.stripMaskedColumns(Collections.singletonList(annotatedDocuments[0]), trackName, true, composite).get(0);
            composite.beginNextSubtask();
            OperationCallback wrapper = new OperationCallback.Wrapper(callback) {
                @Override
                public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument doc, boolean dontSelectDocumentWhenComplete, ProgressListener progress) throws DocumentOperationException {
                    // Restoration is skipped when the progress listener reports cancellation, but
                    // the document is still passed on to the real callback.
                    if(!progress.isCanceled()) {
                        restoreStrippedColumns(original, trackName, doc);
                    }
                    return super.addDocument(doc, dontSelectDocumentWhenComplete, progress);
                }
            };
            // The strip path reads the child directly, because a ticked checkbox means these are
            // the masking options built by buildMaskingOptions.
            wrappedOperation.performOperation(annotatedDocuments, composite, (Options)options.getChildOptions().get(TREE_BUILDING_OPTIONS), sequenceSelection_UNSUPPORTED, wrapper);
        }
        else {
            // Without stripping, the original callback and progress listener are used unchanged.
            Options treeBuildingOptions = getTreeBuildingOptions(options);
            wrappedOperation.performOperation(annotatedDocuments, progressListener, treeBuildingOptions, sequenceSelection_UNSUPPORTED, callback);
        }
    }

    public String getWrappedId() {
        // A WrapperOperation is identified by its unique id; any other wrapped operation by its
        // class name.
        if(wrappedOperation instanceof WrapperOperation) {
            return ((WrapperOperation)wrappedOperation).getUniqueId();
        }
        return wrappedOperation.getClass().getName();
    }

    private static Options getTreeBuildingOptions(Options options) {

        Map children = options.getChildOptions();
        // Falls back to the options themselves when they are the wrapped operation's own options,
        // which have no such child; the key matches TREE_BUILDING_OPTIONS.
        if (children == null || children.isEmpty() || !children.containsKey("treeBuildingOptions")) {
            return options;
        }
        return (Options) children.get("treeBuildingOptions");
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // The list-returning variant never strips masked columns; it only unwraps the child
        // options.
        return wrappedOperation.performOperation(annotatedDocuments, progressListener, getTreeBuildingOptions(options));
    }

    private void restoreStrippedColumns(AnnotatedPluginDocument alignment, final String trackName, AnnotatedPluginDocument tree) throws DocumentOperationException {
        // Only phylogeny results are restored; any other document type is passed on untouched.
        if(tree.getDocument() instanceof PhylogenyDocument) {
            PhylogenyDocument phylogeny = (PhylogenyDocument)tree.getDocument();
            SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument)alignment.getDocument();

            // Maps each alignment sequence name to its row, so tree sequences are matched by name
            // rather than by position.
            Map<String, Integer> sequenceNameToAlignmentIndex = new HashMap<>();
            for(int i = 0; i < alignmentDocument.getNumberOfSequences(); i++) {
                sequenceNameToAlignmentIndex.put(alignmentDocument.getSequence(i).getName(), i);
            }

            // A tree that cannot be edited is left as it is, including its description.
            if(!phylogeny.isEditable()) {
                return;
            }



            List<SequenceDocument> sequences = phylogeny.getSequences();
            for(int i =0; i < sequences.size(); i++) {
                SequenceDocument s = sequences.get(i);
                int alignmentIndex = sequenceNameToAlignmentIndex.get(s.getName());
                SequenceDocument sequence = alignmentDocument.getSequence(alignmentIndex);
                // Each tree sequence is replaced with the full-length alignment sequence and its
                // annotations, which undoes the column stripping; the graph argument is passed
                // only for nucleotide graph sequences.
                phylogeny.updateSequence(i, sequence.getCharSequence(), sequence.getSequenceAnnotations(), sequence instanceof NucleotideGraph ? (NucleotideGraph)sequence : null, false, false);

                // When the alignment row references a document, that reference is copied;
                // otherwise the tree sequence's tracks are replaced with the alignment sequence's
                // tracks.
                AnnotatedPluginDocument networkDocument = alignmentDocument.getReferencedDocument(alignmentIndex);
                if(networkDocument != null) {
                    phylogeny.setReferencedDocument(i, networkDocument);
                }
                else {
                    SequenceTrack.Manager alignmentTrackManager = SequenceTrack.getTrackManager(sequence, true);
                    SequenceTrack.Manager phylogenyTrackManager = SequenceTrack.getTrackManager(s, false);
                    if(alignmentTrackManager != null && phylogenyTrackManager != null) {
                        // Iterates over a copy of the track list, so removing tracks does not
                        // disturb the loop.
                        for (SequenceTrack sequenceTrack : new ArrayList<>(phylogenyTrackManager.getTracks())) {
                            phylogenyTrackManager.removeTrack(sequenceTrack);
                        }

                        for(SequenceTrack track : alignmentTrackManager.getTracks()) {
                            phylogenyTrackManager.addTrack(track);
                        }
                    }
                }

            }
            // With "No Track", all consensus annotations are copied, Masked ones included, when
            // the tree allows it; with a named track, Masked-type consensus annotations are
            // dropped and the rest are copied.
            if(trackName.equals("No Track")) {
                if(phylogeny.canSetAnnotationsOnConsensus()) {
                    phylogeny.setAnnotationsOnConsensus(alignmentDocument.getAnnotationsOnConsensus());
                }
            } else {
                List<SequenceAnnotation> consensusAnnotations = alignmentDocument.getAnnotationsOnConsensus();
                List<SequenceAnnotation> filtered = new ArrayList<>();
                for (SequenceAnnotation a : consensusAnnotations) {
                    if(!a.getType().equalsIgnoreCase("Masked")) {
                        filtered.add(a);
                    }
                }
                phylogeny.setAnnotationsOnConsensus(filtered);
            }

            // Each alignment track is copied without annotations and then refilled: the chosen
            // track keeps all its annotations, Masked ones included, while every other track loses
            // its Masked annotations.
            SequenceTrack.Manager trackManager = ((SequenceTrack.Manager.Provider)alignmentDocument).getTrackManager(true);
            if (trackManager!=null) {
                for (SequenceTrack sequenceTrack : trackManager.getTracks()) {
                    SequenceTrack trackCopy = sequenceTrack.createCopyWithoutAnnotations();
                    List<SequenceAnnotation> annotations = sequenceTrack.getSequenceAnnotations(ProgressListener.EMPTY);
                    if(sequenceTrack.getName().equals(trackName)) {
                        // Null annotations on the chosen track leave its copy empty.
                        if(annotations != null) {
                            trackCopy.setAnnotations(annotations);
                        }
                    } else {
                        List<SequenceAnnotation> filtered = new ArrayList<>();
                        for (SequenceAnnotation a : annotations) {
                            if(!a.getType().equalsIgnoreCase("Masked")) {
                                filtered.add(a);
                            }
                        }
                        trackCopy.setAnnotations(filtered);

                    }
                    // Copies left with no annotations are not added to the tree.
                    if(trackCopy.getSequenceAnnotationCount() > 0) {
                        phylogeny.getTrackManager(false).addTrack(trackCopy);
                    }
                }
            }

            final String message;
            // Example: track "Mask A" appends ", Masked sites in track Mask A excluded" to the
            // tree's description, while "No Track" appends ", Masked sites excluded".
            if(!trackName.equals("No Track")) {
                message = ", Masked sites in track " + trackName + " excluded";
            }
            else { message = ", Masked sites excluded"; }
            tree.setFieldValue(DocumentField.DESCRIPTION_FIELD, tree.getFieldValue(DocumentField.DESCRIPTION_FIELD)+message);
            // The tree is saved after restoration and before addDocument passes it on to the real
            // callback.
            tree.saveDocument();
            Logs.fine("restore stripped columns in " + tree.getName() + " hc=" +phylogeny.hashCode());

        }

    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        Options wrappedOperationsOptions = wrappedOperation.getGeneralOptions();
        // For operations that do not take same-taxa trees, general options use the sentinel track,
        // so the checkbox exists without a track list.
        if(!takesSameTaxaTrees(wrappedOperation)) {
            return buildMaskingOptions(Collections.singletonList(NOT_A_TRACK_GENERAL_OPTIONS), wrappedOperationsOptions);
        }
        return wrappedOperationsOptions;
    }

    public String getUniqueId() {
        // Example: a wrapped id "X" gives "TreeDocumentOperationWrapper_X", which keeps the
        // wrapper's id distinct from the wrapped operation's.
        return ID_PREFIX+wrappedOperation.getUniqueId();
    }

}
