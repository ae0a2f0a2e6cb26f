package com.nordedex.geneious.publicapi.components;

import javax.swing.JTextArea;

/**
 * The program's text area: a {@link JTextArea}.
 */
public class GTextArea extends JTextArea {

    public GTextArea() {
        super();
    }

    public GTextArea(String text) {
        super(text);
    }
}
