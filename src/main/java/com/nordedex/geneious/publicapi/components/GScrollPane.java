package com.nordedex.geneious.publicapi.components;

import javax.swing.JScrollPane;
import java.awt.Component;

/**
 * The program's scroll pane: a {@link JScrollPane} that scrolls by a line of text per wheel notch.
 */
public class GScrollPane extends JScrollPane {

    public GScrollPane(Component view) {
        super(view);
        int unit = view.getFont() != null ? view.getFont().getSize() : 16;
        getVerticalScrollBar().setUnitIncrement(unit);
        getHorizontalScrollBar().setUnitIncrement(unit);
    }
}
