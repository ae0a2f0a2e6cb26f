package com.nordedex.geneious.privateApi;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for running an operation somewhere else than where its options were chosen (on a server, or from the
 * command line with options saved to a file): saving options to a file, finding the documents they refer to by URN,
 * and changing those URNs when the documents are copied.
 */
public final class GeneiousServerOperationUtilities {
    /** Splits option values into the parts that may be URNs (document options hold URNs separated by commas). */
    private static final Pattern VALUE_SEPARATORS = Pattern.compile("[,;\\s]+");

    private GeneiousServerOperationUtilities() {
    }

    /**
     * Writes the element as an XML document to a new temporary file, deleted when the program exits.
     *
     * @return the file
     */
    public static File writeFileForElement(Element element) throws IOException {
        File file = FileUtilities.createTempFile("options", ".xml", true);
        Element copy = (Element) element.clone();
        copy.detach();
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            new XMLOutputter(Format.getPrettyFormat()).output(new org.jdom.Document(copy), out);
        }
        return file;
    }

    /**
     * @param optionsValues option values as written by {@link Options#valuesToXML(String)}
     * @return the URNs (as text) that the values, or their attributes, name
     */
    public static Set<String> getUrnsReferencedByOptions(Element optionsValues) {
        Set<String> urns = new LinkedHashSet<String>();
        collectUrns(optionsValues, urns);
        return urns;
    }

    private static void collectUrns(Element element, Set<String> urns) {
        addUrnsInText(element.getText(), urns);
        for (Object attribute : element.getAttributes()) {
            addUrnsInText(((Attribute) attribute).getValue(), urns);
        }
        for (Object child : element.getChildren()) {
            collectUrns((Element) child, urns);
        }
    }

    private static void addUrnsInText(String text, Set<String> urns) {
        if (text == null || !text.toLowerCase().contains("urn:")) {
            return;
        }
        for (String part : VALUE_SEPARATORS.split(text)) {
            if (!part.regionMatches(true, 0, "urn:", 0, 4)) {
                continue;
            }
            try {
                urns.add(new URN(part).toString());
            } catch (MalformedURNException e) {
                // text that only looks like a URN
            }
        }
    }

    /**
     * @param inputDocuments the documents an operation runs on
     * @param urnsInOptions  URNs its options name ({@link #getUrnsReferencedByOptions(Element)})
     * @return the documents named in the options that are not among the input documents; URNs of documents that no
     * longer exist are left out
     */
    public static List<AnnotatedPluginDocument> getDocumentsWithUrnOnlyInOptions(List<AnnotatedPluginDocument> inputDocuments, Set<String> urnsInOptions) {
        Set<String> inputUrns = new HashSet<String>();
        for (AnnotatedPluginDocument document : inputDocuments) {
            inputUrns.add(document.getURN().toString());
        }
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        for (String urn : urnsInOptions) {
            if (inputUrns.contains(urn)) {
                continue;
            }
            try {
                AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(new URN(urn));
                if (document != null) {
                    documents.add(document);
                }
            } catch (MalformedURNException e) {
                Logs.warning("Options name an invalid URN: " + urn);
            }
        }
        return documents;
    }

    /**
     * Replaces, in one pass over the file's text, every occurrence of each key with its value, so that a value is
     * never itself replaced. Where keys overlap the longest is replaced.
     *
     * @param file         a UTF-8 text file, rewritten in place
     * @param replacements the texts to replace and what replaces each
     */
    public static void replaceStringsInTextFile(File file, Map<String, String> replacements) throws IOException {
        if (replacements.isEmpty()) {
            return;
        }
        List<String> keys = new ArrayList<String>(replacements.keySet());
        keys.sort(Comparator.comparingInt(String::length).reversed());
        StringBuilder alternatives = new StringBuilder();
        for (String key : keys) {
            if (key.isEmpty()) {
                continue;
            }
            if (alternatives.length() > 0) {
                alternatives.append('|');
            }
            alternatives.append(Pattern.quote(key));
        }
        if (alternatives.length() == 0) {
            return;
        }
        Matcher matcher = Pattern.compile(alternatives.toString()).matcher(FileUtilities.getTextFromFile(file));
        StringBuilder text = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(text, Matcher.quoteReplacement(replacements.get(matcher.group())));
        }
        matcher.appendTail(text);
        FileUtilities.writeTextToFile(file, text.toString());
    }

    /**
     * Sets the options' values from a file of values written by {@link Options#valuesToXML(String)} (e.g. by
     * {@link #writeFileForElement(Element)}), then checks them.
     *
     * @param file        the file
     * @param options     the options to set
     * @param description what the options are for, for messages; null for none
     * @param version     the version of the program or plugin the options belong to, for messages; null if unknown
     * @throws DocumentOperationException if the values leave the options invalid
     */
    public static void restoreOptionsValuesFromFile(File file, Options options, String description, String version) throws JDOMException, IOException, DocumentOperationException {
        String what = description == null ? "options" : description;
        Logs.fine("Restoring " + what + " from " + file.getAbsolutePath());
        Element values = new SAXBuilder().build(file).getRootElement();
        options.valuesFromXML(values);
        String problem = options.verifyOptionsAreValid();
        if (problem != null) {
            throw new DocumentOperationException("The values in " + file.getAbsolutePath() + " are not valid for " + what
                    + (version == null ? "" : " (version " + version + ")") + ": " + problem);
        }
    }
}
