package com.nordedex.core.documents;

/**
 * A component that documents can be dropped or pasted into, e.g. the document table or the service tree.
 */
public interface DocumentImporter {
    /**
     * What to do when an imported document has the name of a document already in the destination.
     */
    enum DuplicateNamePolicy {
        /** ask the user whether to replace the documents already there */
        promptAndReplace
    }

    void importDocuments(DocumentListSelection documents, DuplicateNamePolicy duplicateNamePolicy);

    /**
     * @return an identifier of where documents are imported to now, with which that place can be found again;
     * null if there is none
     */
    String getUniqueIdentifier();
}
