package com.nordedex.utilities;

import java.awt.Font;

/**
 * Font helpers.
 */
public final class FontUtilities {

    private FontUtilities() {
    }

    /**
     * @return the font in another style ({@link Font#BOLD}...) and point size
     */
    public static Font deriveFont(Font font, int style, int size) {
        return font.deriveFont(style, (float) size);
    }
}
