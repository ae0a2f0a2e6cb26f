package com.nordedex.geneious.publicapi.documents.sequence;

import org.jdom.Element;

/**
 * A range of residues covered by an annotation, with its direction. Indices start at 1 and both ends are included.
 */
public final class SequenceAnnotationInterval {
    static final String ELEMENT_NAME = "interval";
    private static final String MINIMUM_ATTRIBUTE = "minimumIndex";
    private static final String MAXIMUM_ATTRIBUTE = "maximumIndex";
    private static final String DIRECTION_ATTRIBUTE = "direction";
    private static final String TRUNCATED_LEFT_ATTRIBUTE = "truncatedMin";
    private static final String TRUNCATED_RIGHT_ATTRIBUTE = "truncatedMax";

    /**
     * Which strand the annotated feature is on.
     */
    public enum Direction {
        leftToRight, rightToLeft, none
    }

    private final int minimumIndex;
    private final int maximumIndex;
    private final Direction direction;
    private final boolean truncatedLeft;
    private final boolean truncatedRight;

    /**
     * A left to right interval.
     */
    public SequenceAnnotationInterval(int from, int to) {
        this(from, to, Direction.leftToRight);
    }

    public SequenceAnnotationInterval(int from, int to, Direction direction) {
        this(from, to, direction, false, false);
    }

    /**
     * @param from           one end, starting at 1
     * @param to             the other end, included
     * @param direction      the strand
     * @param truncatedLeft  true if the feature extends beyond the lower end of the interval
     * @param truncatedRight true if the feature extends beyond the upper end of the interval
     */
    public SequenceAnnotationInterval(int from, int to, Direction direction, boolean truncatedLeft, boolean truncatedRight) {
        this.minimumIndex = Math.min(from, to);
        this.maximumIndex = Math.max(from, to);
        if (minimumIndex < 1) {
            throw new IllegalArgumentException("Interval indices start at 1: " + from + "-" + to);
        }
        this.direction = direction;
        this.truncatedLeft = truncatedLeft;
        this.truncatedRight = truncatedRight;
    }

    static SequenceAnnotationInterval fromXML(Element element) {
        return new SequenceAnnotationInterval(
                Integer.parseInt(element.getAttributeValue(MINIMUM_ATTRIBUTE)),
                Integer.parseInt(element.getAttributeValue(MAXIMUM_ATTRIBUTE)),
                Direction.valueOf(element.getAttributeValue(DIRECTION_ATTRIBUTE, Direction.leftToRight.name())),
                Boolean.parseBoolean(element.getAttributeValue(TRUNCATED_LEFT_ATTRIBUTE)),
                Boolean.parseBoolean(element.getAttributeValue(TRUNCATED_RIGHT_ATTRIBUTE)));
    }

    Element toXML() {
        Element element = new Element(ELEMENT_NAME);
        element.setAttribute(MINIMUM_ATTRIBUTE, Integer.toString(minimumIndex));
        element.setAttribute(MAXIMUM_ATTRIBUTE, Integer.toString(maximumIndex));
        element.setAttribute(DIRECTION_ATTRIBUTE, direction.name());
        if (truncatedLeft) {
            element.setAttribute(TRUNCATED_LEFT_ATTRIBUTE, "true");
        }
        if (truncatedRight) {
            element.setAttribute(TRUNCATED_RIGHT_ATTRIBUTE, "true");
        }
        return element;
    }

    public int getMinimumIndex() {
        return minimumIndex;
    }

    public int getMaximumIndex() {
        return maximumIndex;
    }

    public Direction getDirection() {
        return direction;
    }

    public boolean isTruncatedLeft() {
        return truncatedLeft;
    }

    public boolean isTruncatedRight() {
        return truncatedRight;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SequenceAnnotationInterval)) {
            return false;
        }
        SequenceAnnotationInterval other = (SequenceAnnotationInterval) o;
        return minimumIndex == other.minimumIndex && maximumIndex == other.maximumIndex && direction == other.direction
                && truncatedLeft == other.truncatedLeft && truncatedRight == other.truncatedRight;
    }

    @Override
    public int hashCode() {
        return (minimumIndex * 31 + maximumIndex) * 31 + direction.hashCode();
    }

    @Override
    public String toString() {
        return direction == Direction.rightToLeft ? maximumIndex + "-" + minimumIndex : minimumIndex + "-" + maximumIndex;
    }
}
