/*
 * Groups document operations by action category, so that each of the four categories set up here
 * (alignment, tree building, whole-genome alignment and protein structure alignment) shows up as
 * one umbrella operation. Its options dialog offers the registered sub-operations as pages.
 * addOperation files each operation into a shared static map by the category in its action
 * options. getCategoryOperation hands out an umbrella only once it holds at least one
 * sub-operation. getOptions checks each sub-operation against the selected documents, builds a
 * page for it and greys out pages that cannot run; performOperation later reads the chosen page
 * back and delegates to the matching sub-operation with that page's options.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions.Category;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.plugin.wrapperplugins.WrapperOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

class OperationCategoryManager {

    /**
     * One umbrella per category, built once when the class loads by the instance initializer of an
     * anonymous HashMap subclass. Only these four categories have an entry, so lookups for any
     * other category find nothing.
     */
    private static final Map<Category, CategoryOperation> categoryOperations = new HashMap<Category, CategoryOperation>() {
        {
            // The four factory methods are static, so they can be called here even though the map
            // field is still being initialized.
            List<CategoryOperation> initialOperations = Arrays.asList(
            createAlignmentOperation(),
            createTreeBuildingOperation(),
            createGenomeAlignmentOperation(),
            createStructureAlignmentOperation());
            // Each umbrella is keyed by its own category field, so a factory that passed the wrong
            // category would file its umbrella under that category.
            for (CategoryOperation operation : initialOperations) {
                put(operation.category, operation);
            }
        }
    };

    /**
     * In headless mode only a bare action carrying the name is made. Otherwise the action gets a
     * description, tree icons, and positions in the popup menu, main toolbar and Tools menu.
     */
    private static CategoryOperation createTreeBuildingOperation() {
        GeneiousActionOptions actionOptions;
        if (Geneious.isHeadless()) {
            actionOptions = new GeneiousActionOptions("Tree...");
        } else {
            actionOptions = new GeneiousActionOptions("Tree...",
                    "Build tree from the selected sequence or alignment documents",
                    StandardIcons.tree.getIcons(), Category.TreeBuilding).setInPopupMenu(true, 0.21).setInMainToolbar(true, 0.22).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.06);
        }
        // The HTML help lists the three document selections that tree building accepts;
        // NotAvailableOptions shows this text when a sub-operation does not match.
        return new CategoryOperation(Category.TreeBuilding, actionOptions,
                "<html>" +
                        "Select three or more sequence documents to build a tree.<br>" +
                        "Select an alignment or tree document containing 3 or more sequences to build a tree of the alignment.<br>" +
                        "Select a tree set document (eg. bootstraps) to calculate a consensus tree." +
                        "</html>",
                DocumentField.TREE_BUILDER_METHOD_FIELD);
    }

    /**
     * Unlike the other factories there is no headless branch here, so the full icon-bearing action
     * is built in every mode and nested as a submenu of the shared align/assemble menu.
     */
    private static CategoryOperation createAlignmentOperation() {
        GeneiousActionOptions actionOptions = new GeneiousActionOptions("Pairwise/Multiple Align...", "Align a small number of similar length sequences such as genes", IconUtilities.getIcons(new String[] { "homologyAlignment16.png", "homologyAlignment24.png", "homologyAlignment32.png", "homologyAlignment48.png", "homologyAlignment64.png" }), Category.Alignment).setInPopupMenu(true, 0.00).setInMainToolbar(false, 0.211).setToolbarName("Alignment");
        return new CategoryOperation(Category.Alignment, GeneiousActionOptions.createSubmenuActionOptions(GeneiousActionOptions.ALIGN_ASSEMBLE_MENU_ACTION_OPTIONS, actionOptions),
                "<html>" +
                        "Select two or more sequence documents for pairwise/multiple alignment.<br>" +
                        "Select an alignment or tree document to refine the alignment or re-align the sequences.<br>" +
                        "Select two alignment documents or an alignment and a sequence for profile alignment." +
                        "</html>",
                DocumentField.ALIGNMENT_METHOD_FIELD);
    }

    /**
     * The full genome-alignment action is built even in headless mode, but only the name-only
     * action is kept there.
     */
    private static CategoryOperation createGenomeAlignmentOperation() {
        GeneiousActionOptions actionOptions =  createGenomeAlignmentOptions();
        return new CategoryOperation(Category.GenomeVsGenomeAlignment, Geneious.isHeadless() ? new GeneiousActionOptions("Align Whole Genomes...") : actionOptions, "<html>Select two or more genome sequences to align them.</html>", DocumentField.ALIGNMENT_METHOD_FIELD);
    }

    /**
     * Package-visible so other code can get the same submenu action without building a
     * CategoryOperation; it nests the genome action under the align/assemble menu.
     */
    static GeneiousActionOptions createGenomeAlignmentOptions() {
        GeneiousActionOptions actionOptions;
        actionOptions = new GeneiousActionOptions("Align Whole Genomes...", "Align very long sequences that may contain large rearrangements", IconUtilities.getIcons(new String[] { "genomeAlignment16.png", "genomeAlignment24.png", "genomeAlignment32.png", "genomeAlignment48.png", "genomeAlignment64.png" }), Category.GenomeVsGenomeAlignment).setInPopupMenu(false, 0.60).setInMainToolbar(false, 0.214).setToolbarName("Genome Alignment");
        return GeneiousActionOptions.createSubmenuActionOptions(GeneiousActionOptions.ALIGN_ASSEMBLE_MENU_ACTION_OPTIONS, actionOptions);
    }

    /**
     * The structure icon is passed through createGrayedOutIcons before use. In headless mode a
     * name-only action replaces the submenu action.
     */
    private static CategoryOperation createStructureAlignmentOperation() {
        GeneiousActionOptions actionOptions = new GeneiousActionOptions("Protein Structure Alignment...", "Align 3-dimensional protein structures ", IconUtilities.createGrayedOutIcons(StandardIcons.structure.getIcons(), 0, 1), Category.StructureAlignment).setInPopupMenu(false, 0.90).setInMainToolbar(false, 0.216).setToolbarName("Structure Alignment");
        return new CategoryOperation(Category.StructureAlignment, Geneious.isHeadless() ? new GeneiousActionOptions("Protein Structure Alignment...") : GeneiousActionOptions.createSubmenuActionOptions(GeneiousActionOptions.ALIGN_ASSEMBLE_MENU_ACTION_OPTIONS, actionOptions), "<html>Select only two protein structures to align them.</html>", DocumentField.ALIGNMENT_METHOD_FIELD);
    }

    /**
     * A category absent from the map is a caller error and throws. A known category with no
     * registered sub-operations yields null, so callers must check for null before offering the
     * umbrella.
     */
    public static CategoryOperation getCategoryOperation(Category category) {
        if(!categoryOperations.containsKey(category)) {
            throw new IllegalArgumentException("No category operation exists for category: " + category);
        }
        CategoryOperation categoryOperation = categoryOperations.get(category);
        if(categoryOperation.getSubOperations().isEmpty()) {
            return null;
        }
        return categoryOperation;
    }

    /**
     * The unique id is the key for child option pages and the value that the page chooser stores,
     * so lookups in performOperation and getOperationForOptions must use this same id.
     */
    private static String getOperationId(DocumentOperation operation) {
        return operation.getUniqueId();
    }

    /**
     * The category comes from the operation's own action options. Only the four mapped categories
     * have an umbrella, because any other category finds no map entry. The result is true when
     * this was the first sub-operation for that category.
     */
    public static boolean addOperation(DocumentOperation operation) {
        Category category = operation.getActionOptions().getCategory();
        if(category.equals(Category.None)) {
            throw new IllegalArgumentException("Can't add operation for Category.None");
        }
        return categoryOperations.get(category).addSubOperation(operation);
    }


    /**
     * Options of the umbrella dialog. They know which child page is selected and refuse to
     * continue while that page is a NotAvailableOptions placeholder.
     */
    public static class CategoryOptions extends Options {

        /**
         * The values key is built in getOptions from the set of matched sub-operations, so
         * remembered values are kept apart per set of matched operations.
         */
        CategoryOptions(String valuesKey) {
            super(CategoryOperation.class, valuesKey);
        }

        /**
         * When the "operation" option has no value, the first child-options key is used. The name
         * is resolved through PluginUtilities as an operation unique id, because child pages are
         * keyed by getOperationId.
         */
        DocumentOperation getSelectedOperation() {
            Options.OptionValue optionValue = (Options.OptionValue) getValue(CategoryOperation.OPERATION_OPTION_KEY);
            String operationName;
            if(optionValue == null) {
                operationName = (String)getChildOptions().keySet().iterator().next();
            } else {
                operationName = optionValue.getName();
            }
            return PluginUtilities.getDocumentOperation(operationName);
        }

        /**
         * With a page chooser, the page named by its current value is checked. Without one, the
         * single page is checked, and a dialog with no pages at all counts as valid.
         */
        public boolean isSelectionValid() {
            Options selectedOperationOptions;
            Option pageChooserOption = getChildOptionsPageChooser();
            if(pageChooserOption != null) {
                String selectedOperationName = ((Options.OptionValue)pageChooserOption.getValue()).getName();
                selectedOperationOptions = getChildOptions().get(selectedOperationName);
            } else {
                Map<String, Options> options = getChildOptions();
                if(options.isEmpty()) {
                    return true;
                }
                selectedOperationOptions = options.values().iterator().next();
            }
            return !(selectedOperationOptions instanceof CategoryOperation.NotAvailableOptions);
        }

        /**
         * Validity of the chosen page is added on top of the normal value checks, so the dialog
         * cannot finish on a page for an operation that does not match the documents.
         */
        public boolean areValuesGoodEnoughToContinue() {
            return super.areValuesGoodEnoughToContinue() && isSelectionValid();
        }
    }

    /**
     * Umbrella operation for one category. It keeps its sub-operations sorted by main-menu
     * position, merges their selection signatures, and delegates options building and execution to
     * the one the user picks.
     */
    public static class CategoryOperation extends DocumentOperation {
        private final Category category;
        private static final String OPERATION_OPTION_KEY = "operation";
        /**
         * Guarded by synchronizing on the list itself in add, remove, getSelectionSignatures and
         * getSubOperations; the other methods iterate it without that lock.
         */
        private final List<DocumentOperation> subOperations = new ArrayList<DocumentOperation>();
        private final GeneiousActionOptions actionOptions;
        private final String help;
        /**
         * Prefix "preferred" plus the action name, extended in getOptions with the names of the
         * matched sub-operations to form the options values key.
         */
        private final String preferenceKey;
        private final DocumentField methodField;

        public CategoryOperation(Category category, GeneiousActionOptions actionOptions, String help, DocumentField methodField) {
            this.category = category;
            this.actionOptions = actionOptions;
            // Umbrellas are kept out of workflows; this runs before the Category.None check, so
            // the action options are changed even when construction then throws.
            actionOptions.setAvailableToWorkflows(false);
            this.help = help;
            this.methodField = methodField;
            this.preferenceKey = "preferred" + getActionOptions().getName();
            if(category.equals(Category.None)) {
                throw new IllegalArgumentException("Cannot create a CategoryOperation for Category.None");
            }
        }

        DocumentField getMethodField() {
            return methodField;
        }

        /**
         * Derived from the category alone, so there can be only one umbrella id per category.
         */
        public String getUniqueId() {
            return "Category_Operation_" + category;
        }

        public void performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options, SequenceSelection sequenceSelection, OperationCallback callback)
                throws DocumentOperationException {

            DocumentOperation selectedOperation = null;
            if(subOperations.isEmpty()) {
                throw new DocumentOperationException("CategoryOperation for " + category + " has no suboperations");
            }
            Options selectedOptions;
            // Using multi-page options, but may not be showing page chooser if only one option
            if(options.getChildOptions().size() >= 2) {
                String operationName = options.getValueAsString(OPERATION_OPTION_KEY);
                selectedOptions = options.getChildOptions().get(operationName);
                if(selectedOptions == null) {
                    throw new DocumentOperationException("'" + operationName +"' is not the name of a valid operation");
                }
                // The loop has no break, so if several sub-operations share the id, the last one
                // in the list is selected.
                for(DocumentOperation subOperation : subOperations) {
                    if(operationName.equals(getOperationId(subOperation))) {
                        selectedOperation = subOperation;
                    }
                }
                assert selectedOperation != null;
            } else {    // Using single-page options
                assert subOperations.size() < 2;
                selectedOperation = subOperations.get(0);
                selectedOptions = options.getChildOptions().get(getOperationId(selectedOperation));
            }
            // The licence check is repeated at run time, so a pro-only sub-operation cannot run
            // without a pro licence even if its page was shown.
            if(selectedOperation.getActionOptions().isProOnly() && !License.isProVersion()) {
                throw new DocumentOperationException(ProductName.getUnlicensedMessage());
            }
            // The remote-resolution step may swap in another operation. The progress title and the
            // call below use whatever it returns, and the options it receives are unwrapped first.
            selectedOperation = OperationManager.resolveRemoteOperation(selectedOptions, selectedOperation);
            progressListener.setTitle(selectedOperation.getActionOptions().getToolbarName());
            selectedOperation.performOperation(documents, progressListener, OperationManager.unwrapRemoteOptions(selectedOptions), sequenceSelection, callback);
        }

        /**
         * Mirrors the selection logic of performOperation without running anything. An id that
         * matches no sub-operation throws instead of returning null.
         */
        public DocumentOperation getOperationForOptions(Options options) {
            if(options.getChildOptions().size() >= 2) {
                String operationName = options.getValueAsString(OPERATION_OPTION_KEY);
                for(DocumentOperation subOperation : subOperations) {
                    if(operationName.equals(getOperationId(subOperation))) {
                        return subOperation;
                    }
                }
                throw new IllegalStateException("Can't find operation " + operationName);
            } else {
                assert subOperations.size() < 2;
                return subOperations.get(0);
            }
        }

        public GeneiousActionOptions getActionOptions() {
            return actionOptions;
        }

        public String getHelp() {
            return help;
        }

        /**
         * The umbrella accepts any document selection that at least one sub-operation accepts,
         * because the signatures of every sub-operation are concatenated.
         */
        public DocumentSelectionSignature[] getSelectionSignatures() {
            List<DocumentSelectionSignature> result = new ArrayList<DocumentSelectionSignature>();
            synchronized (subOperations) {
                for(DocumentOperation operation : subOperations) {
                    result.addAll(Arrays.asList(operation.getSelectionSignatures()));
                }
            }
            return result.toArray(new DocumentSelectionSignature[result.size()]);
        }

        public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
            // Supplies an empty sequence selection with no intervals for callers that have only
            // documents.
            return getOptions(new SequenceSelection(new SequenceSelection.SelectionInterval[0]), documents);
        }

        public Options getOptions(DocumentOperationInput input) throws DocumentOperationException {
            AnnotatedPluginDocument[] documents = input.getInputDocumentsArray();
            // first rule is to filter the list of operations
            OperationAvailability operationAvailability = computeAvailability(documents, subOperations);
            // With no matching sub-operation the dialog cannot be built, so the error lists every
            // document class and every sub-operation description to show why nothing matched.
            if(operationAvailability.getEnabledOperations().size() < 1) {
                StringBuilder classesList = new StringBuilder("Classes:");
                for(AnnotatedPluginDocument doc : documents) {
                    classesList.append(" ").append(doc.getDocumentClass().getName());
                }
                classesList.append(". Operations: ");
                for(DocumentOperation op : subOperations) {
                    classesList.append(op.getActionOptions().getDescription()).append(", ");
                }
                throw new RuntimeException("There are no enabled operations for " + classesList);
            }

            // For example, with preferenceKey "preferredTree..." and matched operations named A
            // and B, the key is "preferredTree...AB" in sub-operation order.
            StringBuilder valuesKeyBuilder = new StringBuilder(preferenceKey);
            List<String> enabledOperationsKeys = new ArrayList<String>();
            for(DocumentOperation operation : operationAvailability.getEnabledOperations()) {
                valuesKeyBuilder.append(operation.getActionOptions().getName());
                enabledOperationsKeys.add(getOperationKey(operation));
            }
            // OK itself does nothing extra; whether it can be pressed is driven by the validity
            // listener below.
            final Dialogs.DialogAction ok = new Dialogs.DialogAction("OK") {
                public boolean performed(GDialog dialog) {
                    return true;
                }
            };
            final CategoryOptions options = new CategoryOptions(valuesKeyBuilder.toString()) {
                public Dialogs.DialogOptions getDialogOptions() {
                    return new Dialogs.DialogOptions(new Dialogs.DialogAction[]{ok, Dialogs.CANCEL}, actionOptions.getToolbarName());
                }
            };

            // Keeps OK disabled while the selected page is a NotAvailableOptions placeholder; it
            // reruns on every options change.
            SimpleListener validityChangeListener = new SimpleListener() {
                public void objectChanged() {
                    ok.setEnabled(options.isSelectionValid());
                }
            };
            options.addChangeListener(validityChangeListener);

            if(category == Category.Alignment) {
                // Only nucleotide sequences are counted for the warning, which appears at 10000 or
                // more.
                long numberOfSequences = SequenceUtilities.getNumberOfSequences(input.getInputDocumentsList(), SequenceDocument.Alphabet.NUCLEOTIDE);
                if(numberOfSequences >= 10000) {
                    options.addLabelWithIcon("Alignment operations are not designed for very high numbers of sequences. Consider doing an assembly instead.", StandardIcons.warning.getIcons());
                }
            }

            List<String> failedOperationDescriptions = new LinkedList<String>();
            List<String> childOptionsToEnable = new ArrayList<String>();
            List<String> childOptionsEnabledByDefault = new ArrayList<String>();

            // The count covers all sub-operations, matched or not, so unavailable ones still get
            // greyed-out pages and keep the page chooser present.
            final int numAvailableOperations = subOperations.size();

            final boolean usePageChooser = numAvailableOperations >= 2;

            // the first pass adds operations whose toolbar name contains "Geneious", the second pass the rest
            for(int secondLevelOperations = 0; secondLevelOperations < 2; secondLevelOperations++) {
                List<String> usedNames = new ArrayList<String>();
                boolean isSecondLevelTree = secondLevelOperations == 0;
                for(DocumentOperation childOperation : subOperations) {
                    // isEnabled is true only for operations that did not match the documents. Such
                    // an operation is skipped when a matched operation shares its key, and repeats
                    // of the same key are skipped within a pass.
                    if(operationAvailability.isEnabled(childOperation)) {
                        String enabledOperationName = getOperationKey(childOperation);
                        if(enabledOperationsKeys.contains(enabledOperationName) || usedNames.contains(enabledOperationName)) {
                            continue;
                        } else {
                            usedNames.add(enabledOperationName);
                        }
                    }

                    GeneiousActionOptions operationActions = childOperation.getActionOptions();
                    String childOptionName = operationActions.getToolbarName();
                    String childOptionKey = getOperationId(childOperation);
                    if(childOptionName.contains("Geneious") != isSecondLevelTree) {
                        continue;
                    }
                    Options workingChildOptions = new Options(CategoryOperation.class);
                    boolean operationIsEnabled = true;
                    // This applies to matched, pro-only operations without a licence. After
                    // removeOperation the lookup returns null, so the isDisabled check below is
                    // still true and the options are still prepared, but the page is listed in
                    // childOptionsToEnable and is not a default.
                    if(operationAvailability.isDisabled(childOperation) && childOperation.getActionOptions().isProOnly() && !License.isProVersion()) {
                        childOptionName = License.proOnlyName(childOptionName);
                        operationAvailability.removeOperation(childOperation);
                        failedOperationDescriptions.add(operationActions.getName() + " is restricted because you don't have an active license.");
                        operationIsEnabled = false;
                    }
                    final boolean unavailable;
                    // The true branch covers matched operations and ones just removed by the
                    // licence block. If preparing options fails, the page shows a "Failed:" label
                    // and the operation drops out of the available set.
                    if(operationAvailability.isDisabled(childOperation)) {
                        unavailable = false;
                        try {
                            workingChildOptions = OperationManager.prepareOptions(childOperation, documents, input.getSequenceSelection(), input.getResultsLocation(), null);
                        } catch (final DocumentOperationException e) {
                            final String message = childOperation.getActionOptions().getName() + ":\n" + e.getMessage();
                            failedOperationDescriptions.add(message);
                            workingChildOptions.addLabel("Failed: " + message);
                            operationAvailability.removeOperation(childOperation);
                            operationIsEnabled = false;
                        } catch (final RuntimeException e) {
                            final String message = childOperation.getActionOptions().getName() + ":\n" + e.getMessage();
                            failedOperationDescriptions.add(message);
                            workingChildOptions.addLabel("Failed: " + message);
                            operationAvailability.removeOperation(childOperation);
                            operationIsEnabled = false;
                            // rethrow on a separate thread
                            new Thread() {
                                @Override
                                public void run() {
                                    throw e;
                                }
                            }.start();
                        }
                    } else {
                        unavailable = true;
                        workingChildOptions = new NotAvailableOptions(childOperation);
                    }

                    // A null from prepareOptions becomes an empty page so that icons and a child
                    // entry can still be added.
                    if(workingChildOptions == null) {
                        workingChildOptions = new Options(OperationCategoryManager.class);
                    }
                    if(workingChildOptions.getIcons() == null) {
                        // When the operation has no usable icon, the umbrella's own icon is used;
                        // unavailable pages get a greyed-out copy.
                        Icons icon = childOperation.getActionOptions().getIcons();
                        if(icon == null || icon.getOriginalIcon() == null) {
                            icon = getActionOptions().getIcons();
                        }
                        if(icon != null && unavailable) {
                            icon = IconUtilities.createGrayedOutIcons(icon, 0.3, 0.30f);
                        }
                        workingChildOptions.setIcons(icon);
                    }

                    if(unavailable) {
                        childOptionName = "<html><font color='gray'>" + childOptionName + "</font></html>";
                    }
                    // Child labels are blank when there are fewer than two sub-operations, since
                    // no page chooser is shown then.
                    options.addChildOptions(childOptionKey, numAvailableOperations < 2 ? "" : childOptionName, operationActions.getDescription(), workingChildOptions);
                    // Failed or licence-restricted pages are passed to the page chooser as a
                    // separate list, apart from pages that matched and were prepared successfully.
                    if(!operationIsEnabled) {
                        childOptionsToEnable.add(childOptionKey);
                    }
                    if(operationIsEnabled && !unavailable) {
                        childOptionsEnabledByDefault.add(childOptionKey);
                    }
                }
            }

            // Operations are removed only together with a message, so reaching zero here means
            // every matched operation failed. The exception joins all failures, each followed by a
            // blank line.
            if(operationAvailability.getEnabledOperations().size() == 0) {
                StringBuilder messageBuilder = new StringBuilder();
                if (failedOperationDescriptions.isEmpty()) {
                    throw new IllegalStateException("There should be some error messages");
                }
                for (String failedOperation : failedOperationDescriptions) {
                    messageBuilder.append(failedOperation).append("\n\n");
                }
                throw new DocumentOperationException(messageBuilder.toString());
            }

            // The default page is the first matched operation whose options were prepared, taken
            // in pass order, so "Geneious" operations come first.
            if(usePageChooser) {
                Options.Option pageChooserOption = options.addChildOptionsPageChooser(OPERATION_OPTION_KEY, "", childOptionsToEnable, Options.PageChooserType.BUTTONS, false);
                if(!childOptionsEnabledByDefault.isEmpty()) {
                    pageChooserOption.setDefaultValue(pageChooserOption.getValueFromString(childOptionsEnabledByDefault.get(0)));
                }
            }
            // Sets the initial OK state, because the listener only fires on later changes.
            validityChangeListener.objectChanged();

            return options;
        }

        /**
         * Two wrapper kinds give their own ids; any other operation is keyed by class name, so two
         * instances of one class share a key for the duplicate check in getOptions.
         */
        private static String getOperationKey(DocumentOperation childOperation) {
            if(childOperation instanceof WrapperOperation) {
                WrapperOperation wrapperOperation = (WrapperOperation)childOperation;
                return wrapperOperation.getUniqueId();
            } else if(childOperation instanceof TreeDocumentOperationWrapper) {
                TreeDocumentOperationWrapper wrapperOperation = (TreeDocumentOperationWrapper)childOperation;
                return wrapperOperation.getWrappedId();
            }
            return childOperation.getClass().getName();
        }

        /**
         * Placeholder page for an operation that does not match the documents. Each text is added
         * as a lambda that builds a new HTML pane.
         */
        public static class NotAvailableOptions extends Options {
            NotAvailableOptions(DocumentOperation operation) {
                super(OperationCategoryManager.class);
                final String text = operation.getActionOptions().getToolbarName();
                addCustomComponent(() -> GTextPane.createHtmlPane(text + " is not designed to run on the selected document types."));
                String help = operation.getHelp();
                if(help != null && !help.isEmpty()) {
                    // Help text without a trailing period gets one, so "Select two sequences"
                    // becomes "Select two sequences.".
                    if(!help.endsWith(".")) {
                        help = help + ".";
                    }
                    final String helpText = help;
                    addCustomComponent(() -> GTextPane.createHtmlPane(helpText));
                }
            }
        }

        /**
         * Adds a sub-operation to the set of operations. Inserts the operation in the correct location in the set as
         * indicated by the main menu position of its GeneiousActionOptions.
         * @param newOperation operation to be added to this operation set
         * @return true if the operation list was previously empty, false otherwise.
         */
        public boolean addSubOperation(DocumentOperation newOperation) {
            // The category must match exactly, so an operation cannot be filed under another
            // umbrella.
            if(!category.equals(newOperation.getActionOptions().getCategory())) {
                throw new IllegalArgumentException("Expected DocumentOperation for category " + category + ", but got " + newOperation.getActionOptions().getCategory());
            }
            synchronized(subOperations) {
                if(subOperations.isEmpty()) {
                    subOperations.add(newOperation);
                    return true;
                } else {
                    // The new operation goes before the first existing one whose position is at
                    // least its own. With positions 0.1 and 0.5 and a new 0.5, i stops at 1, so
                    // equal positions put the newest first.
                    double newVal = newOperation.getActionOptions().getMainMenuPosition();
                    int i = 0;
                    for (DocumentOperation operation : subOperations) {
                        if (operation.getActionOptions().getMainMenuPosition() >= newVal) {
                            break;
                        }
                        i++;
                    }
                    subOperations.add(i, newOperation);
                    return false;
                }
            }
        }

        /**
         * Removes a sub-operation from this operations set.
         * @param operation Operation to be removed from this operation set
         * @return true if operations set is now empty, false otherwise
         */
        public boolean removeSubOperation(DocumentOperation operation) {
            synchronized(subOperations) {
                subOperations.remove(operation);
                return subOperations.isEmpty();
            }
        }

        private static class OperationAvailability {
            /**
             * A LinkedHashMap keeps sub-operation order, so enabled operations and the values key
             * follow the list. A null value means the selection signatures matched the documents.
             */
            Map<DocumentOperation, String> operationMessages = new LinkedHashMap<DocumentOperation, String>();

            void setMessage(DocumentOperation operation, String message) {
                operationMessages.put(operation, message);
            }

            public List<DocumentOperation> getEnabledOperations() {
                List<DocumentOperation> enabledOptions = new ArrayList<DocumentOperation>();
                for(Map.Entry<DocumentOperation, String> entry : operationMessages.entrySet()) {
                    if(entry.getValue() == null) {
                        enabledOptions.add(entry.getKey());
                    }
                }
                return enabledOptions;
            }

            /**
             * True only for an operation that has a non-null message, meaning it did not match;
             * removed or unknown operations give false.
             */
            public boolean isEnabled(DocumentOperation operation) {
                return operationMessages.get(operation) != null;
            }

            /**
             * True for a null message, which covers matched operations and also removed or unknown
             * ones, since the lookup returns null for them.
             */
            public boolean isDisabled(DocumentOperation operation) {
                return operationMessages.get(operation) == null;
            }

            /**
             * After removal the operation is absent from getEnabledOperations and isEnabled, but
             * isDisabled returns true for it.
             */
            public void removeOperation(DocumentOperation operation) {
                operationMessages.remove(operation);
            }
        }

        private static OperationAvailability computeAvailability(AnnotatedPluginDocument[] documents, List<DocumentOperation> subOperations) {
            OperationAvailability operationAvailability = new OperationAvailability();
            for(DocumentOperation operation : subOperations) {
                String message = null;
                // An operation that does not match gets its help as the message, so that text can
                // explain why.
                if(!DocumentSelectionSignature.matches(operation.getSelectionSignatures(), Arrays.asList(documents))) {
                    message = operation.getHelp();
                    if(message == null) {
                        // With assertions on, a missing help fails fast. Otherwise a generic
                        // message keeps the operation marked as not matching.
                        assert false : "Operation had no help: " + operation.getActionOptions().getName();
                        message = "Operation cannot be performed on selected documents";
                    }
                }
                operationAvailability.setMessage(operation, message);
            }
            return operationAvailability;
        }

        /**
         * The returned list is a read-only view, not a copy, so later adds and removes show
         * through it; the lock covers only creating the view.
         */
        public List<DocumentOperation> getSubOperations() {
            synchronized (subOperations) {
                return Collections.unmodifiableList(subOperations);
            }
        }

        /**
         * Documents are loaded first if any sub-operation needs that; with no sub-operations the
         * answer is false.
         */
        public boolean loadDocumentsBeforeShowingOptions() {
            for (DocumentOperation subOperation : subOperations) {
                if(subOperation.loadDocumentsBeforeShowingOptions()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Same rule as above, applied before the chosen sub-operation runs: true if any
         * sub-operation requires loaded documents.
         */
        public boolean loadDocumentsBeforeRunningOperation() {
            for (DocumentOperation subOperation : subOperations) {
                if(subOperation.loadDocumentsBeforeRunningOperation()) {
                    return true;
                }
            }
            return false;
        }
    }
}
