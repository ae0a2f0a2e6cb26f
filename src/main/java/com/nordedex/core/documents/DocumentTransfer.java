package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.Logs;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies documents and folders between databases.
 */
public final class DocumentTransfer {
    private DocumentTransfer() {
    }

    /**
     * Follows a transfer, writing its progress to the log.
     */
    public static class TransferCallback extends ProgressListener {
        private String message = "";

        @Override
        protected void _setProgress(double fractionCompleted) {
            Logs.fine(String.format("%s %.0f%%", message, fractionCompleted * 100));
        }

        @Override
        protected void _setIndeterminateProgress() {
            Logs.fine(message);
        }

        @Override
        protected void _setMessage(String message) {
            this.message = message;
            Logs.info(message);
        }

        /**
         * @return false: a transfer followed only in the log can't be cancelled
         */
        @Override
        public boolean isCanceled() {
            return false;
        }
    }

    /**
     * Copies documents into a folder.
     *
     * @param callback follows the progress
     * @return the copies
     */
    public static List<AnnotatedPluginDocument> transferDocuments(List<AnnotatedPluginDocument> documents, WritableDatabaseService destination, TransferCallback callback)
            throws DatabaseServiceException {
        callback.setMessage("Copying " + documents.size() + " document" + (documents.size() == 1 ? "" : "s") + " to " + destination.getFullPath());
        return destination.addDocumentCopies(documents, callback);
    }

    /**
     * Copies a folder with its documents into another folder, as a sub folder of the same name.
     *
     * @param includeSubfolders true to copy the folder's sub folders too
     * @param mergeWithExisting true to copy into a sub folder of the same name the destination has already; if
     *                          false, such a folder is an error
     * @throws DatabaseServiceException if the destination has a folder of that name and mergeWithExisting is false,
     *                                  or copying fails
     */
    public static void transferDatabase(WritableDatabaseService source, WritableDatabaseService destination, boolean includeSubfolders, boolean mergeWithExisting,
                                        ProgressListener progressListener) throws DatabaseServiceException {
        String folderName = source.getFolderName();
        WritableDatabaseService target = destination.getChildService(folderName);
        if (target == null) {
            target = destination.createChildFolder(folderName);
        } else if (!mergeWithExisting) {
            throw new DatabaseServiceException("The folder " + destination.getFullPath() + " already has a folder called " + folderName, false);
        }
        List<WritableDatabaseService> subfolders = new ArrayList<WritableDatabaseService>();
        if (includeSubfolders) {
            for (GeneiousService child : source.getChildServices()) {
                if (child instanceof WritableDatabaseService && !((WritableDatabaseService) child).isHidden()) {
                    subfolders.add((WritableDatabaseService) child);
                }
            }
        }
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, subfolders.size() + 1);
        progress.beginSubtask("Copying " + source.getFullPath());
        List<AnnotatedPluginDocument> documents = source.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
        target.addDocumentCopies(documents, progress);
        for (WritableDatabaseService subfolder : subfolders) {
            if (progress.isCanceled()) {
                throw new DatabaseServiceException.Canceled();
            }
            progress.beginSubtask();
            transferDatabase(subfolder, target, true, mergeWithExisting, progress);
        }
        progress.setComplete();
    }
}
