package com.nordedex.geneious.publicapi.components;

import javax.swing.JComponent;
import javax.swing.UIManager;
import java.awt.Font;

/**
 * Switches components between the look and feel's regular and small size.
 */
final class SmallComponents {

    /** Client property the Mac and other look and feels read for a component's size. */
    static final String SIZE_VARIANT = "JComponent.sizeVariant";
    /** Points by which the small size is smaller than the regular one. */
    private static final float SMALLER_BY = 2f;

    private SmallComponents() {
    }

    static void setSmall(JComponent component, boolean small) {
        Object current = component.getClientProperty(SIZE_VARIANT);
        if (small == "small".equals(current)) {
            return;
        }
        Font font = component.getFont();
        if (font == null) {
            font = UIManager.getFont("Label.font");
        }
        component.putClientProperty(SIZE_VARIANT, small ? "small" : null);
        if (font != null) {
            float size = small ? font.getSize2D() - SMALLER_BY : font.getSize2D() + SMALLER_BY;
            component.setFont(font.deriveFont(size));
        }
    }
}
