package com.nordedex.geneious.privateApi;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

/**
 * The number of documents a folder of the local database should hold at most: a folder with more stays usable but
 * becomes slow to open, sort and search.
 */
public final class FolderDocumentLimits {
    /** The most documents a folder should hold (this program's choice). */
    public static final int MAXIMUM_DOCUMENTS_PER_FOLDER = 100_000;

    private FolderDocumentLimits() {
    }

    /**
     * Before documents are put in one folder: if there are more than a folder should hold, asks the user whether to go
     * on. A run without a user interface goes on and logs a warning.
     *
     * @param numberOfDocuments how many documents the folder would hold
     * @return true to go on (the number is within the limit or the user chose Continue), false if the user canceled
     */
    public static boolean continueCancelIfNumberOfDocumentsOverFolderLimit(int numberOfDocuments) {
        if (numberOfDocuments <= MAXIMUM_DOCUMENTS_PER_FOLDER) {
            return true;
        }
        String message = "<html><b>" + StringUtilities.commaFormat(numberOfDocuments) + " documents will be put in one folder</b><br><br>"
                + "Folders with more than " + StringUtilities.commaFormat(MAXIMUM_DOCUMENTS_PER_FOLDER) + " documents are slow to open, sort and search. "
                + "You may want to cancel and split the input into smaller parts.<br><br>Do you want to continue?</html>";
        if (Geneious.isHeadless()) {
            Logs.warning(StringUtilities.commaFormat(numberOfDocuments) + " documents will be put in one folder, more than the "
                    + StringUtilities.commaFormat(MAXIMUM_DOCUMENTS_PER_FOLDER) + " a folder should hold");
            return true;
        }
        return Dialogs.showContinueCancelDialog(message, "Large Folder", null, Dialogs.DialogIcon.WARNING);
    }
}
