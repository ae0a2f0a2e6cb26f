package com.nordedex.geneious.laf;

/**
 * Layout choices that depend on the installed look and feel.
 */
public final class LookAndFeelSettings {

    private LookAndFeelSettings() {
    }

    /**
     * @return height of a table row: the default font plus a gap above and below
     */
    public static int getTableRowHeight() {
        return LookAndFeelUtilities.getDefaultFont().getSize() + 2 * LookAndFeelUtilities.getStandardGap() + 4;
    }

    /**
     * @return true if the look and feel's table headers already pad their text (the Mac and custom ones do)
     */
    public static boolean isHeaderPaddingBuiltIn() {
        return LafUtilities.isModernLook();
    }

    /**
     * @return true if content areas use the light panel colour rather than the content background (light themes)
     */
    public static boolean usesLightPanels() {
        return !LookAndFeelUtilities.isDarkTheme();
    }
}
