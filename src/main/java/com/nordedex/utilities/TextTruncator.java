package com.nordedex.utilities;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

/**
 * Shortens text with an ellipsis so that it fits a width.
 */
public final class TextTruncator {

    private static final String ELLIPSIS = "\u2026";

    private TextTruncator() {
    }

    /**
     * @param maximumWidth  the width the text must fit in the font
     * @param keepEndLength how many characters at the end to keep (the ellipsis then goes in the middle); 0 to cut
     *                      the end off
     * @return the text, or a shortened copy with an ellipsis that fits
     */
    public static String truncate(String text, Font font, int maximumWidth, int keepEndLength, Graphics2D graphics) {
        FontMetrics metrics = graphics.getFontMetrics(font);
        if (metrics.stringWidth(text) <= maximumWidth) {
            return text;
        }
        int keep = Math.max(0, Math.min(keepEndLength, text.length()));
        String end = text.substring(text.length() - keep);
        String start = text.substring(0, text.length() - keep);
        while (!start.isEmpty()) {
            start = start.substring(0, start.length() - 1);
            String candidate = start + ELLIPSIS + end;
            if (metrics.stringWidth(candidate) <= maximumWidth) {
                return candidate;
            }
        }
        return ELLIPSIS + end;
    }
}
