package com.nordedex.geneious.laf;

import java.awt.Font;

/**
 * Fonts in the family of the installed look and feel.
 */
public final class FontFactory {

    private FontFactory() {
    }

    /**
     * @param size point size
     * @return the look and feel's default font at the given size
     */
    public static Font getFont(int size) {
        return LookAndFeelUtilities.getDefaultFont().deriveFont((float) size);
    }
}
