/*
 * Runs a dialog that lets the user pick documents from a tree of database folders, or a whole
 * folder, and reports the choice as a FolderOrDocuments value. showDialog sets up preferences,
 * then builds the split pane at once or shows a loading label that is replaced by buildContent
 * each time the search cache reports updates. In buildContent, tree selection, the subfolder
 * checkbox and the filter box all lead through refreshDocuments, showDocuments and filterBySearch
 * into the table. With no search cache, folder contents come from a background
 * FolderDocumentsSearchThread, and SearchResultsUpdater applies its results. Call
 * setFolderOrDocuments before showDialog to preselect, and read getFolderOrDocuments after it
 * returns true.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.laf.LookAndFeelUtilities;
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
 * Dialog for choosing documents or a folder.
 */
public class DocumentChooser {

    /**
     * Unique ID of the dummy service that holds additionalDocuments; refreshDocuments compares the
     * selected service's ID against it to show that list instead of scanning the cache.
     */
    private static final String ADDITIONAL_DOCUMENTS_ID = "additionalDocuments";

    /**
     * May be null (second constructor); every use checks for that, and without a cache folder
     * contents are searched asynchronously, with no subfolder checkbox and no "Use All Folders"
     * option.
     */
    private final DocumentSearchCache<? extends PluginDocument> documentSearchCache;
    /**
     * All cached documents, sorted by name; replaced in buildContent and left empty when there is
     * no cache.
     */
    private List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
    private final Set<DocumentType<?>> documentTypes;
    private final DocumentFilter documentFilter;
    /**
     * When non-null, used as-is in the dialog title instead of the label derived from
     * documentTypes.
     */
    private final String fixedName;

    /**
     * Set by showDialog and must be non-null before buildContent runs, which calls isEmpty on it.
     */
    private List<AnnotatedPluginDocument> additionalDocuments;
    private List<DocumentField> documentFields;
    private boolean allowFolderSelection;
    /**
     * Serves as both input and output: a preselection from setFolderOrDocuments applied to the
     * table, and the user's choice after showDialog.
     */
    private DocumentSelectionOption.FolderOrDocuments folderOrDocuments;

    private DocumentChooserComponent documentTable;
    private JCheckBox showSubfoldersCheckBox;
    private SearchPanel searchPanel;

    /**
     * Created only when there is no search cache; package-visible so searchingLabelUpdater and
     * SearchResultsUpdater can change its text.
     */
    GLabel subfolderLabel;

    private static final String SELECT_OPTION = "Select";
    public static final String USE_ALL_FOLDERS = "Use All Folders";
    public static final String USE_FOLDER = "Use Folder";

    /**
     * showDialog replaces this with a child node named by a non-empty prefsID, so each caller ID
     * keeps its own tree and checkbox state.
     */
    private Preferences preferences = Preferences.userNodeForPackage(DocumentChooser.class).node("DocumentChooser");
    private SimpleListener documentsUpdatedListener;
    private Preferences treePreferences;
    /**
     * Package-visible so SearchResultsUpdater can check whether the searched folder is still the
     * selected one.
     */
    WritableDatabaseServiceTree serviceTree;
    /**
     * Built as "includeSubFolders_" plus describeDocumentTypes, so each distinct set of document
     * types remembers its own checkbox state.
     */
    private String subfolderPrefKey;

    /**
     * Holds the unfiltered folder contents so the filter box can be re-applied or cleared without
     * scanning again.
     */
    private List<AnnotatedPluginDocument> currentDocuments; // The documents of the selected folder shown in the main table, in the right pane. (Before being filtered by the search string.)
    private final String subfoldersNotIncludedText = "Subfolders not included. ";

    private GButton jumpButton;

    /**
     * Uses the cache's single document type with no filter and no fixed name; searchCache must be
     * non-null here because its type is read.
     */
    public DocumentChooser(DocumentSearchCache searchCache) {
        this.documentSearchCache = searchCache;
        this.documentTypes = Collections.<DocumentType<?>>singleton(searchCache.getDocumentType());
        this.documentFilter = null;
        this.fixedName = null;
    }

    /**
     * searchCache may be null; types must be non-null because the title label and the type
     * matching read it, while filter and name may be null.
     */
    public DocumentChooser(DocumentSearchCache<?> searchCache, Set<DocumentType<?>> types, DocumentFilter filter, String name) {
        this.documentSearchCache = (DocumentSearchCache<? extends PluginDocument>) searchCache;
        this.documentTypes = types;
        this.documentFilter = filter;
        this.fixedName = name;
    }

