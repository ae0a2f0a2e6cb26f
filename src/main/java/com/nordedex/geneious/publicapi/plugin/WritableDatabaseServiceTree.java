package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import java.awt.Component;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A tree of database folders for choosing one: each root database with its subfolders. Tree nodes are
 * {@link DefaultMutableTreeNode}s whose user objects are the {@link WritableDatabaseService}s (the invisible root
 * node has none).
 */
public class WritableDatabaseServiceTree extends JTree {
    private final Map<String, Integer> documentCounts;

    /**
     * @param rootServices               the top-level services; those that aren't writable databases are left out
     * @param hideFoldersWithoutDocuments true to show only folders that hold counted documents, themselves or in a subfolder
     * @param documentCounts             the number of documents of interest in each folder, shown after its name;
     *                                   null if there are none to count
     */
    public WritableDatabaseServiceTree(List<? extends GeneiousService> rootServices, boolean hideFoldersWithoutDocuments,
                                       Map<WritableDatabaseService, Integer> documentCounts) {
        super(new DefaultTreeModel(new DefaultMutableTreeNode()));
        this.documentCounts = new HashMap<>();
        if (documentCounts != null) {
            for (Map.Entry<WritableDatabaseService, Integer> entry : documentCounts.entrySet()) {
                this.documentCounts.merge(entry.getKey().getUniqueID(), entry.getValue(), Integer::sum);
            }
        }
        boolean hideEmpty = hideFoldersWithoutDocuments && documentCounts != null;
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) getModel().getRoot();
        for (GeneiousService service : rootServices) {
            if (service instanceof WritableDatabaseService) {
                DefaultMutableTreeNode node = createNode((WritableDatabaseService) service, hideEmpty);
                if (node != null) {
                    root.add(node);
                }
            }
        }
        ((DefaultTreeModel) getModel()).reload();
        setRootVisible(false);
        setShowsRootHandles(true);
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        setCellRenderer(new ServiceRenderer());
    }

    /**
     * @return the node for the service with its subfolders, or null if it is hidden for holding no counted documents
     */
    private DefaultMutableTreeNode createNode(WritableDatabaseService service, boolean hideEmpty) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(service);
        for (GeneiousService child : service.getChildServices()) {
            if (child instanceof WritableDatabaseService) {
                DefaultMutableTreeNode childNode = createNode((WritableDatabaseService) child, hideEmpty);
                if (childNode != null) {
                    node.add(childNode);
                }
            }
        }
        if (hideEmpty && node.getChildCount() == 0 && getDocumentCount(service) == 0) {
            return null;
        }
        return node;
    }

    private int getDocumentCount(WritableDatabaseService service) {
        Integer count = documentCounts.get(service.getUniqueID());
        return count == null ? 0 : count;
    }

    /**
     * @return the selected folder, or null if none is selected
     */
    public WritableDatabaseService getSelectedService() {
        TreePath path = getSelectionPath();
        if (path == null) {
            return null;
        }
        Object userObject = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
        return userObject instanceof WritableDatabaseService ? (WritableDatabaseService) userObject : null;
    }

    /**
     * Selects the folder (matched by unique id), expanding its parents; clears the selection if the folder
     * isn't in the tree.
     */
    public void setSelectedService(WritableDatabaseService service) {
        DefaultMutableTreeNode node = findNode((DefaultMutableTreeNode) getModel().getRoot(), service.getUniqueID());
        if (node == null) {
            clearSelection();
            return;
        }
        TreePath path = new TreePath(node.getPath());
        expandPath(path.getParentPath());
        setSelectionPath(path);
    }

    private static DefaultMutableTreeNode findNode(DefaultMutableTreeNode node, String uniqueId) {
        Object userObject = node.getUserObject();
        if (userObject instanceof WritableDatabaseService && ((WritableDatabaseService) userObject).getUniqueID().equals(uniqueId)) {
            return node;
        }
        for (Object child : Collections.list(node.children())) {
            DefaultMutableTreeNode found = findNode((DefaultMutableTreeNode) child, uniqueId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Shows each folder's icon and name, with the number of counted documents in it.
     */
    private class ServiceRenderer extends DefaultTreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                      boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            Object userObject = ((DefaultMutableTreeNode) value).getUserObject();
            if (userObject instanceof WritableDatabaseService) {
                WritableDatabaseService service = (WritableDatabaseService) userObject;
                int count = getDocumentCount(service);
                setText(count > 0 ? service.getName() + " (" + count + ")" : service.getName());
                Icons icons = service.getIcons();
                Icon icon = icons == null ? null : icons.getIcon16();
                if (icon != null) {
                    setIcon(icon);
                }
            }
            return this;
        }
    }
}
