package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import jebl.util.ProgressListener;

import java.util.List;

/**
 * Creating, finding, copying and selecting stored documents. The work is done by the implementation installed at
 * start-up ({@link DocumentUtilitiesImplementation}).
 */
public class DocumentUtilities {
    private static volatile Implementation implementation;

    private DocumentUtilities() {
    }

    /**
     * Creates, finds, copies and selects documents.
     */
    public interface Implementation {
        AnnotatedPluginDocument createAnnotatedPluginDocument(PluginDocument document, ProgressListener progressListener);

        AnnotatedPluginDocument getDocumentByURN(URN urn);

        void selectDocuments(List<URN> urns);

        List<AnnotatedPluginDocument> getSelectedDocuments();

        AnnotatedPluginDocument duplicateDocument(AnnotatedPluginDocument document, boolean copyOperationRecords) throws DocumentOperationException;

        List<AnnotatedPluginDocument> addAndReturnGeneratedDocuments(List<AnnotatedPluginDocument> documents, boolean selectDocuments, List<AnnotatedPluginDocument> inputDocuments,
                                                                     WritableDatabaseService destination);

        List<AnnotatedPluginDocument> addGeneratedDocumentsWithLineage(List<AnnotatedPluginDocument> documents, boolean selectDocuments, Options operationOptions,
                                                                       String operationUniqueId, List<AnnotatedPluginDocument> parentDocuments,
                                                                       boolean inSameFolderAsParents, ProgressListener progressListener);
    }

    public static void setImplementation(Implementation newImplementation) {
        implementation = newImplementation;
    }

    private static Implementation getImplementation() {
        Implementation result = implementation;
        if (result == null) {
            throw new IllegalStateException("DocumentUtilities has no implementation: DocumentUtilitiesImplementation.setImplementation() has not been called");
        }
        return result;
    }

    /**
     * @param document the content of the new document
     * @return a new document, not yet stored in any database
     */
    public static AnnotatedPluginDocument createAnnotatedPluginDocument(PluginDocument document) {
        return createAnnotatedPluginDocument(document, ProgressListener.EMPTY);
    }

    /**
     * @param document         the content of the new document
     * @param progressListener reports progress of preparing the document
     * @return a new document, not yet stored in any database
     */
    public static AnnotatedPluginDocument createAnnotatedPluginDocument(PluginDocument document, ProgressListener progressListener) {
        return getImplementation().createAnnotatedPluginDocument(document, progressListener);
    }

    /**
     * @return a new document for each plugin document, in order
     */
    public static List<AnnotatedPluginDocument> createAnnotatedPluginDocuments(List<? extends PluginDocument> documents) {
        List<AnnotatedPluginDocument> annotatedDocuments = new java.util.ArrayList<AnnotatedPluginDocument>(documents.size());
        for (PluginDocument document : documents) {
            annotatedDocuments.add(createAnnotatedPluginDocument(document));
        }
        return annotatedDocuments;
    }

    /**
     * @return the stored document with the given URN, or null if no database available holds it
     */
    public static AnnotatedPluginDocument getDocumentByURN(URN urn) {
        return getImplementation().getDocumentByURN(urn);
    }

    /**
     * @param urns        URNs of stored documents
     * @param omitMissing true to leave out the documents that can't be found; false to put null in their place
     * @return the documents, in the order of urns
     */
    public static List<AnnotatedPluginDocument> getDocumentsByURN(List<URN> urns, boolean omitMissing) throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException {
        List<AnnotatedPluginDocument> documents = new java.util.ArrayList<AnnotatedPluginDocument>(urns.size());
        for (URN urn : urns) {
            AnnotatedPluginDocument document = getDocumentByURN(urn);
            if (document != null || !omitMissing) {
                documents.add(document);
            }
        }
        return documents;
    }

    /**
     * Selects the documents with the given URNs in the main window, showing the folder that holds them.
     */
    public static void selectDocuments(List<URN> urns) {
        getImplementation().selectDocuments(urns);
    }

