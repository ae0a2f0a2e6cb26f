package com.nordedex.fileimportexport.builder;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Collects the sequences an importer reads from one or more files and stores them, once the files are read, as
 * one sequence list or as a document each: as the {@link ImportUtilities.CreateSequenceListAction} says, asking the
 * user if it says to. {@link ImportUtilities.CreateSequenceListAction#AskUserOnce} asks once and remembers the
 * answer until {@link #resetRememberedChoice()}.
 */
public class SequenceListBuilder {
    private static final String AS_LIST = "Sequence list";
    private static final String AS_SEPARATE = "Separate sequences";

    /** The answer to AskUserOnce (true for a sequence list), or null if not asked yet. */
    @Nullable
    private static volatile Boolean rememberedChoice = null;

    private final ImportUtilities.CreateSequenceListAction action;
    private final List<SequenceDocument> sequences = new ArrayList<>();
    /** Whether the sequences go into a list, once decided; null while undecided. */
    @Nullable
    private Boolean storeAsList = null;
    private boolean cancelled = false;
    @Nullable
    private String startedListName = null;
    private boolean batchMode = false;
    private boolean stored = false;

    public SequenceListBuilder(ImportUtilities.CreateSequenceListAction action) {
        this.action = action;
    }

    /**
     * Receives the documents made from the collected sequences, to save them.
     */
    public interface SequenceCallback {
        /**
         * @param document    a sequence list, or one sequence
         * @param importNote  a note naming the file the document came from, put on it unless it has such a note
         * @param importNotes notes put on the document in any case
         * @return the saved document, or null if it was not saved
         */
        @Nullable
        AnnotatedPluginDocument saveDocument(PluginDocument document, @Nullable DocumentNote importNote, List<DocumentNote> importNotes,
                                             ProgressListener progress);
    }

    /**
     * A {@link SequenceCallback} that saves the documents into a database.
     */
    public interface DocumentSaver extends SequenceCallback {
    }

    /**
     * Forgets the answer given to {@link ImportUtilities.CreateSequenceListAction#AskUserOnce}, so that the next
     * import asks again.
     */
    public static void resetRememberedChoice() {
        rememberedChoice = null;
    }

    /**
     * Prepares for reading another file. Once the collected sequences have been stored, the builder starts afresh
     * (and with {@link ImportUtilities.CreateSequenceListAction#AskUser} asks again).
     */
    public synchronized void prepareForImport() {
        if (stored) {
            sequences.clear();
            storeAsList = null;
            cancelled = false;
            startedListName = null;
            stored = false;
        }
    }

    /**
     * @param batchMode true to store each file's sequences when the file is read, rather than together with those
     *                  of the files that follow
     */
    public void setBatchMode(boolean batchMode) {
        this.batchMode = batchMode;
    }

    /**
     * Adds a sequence read by the importer.
     *
     * @throws DocumentOperationException.Canceled if the user cancelled storing the sequences
     */
    public synchronized void addSequence(SequenceDocument sequence) throws DocumentOperationException {
        if (cancelled) {
            throw new DocumentOperationException.Canceled();
        }
        sequences.add(sequence);
    }

    /**
     * @return the number of sequences collected and not stored yet
     */
    public synchronized int getImportedSequenceCount() {
        return sequences.size();
    }

    /**
     * @return the number of documents read from the files and not stored yet (the collected sequences)
     */
    public int getFileCount() {
        return getImportedSequenceCount();
    }

    /**
     * Forgets the collected sequences, e.g. when the import of a file failed.
     */
    public synchronized void discardResults() {
        sequences.clear();
    }

    /**
     * @return a note put on the stored documents, naming the files they came from; none by default
     */
    @Nullable
    protected DocumentNote createNote() {
        return null;
    }

    /**
     * @return the question asked before storing nSequences sequences (html)
     */
    protected String buildStoragePrompt(int nSequences) {
        return "<b>How do you want to store the " + nSequences + " imported sequences?</b><br><br>"
                + "Storing the sequences in a list is recommended when there are a large number or when you plan to "
                + "work with the sequences as a group.<br><br>";
    }

    /**
     * Decides, while the importer reads a file, that its sequences are stored: asks the user how if the action says
     * to. Importers call it before the sequences are collected, with the name for a list of them.
     *
     * @param title the name of the sequence list, if they go into one
     * @return false if the user cancelled (the importer should stop)
     */
    public boolean startSaving(String title) throws DocumentOperationException {
        synchronized (this) {
            if (startedListName == null) {
                startedListName = title;
            }
            if (cancelled) {
                return false;
            }
            if (storeAsList != null) {
                return true;
            }
        }
        Boolean decision = decide(getImportedSequenceCount(), true);
        synchronized (this) {
            if (decision == null) {
                cancelled = true;
                return false;
            }
            storeAsList = decision;
            return true;
        }
    }

    /**
     * Stores the collected sequences.
     *
     * @param combineWithNextFiles true while more files of the import follow: the sequences are kept to be stored
     *                             with theirs (unless in {@link #setBatchMode batch mode})
     * @param listName             the name of a list of sequences from several files
     * @param callback             saves each document
     * @param importNote           the note naming the file the sequences came from
     * @param summaryMessage       the name for a list of one file's sequences, or null
     * @return the saved documents, or null if nothing was stored because more files follow
     * @throws DocumentOperationException.Canceled if the user cancelled
     */
    @Nullable
    public List<AnnotatedPluginDocument> storeSequences(boolean combineWithNextFiles, String listName, SequenceCallback callback,
                                                        @Nullable DocumentNote importNote, ProgressListener progressListener,
                                                        @Nullable String summaryMessage) throws DocumentOperationException {
        if (combineWithNextFiles && !batchMode) {
            return null;
        }
        List<SequenceDocument> toStore;
        synchronized (this) {
            if (cancelled) {
                throw new DocumentOperationException.Canceled();
            }
            toStore = new ArrayList<>(sequences);
        }
        if (toStore.isEmpty()) {
            stored = true;
            return Collections.emptyList();
        }
        if (storeAsList == null) {
            Boolean decision = decide(toStore.size(), false);
            if (decision == null) {
                cancelled = true;
                throw new DocumentOperationException.Canceled();
            }
            storeAsList = decision;
        }
        DocumentNote builderNote = createNote();
        List<DocumentNote> notes = builderNote != null ? Collections.singletonList(builderNote) : Collections.emptyList();
        List<AnnotatedPluginDocument> saved = new ArrayList<>();
        if (storeAsList) {
            DefaultSequenceListDocument list = DefaultSequenceListDocument.forBothSequenceTypes(toStore, ProgressListener.EMPTY);
            list.setName(summaryMessage != null ? summaryMessage : startedListName != null ? startedListName : listName);
            addIfSaved(saved, callback.saveDocument(list, importNote, notes, progressListener));
        } else {
            CompositeProgressListener progress = new CompositeProgressListener(progressListener, toStore.size());
            for (SequenceDocument sequence : toStore) {
                if (progress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                progress.beginSubtask();
                addIfSaved(saved, callback.saveDocument(sequence, importNote, notes, progress));
            }
        }
        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        synchronized (this) {
            sequences.clear();
            stored = true;
        }
        return saved;
    }

    private static void addIfSaved(List<AnnotatedPluginDocument> saved, @Nullable AnnotatedPluginDocument document) {
        if (document != null) {
            saved.add(document);
        }
    }

    /**
     * @param moreToCome true if more sequences may follow (so a single sequence doesn't settle it)
     * @return true to store the sequences as a list, false to store them separately, null if the user cancelled
     */
    @Nullable
    private Boolean decide(int nSequences, boolean moreToCome) {
        switch (action) {
            case CreateSequenceList:
                return true;
            case CreateStandAloneSequences:
                return false;
            case AskUserOnce:
                Boolean remembered = rememberedChoice;
                if (remembered != null) {
                    return remembered;
                }
                Boolean answer = ask(nSequences);
                rememberedChoice = answer;
                return answer;
            default:
                if (nSequences == 1 && !moreToCome) {
                    return false;
                }
                return ask(nSequences);
        }
    }

    @Nullable
    private Boolean ask(int nSequences) {
        Object answer = Dialogs.showDialog(
                new Dialogs.DialogOptions(new Object[]{AS_LIST, AS_SEPARATE, Dialogs.CANCEL}, "Store Sequences"),
                "<html>" + buildStoragePrompt(nSequences) + "</html>");
        if (AS_LIST.equals(answer)) {
            return true;
        }
        if (AS_SEPARATE.equals(answer)) {
            return false;
        }
        return null;
    }
}
