package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Set;

/**
 * A document as stored in a database: a {@link PluginDocument} (loaded when needed) together with the properties
 * every stored document has: its URN, name, field values, notes, history, read status, the operation records it
 * belongs to and the database it is in. The storage is provided by the implementation created through
 * {@link DocumentUtilities#createAnnotatedPluginDocument(PluginDocument)}.
 */
public abstract class AnnotatedPluginDocument {
    private final Object lock = new Object();
    private final WeakReferenceList<DocumentListener> documentListeners = new WeakReferenceList<DocumentListener>();

    /**
     * What to do when saving a document that other documents are linked to and would change as a result.
     */
    public enum ActiveLinkSaveBehaviour {
        /** ask the user whether to update the linked documents */
        PromptUser
    }

    /**
     * The notes on a document, at most one of each note type. Changes are stored by {@link #saveNotes()}.
     */
    public interface DocumentNotes {
        /**
         * @return the notes, one of each type the document has
         */
        List<DocumentNote> getAllNotes();

        /**
         * @param noteTypeCode the code of a note type
         * @return the document's note of that type, or null if it has none
         */
        DocumentNote getNote(String noteTypeCode);

        /**
         * Adds a note, replacing any note of the same type.
         */
        void setNote(DocumentNote note);

        /**
         * Removes the note of the given type, if there is one.
         */
        void removeNote(String noteTypeCode);

        /**
         * Stores the changes, updating the document's modified date.
         */
        void saveNotes();

        /**
         * Stores the changes.
         *
         * @param updateModifiedDate true to update the document's modified date
         */
        void saveNotes(boolean updateModifiedDate);
    }

    public abstract URN getURN();

    /**
     * @return the revision of the stored document; it goes up each time the document is saved
     */
    public abstract int getRevisionNumber();

    public UrnWithRevisionNumber getUrnWithRevisionNumber() {
        return new UrnWithRevisionNumber(getURN(), getRevisionNumber());
    }

    public abstract String getName();

    public abstract void setName(String name);

    /**
     * @return the class of the {@link PluginDocument}, known without loading it
     */
    public abstract Class<? extends PluginDocument> getDocumentClass();

    /**
     * @return true if the plugin document is an instance of documentClass, found without loading it
     */
    public boolean isPluginDocumentInstanceOf(Class<?> documentClass) {
        return documentClass.isAssignableFrom(getDocumentClass());
    }

    public abstract Icons getIcons();

    /**
     * @return the type of the plugin document, found without loading it
     */
    public abstract DocumentType<?> getDocumentType();

    /**
     * @return the approximate number of bytes the document takes in its database
     */
    public abstract long getSize();

    /**
     * @return the database holding this document, or null if it isn't stored anywhere
     */
    public abstract DatabaseService getDatabase();

    /**
     * @return true if the document is stored in a local database on this computer
     */
    public abstract boolean isInLocalRepository();

    /**
     * @return true if the document may not be changed
     */
    public abstract boolean isReadOnly();

    /**
     * @return true if the document has been deleted from the writable database that held it
     */
    public abstract boolean isDeletedFromWritableDatabaseService();

    /**
     * Loads the plugin document.
     *
     * @param reload           true to read the document from its database again even if it has been loaded
     * @param progressListener reports progress of loading
     * @return the plugin document
     * @throws DocumentOperationException if it can't be loaded
     */
    protected abstract PluginDocument loadDocument(boolean reload, ProgressListener progressListener) throws DocumentOperationException;

    /**
     * @return the plugin document, loading it if necessary
     * @throws DocumentOperationException if it can't be loaded
     */
    public PluginDocument getDocument() throws DocumentOperationException {
        return loadDocument(false, ProgressListener.EMPTY);
    }

    /**
     * @return the plugin document, or null if it can't be loaded
     */
    public PluginDocument getDocumentOrNull() {
        try {
            return getDocument();
        } catch (DocumentOperationException e) {
            return null;
        }
    }

