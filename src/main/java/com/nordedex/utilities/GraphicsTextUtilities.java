package com.nordedex.utilities;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.LineMetrics;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;

/**
 * Measuring and drawing text exactly, by the outlines of its glyphs rather than the font's advance widths, so
 * text can be centred precisely.
 */
public final class GraphicsTextUtilities {

    private GraphicsTextUtilities() {
    }

    private static Rectangle2D visualBounds(String text, Font font, Graphics2D graphics) {
        if (text.isEmpty()) {
            return new Rectangle2D.Double();
        }
        return new TextLayout(text, font, graphics.getFontRenderContext()).getBounds();
    }

    /**
     * @return how far below a vertical centre line the baseline lies for text of this font to look centred on it
     */
    public static double getBaselineOffset(Graphics2D graphics, Font font) {
        LineMetrics metrics = font.getLineMetrics("Xg", graphics.getFontRenderContext());
        return (metrics.getAscent() - metrics.getDescent()) / 2.0;
    }

    /**
     * @return the width of the drawn text (its glyph outlines)
     */
    public static int getStringWidth(String text, Font font, Graphics2D graphics) {
        return (int) Math.round(visualBounds(text, font, graphics).getWidth());
    }

    /**
     * @return how far right of the drawing position the first glyph's outline starts
     */
    public static int getLeftBearing(String text, Font font, Graphics2D graphics) {
        return (int) Math.round(visualBounds(text, font, graphics).getX());
    }

    /**
     * Draws the text with its baseline at y, the same way it is measured here.
     */
    public static void drawString(Graphics2D graphics, String text, int x, int y) {
        if (!text.isEmpty()) {
            new TextLayout(text, graphics.getFont(), graphics.getFontRenderContext()).draw(graphics, x, y);
        }
    }
}