    public DocumentSelectionOption.FolderOrDocuments getFolderOrDocuments() {
        return folderOrDocuments;
    }

    /**
     * Each document adds one to its own folder and to every writable ancestor found through
     * getParentService, so a folder's count covers its subfolders: a document in A/B counts once
     * for B and once for A. The walk stops at the first non-writable service, and a document with
     * no database adds nothing because null fails instanceof.
     */
    private Map<WritableDatabaseService, Integer> countByService(List<AnnotatedPluginDocument> documents) {
        Map<WritableDatabaseService, Integer> serviceCounts = new LinkedHashMap<WritableDatabaseService, Integer>();

        for (AnnotatedPluginDocument doc : documents) {
            GeneiousService service = doc.getDatabase();
            while (service instanceof WritableDatabaseService) {
                WritableDatabaseService writableDatabaseService = (WritableDatabaseService) service;
                Integer count = serviceCounts.get(writableDatabaseService);
                if (count == null) {
                    count = 0;
                }
                serviceCounts.put(writableDatabaseService, ++count);
                service = service.getParentService();
            }
        }
        return serviceCounts;
    }

    /**
     * Sorting by human-readable name makes the result independent of the set's iteration order, so
     * the same types always produce the same preference key; the class simple names are then
     * joined with "_".
     */
    private static String describeDocumentTypes(Set<DocumentType<?>> types) {
        List<DocumentType<?>> documentTypeList = new ArrayList<DocumentType<?>>(types);

        Collections.sort(documentTypeList, Comparator.comparing(o -> o.humanReadableName));

        Function<DocumentType<?>, String> typeNameFunction = new Function<DocumentType<?>, String>() {
            @Override
            public String apply(@Nullable DocumentType documentType) {
                return documentType.classOfDocument.getSimpleName();
            }
        };

        return StringUtilities.join("_", Lists.transform(documentTypeList, typeNameFunction));
    }

