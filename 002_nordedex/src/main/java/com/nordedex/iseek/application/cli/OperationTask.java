/*
 * Contract for command-line tasks that run an operation with options: callers get the options, may
 * restore their values from a configuration file, and then run the operation with those options
 * and a progress listener.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

import org.jdom.JDOMException;

public interface OperationTask extends CliTask {
    @Nullable
    Options getOptions() throws DocumentOperationException;

    void restoreOptionsFromFile(
            Options options, File configFile) throws DocumentOperationException, JDOMException, IOException;

    void runOperation(Options options, ProgressListener progressListener)
            throws DocumentOperationException, IOException, DatabaseServiceException;
}
