package com.nordedex.geneious.publicapi.components;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * The program's menu item: a {@link JMenuItem}.
 */
public class GMenuItem extends JMenuItem {

    public GMenuItem(String text) {
        super(text);
    }

    public GMenuItem(Action action) {
        super(action);
    }
}
