package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * Residues held compactly, one byte each. Two SequenceCharSequences are equal if they hold the same residues.
 */
public abstract class SequenceCharSequence implements CharSequence {

    /**
     * @param sequence residues (characters below 256)
     * @return the residues as a SequenceCharSequence; sequence itself if it already is one
     */
    public static SequenceCharSequence valueOf(CharSequence sequence) {
        if (sequence instanceof SequenceCharSequence) {
            return (SequenceCharSequence) sequence;
        }
        byte[] bytes = new byte[sequence.length()];
        for (int i = 0; i < bytes.length; i++) {
            char c = sequence.charAt(i);
            if (c > 255) {
                throw new IllegalArgumentException("Not a residue: '" + c + "' at " + i);
            }
            bytes[i] = (byte) c;
        }
        return new ByteBackedCharSequence(bytes);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SequenceCharSequence)) {
            return false;
        }
        SequenceCharSequence other = (SequenceCharSequence) o;
        if (other.length() != length()) {
            return false;
        }
        for (int i = 0; i < length(); i++) {
            if (charAt(i) != other.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (int i = 0; i < length(); i++) {
            hash = 31 * hash + charAt(i);
        }
        return hash;
    }

    @Override
    public String toString() {
        return new StringBuilder(length()).append(this).toString();
    }
}
