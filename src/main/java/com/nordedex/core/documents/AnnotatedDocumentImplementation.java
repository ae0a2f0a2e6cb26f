package com.nordedex.core.documents;

import com.nordedex.geneious.common.DocumentFields;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.documents.DocumentTypes;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryImplementation;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.FieldValueXml;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.utilities.DocumentHistoryFactory;
import com.nordedex.utilities.LongDisplayedAsBytes;
import com.nordedex.utilities.VersionUtilities;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

import java.awt.Color;
import java.io.IOException;
import java.io.Writer;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The program's {@link AnnotatedPluginDocument}: the document's properties (name, field values, notes, read status,
 * colour, operation records, history) are kept in memory and written by {@link #getAnnotatedDocumentXml()}; the
 * plugin document is kept as the XML written by {@link com.nordedex.geneious.publicapi.documents.XMLSerializer}
 * and loaded from it when needed, the loaded document being held as long as memory allows. A document is not in
 * any database unless the database holding it says so with {@link #setDatabase(DatabaseService)}.
 * <p/>
 * A plugin document whose class can't be found loads as a {@link DummyDocument}, one saved by a newer version of
 * the program as a {@link DocumentFromFutureVersion}.
 */
public class AnnotatedDocumentImplementation extends AnnotatedPluginDocument {
    private static final String ELEMENT_NAME = "annotatedDocument";
    private static final String VERSION_ATTRIBUTE = "version";
    private static final String URN_ELEMENT_NAME = "urn";
    private static final String REVISION_ELEMENT_NAME = "revision";
    private static final String NAME_ELEMENT_NAME = "name";
    private static final String CLASS_ELEMENT_NAME = "documentClass";
    private static final String CREATED_ELEMENT_NAME = "created";
    private static final String MODIFIED_ELEMENT_NAME = "modified";
    private static final String UNREAD_ELEMENT_NAME = "unread";
    private static final String COLOR_ELEMENT_NAME = "color";
    private static final String FIELDS_ELEMENT_NAME = "fields";
    private static final String HIDDEN_FIELDS_ELEMENT_NAME = "hiddenFields";
    private static final String PLUGIN_FIELDS_ELEMENT_NAME = "pluginDocumentFields";
    private static final String FIELD_ELEMENT_NAME = "field";
    private static final String NOTES_ELEMENT_NAME = "notes";
    private static final String PARENT_RECORD_ELEMENT_NAME = "parentOperationRecord";
    private static final String DESCENDANT_RECORDS_ELEMENT_NAME = "descendantOperationRecords";
    private static final String HISTORY_ELEMENT_NAME = "documentHistory";
    private static final String SIZE_ELEMENT_NAME = "size";

    private URN urn;
    private int revisionNumber;
    private String name;
    private String documentClassName;
    private Class<? extends PluginDocument> documentClass;
    private final String savedVersion;
    private Date created;
    private Date modified;
    private boolean unread;
    private Color color;
    private final Map<String, DocumentField> fields = new LinkedHashMap<String, DocumentField>();
    private final Map<String, Object> fieldValues = new LinkedHashMap<String, Object>();
    private final Map<String, Object> hiddenFieldValues = new LinkedHashMap<String, Object>();
    private final Map<String, DocumentField> pluginFields = new LinkedHashMap<String, DocumentField>();
    private final Map<String, Object> pluginFieldValues = new LinkedHashMap<String, Object>();
    private final Map<String, Note> notes = new LinkedHashMap<String, Note>();
    private URN parentOperationRecord;
    private final List<URN> descendantOperationRecords = new ArrayList<URN>();
    private Element historyXml;
    private DocumentHistoryFactory historyProvider;
    private DocumentHistory history;
    private final Map<String, Object> temporaryFieldValues = new ConcurrentHashMap<String, Object>();
    private volatile DatabaseService database;
    private volatile boolean deletedFromDatabase;

    /** the plugin document as given, until its XML is first needed */
    private PluginDocument givenDocument;
    private Element pluginDocumentXml;
    private SoftReference<PluginDocument> loadedDocument = new SoftReference<PluginDocument>(null);
    private long size = -1;

    /**
     * A new document, not in any database, unread, with the URN of the plugin document or else a new one.
     */
    public AnnotatedDocumentImplementation(PluginDocument document) {
        this.urn = document.getURN() != null ? document.getURN() : createUrn();
        this.name = document.getName();
        this.documentClass = document.getClass();
        this.documentClassName = documentClass.getName();
        this.savedVersion = ProductName.getVersion();
        this.created = document.getCreationDate() != null ? document.getCreationDate() : new Date();
        this.modified = new Date();
        this.unread = true;
        this.givenDocument = document;
        this.loadedDocument = new SoftReference<PluginDocument>(document);
        capturePluginDocumentFields(document);
        InMemoryDocuments.add(this);
    }

    /**
     * A document read back from its XML.
     *
     * @param annotatedDocumentXml the document's properties, as written by {@link #getAnnotatedDocumentXml()}
     * @param pluginDocumentXml    the plugin document, as written by {@link #getPluginDocumentXml(ProgressListener)}
     * @throws XMLSerializationException if annotatedDocumentXml can't be read
     */
    public AnnotatedDocumentImplementation(Element annotatedDocumentXml, Element pluginDocumentXml) throws XMLSerializationException {
        Element xml = annotatedDocumentXml;
        try {
            this.urn = URN.fromXML(required(xml, URN_ELEMENT_NAME));
            String parent = xml.getChildTextTrim(PARENT_RECORD_ELEMENT_NAME);
            this.parentOperationRecord = parent != null ? new URN(parent) : null;
            Element descendants = xml.getChild(DESCENDANT_RECORDS_ELEMENT_NAME);
            if (descendants != null) {
                for (Object child : descendants.getChildren(URN_ELEMENT_NAME)) {
                    descendantOperationRecords.add(URN.fromXML((Element) child));
                }
            }
        } catch (MalformedURNException e) {
            throw new XMLSerializationException("Bad URN in document XML: " + e.getMessage(), e);
        }
        this.savedVersion = xml.getAttributeValue(VERSION_ATTRIBUTE, "");
        this.name = required(xml, NAME_ELEMENT_NAME).getText();
        this.documentClassName = required(xml, CLASS_ELEMENT_NAME).getTextTrim();
        try {
            this.revisionNumber = Integer.parseInt(xml.getChildTextTrim(REVISION_ELEMENT_NAME));
            this.created = new Date(Long.parseLong(required(xml, CREATED_ELEMENT_NAME).getTextTrim()));
            this.modified = new Date(Long.parseLong(required(xml, MODIFIED_ELEMENT_NAME).getTextTrim()));
            String rgb = xml.getChildTextTrim(COLOR_ELEMENT_NAME);
            this.color = rgb != null ? new Color(Integer.parseInt(rgb), true) : null;
            String storedSize = xml.getChildTextTrim(SIZE_ELEMENT_NAME);
            this.size = storedSize != null ? Long.parseLong(storedSize) : -1;
        } catch (NumberFormatException e) {
            throw new XMLSerializationException("Bad number in document XML: " + e.getMessage(), e);
        }
        this.unread = Boolean.parseBoolean(xml.getChildTextTrim(UNREAD_ELEMENT_NAME));
        readFields(xml.getChild(FIELDS_ELEMENT_NAME), fields, fieldValues);
        readFields(xml.getChild(HIDDEN_FIELDS_ELEMENT_NAME), new LinkedHashMap<String, DocumentField>(), hiddenFieldValues);
        readFields(xml.getChild(PLUGIN_FIELDS_ELEMENT_NAME), pluginFields, pluginFieldValues);
        Element notesElement = xml.getChild(NOTES_ELEMENT_NAME);
        if (notesElement != null) {
            for (Object child : notesElement.getChildren(Note.ELEMENT_NAME)) {
                Note note = Note.fromXML((Element) child);
                notes.put(note.getNoteTypeCode(), note);
            }
        }
        Element historyElement = xml.getChild(HISTORY_ELEMENT_NAME);
        this.historyXml = historyElement != null ? (Element) historyElement.clone() : null;
        this.pluginDocumentXml = (Element) pluginDocumentXml.clone();
    }

    private static Element required(Element element, String childName) throws XMLSerializationException {
        Element child = element.getChild(childName);
        if (child == null) {
            throw new XMLSerializationException("Document XML has no " + childName);
        }
        return child;
    }

    /**
     * @return a new URN for a local document
     */
    public static URN createUrn() {
        try {
            return new URN("urn:local:" + UUID.randomUUID());
        } catch (MalformedURNException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the version of the format of stored documents; when it changes, stored documents are upgraded
     */
    public static String getCurrentDocumentVersion() {
        Geneious.MajorVersion[] versions = Geneious.MajorVersion.values();
        return versions[versions.length - 1].toString();
    }

    /**
     * Gives the document XML written by {@link #getAnnotatedDocumentXml()} a new URN.
     *
     * @return the URN it had, or null if it had none
     */
    public static URN assignUrn(Element annotatedDocumentXml, URN newUrn) {
        Element urnElement = annotatedDocumentXml.getChild(URN_ELEMENT_NAME);
        URN original = null;
        if (urnElement != null) {
            try {
                original = URN.fromXML(urnElement);
            } catch (MalformedURNException e) {
                original = null;
            }
            annotatedDocumentXml.removeContent(urnElement);
        }
        annotatedDocumentXml.addContent(newUrn.toXML(URN_ELEMENT_NAME));
        return original;
    }

    /**
     * @param code the code of a note type, or of a note field's column (the type's code, a dot and the field's code)
     * @return the note type, or null if no type with that code is known
     */
    public static NoteType getNoteType(String code) {
        return NoteType.find(code);
    }

    /**
     * @param columnCode the code of a note field's column
     * @return the field, with its code within the note; null if it is not known
     */
    public static Field getNoteField(String columnCode) {
        NoteType type = NoteType.find(columnCode);
        if (type == null || columnCode.length() <= type.getCode().length()) {
            return null;
        }
        return type.getField(columnCode.substring(type.getCode().length() + 1));
    }

    private void capturePluginDocumentFields(PluginDocument document) {
        List<DocumentField> shown = DisplayableFieldsManager.providedFields(document.getClass(), document.getDisplayableFields());
        synchronized (this) {
            pluginFields.clear();
            pluginFieldValues.clear();
            for (DocumentField field : shown) {
                Object value = document.getFieldValue(field.getCode());
                if (value != null) {
                    pluginFields.put(field.getCode(), field);
                    pluginFieldValues.put(field.getCode(), value);
                }
            }
            String description = document.getDescription();
            if (description != null && !description.isEmpty()) {
                pluginFieldValues.put(DocumentField.DESCRIPTION_FIELD.getCode(), description);
            }
        }
    }

    @Override
    public URN getURN() {
        return urn;
    }

    @Override
    public synchronized int getRevisionNumber() {
        return revisionNumber;
    }

    @Override
    public synchronized String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        synchronized (this) {
            this.name = name;
        }
        save();
    }

    /**
     * @return the version of the program that last saved the document
     */
    public String getSavedVersion() {
        return savedVersion;
    }

    private boolean isFromFutureVersion() {
        return VersionUtilities.isValidVersion(savedVersion) && VersionUtilities.isValidVersion(ProductName.getVersion())
                && VersionUtilities.compareIgnoringMinorVersionNumbers(savedVersion, ProductName.getVersion()) > 0;
    }

    @Override
    public synchronized Class<? extends PluginDocument> getDocumentClass() {
        if (documentClass == null) {
            if (isFromFutureVersion()) {
                documentClass = DocumentFromFutureVersion.class;
            } else {
                try {
                    documentClass = DocumentSerializer.resolveDocumentClass(documentClassName);
                } catch (ClassNotFoundException e) {
                    // not remembered: the plugin may be installed later
                    return DummyDocument.class;
                }
            }
        }
        return documentClass;
    }

    /**
     * @return the class of the plugin document if it is loaded, else as known without loading it
     */
    public Class<? extends PluginDocument> getLoadedDocumentClass() {
        PluginDocument document = loadedDocument.get();
        return document != null ? document.getClass() : getDocumentClass();
    }

    @Override
    public Icons getIcons() {
        return getDocumentType().documentIcon;
    }

    @Override
    public DocumentType<?> getDocumentType() {
        return DocumentTypes.getTypeInfo(getDocumentClass());
    }

    /**
     * @return the length of the plugin document's XML
     */
    @Override
    public long getSize() {
        synchronized (this) {
            if (size >= 0) {
                return size;
            }
        }
        Element xml = getPluginDocumentXml();
        CountingWriter counter = new CountingWriter();
        try {
            new XMLOutputter().output(xml, counter);
        } catch (IOException e) {
            throw new IllegalStateException("Counting characters failed", e);
        }
        synchronized (this) {
            size = counter.count;
            return size;
        }
    }

    @Override
    public DatabaseService getDatabase() {
        return database;
    }

    /**
     * For the database that holds the document.
     *
     * @param database the database the document is stored in, or null if it isn't stored
     */
    public void setDatabase(DatabaseService database) {
        this.database = database;
    }

    @Override
    public boolean isInLocalRepository() {
        DatabaseService current = database;
        return current instanceof WritableDatabaseService && ((WritableDatabaseService) current).isLocal();
    }

    @Override
    public boolean isReadOnly() {
        DatabaseService current = database;
        return current instanceof WritableDatabaseService && ((WritableDatabaseService) current).isReadOnly();
    }

    @Override
    public boolean isDeletedFromWritableDatabaseService() {
        return deletedFromDatabase && database instanceof WritableDatabaseService;
    }

    /**
     * For the database that holds the document: records that the document was deleted from it.
     */
    public void setDeletedFromDatabase(boolean deleted) {
        this.deletedFromDatabase = deleted;
    }

    /**
     * @return true if the document was deleted from the database that held it
     */
    public boolean isDeleted() {
        return isDeletedFromWritableDatabaseService();
    }

    /**
     * @return true if the document is shown greyed out: it is only a summary, or was deleted
     */
    public boolean isGreyedOut() {
        return SummaryDocument.class.isAssignableFrom(getDocumentClass()) || isDeleted();
    }

    @Override
    protected PluginDocument loadDocument(boolean reload, ProgressListener progressListener) throws DocumentOperationException {
        Element xml;
        synchronized (this) {
            PluginDocument loaded = loadedDocument.get();
            if (loaded != null && (!reload || pluginDocumentXml == null)) {
                return loaded;
            }
            xml = pluginDocumentXml;
        }
        PluginDocument document;
        if (isFromFutureVersion()) {
            document = new DocumentFromFutureVersion(getName(), savedVersion, xml);
        } else {
            Class<? extends PluginDocument> resolvedClass = getDocumentClass();
            if (resolvedClass == DummyDocument.class) {
                document = new DummyDocument(getName(), documentClassName, xml);
            } else {
                try {
                    document = DocumentSerializer.fromXML(xml, resolvedClass);
                } catch (XMLSerializationException e) {
                    throw new DocumentOperationException("Could not load document " + getName() + ": " + e.getMessage(), e);
                }
            }
        }
        synchronized (this) {
            loadedDocument = new SoftReference<PluginDocument>(document);
        }
        return document;
    }

    @Override
    public PluginDocument getDocumentOrCrash() {
        try {
            return getDocument();
        } catch (DocumentOperationException e) {
            throw new GetDocumentOrCrashException("Could not load document " + getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return the stored XML of the plugin document, written from the given document when first needed
     */
    private Element getPluginDocumentXml() {
        PluginDocument toWrite;
        synchronized (this) {
            if (pluginDocumentXml != null) {
                return pluginDocumentXml;
            }
            toWrite = givenDocument;
        }
        Element xml = DocumentSerializer.toXML(toWrite);
        synchronized (this) {
            if (pluginDocumentXml == null) {
                pluginDocumentXml = xml;
                givenDocument = null;
            }
            return pluginDocumentXml;
        }
    }

    @Override
    public Element getPluginDocumentXml(ProgressListener progressListener) throws IOException {
        return (Element) getPluginDocumentXml().clone();
    }

    /**
     * @return the document's properties as XML, read back by {@link #AnnotatedDocumentImplementation(Element, Element)}
     */
    public synchronized Element getAnnotatedDocumentXml() {
        Element xml = new Element(ELEMENT_NAME);
        xml.setAttribute(VERSION_ATTRIBUTE, savedVersion);
        xml.addContent(urn.toXML(URN_ELEMENT_NAME));
        xml.addContent(new Element(REVISION_ELEMENT_NAME).setText(Integer.toString(revisionNumber)));
        xml.addContent(new Element(NAME_ELEMENT_NAME).setText(name));
        xml.addContent(new Element(CLASS_ELEMENT_NAME).setText(documentClassName));
        xml.addContent(new Element(CREATED_ELEMENT_NAME).setText(Long.toString(created.getTime())));
        xml.addContent(new Element(MODIFIED_ELEMENT_NAME).setText(Long.toString(modified.getTime())));
        xml.addContent(new Element(UNREAD_ELEMENT_NAME).setText(Boolean.toString(unread)));
        if (color != null) {
            xml.addContent(new Element(COLOR_ELEMENT_NAME).setText(Integer.toString(color.getRGB())));
        }
        if (size >= 0) {
            xml.addContent(new Element(SIZE_ELEMENT_NAME).setText(Long.toString(size)));
        }
        xml.addContent(fieldsToXML(FIELDS_ELEMENT_NAME, fields, fieldValues));
        Map<String, DocumentField> hiddenFields = new LinkedHashMap<String, DocumentField>();
        for (Map.Entry<String, Object> entry : hiddenFieldValues.entrySet()) {
            hiddenFields.put(entry.getKey(), DocumentField.createCustomField(entry.getKey(), "", entry.getKey(), entry.getValue().getClass()));
        }
        xml.addContent(fieldsToXML(HIDDEN_FIELDS_ELEMENT_NAME, hiddenFields, hiddenFieldValues));
        xml.addContent(fieldsToXML(PLUGIN_FIELDS_ELEMENT_NAME, pluginFields, pluginFieldValues));
        Element notesElement = new Element(NOTES_ELEMENT_NAME);
        for (Note note : notes.values()) {
            notesElement.addContent(note.toXML());
        }
        xml.addContent(notesElement);
        if (parentOperationRecord != null) {
            xml.addContent(parentOperationRecord.toXML(PARENT_RECORD_ELEMENT_NAME));
        }
        Element descendants = new Element(DESCENDANT_RECORDS_ELEMENT_NAME);
        for (URN record : descendantOperationRecords) {
            descendants.addContent(record.toXML(URN_ELEMENT_NAME));
        }
        xml.addContent(descendants);
        Element historyElement = history instanceof DocumentHistoryImplementation ? ((DocumentHistoryImplementation) history).toXML()
                : historyXml != null ? (Element) historyXml.clone() : null;
        if (historyElement != null) {
            xml.addContent(historyElement.setName(HISTORY_ELEMENT_NAME));
        }
        return xml;
    }

    private static Element fieldsToXML(String elementName, Map<String, DocumentField> fields, Map<String, Object> values) {
        Element element = new Element(elementName);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            DocumentField field = fields.get(entry.getKey());
            if (field == null) {
                field = DocumentField.createCustomField(entry.getKey(), "", entry.getKey(), entry.getValue().getClass());
            }
            Element fieldElement;
            try {
                fieldElement = FieldValueXml.valueToXML(FIELD_ELEMENT_NAME, entry.getValue());
            } catch (IllegalArgumentException e) {
                Logs.fine("Not writing the value of " + field + ": " + e.getMessage());
                continue;
            }
            FieldValueXml.fieldToXML(fieldElement, field);
            element.addContent(fieldElement);
        }
        return element;
    }

    private static void readFields(Element element, Map<String, DocumentField> fields, Map<String, Object> values) throws XMLSerializationException {
        if (element == null) {
            return;
        }
        for (Object child : element.getChildren(FIELD_ELEMENT_NAME)) {
            Element fieldElement = (Element) child;
            DocumentField field = FieldValueXml.fieldFromXML(fieldElement);
            fields.put(field.getCode(), field);
            values.put(field.getCode(), FieldValueXml.valueFromXML(fieldElement));
        }
    }

    @Override
    public String confirmDocumentValid() {
        if (getName() == null || getName().trim().isEmpty()) {
            return "The document has no name";
        }
        try {
            loadDocument(false, ProgressListener.EMPTY);
        } catch (DocumentOperationException e) {
            return e.getMessage();
        }
        return null;
    }

    @Override
    public Object getFieldValue(String fieldCode) {
        if (DocumentField.NAME_FIELD.getCode().equals(fieldCode)) {
            return getName();
        } else if (DocumentField.URN_FIELD.getCode().equals(fieldCode)) {
            return urn.toString();
        } else if (DocumentField.UNREAD_FIELD.getCode().equals(fieldCode)) {
            return isUnread();
        } else if (DocumentField.DATABASE_LOCATION_FIELD.getCode().equals(fieldCode)) {
            DatabaseService current = database;
            return current != null ? current.getFullPath() : null;
        } else if (DocumentFields.DOCUMENT_SIZE.getCode().equals(fieldCode)) {
            return new LongDisplayedAsBytes(getSize());
        }
        synchronized (this) {
            if (fieldValues.containsKey(fieldCode)) {
                return fieldValues.get(fieldCode);
            } else if (hiddenFieldValues.containsKey(fieldCode)) {
                return hiddenFieldValues.get(fieldCode);
            } else if (DocumentField.MODIFIED_DATE_FIELD.getCode().equals(fieldCode)) {
                return modified;
            } else if (DocumentField.CREATED_FIELD.getCode().equals(fieldCode)) {
                return created;
            } else if (pluginFieldValues.containsKey(fieldCode)) {
                return pluginFieldValues.get(fieldCode);
            }
        }
        synchronized (this) {
            if (notes.isEmpty()) {
                return null;
            }
        }
        Field noteField = getNoteField(fieldCode);
        if (noteField != null) {
            Note note;
            synchronized (this) {
                note = notes.get(fieldCode.substring(0, fieldCode.length() - noteField.getCode().length() - 1));
            }
            return note != null ? note.getFieldValue(noteField.getCode()) : null;
        }
        return null;
    }

    @Override
    public void setFieldValue(DocumentField field, Object value) {
        if (DocumentField.NAME_FIELD.equals(field)) {
            synchronized (this) {
                name = value != null ? value.toString() : "";
            }
            return;
        } else if (DocumentField.UNREAD_FIELD.equals(field)) {
            synchronized (this) {
                unread = Boolean.TRUE.equals(value);
            }
            return;
        } else if (DocumentField.MODIFIED_DATE_FIELD.equals(field) && value instanceof Date) {
            synchronized (this) {
                modified = (Date) value;
            }
            return;
        }
        synchronized (this) {
            if (value == null) {
                fields.remove(field.getCode());
                fieldValues.remove(field.getCode());
            } else {
                fields.put(field.getCode(), field);
                fieldValues.put(field.getCode(), value);
            }
        }
    }

    @Override
    public synchronized void setHiddenFieldValue(DocumentField field, Object value) {
        if (value == null) {
            hiddenFieldValues.remove(field.getCode());
        } else {
            hiddenFieldValues.put(field.getCode(), value);
        }
    }

    /**
     * @return a value kept with the document in memory only, e.g. where a database stores it; null if it has none
     */
    public Object getTemporaryFieldValue(String key) {
        return temporaryFieldValues.get(key);
    }

    /**
     * @param value a value to keep with the document in memory only, or null to remove it
     */
    public void setTemporaryFieldValue(String key, Object value) {
        if (value == null) {
            temporaryFieldValues.remove(key);
        } else {
            temporaryFieldValues.put(key, value);
        }
    }

    @Override
    public List<DocumentField> getDisplayableFields() {
        Set<DocumentField> displayable = new LinkedHashSet<DocumentField>(DocumentField.ALL_STANDARD_FIELDS);
        displayable.add(DocumentField.UNREAD_FIELD);
        synchronized (this) {
            displayable.addAll(pluginFields.values());
            displayable.addAll(fields.values());
        }
        return new ArrayList<DocumentField>(displayable);
    }

    @Override
    public List<DocumentField> getExtendedDisplayableFields() {
        Set<DocumentField> extended = new LinkedHashSet<DocumentField>(getDisplayableFields());
        extended.add(DocumentField.URN_FIELD);
        synchronized (this) {
            if (size >= 0) {
                extended.add(DocumentFields.DOCUMENT_SIZE);
            }
        }
        if (database != null) {
            extended.add(DocumentField.DATABASE_LOCATION_FIELD);
        }
        for (Field field : getNoteFields()) {
            extended.add(field.asDocumentField());
        }
        return new ArrayList<DocumentField>(extended);
    }

    /**
     * @return the document table columns of the fields of the types of the document's notes (for notes whose type
     * is known), whether the notes have values for them or not
     */
    public List<Field> getNoteFields() {
        List<String> typeCodes;
        synchronized (this) {
            typeCodes = new ArrayList<String>(notes.keySet());
        }
        List<Field> noteFields = new ArrayList<Field>();
        for (String typeCode : typeCodes) {
            NoteType type = NoteType.find(typeCode);
            if (type != null) {
                for (Field field : type.getFields()) {
                    noteFields.add(new Field(type.getColumnField(field)));
                }
            }
        }
        return noteFields;
    }

    @Override
    public synchronized boolean isUnread() {
        return unread;
    }

    @Override
    public void setUnread(boolean unread) {
        synchronized (this) {
            if (this.unread == unread) {
                return;
            }
            this.unread = unread;
        }
        save(false);
    }

    /**
     * @return the colour the user gave the document, or null
     */
    public synchronized Color getColor() {
        return color;
    }

    /**
     * Gives the document a colour and stores it.
     *
     * @param color the colour, or null for none
     */
    public void setColor(Color color) {
        synchronized (this) {
            this.color = color;
        }
        save(false);
    }

    /**
     * @return the colour to show the document's name in, or null for the usual one
     */
    public Color getDisplayColor() {
        return getColor();
    }

    @Override
    public DocumentNotes getDocumentNotes(boolean editable) {
        final Map<String, Note> workingCopy = new LinkedHashMap<String, Note>();
        synchronized (this) {
            for (Note note : notes.values()) {
                workingCopy.put(note.getNoteTypeCode(), Note.copyOf(note));
            }
        }
        return new DocumentNotes() {
            @Override
            public List<DocumentNote> getAllNotes() {
                synchronized (workingCopy) {
                    return new ArrayList<DocumentNote>(workingCopy.values());
                }
            }

            @Override
            public DocumentNote getNote(String noteTypeCode) {
                synchronized (workingCopy) {
                    return workingCopy.get(noteTypeCode);
                }
            }

            @Override
            public void setNote(DocumentNote note) {
                checkEditable();
                synchronized (workingCopy) {
                    workingCopy.put(note.getNoteTypeCode(), Note.copyOf(note));
                }
            }

            @Override
            public void removeNote(String noteTypeCode) {
                checkEditable();
                synchronized (workingCopy) {
                    workingCopy.remove(noteTypeCode);
                }
            }

            @Override
            public void saveNotes() {
                saveNotes(true);
            }

            @Override
            public void saveNotes(boolean updateModifiedDate) {
                checkEditable();
                synchronized (AnnotatedDocumentImplementation.this) {
                    notes.clear();
                    synchronized (workingCopy) {
                        notes.putAll(workingCopy);
                    }
                }
                save(updateModifiedDate);
            }

            private void checkEditable() {
                if (!editable) {
                    throw new IllegalStateException("The notes of " + getName() + " were not got for editing");
                }
            }
        };
    }

    /**
     * @param historyProvider makes the document's history when it is next needed, replacing the history it has
     */
    public synchronized void setHistoryProvider(DocumentHistoryFactory historyProvider) {
        this.historyProvider = historyProvider;
        this.history = null;
    }

    @Override
    public synchronized DocumentHistory getDocumentHistory() throws IOException {
        if (history == null) {
            history = historyProvider != null ? historyProvider.create() : new DocumentHistoryImplementation(this, historyXml);
        }
        return history;
    }

    @Override
    public synchronized URN getParentOperationRecord() {
        return parentOperationRecord;
    }

    @Override
    public synchronized void setParentOperationRecord(URN operationRecord) {
        parentOperationRecord = operationRecord;
    }

    @Override
    public synchronized List<URN> getDescendantOperationRecords() {
        return Collections.unmodifiableList(new ArrayList<URN>(descendantOperationRecords));
    }

    @Override
    public synchronized void addDescendantOperationRecord(URN operationRecord) {
        if (!descendantOperationRecords.contains(operationRecord)) {
            descendantOperationRecords.add(operationRecord);
        }
    }

    /**
     * Forgets the operation records of operations that used this document as input.
     */
    public synchronized void removeDescendantOperationRecords() {
        descendantOperationRecords.clear();
    }

    /**
     * @return for an alignment, the URNs of the stored sequences it refers to that can be found; else none
     */
    @Override
    public Set<URN> getStronglyReferencedDocuments() {
        Set<URN> references = new LinkedHashSet<URN>();
        if (!SequenceAlignmentDocument.class.isAssignableFrom(getDocumentClass())) {
            return references;
        }
        PluginDocument document = getDocumentOrNull();
        if (document instanceof SequenceAlignmentDocument) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document;
            for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
                AnnotatedPluginDocument referenced = alignment.getReferencedDocument(i);
                if (referenced != null) {
                    references.add(referenced.getURN());
                }
            }
        }
        return references;
    }

    @Override
    public void save(boolean updateModifiedDate) {
        if (updateModifiedDate) {
            synchronized (this) {
                modified = new Date();
            }
        }
        fireDocumentChanged(false);
    }

    /**
     * Stores the plugin document after it was changed in place: its XML is written again and the fields it
     * provides are read again.
     *
     * @return true
     */
    @Override
    public boolean saveDocument(ActiveLinkSaveBehaviour activeLinkSaveBehaviour, ProgressListener progressListener) {
        PluginDocument document = loadedDocument.get();
        if (document == null) {
            synchronized (this) {
                document = givenDocument;
            }
        }
        if (document != null && !(document instanceof UnloadableDocument)) {
            Element xml = DocumentSerializer.toXML(document);
            capturePluginDocumentFields(document);
            synchronized (this) {
                pluginDocumentXml = xml;
                givenDocument = null;
                size = -1;
                revisionNumber++;
                modified = new Date();
            }
        }
        fireDocumentChanged(true);
        return true;
    }

    /**
     * @param includeUnsavedChanges true to copy the plugin document as loaded, with changes not saved yet; false to
     *                              copy it as stored
     * @param copyOperationRecords  true if the copy should belong to the same operation records as this document
     * @return an unstored copy of the document, with a new URN
     * @throws DocumentOperationException if the plugin document can't be read
     */
    public AnnotatedDocumentImplementation duplicate(boolean includeUnsavedChanges, boolean copyOperationRecords) throws DocumentOperationException {
        Element annotatedXml = getAnnotatedDocumentXml();
        assignUrn(annotatedXml, createUrn());
        if (!copyOperationRecords) {
            annotatedXml.removeChildren(PARENT_RECORD_ELEMENT_NAME);
            annotatedXml.removeChildren(DESCENDANT_RECORDS_ELEMENT_NAME);
        }
        PluginDocument loaded = loadedDocument.get();
        Element pluginXml = includeUnsavedChanges && loaded != null && !(loaded instanceof UnloadableDocument) ? DocumentSerializer.toXML(loaded) : getPluginDocumentXml();
        try {
            AnnotatedDocumentImplementation copy = new AnnotatedDocumentImplementation(annotatedXml, pluginXml);
            synchronized (this) {
                copy.documentClass = documentClass;
            }
            InMemoryDocuments.add(copy);
            return copy;
        } catch (XMLSerializationException e) {
            throw new DocumentOperationException("Could not copy " + getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Reads again the fields the plugin document provides, e.g. after new statistics fields were added, and
     * stores them.
     *
     * @throws DocumentOperationException if the plugin document can't be loaded
     */
    public void upgradeForStatistics() throws DocumentOperationException {
        capturePluginDocumentFields(loadDocument(false, ProgressListener.EMPTY));
        save(false);
    }

    /**
     * Counts the characters written to it.
     */
    private static final class CountingWriter extends Writer {
        private long count = 0;

        @Override
        public void write(char[] buffer, int offset, int length) {
            count += length;
        }

        @Override
        public void flush() {
            // nothing is kept
        }

        @Override
        public void close() {
            // nothing is kept
        }
    }
}
