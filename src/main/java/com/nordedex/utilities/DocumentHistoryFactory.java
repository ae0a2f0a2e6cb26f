package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.documents.DocumentHistory;

/**
 * Makes a document's history when it is first needed (it may have to be read from the database).
 */
public interface DocumentHistoryFactory {

    DocumentHistory create();
}
