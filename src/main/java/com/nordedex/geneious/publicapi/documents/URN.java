package com.nordedex.geneious.publicapi.documents;

import org.jdom.Element;

/**
 * The unique, permanent name of a document, written <code>urn:&lt;namespace&gt;:&lt;name in namespace&gt;</code>.
 * The prefix and namespace are case insensitive, the name within the namespace is not. A URN round-trips
 * through its string: <code>new URN(urn.toString()).equals(urn)</code>.
 */
public final class URN {
    private static final String PREFIX = "urn:";
    private static final int MAX_NAMESPACE_LENGTH = 32;

    private final String namespace;
    private final String specificString;

    /**
     * @param urn the string form of a URN, as returned by {@link #toString()}
     * @throws MalformedURNException if urn is not of the form urn:&lt;namespace&gt;:&lt;name in namespace&gt;
     */
    public URN(String urn) throws MalformedURNException {
        if (urn == null) {
            throw new MalformedURNException("URN is null");
        }
        String trimmed = urn.trim();
        if (!trimmed.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) {
            throw new MalformedURNException("URN must start with \"" + PREFIX + "\": " + urn);
        }
        int separator = trimmed.indexOf(':', PREFIX.length());
        if (separator < 0) {
            throw new MalformedURNException("URN has no namespace: " + urn);
        }
        String namespace = trimmed.substring(PREFIX.length(), separator);
        if (namespace.isEmpty() || namespace.length() > MAX_NAMESPACE_LENGTH || namespace.startsWith("-")) {
            throw new MalformedURNException("URN has an invalid namespace \"" + namespace + "\": " + urn);
        }
        for (int i = 0; i < namespace.length(); i++) {
            char c = namespace.charAt(i);
            if (!(c < 128 && (Character.isLetterOrDigit(c) || c == '-'))) {
                throw new MalformedURNException("URN namespace may contain only letters, digits and '-': " + urn);
            }
        }
        String specificString = trimmed.substring(separator + 1);
        if (specificString.isEmpty()) {
            throw new MalformedURNException("URN has nothing after its namespace: " + urn);
        }
        for (int i = 0; i < specificString.length(); i++) {
            if (Character.isWhitespace(specificString.charAt(i))) {
                throw new MalformedURNException("URN may not contain white space: " + urn);
            }
        }
        this.namespace = namespace.toLowerCase();
        this.specificString = specificString;
    }

    /**
     * Reads a URN written by {@link #toXML(String)}.
     *
     * @param element an element whose text is a URN
     * @return the URN
     * @throws MalformedURNException if the element's text is not a URN
     */
    public static URN fromXML(Element element) throws MalformedURNException {
        return new URN(element.getTextTrim());
    }

    /**
     * @param elementName the name of the element to create
     * @return an element with the given name whose text is this URN
     */
    public Element toXML(String elementName) {
        return new Element(elementName).setText(toString());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof URN)) {
            return false;
        }
        URN other = (URN) o;
        return namespace.equals(other.namespace) && specificString.equals(other.specificString);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + specificString.hashCode();
    }

    @Override
    public String toString() {
        return PREFIX + namespace + ":" + specificString;
    }
}
