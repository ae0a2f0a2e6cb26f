/*
 * Wraps one service as a node of the service tree, keeping its status, icons, panel, children and
 * an optional folder size, and relaying changes to registered tree listeners on the Swing thread.
 * initialize hooks the node to its service's callbacks, and child services announced through them
 * become child nodes via addChild, each initialized by a background task. Children and listeners
 * are shared mutable state guarded by the node's monitor, and callers always get copies of the
 * lists. Folder sizes are computed recursively on demand, propagated upward on removal, and used
 * to reorder siblings. Shutdown walks children in a fixed order before the node's own service.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.core.services.GeneiousServiceNode;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.MainFrameHelperBase;
import com.nordedex.core.services.MenuContext;
import com.nordedex.core.services.ServiceTreeListener;
import com.nordedex.core.tasks.TaskManager;
import com.nordedex.core.tasks.BackgroundTask;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.GeneiousSoftReference;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.ColorableService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.plugin.DefaultServicePanel;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.JPanel;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Orders siblings through compareTo, which puts any node with a computed folder size ahead of
 * those without and otherwise uses the grouped sort key.
 */
public class ServiceTreeNode implements GeneiousServiceNode, Comparable {
    /**
     * Held softly so the panel can be reclaimed under memory pressure; getPanel3 rebuilds it when
     * the reference has been cleared.
     */
    private GeneiousSoftReference<ServicePanel> servicePanelRef = new GeneiousSoftReference<ServicePanel>(null);
    private final GeneiousService service;
    private Icons icons;
    /**
     * Set when the service reports a status during initializeService, so initialize knows whether
     * to default to AVAILABLE.
     */
    private boolean statusReceived = false;
    private boolean searchable = true;
    private String searchableMessage = null;
    private SimpleListener proLicenseListener;

    private final String uniqueId;

    GeneiousServiceListener serviceListener;
    private boolean initialized = false;

    /**
     * Atomic because addChild reads it from task threads while shutdown sets it, and it suppresses
     * serviceAdded events once shutdown has begun.
     */
    private AtomicBoolean shuttingDown = new AtomicBoolean(false);

    /**
     * Last seen visibility flag, compared inside setStatus to detect a visibility change that
     * calls for a childrenChanged notification.
     */
    private boolean showInServiceTree = true;

