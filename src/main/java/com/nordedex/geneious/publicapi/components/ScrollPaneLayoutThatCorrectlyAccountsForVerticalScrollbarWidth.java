package com.nordedex.geneious.publicapi.components;

import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.ScrollPaneLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

/**
 * A scroll pane layout whose preferred width includes the vertical scroll bar whenever the scroll pane will need
 * one. The standard layout only counts the scroll bar if the viewport is already smaller than its view, so a scroll
 * pane held to a maximum height asks for too little width and its content is squeezed (or cut off) by the scroll
 * bar once it appears.
 */
public class ScrollPaneLayoutThatCorrectlyAccountsForVerticalScrollbarWidth extends ScrollPaneLayout {

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        Dimension size = super.preferredLayoutSize(parent);
        if (vsbPolicy != VERTICAL_SCROLLBAR_AS_NEEDED || vsb == null || viewport == null || viewport.getView() == null
                || !(parent instanceof JScrollPane)) {
            return size;
        }
        Component view = viewport.getView();
        if (view instanceof Scrollable && ((Scrollable) view).getScrollableTracksViewportHeight()) {
            return size;
        }
        Dimension viewSize = view.getPreferredSize();
        Dimension extentSize = viewport.toViewCoordinates(viewport.getSize());
        boolean alreadyCounted = viewSize.height > extentSize.height;
        if (alreadyCounted) {
            return size;
        }
        Insets insets = parent.getInsets();
        int available = parent.getMaximumSize().height - insets.top - insets.bottom;
        if (colHead != null && colHead.isVisible()) {
            available -= colHead.getPreferredSize().height;
        }
        if (viewSize.height > available) {
            size.width += vsb.getPreferredSize().width;
        }
        return size;
    }
}
