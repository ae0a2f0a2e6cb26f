package com.nordedex.geneious.publicapi.components;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * The program's label: a {@link JLabel} that can be shown in the look and feel's small size.
 */
public class GLabel extends JLabel {

    public GLabel() {
        super();
    }

    public GLabel(String text) {
        super(text);
    }

    /**
     * @param text  the label's text
     * @param small true to show it in the small size (see {@link #setSmall(boolean)})
     */
    public GLabel(String text, boolean small) {
        super(text);
        setSmall(small);
    }

    public GLabel(String text, int horizontalAlignment) {
        super(text, horizontalAlignment);
    }

    public GLabel(Icon icon) {
        super(icon);
    }

    public GLabel(String text, Icon icon, int horizontalAlignment) {
        super(text, icon, horizontalAlignment);
    }

    /**
     * Shows this label in the small size (the look and feel's "small" size variant and a smaller font) or back
     * in the regular size.
     */
    public void setSmall(boolean small) {
        SmallComponents.setSmall(this, small);
    }
}
