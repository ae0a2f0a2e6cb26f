package com.nordedex.geneious.privateApi.components;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import org.virion.jam.panels.SearchPanel;
import org.virion.jam.panels.SearchPanelListener;

import javax.swing.JTextField;
import java.awt.BorderLayout;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The field that filters the documents shown to those matching its text, as the user types. It can be collapsed
 * (hidden, e.g. until the user asks for it from the View menu or starts typing in the document table), and is
 * disabled where what is shown can't be filtered. Listeners are told the text to filter by, or that there is none.
 */
public class FilterPanel extends GPanel {
    private final SearchPanel searchPanel = new SearchPanel("Filter", null, true, false, "",
            StandardIcons.search.getIcons().getIcon16(), StandardIcons.platformClose.getIcons().getIcon16(),
            StandardIcons.platformCloseRollover.getIcons().getIcon16());
    private final List<SearchPanelListener> listeners = new CopyOnWriteArrayList<SearchPanelListener>();
    private boolean collapsed = true;

    public FilterPanel() {
        super(new BorderLayout());
        add(searchPanel, BorderLayout.CENTER);
        searchPanel.setVisible(false);
        searchPanel.addSearchPanelListener(new SearchPanelListener() {
            @Override
            public void searchStarted(String searchText) {
                fireSearchTextChanged();
            }

            @Override
            public void searchStopped() {
                fireSearchTextChanged();
            }
        });
        searchPanel.addEscapePressedWhenEmptyListener(() -> setCollapsed(true));
    }

    /**
     * @param listener told each time the filter text changes, and by {@link #fireSearchTextChanged()}
     */
    public void addSearchListener(SearchPanelListener listener) {
        listeners.add(listener);
    }

    /**
     * Tells the listeners the current filter text (or that there is none), e.g. after what they filter has
     * changed.
     */
    public void fireSearchTextChanged() {
        String text = searchPanel.getSearchText();
        for (SearchPanelListener listener : listeners) {
            if (text.isEmpty()) {
                listener.searchStopped();
            } else {
                listener.searchStarted(text);
            }
        }
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * Hides or shows the field. Hiding it keeps its text and so the filter.
     */
    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
        searchPanel.setVisible(!collapsed);
        revalidate();
        repaint();
    }

    /**
     * Clears the filter text (telling the listeners if there was any) and hides the field.
     */
    public void resetStateAndCollapse() {
        if (!searchPanel.getSearchText().isEmpty()) {
            searchPanel.clearSearchText();
        }
        setCollapsed(true);
    }

    /**
     * Puts the text in the field, with the caret at its end, and filters by it.
     */
    public void setText(String text) {
        searchPanel.setSearchText(text);
        JTextField field = searchPanel.getSearchTextField();
        field.setCaretPosition(field.getDocument().getLength());
    }

    /**
     * Enables or disables typing in the field.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        searchPanel.getSearchTextField().setEnabled(enabled);
    }

    /**
     * Moves the keyboard focus into the field.
     */
    @Override
    public void requestFocus() {
        searchPanel.requestFocusInWindow();
    }
}
