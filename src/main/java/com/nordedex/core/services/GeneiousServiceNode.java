package com.nordedex.core.services;

import com.nordedex.core.tasks.BackgroundTask;
import com.nordedex.core.tasks.TaskManager;
import com.nordedex.geneious.publicapi.databaseservice.ColorableService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A node of the service tree: wraps one {@link GeneiousService}, holds its child nodes, its status in the
 * tree and the panel the main window shows when it is selected. A node's colour is its service's, where the
 * service can have one.
 */
public interface GeneiousServiceNode extends ColorableService {

    /**
     * Service additions, removals and status changes anywhere in the tree.
     */
    Events events = new Events();

    /**
     * Keeps track of the services still being initialized.
     */
    InitializationMonitor initializationMonitor = new InitializationMonitor();

    GeneiousService getService();

    /**
     * @return the service's unique id
     */
    String getUniqueId();

    String getName2();

    String getDescription2();

    String getHelp();

    /**
     * @return the colour the user gave the service's folder, or null
     */
    Color getColor2();

    Icons getIcons();

    /**
     * @param showActionInProgress whether to show what the service is busy with
     * @param isSelected           whether the node is selected in the tree
     * @return the label shown in the service tree
     */
    String getServiceTreeLabel(boolean showActionInProgress, boolean isSelected);

    GeneiousService.ServiceStatus getStatus();

    void refreshStatus();

    /**
     * Initializes the wrapped service; called once, off the event thread.
     */
    void initialize();

    boolean isInitialized();

    /**
     * @return true if the service is initialized and available or busy
     */
    boolean isActive();

    boolean isSearchable();

    /**
     * @return why the service can't be searched now, or null
     */
    String getSearchableMessage();

    boolean hasUnreadDocs(boolean includeChildren);

    /**
     * @return true if the service and all its children can be shut down now
     */
    boolean canShutdown();

    /**
     * Shuts down the child services and then this one.
     */
    void shutdown();

    GeneiousServiceNode getParent();

    void setParent(GeneiousServiceNode parent);

    /**
     * @return a copy of the direct children
     */
    List<GeneiousServiceNode> getChildren();

    /**
     * Adds the listener (if not null) and returns the children, so the listener misses no child added after.
     */
    List<GeneiousServiceNode> addListenerAndGetChildren(ServiceTreeListener listener);

    void removeAllChildren();

    /**
     * @return this node or the descendant wrapping the given service, or null
     */
    GeneiousServiceNode findChildFor(GeneiousService service);

    void addListener(ServiceTreeListener listener);

    void removeListener(ServiceTreeListener listener);

    /**
     * Removes the listener from this node and all its descendants.
     */
    void removeListenerRecursively(ServiceTreeListener listener);

    /**
     * @return the panel for this service, creating it if necessary
     */
    ServicePanel getPanel2(MenuContext menuContext, MainFrameHelperBase mainFrameHelper);

    /**
     * @param existing if true, only return a panel that was created already (null if there is none)
     */
    ServicePanel getPanel3(boolean existing, MenuContext menuContext, MainFrameHelperBase mainFrameHelper);

    /**
     * @return the action that shows the size of this folder in the tree
     */
    GeneiousAction getShowFolderSizeAction();

    /**
     * @return negative, zero or positive as this node sorts before, with or after the other one in the tree
     */
    int compareSortOrder(GeneiousServiceNode other);

    /**
     * @return true if the node can make its panel now: a service gets its panel once it is initialized
     */
    default boolean hasServicePanel() {
        return isInitialized();
    }

    /**
     * @return true if this is a folder that has been deleted (it is in Deleted Items)
     */
    default boolean isInDeletedItems() {
        GeneiousService service = getService();
        return service instanceof WritableDatabaseService && ((WritableDatabaseService) service).isDeleted();
    }

    @Override
    default Color getColor(boolean inherited) {
        GeneiousService service = getService();
        return service instanceof ColorableService ? ((ColorableService) service).getColor(inherited) : null;
    }

    @Override
    default void setColor(Color color) {
        GeneiousService service = getService();
        if (service instanceof ColorableService) {
            ((ColorableService) service).setColor(color);
        }
    }

    /**
     * Walks the service tree.
     */
    final class Traversal {
        private Traversal() {
        }

