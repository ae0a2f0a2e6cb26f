/*
 * Base for BLAST commands. The constructor looks up the service registered as
 * "HeadlessGeneiousBlastService" and stops early when it is absent. It then keeps that service
 * with the command name, the input batch and the output files, so each subclass can run a search
 * without repeating the lookup.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.publicapi.databaseservice.SequenceSearchDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

/**
 * Superclass for BLAST commands.  Does common initialization and validation of the
 * BLAST service.
 *
 */
public abstract class AbstractBlastCommand {

    protected final String name;

    protected final SequenceSearchDatabaseService searchService;

    protected final DocumentBatch documents;
    protected final TaskOutputFiles output;

    public AbstractBlastCommand(String name, DocumentBatch documents, TaskOutputFiles output) {
        this.name = name;

        GeneiousService service = PluginUtilities.getGeneiousService("HeadlessGeneiousBlastService");
        if (service == null) {
            throw new IllegalArgumentException("BLAST service not available.  Check the NCBI plugin is enabled");
        }
        // The cast assumes the service registered under that id implements
        // SequenceSearchDatabaseService; any other service type makes construction fail with a
        // ClassCastException.
        this.searchService = (SequenceSearchDatabaseService)service;
        this.documents = documents;
        this.output = output;
    }

}
