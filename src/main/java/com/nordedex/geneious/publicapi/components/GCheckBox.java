package com.nordedex.geneious.publicapi.components;

import javax.swing.JCheckBox;

/**
 * The program's check box: a transparent {@link JCheckBox} that can be shown in the small size.
 */
public class GCheckBox extends JCheckBox {

    /**
     * A check box without text, unselected.
     */
    public GCheckBox() {
        this("", false);
    }

    public GCheckBox(String text) {
        this(text, false);
    }

    public GCheckBox(String text, boolean selected) {
        super(text, selected);
        setOpaque(false);
    }

    /**
     * Shows this check box in the small size (the look and feel's "small" size variant and a smaller font) or
     * back in the regular size.
     */
    public void setSmall(boolean small) {
        SmallComponents.setSmall(this, small);
    }
}
