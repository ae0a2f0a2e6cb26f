package com.nordedex.geneious.publicapi.documents;

/**
 * The URN of a document together with the revision of the document it refers to.
 */
public final class UrnWithRevisionNumber {
    private final URN urn;
    private final int revisionNumber;

    public UrnWithRevisionNumber(URN urn, int revisionNumber) {
        this.urn = urn;
        this.revisionNumber = revisionNumber;
    }

    public URN getURN() {
        return urn;
    }

    public int getRevisionNumber() {
        return revisionNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UrnWithRevisionNumber)) {
            return false;
        }
        UrnWithRevisionNumber other = (UrnWithRevisionNumber) o;
        return revisionNumber == other.revisionNumber && urn.equals(other.urn);
    }

    @Override
    public int hashCode() {
        return 31 * urn.hashCode() + revisionNumber;
    }

    @Override
    public String toString() {
        return urn + "#" + revisionNumber;
    }
}
