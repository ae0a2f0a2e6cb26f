/*
 * Hosts the global search results. A scroll pane wraps a container whose single child is the
 * current builder's panel, and a footer shows search errors. updateResults resets keyboard focus,
 * then picks the recent-items builder when the result group's name is empty and the search-results
 * builder otherwise. Up, down and enter keys go to a CellFocusManager, whose focus changes scroll
 * the focused cell into view. Height listeners get the preferred height after content swaps,
 * status updates, builder notifications and scroll bar show or hide, and setSearchStatus needs
 * content to have been set first.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.IntConsumer;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.virion.jam.util.SimpleListener;

/**
 * The main panel containing all results from the search.
 * Can render the following:
 * - A search prompt
 * - Recently viewed items
 * - Search results
 * - Error messages and other information
 */
public final class SearchResultPanel extends JPanel {

    /**
     * Fixed content width in pixels; getPanelWidth adds the vertical scroll bar width, for example
     * 600 + 15 = 615.
     */
    static final int CONTENT_WIDTH = 600;

    private final Preferences preferences;
    private final CellFocusManager cellFocusManager;
    private ResultsPanelBuilder content;
    private final GPanel contentContainer;
    private final FooterPanel footerPanel;
    private final SearchOptions searchOptions;

    /**
     * Each listener receives this panel's preferred height in pixels.
     */
    private final List<IntConsumer> panelHeightChangeListeners = new ArrayList<>();

    private final JScrollPane scrollPane;

    public SearchResultPanel(Preferences preferences, SearchOptions parameters, SearchState status) {
        this.preferences = Objects.requireNonNull(preferences);
        this.searchOptions = Objects.requireNonNull(parameters);

        setLayout(new BorderLayout());

        cellFocusManager = new CellFocusManager();

        contentContainer = new GPanel(new BorderLayout());
        scrollPane = new JScrollPane(contentContainer);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setViewportBorder(BorderFactory.createEmptyBorder());
        scrollPane.getVerticalScrollBar().setUnitIncrement(15);
        // When the vertical bar appears or disappears, the panel repaints and reports its height
        // again.
        scrollPane.getVerticalScrollBar().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                super.componentShown(e);
                onScrollBarVisibilityChange();
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                super.componentHidden(e);
                onScrollBarVisibilityChange();
            }

