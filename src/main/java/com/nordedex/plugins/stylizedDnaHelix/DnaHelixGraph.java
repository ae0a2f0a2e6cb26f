package com.nordedex.plugins.stylizedDnaHelix;

import com.nordedex.iseek.application.GeneiousGraphics2DImplementation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;

/**
 * Draws a stylized DNA double helix: two backbone strands winding around each other with a coloured bar for
 * each base pair. It can turn by itself and be turned by dragging it with the mouse; the base pair under the
 * mouse is highlighted.
 */
public class DnaHelixGraph {
    private static final double RESIDUES_PER_TURN = 10.5;
    private static final double RADIANS_PER_SECOND = 1.5;
    private static final char[] BASES = "ACGTTGCAAGTCCATGGATC".toCharArray();
    private static final Color BACKBONE_FRONT = new Color(0x3c, 0x6e, 0xb4);
    private static final Color BACKBONE_BACK = new Color(0x9a, 0xb4, 0xd8);

    private final boolean animated;
    private final long startNanos = System.nanoTime();

    private double dragAngle = 0;
    private int dragStartX = -1;
    private double dragStartAngle = 0;
    private int direction = 1;
    private int mouseX = -1;
    private boolean mouseInside = false;

    /**
     * @param animated true to turn the helix continuously as time goes by
     */
    public DnaHelixGraph(boolean animated) {
        this.animated = animated;
    }

    /**
     * Draws residues <code>firstResidue</code> to <code>lastResidue</code> of the helix in the rectangle from
     * (x1, y1) to (x2, y2).
     *
     * @param g               where to draw
     * @param firstResidue    first base pair drawn
     * @param lastResidue     last base pair drawn
     * @param x1              left of the drawing area
     * @param y1              top of the drawing area
     * @param x2              right of the drawing area
     * @param y2              bottom of the drawing area
     * @param pixelStride     width in pixels taken by each base pair
     * @param selectionStart  first selected base pair, or -1 for no selection
     * @param selectionEnd    last selected base pair, or -1 for no selection
     * @param highlightStart  first highlighted base pair, or -1 for none
     * @param highlightEnd    last highlighted base pair, or -1 for none
     */
    public void draw(GeneiousGraphics2DImplementation g, int firstResidue, int lastResidue, int x1, int y1, int x2, int y2,
                     double pixelStride, int selectionStart, int selectionEnd, int highlightStart, int highlightEnd) {
        Graphics2D graphics = g.getRealGraphics();
        Object oldAntialiasing = graphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        Stroke oldStroke = graphics.getStroke();
        Color oldColor = graphics.getColor();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        double centreY = (y1 + y2) / 2.0;
        double amplitude = Math.max(1, (y2 - y1) / 2.0 - 4);
        double phase = getPhase();
        int mouseResidue = mouseInside && mouseX >= x1 ? firstResidue + (int) ((mouseX - x1) / pixelStride) : -1;

        int count = lastResidue - firstResidue + 1;
        for (int i = 0; i < count; i++) {
            int residue = firstResidue + i;
            double angle = phase + 2 * Math.PI * residue / RESIDUES_PER_TURN;
            int x = (int) Math.round(x1 + (i + 0.5) * pixelStride);
            int top = (int) Math.round(centreY - amplitude * Math.sin(angle));
            int bottom = (int) Math.round(centreY + amplitude * Math.sin(angle));
            boolean selected = isWithin(residue, selectionStart, selectionEnd);
            boolean highlighted = residue == mouseResidue || isWithin(residue, highlightStart, highlightEnd);
            float width = (float) Math.max(1, pixelStride / 3);
            graphics.setStroke(new BasicStroke(highlighted ? width * 2 : width));
            char base = BASES[Math.floorMod(residue, BASES.length)];
            graphics.setColor(selected ? getBaseColor(base).darker() : getBaseColor(base));
            int middle = (int) Math.round(centreY);
            graphics.drawLine(x, top, x, middle);
            graphics.setColor(selected ? getBaseColor(getComplement(base)).darker() : getBaseColor(getComplement(base)));
            graphics.drawLine(x, middle, x, bottom);
        }

        graphics.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        drawStrand(graphics, firstResidue, count, x1, centreY, amplitude, pixelStride, phase, 0);
        drawStrand(graphics, firstResidue, count, x1, centreY, amplitude, pixelStride, phase, Math.PI);

        graphics.setColor(oldColor);
        graphics.setStroke(oldStroke);
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
    }

