package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import jebl.util.ProgressListener;

import org.jdom.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A named set of annotations on a sequence, kept apart from its other annotations (e.g. the variants called
 * against one reference).
 */
public class SequenceTrack {
    static final String ELEMENT_NAME = "track";
    private static final String NAME_ATTRIBUTE = "name";
    private static final String ANNOTATION_ELEMENT_NAME = "annotation";

    private String name;
    private final List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

    /**
     * @param name        the track's name
     * @param annotations its annotations
     */
    public SequenceTrack(String name, List<SequenceAnnotation> annotations) {
        this.name = name;
        this.annotations.addAll(annotations);
    }

    /**
     * @param document a sequence
     * @return its track manager for reading, or null if it has no tracks or can't have tracks
     */
    public static Manager getTrackManager(SequenceDocument document) {
        return getTrackManager(document, true);
    }

    /**
     * @param document a sequence
     * @param readOnly true if the tracks are only going to be read: then null is returned if the sequence has none
     * @return its track manager, or null if it can't have tracks (or has none and readOnly is true)
     */
    public static Manager getTrackManager(SequenceDocument document, boolean readOnly) {
        return document instanceof Manager.Provider ? ((Manager.Provider) document).getTrackManager(readOnly) : null;
    }

    /**
     * @param alignment an alignment
     * @return the track manager of its consensus for reading, or null if it has no tracks or can't have tracks
     */
    public static Manager getTrackManager(SequenceAlignmentDocument alignment) {
        return alignment instanceof Manager.Provider ? ((Manager.Provider) alignment).getTrackManager(true) : null;
    }

    /**
     * @param document  the stored alignment
     * @param alignment its content, which has a reference sequence
     * @return a suffix for the name of a track computed against the alignment's reference sequence, naming the
     * alignment and its reference
     */
    public static String getSuggestedTrackNameSuffixForAlignmentWithReferenceSequence(AnnotatedPluginDocument document, SequenceAlignmentDocument alignment) {
        int referenceIndex = alignment.getContigReferenceSequenceIndex();
        if (referenceIndex < 0) {
            return " (" + document.getName() + ")";
        }
        return " (" + document.getName() + " vs " + alignment.getSequence(referenceIndex).getName() + ")";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @param progressListener reports progress of reading the annotations
     * @return a copy of the annotations
     */
    public List<SequenceAnnotation> getSequenceAnnotations(ProgressListener progressListener) {
        synchronized (annotations) {
            return new ArrayList<SequenceAnnotation>(annotations);
        }
    }

    public int getSequenceAnnotationCount() {
        synchronized (annotations) {
            return annotations.size();
        }
    }

    /**
     * Replaces the annotations.
     */
    public void setAnnotations(List<SequenceAnnotation> newAnnotations) {
        synchronized (annotations) {
            annotations.clear();
            annotations.addAll(newAnnotations);
        }
    }

    /**
     * @return a track with the same name and annotations
     */
    public SequenceTrack createCopy() {
        return new SequenceTrack(name, getSequenceAnnotations(ProgressListener.EMPTY));
    }

    /**
     * @return a track with the same name and no annotations
     */
    public SequenceTrack createCopyWithoutAnnotations() {
        return new SequenceTrack(name, Collections.<SequenceAnnotation>emptyList());
    }

    Element toXML() {
        Element element = new Element(ELEMENT_NAME);
        element.setAttribute(NAME_ATTRIBUTE, name);
        for (SequenceAnnotation annotation : getSequenceAnnotations(ProgressListener.EMPTY)) {
            element.addContent(annotation.toXML().setName(ANNOTATION_ELEMENT_NAME));
        }
        return element;
    }

    static SequenceTrack fromXML(Element element) throws XMLSerializationException {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        for (Object child : element.getChildren(ANNOTATION_ELEMENT_NAME)) {
            SequenceAnnotation annotation = new SequenceAnnotation();
            annotation.fromXML((Element) child);
            annotations.add(annotation);
        }
        return new SequenceTrack(element.getAttributeValue(NAME_ATTRIBUTE, ""), annotations);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The tracks of one sequence.
     */
    public static class Manager {
        public static final String ELEMENT_NAME = "tracks";
        private final List<SequenceTrack> tracks = new ArrayList<SequenceTrack>();

        /**
         * A sequence (or alignment) that can have tracks.
         */
        public interface Provider {
            /**
             * @param readOnly true if the tracks are only going to be read: then null is returned if there are none
             * @return the track manager, or null if readOnly and there are no tracks
             */
            Manager getTrackManager(boolean readOnly);
        }

        /**
         * @param existingNames names already used
         * @param name          a wanted name
         * @return name if it isn't used yet, else name followed by the lowest number " (2)", " (3)"... not used yet
         */
        public static String getUniqueTrackName(Set<String> existingNames, String name) {
            if (!existingNames.contains(name)) {
                return name;
            }
            for (int i = 2; ; i++) {
                String candidate = name + " (" + i + ")";
                if (!existingNames.contains(candidate)) {
                    return candidate;
                }
            }
        }

        /**
         * @return the tracks, in the order they were added
         */
        public List<SequenceTrack> getTracks() {
            synchronized (tracks) {
                return Collections.unmodifiableList(new ArrayList<SequenceTrack>(tracks));
            }
        }

        public void addTrack(SequenceTrack track) {
            synchronized (tracks) {
                tracks.add(track);
            }
        }

        public void removeTrack(SequenceTrack track) {
            synchronized (tracks) {
                tracks.remove(track);
            }
        }

        /**
         * @return true if there are no tracks
         */
        public boolean isEmpty() {
            synchronized (tracks) {
                return tracks.isEmpty();
            }
        }

        /**
         * @return the tracks as XML, read back by {@link #fromXML(Element)}
         */
        public Element toXML() {
            Element element = new Element(ELEMENT_NAME);
            for (SequenceTrack track : getTracks()) {
                element.addContent(track.toXML());
            }
            return element;
        }

        /**
         * @param element XML written by {@link #toXML()}
         * @return the tracks
         * @throws XMLSerializationException if the XML can't be read
         */
        public static Manager fromXML(Element element) throws XMLSerializationException {
            Manager manager = new Manager();
            for (Object child : element.getChildren(SequenceTrack.ELEMENT_NAME)) {
                manager.addTrack(SequenceTrack.fromXML((Element) child));
            }
            return manager;
        }
    }
}
