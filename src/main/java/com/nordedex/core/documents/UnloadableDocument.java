package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import jebl.util.ProgressListener;

import org.jdom.Element;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Stands for a stored plugin document that this program can't load. It keeps the stored XML unchanged, so
 * saving the document doesn't lose it; {@link AnnotatedDocumentImplementation} keeps the stored class too.
 */
abstract class UnloadableDocument implements PluginDocument {
    private String name;
    private Element storedXml;

    UnloadableDocument(String name, Element storedXml) {
        this.name = name;
        this.storedXml = storedXml;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public URN getURN() {
        return null;
    }

    @Override
    public Date getCreationDate() {
        return null;
    }

    @Override
    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    @Override
    public Object getFieldValue(String fieldCode) {
        return null;
    }

    /**
     * @return the newest version: the stored XML is written back as it is
     */
    @Override
    public Geneious.MajorVersion getVersionSupport(VersionSupportType versionSupportType) {
        Geneious.MajorVersion[] versions = Geneious.MajorVersion.values();
        return versions[versions.length - 1];
    }

    @Override
    public Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progressListener) {
        return toXML();
    }

    /**
     * @return a copy of the stored XML
     */
    @Override
    public Element toXML() {
        return (Element) storedXml.clone();
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        storedXml = (Element) element.clone();
    }
}
