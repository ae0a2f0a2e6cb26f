/*
 * Builds the Swing panel that lists global search results as one vertical column of rows in a
 * GridBagLayout. The base constructor sets up the layout and then calls the subclass's
 * buildSections hook. Subclasses add components in order through addComponent, which puts each on
 * the next grid row and registers action cells with the shared focus manager. One subclass shows
 * recent documents and folders, or a placeholder when there are none. The other lays out note,
 * header, feature, document, folder and action sections, plus searching indicators, "No Results"
 * labels and a status message area. Later search progress comes in through onResults and
 * onResultsUpdated, and listeners registered with addListener fire whenever a result section
 * reports a change.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextArea;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.application.launcherwrapper.GeneiousUriHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;
import java.util.Optional;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Owns one GPanel and a single GridBagConstraints object whose row counter grows as components are
 * added, so the visual order is exactly the order of add calls made during buildSections.
 */
abstract class ResultsPanelBuilder {

    protected final Preferences preferences;
    private final CellFocusManager focusManager;
    private final GPanel panel;
    /**
     * Shared by every add; only gridy changes after construction, so each new component lands one
     * row below the previous one and stretches to the full width.
     */
    private final GridBagConstraints layoutConstraints;
    private final SimpleListenerManager listeners = new SimpleListenerManager();

    /**
     * The constraints and panel are created before buildSections runs, because subclasses call
     * addComponent from that hook. Subclass fields assigned in buildSections must not have field
     * initializers, since Java runs those after this constructor returns and would overwrite the
     * values.
     */
    public ResultsPanelBuilder(Preferences preferences, SearchResultGroup group, CellFocusManager focusManager, SearchOptions options, SearchState state, SearchState executionState) {
        this.preferences = preferences;
        layoutConstraints = createConstraints();
        panel = new GPanel(new GridBagLayout());
        this.focusManager = focusManager;
        buildSections(group, options, state, executionState);
        // Runs after all cells are built, so the filter applies to the complete set of registered
        // cells.
        focusManager.setFilter(group.getName());
        PanelStyler.stylePanel(panel);
    }

    protected abstract void buildSections(SearchResultGroup group, SearchOptions options, SearchState state, SearchState executionState);

    protected abstract void refresh();

    protected void addSection(ResultPanel section) {
        addComponent(section.getPanel());
    }

    /**
     * Accepts null because createCell returns null for hidden, empty sections.
     */
    protected void addCell(ResultsSection cell) {
        if(cell != null) addComponent(cell.getPanel());
    }

    /**
     * A null component returns before gridy is incremented, so skipped sections leave no empty
     * row. GridBagLayout copies the constraints when a component is added, which is why the shared
     * object can be changed afterwards without moving rows already placed. For example, the first
     * component goes to row 0, the second to row 1, and so on.
     */
    protected void addComponent(JComponent component) {
        if(component == null) return;
        panel.add(component, layoutConstraints);
        if(component instanceof AbstractActionCell) {
            focusManager.addCell((AbstractActionCell) component);
            // Action cells keep their own preferred height but are forced to a width of 600.
            component.setPreferredSize(new Dimension(600, component.getPreferredSize().height));
        }
        layoutConstraints.gridy = layoutConstraints.gridy + 1;
    }

    /**
     * The row counter is not decremented, so components added later still go below the last used
     * row.
     */
    protected void removeComponent(JComponent component) {
        panel.remove(component);
        panel.revalidate();
    }

    /**
     * Fills a section with the group's results of the given types. Returns null only when the
     * section is empty and hideIfUnflagged is true; for example, a group with no folders yields
     * null for the "Folder" cell. Otherwise, when the section changes, every cell in the panel is
     * re-registered with the focus manager and this builder's listeners are fired.
     */
    protected ResultsSection createCell(String noun, ResultsSection.FilterHeader headerPanel, SearchResultGroup group, boolean hideIfUnflagged, SearchResultItemType... types) {
        ResultsSection cell = new ResultsSection(noun, headerPanel);
        cell.setResults(group.getResultsOfTypes(types), focusManager);
        if (cell.getCellCount() == 0 && hideIfUnflagged) return null;
        cell.addListener(() -> {
            focusManager.registerCells(panel);
            fireListeners();
        });
        return cell;
    }

