/*
 * Builds a fixed-size Swing component that paints a DnaHelixGraph and forwards its mouse and
 * mouse-motion events to that graph. One graph is created per component and shared by the paint
 * override and both listeners. As a result, state changed by clicks, drags and moves is what the
 * next paint draws.
 */
package com.nordedex.iseek.application;

import com.nordedex.plugins.stylizedDnaHelix.DnaHelixGraph;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;

public class DnaHelixPanel {

    /**
     *
     * @param width of the component
     * @param height of the component
     * @param frameLength the number of residues drawn across the width of the component
     * @return the component with the helix
     */
    public static JComponent createDnaHelixComponent(final int width, final int height, final int frameLength) {
        final DnaHelixGraph helix = new DnaHelixGraph(true);

        JComponent barsHelix = new JComponent() {
            @Override
            public void paint(Graphics g) {
                super.paint(g);
                GeneiousGraphics2DImplementation wrapper = new GeneiousGraphics2DImplementation(g);

                // Pixels per residue. For example, a 300-pixel-wide component with frameLength 60
                // gives 5.0. frameLength must be positive; zero would make this stride infinite.
                double pixelStride = ((double)this.getWidth()) / (frameLength);
                // Draws residues 0 through frameLength - 1 across the full component, passing the
                // last pixel indices width - 1 and height - 1 as the far bounds.
                helix.draw(wrapper, 0, (frameLength) - 1, 0, 0, this.getWidth() - 1, this.getHeight() - 1, pixelStride, -1, -1, -1, -1);
                // Asking for a repaint from inside paint schedules another paint each time. The
                // helix is therefore redrawn continuously and picks up mouse-driven changes
                // without any separate trigger.
                repaint();
            }
        };

        barsHelix.addMouseListener(new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
                helix.mouseClicked(e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                helix.mousePressed(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                helix.mouseReleased(e);
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                helix.mouseEntered(e);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                helix.mouseExited(e);
            }
        });

        barsHelix.addMouseMotionListener(new MouseMotionListener() {
            @Override
            public void mouseDragged(MouseEvent e) {
                helix.mouseDragged(e);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                helix.mouseMoved(e);
            }
        });

        // The preferred size guides layout managers. setSize also applies the size directly, for a
        // parent that does no layout.
        Dimension size = new Dimension(width, height);
        barsHelix.setPreferredSize(size);
        barsHelix.setSize(size);
        return barsHelix;
    }
}