        /**
         * @param node        where to start
         * @param includeSelf whether the node itself is part of the result
         * @return the node's descendants, each before its own children
         */
        public static List<GeneiousServiceNode> getDescendants(GeneiousServiceNode node, boolean includeSelf) {
            List<GeneiousServiceNode> result = new ArrayList<GeneiousServiceNode>();
            if (includeSelf) {
                result.add(node);
            }
            for (GeneiousServiceNode child : node.getChildren()) {
                result.addAll(getDescendants(child, true));
            }
            return result;
        }
    }

    /**
     * Tells {@link ServiceRegistry.ServiceListenerAdapter}s about services added to or removed from the tree and
     * about status changes. Can be switched off while services are being replaced.
     */
    final class Events {
        private final List<ServiceRegistry.ServiceListenerAdapter> listeners = new CopyOnWriteArrayList<ServiceRegistry.ServiceListenerAdapter>();
        private volatile boolean enabled = true;

        Events() {
        }

        public void addListener(ServiceRegistry.ServiceListenerAdapter listener) {
            listeners.add(listener);
        }

        public void removeListener(ServiceRegistry.ServiceListenerAdapter listener) {
            listeners.remove(listener);
        }

        /**
         * @param enabled false to stop telling listeners anything until this is set to true again
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * @param uniqueId        the id of the service just added to the tree
         * @param notifyListeners whether the listeners are told now
         */
        public void serviceAdded(String uniqueId, boolean notifyListeners) {
            if (!enabled || !notifyListeners) {
                return;
            }
            GeneiousServiceNode node = ServiceRegistry.getServiceNode(uniqueId);
            if (node == null) {
                return;
            }
            for (ServiceRegistry.ServiceListenerAdapter listener : listeners) {
                listener.serviceAdded(node.getParent(), node);
            }
        }

        /**
         * @param node a node that has just been taken out of the tree
         */
        public void serviceRemoved(GeneiousServiceNode node) {
            if (!enabled) {
                return;
            }
            for (ServiceRegistry.ServiceListenerAdapter listener : listeners) {
                listener.serviceRemoved(node.getParent(), node);
            }
        }

        /**
         * Called on the event thread once the tree's own listeners have been told of the removal.
         */
        public void childRemoved(GeneiousServiceNode parent, GeneiousServiceNode child) {
            if (!enabled) {
                return;
            }
            for (ServiceRegistry.ServiceListenerAdapter listener : listeners) {
                listener.childRemoved(parent, child);
            }
        }

        public void statusChanged(GeneiousServiceNode node, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
            if (!enabled) {
                return;
            }
            for (ServiceRegistry.ServiceListenerAdapter listener : listeners) {
                listener.statusChanged(node, oldStatus, newStatus);
            }
        }
    }

    /**
     * Services are initialized by {@link BackgroundTask.Kind#INITIALIZATION} tasks; this tells when none is left.
     */
    final class InitializationMonitor {
        private final List<ActionListener> waiting = new ArrayList<ActionListener>();
        private boolean listening = false;

        InitializationMonitor() {
        }

        /**
         * @param listener told (once) when no service is waiting for or in initialization; at once if none is now
         */
        public void addInitializationListener(ActionListener listener) {
            synchronized (this) {
                if (!listening) {
                    TaskManager.addChangeListener(new ChangeListener() {
                        public void stateChanged(ChangeEvent e) {
                            tasksChanged();
                        }
                    });
                    listening = true;
                }
                if (!TaskManager.getTasks(BackgroundTask.Kind.INITIALIZATION).isEmpty()) {
                    waiting.add(listener);
                    return;
                }
            }
            listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "initialized"));
        }

        /**
         * @return the names of the services waiting for or in initialization
         */
        public Set<String> getUninitializedServices() {
            Set<String> names = new LinkedHashSet<String>();
            for (BackgroundTask task : TaskManager.getTasks(BackgroundTask.Kind.INITIALIZATION)) {
                names.add(task.getName());
            }
            return names;
        }

        private void tasksChanged() {
            List<ActionListener> toTell;
            synchronized (this) {
                if (waiting.isEmpty() || !TaskManager.getTasks(BackgroundTask.Kind.INITIALIZATION).isEmpty()) {
                    return;
                }
                toTell = new ArrayList<ActionListener>(waiting);
                waiting.clear();
            }
            for (ActionListener listener : toTell) {
                listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "initialized"));
            }
        }
    }
}
