package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import jebl.util.ProgressListener;

import org.jdom.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The record of one run of an operation: the documents it was run on (its parents), the documents it produced (its
 * outputs) and, for an operation run with recorded options, those options. The outputs of such a record stay
 * actively linked to their parents: they can be brought up to date by running the operation again.
 */
public class OperationRecordDocument extends AbstractPluginDocument {
    private static final String OPERATION_ELEMENT_NAME = "operationId";
    private static final String ADDITIONAL_INFORMATION_ELEMENT_NAME = "additionalInformation";
    private static final String PARENT_ELEMENT_NAME = "parent";
    private static final String LINK_ELEMENT_NAME = "link";
    private static final String OUTPUT_ELEMENT_NAME = "output";
    private static final String OPTIONS_ELEMENT_NAME = "options";
    private static final String FINISHED_ELEMENT_NAME = "finishedAddingOutputs";
    private static final String INTERVALS_ELEMENT_NAME = "intervals";
    private static final String TARGET_ATTRIBUTE = "target";
    private static final String SOURCE_ATTRIBUTE = "source";
    private static final String INTERVAL_ELEMENT_NAME = "interval";
    private static final String MIN_ATTRIBUTE = "min";
    private static final String MAX_ATTRIBUTE = "max";

    private final List<URN> parents = new ArrayList<URN>();
    private final List<URN> links = new ArrayList<URN>();
    private final List<URN> outputs = new ArrayList<URN>();
    private final List<Element> intervals = new ArrayList<Element>();
    private String operationId;
    private String additionalInformation;
    private Element options;
    private boolean finishedAddingOutputs;

    /**
     * Creates a record to be read by {@link #fromXML(Element)}.
     */
    public OperationRecordDocument() {
    }

    /**
     * A record of an operation whose outputs aren't actively linked.
     *
     * @param parents     the documents the operation was run on
     * @param operationId the operation's unique id
     * @param time        when it was run, in milliseconds since 1970
     */
    public OperationRecordDocument(List<URN> parents, String operationId, long time) {
        super(new Date(time));
        this.parents.addAll(parents);
        this.operationId = operationId;
    }

    /**
     * A record of an operation whose outputs are actively linked to its parents.
     *
     * @param parents               the documents the operation was run on
     * @param links                 further documents the operation used (e.g. chosen in its options)
     * @param operationId           the operation's unique id
     * @param additionalInformation a description of the run, or null
     * @param time                  when it was run, in milliseconds since 1970
     * @param options               the values of the options it was run with
     */
    public OperationRecordDocument(List<URN> parents, List<URN> links, String operationId, String additionalInformation, long time, Element options) {
        this(parents, operationId, time);
        this.links.addAll(links);
        this.additionalInformation = additionalInformation;
        this.options = (Element) options.clone();
    }

    @Override
    public String getName() {
        return operationId;
    }

    @Override
    public String getDescription() {
        return additionalInformation != null ? additionalInformation : "Record of operation " + operationId;
    }

    /**
     * @return the documents the operation was run on, and the further documents it used
     */
    public synchronized List<URN> getParentDocuments() {
        Set<URN> all = new LinkedHashSet<URN>(parents);
        all.addAll(links);
        return new ArrayList<URN>(all);
    }

    /**
     * @return the documents the operation produced
     */
    public synchronized List<URN> getOutputDocuments() {
        return Collections.unmodifiableList(new ArrayList<URN>(outputs));
    }

    /**
     * @return the outputs that are actively linked to the parents: all of them if the operation's options were
     * recorded, else none
     */
    public synchronized List<URN> getActiveOutputDocuments() {
        return options != null ? getOutputDocuments() : Collections.<URN>emptyList();
    }

    public synchronized void addOutputDocument(URN output) {
        if (finishedAddingOutputs) {
            throw new IllegalStateException("The outputs of operation record " + operationId + " are complete");
        }
        if (!outputs.contains(output)) {
            outputs.add(output);
        }
    }

    /**
     * Marks the outputs complete: the operation has finished.
     */
    public synchronized void setFinishedAddingOutputDocuments() {
        finishedAddingOutputs = true;
    }

