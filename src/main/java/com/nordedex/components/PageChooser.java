package com.nordedex.components;

import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;

import javax.swing.JButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Chooses a page out of a number of pages: "Page [n] of N" with buttons for the previous and next page. Pages are
 * numbered from 1.
 */
public class PageChooser extends GPanel {

    private final SpinnerNumberModel pageModel = new SpinnerNumberModel(1, 1, 1, 1);
    private final GLabel ofLabel = new GLabel();
    private final JButton previousButton = new GButton("<");
    private final JButton nextButton = new GButton(">");
    private final List<ActionListener> changeListeners = new CopyOnWriteArrayList<>();
    /** True while the page range is being changed by the program, so the listeners are not told. */
    private boolean updating = false;

    public PageChooser() {
        super(new FlowLayout(FlowLayout.LEFT, LookAndFeelUtilities.getStandardGap(), 0));
        JSpinner pageSpinner = new JSpinner(pageModel);
        previousButton.setToolTipText("Previous page");
        nextButton.setToolTipText("Next page");
        previousButton.addActionListener(e -> pageModel.setValue(Math.max(1, getPage() - 1)));
        nextButton.addActionListener(e -> pageModel.setValue(Math.min(getMaximumPage(), getPage() + 1)));
        pageModel.addChangeListener(e -> {
            updateControls();
            if (!updating) {
                ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "pageChanged");
                for (ActionListener listener : changeListeners) {
                    listener.actionPerformed(event);
                }
            }
        });
        add(previousButton);
        add(new GLabel("Page"));
        add(pageSpinner);
        add(ofLabel);
        add(nextButton);
        updateControls();
    }

    /**
     * Adds a listener told when the user chooses another page.
     */
    public void addChangeListener(ActionListener listener) {
        changeListeners.add(listener);
    }

    /**
     * @return the chosen page, from 1
     */
    public int getPage() {
        return pageModel.getNumber().intValue();
    }

    /**
     * Sets how many pages there are (at least 1), moving the chosen page onto the last one if it was past it. This
     * does not tell the listeners.
     */
    public void setMaximumPage(int pages) {
        int maximum = Math.max(1, pages);
        updating = true;
        try {
            if (getPage() > maximum) {
                pageModel.setValue(maximum);
            }
            pageModel.setMaximum(maximum);
        } finally {
            updating = false;
        }
        updateControls();
    }

    private int getMaximumPage() {
        return ((Number) pageModel.getMaximum()).intValue();
    }

    private void updateControls() {
        ofLabel.setText("of " + getMaximumPage());
        previousButton.setEnabled(getPage() > 1);
        nextButton.setEnabled(getPage() < getMaximumPage());
    }
}
