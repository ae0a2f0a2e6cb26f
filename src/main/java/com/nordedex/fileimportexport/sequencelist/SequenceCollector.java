package com.nordedex.fileimportexport.sequencelist;

import com.nordedex.fileimportexport.builder.SequenceListBuilder;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;

import java.util.List;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

/**
 * The {@link SequenceListBuilder} under the names one part of the program uses for it.
 */
public class SequenceCollector extends SequenceListBuilder {

    public SequenceCollector(ImportUtilities.CreateSequenceListAction sequenceListAction) {
        super(sequenceListAction);
    }

    /**
     * Saves the documents made from the collected sequences.
     */
    public interface WhatToImport extends SequenceCallback {
    }

    /**
     * @see #prepareForImport()
     */
    public void readSequences() {
        prepareForImport();
    }

    /**
     * @return the number of sequences collected and not stored yet
     */
    public int getSequenceCount() {
        return getImportedSequenceCount();
    }

    /**
     * @return a note put on the stored documents, naming the files they came from; none by default
     */
    @Nullable
    protected DocumentNote createDocumentNote() {
        return null;
    }

    @Override
    protected final DocumentNote createNote() {
        return createDocumentNote();
    }

    /**
     * @see #startSaving(String)
     */
    public boolean createSequenceList(String suggestedListName) throws DocumentOperationException {
        return startSaving(suggestedListName);
    }

    /**
     * Stores the collected sequences (see {@link #storeSequences}).
     *
     * @param save false while more files of the import follow: the sequences are kept to be stored with theirs
     * @return the saved documents, or null if nothing was stored because more files follow
     */
    @Nullable
    public List<AnnotatedPluginDocument> saveSequences(boolean save, String listName, WhatToImport whatToImport, @Nullable DocumentNote documentNote,
                                                       ProgressListener progressListener, @Nullable String summaryMessage) throws DocumentOperationException {
        return storeSequences(!save, listName, whatToImport, documentNote, progressListener, summaryMessage);
    }
}
