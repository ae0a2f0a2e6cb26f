package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.plugin.Geneious;

import jebl.util.ProgressListener;

import org.jdom.Element;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link PluginDocument} that keeps its creation date, URN and field values and writes them to XML.
 * Subclasses add their content to the XML written by {@link #toXML(Geneious.MajorVersion, ProgressListener)} and
 * read it in {@link #fromXML(Element)}, after calling the super implementation.
 */
public abstract class AbstractPluginDocument implements PluginDocument {
    private static final String CREATED_ELEMENT_NAME = "created";
    private static final String URN_ELEMENT_NAME = "urn";
    private static final String FIELDS_ELEMENT_NAME = "fields";
    private static final String FIELD_ELEMENT_NAME = "field";

    private Date created;
    private URN urn;
    private final Map<String, DocumentField> fields = new LinkedHashMap<String, DocumentField>();
    private final Map<String, Object> fieldValues = new LinkedHashMap<String, Object>();

    /**
     * Creates a document created now, to be read by {@link #fromXML(Element)}.
     */
    protected AbstractPluginDocument() {
        this(null);
    }

    /**
     * @param created the creation date, or null for now
     */
    protected AbstractPluginDocument(Date created) {
        this(created, null);
    }

    /**
     * @param created the creation date, or null for now
     * @param urn     the URN for this document, or null to have one assigned when it is stored
     */
    protected AbstractPluginDocument(Date created, URN urn) {
        this.created = created != null ? created : new Date();
        this.urn = urn;
    }

    @Override
    public Date getCreationDate() {
        return created;
    }

    @Override
    public URN getURN() {
        return urn;
    }

    @Override
    public List<DocumentField> getDisplayableFields() {
        return new ArrayList<DocumentField>(fields.values());
    }

    @Override
    public Object getFieldValue(String fieldCode) {
        return fieldValues.get(fieldCode);
    }

    /**
     * @param field the field, which becomes one of this document's displayable fields
     * @param value the value, or null to remove the field's value
     */
    public void setFieldValue(DocumentField field, Object value) {
        if (value == null) {
            fieldValues.remove(field.getCode());
            fields.remove(field.getCode());
        } else {
            fields.put(field.getCode(), field);
            fieldValues.put(field.getCode(), value);
        }
    }

    /**
     * @return the newest major version for both questions: the XML written by this API is new in it
     */
    @Override
    public Geneious.MajorVersion getVersionSupport(VersionSupportType versionSupportType) {
        Geneious.MajorVersion[] versions = Geneious.MajorVersion.values();
        return versions[versions.length - 1];
    }

    /**
     * @return the XML in the current format, that of {@link #getVersionSupport(VersionSupportType)} for
     * {@link VersionSupportType#FormatLastChanged}
     */
    @Override
    public Element toXML() {
        return toXML(getVersionSupport(VersionSupportType.FormatLastChanged), ProgressListener.EMPTY);
    }

    /**
     * @return the creation date, URN and field values, in an element named {@link XMLSerializable#ROOT_ELEMENT_NAME}
     * @throws IllegalArgumentException if majorVersion is older than the oldest version that can read the document
     */
    @Override
    public Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progressListener) {
        Geneious.MajorVersion oldest = getVersionSupport(VersionSupportType.OldestVersionSerializableTo);
        if (majorVersion.compareTo(oldest) < 0) {
            throw new IllegalArgumentException(getName() + " can't be written for version " + majorVersion + ": it needs version " + oldest + " or later");
        }
        Element root = new Element(ROOT_ELEMENT_NAME);
        root.addContent(new Element(CREATED_ELEMENT_NAME).setText(Long.toString(created.getTime())));
        if (urn != null) {
            root.addContent(urn.toXML(URN_ELEMENT_NAME));
        }
        if (!fields.isEmpty()) {
            Element fieldsElement = new Element(FIELDS_ELEMENT_NAME);
            for (DocumentField field : fields.values()) {
                Element fieldElement = FieldValueXml.valueToXML(FIELD_ELEMENT_NAME, fieldValues.get(field.getCode()));
                FieldValueXml.fieldToXML(fieldElement, field);
                fieldsElement.addContent(fieldElement);
            }
            root.addContent(fieldsElement);
        }
        return root;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        String createdText = element.getChildText(CREATED_ELEMENT_NAME);
        if (createdText != null) {
            try {
                created = new Date(Long.parseLong(createdText.trim()));
            } catch (NumberFormatException e) {
                throw new XMLSerializationException("Bad creation date " + createdText, e);
            }
        }
        Element urnElement = element.getChild(URN_ELEMENT_NAME);
        if (urnElement != null) {
            try {
                urn = URN.fromXML(urnElement);
            } catch (MalformedURNException e) {
                throw new XMLSerializationException("Bad URN: " + e.getMessage(), e);
            }
        }
        fields.clear();
        fieldValues.clear();
        Element fieldsElement = element.getChild(FIELDS_ELEMENT_NAME);
        if (fieldsElement != null) {
            for (Object child : fieldsElement.getChildren(FIELD_ELEMENT_NAME)) {
                Element fieldElement = (Element) child;
                setFieldValue(FieldValueXml.fieldFromXML(fieldElement), FieldValueXml.valueFromXML(fieldElement));
            }
        }
    }
}
