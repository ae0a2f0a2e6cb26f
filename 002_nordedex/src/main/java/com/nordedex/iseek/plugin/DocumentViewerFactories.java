/*
 * Keeps a process-wide list of document viewer factories, guarded by a lock on the list, and works
 * out which of them can show a given selection of documents. register checks the factory before
 * adding it, and both register and unregister notify ExtensionRegistry after the lock is released.
 * viewerFactoriesFor matches the first documents of the selection against each registered
 * factory's signatures, adds the external or placeholder factories when needed, and returns the
 * result grouped by precedence. getViewerFactories either returns a snapshot of the list or hands
 * off to viewerFactoriesFor.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.iseek.application.ExtensionRegistry;
import com.nordedex.iseek.doctable.DocumentViewerLauncher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A register of all the {@link DocumentViewerFactory}s that are available
 */
public class DocumentViewerFactories {
    
    /**
     * Every read and write synchronizes on this list, so callers only ever get copies.
     */
    private static final ArrayList<DocumentViewerFactory> factories = new ArrayList<DocumentViewerFactory>();

    /**
     * The three null checks run before anything is added, so a factory that would later fail in
     * viewerFactoriesFor is rejected up front.
     */
    public static void register(DocumentViewerFactory factory) {
        if (factory.getName() == null) {
            throw new NullPointerException("DocumentViewerFactory.getName() cannot be null");
        }
        if (factory.getDescription() == null) {
            throw new NullPointerException("DocumentViewerFactory.getDescription() cannot be null");
        }
        if(factory.getSelectionSignatures() == null) {
            throw new NullPointerException("DocumentViewerFactory.getSelectionSignatures() cannot be null");
        }
        synchronized (factories) {
            factories.add(factory);
        }
        ExtensionRegistry.notifyViewerFactoryAdded(factory);
    }

    public static void unregister(DocumentViewerFactory factory) {
        synchronized (factories) {
            factories.remove(factory);
        }

        ExtensionRegistry.notifyViewerFactoryRemoved(factory);
    }

    public static DocumentViewerFactory[] viewerFactoriesFor(List<AnnotatedPluginDocument> docs, int maxToQuery) {
        return viewerFactoriesFor(docs.toArray(new AnnotatedPluginDocument[docs.size()]), maxToQuery);
    }

    /**
     * A negative maxToQuery means query every document: with 5 documents, -1 gives 5, 3 gives 3,
     * and 10 is capped at 5.
     */
    public static DocumentViewerFactory[] viewerFactoriesFor(AnnotatedPluginDocument[] docs, final int maxToQuery) {
        ArrayList<DocumentViewerFactory> viewerFactories = new ArrayList<DocumentViewerFactory>();

        int actualMaxToQuery = maxToQuery < 0 ? docs.length : maxToQuery;
        int lengthToQuery = Math.min(actualMaxToQuery, docs.length);
        final AnnotatedPluginDocument[] docsToQuery = new AnnotatedPluginDocument[lengthToQuery];
        long largestSize = 0;
        for (int i = 0; i < lengthToQuery; i++) {
            largestSize = Math.max(largestSize, docs[i].getSize());
            docsToQuery[i] = docs[i];
        }

        // An empty selection returns just a NoDocumentViewerFactory and skips signature matching
        // entirely.
        if(docsToQuery.length == 0) {
            viewerFactories.add(new NoDocumentViewerFactory());
            return viewerFactories.toArray(new DocumentViewerFactory[viewerFactories.size()]);
        }
        

        // Passing null takes the snapshot branch of getViewerFactories, so this does not recurse
        // and iterates without holding the lock.
        for (DocumentViewerFactory factory : getViewerFactories(null)) {
            DocumentSelectionSignature[] signatures = factory.getSelectionSignatures();
            if(DocumentSelectionSignature.matches(signatures, Arrays.asList(docsToQuery))) {
                viewerFactories.add(factory);
            }
        }

        // offer the external viewer only if every document has one
        boolean addExternalViewer = true;
        for(AnnotatedPluginDocument doc : docsToQuery) {
            if(DocumentViewerLauncher.findViewer(doc) == null) {
                addExternalViewer = false;
                break;
            }
        }

        if(addExternalViewer){
            viewerFactories.add(new ExternalDocumentViewerFactory());
        }

        // The fallback factory is added only when neither a registered nor the external factory
        // applies, so the result is never empty.
        if(viewerFactories.size() == 0) {
            viewerFactories.add(new NoViewersViewerFactory());
        }
        
        ArrayList<DocumentViewerFactory> ordered = new ArrayList<DocumentViewerFactory>();

        // Factories are grouped in the declaration order of ViewPrecedence, keeping insertion
        // order within a group: registration order first, then external, then fallback.
        for(DocumentViewerFactory.ViewPrecedence precendence : DocumentViewerFactory.ViewPrecedence.values()) {
            for(DocumentViewerFactory viewerFactory : viewerFactories) {
                if(viewerFactory.getPrecedence() == precendence) {
                    ordered.add(viewerFactory);
                }
            }
        }
        
        return ordered.toArray(new DocumentViewerFactory[ordered.size()]);

    }

    /**
     * Null or empty input returns a copy of all registered factories; otherwise every document is
     * queried and the fixed-size list from Arrays.asList is returned.
     */
    public static List<DocumentViewerFactory> getViewerFactories(AnnotatedPluginDocument[] docs) {
        if(docs == null || docs.length == 0) {
            ArrayList<DocumentViewerFactory> copy;
            synchronized (factories) {
                copy = new ArrayList<DocumentViewerFactory>(factories);
            }
            return copy;
        }
        return Arrays.asList(viewerFactoriesFor(docs, docs.length));
    }
}
