package com.nordedex.geneious.laf;

/**
 * Questions about the style of the installed look and feel.
 */
public final class LafUtilities {

    private LafUtilities() {
    }

    /**
     * @return true for the flat, modern looks (the Mac one and custom ones), which need no extra spacing around
     * toolbars and headers
     */
    public static boolean isModernLook() {
        return LookAndFeelUtilities.isAqua() || LookAndFeelUtilities.isCustomLookAndFeel();
    }
}
