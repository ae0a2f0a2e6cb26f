package com.nordedex.geneious.laf;

import com.nordedex.geneious.publicapi.utilities.Logs;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;

/**
 * Installs the program's look and feel and tells the rest of the user interface about it: whether it is dark,
 * its default font and the spacing derived from that font.
 */
public final class LookAndFeelUtilities {

    /** Font size at or below which a look and feel is considered to use small fonts. */
    private static final int SMALL_FONT_SIZE = 12;

    private LookAndFeelUtilities() {
    }

    /**
     * Installs the platform's own look and feel (the cross-platform one where the platform has none or in a
     * headless run).
     */
    public static void installLookAndFeel() {
        String className = GraphicsEnvironment.isHeadless()
                ? UIManager.getCrossPlatformLookAndFeelClassName()
                : UIManager.getSystemLookAndFeelClassName();
        try {
            UIManager.setLookAndFeel(className);
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException
                 | UnsupportedLookAndFeelException e) {
            Logs.warning("Could not install look and feel " + className + ": " + e.getMessage());
        }
    }

    /**
     * @return true if the installed look and feel is not one of those that come with Java
     */
    public static boolean isCustomLookAndFeel() {
        LookAndFeel lookAndFeel = UIManager.getLookAndFeel();
        if (lookAndFeel == null) {
            return false;
        }
        String name = lookAndFeel.getClass().getName();
        return !(name.startsWith("javax.swing.") || name.startsWith("com.sun.java.swing.")
                || name.startsWith("com.apple.laf.") || name.startsWith("apple.laf."));
    }

    /**
     * @return true if the installed look and feel is the Mac one
     */
    public static boolean isAqua() {
        LookAndFeel lookAndFeel = UIManager.getLookAndFeel();
        return lookAndFeel != null && "Aqua".equals(lookAndFeel.getID());
    }

    /**
     * @return true if the panels of the installed look and feel are dark (light text on a dark background)
     */
    public static boolean isDarkTheme() {
        Color background = UIManager.getColor("Panel.background");
        return background != null && luminance(background) < 0.5;
    }

    /**
     * @return relative luminance of a color, from 0 (black) to 1 (white)
     */
    static double luminance(Color color) {
        return (0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue()) / 255.0;
    }

    /**
     * @return the font of labels in the installed look and feel
     */
    public static Font getDefaultFont() {
        Font font = UIManager.getFont("Label.font");
        if (font == null) {
            font = new Font(Font.SANS_SERIF, Font.PLAIN, SMALL_FONT_SIZE);
        }
        return font;
    }

    /**
     * @return true if the installed look and feel uses small fonts, so text elsewhere should be kept small too
     */
    public static boolean useSmallerFonts() {
        return getDefaultFont().getSize() <= SMALL_FONT_SIZE;
    }

    /**
     * @return the padding around groups of components, in pixels: half the height of the default font
     */
    public static int getPadding() {
        return Math.max(4, Math.round(getDefaultFont().getSize() * 0.5f));
    }

    /**
     * @return the gap between neighbouring components, in pixels: a third of the height of the default font
     */
    public static int getStandardGap() {
        return Math.max(2, Math.round(getDefaultFont().getSize() / 3f));
    }

    /**
     * @return the row height of trees: the default font's height plus a gap above and below
     */
    public static int getTreeRowHeight() {
        return getDefaultFont().getSize() + 2 * getStandardGap() + 2;
    }

    /**
     * @return true if popups should stay up longer after the mouse leaves them. Look and feels other than the
     * Mac one move the focus to the popup window, so the pointer leaving it is often only a short excursion.
     */
    public static boolean useLongPopupHideDelay() {
        return !isAqua();
    }

    /**
     * @return true if check boxes in lists need an explicit margin; the Mac look and feel has one built in
     */
    public static boolean needsCheckBoxMargin() {
        return !isAqua();
    }

    /**
     * @return the translucent colour drawn over a hovered row on a dark theme (the row's text shows through it)
     */
    public static Color getDarkHoverColor() {
        return new Color(255, 255, 255, 31);
    }

    /**
     * @return the translucent colour drawn over a hovered row on a light theme: the selection colour, faint
     */
    public static Color getLightHoverColor() {
        Color selection = UIManager.getColor("Tree.selectionBackground");
        if (selection == null) {
            selection = UIManager.getColor("List.selectionBackground");
        }
        if (selection == null) {
            return new Color(0, 0, 0, 20);
        }
        return new Color(selection.getRed(), selection.getGreen(), selection.getBlue(), 64);
    }
}
