package com.nordedex.components;

import javax.swing.Action;

/**
 * A small square button showing a plus sign, for adding an item (a row, a value) to a list.
 */
public class AddButton extends SignButton {

    /**
     * Passing true gives the plus-sign form of SignButton described above.
     */
    public AddButton(Action action) {
        super(action, true);
    }
}
