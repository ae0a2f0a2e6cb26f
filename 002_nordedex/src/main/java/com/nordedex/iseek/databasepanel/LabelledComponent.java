/*
 * Holder pairing a Swing component with a text label and an extra component, all set once in the
 * constructor.
 */
package com.nordedex.iseek.databasepanel;

import javax.swing.JComponent;

/**
 * A holder containing a JComponent and a string description.
 */
public class LabelledComponent<T extends JComponent> {

    private final T component;
    private final String label;
    private final JComponent extraComponent;

    public LabelledComponent(T component, String label, JComponent extraComponent) {
        this.component = component;
        this.label = label;
        this.extraComponent = extraComponent;
    }

    public T getComponent() {
        return component;
    }

    public String getLabel() {
        return label;
    }

    public JComponent getExtraComponent() {
        return extraComponent;
    }
}
