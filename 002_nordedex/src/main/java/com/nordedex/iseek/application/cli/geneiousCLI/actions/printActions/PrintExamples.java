/*
 * Prints a fixed set of example command lines for the examples option, each followed by a one-line
 * bracketed description. Commands are printed at indent level 1 and their descriptions at level 2,
 * with a blank line after every pair except the last. Nothing is read from the options beyond the
 * flag checked in matches.
 */
package com.nordedex.iseek.application.cli.geneiousCLI.actions.printActions;

import com.nordedex.geneious.common.StatusLogger;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.iseek.application.cli.geneiousCLI.CliOptions;
import com.nordedex.iseek.application.cli.geneiousCLI.actions.CliAction;
import com.nordedex.iseek.application.cli.geneiousCLI.actions.ExtendedCliAction;
import com.nordedex.utilities.TaskProgress;

public class PrintExamples implements CliAction, ExtendedCliAction {
    /**
     * Selected only when the examples flag is set; the action ignores every other option and the
     * task progress.
     */
    @Override
    public boolean matches(CliOptions cliOptions) {
        return cliOptions.examples;
    }

    @Override
    public void doAction(CliOptions cliOptions, TaskProgress taskProgress) throws DocumentOperationException {
        StatusLogger.printLine("Examples:");
        StatusLogger.newLine();

        StatusLogger.printIndented("geneious -i reads1.fastq reads2.fastq --operation de_novo_assemble -o output.bam", 1);
        StatusLogger.printIndented("[Description: Imports 2x fastq files, performs a de novo assemble operation on them and " +
                "then exports the result as a bam file]", 2);
        StatusLogger.newLine();

        // The escaped quotes are printed, so the user sees that an operation name containing
        // parentheses and an output path inside a folder are wrapped in quotes.
        StatusLogger.printIndented("geneious -i reference.geneious reads.geneious --operation \"map_to_reference(s)\" " +
                "-o \"folder1/result.geneious\"", 1);
        StatusLogger.printIndented("[Description: Imports 2 Geneious files, performs a map to reference operation (uses the first imported sequence as the reference) " +
                "and exports the results to a file named 'result.geneious' inside a 'folder1' folder]", 2);
        StatusLogger.newLine();

        // Example of the --multi-file flag: the description explains that each result document
        // gets its own file, named from 'result' plus the document name, with a .geneious
        // fallback.
        StatusLogger.printIndented("geneious -i seqList.geneious --operation de_novo_assemble --multi-file -o ./my_results/result.fasta", 1);
        StatusLogger.printIndented("[Description: Imports a geneious file, performs a de novo assemble on the sequences within, " +
                "and exports *each* result document as it's *own* separate .fasta file, named 'result.fasta' " +
                "('result' is appended with the name of each result document) inside the 'my_results' sub-directory. " +
                "Any result documents that can't be exported to .fasta are exported as .geneious instead]", 2);
        StatusLogger.newLine();

        // Input given as a LOCAL: location holding a folder path and document name inside quotes,
        // instead of a file-system path.
        StatusLogger.printIndented("geneious -i \"LOCAL:Alignment Results/de novo 1\" -o ./my_files/result.geneious", 1);
        StatusLogger.printIndented("[Description: Exports a document from your local database into your file system. " +
                "The document to export is named 'de novo 1' and is located in the 'Local/Alignment Results' folder]", 2);
        StatusLogger.newLine();

        // Output given as a database location in the form name:folder, here shared_db and
        // my_results.
        StatusLogger.printIndented("geneious -i ./my_files/result.geneious -o \"shared_db:my_results\"", 1);
        StatusLogger.printIndented("[Description: Imports a .geneious file into a connected shared database named shared_db and a folder called my_results. " +
                "The shared_db must be set to auto-connect on startup by ticking the 'Connect account on start up' option in the GUI]", 2);
        StatusLogger.newLine();

        StatusLogger.printIndented("geneious --options-for de_novo_assemble --filter \"Assembler\" --advanced", 1);
        StatusLogger.printIndented("[Description: Displays all available options for the de_novo_assemble operation which are related to \"Assembler\"]", 2);
        StatusLogger.newLine();

        StatusLogger.printIndented("geneious --export-options-for output.fasta", 1);
        StatusLogger.printIndented("[Description: Shows the options available when exporting results in .fasta format]", 2);
        StatusLogger.newLine();

        // Shows a workflow file passed with -w together with an --options value written in the
        // quoted key=value form.
        StatusLogger.printIndented("geneious -i seqList.geneious -w \"Split Sequence List.geneiousWorkflow\" --options \"0.sequencesPerList=100\"", 1);
        StatusLogger.printIndented("[Description: Runs a workflow file (exported from Geneious) with a custom option set]", 2);
        StatusLogger.newLine();

        // Uses the long --input and --output forms; this pair has no trailing blank line, unlike
        // every other example.
        StatusLogger.printIndented("geneious --input \"LOCAL:Sample Documents/Alignments/HIV env\" --output \"CLOUD:Workspace\"", 1);
        StatusLogger.printIndented("[Description: Copies a file/folder from one location to another]", 2);

    }}
