package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;

import java.util.List;

/**
 * Finds nodes of the service tree by service id and gives access to the main window's helper.
 */
public final class ServiceRegistry {

    private static volatile GeneiousServiceNode root = null;
    private static volatile MainFrameHelperBase mainFrameHelper = new MainFrameHelperBase() {
        // until the main window (or a test) sets its helper: nothing is selected
    };

    private ServiceRegistry() {
    }

    /**
     * @param rootNode the root of the service tree
     */
    public static void register(GeneiousServiceNode rootNode) {
        root = rootNode;
    }

    /**
     * @return the root of the service tree, or null before it is registered
     */
    public static GeneiousServiceNode getRootServiceNode() {
        return root;
    }

    /**
     * @param uniqueId a service id
     * @return the node of the service with that id, or null if the tree holds none
     */
    public static GeneiousServiceNode getServiceNode(String uniqueId) {
        GeneiousServiceNode rootNode = root;
        if (rootNode == null || uniqueId == null) {
            return null;
        }
        return find(rootNode, uniqueId);
    }

    private static GeneiousServiceNode find(GeneiousServiceNode node, String uniqueId) {
        if (uniqueId.equals(node.getUniqueId())) {
            return node;
        }
        for (GeneiousServiceNode child : node.getChildren()) {
            GeneiousServiceNode found = find(child, uniqueId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * @param uniqueId a service id
     * @return the id of the service an alias with this id leads to, or the id itself
     */
    public static String resolveId(String uniqueId) {
        GeneiousServiceNode node = getServiceNode(uniqueId);
        if (node != null && ServiceUtilities.isAliasService(node.getService())) {
            GeneiousService destination = node.getService().followAlias();
            if (destination != null) {
                return destination.getUniqueID();
            }
        }
        return uniqueId;
    }

    /**
     * @param helper the main window's helper
     */
    public static void setMainFrameHelper(MainFrameHelperBase helper) {
        mainFrameHelper = helper;
    }

    /**
     * @return the main window's helper: the selected service and panel
     */
    public static MainFrameHelperBase getInstance() {
        return mainFrameHelper;
    }

    /**
     * @return true if every service can be shut down now
     */
    public static boolean confirmShutdown() {
        GeneiousServiceNode rootNode = root;
        return rootNode == null || rootNode.canShutdown();
    }

    /**
     * Shuts down every service of the tree, writable databases last. The root node itself is not shut down: when
     * the plugin system starts again (Back Up Data > Archive all) it takes the plugins' new services and tells
     * the listeners (the main menus) of them, as at start-up.
     */
    public static void shutdown() {
        GeneiousServiceNode rootNode = root;
        if (rootNode == null) {
            return;
        }
        List<GeneiousServiceNode> children = rootNode.getChildren();
        for (GeneiousServiceNode child : children) {
            if (!(child.getService() instanceof WritableDatabaseService)) {
                child.shutdown();
            }
        }
        for (GeneiousServiceNode child : children) {
            if (child.getService() instanceof WritableDatabaseService) {
                child.shutdown();
            }
        }
    }

    /**
     * Told by {@link GeneiousServiceNode#events} about services added to or removed from the tree and their
     * status; ignores every event unless a subclass overrides it.
     */
    public abstract static class ServiceListenerAdapter {

        /**
         * @param parent the parent of the added node
         * @param child  the added node
         */
        public void serviceAdded(GeneiousServiceNode parent, GeneiousServiceNode child) {
            // ignored unless overridden
        }

        /**
         * Called as soon as the node is taken out of the tree, on the thread that removed it.
         */
        public void serviceRemoved(GeneiousServiceNode parent, GeneiousServiceNode child) {
            // ignored unless overridden
        }

        /**
         * Called on the event thread after the tree's own listeners have been told of the removal.
         */
        public void childRemoved(GeneiousServiceNode parent, GeneiousServiceNode child) {
            // ignored unless overridden
        }

        public void statusChanged(GeneiousServiceNode node, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
            // ignored unless overridden
        }
    }
}
