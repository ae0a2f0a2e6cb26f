/*
 * Prints the export options for every exporter whose default extension ends the given file path.
 * It fails when no exporter matches, and prints a notice when more than one, or none, of the
 * matches have options. It then hands each matched exporter's options to the inherited
 * printOptionsFor.
 */
package com.nordedex.iseek.application.cli.geneiousCLI.actions.printActions;

import com.nordedex.geneious.common.StatusLogger;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.iseek.application.cli.geneiousCLI.CliOptions;
import com.nordedex.utilities.TaskProgress;

import java.util.List;
import java.util.stream.Collectors;

public class PrintExportOptions extends AbstractOptionPrinter {

    @Override
    public boolean matches(CliOptions cliOptions) {
        return cliOptions.exportOptionsFor != null;
    }

    @Override
    public void doAction(CliOptions cliOptions, TaskProgress taskProgress) throws DocumentOperationException {
        String filePath = cliOptions.exportOptionsFor;
        List<DocumentFileExporter> documentFileExporters = PluginUtilities.getDocumentFileExporters().stream().
                filter(exporter -> {
                    String defaultExtension = exporter.getDefaultExtension();
                    // An empty default extension is rejected because endsWith("") is true for
                    // every path; otherwise an exporter with extension "fasta" matches
                    // "out/result.fasta".
                    return !defaultExtension.isEmpty() && filePath.endsWith(defaultExtension);
                }).collect(Collectors.toList());
        // Thrown rather than printed, so a path without a known extension ends the action as a
        // failure.
        if (documentFileExporters.isEmpty()) {
            throw new DocumentOperationException("Could not find any exporter matching the file: [" +
                    cliOptions.exportOptionsFor + "], please make sure you include the file extension");
        }
        List<DocumentFileExporter> optionsAvailable = documentFileExporters.stream().filter(e -> e.getOptions() != null)
                .collect(Collectors.toList());
        // The notice counts only exporters with non-null options, but the loop below prints a
        // heading for every matched exporter.
        if (optionsAvailable.size() > 1) {
            StatusLogger.printLine("Multiple exporters for this file type ("+filePath+") found...");
        } else if(optionsAvailable.isEmpty()) {
            StatusLogger.printLine("No export options available");
        }

        for (DocumentFileExporter documentFileExporter : documentFileExporters) {
            Options exportOptions = documentFileExporter.getOptions();
            StatusLogger.printLine("Export Options for " + documentFileExporter.getUniqueId() + ":");
            super.printOptionsFor(exportOptions, cliOptions);
        }
    }
}
