/*
 * Builds the action cells that global search offers: search a database, open a shared-document
 * link, and find inside the selected documents. Search cells choose their title, icon and match
 * type from a guess made from the query and from the search depth. When run, they make sure the
 * target database is selected in the service tree, waiting for the selection when needed, then
 * show the search panel and start a basic search. The frame, menu helper and standard actions are
 * all looked up as Optionals, so the cells do nothing when the main frame is not an ISeekFrame.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.core.services.ServicePanel;
import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.publicapi.components.OverlayIcons;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.application.MainMenuManager;
import com.nordedex.iseek.application.StandardActions;
import com.nordedex.iseek.application.launcherwrapper.GeneiousUriHandler;
import com.nordedex.iseek.databasepanel.BasicSearchPanel;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionListener;

import org.jdom.Element;
import org.virion.jam.framework.AbstractFrame;

public final class SearchActionCells {
    private SearchActionCells(){}

    /**
     * Gives null when there is no local database, because createSearchCell returns null for a null
     * service.
     */
    public static GenericActionCell createLocalSearchCell(String queryString, SearchOptions searchOptions) {
        return createSearchCell(queryString, "Local Database", ListSearch.getLocalDatabase(), searchOptions);
    }
    public static GenericActionCell createSharedLinkCell(String searchQuery) {
        // The title becomes plural when the link holds more than one URN.
        return new GenericActionCell("openGeneiousSharedDocumentLink", "Go to linked document" + (GeneiousUriHandler.hasMultipleUrns(searchQuery) ? "s" : "") , "", StandardIcons.alias.getIcons()) {
            @Override
            protected void _onExecute() {
                GeneiousUriHandler.openUri(searchQuery);
                GlobalSearchManager.trackUsage("toSharedDocumentLink");
            }

            @Override
            public String getCellTypeForUsageTracking() {
                return "geneiousSharedDocLink";
            }
        };
    }

    public static GenericActionCell createServiceSearchCell(String queryString, WritableDatabaseService serviceToSearch, SearchOptions searchOptions) {
        return createSearchCell(queryString, serviceToSearch.getFolderName(), serviceToSearch, searchOptions);
    }

    /**
     * Returns null for a null service. Similarity guesses keep their match type; any other guess
     * becomes a name-only text search for SHALLOW and an any-field text search for DEEP, and any
     * other depth throws. Example: a text query with SHALLOW depth gives TEXT_NAME.
     */
    private static GenericActionCell createSearchCell(String queryString, String databaseName, WritableDatabaseService serviceToSearch, SearchOptions searchOptions) {
        if(serviceToSearch == null) {
            return null;
        }
        String description = "";
        Icons icons;
        String title;
        BasicSearchPanel.MatchType finalMatchType = BasicSearchPanel.BasicQueryInput.guessSearchMatchType(queryString);
        if(finalMatchType.equals(BasicSearchPanel.MatchType.NUCLEOTIDE_SIMILARITY)) {
            title =  "Search in \"" + databaseName + "\" by Nucleotide Similarity...";
            icons = StandardIcons.nucleotideSearch.getIcons();
        } else if(finalMatchType.equals(BasicSearchPanel.MatchType.PROTEIN_SIMILARITY)) {
            title = "Search in \"" + databaseName + "\" by Protein Similarity...";
            icons = StandardIcons.proteinSearch.getIcons();
        } else {
            title = "Search in \"" + databaseName + "\"...";
            icons = IconUtilities.getIconsFromPrefix("searchFolder");
            SearchDepth searchDepth = searchOptions.getDepth();
            if(searchDepth == SearchDepth.SHALLOW) {
                finalMatchType = BasicSearchPanel.MatchType.TEXT_NAME;
            } else if(searchDepth == SearchDepth.DEEP) {
                finalMatchType = BasicSearchPanel.MatchType.TEXT_ANY;
            } else {
                throw new UnsupportedOperationException("Unimplemented match type for search depth: " + searchDepth);
            }
        }

        // The anonymous class needs an effectively final copy, because finalMatchType is
        // reassigned above.
        BasicSearchPanel.MatchType finalMatchType1 = finalMatchType;
        // The cell id removes spaces from the name, so "Local Database" becomes
        // "extendedSearchInLocalDatabase".
        return new GenericActionCell("extendedSearchIn" + databaseName.replace(" ", ""), title, description, icons) {
            @Override
            public void _onExecute() {
                withSearchPanel(serviceToSearch, selectedPanel -> {
                    if (selectedPanel instanceof DatabaseServicePanel) {
                        DatabaseServicePanel panel = ((DatabaseServicePanel) selectedPanel);
                        showSearchPanel(panel);
                        // A null or empty query only opens the search panel, without running a
                        // search.
                        if (queryString != null && !queryString.isEmpty()) {
                            panel.doBasicSearch(queryString, false, finalMatchType1, true);
                        }
                    }
                });
                GlobalSearchManager.trackUsage("toAdvancedSearch");
            }

            @Override
            protected void _appendCellSelectionUsageParameters(Element usageLogElement) {}

            @Override
            public String getCellTypeForUsageTracking() {
                return "useExtendedSearch";
            }
        };
    }

    /**
     * An empty list gives "Selected Document", more than one gives "Selected Documents", and
     * exactly one gives its quoted name.
     */
    public static GenericActionCell createFindInDocumentCell(String searchQuery, List<AnnotatedPluginDocument> documentsToSearch) {
        String docTitle;
        if(documentsToSearch.isEmpty()) {
            docTitle = "Selected Document";
        } else if(documentsToSearch.size() > 1) {
            docTitle = "Selected Documents";
        } else {
            docTitle = "\"" + documentsToSearch.get(0).getName() + "\"";
        }
        return new GenericActionCell("findInSelectedDocument", "Find in " + docTitle + "...", "", IconUtilities.getIcons("find16.png", "find24.png", "find32.png", "find48.png", "find64.png")) {
            @Override
            public void _onExecute() {
                // The query reaches the Find action as the event's action command.
                ActionEvent event = new ActionEvent(new NonInstantiable(), 0, searchQuery);
                getFindAction().ifPresent(a -> a.actionPerformed(event));
            }

            @Override
            public String getCellTypeForUsageTracking() {
                return "findInSelectedDocument";
            }

            // The cell can run only while a Find action exists and is enabled.
            @Override
            public boolean isExecutable() {
                return getFindAction().isPresent() && getFindAction().get().isEnabled();
            }
        };
    }

    /**
     * Empty when there is no ISeekFrame, no menu helper, or no standard actions.
     */
    public static Optional<StandardActions> getStandardActions2() {
        return getMenuHelper().isPresent() ? Optional.ofNullable(getMenuHelper().get().getStandardActions()) : Optional.empty();
    }

    private static Optional<GeneiousAction> getFindAction() {
        return getStandardActions2().isPresent() ? Optional.ofNullable(getStandardActions2().get().getFindAction()) : Optional.empty();
    }

    /**
     * When the target service is already selected, the callback runs at once. Otherwise a listener
     * is added before selecting by id, so the callback gets the newly selected panel. The listener
     * then removes itself through the AtomicReference, because the lambda cannot refer to itself
     * while it is being created. A null service throws from requireNonNull.
     */
    private static void withSearchPanel(WritableDatabaseService serviceToSearch, Consumer<ServicePanel> and) {
        getMainFrame().ifPresent(frame -> {
            GeneiousService selectedService = ServiceUtilities.getSelectedService();
            boolean needToSelectDatabase = !Objects.requireNonNull(serviceToSearch).getUniqueID().equals(selectedService == null ? null : selectedService.getUniqueID());
            if(needToSelectDatabase) {
                JTree tree = frame.getServiceTree().getTree();
                AtomicReference<Runnable> clanger = new AtomicReference<>(null);
                TreeSelectionListener listener = e -> {
                    and.accept(frame.getSelectedServicePanel());
                    if(clanger.get() != null) {
                        clanger.get().run();
                    }
                };
                clanger.set(() -> tree.removeTreeSelectionListener(listener));
                tree.addTreeSelectionListener(listener);
                ListSearch.selectServiceById(serviceToSearch.getUniqueID());
            } else {
                and.accept(frame.getSelectedServicePanel());
            }
        });
    }

    private static Icons overlayIcons(Icons baseIcons, Icons icons) {
        return new OverlayIcons(baseIcons, 1.0, 1.0, 1.0, 0.5, 0.5, 0.7, 0.7, 0.7, icons);
    }


    /**
     * Empty when there is no main frame or it is of another type, since instanceof is false for
     * null.
     */
    private static Optional<ISeekFrame> getMainFrame() {
        AbstractFrame mainFrame = GuiUtilities.getMainFrame();
        if(mainFrame instanceof ISeekFrame) {
            return Optional.of((ISeekFrame) mainFrame);
        }
        return Optional.empty();
    }

    /**
     * Toggles "search in folder" only while the search panel is hidden, so running the cell again
     * does not hide it.
     */
    private static void showSearchPanel(DatabaseServicePanel panel) {
        getMenuHelper().ifPresent(menuHelper -> {
            if (!panel.getSearchPanel().isVisible()) {
                ((GeneiousAction.ToggleAction) menuHelper.getStandardActions().getSearchInFolderAction()).actionToggled(new ActionEvent(new Object(), ActionEvent.ACTION_PERFORMED, ""), true);
            }
        });
    }

    /**
     * The AtomicReference only carries the value out of the lambda; the result is empty with no
     * frame or a null menu helper.
     */
    private static Optional<MainMenuManager> getMenuHelper() {
        AtomicReference<MainMenuManager> toReturn = new AtomicReference<>(null);
        getMainFrame().ifPresent(frame -> toReturn.set(frame.getMenuHelper()));
        return Optional.ofNullable(toReturn.get());
    }

}