    /**
     * Records which parts of a parent sequence an output was made from.
     *
     * @param targetUrn the output document
     * @param sourceUrn the parent document
     * @param selected  the residue intervals of the parent used
     */
    public synchronized void addIntervals(URN targetUrn, URN sourceUrn, List<SequenceSelection.SelectionInterval> selected) {
        Element element = new Element(INTERVALS_ELEMENT_NAME);
        element.setAttribute(TARGET_ATTRIBUTE, targetUrn.toString());
        element.setAttribute(SOURCE_ATTRIBUTE, sourceUrn.toString());
        for (SequenceSelection.SelectionInterval interval : selected) {
            Element intervalElement = new Element(INTERVAL_ELEMENT_NAME);
            intervalElement.setAttribute(MIN_ATTRIBUTE, Integer.toString(interval.getMinResidue()));
            intervalElement.setAttribute(MAX_ATTRIBUTE, Integer.toString(interval.getMaxResidue()));
            element.addContent(intervalElement);
        }
        intervals.add(element);
    }

    /**
     * Replaces an output with another document (e.g. a copy saved under a new name).
     *
     * @return true if oldUrn was an output
     */
    public synchronized boolean replaceOutputDocument(URN oldUrn, URN newUrn) {
        return replace(outputs, oldUrn, newUrn);
    }

    /**
     * Replaces a parent with another document (e.g. a copy saved under a new name).
     *
     * @return true if oldUrn was a parent
     */
    public synchronized boolean replaceInputDocument(URN oldUrn, URN newUrn) {
        boolean replaced = replace(parents, oldUrn, newUrn);
        return replace(links, oldUrn, newUrn) || replaced;
    }

    private static boolean replace(List<URN> urns, URN oldUrn, URN newUrn) {
        int index = urns.indexOf(oldUrn);
        if (index < 0) {
            return false;
        }
        urns.set(index, newUrn);
        return true;
    }

    @Override
    public synchronized Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progressListener) {
        Element root = super.toXML(majorVersion, progressListener);
        root.addContent(new Element(OPERATION_ELEMENT_NAME).setText(operationId));
        if (additionalInformation != null) {
            root.addContent(new Element(ADDITIONAL_INFORMATION_ELEMENT_NAME).setText(additionalInformation));
        }
        for (URN parent : parents) {
            root.addContent(parent.toXML(PARENT_ELEMENT_NAME));
        }
        for (URN link : links) {
            root.addContent(link.toXML(LINK_ELEMENT_NAME));
        }
        for (URN output : outputs) {
            root.addContent(output.toXML(OUTPUT_ELEMENT_NAME));
        }
        if (options != null) {
            root.addContent(((Element) options.clone()).setName(OPTIONS_ELEMENT_NAME));
        }
        for (Element interval : intervals) {
            root.addContent((Element) interval.clone());
        }
        if (finishedAddingOutputs) {
            root.addContent(new Element(FINISHED_ELEMENT_NAME).setText("true"));
        }
        return root;
    }

    @Override
    public synchronized void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        operationId = element.getChildText(OPERATION_ELEMENT_NAME);
        if (operationId == null) {
            throw new XMLSerializationException("An operation record needs the operation's id");
        }
        additionalInformation = element.getChildText(ADDITIONAL_INFORMATION_ELEMENT_NAME);
        readUrns(element, PARENT_ELEMENT_NAME, parents);
        readUrns(element, LINK_ELEMENT_NAME, links);
        readUrns(element, OUTPUT_ELEMENT_NAME, outputs);
        Element optionsElement = element.getChild(OPTIONS_ELEMENT_NAME);
        options = optionsElement != null ? (Element) optionsElement.clone() : null;
        intervals.clear();
        for (Object child : element.getChildren(INTERVALS_ELEMENT_NAME)) {
            intervals.add((Element) ((Element) child).clone());
        }
        finishedAddingOutputs = Boolean.parseBoolean(element.getChildText(FINISHED_ELEMENT_NAME));
    }

    private static void readUrns(Element element, String childName, List<URN> urns) throws XMLSerializationException {
        urns.clear();
        for (Object child : element.getChildren(childName)) {
            try {
                urns.add(URN.fromXML((Element) child));
            } catch (MalformedURNException e) {
                throw new XMLSerializationException("Bad " + childName + " URN in operation record: " + e.getMessage(), e);
            }
        }
    }
}
