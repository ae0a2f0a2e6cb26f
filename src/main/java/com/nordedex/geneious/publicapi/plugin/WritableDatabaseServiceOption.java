package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A database folder, chosen in a tree of the writable databases and their folders (made by
 * {@link Options#addServiceOption}). When no folder that can be chosen is selected, the value is {@link #NO_FOLDER},
 * a {@link WritableDatabaseService.DummyService}, so callers can tell the user to choose one.
 */
public class WritableDatabaseServiceOption extends Options.Option<WritableDatabaseService, JComponent> {

    /**
     * The value while no folder is chosen.
     */
    public static final WritableDatabaseService NO_FOLDER =
            new WritableDatabaseService.DummyService("No folder selected", "WritableDatabaseServiceOption.noFolder", StandardIcons.folder.getIcons());

    private static final int TREE_ROWS_SHOWN = 12;

    private final Predicate<GeneiousService> canSelect;
    private final boolean labelAbove;
    private final boolean includeSubfolders;
    private final boolean includeReadOnlyFolders;
    private final List<WritableDatabaseService> additionalRoots;
    private final Set<String> excludedServiceIds;
    private WritableDatabaseServiceTree tree;

    /**
     * @param defaultValue           the folder chosen at first; shown even if it isn't in a database's tree (e.g. a hidden
     *                               service)
     * @param canSelect              which folders the user may choose; the others are shown only as parents of folders
     *                               that can be chosen
     * @param labelAbove             true to show the label above the tree, across the options, rather than beside it
     * @param includeSubfolders      false to offer the top-level databases only
     * @param includeReadOnlyFolders false to leave out read-only folders that don't hold a folder that can be chosen
     * @param additionalRoots        more folders to offer at the top of the tree, after the databases; null for none
     * @param excludedServiceIds     unique ids of folders to leave out, with their subfolders
     */
    public WritableDatabaseServiceOption(String name, String label, WritableDatabaseService defaultValue, Predicate<GeneiousService> canSelect,
                                         boolean labelAbove, boolean includeSubfolders, boolean includeReadOnlyFolders,
                                         List<? extends WritableDatabaseService> additionalRoots, List<String> excludedServiceIds) {
        super(name, label, defaultValue == null ? NO_FOLDER : defaultValue);
        this.canSelect = canSelect == null ? service -> true : canSelect;
        this.labelAbove = labelAbove;
        this.includeSubfolders = includeSubfolders;
        this.includeReadOnlyFolders = includeReadOnlyFolders;
        this.additionalRoots = additionalRoots == null ? Collections.emptyList() : new ArrayList<>(additionalRoots);
        this.excludedServiceIds = excludedServiceIds == null ? Collections.emptySet() : new HashSet<>(excludedServiceIds);
        if (labelAbove) {
            setSpanningComponent(true);
            setFillHorizontalSpace(true);
        }
        // the chosen folder is given by the caller each time: a stored one may no longer exist
        setRestorePreferenceApplies(false);
    }

    /**
     * @return the folder with this unique id among the available services and the additional roots
     * @throws IllegalArgumentException if there is no such writable folder
     */
    @Override
    public WritableDatabaseService getValueFromString(String valueAsString) {
        if (valueAsString == null || valueAsString.isEmpty() || valueAsString.equals(NO_FOLDER.getUniqueID())) {
            return NO_FOLDER;
        }
        for (WritableDatabaseService root : additionalRoots) {
            if (root.getUniqueID().equals(valueAsString)) {
                return root;
            }
        }
        GeneiousService service = ServiceUtilities.getService(valueAsString);
        if (!(service instanceof WritableDatabaseService)) {
            throw new IllegalArgumentException("There is no folder with id " + valueAsString);
        }
        return (WritableDatabaseService) service;
    }

    @Override
    protected String valueToString(WritableDatabaseService value) {
        return value == null ? "" : value.getUniqueID();
    }

    @Override
    public String getPossibleValues() {
        return "The unique id of a database folder";
    }

    @Override
    protected String verifyValue() {
        WritableDatabaseService value = getValue();
        if (value == null || value == NO_FOLDER) {
            return "Please select a folder";
        }
        return null;
    }

    @Override
    protected JComponent createComponent() {
        List<GeneiousService> roots = new ArrayList<>(PluginUtilities.getWritableDatabaseServiceRoots());
        roots.addAll(additionalRoots);
        tree = new WritableDatabaseServiceTree(roots, false, null);
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        prune(root, 0);
        model.reload();
        WritableDatabaseService initial = getValue();
        if (initial != null && initial != NO_FOLDER && canSelect.test(initial)) {
            tree.setSelectedService(initial);
            if (tree.getSelectedService() == null) {
                // a folder outside the databases' trees, e.g. a hidden service
                root.add(new DefaultMutableTreeNode(initial));
                model.reload();
            }
            tree.clearSelection();
        }
        tree.setVisibleRowCount(TREE_ROWS_SHOWN);
        tree.addTreeSelectionListener(e -> {
            WritableDatabaseService selected = tree.getSelectedService();
            if (selected == null) {
                setValueFromComponent(NO_FOLDER);
            } else if (canSelect.test(selected)) {
                setValueFromComponent(selected);
            } else {
                // a folder shown only as the parent of folders that can be chosen: keep the choice
                setValueOnComponent(tree, getValue());
            }
        });
        JScrollPane scrollPane = new JScrollPane(tree);
        scrollPane.setPreferredSize(new Dimension(300, scrollPane.getPreferredSize().height));
        JPanel panel = new JPanel(new BorderLayout(0, 5));
        panel.setOpaque(false);
        String label = getLabel();
        if (labelAbove && label != null && !label.isEmpty()) {
            panel.add(new JLabel(label), BorderLayout.NORTH);
        }
        panel.add(scrollPane, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Leaves out of the tree the folders the settings exclude and those that are neither choosable nor hold a
     * choosable folder.
     *
     * @return true if the node (or one of its descendants) can be chosen, so it stays
     */
    private boolean prune(DefaultMutableTreeNode node, int depth) {
        for (int i = node.getChildCount() - 1; i >= 0; i--) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
            if (!prune(child, depth + 1)) {
                node.remove(i);
            }
        }
        Object userObject = node.getUserObject();
        if (!(userObject instanceof WritableDatabaseService)) {
            return true;
        }
        WritableDatabaseService service = (WritableDatabaseService) userObject;
        if (excludedServiceIds.contains(service.getUniqueID()) || (depth > 1 && !includeSubfolders)) {
            return false;
        }
        if (node.getChildCount() > 0) {
            return true;
        }
        return canSelect.test(service) && (includeReadOnlyFolders || !service.isReadOnly());
    }

    @Override
    protected void setValueOnComponent(JComponent component, WritableDatabaseService value) {
        if (tree == null) {
            return;
        }
        if (value == null || value == NO_FOLDER) {
            tree.clearSelection();
        } else {
            tree.setSelectedService(value);
            if (tree.getSelectionPath() != null) {
                tree.scrollPathToVisible(tree.getSelectionPath());
            }
        }
    }
}
