package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;

import jebl.util.CompositeProgressListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Documents imported into a temporary folder first and then moved to where they belong.
 */
public final class ImportedDocuments {
    private ImportedDocuments() {
    }

    /**
     * @param tempFolder    the temporary folder the documents were imported into
     * @param movedDocuments the documents as moved out of it
     * @param markUnread    true to mark the documents unread
     * @param select        true to select the documents in the main window
     * @return the documents that left the temporary folder, in order
     */
    public static List<AnnotatedPluginDocument> fromTempFolder(WritableDatabaseService tempFolder, List<AnnotatedPluginDocument> movedDocuments, boolean markUnread,
                                                               boolean select, CompositeProgressListener progress) {
        List<AnnotatedPluginDocument> imported = new ArrayList<AnnotatedPluginDocument>(movedDocuments.size());
        for (AnnotatedPluginDocument document : movedDocuments) {
            if (document.getDatabase() != tempFolder) {
                imported.add(document);
            }
        }
        if (markUnread) {
            for (AnnotatedPluginDocument document : imported) {
                if (progress.isCanceled()) {
                    break;
                }
                document.setUnread(true);
            }
        }
        if (select) {
            List<URN> urns = new ArrayList<URN>(imported.size());
            for (AnnotatedPluginDocument document : imported) {
                urns.add(document.getURN());
            }
            DocumentUtilities.selectDocuments(urns);
        }
        return imported;
    }
}
