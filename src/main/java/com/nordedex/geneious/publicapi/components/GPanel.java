package com.nordedex.geneious.publicapi.components;

import javax.swing.JPanel;
import java.awt.FlowLayout;
import java.awt.LayoutManager;

/**
 * The program's panel: a {@link JPanel} that is transparent by default so that it takes the background of
 * whatever it is placed in.
 */
public class GPanel extends JPanel {

    public GPanel() {
        this(new FlowLayout());
    }

    public GPanel(LayoutManager layout) {
        super(layout);
        setOpaque(false);
    }
}
