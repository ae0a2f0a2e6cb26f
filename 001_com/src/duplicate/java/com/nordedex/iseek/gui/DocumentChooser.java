/*
 * Shows a modal dialog that lets the user pick documents, or a folder of documents, from the local
 * database services. chooseDocuments builds the dialog content, either at once or after the search
 * cache reports an update if it has not yet searched the whole database. It then shows the dialog
 * and turns the pressed button into a FolderOrDocuments selection. buildContent puts a service
 * tree on the left and a document table on the right. Each tree selection, subfolder toggle or
 * filter change runs updateSelection and showDocuments, which gather the folder's documents, keep
 * the allowed ones, apply the search text and push the result to the table; tree expansion and the
 * subfolder checkbox are persisted in Preferences.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.common.privateapi.LocalDatabaseServices;
import com.nordedex.geneious.laf.LafFonts;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFilter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption.FolderOrDocuments;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.plugin.WritableDatabaseServiceTree;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.FontUtilities;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.annotation.Nullable;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.virion.jam.panels.SearchPanel;
import org.virion.jam.panels.SearchPanelListener;
import org.virion.jam.util.SimpleListener;

/**
 * Dialog for choosing documents, or a folder of documents, from the local databases.
 */
public class DocumentChooser {

    /**
     * Unique ID of the synthetic tree node holding the caller's additional documents;
     * updateSelection compares the selected service's ID against it to show those documents
     * instead of scanning the cache.
     */
    private static final String ADDITIONAL_DOCUMENTS_SERVICE_ID = "additionalDocuments";

    /**
     * May be null (only through the second constructor); a null cache means no indexed document
     * list, so folders are searched one at a time and the "Use All Folders" button is never
     * offered.
     */
    private final DocumentSearchCache<? extends PluginDocument> searchCache;
    /**
     * Replaced on every buildContent call with the cache's documents sorted by
     * DocumentChooserComponent.DOCUMENT_COMPARATOR, or an empty list without a cache;
     * updateSelection scans it per folder.
     */
    private List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();

    private final Set<DocumentType<?>> documentTypes;
    private final DocumentFilter filter;
    private final String label;

    private List<AnnotatedPluginDocument> additionalDocuments;
    private List<DocumentField> fields;
    private boolean allowFolders;

    /**
     * Last confirmed selection; set by setSelection before the dialog opens to preselect rows, and
     * overwritten by chooseDocuments when a non-cancel button is pressed.
     */
    private FolderOrDocuments selection;

    private DocumentChooserComponent table;

    private JCheckBox subfoldersCheckBox;
    private SearchPanel searchPanel;

    GLabel subfoldersLabel;

    private static final String SELECT_OPTION = "Select";
    public static final String USE_ALL_FOLDERS_OPTION = "Use All Folders";
    public static final String USE_FOLDER_OPTION = "Use Folder";

    /**
     * Base preference node, narrowed by chooseDocuments to a child named by the caller's unique
     * identifier.
     */
    private Preferences preferences = Preferences.userNodeForPackage(DocumentChooser.class).node("DocumentChooser");
    private SimpleListener documentsListener;
    private Preferences treePreferences;

    WritableDatabaseServiceTree serviceTree;
    /**
     * Preference key for the subfolder checkbox, built from the document type names so that each
     * set of types remembers its own setting.
     */
    private String includeSubFoldersKey;

    /**
     * Last list passed to showDocuments before type and search filtering, kept so a change in the
     * search text can re-filter it without rescanning the folder.
     */
    private List<AnnotatedPluginDocument> currentDocuments;
    /**
     * Prefix of the label shown instead of the subfolder checkbox when there is no search cache;
     * searchingNotifier appends a searching notice to it.
     */
    private final String subfoldersNote = "Subfolders not included. ";
    private GButton jumpButton;

    /**
     * Requires a non-null cache, because the accepted document types are taken from the cache's
     * own single document type; no extra filter or label is used.
     */
    public DocumentChooser(DocumentSearchCache searchCache) {
        this.searchCache = searchCache;
        this.documentTypes = Collections.<DocumentType<?>>singleton(searchCache.getDocumentType());
        filter = null;
        label = null;
    }

