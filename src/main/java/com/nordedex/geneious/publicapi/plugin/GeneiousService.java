package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A service shown in the service tree of the main window (a database, a folder, a search service...). The
 * program initializes it with {@link #initializeService(GeneiousServiceListener)}; the service reports its
 * status, name, icon and child services to the listener it is given in {@link #initialize(GeneiousServiceListener)},
 * which passes each report on to every listener of the service.
 */
public abstract class GeneiousService {

    /**
     * Whether a service can be used.
     */
    public enum ServiceStatus {
        AVAILABLE,
        BUSY,
        UNAVAILABLE
    }

    private final List<GeneiousServiceListener> listeners = new CopyOnWriteArrayList<>();
    private final WeakReferenceList<GeneiousServiceListener> weakListeners = new WeakReferenceList<>();
    private final List<GeneiousService> childServices = new CopyOnWriteArrayList<>();
    private volatile GeneiousService parentService = null;
    private volatile ServiceStatus status = ServiceStatus.UNAVAILABLE;
    private volatile boolean initialized = false;
    private volatile boolean shuttingDown = false;

    /**
     * Passes what the service reports on to its listeners, keeping track of its status and child services.
     */
    private final GeneiousServiceListener dispatcher = new GeneiousServiceListener() {
        @Override
        public void statusChanged(ServiceStatus newStatus) {
            status = newStatus;
            for (GeneiousServiceListener listener : allListeners()) {
                listener.statusChanged(newStatus);
            }
        }

        @Override
        public void setMessage(String message) {
            for (GeneiousServiceListener listener : allListeners()) {
                listener.setMessage(message);
            }
        }

        @Override
        public void nameChanged() {
            for (GeneiousServiceListener listener : allListeners()) {
                listener.nameChanged();
            }
        }

        @Override
        public void iconsChanged() {
            for (GeneiousServiceListener listener : allListeners()) {
                listener.iconsChanged();
            }
        }

        @Override
        public void serviceTreeLabelChanged() {
            for (GeneiousServiceListener listener : allListeners()) {
                listener.serviceTreeLabelChanged();
            }
        }

        @Override
        public void childServiceAdded(GeneiousService service) {
            service.parentService = GeneiousService.this;
            childServices.add(service);
            for (GeneiousServiceListener listener : allListeners()) {
                listener.childServiceAdded(service);
            }
        }

        @Override
        public void childServiceRemoved(GeneiousService service) {
            childServices.remove(service);
            if (service.parentService == GeneiousService.this) {
                service.parentService = null;
            }
            for (GeneiousServiceListener listener : allListeners()) {
                listener.childServiceRemoved(service);
            }
        }
    };

    private List<GeneiousServiceListener> allListeners() {
        List<GeneiousServiceListener> all = new ArrayList<>(listeners);
        all.addAll(weakListeners.toList());
        return all;
    }

    /**
     * @return an identifier of this service that stays the same between runs
     */
    public abstract String getUniqueID();

    public abstract String getName();

    public abstract String getDescription();

    /**
     * @return help for the service, as HTML or plain text, or null
     */
    public abstract String getHelp();

    /**
     * @return the service's icons, or null for none
     */
    public abstract Icons getIcons();

    /**
     * Sets the service up. The service reports to the listener whenever its status, name, icons, label or child
     * services change.
     */
    protected abstract void initialize(GeneiousServiceListener listener);

    /**
     * Starts the service: the listener is told of every later change. The service is available once this
     * returns, unless it reported another status while initializing.
     */
    public final void initializeService(GeneiousServiceListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
        status = ServiceStatus.AVAILABLE;
        initialize(dispatcher);
        initialized = true;
        if (status != ServiceStatus.UNAVAILABLE) {
            // unavailable until now, with its child services known: listeners waiting for it can use it
            dispatcher.statusChanged(status);
        }
    }

    /**
     * @param includeParents true to report a service as unavailable (or busy) while a service above it is
     * @return the service's status; unavailable until it has been initialized
     */
    public ServiceStatus getStatus(boolean includeParents) {
        if (!initialized) {
            return ServiceStatus.UNAVAILABLE;
        }
        ServiceStatus result = status;
        if (includeParents) {
            for (GeneiousService parent = parentService; parent != null && result != ServiceStatus.UNAVAILABLE; parent = parent.parentService) {
                ServiceStatus parentStatus = parent.getStatus(false);
                if (parentStatus.compareTo(result) > 0) {
                    result = parentStatus;
                }
            }
        }
        return result;
    }

    public void addGeneiousServiceListener(GeneiousServiceListener listener) {
        listeners.add(listener);
    }

    /**
     * Adds a listener that is held only weakly, so it doesn't keep its owner alive.
     */
    public void addWeakGeneiousServiceListener(GeneiousServiceListener listener) {
        weakListeners.add(listener);
    }

    public void removeGeneiousServiceListener(GeneiousServiceListener listener) {
        listeners.remove(listener);
        weakListeners.remove(listener);
    }

    /**
     * @return the service this one was reported as a child of, or null
     */
    public GeneiousService getParentService() {
        return parentService;
    }

    /**
     * @return the services this one reported as its children
     */
    public List<GeneiousService> getChildServices() {
        return Collections.unmodifiableList(new ArrayList<>(childServices));
    }

    /**
     * @return the service's name
     */
    @Override
    public String toString() {
        return getName();
    }

    /**
     * @return the names of this service and the services above it, separated by "/"
     */
    public String getFullPath() {
        GeneiousService parent = getParentService();
        return parent == null ? getName() : parent.getFullPath() + "/" + getName();
    }

    /**
     * @return the text shown for this service in the service tree; the name unless a service shows more
     */
    public String getServiceTreeLabel(boolean showActionInProgress, boolean isSelected) {
        return getName();
    }

    /**
     * @return the text the service is sorted by among its siblings
     */
    public String getNameForSorting() {
        return getName();
    }

    /**
     * @return true if the service is shown in the service tree
     */
    public boolean showInServiceTree() {
        return true;
    }

    /**
     * @return the service an alias service stands for; any other service returns itself
     */
    public GeneiousService followAlias() {
        return this;
    }

    /**
     * @param includeChildren true to include the service's child services
     * @return true if the service (or one of its children) holds documents the user hasn't seen yet
     */
    public boolean hasUnreadDocs(boolean includeChildren) {
        if (includeChildren) {
            for (GeneiousService child : childServices) {
                if (child.hasUnreadDocs(true)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return true if the service needs an active licence
     */
    public boolean isProOnly() {
        return false;
    }

    /**
     * @return the service's preferences, shown on a page of the preferences window, or null for none
     */
    public GeneiousPreferences getPreferences() {
        return null;
    }

    /**
     * @return actions (in the menus and toolbar) that are enabled only while this service is selected
     */
    public List<GeneiousAction> getActionsEnabledWhenServiceSelected() {
        return Collections.emptyList();
    }

    /**
     * @return actions of this service that are enabled whichever service is selected
     */
    public List<GeneiousAction> getActionsAlwaysEnabled() {
        return Collections.emptyList();
    }

    /**
     * @return false while the service is busy with something that can't be interrupted
     */
    public boolean canShutdown() {
        return getStatus(false) != ServiceStatus.BUSY;
    }

    /**
     * Stops the service: called once when the program or the service's plugin shuts down.
     */
    public final void shutdown() {
        synchronized (this) {
            if (shuttingDown) {
                return;
            }
            shuttingDown = true;
        }
        _shutdown();
        status = ServiceStatus.UNAVAILABLE;
    }

    public boolean hasShutdownOrStartedShuttingDown() {
        return shuttingDown;
    }

    /**
     * Does the work of shutting the service down; by default shuts its child services down.
     */
    protected void _shutdown() {
        for (GeneiousService child : childServices) {
            child.shutdown();
        }
    }
}
