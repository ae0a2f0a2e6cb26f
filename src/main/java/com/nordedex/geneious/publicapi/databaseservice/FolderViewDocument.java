package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.Map;

/**
 * The document a database keeps for a folder's view: the properties its documents had as search results.
 */
public interface FolderViewDocument extends PluginDocument {

    /**
     * The search result properties of the documents of a folder.
     */
    interface FolderView {
        /**
         * @return the properties of the document, by field code, or null if it has none
         */
        Map<String, Object> getPropertiesForDocument(URN documentUrn);
    }

    FolderView getFolderView();
}
