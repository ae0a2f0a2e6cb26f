/*
 * Prints the import options for one or more existing files given with the import-options flag. The
 * paths are resolved and checked first. The importer is then chosen from the first file alone and
 * asked for options covering the whole list. The inherited printOptionsFor prints those options
 * under a heading naming the first file's extension.
 */
package com.nordedex.iseek.application.cli.geneiousCLI.actions.printActions;

import com.nordedex.geneious.common.StatusLogger;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.iseek.application.cli.geneiousCLI.CliOptions;
import com.nordedex.utilities.TaskProgress;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

public class PrintImportOptions extends AbstractOptionPrinter {
    @Override
    public boolean matches(CliOptions cliOptions) {
        return cliOptions.importOptionsFor != null;
    }

    @Override
    public void doAction(CliOptions cliOptions, TaskProgress taskProgress) throws DocumentOperationException {
        List<File> files = getFilesForImportOptions(cliOptions);
        try {
            File firstFile = files.get(0);
            // A missing importer or a DocumentImportException is printed as an error and the
            // action returns normally, whereas missing files throw.
            DocumentFileImporter documentFileImporter = PluginUtilities.getDocumentFileImporterForSingleFile(firstFile);
            if (documentFileImporter == null) {
                StatusLogger.printError("No importer could be found for the given file");
                return;
            }
            // ProgressListener.EMPTY means option discovery reports no progress; taskProgress is
            // not passed on.
            Options options = documentFileImporter.getOptions(files, ProgressListener.EMPTY);
            StatusLogger.printLine("Import Options for ." + FileUtilities.getFileNameExtension(firstFile) + ":");
            super.printOptionsFor(options, cliOptions);
        } catch (DocumentImportException e) {
            StatusLogger.printError(e.getMessage());
        }
    }

    /**
     * @return a list of files which will be used to import when we need to know the import options for those files
     */
    private List<File> getFilesForImportOptions(CliOptions cliOptions) throws DocumentOperationException {
        // The first missing path stops the whole action; an empty path list passes the loop and is
        // rejected by the size check, so the caller always receives at least one file, which
        // files.get(0) relies on.
        List<File> files = new ArrayList<>();
        for (String path : cliOptions.importOptionsFor) {
            File file = cliOptions.resolveFile(path);
            if (!FileUtilities.exists(file)) {
                throw new DocumentOperationException("The file " + path + " you want to see import options for must exist");
            }
            files.add(file);
        }
        if (files.isEmpty()) {
            throw new DocumentOperationException("Must specify at least 1 file to import in order to get options");
        }
        return files;
    }

}
