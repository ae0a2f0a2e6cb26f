package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;

import java.util.List;

/**
 * A database service that isn't a writable folder tree but lets some of its documents be deleted or some of their
 * fields be edited (e.g. a remote database the user has some rights on).
 */
public abstract class PartiallyWritableDatabaseService extends DatabaseService {

    /**
     * @return true if all the documents may be deleted from the service
     */
    public abstract boolean canDeleteDocuments(List<AnnotatedPluginDocument> documents);

    /**
     * Deletes documents from the service.
     *
     * @throws DatabaseServiceException if they can't be deleted
     */
    public abstract void deleteDocuments(List<AnnotatedPluginDocument> documents) throws DatabaseServiceException;

    /**
     * @return true if the field of the document may be edited
     */
    public abstract boolean canEditDocumentField(AnnotatedPluginDocument document, DocumentField field);

    /**
     * Stores a new value for a field of one of the service's documents.
     *
     * @throws DatabaseServiceException if the value can't be stored
     */
    public abstract void editDocumentField(AnnotatedPluginDocument document, DocumentFieldAndValue fieldAndValue) throws DatabaseServiceException;
}
