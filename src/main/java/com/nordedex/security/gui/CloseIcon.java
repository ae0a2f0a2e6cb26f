package com.nordedex.security.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * The cross drawn on the splash window's close button; the rollover version sits on a filled circle.
 */
public class CloseIcon implements Icon {
    private static final int SIZE = 16;
    private static final Color crossColor = new Color(0xe6, 0xe6, 0xe6);
    private static final Color rolloverCrossColor = Color.white;
    private static final Color rolloverBackgroundColor = new Color(255, 255, 255, 70);

    private final boolean rollover;

    public CloseIcon(boolean rollover) {
        this.rollover = rollover;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (rollover) {
                g2.setColor(rolloverBackgroundColor);
                g2.fillOval(x, y, SIZE - 1, SIZE - 1);
            }
            g2.setColor(rollover ? rolloverCrossColor : crossColor);
            g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            int inset = 5;
            g2.drawLine(x + inset, y + inset, x + SIZE - 1 - inset, y + SIZE - 1 - inset);
            g2.drawLine(x + SIZE - 1 - inset, y + inset, x + inset, y + SIZE - 1 - inset);
        } finally {
            g2.dispose();
        }
    }

    @Override
    public int getIconWidth() {
        return SIZE;
    }

    @Override
    public int getIconHeight() {
        return SIZE;
    }
}