    private static void drawStrand(Graphics2D graphics, int firstResidue, int count, int x1, double centreY, double amplitude,
                                   double pixelStride, double phase, double offset) {
        int steps = Math.max(2, (int) Math.ceil(count * pixelStride / 2));
        double previousX = x1;
        double previousY = centreY - amplitude * Math.sin(phase + offset + 2 * Math.PI * (firstResidue - 0.5) / RESIDUES_PER_TURN);
        for (int step = 1; step <= steps; step++) {
            double residue = firstResidue - 0.5 + (double) count * step / steps;
            double angle = phase + offset + 2 * Math.PI * residue / RESIDUES_PER_TURN;
            double x = x1 + count * pixelStride * step / steps;
            double y = centreY - amplitude * Math.sin(angle);
            // the strand is in front where it is moving down the screen
            graphics.setColor(Math.cos(angle) >= 0 ? BACKBONE_FRONT : BACKBONE_BACK);
            graphics.drawLine((int) Math.round(previousX), (int) Math.round(previousY), (int) Math.round(x), (int) Math.round(y));
            previousX = x;
            previousY = y;
        }
    }

    private static boolean isWithin(int residue, int start, int end) {
        return start >= 0 && end >= start && residue >= start && residue <= end;
    }

    private static char getComplement(char base) {
        switch (base) {
            case 'A': return 'T';
            case 'T': return 'A';
            case 'C': return 'G';
            default: return 'C';
        }
    }

    private static Color getBaseColor(char base) {
        switch (base) {
            case 'A': return new Color(0x4c, 0xaf, 0x50);
            case 'C': return new Color(0x21, 0x96, 0xf3);
            case 'G': return new Color(0x42, 0x42, 0x42);
            default: return new Color(0xe5, 0x39, 0x35);
        }
    }

    private synchronized double getPhase() {
        double timeAngle = animated && dragStartX < 0 ? direction * RADIANS_PER_SECOND * (System.nanoTime() - startNanos) / 1e9 : 0;
        return timeAngle + dragAngle;
    }

    /**
     * Reverses the direction in which the helix turns by itself.
     */
    public synchronized void mouseClicked(MouseEvent e) {
        if (animated) {
            double before = getPhase();
            direction = -direction;
            dragAngle += before - getPhase();
        }
    }

    /**
     * Starts turning the helix by hand.
     */
    public synchronized void mousePressed(MouseEvent e) {
        double phase = getPhase();
        dragStartX = e.getX();
        dragAngle = phase;
        dragStartAngle = phase;
    }

    /**
     * Stops turning the helix by hand; it goes on turning by itself from where it was left.
     */
    public synchronized void mouseReleased(MouseEvent e) {
        if (dragStartX < 0) {
            return;
        }
        double phase = getPhase();
        dragStartX = -1;
        dragAngle += phase - getPhase();
    }

    public synchronized void mouseEntered(MouseEvent e) {
        mouseInside = true;
        mouseX = e.getX();
    }

    public synchronized void mouseExited(MouseEvent e) {
        mouseInside = false;
        mouseX = -1;
    }

    /**
     * Turns the helix by the distance dragged.
     */
    public synchronized void mouseDragged(MouseEvent e) {
        mouseX = e.getX();
        if (dragStartX >= 0) {
            dragAngle = dragStartAngle + (e.getX() - dragStartX) * 2 * Math.PI / 200.0;
        }
    }

    public synchronized void mouseMoved(MouseEvent e) {
        mouseX = e.getX();
    }
}
