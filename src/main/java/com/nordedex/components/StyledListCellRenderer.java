package com.nordedex.components;

import java.awt.Color;

/**
 * A {@link ListItemRenderer} set up with a {@link Styler}, which names the colour method {@code getColor}.
 */
public class StyledListCellRenderer extends ListItemRenderer {

    /**
     * Gives each list item its text and colour.
     */
    public abstract static class Styler extends ItemFormatter {

        /**
         * @return the colour of the item's text when it is not selected: by default the ordinary text colour
         */
        public Color getColor(Object value) {
            return super.getTextColor(value);
        }

        @Override
        public final Color getTextColor(Object value) {
            return getColor(value);
        }
    }

    public void setStyler(Styler styler) {
        setItemFormatter(styler);
    }
}
