/*
 * Installs one of two implementations behind the static ServiceUtilities entry points; whichever
 * was set last answers all later calls. One is backed by a live ISeekFrame and ResultsManager: it
 * answers selection queries, shows destination dialogs and scans running operations for documents
 * stored in a given database. The other answers every query with null or false.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.common.operations.OperationManagerCallback;
import com.nordedex.geneious.common.operations.OperationTracker;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.plugin.ResultsManager;
import com.google.common.collect.Iterables;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

public class ServiceUtilitiesImplementation {

    /**
     * The frame is captured by the anonymous class, so the selected service is always read live
     * from it.
     */
    public static void setImplementation(final ISeekFrame iSeekFrame) {
        ServiceUtilities.setImplementation(new ServiceUtilities.Implementation() {
            @Override
            public GeneiousService getSelectedService() {
                return iSeekFrame.getSelectedGeneiousService();
            }

            @Override
            public WritableDatabaseService getUserSelectedFolder(Component anyComponentInParentFrame) {
                // Going through ServiceUtilities rather than the frame uses whichever
                // implementation is installed at call time.
                GeneiousService selectedService = ServiceUtilities.getSelectedService();
                String selectedServiceId = null;
                // The dialog is pre-pointed at the selected service only when it is writable;
                // otherwise the id stays null.
                if(selectedService instanceof WritableDatabaseService) {
                    selectedServiceId = selectedService.getUniqueID();
                }
                return ResultsManager.showDestinationDialog(null, null, selectedServiceId, anyComponentInParentFrame, null, null, null, null);
            }

            @Override
            public WritableDatabaseService getResultsDestination() {
                return ResultsManager.getResultsDestination(false, null, null, null, null, null);
            }

            @Override
            public boolean areAnyRunningOperationsUsingDatabase(DatabaseService service) {
                // Both result sets are scanned, with the first argument true and then false, and
                // the second argument true in each.
                Iterable<OperationManagerCallback> operationManagers = Iterables.concat(OperationTracker.getRunningOperations(true, true), OperationTracker.getRunningOperations(false, true));

                // A null service means any database, so any running operation at all counts.
                if (service == null) {
                    return operationManagers.iterator().hasNext();
                }


                for (OperationManagerCallback manager : operationManagers) {
                    for (AnnotatedPluginDocument document : Iterables.concat(manager.getSelectedDocuments(), manager.getResultDocuments())) {
                        // walk the service and all its descendants, level by level
                        List<GeneiousService> services = List.of(service);
                        // Breadth-first walk: for service A with child B and a document stored in
                        // B, level one checks A and queues B, and level two matches B.
                        while(!services.isEmpty()) {
                            List<GeneiousService> childServices = new ArrayList<GeneiousService>();
                            for (GeneiousService documentService : services) {
                                // A document with no database gives null, which equals never
                                // matches, so it is never counted.
                                String documentDatabaseName = document.getDatabase() != null ? document.getDatabase().getUniqueID() : null;
                                if(documentService.getUniqueID().equals(documentDatabaseName)) {
                                   return true;
                                }
                                childServices.addAll(documentService.getChildServices());
                            }
                            services = childServices;
                        }
                    }
                }

                return false;
            }
        });
    }

    /**
     * Installs a stub so callers see no selection, no destination and no running operations.
     */
    public static void setImplementationThatReturnsNull() {
        ServiceUtilities.setImplementation(new ServiceUtilities.Implementation() {
            @Override
            public GeneiousService getSelectedService() {
                return null;
            }

            @Override
            public WritableDatabaseService getUserSelectedFolder(Component anyComponentInParentFrame) {
                return null;
            }

            @Override
            public WritableDatabaseService getResultsDestination() {
                return null;
            }

            @Override
            public boolean areAnyRunningOperationsUsingDatabase(DatabaseService service) {
                return false;
            }
        });
    }
    
}
