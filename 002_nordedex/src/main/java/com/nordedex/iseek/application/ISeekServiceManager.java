package com.nordedex.iseek.application;

import com.nordedex.core.services.GeneiousServiceNode;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.iseek.plugin.PluginManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates and manages the application's services.
 */
public class ISeekServiceManager {

    /**
     * Creates the services, then registers the built-in plugins and starts the plugin system (which loads the
     * plugins). The plugins are loaded by the first call only; later calls just return the services.
     */
    public static synchronized ISeekServices initAndGetServices() {
        initialize();
        if(!pluginsStarted) {
            pluginsStarted = true;
            PluginManager.registerBuiltInPlugins();
            PluginManager.registerFileImportersAndExporters();
            PluginManager.startPluginSystem();
        }
        GeneiousServiceNode.events.setEnabled(true);
        return services;
    }

    private static boolean pluginsStarted = false;

    private static boolean initialized = false;

    /**
     * Creates the services and registers the root service node. Later calls do nothing.
     */
    public static void initialize() {
        if(initialized) {
            return;
        }
        initialized = true;
        services = new ISeekServices();
        rootService = new ServiceTreeNode(services);
        rootService.initialize();
        ServiceRegistry.register(rootService);
    }

    private static final ISeekServiceManager instance = new ISeekServiceManager();

    /**
     * @return the manager, for finding nodes of the service tree
     */
    public static ISeekServiceManager getInstance() {
        return instance;
    }

    /**
     * @return every node of the service tree, the root first, each node before its children
     */
    public List<GeneiousServiceNode> getAllNodes() {
        List<GeneiousServiceNode> nodes = new ArrayList<GeneiousServiceNode>();
        if (rootService != null) {
            addServiceTree(rootService, nodes);
        }
        return nodes;
    }

    /**
     * @param service a service
     * @return the node of the service tree that holds this service, or null if the tree doesn't hold it
     */
    public GeneiousServiceNode getNode(GeneiousService service) {
        for (GeneiousServiceNode node : getAllNodes()) {
            if (node.getService() == service) {
                return node;
            }
        }
        return null;
    }

    private static void addServiceTree(GeneiousServiceNode service, List<GeneiousServiceNode> services) {
        services.add(service);
        for(GeneiousServiceNode child : (List<GeneiousServiceNode>) (List) service.getChildren()) {
            addServiceTree(child, services);
        }
    }

    private static ISeekServices services;

    private static GeneiousServiceNode rootService;

    /**
     * @return The root service node for a tree of all the functionality the application provides
     */
    public static GeneiousServiceNode getServiceRoot() {
        return rootService;
    }

    /**
     * @return a class that allows access to the application's plugins
     * @see ISeekServices
     */
    public static ISeekServices getServices() {
        return services;
    }

    /**
     * Register a service, replacing any registered service with the same id.
     * @param service the service
     */
    public static void installService(GeneiousService service) {
        GeneiousServiceNode.events.setEnabled(false);
        ISeekServiceManager.initialize();
        ISeekServiceManager.removeService(service.getUniqueID());
        ISeekServiceManager.getServices().notifyChildServiceAdded(service);
        GeneiousServiceNode.events.setEnabled(true);
        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
    }

    /**
     * Removes the service with the given id.
     * @param serviceId the id of the service that should be removed
     */
    public static void removeService(String serviceId) {
        GeneiousServiceNode toRemove = ServiceRegistry.getServiceNode(serviceId);
        if (toRemove != null) {
            toRemove.shutdown();
            ISeekServiceManager.getServices().notifyChildServiceRemoved(toRemove.getService());
        }
    }

}
