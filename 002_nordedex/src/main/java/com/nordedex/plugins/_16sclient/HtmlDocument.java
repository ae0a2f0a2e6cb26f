package com.nordedex.plugins._16sclient;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.Date;

import jebl.util.ProgressListener;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jdom.Element;

/**
 * A simple {@link com.nordedex.geneious.publicapi.documents.PluginDocument} implementation that holds some HTML
 */
public class HtmlDocument extends AbstractPluginDocument {
    public static final String HTML_ELEMENT_NAME = "htmlDocumentHtml";
    private String html;

    public HtmlDocument() {
    }

    /**
     * @param html The HTML content of the document
     */
    public HtmlDocument(String html) {
        this(null, html);
    }

    /**
     * @param created The created date
     * @param html The HTML content of the document
     */
    public HtmlDocument(Date created, String html) {
        super(created);
        this.html = html;
    }

    /**
     * @param created The created date
     * @param urn The {@link URN} to use for this document
     * @param html The HTML content of the document
     */
    public HtmlDocument(Date created, URN urn, String html) {
        super(created, urn);
        this.html = html;
    }

    @Override
    public String getName() {
        return "New HTML document";
    }

    @Override
    public String getDescription() {
        return "An HTML document";
    }

    public String toHTML() {
        return html;
    }

    @Override
    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    @Override
    public void fromXML(Element xmlElement) throws XMLSerializationException {
        super.fromXML(xmlElement);
        this.html = StringEscapeUtils.unescapeXml(xmlElement.getChildText(HTML_ELEMENT_NAME));
    }

    @Override
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType serializationContext) {
        return Geneious.MajorVersion.Version8_0;
    }

    @Override
    public Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progressListener) {
        Element element = super.toXML(majorVersion, progressListener);
        String escapedHtml = StringEscapeUtils.escapeXml10(html);
        element.addContent(new Element(HTML_ELEMENT_NAME).setText(escapedHtml));
        return element;
    }
}
