package com.nordedex.geneious.privateApi;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * Access to the program's tracking of which documents were made from which (their lineage). The program installs
 * its side at start-up ({@code ParentDescendantUtilitiesImplementation.setImplementation()}).
 */
public final class ParentDescendantUtilities {

    /**
     * The program's side of the lineage tracking.
     */
    public interface Utilities {
        /**
         * Keeps a document that is being deleted out of the clean-ups that remove links to missing parents and
         * descendants, so its links aren't changed while it goes.
         */
        void addDeletedDocumentToIgnoreDuringLineageCleanUps(AnnotatedPluginDocument document);
    }

    private static volatile Utilities utilities;

    private ParentDescendantUtilities() {
    }

    /**
     * Installs the program's side; done once at start-up.
     */
    public static void setImplementation(Utilities implementation) {
        utilities = implementation;
    }

    /**
     * @see Utilities#addDeletedDocumentToIgnoreDuringLineageCleanUps(AnnotatedPluginDocument)
     * @throws IllegalStateException if the program has not installed its side
     */
    public static void addDeletedDocumentToIgnoreDuringLineageCleanUps(AnnotatedPluginDocument document) {
        Utilities current = utilities;
        if (current == null) {
            throw new IllegalStateException("The lineage tracking has not been installed");
        }
        current.addDeletedDocumentToIgnoreDuringLineageCleanUps(document);
    }
}
