/*
 * Connects the private parent/descendant utilities to LineageIgnoreList; setImplementation must
 * run before ParentDescendantUtilities can delegate here.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.core.documents.LineageIgnoreList;
import com.nordedex.geneious.privateApi.ParentDescendantUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

public class ParentDescendantUtilitiesImplementation implements ParentDescendantUtilities.Utilities {

    /**
     * Associates this implementation with the {@link ParentDescendantUtilities}.
     */
    public static void setImplementation() {
        ParentDescendantUtilities.setImplementation(new ParentDescendantUtilitiesImplementation());
    }

    public void addDeletedDocumentToIgnoreDuringLineageCleanUps(AnnotatedPluginDocument document) {
        // Only the document's URN is stored, not the document itself.
        LineageIgnoreList.add(document.getURN());
    }
}
