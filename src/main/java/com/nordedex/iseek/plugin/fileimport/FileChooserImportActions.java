package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.FileUtils.FileSelectionType;

import java.util.Collections;

/**
 * The import actions of the main window (Files..., Folder..., From Clipboard, Import Primers...), asking the
 * user for what to import with the program's own file choosers.
 */
public class FileChooserImportActions extends ImportActions {

    @Override
    protected FileUtils.FileSelectionResult getFilesToImport() {
        return choose(FileSelectionType.FILES_ONLY, "Choose Files to Import");
    }

    @Override
    protected FileUtils.FileSelectionResult getPrimerFiles() {
        return choose(FileSelectionType.FILES_ONLY, "Choose Primer Files to Import");
    }

    @Override
    protected FileUtils.FileSelectionResult getFolder() {
        return choose(FileSelectionType.DIRECTORIES_ONLY, "Choose Folder to Import");
    }

    /**
     * @return the chosen files or folder (folders searched at all depths), or null if the user cancelled
     */
    private static FileUtils.FileSelectionResult choose(FileSelectionType type, String title) {
        return FileUtils.chooseFiles(Collections.<FileUtils.DescribedFileFilter>emptyList(), -1, type == FileSelectionType.FILES_ONLY,
                true, type, title, "Import", null);
    }
}
