package com.nordedex.geneious.publicapi.utilities;

/**
 * Helpers for CharSequences (e.g. sequence residues) that avoid copying them into Strings.
 */
public final class CharSequenceUtilities {

    private CharSequenceUtilities() {
    }

    /**
     * @return true if the character occurs in the sequence
     */
    public static boolean contains(CharSequence sequence, char c) {
        for (int i = 0; i < sequence.length(); i++) {
            if (sequence.charAt(i) == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if both hold the same characters (or both are null)
     */
    public static boolean equals(CharSequence a, CharSequence b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.length() != b.length()) {
            return false;
        }
        for (int i = 0; i < a.length(); i++) {
            if (a.charAt(i) != b.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the characters in upper case
     */
    public static CharSequence asUpperCase(CharSequence sequence) {
        StringBuilder builder = new StringBuilder(sequence.length());
        for (int i = 0; i < sequence.length(); i++) {
            builder.append(Character.toUpperCase(sequence.charAt(i)));
        }
        return builder.toString();
    }

    /**
     * @return a sequence that is the given one repeated count times, without storing the copies
     */
    public static CharSequence repeatedCharSequence(CharSequence sequence, int count) {
        return new RepeatedCharSequence(sequence, count);
    }

    /**
     * @return the characters of the sequence as a String
     */
    public static String toString(CharSequence sequence) {
        StringBuilder builder = new StringBuilder(sequence.length());
        builder.append(sequence);
        return builder.toString();
    }

    private static class RepeatedCharSequence implements CharSequence {
        private final CharSequence sequence;
        private final int count;

        RepeatedCharSequence(CharSequence sequence, int count) {
            if (count < 0) {
                throw new IllegalArgumentException("count must not be negative: " + count);
            }
            this.sequence = sequence;
            this.count = count;
        }

        @Override
        public int length() {
            return sequence.length() * count;
        }

        @Override
        public char charAt(int index) {
            if (index < 0 || index >= length()) {
                throw new IndexOutOfBoundsException("index " + index + " of " + length());
            }
            return sequence.charAt(index % sequence.length());
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            StringBuilder builder = new StringBuilder(end - start);
            for (int i = start; i < end; i++) {
                builder.append(charAt(i));
            }
            return builder;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder(length());
            for (int i = 0; i < count; i++) {
                builder.append(sequence);
            }
            return builder.toString();
        }
    }
}
