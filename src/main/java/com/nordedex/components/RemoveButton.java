package com.nordedex.components;

import javax.swing.Action;

/**
 * A small square button showing a minus sign, for removing an item (a row, a value) from a list.
 */
public class RemoveButton extends SignButton {

    public RemoveButton(Action action) {
        super(action, false);
    }
}
