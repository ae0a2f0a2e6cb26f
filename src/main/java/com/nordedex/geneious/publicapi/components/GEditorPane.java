package com.nordedex.geneious.publicapi.components;

import javax.swing.JEditorPane;

/**
 * The program's editor pane: a {@link JEditorPane} whose html is drawn in the look and feel's font and colours.
 */
public class GEditorPane extends JEditorPane {

    public GEditorPane() {
        super();
        putClientProperty(HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
    }

    public GEditorPane(String contentType, String text) {
        super(contentType, text);
        putClientProperty(HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
    }
}
