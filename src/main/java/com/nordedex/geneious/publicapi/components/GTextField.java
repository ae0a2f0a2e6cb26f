package com.nordedex.geneious.publicapi.components;

import javax.swing.JTextField;

/**
 * The program's text field: a {@link JTextField}.
 */
public class GTextField extends JTextField {

    public GTextField() {
        super();
    }

    public GTextField(int columns) {
        super(columns);
    }

    public GTextField(String text, int columns) {
        super(text, columns);
    }
}