    /**
     * Returns after Dialogs.showDialog yields the pressed option: true for Select, Use All Folders
     * or Use Folder, and false for Cancel or any other result, in which case folderOrDocuments is
     * left as it was.
     */
    public boolean showDialog(
            String prefsID,
            JComponent parent,
            List<AnnotatedPluginDocument> additionalDocuments,
            List<DocumentField> documentFields,
            boolean allowFolderSelection,
            boolean includeUseAllFolders
    ) {
        this.additionalDocuments = additionalDocuments;
        this.documentFields = documentFields;
        this.allowFolderSelection = allowFolderSelection;
        final JPanel mainPanel = new GPanel(new BorderLayout());
        mainPanel.setPreferredSize(new Dimension(850, 580));

        // An empty prefsID keeps the shared "DocumentChooser" node, so such choosers share their
        // saved state.
        if (prefsID.length() > 0) {
            preferences = preferences.node(prefsID);
        }
        treePreferences = preferences.node("treePrefs");
        // Must be set before buildContent runs, because the checkbox reads its default from this
        // key.
        subfolderPrefKey = "includeSubFolders_" + describeDocumentTypes(documentTypes);

        // Stops the documents-updated listener from rebuilding the panel once the dialog has closed.
        final AtomicBoolean active = new AtomicBoolean(true);

        // Without a cache, or once the cache has searched the whole database, the content is built
        // straight away; otherwise a loading label stands in, and every cache update rebuilds the
        // whole content on the event thread while the dialog is still open.
        if(null == documentSearchCache || documentSearchCache.hasSearchedEntireDatabase()) {
            mainPanel.add(buildContent(mainPanel), BorderLayout.CENTER);
        } else {
            JLabel throbber = GuiUtilities.getAnimatedLoadingThrobber(16);
            throbber.setOpaque(false);
            throbber.setForeground(Color.lightGray);
            throbber.setFont(FontUtilities.deriveFont(LookAndFeelUtilities.getDefaultFont(), Font.BOLD, 24));
            throbber.setText("Waiting for indexing to finish...");
            JPanel centerPanel = new JPanel(new GridBagLayout());
            centerPanel.setBackground(Color.white);
            centerPanel.add(throbber);
            mainPanel.add(centerPanel, BorderLayout.CENTER);
            documentsUpdatedListener = () -> ThreadUtilities.invokeNowOrLater(() -> {
                if(active.get()) {
                    mainPanel.removeAll();
                    mainPanel.add(buildContent(mainPanel), BorderLayout.CENTER);
                    mainPanel.revalidate();
                }
            });
            documentSearchCache.addDocumentsUpdatedListener(documentsUpdatedListener);
        }

        // Runs on every hierarchy change, including when the panel is placed in the dialog;
        // getDefaultButton falls back to an unattached button, so the call does nothing harmful
        // before a root pane exists.
        mainPanel.addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
                // disables the dialog's default button.
                getDefaultButton(mainPanel).setEnabled(false);
            }
        });

        // Option order is Select, then Use All Folders (only with folder selection allowed, a
        // cache and the flag set), then Use Folder (with folder selection allowed), then Cancel;
        // for example allowFolderSelection true and includeUseAllFolders false gives Select, Use
        // Folder, Cancel.
        List<String> options = new ArrayList<String>();
        options.add(SELECT_OPTION);
        if (includeUseAllFolders && allowFolderSelection && documentSearchCache != null) {
            options.add(USE_ALL_FOLDERS);
        }
        if (allowFolderSelection) {
            options.add(USE_FOLDER);
        }
        options.add("Cancel");

        String[] optionArray = options.toArray(new String[options.size()]);

        // Builds titles such as "Select primers" or "Select sequences", or "Select documents" when
        // no single label applies.
        String title = "Select " + getDocumentTypeLabel("documents");
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(optionArray, title, parent, Dialogs.DialogIcon.NO_ICON);
        dialogOptions.setMaxWidth(900);
        dialogOptions.setMaxHeight(600);
        Object result = Dialogs.showDialog(dialogOptions, mainPanel);

        // Clearing the flag stops later cache updates from rebuilding the now-hidden panel.
        active.set(false);

        if (serviceTree != null) {
            ViewStateStore.saveTreeState(serviceTree, treePreferences);
        }

        // The checkbox state is saved only when the checkbox exists and is enabled.
        if (showSubfoldersCheckBox != null && showSubfoldersCheckBox.isEnabled()) {
            preferences.putBoolean(subfolderPrefKey, showSubfoldersCheckBox.isSelected());
        }
        // Use All Folders maps to EMPTY; Use Folder maps to the tree's selected service, or EMPTY
        // when none is selected; Select takes the table's own selection.
        if (USE_ALL_FOLDERS.equals(result)) {
            folderOrDocuments = DocumentSelectionOption.FolderOrDocuments.EMPTY;
        }
        if (USE_FOLDER.equals(result)) {
            WritableDatabaseService selectedService = null;
            if (serviceTree != null) {
                selectedService = serviceTree.getSelectedService();
            }
            if (selectedService == null) {
                folderOrDocuments = DocumentSelectionOption.FolderOrDocuments.EMPTY;
            } else {
                folderOrDocuments = new DocumentSelectionOption.FolderOrDocuments(selectedService);
            }
        } else if (SELECT_OPTION.equals(result)) {
            folderOrDocuments = documentTable.getSelectionOption();
        }

        return SELECT_OPTION.equals(result) || USE_ALL_FOLDERS.equals(result) || USE_FOLDER.equals(result);
    }

    /**
     * Creates the tree, table, jump button, checkbox or label, and filter box, and reassigns the
     * matching fields; it is called again by the cache-update listener, so those fields always
     * refer to the latest build.
     */
    private JSplitPane buildContent(JPanel mainPanel) {
        // setup the folder tree
        List<GeneiousService> implicitServices = new ArrayList<GeneiousService>(ListSearch.getRootServices());
        Map<WritableDatabaseService, Integer> serviceCounts = null;

        // Reset first so that, with no cache, refreshDocuments and the table see an empty list
        // rather than stale documents from an earlier build.
        documents = Collections.emptyList();
        if (documentSearchCache != null) {
            documents = documentSearchCache.getDocuments(false);
            Collections.sort(documents, DocumentChooserComponent.NAME_ORDER);
            serviceCounts = countByService(documents);
        }

        // Extra documents appear under a dummy root folder that always reports itself available;
        // its count is the list size rather than a tally from countByService.
        if (!additionalDocuments.isEmpty()) {
            WritableDatabaseService additionalService = new WritableDatabaseService.DummyService("Additional Documents", ADDITIONAL_DOCUMENTS_ID, StandardIcons.folder.getIcons()) {
                @Override
                public ServiceStatus getStatus(boolean checkForLicenseRelatedIssues) {
                    return ServiceStatus.AVAILABLE;
                }
            };
            if (serviceCounts != null) {
                serviceCounts.put(additionalService, additionalDocuments.size());
            }
            implicitServices.add(additionalService);
        }

        serviceTree = new WritableDatabaseServiceTree(implicitServices, documentSearchCache != null, serviceCounts);
        // The node in the tree's first row, when there is one, is passed to restoreExpansion
        // together with the saved preferences and a set holding just that node.
        TreePath rootPath = serviceTree.getPathForRow(0);
        DefaultMutableTreeNode root = rootPath != null ? (DefaultMutableTreeNode) rootPath.getLastPathComponent() : null;
        Set<DefaultMutableTreeNode> expandedNodes = root != null ? Collections.singleton(root) : Collections.<DefaultMutableTreeNode>emptySet();
        ViewStateStore.restoreExpansion(serviceTree, treePreferences, root, expandedNodes);

        serviceTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                refreshDocuments(serviceTree);
            }
        });

        // right panel
        documentTable = new DocumentChooserTable(documents, Collections.<AnnotatedPluginDocument>emptyList(), allowFolderSelection, this.documentFields);
        // Applies any preselection given through setFolderOrDocuments.
        if (folderOrDocuments != null) {
            documentTable.setSelectionOption(folderOrDocuments);
        }

        jumpButton = new GButton("Jump to Current Folder");
        // Selects in the tree the service currently selected in the main application, only when
        // that service is writable, and scrolls it into view; refreshDocuments disables the button
        // while the tree already shows that service.
        jumpButton.addActionListener(e -> {
            GeneiousService currentService = ServiceUtilities.getSelectedService();
            if (currentService instanceof WritableDatabaseService) {
                serviceTree.setSelectedService((WritableDatabaseService) currentService);
                serviceTree.scrollPathToVisible(serviceTree.getSelectionPath());
            }
        });
        JPanel buttonPanel = new GPanel(new BorderLayout());
        buttonPanel.add(jumpButton, BorderLayout.WEST);

        // With a cache, the checkbox defaults to true and each change refreshes the table; without
        // one, a label explains that subfolders are left out and later shows the search progress
        // and result text.
        if (documentSearchCache != null) {
            showSubfoldersCheckBox = new GCheckBox("Show In Subfolders", preferences.getBoolean(subfolderPrefKey, true));
            showSubfoldersCheckBox.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    refreshDocuments(serviceTree);
                }
            });
            buttonPanel.add(showSubfoldersCheckBox, BorderLayout.WEST);
        } else {
            subfolderLabel = new GLabel(subfoldersNotIncludedText, GLabel.LEFT);
            subfolderLabel.setBorder(new EmptyBorder(0, 5, 0, 5));
            buttonPanel.add(subfolderLabel, BorderLayout.CENTER);
        }

        searchPanel = new SearchPanel("Filter", null, true, false, "", StandardIcons.search.getIcons().getIcon16(), StandardIcons.platformClose.getIcons().getIcon16(), StandardIcons.platformCloseRollover.getIcons().getIcon16());
        // Both starting and clearing a search re-filter currentDocuments, the unfiltered folder
        // contents, so the folder is not scanned again.
        searchPanel.addSearchPanelListener(new SearchPanelListener() {
            @Override
            public void searchStarted(String text) {
                showDocuments(currentDocuments);
            }

            @Override
            public void searchStopped() {
                showDocuments(currentDocuments);
            }
        });

        searchPanel.setSize(searchPanel.getPreferredSize());
        JPanel wrapperForSearch = new JPanel(new GridBagLayout());
        GridBagConstraints contraints = new GridBagConstraints();
        wrapperForSearch.add(searchPanel, contraints);
        wrapperForSearch.setBorder(new EmptyBorder(0, 0, 2, 0));
        buttonPanel.add(wrapperForSearch, BorderLayout.EAST);

        // Must come after jumpButton, searchPanel and documentTable are created, since
        // refreshDocuments and showDocuments use all three.
        refreshDocuments(serviceTree);
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.setBorder(null);
        splitPane.setContinuousLayout(true);
        JPanel topLeft = new JPanel(new BorderLayout());
        // Adding jumpButton here moves it out of buttonPanel, because a Swing component has only
        // one parent, so it shows above the tree.
        topLeft.add(jumpButton, BorderLayout.WEST);
        JPanel borderPanel = new JPanel(new BorderLayout(0, 2));
        borderPanel.add(topLeft, BorderLayout.NORTH);
        borderPanel.add(new JScrollPane(serviceTree), BorderLayout.CENTER);
        splitPane.setLeftComponent(borderPanel);
        JPanel rightSide = new JPanel(new BorderLayout());
        rightSide.add(documentTable.getComponent2(), BorderLayout.CENTER);
        rightSide.add(buttonPanel, BorderLayout.NORTH);
        splitPane.setRightComponent(rightSide);
        // With the 850-pixel preferred width, the divider starts at 212 pixels, a quarter of the
        // width.
        splitPane.setDividerLocation(mainPanel.getPreferredSize().width / 4);

        return splitPane;
    }

    /**
     * A cached document is shown when it passes type and filter checks and its database ID equals
     * the folder's, or, with subfolders shown, starts with the folder ID plus "/": for folder
     * "db/a", "db/a/b" matches only with the checkbox ticked and "db/ab" never does. Additional
     * documents are shown without type checks, no selection shows nothing, and without a cache the
     * table is emptied while an async search runs.
     */
    private void refreshDocuments(WritableDatabaseServiceTree serviceTree) {
        WritableDatabaseService serviceForFolder = serviceTree.getSelectedService();
        // The jump button is useful only when the tree shows a different service from the
        // application's selection.
        jumpButton.setEnabled(serviceForFolder != ServiceUtilities.getSelectedService());

        boolean showInSubFolders = showSubfoldersCheckBox != null && showSubfoldersCheckBox.isSelected();
        String folderServiceId = serviceForFolder != null ? serviceForFolder.getUniqueID() : null;

        List<AnnotatedPluginDocument> docsInSelectedFolder = new ArrayList<AnnotatedPluginDocument>();
        if (folderServiceId != null) {
            if (folderServiceId.equals(ADDITIONAL_DOCUMENTS_ID)) {
                docsInSelectedFolder.addAll(additionalDocuments);
            } else if(documentSearchCache != null) {
                for (AnnotatedPluginDocument document : documents) {
                    if (!matchesTypeAndFilter(document)) {
                        continue;
                    }
                    DatabaseService database = document.getDatabase();
                    if (database != null) {
                        String urnService = database.getUniqueID();
                        if (urnService.equals(folderServiceId)) {
                            docsInSelectedFolder.add(document);
                        } else if (showInSubFolders && urnService.startsWith(folderServiceId + "/")) {
                            docsInSelectedFolder.add(document);
                        }
                    } else {
                        Logs.warning("Document " + document.getName() + " has no database. " +
                                "This should only happen if someone deletes a document " +
                                "from a shared database while you are viewing a document chooser.");
                    }
                }
            } else {
                searchServiceAsync(serviceForFolder);
            }
        }
        showDocuments(docsInSelectedFolder);
    }

    /**
     * Package-visible so SearchResultsUpdater can show async results; keeps the unfiltered list
     * for later filter changes.
     */
    final void showDocuments(List<AnnotatedPluginDocument> documentsToBeShown) {
        this.currentDocuments = documentsToBeShown;
        List<AnnotatedPluginDocument> docsMatchingSearch = filterBySearch(documentsToBeShown);
        documentTable.setDocuments(docsMatchingSearch);
    }

    /**
     * Matching is a case-insensitive substring test; an empty search text returns the same list
     * instance unfiltered.
     */
    private List<AnnotatedPluginDocument> filterBySearch(List<AnnotatedPluginDocument> documents) {
        String lowerCaseText = searchPanel.getSearchText().toLowerCase();

        if (lowerCaseText.length() > 0) {
            List<AnnotatedPluginDocument> docsMatchingSearch = new ArrayList<AnnotatedPluginDocument>();
            for (AnnotatedPluginDocument doc : documents) {
                if (matchesSearch(doc, lowerCaseText)) {
                    docsMatchingSearch.add(doc);
                }
            }
            return docsMatchingSearch;
        } else {
            return documents;
        }
    }

    /**
     * A document matches on its name or on the string form of any of documentFields, which must be
     * non-null; fields with null values are skipped.
     */
    private boolean matchesSearch(AnnotatedPluginDocument doc, String lowerCaseText) {
        if (doc.getName().toLowerCase().contains(lowerCaseText)) {
            return true;
        }

        List<DocumentField> fieldsToSearch = this.documentFields;
        for (DocumentField documentField : fieldsToSearch) {
            Object object = doc.getFieldValue(documentField);
            if (object != null) {
                if (object.toString().toLowerCase().contains(lowerCaseText)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A document must match one of documentTypes and, when a filter is set, be accepted by it.
     */
    boolean matchesTypeAndFilter(AnnotatedPluginDocument doc) {
        if (!DocumentType.matches(documentTypes, doc)) {
            return false;
        }
        if (documentFilter != null && !documentFilter.accepts(doc)) {
            return false;
        }
        return true;
    }

    /**
     * Shows in the subfolder label that a search is in progress.
     */
    Runnable searchingLabelUpdater = new Runnable() {
        @Override
        public void run() {
            // Only scheduled by searchServiceAsync, which runs only without a cache, when
            // subfolderLabel exists.
            subfolderLabel.setText("Subfolders not included. Searching...");

        }
    }; 

    /**
     * Queues the "Searching..." label through CallSoon and starts a new search thread per call;
     * SearchResultsUpdater cancels the queued update and drops results whose folder is no longer
     * selected.
     */
    private void searchServiceAsync(WritableDatabaseService serviceForFolder) {
        CallSoon.add(searchingLabelUpdater, 100, true);
        new FolderDocumentsSearchThread(this, serviceForFolder).start();
    }

    /**
     * fixedName wins; for a single type the lower-cased readable name is used, with four sequence
     * types renamed; for several types all drawn from the six sequence and sequence-list types the
     * label is "sequences", so {NUCLEOTIDE_SEQUENCE_TYPE, AMINO_ACID_SEQUENCE_TYPE} gives
     * "sequences", and any other mix falls back to defaultName.
     */
    private String getDocumentTypeLabel(String defaultName) {
        if (fixedName != null) {
            return fixedName;
        }

        String docTypeName = defaultName;
        if (documentTypes.size() == 1) {
            DocumentType docCreator = documentTypes.iterator().next();
            docTypeName = docCreator.humanReadableName.toLowerCase();
            if(docCreator == DocumentType.OLIGO_DOC_TYPE) {
                docTypeName = "primers";
            }

            if (docCreator == DocumentType.NUCLEOTIDE_SEQUENCE_TYPE) {
                docTypeName = "nucleotide sequences";
            }

            if (docCreator == DocumentType.AMINO_ACID_SEQUENCE_TYPE) {
                docTypeName = "protein sequences";
            }

            if (docCreator == DocumentType.SEQUENCE_TYPE) {
                docTypeName = "sequences";
            }
        }

        if (documentTypes.size() > 1) {
            if (Sets.newHashSet(
                    DocumentType.SEQUENCE_TYPE,
                    DocumentType.NUCLEOTIDE_SEQUENCE_TYPE,
                    DocumentType.AMINO_ACID_SEQUENCE_TYPE,
                    DocumentType.SEQUENCE_LIST_TYPE,
                    DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE,
                    DocumentType.PROTEIN_SEQUENCE_LIST_TYPE).containsAll(documentTypes)) {
                docTypeName = "sequences";
            }
        }
        return docTypeName;
    }

    /**
     * Returns an unattached button when there is no root pane or default button, so callers never
     * get null.
     */
    private JButton getDefaultButton(JComponent parent) {
        JRootPane rootPane = parent.getRootPane();
        if (rootPane != null) {
            JButton defaultButton = rootPane.getDefaultButton();
            if (defaultButton != null) {
                return defaultButton;
            }
        }
        return new JButton();
    }

    /**
     * Null is stored as EMPTY, so buildContent always passes a non-null option to the table.
     */
    public void setFolderOrDocuments(DocumentSelectionOption.FolderOrDocuments folderOrDocuments) {
        if(folderOrDocuments == null) {
            folderOrDocuments = DocumentSelectionOption.FolderOrDocuments.EMPTY;
        }
        this.folderOrDocuments = folderOrDocuments;
    }
}
