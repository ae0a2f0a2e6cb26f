/*
 * Shared colors, mostly read once from UI.General when the class loads, plus static helpers that
 * apply font size, foreground and background styling to Swing components; the private constructor
 * keeps it from being instantiated.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.laf.UI;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JPanel;

final class PanelStyler {
    private PanelStyler() {
        // Prohibit instantiation.
    }

    /** Background for content panels. */
    public static final Color contentBackground = UI.General.getPanelContentBackgroundColor();

    public static final Color darkPanelColor  = UI.General.getPanelDarkColor();

    public static final Color lightPanelColor = UI.General.getPanelLightColor();

    /** Background for selected cells. */
    public static final Color selectionBackground = UI.General.getCellSelectionBackgroundColor();

    /**
     * Fixed RGB value, the one color here not read from UI.General.
     */
    public static final Color errorColor = new Color(201,27,27);

    /** The main normal text color to use. */
    public static final Color textColor = UI.General.getTextColor();

    /** Text color for less-important elements. */
    public static final Color secondaryTextColor = UI.General.getTextSecondaryColor();

    /** Text color for less-important text. */
    public static final Color mutedTextColor = UI.General.getTextSecondaryColor();

    /**
     * Equal to mutedTextColor, which reads the same UI.General call as secondaryTextColor.
     */
    public static final Color hintColor = mutedTextColor;

    public static final Color darkBorderColor = UI.General.getBorderDarkColor();
    public static final Color lightBorderColor = UI.General.getBorderLightColor();
    /**
     * Reads the same call as lightPanelColor; the next line likewise repeats lightBorderColor's
     * call.
     */
    public static final Color highlightPanelColor = UI.General.getPanelLightColor();
    public static final Color borderHighlightColor = UI.General.getBorderLightColor();

    public static final Color primaryTextColor = textColor;

    /** Reduces the font size of the given component by one point. */
    public static void shrinkFont(JComponent component) {
        Font base = component.getFont();
        // Uses the float overload of deriveFont so the style is kept and only the size changes,
        // e.g. 12 becomes 11f; each further call shrinks it again.
        component.setFont(base.deriveFont(base.getSize() - 1f));
    }

    public static void styleSecondaryLabel(JComponent component) {
        shrinkFont(component);
        component.setForeground(secondaryTextColor);
    }

    public static void stylePanel(JPanel panel) {
        // Without opacity Swing may not paint the background set on the next line.
        panel.setOpaque(true);
        panel.setBackground(contentBackground);
    }
}
