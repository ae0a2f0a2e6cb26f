package com.nordedex.geneious.privateApi;

import com.nordedex.geneious.publicapi.laf.UI;

import javax.swing.border.AbstractBorder;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

/**
 * A plain one pixel line around a component, in the look and feel's border colour (read when painted, so it follows
 * a change between the light and dark themes).
 */
public class FlatLineBorder extends AbstractBorder {

    public FlatLineBorder() {
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        g.setColor(UI.General.getBorderDarkColor());
        g.drawRect(x, y, width - 1, height - 1);
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        insets.set(1, 1, 1, 1);
        return insets;
    }

    @Override
    public boolean isBorderOpaque() {
        return true;
    }
}
