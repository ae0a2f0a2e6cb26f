package com.nordedex.components;

import com.nordedex.geneious.publicapi.laf.UI;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import java.awt.Color;
import java.awt.Component;

/**
 * Renders list items with the text and colour that an {@link ItemFormatter} gives them.
 */
public class ListItemRenderer extends DefaultListCellRenderer {

    /**
     * Gives each list item its text and colour.
     */
    public abstract static class ItemFormatter {

        /**
         * @return the text shown for the item
         */
        public abstract String getText(Object value);

        /**
         * @return the colour of the item's text when it is not selected: by default the ordinary text colour
         */
        public Color getTextColor(Object value) {
            return UI.General.getTextColor();
        }
    }

    private ItemFormatter itemFormatter;

    /**
     * @param itemFormatter gives the items their text and colour; without one, items show as by a plain list
     */
    public void setItemFormatter(ItemFormatter itemFormatter) {
        this.itemFormatter = itemFormatter;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        if (itemFormatter == null) {
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
        Component component = super.getListCellRendererComponent(list, itemFormatter.getText(value), index, isSelected, cellHasFocus);
        if (!isSelected) {
            component.setForeground(itemFormatter.getTextColor(value));
        }
        return component;
    }
}
