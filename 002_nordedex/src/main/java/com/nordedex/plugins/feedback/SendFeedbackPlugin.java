/*
 * Plugin entry point that offers the support operation and SpecialFeedbackOperation. initialize
 * stores the per-user plugin directory, and getDocumentOperations hands it to each new
 * SendFeedbackOperation. initialize therefore has to run first, or the operation gets a null
 * folder for its offline fallback.
 */
package com.nordedex.plugins.feedback;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

import java.io.File;

public class SendFeedbackPlugin extends NordedexGeneiousPlugin {
    private File pluginUserDir;

    @Override
    public String getName() {
        return "Support";
    }

    @Override
    public String getDescription() {
        return "Allows the user to contact support directly";
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public String getVersion() {
        return "3.7.777";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.0";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // New operation objects are built on every call.
        return new DocumentOperation[]{new SendFeedbackOperation(pluginUserDir), new SpecialFeedbackOperation()};
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        this.pluginUserDir = pluginUserDirectory;
    }
}
