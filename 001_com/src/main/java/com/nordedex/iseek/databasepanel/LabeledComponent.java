package com.nordedex.iseek.databasepanel;

import javax.swing.JComponent;

/**
 * Simple bean/record that pairs up a component for user input (T) with a piece of text (label) and an optional
 * auxiliary component (auxComponent)
 *
 */
public class LabeledComponent<T extends JComponent> {
    private final T component;
    private final String label;
    private final JComponent auxComponent;

    public LabeledComponent(T component, String label, JComponent auxComponent) {
        this.component = component;
        this.label = label;
        this.auxComponent = auxComponent;
    }

    public T getComponent() {
        return component;
    }

    public String getLabel() {
        return label;
    }

    public JComponent getAuxComponent() {
        return auxComponent;
    }
}