    /**
     * Accepts any set of types, an optional DocumentFilter applied in matchesFilter, and an
     * optional label that replaces the generated description in the dialog title.
     */
    public DocumentChooser(DocumentSearchCache<?> searchCache, Set<DocumentType<?>> documentTypes,
                           DocumentFilter filter, @SuppressWarnings("SameParameterValue") String label) {
        //noinspection unchecked
        this.searchCache = (DocumentSearchCache<? extends PluginDocument>) searchCache;
        this.documentTypes = documentTypes;
        this.filter = filter;
        this.label = label;
    }

    public DocumentSelectionOption.FolderOrDocuments getSelection(){
        return selection;
    }

    /**
     * Counts documents per folder, crediting each document to its own folder and to every
     * WritableDatabaseService ancestor up the parent chain until a non-writable parent ends the
     * walk. For example, a document in folder B whose parent A is also writable adds 1 to both B
     * and A, so a parent's count includes its subfolders.
     */
    private static Map<WritableDatabaseService, Integer> countByService(List<AnnotatedPluginDocument> documents) {
        // a linked hash map keeps the services in the order they are first encountered
        Map<WritableDatabaseService, Integer> fileToCount = new LinkedHashMap<WritableDatabaseService, Integer>();
        for (AnnotatedPluginDocument doc : documents) {
            GeneiousService databaseService = doc.getDatabase();
            while (databaseService instanceof WritableDatabaseService) {
                WritableDatabaseService webService = (WritableDatabaseService) databaseService;
                Integer val = fileToCount.get(webService);
                if (val == null) {
                    val = 0;
                }
                fileToCount.put(webService, (val + 1));
                databaseService = databaseService.getParentService();
            }
        }
        return fileToCount;
    }

    /**
     * Sorts by human-readable name before joining so the same set of types always produces the
     * same key, whatever the set's iteration order; the joined parts are the simple class names of
     * each type's document class, separated by underscores.
     */
    private static String joinTypeNames(Set<DocumentType<?>> types) {
        List<DocumentType<?>> sorted = new ArrayList<DocumentType<?>>(types);
        Collections.sort(sorted, Comparator.comparing(o -> o.humanReadableName));
        return StringUtilities.join("_", Lists.transform(sorted, new Function<DocumentType<?>, String>() {
            @Nullable
            @Override
            public String apply(@Nullable DocumentType input) {
                //noinspection unchecked
                return input.classOfDocument.getSimpleName();
            }
        }));
    }

