/*
 * Lists the operations known to CliRunner for the list option. An operation is kept only if the
 * optional filter text appears, ignoring case, in its name, description, unique id or menu
 * location, and only if it is available to workflows and not on a fixed exclusion list. Each kept
 * operation becomes a list of lines whose first entry is its name. The lists are sorted by that
 * name ignoring case and printed with the name indented once and its attributes indented twice,
 * then a count summary.
 */
package com.nordedex.iseek.application.cli.geneiousCLI.actions.printActions;

import com.nordedex.geneious.common.StatusLogger;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.application.cli.CliRunner;
import com.nordedex.iseek.application.cli.geneiousCLI.CliOptions;
import com.nordedex.iseek.application.cli.geneiousCLI.actions.CliAction;
import com.nordedex.utilities.TaskProgress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PrintAvailableOperations implements CliAction {
    /**
     * Unique ids of operations hidden from the listing even when they are available to workflows;
     * they are matched by exact, case-sensitive equality against getUniqueId.
     */
    private static final List<String> OPERATIONS_TO_EXCLUDE =  Arrays.asList("com.nordedex.plugins.cloning.gibson.GibsonAssemblyOperation",
            "com.nordedex.plugins.cloning.insertoperation.InsertOperation",
            "Operation_com.nordedex.plugins.primerDesign.TestingAnnotationGenerator");

    @Override
    public boolean matches(CliOptions cliOptions) {
        return cliOptions.list;
    }

    @Override
    public void doAction(CliOptions cliOptions, TaskProgress taskProgress) throws DocumentOperationException {
        String filter = cliOptions.filter;
        boolean includeIds = cliOptions.includeId;
        // Keys are the operation names, which become the first printed line of each entry and the
        // sort key.
        Map<String, DocumentOperation> operationMap = CliRunner.getOperationsByName();

        List<List<String>> operations = new ArrayList<>();
        for (String operationName : operationMap.keySet()) {
            DocumentOperation documentOperation = operationMap.get(operationName);
            String uniqueId = documentOperation.getUniqueId();
            // Null when the operation has no menu location; both the filter check and the line
            // builder skip a null value.
            String menuLocationInNonNullString = (String) documentOperation.getActionOptions().getLocationInMenu().orElse(null);
            String operationDescription = documentOperation.getActionOptions().getDescription();
            // The filter runs before the relevance check, so filtered-out operations are skipped
            // silently, while irrelevant ones that pass the filter get an info log entry.
            if (!anyFieldsContainFilterIgnoreCase(filter, operationName, operationDescription, uniqueId,
                    menuLocationInNonNullString)) {
                continue;
            }
            if (isOptionIrrelevant(documentOperation)) {
                Logs.info("Not showing operation: " + operationName + " (" + documentOperation.getUniqueId() + ")");
                continue;
            }
            List<String> operationLines = createLinesFromOperation(includeIds, operationName, uniqueId,
                    menuLocationInNonNullString, operationDescription);
            operations.add(operationLines);
        }
        // Compares element 0, the operation name, which createLinesFromOperation always places
        // first; for example "align" sorts before "Build" despite the upper-case B.
        operations.sort((o1, o2) -> o1.get(0).compareToIgnoreCase(o2.get(0)));
        printOperationItems(cliOptions, operations);
    }

    /**
     * Builds the printed lines for one operation: the name, then the unique id only when
     * requested, the menu location only when it is non-empty, and always a description entry,
     * which reads "[Description: ]" when the description is null. Any line break (\R) in the
     * location and description becomes a single space so each attribute prints on one line;
     * "Tools\nCloning" becomes "Tools Cloning".
     */
    private List<String> createLinesFromOperation(boolean includeUniqueIds, String operationName, String uniqueId,
                                                  String menuLocation, String generatedOperationDescription) {
        List<String> operationAttributes = new ArrayList<>();
        operationAttributes.add(operationName);
        if (includeUniqueIds) {
            operationAttributes.add("[UniqueId: " + uniqueId + "]");
        }
        if (menuLocation != null && !menuLocation.isEmpty()) {
            menuLocation = menuLocation.replaceAll("\\R", " ");
            operationAttributes.add("[Menu Location: " + menuLocation + "]");
        }
        if (generatedOperationDescription == null) {
            generatedOperationDescription = "";
        }
        generatedOperationDescription = generatedOperationDescription.replaceAll("\\R", " ");
        operationAttributes.add("[Description: " + generatedOperationDescription + "]");
        return operationAttributes;
    }

    /**
     * Prints all items to the console and a summary text at the end
     */
    private void printOperationItems(CliOptions cliOptions, List<List<String>> operationAttributeList) {
        StatusLogger.printLine("Operations:");
        for (List<String> operationLines : operationAttributeList) {
            StatusLogger.printIndented(operationLines.get(0), 1);
            for (int i = 1; i < operationLines.size(); i++) {
                StatusLogger.printIndented(operationLines.get(i), 2);
            }
        }
        String summaryText = "Listed " + operationAttributeList.size() + " operations";
        // Only a null filter adds the hint; an empty filter also matches every operation but
        // leaves the hint out.
        if (cliOptions.filter == null) {
            summaryText += ". You can add \"--filter <text>\" to only show operations related to <text>";
        }
        StatusLogger.newLine();
        StatusLogger.printSummary(summaryText, 0, false);
    }

    /**
     * Determines whether an operation should not be shown
     *
     * @param documentOperation the document operation to check
     */
    private boolean isOptionIrrelevant(DocumentOperation documentOperation) {
        // Workflow availability is checked first, so the exclusion list is consulted only for
        // operations that are available to workflows.
        return !documentOperation.getActionOptions().isAvailableToWorkflows() ||
                OPERATIONS_TO_EXCLUDE.contains(documentOperation.getUniqueId());
    }

    /**
     * Verifies if any of the fields passed in contains the String filter given ignoring the case.
     * If the filter given is null or an empty the method will return <code>true</code> directly.
     *
     * @param filter A string used to filter. It is case-insensitive.
     * @param fields  The fields to check for the filter. <code>null</code> fields are skipped
     * @return <code>true</code> if any of the fields contains the filter or if the filter is not set or empty.
     * Returns <code>false</code> if none match
     */
    private boolean anyFieldsContainFilterIgnoreCase(String filter, String... fields) {
        if (filter == null || filter.isEmpty()) {
            return true;
        }
        // Lower-casing both sides gives the case-insensitive match: "ASSEM" becomes "assem", which
        // is found in "de novo assemble" from the name "De Novo Assemble".
        String searchFilter = filter.toLowerCase();
        for (String field : fields) {
            if (field == null) {
                continue;
            }
            String lowerField = field.toLowerCase();
            if (lowerField.contains(searchFilter)) {
                return true;
            }
        }
        return false;
    }

}
