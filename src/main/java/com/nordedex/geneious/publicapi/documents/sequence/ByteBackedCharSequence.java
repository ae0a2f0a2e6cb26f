package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * Residues held in a byte array, one byte each.
 */
public class ByteBackedCharSequence extends SequenceCharSequence {
    private final byte[] bytes;
    private final int start;
    private final int end;

    /**
     * @param bytes the residues; the array is used, not copied, and must not be changed afterwards
     */
    public ByteBackedCharSequence(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    private ByteBackedCharSequence(byte[] bytes, int start, int end) {
        this.bytes = bytes;
        this.start = start;
        this.end = end;
    }

    @Override
    public int length() {
        return end - start;
    }

    @Override
    public char charAt(int index) {
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("index " + index + ", length " + length());
        }
        return (char) (bytes[start + index] & 0xff);
    }

    @Override
    public CharSequence subSequence(int from, int to) {
        if (from < 0 || to > length() || from > to) {
            throw new IndexOutOfBoundsException("subSequence(" + from + ", " + to + ") of length " + length());
        }
        return new ByteBackedCharSequence(bytes, start + from, start + to);
    }
}
