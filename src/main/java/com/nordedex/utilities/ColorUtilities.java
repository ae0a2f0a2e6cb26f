package com.nordedex.utilities;

import java.awt.Color;

/**
 * Colour helper.
 */
public final class ColorUtilities {

    private ColorUtilities() {
    }

    /**
     * @return black or white, whichever is easier to read on the background colour
     */
    public static Color getReadableTextColor(Color background) {
        // Weighted brightness from 0 to 1. Yellow (255,255,0) gives about 0.886, so black text;
        // blue (0,0,255) gives 0.114, so white. Exactly 0.5 gives white.
        double luminance = (0.299 * background.getRed() + 0.587 * background.getGreen() + 0.114 * background.getBlue()) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
