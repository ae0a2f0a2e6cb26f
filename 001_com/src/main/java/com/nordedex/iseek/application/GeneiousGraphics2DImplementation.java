/*
 * Adapts an AWT Graphics to the GeneiousGraphics2D interface by casting it once to Graphics2D and
 * forwarding each drawing, state and rendering-hint call to it unchanged; the one computed method
 * is centred text drawing, which uses GraphicsTextUtilities to place the string.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.utilities.GraphicsTextUtilities;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Stroke;

public class GeneiousGraphics2DImplementation implements GeneiousGraphics2D {

    /**
     * Set once in the constructor; every method reads and draws through it, so state such as
     * colour and font lives on this Graphics2D, not on the wrapper.
     */
    private Graphics2D graphics;

    /**
     * The cast throws ClassCastException when the given Graphics is not a Graphics2D, so a wrong
     * argument fails at construction rather than on a later call.
     */
    public GeneiousGraphics2DImplementation(Graphics graphics) {
        this.graphics = (Graphics2D)graphics;
    }

    /**
     * Returns the same wrapped object as getRealGraphics.
     */
    public Graphics2D getGraphicsIfFlat() {
        return graphics;
    }

    public Graphics2D getRealGraphics() {
        return graphics;
    }

    public void drawPolygon(Polygon polygon) {
        graphics.drawPolygon(polygon);
    }

    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
        graphics.setRenderingHint(hintKey, hintValue);
    }

    public Object getRenderingHint(RenderingHints.Key hintKey) {
        return graphics.getRenderingHint(hintKey);
    }

    public void setComposite(Composite composite) {
        graphics.setComposite(composite);
    }

    public Composite getComposite() {
        return graphics.getComposite();
    }

    public void fillPolygon(Polygon polygon) {
        graphics.fillPolygon(polygon);
    }

    public void setColor(Color color) {
        graphics.setColor(color);
    }

    public void setFont(Font font) {
        graphics.setFont(font);
    }

    public void setStroke(Stroke stroke) {
        graphics.setStroke(stroke);
    }

    public void setPaint(Paint paint) {
        graphics.setPaint(paint);
    }

    public Color getColor() {
        return graphics.getColor();
    }

    public Stroke getStroke() {
        return graphics.getStroke();
    }

    public Paint getPaint() {
        return graphics.getPaint();
    }

    public Font getFont() {
        return graphics.getFont();
    }

    public void drawString(String string, int x, int y) {
        graphics.drawString(string, x, y);
    }

    /**
     * Turns the centre point into a drawing origin: y is shifted by the font's baseline offset,
     * and x is moved left by half the string width (integer division) plus the left bearing. For
     * centreX 100, width 41 and bearing 2, x = 100 - 20 - 2 = 78.
     */
    public void drawStringCentred(String str, int centreX, int centreY) {
        Font font = graphics.getFont();
        int y = (int)(centreY + GraphicsTextUtilities.getBaselineOffset(graphics, font));
        int x = (centreX - GraphicsTextUtilities.getStringWidth(str, font, graphics) / 2) - GraphicsTextUtilities.getLeftBearing(str, font, graphics);
        GraphicsTextUtilities.drawString(graphics, str, x, y);
    }

    /**
     * Throws UnsupportedOperationException for every input.
     */
    public void drawStringWithinBounds(String string, int x, int y, int boxWidth, int boxHeight, boolean isSqueezeable) {
        throw new UnsupportedOperationException();
    }

    public void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Forwards to Graphics2D.drawPolyline, which uses only the first nPoints entries of each
     * array.
     */
    public void drawPolyLine(int[] xPoints, int[] yPoints, int nPoints) {
        graphics.drawPolyline(xPoints, yPoints, nPoints);
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public void fillOval(int x, int y, int w, int h) {
        graphics.fillOval(x, y, w, h);
    }

    public void drawOval(int x, int y, int w, int h) {
        graphics.drawOval(x, y, w, h);
    }
}
