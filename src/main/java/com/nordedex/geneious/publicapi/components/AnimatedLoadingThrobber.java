package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.laf.UI;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.Timer;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.HierarchyEvent;

/**
 * A spinning wheel that shows that something is loading.
 */
public class AnimatedLoadingThrobber implements Icon {

    private static final int SPOKES = 12;
    private static final int FRAME_MILLISECONDS = 80;

    private final int size;
    private int frame = 0;

    /**
     * @param size width and height of the wheel in pixels
     */
    public AnimatedLoadingThrobber(int size) {
        this.size = size;
    }

    /**
     * @return a label showing the wheel, which spins while the label is showing
     */
    public JLabel createComponent() {
        JLabel label = new JLabel(this);
        Timer timer = new Timer(FRAME_MILLISECONDS, e -> {
            frame = (frame + 1) % SPOKES;
            label.repaint();
        });
        label.addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                if (label.isShowing()) {
                    timer.start();
                } else {
                    timer.stop();
                }
            }
        });
        return label;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color base = UI.General.getTextColor();
            float center = size / 2f;
            float outer = size / 2f - 1;
            float inner = size / 4f;
            g2.setStroke(new BasicStroke(Math.max(1.5f, size / 9f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            for (int i = 0; i < SPOKES; i++) {
                int age = (frame - i + SPOKES) % SPOKES;
                int alpha = 255 - age * (200 / SPOKES);
                g2.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), Math.max(40, alpha)));
                double angle = 2 * Math.PI * i / SPOKES;
                double sin = Math.sin(angle);
                double cos = Math.cos(angle);
                g2.drawLine(Math.round(x + center + (float) (inner * sin)), Math.round(y + center - (float) (inner * cos)),
                        Math.round(x + center + (float) (outer * sin)), Math.round(y + center - (float) (outer * cos)));
            }
        } finally {
            g2.dispose();
        }
    }

    @Override
    public int getIconWidth() {
        return size;
    }

    @Override
    public int getIconHeight() {
        return size;
    }
}