    private void fireListeners() {
        listeners.fire();
    }

    /**
     * Produces a 600×1 strip whose only visible part is a one-pixel top border line.
     */
    protected GPanel createSeparator() {
        GPanel separator = new GPanel(new BorderLayout());
        separator.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, PanelStyler.darkBorderColor));
        separator.setPreferredSize(new Dimension(600, 1));
        return separator;
    }

    /**
     * The weight of 1.0 plus horizontal fill make every row take the panel's full width; rows
     * start at 0.
     */
    private GridBagConstraints createConstraints() {
        GridBagConstraints layoutConstraints = new GridBagConstraints();
        layoutConstraints.weightx = 1.0;
        layoutConstraints.gridy = 0;
        layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
        return layoutConstraints;
    }

    public void addListener(SimpleListener listener) {
        listeners.add(listener);
    }

    public GPanel getPanel() {
        return panel;
    }

    /**
     * Uses a service-specific search cell when the currently selected service is writable, and
     * falls back to the local search cell otherwise.
     */
    protected void addHeader(String text, SearchOptions options) {
        Optional<WritableDatabaseService> service = getWritableSelectedService();
        if(service.isPresent()) {
            addComponent(SearchActionCells.createServiceSearchCell(text, service.get(), options));
        }else {
            addComponent(SearchActionCells.createLocalSearchCell(text, options));
        }
    }

    /**
     * instanceof is false for null, so having no selected service also produces an empty Optional.
     */
    private static Optional<WritableDatabaseService> getWritableSelectedService() {
        GeneiousService selectedService = ServiceUtilities.getSelectedService();
        if(selectedService instanceof WritableDatabaseService) {
            return Optional.of((WritableDatabaseService) selectedService);
        }
        return Optional.empty();
    }


    /**
     * No-op by default; only the search results builder reacts to progress updates.
     */
    public void onResults(SearchState state) {

    }

    public void onResultsUpdated(SearchState state) {

    }

    /**
     * Shows a header, a find-in-document cell and the recent documents and folders, with no query
     * text.
     */
    static final class RecentItemsPanelBuilder extends ResultsPanelBuilder {

        public RecentItemsPanelBuilder(Preferences preferences, SearchResultGroup group, CellFocusManager focusManager, SearchOptions options, SearchState state, SearchState executionState) {
            super(preferences, group, focusManager, options, state, executionState);
        }

        @Override
        protected void buildSections(SearchResultGroup group, SearchOptions options, SearchState state, SearchState executionState) {
            addHeader("", options);
            addComponent(SearchActionCells.createFindInDocumentCell("", DocumentUtilities.getSelectedDocuments()));
            // With results, the document and folder sections are each hidden when they have no
            // entries. With none at all, a centred explanatory message is shown instead.
            if(group.getResults().size() > 0) {
                addCell(createCell("Recent Document", null, group, true, SearchResultItemType.DOCUMENT));
                addCell(createCell("Recent Folder", null, group, true, SearchResultItemType.FOLDER));
            } else {
                addComponent(createNoRecentItemsPanel());
            }
        }

        private GPanel createNoRecentItemsPanel() {
            GPanel panel = new GPanel();
            panel.setPreferredSize(new Dimension(600, 300));
            panel.setLayout(new FlowLayout(FlowLayout.CENTER));
            panel.setBorder(BorderFactory.createEmptyBorder(30, 30, 30, 30));
            // HTML lets the label centre its text and break it onto two lines.
            String html = "<html><center>"
                    + "Your recently accessed documents and folders will be shown here as you browse<br />"
                    + "your files"
                    + "</center></html>";
            GLabel label = new GLabel();
            label.setText(html);
            label.setForeground(PanelStyler.secondaryTextColor);
            panel.add(label);
            return panel;
        }

        /**
         * Nothing here changes after the panel is built, so refresh does nothing.
         */
        @Override
        protected void refresh() {

        }

    }
    /**
     * Lays out the sections for a typed query and updates indicators, empty labels and status
     * messages as search states arrive.
     */
    static final class SearchResultsPanelBuilder extends ResultsPanelBuilder {

        private SearchingIndicator throbber;
        /**
         * Stays null when the feature section is disabled or hidden, and every use checks for
         * that.
         */
        private SearchingIndicator featureThrobber;
        private ResultsSection documentCell;
        private ResultsSection featureCell;
        private GPanel documentEmptyPanel;
        private GPanel featureEmptyPanel;
        /**
         * Container whose single child is replaced by updateResultsPanel with at most one status
         * message.
         */
        private GPanel resultsPanel;

        public SearchResultsPanelBuilder(Preferences preferences, SearchResultGroup group, CellFocusManager focusManager, SearchOptions options, SearchState state, SearchState executionState) {
            super(preferences, group, focusManager, options, state, executionState);
        }

        @Override
        protected void buildSections(SearchResultGroup group, SearchOptions options, SearchState state, SearchState secondaryState) {
            String groupName = group.getName();
            // The shared-link note is added only when isGeneiousUri accepts the group name, and it
            // is placed above the header.
            if(GeneiousUriHandler.isGeneiousUri(groupName)) {
                addNote(groupName);
            }
            addHeader(groupName, options);
            addDocumentNote(group.getName());
            // Built before the document section, so feature results appear above document results.
            if(GlobalSearch.isSearchWithinDocumentsEnabled()) {
                addFeatureSection(group, secondaryState);
            }
            addDocumentSection(group, options, state);
            // Folder and action sections disappear entirely when they have no matches.
            addCell(createCell("Folder",      null, group, true,  SearchResultItemType.FOLDER          ));
            addCell(createCell("Action",      null, group, true,  SearchResultItemType.ACTION          ));
        }

        private void addNote(String message) {
            addComponent(SearchActionCells.createSharedLinkCell(message));
        }

        private void addDocumentSection(SearchResultGroup group, SearchOptions options, SearchState state) {
            // hideIfUnflagged is false here, so createCell never returns null for documents, and
            // later calls to documentCell.getCellCount() are safe.
            documentCell = createCell("Document",  ResultsSection.FilterHeader.create(options), group, false, SearchResultItemType.DOCUMENT);
            addCell(documentCell);
            this.throbber = SearchingIndicator.forDocuments(state);
            addSection(throbber);
            // The "No Results" label starts visible only when there are no document cells and the
            // state is empty.
            documentEmptyPanel = createNoResultsPanel(documentCell.getCellCount() == 0 && state.isEmpty());
            addComponent(documentEmptyPanel);
            resultsPanel = new GPanel(new BorderLayout());
            resultsPanel.setBorder(BorderFactory.createEmptyBorder());
            addComponent(resultsPanel);
            updateResultsPanel(state);
        }

        private void addFeatureSection(SearchResultGroup group, SearchState executionState) {
            // The section is hidden when the group is unflagged and has no within-document
            // results. In that case the method returns early and featureThrobber and
            // featureEmptyPanel stay null.
            featureCell  = createCell("Current Document Feature",  null, group, !group.isFlagged(), SearchResultItemType.WITHIN_DOCUMENT);
            addCell(featureCell);
            if(featureCell == null) return;
            featureThrobber = SearchingIndicator.forFeatures(executionState);
            addSection(featureThrobber);
            featureEmptyPanel = createNoResultsPanel(featureCell == null || featureCell.getCellCount() == 0 && executionState.isEmpty());
            addComponent(featureEmptyPanel);
        }

        private void addDocumentNote(String name) {
            addComponent(SearchActionCells.createFindInDocumentCell(name, DocumentUtilities.getSelectedDocuments()));
        }

        /**
         * The document throbber always exists because addDocumentSection runs on every build. Only
         * the labels are hidden; the panels' visibility is left unchanged.
         */
        @Override
        protected void refresh() {
            throbber.hide();
            if(featureThrobber != null) featureThrobber.hide();
        }

        @Override
        public void onResults(SearchState state) {
            super.onResults(state);
            throbber.update(state);
            if (state.isEmpty()) documentEmptyPanel.setVisible(documentCell.getCellCount() == 0);
            updateResultsPanel(state);
        }

        @Override
        public void onResultsUpdated(SearchState state) {
            if(featureThrobber != null) {
                featureThrobber.update(state);
                if (state.isEmpty()) featureEmptyPanel.setVisible(featureCell.getCellCount() == 0);
            }
        }

        /**
         * Clears the previous message and then picks at most one, in this priority order: corrupt
         * index, failed databases, symbols-only query, incomplete indexing. For example, a state
         * that is corrupt and also has failed names shows only the rebuild message.
         */
        private void updateResultsPanel(SearchState state) {
            GuiUtilities.removeContainerComponents(resultsPanel);
            GPanel panel = null;
            if(state.isIndexCorrupt()) panel = createRebuildIndexPanel();
            else if(state.getNames().size() > 0) panel = createFailedPanel(state);
            else if(state.isSpecialSymbolsMatched()) panel = createSymbolsOnlyPanel();
            else if(state.isIndexingIncomplete()) panel = createIndexingPanel();
            if(panel != null) resultsPanel.add(panel);
        }

        /**
         * The argument sets the initial visibility; later updates toggle it directly.
         */
        private GPanel createNoResultsPanel(boolean thisIsVisible) {
            GPanel emptyPanel = new GPanel(new FlowLayout(FlowLayout.LEFT));
            emptyPanel.setVisible(thisIsVisible);
            GLabel label = new GLabel("No Results Found");
            label.setForeground(PanelStyler.mutedTextColor);
            emptyPanel.add(label);
            emptyPanel.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 0));
            PanelStyler.stylePanel(emptyPanel);
            return emptyPanel;
        }

        /**
         * For names ["A", "B", "C"], the message is: Search failed on "A" and 2 others, with
         * "databases are" in the description; a single name gives "database is". An empty list
         * leaves both strings empty, but updateResultsPanel only calls this when at least one name
         * exists.
         */
        private GPanel createFailedPanel(SearchState executionState) {
            String message = "";
            List<String> names = executionState.getNames();
            String description = "";
            int size = names.size();
            if(size >= 1) {
                message = "Search failed on \"" + names.get(0) + "\"";
                if(size > 1) {
                    message += " and " + (names.size() - 1) + " others";
                }
                description = "Please check the " + (size > 1 ? "databases are" : "database is") + " accessible and try again.";
            }
            return createMessagePanel(message, description, createRetryPanel());
        }

        /**
         * The explanation sits behind a help button instead of a description text, so the message
         * panel shows the bold line alone.
         */
        private GPanel createSymbolsOnlyPanel() {
            GButton button = GuiUtilities.createHelpButton("Search", "<html>"
                                                                           + "Your search query consists entirely of special symbols (non-alphanumeric characters) that are reserved by the local database search system.<br /><br />"
                                                                           + "This limitation only exists when your search query contains no letters or numbers. You can combine symbols with alphanumeric characters in your search query. Otherwise if the name of your documents contain only special symbols, you can try searching with <b>Match: Any</b> and identify them using another criteria such as a specific metadata value.<br /><br />"
                                                                           + "Please note that this limitation only applies to local document searches. Searching for folders, actions, or files on shared databases will not be affected."
                                                                           + "</html>");
            GPanel panel = new GPanel(new BorderLayout());
            panel.add(button);
            return createMessagePanel("Search failed on local documents - query contains only symbols", null, panel);
        }

        private GPanel createIndexingPanel() {
            return createMessagePanel("Indexing is in progress...", "Document results may be incomplete for this search.", createRetryPanel());
        }

        /**
         * Clicking Rebuild recreates the search index of the first local database service, and
         * does nothing if there are none.
         */
        private GPanel createRebuildIndexPanel() {
            GButton button = new GButton("Rebuild");
            button.addActionListener(e -> {
                List<WritableDatabaseService> services = PrivateApiUtilities.getLocalDatabaseServices();
                if(services.size() > 0) services.get(0).recreateSearchIndex();
            });
            GPanel panel = new GPanel(new BorderLayout());
            panel.add(button);
            return createMessagePanel("Search failed on local documents - index is corrupt or missing", null, panel);
        }

        /**
         * The bold message goes at the top and the wrapping, read-only description below it,
         * separated by a 5-pixel strut. Without a description, the message is centred alone. The
         * optional button panel sits on the right inside a highlighted, bordered box.
         */
        private GPanel createMessagePanel(String message, String description, GPanel buttonPanel) {
            GPanel mainPanel = new GPanel(new BorderLayout());
            mainPanel.setBorder(BorderFactory.createEmptyBorder(6, 10, 10, 10));
            GPanel innerPanel = new GPanel(new BorderLayout());
            innerPanel.setOpaque(true);
            innerPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, PanelStyler.borderHighlightColor), BorderFactory.createEmptyBorder(5, 10, 5, 10)));
            innerPanel.setBackground(PanelStyler.highlightPanelColor);
            GPanel textPanel = new GPanel(new BorderLayout());
            GPanel labelPanel = new GPanel(new BorderLayout());
            GLabel label = new GLabel("<html><b>" + message + "</b></html>");
            label.setForeground(PanelStyler.primaryTextColor);
            labelPanel.add(label, BorderLayout.CENTER);
            if (description != null) labelPanel.add(Box.createVerticalStrut(5), BorderLayout.SOUTH);
            textPanel.add(labelPanel, description != null ? BorderLayout.NORTH : BorderLayout.CENTER);
            if (description != null) {
                GTextArea descriptionText = new GTextArea(description);
                descriptionText.setOpaque(false);
                descriptionText.setEditable(false);
                descriptionText.setLineWrap(true);
                descriptionText.setWrapStyleWord(true);
                descriptionText.setForeground(PanelStyler.primaryTextColor);
                PanelStyler.shrinkFont(descriptionText);
                textPanel.add(descriptionText, BorderLayout.CENTER);
            }
            if (buttonPanel != null) innerPanel.add(buttonPanel, BorderLayout.EAST);
            innerPanel.add(textPanel, BorderLayout.CENTER);
            mainPanel.add(innerPanel, BorderLayout.NORTH);
            return mainPanel;
        }

        /**
         * Retry reruns the current search text through GlobalSearchManager.
         */
        private GPanel createRetryPanel() {
            GButton button = new GButton("Retry");
            button.addActionListener(e -> GlobalSearchManager.refreshSearchText());
            GPanel buttonPanel = new GPanel(new BorderLayout());
            buttonPanel.add(button, BorderLayout.CENTER);
            return buttonPanel;
        }

        /**
         * The two static instances, one for documents and one for features, are handed to every
         * builder, so their label text and visibility are shared across builders.
         */
        static final class SearchingIndicator extends ResultPanel {

            private final JLabel label = GuiUtilities.getAnimatedLoadingThrobber(13);

            private static final SearchingIndicator documentInstance = new SearchingIndicator();
            private static final SearchingIndicator featureInstance = new SearchingIndicator();

            private SearchingIndicator() {
                setPanelPadding(2, 5, 2, 2);
                setPanelSize(600, 30);
                GPanel panel = new GPanel(new FlowLayout(FlowLayout.LEFT));
                panel.setPreferredSize(new Dimension(600, 30));
                label.setForeground(PanelStyler.secondaryTextColor);
                label.setText("Searching...");
                panel.add(label);
                setContent2(panel);
            }

            /**
             * The panel is shown only when the state has no errors and isAborted returns true. The
             * label shows the state's message and follows the same visibility.
             */
            @Override
            public void update(SearchState state) {
                boolean visible = state.getErrors().size() == 0 && state.isAborted();
                label.setText(state.getMessage());
                setPanelVisible(visible);
                if (!visible) label.setVisible(false);
                else label.setVisible(true);
            }

            /**
             * Hides only the animated label; the panel's own visibility is left as it was.
             */
            public void hide() {
                label.setVisible(false);
            }

            /**
             * Updates the shared document instance from the given state before returning it, so it
             * never starts out stale.
             */
            public static SearchingIndicator forDocuments(SearchState state) {
                documentInstance.update(state);
                return documentInstance;
            }

            public static SearchingIndicator forFeatures(SearchState state) {
                featureInstance.update(state);
                return featureInstance;
            }
        }
    }

}