            private void onScrollBarVisibilityChange() {
                repaint();
                onHeightChange();
            }
        });
        add(scrollPane, BorderLayout.CENTER);

        // Converts the focused cell's screen y into a y inside contentContainer. For example,
        // container at 200 and cell at 450 give a rectangle at y 250, as tall as the cell, which
        // is then scrolled into view.
        cellFocusManager.addListener(() -> cellFocusManager.getFocusedCell().ifPresent(focusedCell -> {
            int offset1 = contentContainer.getLocationOnScreen().y;
            int offset2 = focusedCell.getLocationOnScreen().y;
            Rectangle rectangle = new Rectangle(0, offset2 - offset1, contentContainer.getWidth(), focusedCell.getHeight());
            contentContainer.scrollRectToVisible(rectangle);
        }));

        footerPanel = new FooterPanel();
        footerPanel.setSearchStatus(status);
        add(footerPanel, BorderLayout.SOUTH);
    }

    /**
     * Set the results to be displayed in this search
     * @param newResults The matching results
     * @param currentStatus The search state (to determine if a searh is underway)
     */
    public void updateResults(SearchResultGroup newResults, SearchState currentStatus,
                              SearchState documentViewerCurrentStatus) {
        Objects.requireNonNull(newResults, "SearchResults must not be null.");
        // Focus is reset before the old cells are replaced by the new builder's cells.
        cellFocusManager.reset();

        if (content != null) {
            content.refresh();
        }

        // An empty group name selects the recent-items view instead of search results.
        if (newResults.getName().isEmpty()) {
            content = new ResultsPanelBuilder.RecentItemsPanelBuilder(preferences, newResults, cellFocusManager, searchOptions, currentStatus, documentViewerCurrentStatus);
        } else {
            content = new ResultsPanelBuilder.SearchResultsPanelBuilder(preferences, newResults, cellFocusManager, searchOptions, currentStatus, documentViewerCurrentStatus);
        }

        // The builder reports its own height changes through this listener.
        content.addListener(this::onHeightChange);
        setContent(content);
    }

    /**
     * @return How large the panel should be
     */
    public int getPanelWidth() {
        return CONTENT_WIDTH + scrollPane.getVerticalScrollBar().getWidth();
    }

    public void setContent(ResultsPanelBuilder content) {
        // The container holds one builder panel at a time. BorderLayout.NORTH keeps that panel at
        // its preferred height instead of stretching it.
        clearContent();
        contentContainer.add(content.getPanel(), BorderLayout.NORTH);
        revalidate();
        onHeightChange();
    }

    private void onHeightChange() {
        panelHeightChangeListeners.forEach(listener -> {
            listener.accept(getPreferredSize().height);
        });
    }

    /**
     * When the panel increases or decreases in size
     * (eg. When a search is conducted the panel may look very different)
     */
    public void addHeightChangeListener(IntConsumer listener) {
        panelHeightChangeListeners.add(listener);
    }

    public void setSearchStatus(SearchState status, SearchState documentViewerSearchStatus) {
        // content is null until updateResults or setContent has run, so calling this earlier
        // throws. The search status goes to onResults and the document viewer status to
        // onResultsUpdated.
        content.onResults(status);
        content.onResultsUpdated(documentViewerSearchStatus);
        footerPanel.setSearchStatus(status);
        onHeightChange();
    }

    public void addSearchOptionsChangedListener(SimpleListener listener) {
        searchOptions.addListener(listener);
    }

    public SearchOptions getSearchOptions() {
        return searchOptions;
    }

    private void clearContent() {
        GuiUtilities.removeContainerComponents(contentContainer);
    }

    /**
     * Key down event listener
     */
    public void keyDownPressed() {
        cellFocusManager.focusNext(CellFocusManager.EventSource.KEYBOARD);
    }

    /**
     * Key up event listener
     */
    public void keyUpPressed() {
        cellFocusManager.focusPrevious(CellFocusManager.EventSource.KEYBOARD);
    }

    /**
     * Enter down event listener
     */
    public void keyEnterPressed() {
        cellFocusManager.executeFocused();
    }

    /**
     * Empties the container and focus state; the content field keeps the last builder.
     */
    public void resetState() {
        clearContent();
        cellFocusManager.reset();
    }

    public void popupDismissed() {
        cellFocusManager.releaseFocus();
    }

    /**
     * The footer panel containing an error panel if there have been errors while searching
     */
    private static final class FooterPanel extends GPanel {
        private final ErrorPanel errorIndicator;
        /**
         * Null until setSearchStatus; the outer constructor sets it at once, and refreshLayout
         * dereferences it.
         */
        private SearchState status = null;

        public FooterPanel() {
            errorIndicator = new ErrorPanel();
            setLayout(new BorderLayout());
            setOpaque(true);
        }

        public void setSearchStatus(SearchState status) {
            this.status = status;
            refreshLayout();
        }

        /**
         * Rebuilds from nothing on each call. With no errors the footer is left empty, so it takes
         * no height.
         */
        private void refreshLayout() {
            GuiUtilities.removeContainerComponents(this);
            setBackground(PanelStyler.contentBackground);

            if (status.getErrors().size() > 0) {
                errorIndicator.update(status);
                setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
                add(errorIndicator.getPanel(), BorderLayout.CENTER);
            }

            revalidate();
            repaint();
        }
    }

    /**
     * A panel to display exceptions which were caught while searching.
     */
    private static final class ErrorPanel extends ResultPanel {
        @Override
        public void update(SearchState status) {
            // Sets 2 px padding on each side and replaces the panel content with a freshly built
            // error row.
            setPanelPadding(2, 2, 2, 2);
            setContent2(buildErrorPanel(status));
        }

        private GPanel buildErrorPanel(SearchState status) {
            GPanel errorPanel = new GPanel();
            errorPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
            List<? extends Exception> exceptions = status.getErrors();
            if (exceptions.size() > 0) {
                // The label shows only the first message plus a count of the rest. For example,
                // three errors give "Error: <first message> (and 2 more)".
                String errorText = "Error: " + exceptions.get(0).getMessage();
                if (exceptions.size() > 1) {
                    errorText += " (and " + (exceptions.size() - 1) + " more)";
                }
                GLabel error = new GLabel(errorText);
                error.setForeground(PanelStyler.errorColor);
                errorPanel.add(error);

                GButton details = new GButton("Details");
                // Client property that some Swing look and feels read to draw a smaller button.
                details.putClientProperty("JComponent.sizeVariant", "small");
                // The dialog gets the first exception as its main error. The extra text lists
                // every other exception with its index, message and stack trace.
                details.addActionListener(l -> {
                    StringBuilder exceptionMessage = new StringBuilder();
                    exceptionMessage.append("A total of ").append(exceptions.size()).append(" exception(s) were encountered, they may/may not be related.").append("\n");
                    if(exceptions.size() > 1) {
                        exceptionMessage.append("Below are additional stack traces from exceptions other than the first:").append("\n");
                        for(Exception e : exceptions) {
                            // Entries equal to the first are skipped; Exception uses identity
                            // equality unless a subclass overrides it, so normally only that first
                            // object is skipped.
                            if(e.equals(exceptions.get(0))) {
                                continue;
                            }
                            exceptionMessage.append("\n");
                            exceptionMessage.append("Exception Index: ").append(exceptions.indexOf(e)).append("\n");
                            exceptionMessage.append("Message: ").append(e.getMessage()).append("\n");
                            exceptionMessage.append(ErrorUtilities.getStackTraceText(e));
                        }
                    }
                    ErrorUtilities.showErrorDialog(
                            "Error(s) were encountered while performing document search.",
                            exceptions.get(0),
                            "",
                            exceptionMessage.toString(),
                            Dialogs.DialogIcon.WARNING, true
                    );
                });
                errorPanel.add(details);
            }
            return errorPanel;
        }
    }
}
