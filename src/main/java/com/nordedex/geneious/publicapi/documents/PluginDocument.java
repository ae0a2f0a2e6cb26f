package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.plugin.Geneious;

import jebl.util.ProgressListener;

import org.jdom.Element;

import java.util.Date;
import java.util.List;

/**
 * The content of a document (a sequence, an alignment, a tree...). It is stored in a database wrapped in an
 * {@link AnnotatedPluginDocument}, which adds the properties every stored document has.
 */
public interface PluginDocument extends XMLSerializable {
    /** the field holding the date a document was last modified */
    DocumentField MODIFIED_DATE_FIELD = DocumentField.MODIFIED_DATE_FIELD;

    String getName();

    String getDescription();

    /**
     * @return the URN this document was created with, or null if it is given one when it is stored
     */
    URN getURN();

    Date getCreationDate();

    /**
     * @return the fields this document has values for, in the order to display them
     */
    List<DocumentField> getDisplayableFields();

    /**
     * @param fieldCode the code of a field
     * @return this document's value for the field, or null if it has none
     */
    Object getFieldValue(String fieldCode);

    /**
     * @param versionSupportType which version to give
     * @return the oldest major version that can read this document's XML, or the major version in which its XML
     * format last changed
     */
    Geneious.MajorVersion getVersionSupport(VersionSupportType versionSupportType);

    /**
     * @param majorVersion     the major version that will read the XML; at least
     *                         {@link #getVersionSupport(VersionSupportType)} for
     *                         {@link VersionSupportType#OldestVersionSerializableTo}
     * @param progressListener reports progress of writing a large document
     * @return the document as XML in the form that majorVersion reads
     */
    Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progressListener);
}
