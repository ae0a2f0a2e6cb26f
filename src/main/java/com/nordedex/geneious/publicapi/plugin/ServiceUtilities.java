package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

import java.awt.Component;

/**
 * Access for plugins to the services the user works with: the service selected in the service tree, the local
 * database, and services by id. The program installs the {@link Implementation} (the main window's, or a test's).
 */
public class ServiceUtilities {

    private static volatile Implementation implementation;

    private ServiceUtilities() {
    }

    /**
     * What the program supplies behind {@link ServiceUtilities}.
     */
    public interface Implementation {
        /**
         * @return the service selected in the service tree, or null
         */
        GeneiousService getSelectedService();

        /**
         * Asks the user to choose a folder.
         *
         * @return the folder chosen, or null if the user cancelled
         */
        WritableDatabaseService getUserSelectedFolder(Component anyComponentInParentFrame);

        /**
         * @return the folder results of operations go to by default, or null if there is none
         */
        WritableDatabaseService getResultsDestination();

        /**
         * @param service a database, or null for any database
         * @return true if a running operation reads or writes documents in the database or its subfolders
         */
        boolean areAnyRunningOperationsUsingDatabase(DatabaseService service);
    }

    public static void setImplementation(Implementation newImplementation) {
        implementation = newImplementation;
    }

    private static Implementation implementation() {
        Implementation current = implementation;
        if (current == null) {
            throw new IllegalStateException("ServiceUtilities has no implementation: the program hasn't finished starting up");
        }
        return current;
    }

    /**
     * @return the service selected in the service tree, or null if none is
     */
    public static GeneiousService getSelectedService() {
        return implementation().getSelectedService();
    }

    /**
     * Blocks until every service has finished initializing. Must not be called on the event thread.
     */
    public static void waitForGeneiousServiceInitializationToComplete() {
        PluginUtilities.waitForGeneiousServiceInitializationToComplete();
    }

    /**
     * @return the first local database among the root databases, or null if there is none
     */
    public static WritableDatabaseService getLocalDatabaseService() {
        for (WritableDatabaseService root : PluginUtilities.getWritableDatabaseServiceRoots()) {
            if (root.isLocal()) {
                return root;
            }
        }
        return null;
    }

    /**
     * @return the available service with this unique id, or null
     */
    public static GeneiousService getService(String uniqueId) {
        return PluginUtilities.getGeneiousService(uniqueId);
    }

    /**
     * @return true if the service stands for another service (see {@link GeneiousService#followAlias()})
     */
    public static boolean isAliasService(GeneiousService service) {
        return service.followAlias() != service;
    }
}