    /**
     * Null means no size is shown; otherwise the approximate bytes for this folder and all
     * sub-folders, and when set it drives both sorting and the label prefix.
     */
    @Nullable private Long folderSize = null;
    private GeneiousAction.ToggleAction showFolderSizeAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Show Folder Size").setInPopupMenu(true, 0.9)) {
        @Override
        public void actionToggled(ActionEvent e, boolean showFolderSize) {
            if(showFolderSize) {
                // If the dialog is declined, the method returns without starting any calculation.
                if(!Dialogs.showContinueCancelDialogWithDontShowAgain("<html><b>Temporarily prefix folder names with the current folder size.</b><br><br>" +
                        "Approximate size of this folder and all sub-folders will be calculated, and added to folder name as a prefix. This can be removed by unchecking <i>Show Folder Size</i>, or by restarting " + Geneious.getName() + ".<br><br>" +
                        "Notes:<br>" +
                        "1. Folders will be automatically sorted by decreasing size when <i>Show Folder Size</i> is selected.<br>" +
                        "2. Folder size <b>will not</b> automatically update with changes to folder contents.<br>" +
                        "3. To show the folder size for all folders, select the <i>Show Folder Size</i> option on the <i>Local</i> folder.<br>" +
                        "4. Size may include documents not visible in the folder. For example, referenced documents (e.g. sequences in alignments, or documents with " +
                        "<a href=\"https://help.geneious.com/hc/en-us/articles/360044627932-Can-I-have-multiple-synched-copies-of-the-same-document-in-my-database-\">aliases</a>) " +
                        "are not removed from the database when deleted, until the documents which reference them are also deleted." +
                        "<br></html>", "Show Folder Size", null, Dialogs.DialogIcon.INFORMATION, "calculateFolderSize")) return;
                ProgressFrame frame = new ProgressFrame("Calculating Folder Size", "Calculating...");
                // Runs on its own thread so the database retrievals in calculateFolderSize do not
                // block the event thread; the progress frame lets the user cancel.
                new Thread(() -> {
                    try {
                        calculateFolderSize(frame);
                    } catch (DatabaseServiceException e1) {
                        Dialogs.showMessageDialog("Failed to calculate folder size: " + e1.getMessage());
                    }
                    // The frame is completed and listeners are told the children changed even
                    // after a failure, so the tree re-sorts by the sizes that were set.
                    frame.setComplete();
                    fireChildrenChanged();
                }).start();
            } else {
                // Clearing recurses through every descendant, so unchecking on any folder removes
                // the prefixes from its whole subtree.
                clearFolderSize();
                fireChildrenChanged();
            }
        }
    };
    /**
     * status is the value currently shown; previousStatus is the last one reported by the service,
     * which the licence listener restores when a pro licence appears.
     */
    private GeneiousService.ServiceStatus
            status = GeneiousService.ServiceStatus.UNAVAILABLE,
            previousStatus = GeneiousService.ServiceStatus.UNAVAILABLE;
    private final WeakReferenceList<ServiceTreeListener> listeners = new WeakReferenceList<ServiceTreeListener>();
    /**
     * A Vector, but every compound access also synchronizes on this node, and getChildren hands
     * out an ArrayList copy.
     */
    protected final List<GeneiousServiceNode> children = new Vector<GeneiousServiceNode>();
    private GeneiousServiceNode parent = null;

    /**
     * The leading spaces and letters form buckets that sort ahead of ordinary names. With a
     * case-insensitive compare, "  AA-" has a space where " A-" has a letter, and a space (32)
     * sorts before 'A' (65), so the favorites service comes first, then writable databases and
     * panel services under "CloudDocuments", then the server connection service, the cloud
     * services, "OperationsTable", and finally everything else under " Z-".
     */
    private String sortKey() {
        String serviceServiceTreeLabel = service.getNameForSorting();
        if (service.getUniqueID().equals("com.nordedex.plugins.favorites.FavoritesService")) {
            return "  AA-" + serviceServiceTreeLabel;
        }
        else if (service instanceof WritableDatabaseService || service.getParentService() instanceof WritableDatabaseService ||
                service instanceof GeneiousServiceWithPanel && service.getParentService().getUniqueID().equals("CloudDocuments")) {
            return " A-(wrapper) " + serviceServiceTreeLabel;
        }
        else if (service.getUniqueID().equals("ServerDatabaseConnectionService")) {
            return " B-(wrapper) " + serviceServiceTreeLabel;
        }
        else if (Set.of("GeneiousCloudService","GeneiousCloudDBService","NucleusCloudService",
                "CloudDocuments").contains(service.getUniqueID())) {
            return " C-(wrapper) " + serviceServiceTreeLabel;
        }
        else if (service.getUniqueID().equals("OperationsTable")) {
            return " D-(wrapper) " + serviceServiceTreeLabel;
        }
        return " Z-(wrapper) " + serviceServiceTreeLabel;
    }

    public int compareSortOrder(GeneiousServiceNode o) {
        ServiceTreeNode other = (ServiceTreeNode) o;

        // Example: sizes 5,000 and 2,000 give diff = 2,000 - 5,000 = -3,000, so the larger folder
        // sorts first. A node with no size always sorts after one with a size, and equal sizes
        // fall through to the sort-key comparison.
        if(folderSize != null || other.folderSize != null) {
            // put folders with sizes first, order them by descending size.
            if(folderSize == null) return 1;
            if(other.folderSize == null) return -1;
            long diff = other.folderSize - folderSize;
            if(diff > 0) return 1;
            if(diff < 0) return -1;
        }
        return sortKey().compareToIgnoreCase(other.sortKey());
    }

    /**
     * Wrap a service in a tree node.
     *
     * @param service The service to wrap
     */
    public ServiceTreeNode(GeneiousService service) {
        String className = service.getClass().getName();
        // Name, description and unique id are checked eagerly so that a service breaking these
        // rules fails at construction and not later inside the tree rendering code.
        if (service.getName() == null) { throw new NullPointerException("GeneiousService cannot return null from" +
                                                                                          " getName().  Guilty service: " + className); }
        if (service.getDescription() == null) { throw new NullPointerException("GeneiousService cannot return null from" +
                                                                                                 " getDescription().  Guilty service: " + className); }
        this.uniqueId = service.getUniqueID();
        if (this.uniqueId == null) { throw new NullPointerException("GeneiousService cannot return null from" +
                                                                                          " getUniqueID().  Guilty service: " + className); }
        else if (ServiceRegistry.getServiceNode(this.uniqueId) != null) throw new RuntimeException("Service '" + service.getName() +
                "' of class '" + className +
                "' already exists with id: " + this.uniqueId);
        this.service = service;
    }

    @Override
    public Color getColor2() {
        return service instanceof ColorableService ? ((ColorableService)service).getColor(false) : null;
    }

    @Override
    public GeneiousService getService() {
        return service;
    }

    /**
     * Initializes the service.
     */
    @Override
    public void initialize() {
        // In test mode only services whose class name contains "LocalDatabaseService", or
        // ISeekServices itself, are initialized; other nodes stay uninitialized, with their
        // default UNAVAILABLE status and no listener.
        if(Utils.isTestMode() &&
                !service.getClass().getName().contains("LocalDatabaseService") &&
                !(service instanceof ISeekServices)
            ) {
            Logs.warning("Special test code: Not initializing service " + service.getName());
            return;
        }
        if (service instanceof DatabaseService) {
            DatabaseService databaseService = (DatabaseService) service;

            databaseService.addDatabaseServiceListener(new DatabaseServiceListener() {
                // Per-listener timestamp used to throttle error reports from the callback below.
                private long lastErrorTime = 0;

                public void searchableStatusChanged(boolean isSearchable, String message) {
                    searchable = isSearchable;
                    searchableMessage = message;
                }

                public void documentCopyAboutToBeAdded(AnnotatedPluginDocument document) {
                    if(service instanceof WritableDatabaseService) {
                        WritableDatabaseService service1 = (WritableDatabaseService) service;
                        try {
                            NoteTypeStorage.getNoteTypeStorage().documentSavedOrCopiedTo(document, service1.getDatabaseRoot());
                        } catch (DatabaseServiceException e) {
                            // report at most one failure every 10 seconds
                            if(System.currentTimeMillis() - lastErrorTime > 10000) {
                                lastErrorTime = System.currentTimeMillis();
                                ErrorUtilities.reportError("Failed to copy note type to database: " + service1.getDatabaseRoot().getUniqueID(), e);
                            }
                        }
                    }
                }
            });
        }
        // Captured before initializeService so that later setStatus calls can compare against it
        // to detect visibility changes.
        showInServiceTree = service.showInServiceTree();
        serviceListener = new GeneiousServiceListener() {

            public void setMessage(String message) {
                //ignore
            }

            public void statusChanged(GeneiousService.ServiceStatus newStatus) {
                statusReceived = true;
                // Recorded before setStatus so that, for a pro-only service without a licence, the
                // real status is kept even though setStatus drops it.
                previousStatus = newStatus;
                setStatus(newStatus);
            }

            @Override
            public void serviceTreeLabelChanged() {
                refreshStatus();
            }

            public void nameChanged() {
                fireNameChanged();
            }

            public void iconsChanged() {
                synchronized (ServiceTreeNode.this) {
                    // Cleared under the same monitor that getIcons fills it with, so the next
                    // getIcons call reloads the service's icons.
                    icons = null;
                }
                refreshStatus();
            }

            @Override
            public void childServiceAdded(GeneiousService service) {
                // The constructor throws if a node with the same unique id is already registered.
                ServiceTreeNode node = new ServiceTreeNode(service);
                addChild(node);
            }

            @Override
            public void childServiceRemoved(GeneiousService service) {
                removeChildService(service);
            }
        };
        // initializeService may call the listener synchronously, which is how statusReceived can
        // already be true once it returns.
        Utils.ensureInitialized();
        service.initializeService(serviceListener);
        initialized = true;
        if(service.isProOnly()) {
            // Re-evaluates status on each licence type change: with a pro licence the last
            // reported status returns, otherwise the node is forced to UNAVAILABLE, and the label
            // is refreshed in both cases.
            proLicenseListener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    boolean hasLicence = License.isProVersion();
                    setStatus(hasLicence ? previousStatus : GeneiousService.ServiceStatus.UNAVAILABLE);
                    serviceListener.serviceTreeLabelChanged();
                }
            };
            // Registered as a weak listener, so the node keeps the strong reference in
            // proLicenseListener for as long as it should stay active; shutdown removes it.
            License.addWeakLicenseTypeChangeListener(proLicenseListener);
        }
        // A service that never reported a status is treated as AVAILABLE; otherwise the reported
        // status is re-broadcast so listeners pick up the current visibility.
        if(!statusReceived) {
            setStatus(GeneiousService.ServiceStatus.AVAILABLE);
            previousStatus = GeneiousService.ServiceStatus.AVAILABLE;
        }
        else {
            refreshStatus();
        }
    }

    private synchronized void fireNameChanged() {
        // The listener list is copied under the monitor and the copy is iterated on the Swing
        // thread, so listeners added or removed meanwhile do not disturb the loop.
        final List<ServiceTreeListener> snapshot = listeners.toList();
        Utils.runInSwingThread(new Runnable() {
            public void run() {
                for (ServiceTreeListener listener : snapshot) {
                    listener.nameChanged(parent, ServiceTreeNode.this);
                }
            }
        });
    }

    private void removeChildService(GeneiousService childService) {
        for (GeneiousServiceNode child : getChildren()) {
            // Matches by identity and removes only the first node wrapping that service.
            if(child.getService() == childService) {
                removeChild(child);
                return;
            }
        }
    }

    /**
     * @return true if this service can be shutdown now
     */
    @Override
    public boolean canShutdown() {
        // Recursive: the whole subtree must agree, and the first refusal ends the check.
        if (!service.canShutdown()) return false;

        for (GeneiousServiceNode child : getChildren()) {
            if (!child.canShutdown()) return false;
        }
        return true;
    }

    /**
     * Shuts down the child services and then the wrapped service.
     */
    @Override
    public void shutdown() {
        if(proLicenseListener != null) {
            License.removeWeakLicenseTypeChangeListener(proLicenseListener);
        }
        // Set before the children are shut down, so addChild calls made during shutdown skip their
        // serviceAdded event.
        shuttingDown.set(true);
        final List<GeneiousServiceNode> serviceNodes = getChildren();

        // The sequence search shutdown hook service is shut down after the other non-writable children.
        GeneiousServiceNode sequenceSearchServiceShutdownHook = null;

        // Order matters: other non-writable children first, then the
        // "sequenceSearchShutdownHookService" child, then every writable database child, and the
        // node's own service last. A service that is not writable and also not nested stays in the
        // first pass.
        for (GeneiousServiceNode child : serviceNodes) {
            if(!(child.getService() instanceof WritableDatabaseService)) {
                if(child.getService().getUniqueID().equals("sequenceSearchShutdownHookService")) {
                    sequenceSearchServiceShutdownHook = child;
                }
                else {
                    child.shutdown();
                }
            }
        }
        if (sequenceSearchServiceShutdownHook != null) {
            sequenceSearchServiceShutdownHook.shutdown();
        }

        // Writable database services are shut down last.
        for (GeneiousServiceNode child : serviceNodes) {
            if (child.getService() instanceof WritableDatabaseService) {
                child.shutdown();
            }
        }
        // The ISeekServices root is left running; only its children are shut down here.
        if(!(service instanceof ISeekServices)) {
            service.shutdown();
        }
    }

    @Override
    public String getName2() {
        return service.getName();
    }

    @Override
    public String getDescription2() {
        return service.getDescription();
    }

    @Override
    public String getServiceTreeLabel(boolean showActionInProgress, boolean isSelected) {
        String label = service.getServiceTreeLabel(showActionInProgress, isSelected);
        if(label == null) {
            label = service.getName();
        }

        // Pro-only services always get the licence-marked name, whatever their current status.
        if (service.isProOnly()) {
            label = License.proOnlyName(label);
        }

        // For an available, non-browsable database service that already has a panel, the label
        // shows the number of result documents, for example "Name (12)", and stays the bare label
        // when there are none. getPanel3 is called with existing=true so building a label never
        // creates a panel, and this early return means no size prefix is added.
        if (initialized && getStatus() == GeneiousService.ServiceStatus.AVAILABLE && service instanceof DatabaseService && !((DatabaseService) service).isBrowsable()) {
            DatabaseServicePanel panel = (DatabaseServicePanel) getPanel3(true, null, null);
            if(panel != null) {
                List<AnnotatedPluginDocument> documents = panel.getDocumentTablePanel().getDocuments();
                int searchResults = documents == null ? 0 : documents.size();
                return searchResults == 0 ? label : label + " (" + searchResults + ")";
            }
        }

        // The size prefix is added only when the node is drawn as selected.
        if(isSelected && folderSize != null) {
            // Decimal units are used. Example: 2,500,000,000 bytes gives sizeM = 2,500 and sizeG =
            // 2.5, formatted as "2.5 GB"; 15,000,000,000 gives "15 GB" with digit grouping;
            // 40,000,000 gives "40 MB"; 500,000 gives "0.50 MB". String.format uses the default
            // locale's decimal separator.
            double sizeM = folderSize / 1e6;
            double sizeG = sizeM / 1000;
            String sizeString = sizeG > 10 ? StringUtilities.commaFormat((long)sizeG) + " GB" : (sizeG > 1 ? String.format("%1.1f", sizeG) + " GB" :
                    (sizeM > 10 ? StringUtilities.commaFormat((long)sizeM) + " MB" :  (sizeM > 1 ? String.format("%1.1f", sizeM) + " MB" :
                            String.format("%1.2f", sizeM) + " MB")));
            label = sizeString + ": " + label;
        }

        return label;
    }

    @Override
    public String getHelp() {
        return service.getHelp();
    }

    @Override
    public GeneiousService.ServiceStatus getStatus() {
        return status;
    }

    public static GeneiousService serviceOf(GeneiousServiceNode node) {
        return node.getService();
    }

    /**
     * @param parent the new parent
     */
    @Override
    public void setParent(GeneiousServiceNode parent) {
        this.parent = parent;
    }

    /**
     * @return the first level of children for this tree node but does not recurse further.
     */
    @Override
    public synchronized List<GeneiousServiceNode> getChildren() {
        return new ArrayList<GeneiousServiceNode>(children);
    }

    @Override
    public synchronized List<GeneiousServiceNode> addListenerAndGetChildren(ServiceTreeListener listener) {
        // The snapshot and the listener registration happen under the same monitor that addChild
        // uses, so a new listener either finds a child in the returned list or receives its
        // childAdded event, never neither and never both.
        List<GeneiousServiceNode> snapshot = new ArrayList<GeneiousServiceNode>(children);
        if(listener != null) {
            addListener(listener);
        }
        return snapshot;
    }

    @Override
    public GeneiousServiceNode getParent() {
        return parent;
    }

    /**
     * @return The string to display in the tree
     */
    @Override
    public String toString() {
        return getName2();
    }

    /**
     * @param child The child service to add
     */
    public void addChild(final GeneiousServiceNode child) {
        final List<ServiceTreeListener> snapshot;
        // Adding an existing child is a no-op. The membership check, the insertion, the parent
        // link and the listener snapshot happen together under the monitor.
        synchronized (this) {
            if (children.contains(child)) {
                return;
            }
            children.add(child);
            snapshot = listeners.toList();
            child.setParent(this);
        }
        // writable databases are registered directly with ISeekServices
        GeneiousService childService = child.getService();
        // Only writable databases whose parent is not itself writable are registered with
        // ISeekServices, so nested writable folders are not registered separately.
        if(childService instanceof WritableDatabaseService &&
                !(childService.getParentService() instanceof WritableDatabaseService)) {
            //ONLY top level writable databases!!
            ISeekServices.addWritableDatabaseService((WritableDatabaseService)childService);
        }
        Utils.runInSwingThread(new Runnable() {
            public void run() {
                for (ServiceTreeListener listener : snapshot) {
                    listener.childAdded(ServiceTreeNode.this, child);
                }
            }
        });
        // New children are reported through events only while neither the wrapped service nor this
        // node is shutting down.
        if(!getService().hasShutdownOrStartedShuttingDown() && !shuttingDown.get()) {
            events.serviceAdded(child.getUniqueId(), true);
        }
        // The child is initialized asynchronously, so callers must not assume
        // child.isInitialized() right after addChild returns.
        ServiceInitializationTask task = new ServiceInitializationTask(this, child.getName2(), "Initializing", BackgroundTask.Kind.INITIALIZATION, child);
        String uniqueID = child.getService().getUniqueID();
        String api = null;
        // The text before the first '/' of the child's id picks the task queue. Example: "abc/def"
        // submits under "abc"; an id with no slash, or one starting with '/', uses the default
        // queue.
        int index = uniqueID.indexOf('/');
        if(index > 0) {
            api = uniqueID.substring(0, index);
        }
        if(api == null) {
            TaskManager.submit(task);
        } else {
            TaskManager.submit(task, api);
        }

    }

    /**
     * Walks up the ancestors subtracting the removed size and clamping at zero. The walk stops at
     * the first ancestor without a size, which fires childrenChanged instead of propagating
     * further.
     */
    private void subtractFolderSize(long folderSize) {
        if(this.folderSize != null) {
            this.folderSize -= folderSize;
            if(this.folderSize < 0) this.folderSize = 0L;
            if(parent != null) {
                ((ServiceTreeNode)parent).subtractFolderSize(folderSize);
            }
        }
        else {
            fireChildrenChanged();
        }
    }

    /**
     * @param child service to remove from the tree
     */
    public void removeChild(final GeneiousServiceNode child) {

        // Descendants are removed depth-first before this child, so their listeners, registrations
        // and size adjustments run first.
        child.removeAllChildren();

        // Sizes are adjusted only when both this node and the child have one. Example: a parent
        // showing 10 MB losing a 3 MB child drops to 7 MB, and so do sized ancestors.
        if(folderSize != null) {
            ServiceTreeNode treeChild = (ServiceTreeNode) child;
            if(treeChild.folderSize != null) {
                Logs.info("remove " + child.getName2() + " from " + getName2() + " size=" + StringUtilities.commaFormat(treeChild.folderSize));
                subtractFolderSize(treeChild.folderSize);
            }
        }

        // Called for every removed child, not only writable databases, and before the node leaves
        // the children list.
        ISeekServices.removeWritableDatabaseService(child.getService());
        synchronized (this) {
            final List<ServiceTreeListener> listeners = this.listeners.toList();
            // Events and notifications are sent only if the child was actually present, so
            // removing it twice notifies once.
            if (children.remove(child)) {
                events.serviceRemoved(child);
                Utils.runInSwingThread(() -> {
                    for (ServiceTreeListener listener : listeners) {
                        listener.childRemoved(ServiceTreeNode.this, child);
                    }
                    events.childRemoved(ServiceTreeNode.this, child);
                });
            }
        }
    }

    @Override
    public void removeAllChildren() {
        // Iterates over a copy, since removeChild modifies the live list.
        List<GeneiousServiceNode> children = getChildren();
        for (GeneiousServiceNode child : children) {
            removeChild(child);
        }
    }

    @Override
    public synchronized void refreshStatus() {
        // Re-applies the current status, which re-notifies listeners and re-checks visibility;
        // label and icon changes are pushed to the tree this way.
        setStatus(getStatus());
    }

    public synchronized void setStatus(GeneiousService.ServiceStatus status) {
        // Without a pro licence a pro-only service can only become UNAVAILABLE; any other status
        // is ignored, leaving the current one in place.
        if (!License.isProVersion() && service.isProOnly() && status != GeneiousService.ServiceStatus.UNAVAILABLE) {
            return;
        }
        // The old and new values are captured while synchronized because the runnable runs later
        // on the Swing thread, after further calls may have changed the field.
        final GeneiousService.ServiceStatus oldStatus = this.status;
        this.status = status;
        final List<ServiceTreeListener> snapshot = listeners.toList();
        final GeneiousService.ServiceStatus newStatus = status;
        Utils.runInSwingThread(new Runnable() {
            public void run() {
                // Visibility is checked again on the Swing thread; if it flipped, listeners also
                // get childrenChanged so the tree can show or hide the node.
                boolean visibilityChanged = showInServiceTree != service.showInServiceTree();
                showInServiceTree =  service.showInServiceTree();
                for (ServiceTreeListener listener : snapshot) {
                    listener.statusChanged(ServiceTreeNode.this, oldStatus, newStatus);
                    if(visibilityChanged) {
                        listener.childrenChanged(ServiceTreeNode.this);
                    }
                }
                events.statusChanged(ServiceTreeNode.this, oldStatus, newStatus);
            }
        });
    }

    @Override
    public synchronized void addListener(ServiceTreeListener listener) {
        // A listener already present is not added again, so each registered listener gets at most
        // one call per event from this node.
        if (listeners.toList().contains(listener)) return;
        listeners.add(listener);
    }

    @Override
    public synchronized void removeListener(ServiceTreeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void removeListenerRecursively(ServiceTreeListener listener) {
        removeListener(listener);
        for (GeneiousServiceNode child : getChildren()) {
            child.removeListenerRecursively(listener);
        }
    }

    @Override
    public Icons getIcons() {
        // Fast path without the monitor. When the service supplies no icons, or no 16-pixel icon,
        // the standard folder icons are cached instead.
        if (icons != null) {
            return icons;
        }
        synchronized (this) {
            icons = service.getIcons();
            if (icons == null || icons.getIcon16() == null) {
                //give it the default icon
                icons = StandardIcons.folder.getIcons();
            }
            return icons;
        }
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public ServicePanel getPanel2(MenuContext menuContext, MainFrameHelperBase panelOptions) {
        return getPanel3(false, menuContext, panelOptions);
    }

    @Override
    public ServicePanel getPanel3(boolean existing, MenuContext menuContext, MainFrameHelperBase panelOptions) {
        // Alias services show the panel of the service they point to, looked up through the
        // registry by its id.
        if(ServiceUtilities.isAliasService(service)) {
            GeneiousService aliasDestination = service.followAlias();
            return ServiceRegistry.getServiceNode(aliasDestination.getUniqueID()).getPanel3(existing, menuContext, panelOptions);
        }
        // menuContext must be a MainMenuManager or null, or the cast throws a ClassCastException.
        MainMenuManager mainMenuManager = (MainMenuManager)menuContext;
        ServicePanel servicePanel = servicePanelRef.get();
        // With existing=true the method only returns a cached panel and never builds one, which
        // lets callers check for a panel cheaply.
        if (servicePanel != null) {
            return servicePanel;
        } else if(existing) {
            return null;
        }
        if (service instanceof DatabaseService) {
            // A database panel needs the node initialized first, because it is built with the
            // searchable state kept by the listener registered in initialize.
            assert initialized;
            assert serviceListener != null;
            DatabaseService databaseService = (DatabaseService) service;
            servicePanel = new DatabaseServicePanel(databaseService, mainMenuManager, panelOptions, searchable, searchableMessage);

            // Changes to the viewed documents refresh the status, which redraws the label with its
            // result count.
            SimpleListener viewedDocumentsChangedListener = new SimpleListener() {
                public void objectChanged() {
                    refreshStatus();
                }
            };

            ((DatabaseServicePanel)servicePanel).getDocumentTablePanel().getDocumentTable().addViewedDocumentsChangedListener(viewedDocumentsChangedListener);
        } else if (service instanceof GeneiousServiceWithPanel) {
            // A panel service that returns no panel falls back to the default panel. An export
            // target is set only when the service provides a printable.
            JPanel panel = ((GeneiousServiceWithPanel) service).getPanel();
            ExtendedPrintable extendedPrintable = ((GeneiousServiceWithPanel) service).getExtendedPrintable();
            if(panel != null) {
                servicePanel = new ServicePanel();
                servicePanel.setLayout(new BorderLayout());
                GeneiousServiceWithPanelWrapper panelWrapper = new GeneiousServiceWithPanelWrapper((GeneiousServiceWithPanel) service, panel, extendedPrintable);
                servicePanel.add(panelWrapper, BorderLayout.CENTER);
                if(extendedPrintable != null) {
                    servicePanel.setExportableComponent(panelWrapper);
                }
            } else {
                servicePanel = new DefaultServicePanel(service, panelOptions);
            }
        } else {
            servicePanel = new DefaultServicePanel(service, panelOptions);
        }

        // Caches the newly built panel until the soft reference is cleared.
        servicePanelRef = new GeneiousSoftReference<ServicePanel>(servicePanel);
        return servicePanel;
    }

    @Override
    public boolean isActive() {
        // Only initialized nodes whose status is BUSY or AVAILABLE count as active.
        return isInitialized() && (status == GeneiousService.ServiceStatus.BUSY || status == GeneiousService.ServiceStatus.AVAILABLE);
    }

    @Override
    public boolean hasUnreadDocs(boolean b) {
        return service.hasUnreadDocs(b);
    }

    @Override
    public boolean isSearchable() {
        return searchable;
    }

    @Override
    public String getSearchableMessage() {
        return searchableMessage;
    }

    @Override
    public GeneiousServiceNode findChildFor(GeneiousService service2) {
        // Depth-first search by identity, which also matches this node itself, returning the first
        // match or null.
        if(service == service2) return this;
        for (GeneiousServiceNode child : getChildren()) {
            GeneiousServiceNode result = child.findChildFor(service2);
            if(result != null) return result;
        }
        return null;
    }

    private void fireChildrenChanged() {
        // Listeners are told to re-read and re-sort the children, which is how size-based
        // reordering reaches the tree.
        final List<ServiceTreeListener> snapshot = listeners.toList();
        Utils.runInSwingThread(() -> {
            for (ServiceTreeListener listener : snapshot) {
                listener.childrenChanged(ServiceTreeNode.this);
            }
        });
    }

    private void clearFolderSize() {
        for (GeneiousServiceNode child : getChildren()) {
            ((ServiceTreeNode)child).clearFolderSize();
        }
        folderSize = null;
        refreshStatus();
    }

    private long calculateFolderSize(ProgressListener progress) throws DatabaseServiceException {
        long totalSize = 0;
        // On cancellation this returns 0 without setting folderSize, so nodes not yet reached keep
        // no size.
        if(progress.isCanceled()) return 0;
        // Only writable database services are measured; any other node gets a size of 0 and its
        // children are not visited.
        if(service instanceof WritableDatabaseService) {
            WritableDatabaseService ws = (WritableDatabaseService) service;
            List<AnnotatedPluginDocument> documents = ws.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
            totalSize += sumDocumentSizes(ws, documents);
            List<GeneiousServiceNode> children = getChildren();
            // Splits the parent progress evenly, one subtask per child folder.
            CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, children.size());
            for (GeneiousServiceNode node : children) {
                progress.setMessage("Calculating size of folder:<br><br><i>" + service.getFullPath() + "</i>");
                compositeProgress.beginSubtask();
                ServiceTreeNode treeNode = (ServiceTreeNode) node;
                totalSize += treeNode.calculateFolderSize(compositeProgress);
                if(progress.isCanceled()) return 0;
            }
        }
        // Each visited folder stores its own total, including its sub-folders, and refreshStatus
        // redraws its label.
        folderSize = totalSize;
        refreshStatus();
        return totalSize;
    }

    /*
        Sums the sizes of the documents in this folder, plus the sizes of documents outside this folder
        that are strongly referenced by them.
     */
    private static long sumDocumentSizes(final WritableDatabaseService ws, List<AnnotatedPluginDocument> documents) throws DatabaseServiceException {
        // Example: the folder holds A (10 bytes) and B (20 bytes), and A strongly references X (5
        // bytes) outside the folder, which in turn references Y (7 bytes). The sum starts at 30;
        // the outside set is {X}; only X is fetched and counted, giving 35, because Y is not in
        // the fetched map.
        Set<URN> known = documents.stream().map(AnnotatedPluginDocument::getURN).collect(Collectors.toSet());
        long totalSize = documents.stream().mapToLong(AnnotatedPluginDocument::getSize).sum();
        Set<URN> knownOutside = new HashSet<>();
        for (AnnotatedPluginDocument doc : documents) {
            collectStronglyReferencedUrns(doc, knownOutside);
        }
        // Removes the folder's own documents, so each of them is counted once, in the first sum.
        knownOutside.removeAll(known);
        List<AnnotatedPluginDocument> outside = ws.getDocuments(new ArrayList<>(knownOutside));
        // URNs must be distinct in the fetched list, since Collectors.toMap throws
        // IllegalStateException on duplicate keys.
        Map<URN, AnnotatedPluginDocument> map = outside.stream().collect(Collectors.toMap(AnnotatedPluginDocument::getURN, d -> d));
        Set<URN> references = new HashSet<>();
        for (AnnotatedPluginDocument doc : outside) {
            collectReferencedDocuments(doc, map, references);
        }
        // Documents are summed through the set, so a document reached from several places is
        // counted once.
        for (URN reference : references) {
            AnnotatedPluginDocument doc = map.get(reference);
            if(doc != null) totalSize += doc.getSize();
        }
        return totalSize;
    }

    private static void collectStronglyReferencedUrns(AnnotatedPluginDocument document, Set<URN> out) {
        // Adds the document's own URN as well; the caller removes the folder's URNs afterwards.
        out.add(document.getURN());
        out.addAll(document.getStronglyReferencedDocuments());
    }

    private static void collectReferencedDocuments(AnnotatedPluginDocument document, Map<URN, AnnotatedPluginDocument> map, Set<URN> out) throws DatabaseServiceException {
        // The visited set stops the recursion at documents already seen, which also ends reference
        // cycles. Only documents in the fetched map are followed.
        if(!out.add(document.getURN())) return;
        for (URN URN : document.getStronglyReferencedDocuments()) {
            AnnotatedPluginDocument doc = map.get(URN);
            if (doc != null) {
                collectReferencedDocuments(doc, map, out);
            }
        }
    }

    @Override
    public GeneiousAction getShowFolderSizeAction() {
        // The toggle's checked state follows whether this node currently has a size before the
        // action is returned.
        showFolderSizeAction.setSelected(folderSize != null);
        return showFolderSizeAction;
    }

    @Override
    public int compareTo(Object o) {
        // Only ServiceTreeNode instances can be compared; any other type throws
        // ClassCastException.
        ServiceTreeNode other = (ServiceTreeNode) o;
        return compareSortOrder(other);
    }
}
