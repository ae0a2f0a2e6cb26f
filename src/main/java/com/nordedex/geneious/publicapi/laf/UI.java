package com.nordedex.geneious.publicapi.laf;

import com.nordedex.geneious.laf.LookAndFeelUtilities;

import javax.swing.UIManager;
import java.awt.Color;
import java.awt.Font;

/**
 * Colours and fonts of the program's user interface, taken from the installed look and feel and adjusted for
 * light and dark themes.
 */
public final class UI {

    private UI() {
    }

    private static Color lookAndFeelColor(String key, Color fallback) {
        Color color = UIManager.getColor(key);
        return color != null ? new Color(color.getRGB(), true) : fallback;
    }

    private static boolean dark() {
        return LookAndFeelUtilities.isDarkTheme();
    }

    /**
     * @return {@code from} moved by {@code fraction} (0 to 1) towards {@code to}
     */
    private static Color blend(Color from, Color to, double fraction) {
        return new Color(
                (int) Math.round(from.getRed() + (to.getRed() - from.getRed()) * fraction),
                (int) Math.round(from.getGreen() + (to.getGreen() - from.getGreen()) * fraction),
                (int) Math.round(from.getBlue() + (to.getBlue() - from.getBlue()) * fraction));
    }

    /**
     * Colours and fonts used throughout the program.
     */
    public static final class General {

        private General() {
        }

        /**
         * @return background of panels: the look and feel's panel colour
         */
        public static Color getPanelLightColor() {
            return lookAndFeelColor("Panel.background", dark() ? new Color(60, 63, 65) : new Color(238, 238, 238));
        }

        /**
         * @return background of panels that frame content (toolbars, headers): a shade darker than the panels
         */
        public static Color getPanelDarkColor() {
            return blend(getPanelLightColor(), Color.BLACK, dark() ? 0.25 : 0.07);
        }

        /**
         * @return background of content areas such as tables and lists
         */
        public static Color getPanelContentBackgroundColor() {
            return lookAndFeelColor("Table.background", dark() ? new Color(43, 43, 43) : Color.WHITE);
        }

        /**
         * @return colour of borders that separate major areas
         */
        public static Color getBorderDarkColor() {
            return blend(getPanelLightColor(), dark() ? Color.BLACK : Color.DARK_GRAY, dark() ? 0.5 : 0.35);
        }

        /**
         * @return colour of light borders inside an area
         */
        public static Color getBorderLightColor() {
            return blend(getPanelLightColor(), dark() ? Color.WHITE : Color.BLACK, 0.15);
        }

        /**
         * @return colour of ordinary text
         */
        public static Color getTextColor() {
            return lookAndFeelColor("Label.foreground", dark() ? new Color(220, 220, 220) : Color.BLACK);
        }

        /**
         * @return colour of secondary text such as descriptions: the text colour faded towards the background
         */
        public static Color getTextSecondaryColor() {
            return blend(getTextColor(), getPanelLightColor(), 0.35);
        }

        /**
         * @return colour of status text, fainter than secondary text
         */
        public static Color getTextStatusColor() {
            return blend(getTextColor(), getPanelLightColor(), 0.5);
        }

        /**
         * @return colour that highlights something: the look and feel's selection colour
         */
        public static Color getAccentColor() {
            return lookAndFeelColor("textHighlight", dark() ? new Color(75, 110, 175) : new Color(0, 99, 225));
        }

        /**
         * @return background of selected cells
         */
        public static Color getCellSelectionBackgroundColor() {
            return lookAndFeelColor("Table.selectionBackground", getAccentColor());
        }

        /**
         * @return background of the first and every other row of a striped table
         */
        public static Color getFirstRowBackgroundColor() {
            return getPanelContentBackgroundColor();
        }

        /**
         * @return background of the second and every other row of a striped table
         */
        public static Color getAlternateRowBackgroundColor() {
            return blend(getPanelContentBackgroundColor(), dark() ? Color.WHITE : getAccentColor(), dark() ? 0.05 : 0.06);
        }

        /**
         * @param row index of the row in its table
         * @return background of that row in a striped table
         */
        public static Color getRowBackgroundColor(int row) {
            return row % 2 == 0 ? getFirstRowBackgroundColor() : getAlternateRowBackgroundColor();
        }

        /**
         * @return the look and feel's default font
         */
        public static Font getDefaultFont() {
            return LookAndFeelUtilities.getDefaultFont();
        }
    }

    /**
     * Colours and fonts of particular parts of the main window.
     */
    public static final class Misc {

        private Misc() {
        }

        /**
         * @return font of the status bar: the default font one point smaller
         */
        public static Font getStatusBarFont() {
            Font font = General.getDefaultFont();
            return font.deriveFont(Math.max(9f, font.getSize2D() - 1));
        }

        /**
         * @return height of the status bar: its font plus padding
         */
        public static int getStatusBarHeight() {
            return getStatusBarFont().getSize() + 2 * LookAndFeelUtilities.getPadding();
        }

        /**
         * @return font of the labels of the main toolbar's buttons: the default font one point smaller
         */
        public static Font getMainToolbarFont() {
            Font font = General.getDefaultFont();
            return font.deriveFont(Math.max(9f, font.getSize2D() - 1));
        }

        /**
         * @return font of the labels of the top level services in the service tree: the default font, bold
         */
        public static Font getServiceTreeRootServiceLabelFont() {
            return General.getDefaultFont().deriveFont(Font.BOLD);
        }

        /**
         * @return background of parts of the window showing a feature that is restricted without a license
         */
        public static Color getFeatureRestrictedBackgroundColor() {
            return dark() ? new Color(90, 75, 40) : new Color(255, 244, 204);
        }
    }

    /**
     * A colour with one value on light themes and another on dark themes, chosen when it is created.
     */
    public static class ThemeInvertedColor extends Color {

        /** White on light themes; the content background on dark themes. */
        public static final ThemeInvertedColor THEMED_WHITE = new ThemeInvertedColor(Color.WHITE, new Color(43, 43, 43));

        /**
         * @param lightThemeColor the colour on light themes
         * @param darkThemeColor  the colour on dark themes
         */
        public ThemeInvertedColor(Color lightThemeColor, Color darkThemeColor) {
            super((dark() ? darkThemeColor : lightThemeColor).getRGB(), true);
        }
    }
}