    /**
     * Returns true if the configuration was accepted, false if the user cancelled
     *
     * @param uniqueIdentifier a string to create sub preferences specific to this dialog
     * @param parent The parent component to the document chooser dialog
     * @param additionalDocuments additional documents that should selectable in the dialog
     * @param fields the fields passed to the document table and searched by the filter
     * @param allowFolders identifies if the dialog should allow the selection of folders of documents
     * @param allowAllFolders only effective if allowFolders == true.  Indicates whether the user should be able to select all folders or only specific
     *                        folders in a folder selection dialog
     * @return true if the user confirmed their selection, false if they cancelled the dialog
     */
    public boolean chooseDocuments(String uniqueIdentifier,
                                   final JComponent parent,
                                   List<AnnotatedPluginDocument> additionalDocuments,
                                   List<DocumentField> fields, boolean allowFolders, boolean allowAllFolders) {
        // These three are stored in fields because buildContent, updateSelection and matchesSearch
        // read them later, including when content is rebuilt from the documents listener.
        this.additionalDocuments = additionalDocuments;
        this.fields = fields;
        this.allowFolders = allowFolders;
        final JPanel content = new GPanel(new BorderLayout());
        content.setPreferredSize(new Dimension(850, 580));

        // An empty identifier keeps the shared "DocumentChooser" node; otherwise the settings go
        // to a child node specific to this caller.
        if(uniqueIdentifier.length() > 0) {
            this.preferences = preferences.node(uniqueIdentifier);
        }
        this.treePreferences = preferences.node("treePrefs");

        this.includeSubFoldersKey = "includeSubFolders_" + joinTypeNames(documentTypes);
        // Cleared once showDialog returns so that a late cache update does not rebuild content for
        // a dialog that is already closed.
        final AtomicBoolean dialogOpen = new AtomicBoolean(true);
        // With no cache or a complete index the real content can be built at once; otherwise a
        // loading throbber is shown and the listener below swaps in the real content on the next
        // cache update.
        if(searchCache == null || searchCache.hasSearchedEntireDatabase()) {
            content.add(buildContent(content), BorderLayout.CENTER);
        }
        else { //need to actually wait for the indexing to finished before showing the real dialog!
            JLabel throbber = GuiUtilities.getAnimatedLoadingThrobber(16);
            throbber.setOpaque(false);
            throbber.setForeground(Color.lightGray);
            throbber.setFont(FontUtilities.deriveFont(LafFonts.getBaseFont(), Font.BOLD, 24));
            throbber.setText("Waiting for indexing to finish...");
            JPanel spinnerPanel = new JPanel(new GridBagLayout());
            spinnerPanel.setBackground(Color.white);
            spinnerPanel.add(throbber);
            content.add(spinnerPanel, BorderLayout.CENTER);

            documentsListener = new SimpleListener() {
                public void objectChanged() {
                    // Cache notifications may arrive off the event thread, so the Swing rebuild is
                    // routed through invokeNowOrLater.
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        public void run() {
                            if(!dialogOpen.get()) {
                                return;
                            }
                            content.removeAll();
                            content.add(buildContent(content), BorderLayout.CENTER);
                            content.revalidate();
                        }
                    });
                }
            };
            searchCache.addDocumentsUpdatedListener(documentsListener);
        }

        content.addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
                // keep the dialog's default button disabled
                getDefaultButton(content).setEnabled(false);
            }
        });

        java.util.List<String> buttonOptions = new ArrayList<String>();
        buttonOptions.add(SELECT_OPTION);
        // All-folders selection needs the indexed cache, so it is offered only when folders are
        // allowed, the caller permits it and a cache exists; the buttons appear in the order
        // Select, Use All Folders, Use Folder, Cancel.
        if(allowAllFolders && allowFolders && searchCache != null) {
            buttonOptions.add(USE_ALL_FOLDERS_OPTION);
        }
        if(allowFolders){
            buttonOptions.add(USE_FOLDER_OPTION);
        }
        buttonOptions.add("Cancel");

        String[] options = buttonOptions.toArray(new String[buttonOptions.size()]);
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(options, "Select " + describeDocuments("documents"), parent, Dialogs.DialogIcon.NO_ICON);

        dialogOptions.setMaxWidth(900);
        dialogOptions.setMaxHeight(600);

        // Blocks until the user closes the dialog; choice is the text of the pressed button, so
        // the comparisons below match on the option strings.
        Object choice = Dialogs.showDialog(dialogOptions, content);

        dialogOpen.set(false);
        // Tree expansion is saved whichever button was pressed, including Cancel, so the next
        // dialog reopens with the same folders expanded.
        if(serviceTree != null) {
            ViewStateStore.saveTreeState(serviceTree, treePreferences);
        }
        // The subfolder preference is written only when the checkbox was built, which happens only
        // when a search cache exists.
        if(subfoldersCheckBox != null && subfoldersCheckBox.isEnabled()) {
            preferences.putBoolean(includeSubFoldersKey, subfoldersCheckBox.isSelected());
        }

        // An EMPTY selection stands for all folders here; "Use Folder" also falls back to EMPTY
        // when no service is selected in the tree.
        if(USE_ALL_FOLDERS_OPTION.equals(choice)) {
            selection = FolderOrDocuments.EMPTY;
        }
        if(USE_FOLDER_OPTION.equals(choice)) {
            WritableDatabaseService service = serviceTree != null ? serviceTree.getSelectedService() : null;
            if(service == null) {
                selection = FolderOrDocuments.EMPTY;
            }
            else {
                selection = new FolderOrDocuments(service);
            }
        }
        else if(SELECT_OPTION.equals(choice)){
            selection = table.getSelection();
        }

        // Cancel, or closing the dialog without a listed button, leaves the previous selection
        // untouched and returns false.
        return SELECT_OPTION.equals(choice) || USE_ALL_FOLDERS_OPTION.equals(choice) || USE_FOLDER_OPTION.equals(choice);
    }

    private JSplitPane buildContent(JPanel parent) {
        List<WritableDatabaseService> allRemotes = new ArrayList<WritableDatabaseService>(LocalDatabaseServices.getAllServices());

        Map<WritableDatabaseService, Integer> countByService = null;

        // Reset first so a missing cache yields an empty list rather than documents from an
        // earlier build.
        documents = Collections.emptyList();
        if(searchCache != null) {
            documents = searchCache.getDocuments(false);
            Collections.sort(documents, DocumentChooserComponent.DOCUMENT_COMPARATOR);
            countByService = countByService(documents);

        }

        // Additional documents get their own top-level node, a dummy service that always reports
        // itself available; its count is the list size and is recorded only when per-service
        // counts exist, that is, when there is a cache.
        if(!additionalDocuments.isEmpty()) {
            WritableDatabaseService.DummyService additionalDatabaseService = new WritableDatabaseService.DummyService(
                    "Additional Documents", ADDITIONAL_DOCUMENTS_SERVICE_ID,
                    StandardIcons.folder.getIcons()){

                @Override
                public ServiceStatus getStatus(boolean returnUnavailableIfLicensePreventsUsage) {
                    return ServiceStatus.AVAILABLE;
                }
            };
            if(countByService != null) {
                countByService.put(additionalDatabaseService, additionalDocuments.size());
            }
            allRemotes.add(additionalDatabaseService);

        }
        serviceTree = new WritableDatabaseServiceTree(allRemotes, searchCache != null, countByService);
        TreePath rootPath = serviceTree.getPathForRow(0);

        // Row 0 of the tree is its root; the root is passed to restoreExpansion with itself as the
        // selection, and when the tree has no rows both are empty.
        DefaultMutableTreeNode rootNode = rootPath != null ? (DefaultMutableTreeNode)rootPath.getLastPathComponent() : null;
        Set<DefaultMutableTreeNode> rootSelection = rootNode != null ? Collections.singleton(rootNode) : Collections.<DefaultMutableTreeNode>emptySet();
        ViewStateStore.restoreExpansion(serviceTree, treePreferences, rootNode, rootSelection);
        serviceTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                updateSelection(serviceTree);
            }
        });

        table = new DocumentChooserTable(documents, Collections.<AnnotatedPluginDocument>emptyList(), allowFolders, fields);

        // Reapplies a selection given through setSelection, or the one from an earlier confirmed
        // use, to the newly built table.
        if(selection != null) {
            table.setSelection(selection);
        }

        jumpButton = new GButton("Jump to Current Folder");
        // Moves the tree to the service currently selected in the main application, when that is a
        // writable database service, and scrolls it into view.
        jumpButton.addActionListener(event -> {
            GeneiousService netServer = ServiceUtilities.getSelectedService();
            if (netServer instanceof WritableDatabaseService) {
                serviceTree.setSelectedService((WritableDatabaseService) netServer);
                serviceTree.scrollPathToVisible(serviceTree.getSelectionPath());
            }
        });
        JPanel buttonPanel = new GPanel(new BorderLayout());
        buttonPanel.add(jumpButton, BorderLayout.WEST);

        JSplitPane documentChooserPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        documentChooserPanel.setBorder(null);
        documentChooserPanel.setContinuousLayout(true);

        JPanel leftPaneTopComponent = new JPanel(new BorderLayout());
        leftPaneTopComponent.add(jumpButton, BorderLayout.WEST);

        JPanel leftPane = new JPanel(new BorderLayout(0, 2));
        leftPane.add(leftPaneTopComponent, BorderLayout.NORTH);
        leftPane.add(new JScrollPane(serviceTree), BorderLayout.CENTER);

        documentChooserPanel.setLeftComponent(leftPane);


        JPanel rightPane = new JPanel(new BorderLayout());
        rightPane.add(table.getComponent(), BorderLayout.CENTER);
        rightPane.add(buttonPanel, BorderLayout.NORTH);

        if(searchCache != null) {
            // The checkbox defaults to showing subfolder documents when no preference has been
            // saved for this key.
            subfoldersCheckBox = new GCheckBox("Show In Subfolders", preferences.getBoolean(includeSubFoldersKey, true));
            subfoldersCheckBox.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    updateSelection(serviceTree);
                }
            });
            buttonPanel.add(subfoldersCheckBox, BorderLayout.WEST);
        }
        else {
            // Without a cache the subfolder option is not offered, and this label takes its place;
            // searchingNotifier later updates its text.
            subfoldersLabel = new GLabel(subfoldersNote, SwingConstants.LEFT);
            subfoldersLabel.setBorder(new EmptyBorder(0,5,0,5));
            buttonPanel.add(subfoldersLabel, BorderLayout.CENTER);
        }

        //filter option panel
        searchPanel = new SearchPanel("Filter", null, true, false, "",
                StandardIcons.search.getIcons().getIcon16(),
                StandardIcons.platformClose.getIcons().getIcon16(),
                StandardIcons.platformCloseRollover.getIcons().getIcon16());
        // Both events re-run showDocuments on the stored unfiltered list, and filterBySearch then
        // reads whatever text the panel holds.
        searchPanel.addSearchPanelListener(new SearchPanelListener() {
            public void searchStarted(String searchString) {
                showDocuments(currentDocuments);
            }

            public void searchStopped() {
                showDocuments(currentDocuments);
            }

        });

        searchPanel.setSize(searchPanel.getPreferredSize());

        JPanel searchPanelWrapper = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        searchPanelWrapper.add(searchPanel, gbc);
        searchPanelWrapper.setBorder(new EmptyBorder(0, 0, 2, 0));

        buttonPanel.add(searchPanelWrapper, BorderLayout.EAST);
        // Runs last, after the table, jump button and search panel exist, because showDocuments
        // and filterBySearch read all of them; this fills the table for the restored tree
        // selection.
        updateSelection(serviceTree);

        documentChooserPanel.setRightComponent(rightPane);

        // The tree gets a quarter of the content width; with the preferred width of 850 the
        // divider starts at 850 / 4 = 212 pixels.
        documentChooserPanel.setDividerLocation(parent.getPreferredSize().width / 4);
        return documentChooserPanel;
    }

    /**
     * Gathers the documents of the selected tree node and hands them to showDocuments; with
     * nothing selected an empty list is shown.
     */
    private void updateSelection(WritableDatabaseServiceTree tree) {
        List<AnnotatedPluginDocument> documentsToShow = new ArrayList<AnnotatedPluginDocument>();
        WritableDatabaseService remoteServer = tree.getSelectedService();
        // The jump button is disabled when the tree already shows the application's selected
        // service.
        jumpButton.setEnabled(remoteServer != ServiceUtilities.getSelectedService());
        boolean includeSubfolders = subfoldersCheckBox != null && subfoldersCheckBox.isSelected();
        String id = remoteServer != null ? remoteServer.getUniqueID() : null;
        if(id != null) {
            if(id.equals(ADDITIONAL_DOCUMENTS_SERVICE_ID)) {
                documentsToShow.addAll(additionalDocuments);
            }
            else {
                if(searchCache != null) {
                    for(AnnotatedPluginDocument doc : documents) {
                        DatabaseService db = doc.getDatabase();
                        if(db != null) {
                            String uniqueId = db.getUniqueID();

                            // A document matches its own folder, or any folder below it when
                            // subfolders are on; the added slash keeps sibling IDs apart, so for
                            // the ID "db/x" the folder "db/x/y" matches but "db/xy" does not.
                            if(uniqueId.equals(id) || (includeSubfolders && uniqueId.startsWith(id + "/"))) {
                                documentsToShow.add(doc);
                            }
                        }
                        else {
                            Logs.warning("Document " + doc.getName() + " has no database. This should only happen if someone deletes a " +
                                    "document from a shared database while you are viewing a document chooser.");
                        }
                    }
                }
                else {
                    // Without a cache the folder is searched in the background by
                    // FolderDocumentsSearchThread, and the list shown here for now stays empty.
                    searchService(remoteServer);
                }
            }
        }
        showDocuments(documentsToShow);
    }

    /**
     * Stores the unfiltered list first, then keeps documents of an accepted type that pass the
     * optional filter, and finally applies the search text.
     */
    final void showDocuments(List<AnnotatedPluginDocument> docs) {
        this.currentDocuments = docs;
        List<AnnotatedPluginDocument> acceptedDocuments = new ArrayList<AnnotatedPluginDocument>();
        for(AnnotatedPluginDocument doc : docs) {
            if(matchesFilter(doc)) {
                acceptedDocuments.add(doc);
            }
        }
        table.setDocuments(filterBySearch(acceptedDocuments));
    }

    /**
     * An empty search text returns the list unchanged; otherwise matching is case-insensitive
     * because both sides are lowercased.
     */
    private java.util.List<AnnotatedPluginDocument> filterBySearch(List<AnnotatedPluginDocument> documents) {
        String searchTerms = searchPanel.getSearchText().toLowerCase();
        if(searchTerms.length() > 0) {
            List<AnnotatedPluginDocument> matchingDocuments = new ArrayList<AnnotatedPluginDocument>();
            for(AnnotatedPluginDocument doc : documents) {
                if(matchesSearch(doc, searchTerms)) {
                    matchingDocuments.add(doc);
                }
            }
            return matchingDocuments;
        }
        return documents;
    }

    /**
     * Matches when the lowercased search text occurs in the document name or in the string form of
     * any non-null value of the chooser's fields.
     */
    private boolean matchesSearch(AnnotatedPluginDocument doc, String search) {
        if(doc.getName().toLowerCase().contains(search)) {
            return true;
        }
        for(DocumentField field : fields) {
            Object value = doc.getFieldValue(field);
            if(value != null) {
                if(value.toString().toLowerCase().contains(search)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A document must match one of the allowed types and, when a filter was given, be accepted by
     * it.
     */
    private boolean matchesFilter(AnnotatedPluginDocument filteredDoc) {
        if (!DocumentType.matches(documentTypes, filteredDoc)) {
            return false;
        }
        if (filter != null && !filter.accepts(filteredDoc)) {
            return false;
        }
        return true;
    }

    /**
     * Appends a searching notice to the subfolder label; it is scheduled only from searchService,
     * which runs only without a cache, the same case in which buildContent creates that label.
     */
    Runnable searchingNotifier = new Runnable() {
        public void run() {
            subfoldersLabel.setText(subfoldersNote + "Searching...");

        }
    };

    /**
     * Schedules the searching notice through CallSoon and starts a FolderDocumentsSearchThread
     * that is given this chooser and the folder to search.
     */
    private void searchService(final WritableDatabaseService service) {
        CallSoon.add(searchingNotifier, 100L, true);
        new FolderDocumentsSearchThread(this, service).start();
    }

    /**
     * Builds the noun for the dialog title "Select ...": an explicit label wins, a single type
     * uses its lowercased name with friendlier words for primers and the sequence types, a mix
     * made only of sequence and sequence-list types becomes "sequences", and anything else falls
     * back to the plural argument.
     */
    private String describeDocuments(String plural) {
        if(label != null) {
            return label;
        }
        String describeDocuments = plural;
        if(documentTypes.size() == 1) {
            DocumentType documentType = documentTypes.iterator().next();
            describeDocuments = documentType.humanReadableName.toLowerCase();
            if(documentType == DocumentType.OLIGO_DOC_TYPE) {
                describeDocuments = "primers";
            }
            if(documentType == DocumentType.NUCLEOTIDE_SEQUENCE_TYPE) {
                describeDocuments = "nucleotide sequences";
            }
            if(documentType == DocumentType.AMINO_ACID_SEQUENCE_TYPE) {
                describeDocuments = "protein sequences";
            }
            if (documentType == DocumentType.SEQUENCE_TYPE) {
                describeDocuments = "sequences";
            }
        }
        if(documentTypes.size() > 1) {
            boolean allSeqDocs = Sets.newHashSet(DocumentType.SEQUENCE_TYPE,
                    DocumentType.NUCLEOTIDE_SEQUENCE_TYPE,
                    DocumentType.AMINO_ACID_SEQUENCE_TYPE,
                    DocumentType.SEQUENCE_LIST_TYPE,
                    DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE,
                    DocumentType.PROTEIN_SEQUENCE_LIST_TYPE).containsAll(documentTypes);
            if(allSeqDocs) {
                describeDocuments = "sequences";
            }
        }
        return describeDocuments;
    }

    /**
     * Returns a new detached button when there is no root pane or no default button, so the
     * hierarchy listener can call setEnabled without a null check.
     */
    private JButton getDefaultButton(JComponent parent) {
        JRootPane rootPane = parent.getRootPane();
        if(rootPane != null) {
            JButton defaultButton = rootPane.getDefaultButton();
            if(defaultButton != null) {
                return defaultButton;
            }
        }
        return new JButton();
    }

    /**
     * Null is stored as EMPTY, so the non-null check in buildContent always applies whatever was
     * passed here.
     */
    public void setSelection(FolderOrDocuments selection) {
        if(selection == null){
            selection = FolderOrDocuments.EMPTY;
        }
        this.selection = selection;
    }
}
