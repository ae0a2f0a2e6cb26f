/*
 * Swing border that paints a light gray title bar with bold white title text and a gray frame, all
 * inset by margin from the component's bounds. The insets reserve the bar height plus padding on
 * top and padding on the other sides, so the content lays out below the bar.
 */
package com.nordedex.iseek.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

public class TitledFrameBorder implements Border {

    String title;
    Color background = Color.LIGHT_GRAY;

    Insets insets;

    private static final int TITLE_BAR_HEIGHT = 16;
    private static final int TITLE_FONT_SIZE = 12;
    /**
     * With the zero terms this is just TITLE_BAR_HEIGHT, 16.
     */
    private static final int TOP_OFFSET = 0 + TITLE_BAR_HEIGHT + 0;
    private int margin = 5;
    private int padding = 8;

    public TitledFrameBorder(String title) {
        this.title = title;
        // Computed once here; with the defaults the top inset is 16 + 8 = 24 and the other sides
        // are 8.
        insets = new Insets(TOP_OFFSET + padding, padding, padding, padding);
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Font f = c.getFont();
        f = f.deriveFont(Font.BOLD, TITLE_FONT_SIZE);
        g.setFont(f);
        // The bar fills one pixel inside the frame lines: for width 200 it spans x+6 to x+193 and
        // y+6 to y+20.
        g.setColor(background);
        
        // title bar box
        g.fillRect(x + margin + 1, y + margin + 1, (width - (2 * margin)) - 2, TITLE_BAR_HEIGHT - 1);
        g.setColor(Color.WHITE);

        // the baseline sits 2 pixels above the bottom of the title bar
        int titleBaseline = y + TITLE_BAR_HEIGHT - 2 + margin;

        // With margin 5 the baseline is y+19.
        g.drawString(title, x + 4 + margin, titleBaseline);

        g.setColor(Color.GRAY);
        // The four edges stop one pixel short of each other, so the corner pixels stay unpainted.
        g.drawLine(x + margin, y+margin+1, x + margin, y + height - margin - 2);
        g.drawLine(x + width - margin - 1, y + margin + 1, x + width - margin - 1, y + height - margin - 2);
        g.drawLine(x + margin + 1, y + height - margin - 1, x + width - margin - 2, y + height - margin - 1);
        g.drawLine(x + margin + 1, y + margin, x + width - margin - 2, y + margin);
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return insets;
    }

    @Override
    public boolean isBorderOpaque() {
        // Only the bar and the frame lines are painted, so the area between them and the
        // component's edges shows through.
        return false;
    }
}
