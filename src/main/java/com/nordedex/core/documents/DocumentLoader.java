package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import jebl.util.CompositeProgressListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the plugin documents of documents an operation is about to use, showing the progress, and keeps them
 * loaded until {@link #close()}.
 */
public class DocumentLoader implements AutoCloseable {
    private final List<PluginDocument> loaded = new ArrayList<PluginDocument>();

    /**
     * Loads the documents and keeps them loaded until {@link #close()}.
     *
     * @param reload true to read the documents from their databases again even if they are loaded
     * @return false if the user cancelled or a document could not be loaded (the user has been told why)
     */
    public boolean loadDocuments(List<AnnotatedPluginDocument> documents, boolean reload) {
        return load(documents, reload, true);
    }

    /**
     * Loads the documents, without keeping them loaded: they stay loaded as long as memory allows.
     *
     * @return false if the user cancelled or a document could not be loaded (the user has been told why)
     */
    public boolean cacheDocuments(List<AnnotatedPluginDocument> documents) {
        return load(documents, false, false);
    }

    private boolean load(List<AnnotatedPluginDocument> documents, boolean reload, boolean keep) {
        if (documents.isEmpty()) {
            return true;
        }
        ProgressFrame progressFrame = new ProgressFrame("Loading Documents", "Loading " + documents.size() + " document" + (documents.size() == 1 ? "" : "s"));
        try {
            CompositeProgressListener progress = new CompositeProgressListener(progressFrame, documents.size());
            for (AnnotatedPluginDocument document : documents) {
                if (progress.isCanceled()) {
                    return false;
                }
                progress.beginSubtask(document.getName());
                PluginDocument pluginDocument = document.getDocumentOrThrow(reload, progress, DocumentOperationException.class);
                if (keep) {
                    synchronized (loaded) {
                        loaded.add(pluginDocument);
                    }
                }
            }
            return !progress.isCanceled();
        } catch (DocumentOperationException e) {
            Dialogs.showMessageDialog(e.getMessage(), "Could not load documents", null, Dialogs.DialogIcon.WARNING);
            return false;
        } finally {
            progressFrame.setComplete();
        }
    }

    /**
     * Lets the documents loaded by {@link #loadDocuments(List, boolean)} be unloaded when memory is short.
     */
    @Override
    public void close() {
        synchronized (loaded) {
            loaded.clear();
        }
    }
}
