package com.nordedex.geneious.publicapi.components;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.ComboPopup;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;

/**
 * The program's combo box: a transparent {@link JComboBox} whose drop down list is as wide as its widest item
 * (even when the combo box itself is narrower), and which shows the description of items that are
 * {@link DescriptionProvider}s as their tool tip.
 *
 * @param <E> type of the items
 */
public class GComboBox<E> extends JComboBox<E> {

    /**
     * An item that has a description to show as its tool tip.
     */
    public interface DescriptionProvider {
        /**
         * @return a description of this item, or null for none
         */
        String getDescription();
    }

    private boolean fastRoughCalculationOfDropDownWidth = false;
    private String prototypeForItemHeight = null;
    /** Width of the drop down list, worked out each time it is about to be shown. */
    private int dropDownWidth = 0;
    private boolean layingOut = false;

    public GComboBox(E[] items) {
        super(items);
        initialize();
    }

    public GComboBox(ComboBoxModel<E> model) {
        super(model);
        initialize();
    }

    private void initialize() {
        setOpaque(false);
        setRenderer(new DescriptionRenderer(getRenderer()));
        addActionListener(e -> setToolTipText(describe(getSelectedItem())));
        setToolTipText(describe(getSelectedItem()));
        addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                prepareDropDown();
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                dropDownWidth = 0;
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                dropDownWidth = 0;
            }
        });
    }

    /**
     * @param fast true to work out the width of the drop down list from the text of its longest item alone
     *             rather than by rendering every item; use it for combo boxes with many items
     */
    public void setFastRoughCalculationOfDropDownWidth(boolean fast) {
        this.fastRoughCalculationOfDropDownWidth = fast;
    }

    /**
     * @param prototype text whose rendered height is used for every item of the drop down list, so that the list
     *                  need not render each item to find its height
     */
    public void setPrototypeCellValueForItemHeightInDropDownList(String prototype) {
        this.prototypeForItemHeight = prototype;
    }

    private static String describe(Object item) {
        if (item instanceof DescriptionProvider) {
            String description = ((DescriptionProvider) item).getDescription();
            return description == null || description.isEmpty() ? null : description;
        }
        return null;
    }

    private JList<?> getDropDownList() {
        Object child = getAccessibleContext().getAccessibleChild(0);
        return child instanceof ComboPopup ? ((ComboPopup) child).getList() : null;
    }

    @SuppressWarnings("unchecked")
    private void prepareDropDown() {
        JList<Object> list = (JList<Object>) getDropDownList();
        ListCellRenderer<Object> renderer = (ListCellRenderer<Object>) getRenderer();
        if (list != null && prototypeForItemHeight != null && renderer != null) {
            Component prototype = renderer.getListCellRendererComponent(list, prototypeForItemHeight, 0, false, false);
            list.setFixedCellHeight(prototype.getPreferredSize().height);
        }
        int widest = 0;
        int count = getItemCount();
        if (fastRoughCalculationOfDropDownWidth || list == null || renderer == null) {
            String longest = "";
            for (int i = 0; i < count; i++) {
                String text = String.valueOf(getItemAt(i));
                if (text.length() > longest.length()) {
                    longest = text;
                }
            }
            FontMetrics metrics = getFontMetrics(getFont());
            widest = metrics.stringWidth(longest) + 2 * metrics.charWidth('m');
        } else {
            for (int i = 0; i < count; i++) {
                Component cell = renderer.getListCellRendererComponent(list, getItemAt(i), i, false, false);
                widest = Math.max(widest, cell.getPreferredSize().width);
            }
        }
        if (list != null) {
            Insets insets = list.getInsets();
            widest += insets.left + insets.right;
        }
        if (count > getMaximumRowCount()) {
            Object scrollBarWidth = UIManager.get("ScrollBar.width");
            widest += scrollBarWidth instanceof Integer ? (Integer) scrollBarWidth : 16;
        }
        dropDownWidth = widest;
    }

    @Override
    public void doLayout() {
        layingOut = true;
        try {
            super.doLayout();
        } finally {
            layingOut = false;
        }
    }

    /**
     * The drop down list takes its width from this, so while it is being shown this is widened to fit the items.
     */
    @Override
    public Dimension getSize() {
        Dimension size = super.getSize();
        if (!layingOut && dropDownWidth > size.width) {
            size.width = dropDownWidth;
        }
        return size;
    }

    /**
     * Shows each item as the look and feel does, with the item's description as its tool tip.
     */
    private static final class DescriptionRenderer implements ListCellRenderer<Object> {
        private final ListCellRenderer<Object> delegate;

        @SuppressWarnings("unchecked")
        DescriptionRenderer(ListCellRenderer<?> delegate) {
            this.delegate = delegate != null ? (ListCellRenderer<Object>) delegate : new DefaultListCellRenderer();
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component component = delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (component instanceof JComponent) {
                ((JComponent) component).setToolTipText(describe(value));
            }
            return component;
        }
    }
}
