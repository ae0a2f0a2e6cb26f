package com.nordedex.geneious.publicapi.components;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * The program's button: a transparent {@link JButton}.
 */
public class GButton extends JButton {

    public GButton() {
        super();
        setOpaque(false);
    }

    public GButton(String text) {
        super(text);
        setOpaque(false);
    }

    public GButton(Icon icon) {
        super(icon);
        setOpaque(false);
    }

    public GButton(String text, Icon icon) {
        super(text, icon);
        setOpaque(false);
    }

    public GButton(Action action) {
        super(action);
        setOpaque(false);
    }
}
