package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;

/**
 * Told about changes to one node of the service tree (its children, name, status). Listeners are called on
 * the event thread.
 */
public interface ServiceTreeListener {

    void childAdded(GeneiousServiceNode parent, GeneiousServiceNode child);

    void childRemoved(GeneiousServiceNode parent, GeneiousServiceNode child);

    /**
     * @param parent the parent of the renamed node (null for the root)
     * @param child  the renamed node
     */
    void nameChanged(GeneiousServiceNode parent, GeneiousServiceNode child);

    void statusChanged(GeneiousServiceNode node, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus);

    /**
     * The node's children changed as a whole: their order, or which of them are shown in the tree.
     */
    void childrenChanged(GeneiousServiceNode node);

    /**
     * A listener that ignores every event; subclasses override the events they want.
     */
    class Adapter implements ServiceTreeListener {
        public void childAdded(GeneiousServiceNode parent, GeneiousServiceNode child) {
            // ignored unless overridden
        }

        public void childRemoved(GeneiousServiceNode parent, GeneiousServiceNode child) {
            // ignored unless overridden
        }

        public void nameChanged(GeneiousServiceNode parent, GeneiousServiceNode child) {
            // ignored unless overridden
        }

        public void statusChanged(GeneiousServiceNode node, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
            // ignored unless overridden
        }

        public void childrenChanged(GeneiousServiceNode node) {
            // ignored unless overridden
        }
    }
}
