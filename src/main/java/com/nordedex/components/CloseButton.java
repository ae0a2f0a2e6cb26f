package com.nordedex.components;

import javax.swing.Action;
import javax.swing.JButton;
import java.awt.Cursor;

/**
 * A small borderless button showing just a close (cross) icon, which changes when the mouse is over it; the
 * caller sets the icons.
 */
public class CloseButton extends JButton {

    public CloseButton(Action action) {
        super(action);
        setHideActionText(true);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setOpaque(false);
        setRolloverEnabled(true);
        setMargin(new java.awt.Insets(0, 0, 0, 0));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        if (getToolTipText() == null) {
            setToolTipText("Close");
        }
    }
}
