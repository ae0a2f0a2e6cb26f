package com.nordedex.components;

import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.text.JTextComponent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Where the user enters the value (or the two values of a range) that a search term compares a field with. The
 * kind of input (text, a number, a date, a choice from a list, or a range of numbers or dates) is chosen with one of
 * the type constants.
 */
public class SearchInputComponent extends GPanel {

    /** A single date. */
    public static final int DATE = 1;
    /** Text for a field of any other type, converted by the caller. */
    public static final int OTHER = 2;
    /** A range of dates. */
    public static final int DATE_RANGE = 3;
    /** A single whole number, returned as text. */
    public static final int INTEGER = 6;
    /** A single number, returned as text. */
    public static final int NUMBER = 7;
    /** One of a list of values. */
    public static final int ENUMERATION = 9;
    /** Text, with the search history offered. */
    public static final int TEXT = 13;
    /** A range of whole numbers. */
    public static final int INTEGER_RANGE = 14;
    /** A range of numbers. */
    public static final int NUMBER_RANGE = 15;

    private static final String SEARCH_HISTORY = "searchHistory";

    private int type;
    private JComponent selectedComponent;
    private final List<JComponent> inputs = new ArrayList<>();
    private final List<KeyListener> keyListeners = new ArrayList<>();

    /**
     * @param type the kind of input shown at first (one of the type constants)
     */
    public SearchInputComponent(int type) {
        super(new BorderLayout());
        setSelectedComponent(type, null);
    }

    /**
     * Switches to another kind of input; the value entered so far is dropped.
     *
     * @param type   one of the type constants
     * @param values the values to choose from, for {@link #ENUMERATION}; otherwise ignored (may be null)
     */
    public void setSelectedComponent(int type, String[] values) {
        this.type = type;
        inputs.clear();
        switch (type) {
            case DATE:
                selectedComponent = addInput(createDateInput());
                break;
            case DATE_RANGE:
                selectedComponent = createRange(createDateInput(), createDateInput());
                break;
            case INTEGER:
            case NUMBER:
            case OTHER:
                selectedComponent = addInput(new GTextField(10));
                break;
            case INTEGER_RANGE:
            case NUMBER_RANGE:
                selectedComponent = createRange(new GTextField(6), new GTextField(6));
                break;
            case ENUMERATION:
                selectedComponent = addInput(new JComboBox<>(values == null ? new String[0] : values));
                break;
            case TEXT:
                selectedComponent = addInput(new HistorySearchField(SEARCH_HISTORY, ""));
                break;
            default:
                throw new IllegalArgumentException("Unknown search input type " + type);
        }
        for (JComponent input : inputs) {
            for (KeyListener listener : keyListeners) {
                addKeyListenerTo(input, listener);
            }
        }
        removeAll();
        add(selectedComponent, BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    /**
     * @return the component that currently takes the input
     */
    public JComponent getSelectedComponent() {
        return selectedComponent;
    }

    /**
     * @return what was entered: text for text and single numbers (the caller converts it), a Date for a date, the
     * chosen value for a list, and for a range an array of its two ends (Integer, Long, Double or Date; null where an
     * end was left empty)
     * @throws IllegalArgumentException if an end of a number range is not a number
     */
    public Object getValue() throws IllegalArgumentException {
        switch (type) {
            case DATE:
                return dateOf(inputs.get(0));
            case DATE_RANGE:
                return new Object[]{dateOf(inputs.get(0)), dateOf(inputs.get(1))};
            case INTEGER_RANGE:
                return new Object[]{parseInteger(textOf(inputs.get(0))), parseInteger(textOf(inputs.get(1)))};
            case NUMBER_RANGE:
                return new Object[]{parseNumber(textOf(inputs.get(0))), parseNumber(textOf(inputs.get(1)))};
            case ENUMERATION:
                return ((JComboBox<?>) inputs.get(0)).getSelectedItem();
            default:
                return textOf(inputs.get(0));
        }
    }

    /**
     * Shows values in the input: the first value, or for a range the first two.
     */
    public void setValue(Object[] values) {
        if (values == null) {
            return;
        }
        for (int i = 0; i < inputs.size() && i < values.length; i++) {
            JComponent input = inputs.get(i);
            Object value = values[i];
            if (input instanceof JSpinner) {
                if (value instanceof Date) {
                    ((JSpinner) input).setValue(value);
                }
            } else if (input instanceof JComboBox) {
                ((JComboBox<?>) input).setSelectedItem(value == null ? null : value.toString());
            } else if (input instanceof JTextComponent) {
                ((JTextComponent) input).setText(value == null ? "" : value.toString());
            }
        }
    }

    /**
     * Adds the listener to every input component, now and after the kind of input changes.
     */
    @Override
    public void addKeyListener(KeyListener listener) {
        if (listener == null) {
            return;
        }
        keyListeners.add(listener);
        for (JComponent input : inputs) {
            addKeyListenerTo(input, listener);
        }
    }

    private static void addKeyListenerTo(Component component, KeyListener listener) {
        component.addKeyListener(listener);
        if (component instanceof JSpinner) {
            JComponent editor = ((JSpinner) component).getEditor();
            if (editor instanceof JSpinner.DefaultEditor) {
                ((JSpinner.DefaultEditor) editor).getTextField().addKeyListener(listener);
            }
        } else if (component instanceof JComboBox && ((JComboBox<?>) component).isEditable()) {
            ((JComboBox<?>) component).getEditor().getEditorComponent().addKeyListener(listener);
        }
    }

    private JComponent addInput(JComponent input) {
        inputs.add(input);
        return input;
    }

    private JComponent createRange(JComponent from, JComponent to) {
        addInput(from);
        addInput(to);
        int gap = LookAndFeelUtilities.getStandardGap();
        GPanel range = new GPanel(new BorderLayout(gap, 0));
        GPanel ends = new GPanel(new GridLayout(1, 2, gap * 3, 0));
        GPanel first = new GPanel(new BorderLayout());
        first.add(from, BorderLayout.CENTER);
        GPanel second = new GPanel(new BorderLayout(gap, 0));
        second.add(new GLabel("and"), BorderLayout.WEST);
        second.add(to, BorderLayout.CENTER);
        ends.add(first);
        ends.add(second);
        range.add(ends, BorderLayout.CENTER);
        return range;
    }

    private static JSpinner createDateInput() {
        JSpinner spinner = new JSpinner(new SpinnerDateModel(new Date(), null, null, Calendar.DAY_OF_MONTH));
        spinner.setEditor(new JSpinner.DateEditor(spinner, "yyyy-MM-dd"));
        return spinner;
    }

    private static Date dateOf(JComponent input) {
        return (Date) ((JSpinner) input).getValue();
    }

    private static String textOf(Container input) {
        return ((JTextComponent) input).getText().trim();
    }

    private static Number parseInteger(String text) {
        if (text.isEmpty()) {
            return null;
        }
        try {
            long value = Long.parseLong(text);
            if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
                return (int) value;
            }
            return value;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("\"" + text + "\" is not a whole number", e);
        }
    }

    private static Double parseNumber(String text) {
        if (text.isEmpty()) {
            return null;
        }
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("\"" + text + "\" is not a number", e);
        }
    }
}
