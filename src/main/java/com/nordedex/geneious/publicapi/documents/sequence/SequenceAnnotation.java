package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import org.jdom.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A feature on a sequence: a name, a type (e.g. "CDS", "primer_bind"), the intervals it covers and qualifiers
 * (name/value pairs).
 */
public class SequenceAnnotation implements XMLSerializable {
    private static final String NAME_ELEMENT_NAME = "name";
    private static final String TYPE_ELEMENT_NAME = "type";
    private static final String QUALIFIER_ELEMENT_NAME = "qualifier";
    private static final String QUALIFIER_NAME_ATTRIBUTE = "name";

    private String name;
    private String type;
    private final List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
    private final Map<String, String> qualifiers = new LinkedHashMap<String, String>();

    /**
     * Creates an annotation to be read by {@link #fromXML(Element)}.
     */
    public SequenceAnnotation() {
        this("", "");
    }

    public SequenceAnnotation(String name, String type) {
        this.name = name;
        this.type = type;
    }

    /**
     * @param name      the annotation's name
     * @param type      the annotation's type
     * @param intervals the intervals it covers
     */
    private SequenceAnnotation(String name, String type, List<SequenceAnnotationInterval> intervals) {
        this(name, type);
        this.intervals.addAll(intervals);
    }

    /**
     * @return a copy with the same name, type, qualifiers and intervals
     */
    public SequenceAnnotation copy() {
        SequenceAnnotation copy = new SequenceAnnotation(name, type, intervals);
        copy.qualifiers.putAll(qualifiers);
        return copy;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void addInterval(SequenceAnnotationInterval interval) {
        intervals.add(interval);
    }

    public List<SequenceAnnotationInterval> getIntervals() {
        return Collections.unmodifiableList(intervals);
    }

    /**
     * Replaces the intervals.
     */
    public void setIntervals(List<SequenceAnnotationInterval> newIntervals) {
        intervals.clear();
        intervals.addAll(newIntervals);
    }

    /**
     * Adds a qualifier, replacing any qualifier with the same name.
     */
    public void addQualifier(String qualifierName, String value) {
        qualifiers.put(qualifierName, value);
    }

    /**
     * @return the qualifiers, by name, in the order they were added
     */
    public Map<String, String> getQualifiers() {
        return Collections.unmodifiableMap(qualifiers);
    }

    @Override
    public Element toXML() {
        Element root = new Element(ROOT_ELEMENT_NAME);
        root.addContent(new Element(NAME_ELEMENT_NAME).setText(name));
        root.addContent(new Element(TYPE_ELEMENT_NAME).setText(type));
        for (SequenceAnnotationInterval interval : intervals) {
            root.addContent(interval.toXML());
        }
        for (Map.Entry<String, String> qualifier : qualifiers.entrySet()) {
            Element qualifierElement = new Element(QUALIFIER_ELEMENT_NAME).setText(qualifier.getValue());
            qualifierElement.setAttribute(QUALIFIER_NAME_ATTRIBUTE, qualifier.getKey());
            root.addContent(qualifierElement);
        }
        return root;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        name = element.getChildText(NAME_ELEMENT_NAME);
        type = element.getChildText(TYPE_ELEMENT_NAME);
        if (name == null || type == null) {
            throw new XMLSerializationException("An annotation needs a name and a type");
        }
        intervals.clear();
        try {
            for (Object child : element.getChildren(SequenceAnnotationInterval.ELEMENT_NAME)) {
                intervals.add(SequenceAnnotationInterval.fromXML((Element) child));
            }
        } catch (IllegalArgumentException e) {
            throw new XMLSerializationException("Bad interval in annotation " + name + ": " + e.getMessage(), e);
        }
        qualifiers.clear();
        for (Object child : element.getChildren(QUALIFIER_ELEMENT_NAME)) {
            Element qualifierElement = (Element) child;
            qualifiers.put(qualifierElement.getAttributeValue(QUALIFIER_NAME_ATTRIBUTE), qualifierElement.getText());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SequenceAnnotation)) {
            return false;
        }
        SequenceAnnotation other = (SequenceAnnotation) o;
        return name.equals(other.name) && type.equals(other.type) && intervals.equals(other.intervals) && qualifiers.equals(other.qualifiers);
    }

    @Override
    public int hashCode() {
        return (name.hashCode() * 31 + type.hashCode()) * 31 + intervals.hashCode();
    }

    @Override
    public String toString() {
        return name + " (" + type + ") " + intervals;
    }
}
