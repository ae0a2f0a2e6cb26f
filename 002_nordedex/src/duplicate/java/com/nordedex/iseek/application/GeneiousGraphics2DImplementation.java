/*
 * Adapts an AWT Graphics2D to the GeneiousGraphics2D interface by forwarding its drawing, colour,
 * font, stroke, paint, composite and rendering-hint calls to one wrapped object. Because every
 * forwarded call goes to that same object, state set by one call, such as a colour or font,
 * applies to later drawing. drawStringCentred is the one method that adds logic of its own. It
 * reads the wrapped graphics' current font and uses TextDrawingUtilities to measure and place the
 * text, so setFont must be called before it.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.utilities.TextDrawingUtilities;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Stroke;

/**
 * Simple wrapper around Graphics2D to implement GeneiousGraphics2D
 * <p/>
 * The only significant difference is drawStringCentred, which is implemented in a custom manner
 */
public class GeneiousGraphics2DImplementation implements GeneiousGraphics2D {
    /**
     * The single drawing target of the forwarding methods; setters change its state directly, so
     * nothing is cached in this class.
     */
    private Graphics2D graphics;

    public GeneiousGraphics2DImplementation(Graphics graphics) {
        // The cast throws ClassCastException unless the given Graphics is actually a Graphics2D.
        this.graphics = (Graphics2D)graphics;
    }

    /**
     * Returns the same wrapped object as getRealGraphics; nothing is flattened or copied here.
     */
    public Graphics2D getGraphicsIfFlat() {
        return graphics;
    }

    public Graphics2D getRealGraphics() {
        return graphics;
    }

    public void drawPolygon(Polygon p) {
        graphics.drawPolygon(p);
    }

    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
        graphics.setRenderingHint(hintKey, hintValue);
    }

    public Object getRenderingHint(RenderingHints.Key hintKey) {
        return graphics.getRenderingHint(hintKey);
    }

    public void setComposite(Composite comp) {
        graphics.setComposite(comp);
    }

    public Composite getComposite() {
        return graphics.getComposite();
    }

    public void fillPolygon(Polygon p) {
        graphics.fillPolygon(p);
    }

    public void setColor(Color c) {
        graphics.setColor(c);
    }

    public void setFont(Font font) {
        graphics.setFont(font);
    }

    public void setStroke(Stroke s) {
        graphics.setStroke(s);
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

    public void drawString(String str, int x, int y) {
        graphics.drawString(str, x, y);
    }

    public void drawStringCentred(String str, int x, int y) {
        // Uses whatever font was last set on the wrapped graphics, so the measurements below match
        // the glyphs that will be drawn.
        Font font = graphics.getFont();
        // Moves y from the requested vertical centre down to a text baseline for this font; the
        // offset is added before truncating to int.
        int baseline = (int)(y + TextDrawingUtilities.getCentreBaselineOffset(graphics, font));
        // Starts half the string width left of x, then also subtracts the left bearing so the
        // visible glyphs, not the advance box, are centred; e.g. x=100, width 40, bearing 2 gives
        // left = 100 - 20 - 2 = 78. Integer division drops half a pixel on odd widths.
        int left = x - (TextDrawingUtilities.getStringWidth(str, font, graphics) / 2) - TextDrawingUtilities.getLeftBearing(str, font, graphics);

        TextDrawingUtilities.drawString(graphics, str, left, baseline);
    }

    @Override
    public void drawStringWithinBounds(String text, int x, int y, int maxWidth, int maxHeight, boolean drawAsMuchAsPossible) {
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
     * The interface spells it PolyLine; the call goes to Graphics2D.drawPolyline.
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

    public void fillOval(int x, int y, int width, int height) {
        graphics.fillOval(x, y, width, height);
    }

    public void drawOval(int x, int y, int width, int height) {
        graphics.drawOval(x, y, width, height);
    }
}
