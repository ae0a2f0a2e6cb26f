// Stand-in for org.virion.jam.components.WholeNumberField from JAM, the Swing application framework
// (not served by Maven Central or Debian under this package). Written from this program's callers only.
package org.virion.jam.components;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A text field that takes only digits and whose value is a whole number within a range.
 */
public class WholeNumberField extends JTextField {
    private final int min;
    private final int max;

    /**
     * @param min the smallest value; also the value while the field is empty
     * @param max the largest value
     */
    public WholeNumberField(int min, int max) {
        this.min = min;
        this.max = max;
        ((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int offset, String text, AttributeSet attributes) throws BadLocationException {
                super.insertString(fb, offset, digitsOf(text), attributes);
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attributes) throws BadLocationException {
                super.replace(fb, offset, length, text == null ? null : digitsOf(text), attributes);
            }
        });
    }

    private static String digitsOf(String text) {
        StringBuilder digits = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        return digits.toString();
    }

    /**
     * Shows the value, brought within the range.
     */
    public void setValue(int value) {
        setText(Math.max(min, Math.min(max, value)));
    }

    /**
     * Shows the number as it is.
     */
    public void setText(int value) {
        setText(Integer.toString(value));
    }

    /**
     * @return the number shown, brought within the range (the minimum if the field is empty)
     */
    public int getValue() {
        String text = getText();
        if (text.isEmpty()) {
            return min;
        }
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(text)));
        } catch (NumberFormatException tooLong) {
            return max;
        }
    }
}