    public static void selectDocument(URN urn) {
        selectDocuments(java.util.Collections.singletonList(urn));
    }

    /**
     * Clears the selection of documents in the main window.
     */
    public static void unselectDocuments() {
        selectDocuments(java.util.Collections.<URN>emptyList());
    }

    /**
     * @return the documents selected in the main window
     */
    public static List<AnnotatedPluginDocument> getSelectedDocuments() {
        return getImplementation().getSelectedDocuments();
    }

    /**
     * @param document             a document
     * @param copyOperationRecords true if the copy should belong to the same operation records as the original
     * @return an unstored copy of the document with a new URN, or null if it can't be loaded
     */
    public static AnnotatedPluginDocument duplicateDocument(AnnotatedPluginDocument document, boolean copyOperationRecords) {
        try {
            return duplicateDocumentThrowingDocumentOperationExceptionOnFailure(document, copyOperationRecords);
        } catch (DocumentOperationException e) {
            return null;
        }
    }

    /**
     * @param document             a document
     * @param copyOperationRecords true if the copy should belong to the same operation records as the original
     * @return an unstored copy of the document with a new URN
     * @throws DocumentOperationException if the document can't be loaded
     */
    public static AnnotatedPluginDocument duplicateDocumentThrowingDocumentOperationExceptionOnFailure(AnnotatedPluginDocument document, boolean copyOperationRecords) throws DocumentOperationException {
        return getImplementation().duplicateDocument(document, copyOperationRecords);
    }

    /**
     * Stores documents generated by an operation in the results folder, as the user chose.
     *
     * @param documents       the generated documents
     * @param selectDocuments true to select them once stored
     * @param inputDocuments  the documents they were generated from
     * @return the stored documents; empty if the user canceled
     */
    public static List<AnnotatedPluginDocument> addAndReturnGeneratedDocuments(List<AnnotatedPluginDocument> documents, boolean selectDocuments, List<AnnotatedPluginDocument> inputDocuments) {
        return addAndReturnGeneratedDocuments(documents, selectDocuments, inputDocuments, null);
    }

    /**
     * Stores documents generated by an operation in a given folder.
     *
     * @param documents       the generated documents
     * @param selectDocuments true to select them once stored
     * @param inputDocuments  the documents they were generated from
     * @param destination     the folder to store them in, or null for the results folder the user chooses
     * @return the stored documents; empty if the user canceled
     */
    public static List<AnnotatedPluginDocument> addAndReturnGeneratedDocuments(List<AnnotatedPluginDocument> documents, boolean selectDocuments, List<AnnotatedPluginDocument> inputDocuments,
                                                                               WritableDatabaseService destination) {
        return getImplementation().addAndReturnGeneratedDocuments(documents, selectDocuments, inputDocuments, destination);
    }

    /**
     * Stores documents generated by an operation together with an operation record linking them to the documents
     * they were generated from.
     *
     * @param documents             the generated documents
     * @param selectDocuments       true to select them once stored
     * @param operationOptions      the options the operation was run with, so the outputs stay actively linked to
     *                              their parents; or null
     * @param operationUniqueId     the unique id of the operation
     * @param parentDocuments       the documents they were generated from
     * @param inSameFolderAsParents true to store them in the folder of the first parent rather than the results folder
     * @param progressListener      reports progress
     * @return the stored documents; empty if the user canceled
     */
    public static List<AnnotatedPluginDocument> addGeneratedDocumentsWithLineage(List<AnnotatedPluginDocument> documents, boolean selectDocuments, Options operationOptions,
                                                                                 String operationUniqueId, List<AnnotatedPluginDocument> parentDocuments,
                                                                                 boolean inSameFolderAsParents, ProgressListener progressListener) {
        return getImplementation().addGeneratedDocumentsWithLineage(documents, selectDocuments, operationOptions, operationUniqueId, parentDocuments, inSameFolderAsParents, progressListener);
    }
}
