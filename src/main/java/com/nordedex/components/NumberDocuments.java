package com.nordedex.components;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;
import java.util.regex.Pattern;

/**
 * Text documents for fields that take only numbers. They refuse any edit that leaves something other than a
 * number or the start of one (such as "-" or "-."), so the caller must still treat those partial values.
 */
public final class NumberDocuments {

    private static final Pattern INTEGER = Pattern.compile("-?\\d*");
    private static final Pattern DECIMAL = Pattern.compile("-?\\d*\\.?\\d*");

    private NumberDocuments() {
    }

    /**
     * @return a document that takes a whole number, optionally negative
     */
    public static Document createIntegerDocument() {
        return new PatternDocument(INTEGER);
    }

    /**
     * @return a document that takes a number with an optional decimal point, optionally negative
     */
    public static Document createDecimalDocument() {
        return new PatternDocument(DECIMAL);
    }

    /**
     * A document whose whole text must always match a pattern.
     */
    private static final class PatternDocument extends PlainDocument {
        private final Pattern pattern;

        private PatternDocument(Pattern pattern) {
            this.pattern = pattern;
        }

        @Override
        public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
            if (text == null) {
                return;
            }
            String current = getText(0, getLength());
            String result = current.substring(0, offset) + text + current.substring(offset);
            if (pattern.matcher(result).matches()) {
                super.insertString(offset, text, attributes);
            }
        }

        @Override
        public void remove(int offset, int length) throws BadLocationException {
            String current = getText(0, getLength());
            String result = current.substring(0, offset) + current.substring(offset + length);
            if (pattern.matcher(result).matches()) {
                super.remove(offset, length);
            }
        }
    }
}
