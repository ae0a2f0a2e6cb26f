/*
 * Runs an operation described by an OperationPerformerConfig once this class is installed as the
 * OperationPerformerUtilities performer. It settles the results destination and the action name,
 * then hands everything to an OperationLauncher with the config's initial options.
 */
package com.nordedex.geneious.privateApi;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.iseek.plugin.ResultsManager;
import com.nordedex.iseek.plugin.operations.OperationLauncher;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class OperationPerformerImplementation implements OperationPerformerUtilities.OperationPerformer {
    private static final AtomicBoolean installed = new AtomicBoolean(false);

    public static void setImplementation() {
        // An old value of true means an instance is already installed, so repeat calls return
        // without creating another.
        if(installed.getAndSet(true)) {
            return;
        }
        OperationPerformerUtilities.setPerformer(new OperationPerformerImplementation());
    }

    private OperationPerformerImplementation() {

    }

    @Override
    public void showOptionsAndRunOperation(OperationPerformerConfig config) {
        WritableDatabaseService destination = config.getDestination();
        // Only document-generating operations need a destination. When the config gives none,
        // ResultsManager is asked for one, and if that also yields null the operation is not run
        // at all.
        if(config.getOperation().isDocumentGenerator() && destination == null) {
            destination = ResultsManager.getResultsDestination(false, null, null, null, null, null);
            if(destination == null) {
                return;
            }
        }
        OperationLauncher runner = new OperationLauncher(
                config.getOperation(),
                config.getSelectedDocuments(),
                config.getSequenceSelection(),
                destination,
                config.getActionName() == null ? config.getOperation().getActionOptions().getName() : config.getActionName(),
                new WeakReference<>(config.getDialogOwner())
        );
        runner.setOptions(config.getInitialOptions());
        runner.runOperation();
    }
}
