/*
 * Paints a fixed-size Swing icon: a two-tone horizontal bar, plus a rounded outline when the icon
 * is built as locked.
 */
package com.nordedex.security.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class LockIcon implements Icon {
    private boolean locked = false;
    private static final Color lightColor = new Color(0xe6, 0xe6, 0xe6);
    private static final Color darkColor = new Color(0xc0, 0xc0, 0xc0);

    public LockIcon(boolean locked) {
        this.locked = locked;
    }


    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // The dark bar is drawn first, one pixel right and down, so the light bar painted over it
        // leaves a shadow edge.
        g.setColor(darkColor);
        g.fillRect(x + 6, y + 10, 10, 2);
        g.setColor(lightColor);
        g.fillRect(x+5, y + 9, 10, 2);
        if (locked) {
            // outline drawn instead of a filled background
            g.drawRoundRect(x+1, y-10, 18, 24, 3, 3);
        }
    }

    @Override
    public int getIconWidth() {
        // The width and height are the same whether or not the icon is locked.
        return 20;
    }

    @Override
    public int getIconHeight() {
        return 16;
    }
}
