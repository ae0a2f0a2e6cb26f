package com.nordedex.geneious.privateApi;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out a container's visible components one below the other from the top, each centred horizontally at its
 * preferred size (no wider than the container and its maximum size allow), with a fixed gap around and between
 * them. Suits a message or a few buttons shown in the middle of an otherwise empty panel.
 */
public class CenteringLayout implements LayoutManager {
    private final int gap;

    /**
     * @param gap the space in pixels between the components and from the container's edges
     */
    public CenteringLayout(int gap) {
        this.gap = gap;
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        // components are laid out in the container's own order; nothing to record
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        // components are laid out in the container's own order; nothing to forget
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return layoutSize(parent, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return layoutSize(parent, false);
    }

    private Dimension layoutSize(Container parent, boolean preferred) {
        synchronized (parent.getTreeLock()) {
            int width = 0;
            int height = gap;
            for (Component component : parent.getComponents()) {
                if (!component.isVisible()) {
                    continue;
                }
                Dimension size = preferred ? component.getPreferredSize() : component.getMinimumSize();
                width = Math.max(width, size.width);
                height += size.height + gap;
            }
            Insets insets = parent.getInsets();
            return new Dimension(width + 2 * gap + insets.left + insets.right, height + insets.top + insets.bottom);
        }
    }

    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int availableWidth = Math.max(0, parent.getWidth() - insets.left - insets.right - 2 * gap);
            int y = insets.top + gap;
            for (Component component : parent.getComponents()) {
                if (!component.isVisible()) {
                    continue;
                }
                Dimension preferred = component.getPreferredSize();
                Dimension maximum = component.getMaximumSize();
                int width = Math.min(Math.min(preferred.width, maximum.width), availableWidth);
                if (width != preferred.width) {
                    // text components wrap to the width they are given, which changes their height
                    component.setSize(width, Short.MAX_VALUE);
                    preferred = component.getPreferredSize();
                }
                int height = Math.min(preferred.height, maximum.height);
                int x = insets.left + gap + (availableWidth - width) / 2;
                component.setBounds(x, y, width, height);
                y += height + gap;
            }
        }
    }
}