    /**
     * @return the plugin document
     * @throws IllegalStateException if it can't be loaded
     */
    public PluginDocument getDocumentOrCrash() {
        try {
            return getDocument();
        } catch (DocumentOperationException e) {
            throw new IllegalStateException("Could not load document " + getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * @param exceptionClass the exception to throw if the document can't be loaded
     * @return the plugin document
     * @throws E if it can't be loaded
     */
    public <E extends Exception> PluginDocument getDocumentOrThrow(Class<E> exceptionClass) throws E {
        return getDocumentOrThrow(false, ProgressListener.EMPTY, exceptionClass);
    }

    /**
     * @param reload           true to read the document from its database again even if it has been loaded
     * @param progressListener reports progress of loading
     * @param exceptionClass   the exception to throw if the document can't be loaded; it must have a public
     *                         constructor taking (String, Throwable), (Throwable, String, boolean) or (String)
     * @return the plugin document
     * @throws E if it can't be loaded
     */
    public <E extends Exception> PluginDocument getDocumentOrThrow(boolean reload, ProgressListener progressListener, Class<E> exceptionClass) throws E {
        try {
            return loadDocument(reload, progressListener);
        } catch (DocumentOperationException e) {
            if (exceptionClass.isInstance(e)) {
                throw exceptionClass.cast(e);
            }
            throw createException(exceptionClass, "Could not load document " + getName() + ": " + e.getMessage(), e);
        }
    }

    private static <E extends Exception> E createException(Class<E> exceptionClass, String message, Throwable cause) {
        try {
            try {
                return exceptionClass.getConstructor(String.class, Throwable.class).newInstance(message, cause);
            } catch (NoSuchMethodException e) {
                // try the next form
            }
            try {
                return exceptionClass.getConstructor(Throwable.class, String.class, boolean.class).newInstance(cause, message, false);
            } catch (NoSuchMethodException e) {
                // try the next form
            }
            Constructor<E> messageConstructor = exceptionClass.getConstructor(String.class);
            E exception = messageConstructor.newInstance(message);
            exception.initCause(cause);
            return exception;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't create a " + exceptionClass.getName() + " to report: " + message, e);
        }
    }

    /**
     * @param progressListener reports progress of reading the XML from the database
     * @return the XML of the plugin document as stored
     * @throws java.io.IOException if the XML can't be read
     */
    public abstract Element getPluginDocumentXml(ProgressListener progressListener) throws java.io.IOException;

    /**
     * @return null if the document is valid, else a description of what is wrong with it
     */
    public abstract String confirmDocumentValid();

    /**
     * @param fieldCode the code of a field
     * @return the document's value for the field (stored on this document or provided by its plugin document),
     * or null if it has none
     */
    public abstract Object getFieldValue(String fieldCode);

    public Object getFieldValue(DocumentField field) {
        return getFieldValue(field.getCode());
    }

    /**
     * Sets a field's value, adding the field to the displayable fields. Call {@link #save()} to store it.
     *
     * @param value the value, or null to clear the field
     */
    public abstract void setFieldValue(DocumentField field, Object value);

    /**
     * Sets a field's value without making it displayable.
     *
     * @param value the value, or null to clear the field
     */
    public abstract void setHiddenFieldValue(DocumentField field, Object value);

    /**
     * @return the fields the document shows, its own and its plugin document's
     */
    public abstract List<DocumentField> getDisplayableFields();

    /**
     * @return the displayable fields together with fields provided by the database and by notes
     */
    public abstract List<DocumentField> getExtendedDisplayableFields();

    public abstract boolean isUnread();

    /**
     * Marks the document read or unread and stores that.
     */
    public abstract void setUnread(boolean unread);

    /**
     * @param editable true if the notes are going to be changed
     * @return the document's notes
     */
    public abstract DocumentNotes getDocumentNotes(boolean editable);

    /**
     * @return the document's history, read from its database if necessary
     * @throws java.io.IOException if the history can't be read
     */
    public abstract DocumentHistory getDocumentHistory() throws java.io.IOException;

    /**
     * @return the URN of the operation record of the operation that created this document, or null
     */
    public abstract URN getParentOperationRecord();

    /**
     * @param operationRecord the URN of the operation record of the operation that created this document, or null
     */
    public abstract void setParentOperationRecord(URN operationRecord);

    /**
     * @return the URNs of the operation records of operations that used this document as input
     */
    public abstract List<URN> getDescendantOperationRecords();

    public abstract void addDescendantOperationRecord(URN operationRecord);

    /**
     * @return the URNs of the documents this document can't be used without (e.g. the sequences an alignment refers to)
     */
    public abstract Set<URN> getStronglyReferencedDocuments();

    /**
     * Stores the document's properties (name, fields, read status, operation records) in its database.
     *
     * @param updateModifiedDate true to set the modified date to now
     */
    public abstract void save(boolean updateModifiedDate);

    /**
     * Stores the document's properties, setting its modified date to now.
     */
    public void save() {
        save(true);
    }

    /**
     * Stores the plugin document after it was changed in place.
     *
     * @param activeLinkSaveBehaviour what to do about documents linked to this one
     * @param progressListener        reports progress
     * @return false if the user canceled
     */
    public abstract boolean saveDocument(ActiveLinkSaveBehaviour activeLinkSaveBehaviour, ProgressListener progressListener);

    /**
     * Stores the plugin document after it was changed in place, asking the user about linked documents.
     */
    public void saveDocument() {
        saveDocument(ActiveLinkSaveBehaviour.PromptUser, ProgressListener.EMPTY);
    }

    /**
     * Saves several documents' properties.
     *
     * @param documents          the documents
     * @param updateModifiedDate true to set their modified dates to now
     * @param progressListener   reports progress; saving stops if it is canceled
     */
    public static void batchSave(List<AnnotatedPluginDocument> documents, boolean updateModifiedDate, ProgressListener progressListener) {
        if (documents.isEmpty()) {
            return;
        }
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, documents.size());
        for (AnnotatedPluginDocument document : documents) {
            if (progress.isCanceled()) {
                return;
            }
            progress.beginSubtask();
            document.save(updateModifiedDate);
        }
        progress.setComplete();
    }

    /**
     * Adds a listener that is kept only while something else refers to it.
     */
    public void addWeakReferenceDocumentListener(DocumentListener listener) {
        documentListeners.add(listener);
    }

    public void removeWeakReferenceDocumentListener(DocumentListener listener) {
        documentListeners.remove(listener);
    }

    /**
     * Tells the listeners that this document changed.
     *
     * @param repopulateDocumentViewers true if the plugin document changed, false if only its properties did
     */
    protected void fireDocumentChanged(boolean repopulateDocumentViewers) {
        for (DocumentListener listener : documentListeners.toList()) {
            listener.documentChanged(this, repopulateDocumentViewers);
        }
    }

    /**
     * @return an object to synchronize on while using or changing this document
     */
    public Object getLock() {
        return lock;
    }

    @Override
    public String toString() {
        return getName();
    }
}
