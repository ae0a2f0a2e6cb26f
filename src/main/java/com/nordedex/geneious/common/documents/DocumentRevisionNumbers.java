package com.nordedex.geneious.common.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * The revision numbers documents had when a viewer was made for them, so the viewer can tell later whether they have
 * been changed (saved) since.
 */
public final class DocumentRevisionNumbers {

    private final int[] revisionNumbers;

    /**
     * @param documents the documents, whose revision numbers are recorded now; may be null for none
     */
    public DocumentRevisionNumbers(AnnotatedPluginDocument[] documents) {
        if (documents == null) {
            revisionNumbers = new int[0];
        } else {
            revisionNumbers = new int[documents.length];
            for (int i = 0; i < documents.length; i++) {
                revisionNumbers[i] = documents[i].getRevisionNumber();
            }
        }
    }

    /**
     * @param index the index of a document in the array this was made from
     * @return the revision number that document had then
     */
    public int getRevisionNumber(int index) {
        return revisionNumbers[index];
    }
}
