package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.Logs;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the plugin documents that viewers show loaded while they are shown.
 */
public class PluginDocumentCache {
    /**
     * Tells whether loading is no longer wanted, e.g. because other documents were selected meanwhile.
     */
    public interface CancelCheck {
        boolean isCanceled();
    }

    private final List<PluginDocument> loaded = new ArrayList<PluginDocument>();

    /**
     * Loads the documents, if any of the viewers needs them loaded, and keeps them until {@link #clear()}. A
     * document that can't be loaded is left out: its viewer reports that.
     *
     * @param reload    true to read the documents from their databases again even if they are loaded
     * @param factories the viewers that will show the documents
     * @param location  where the documents are shown, for the log
     * @return false if loading was cancelled, by progress or by cancelCheck
     */
    public boolean loadDocuments(List<AnnotatedPluginDocument> documents, boolean reload, List<DocumentViewerFactory> factories, String location,
                                 ProgressListener progress, CancelCheck cancelCheck) {
        boolean needed = false;
        for (DocumentViewerFactory factory : factories) {
            needed |= factory.loadInternalPluginDocuments();
        }
        if (!needed || documents.isEmpty()) {
            return true;
        }
        CompositeProgressListener documentProgress = new CompositeProgressListener(progress, documents.size());
        for (AnnotatedPluginDocument document : documents) {
            if (documentProgress.isCanceled() || cancelCheck.isCanceled()) {
                return false;
            }
            documentProgress.beginSubtask("Loading " + document.getName());
            try {
                PluginDocument pluginDocument = document.getDocumentOrThrow(reload, documentProgress, DocumentOperationException.class);
                synchronized (loaded) {
                    loaded.add(pluginDocument);
                }
            } catch (DocumentOperationException e) {
                Logs.info("Could not load " + document.getName() + " to view in " + location + ": " + e.getMessage());
            }
        }
        return !documentProgress.isCanceled() && !cancelCheck.isCanceled();
    }

    /**
     * Lets the documents be unloaded when memory is short.
     */
    public void clear() {
        synchronized (loaded) {
            loaded.clear();
        }
    }
}
