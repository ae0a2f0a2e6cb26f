/*
 * Wraps a GPanel for result displays. Subclasses render a SearchState in update and swap their
 * content in through setContent2, which empties the panel before adding the new content in the
 * centre. The constructor applies a 2-pixel border and the shared styling. The other helpers pass
 * size, padding, colour and visibility straight to the panel, which callers embed through
 * getPanel.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

abstract class ResultPanel {
    private final GPanel panel = new GPanel();

    public ResultPanel( ) {
        this.panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        this.panel.setLayout(new BorderLayout());
        PanelStyler.stylePanel(this.panel);
    }

    public abstract void update(SearchState state);

    private void clearPanel() {
        GuiUtilities.removeContainerComponents(panel);
    }

    protected void revalidatePanel() {
        panel.revalidate();
    }

    protected void repaintPanel() {
        panel.repaint();
    }

    protected void setPanelSize(int width, int height) {
        this.panel.setPreferredSize(new Dimension(width, height));
    }

    /**
     * Replaces the constructor's 2-pixel border.
     */
    protected void setPanelPadding(int top, int left, int down, int right) {
        this.panel.setBorder(BorderFactory.createEmptyBorder(top, left, down, right));
    }

    /**
     * Clearing first keeps a single child in the centre. Swing needs revalidatePanel and
     * repaintPanel afterwards for a change to a shown panel to appear.
     */
    protected void setContent2(JPanel panel) {
        clearPanel();
        this.panel.add(panel, BorderLayout.CENTER);
    }

    protected void setPanelBackground(Color color) {
        panel.setBackground(color);
    }

    protected void setPanelVisible(boolean visible) {
        panel.setVisible(visible);
    }

    public GPanel getPanel() {
        return panel;
    }
}
