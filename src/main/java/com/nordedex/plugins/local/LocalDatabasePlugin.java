package com.nordedex.plugins.local;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.io.File;

/**
 * The local database: the documents and folders kept on this computer, in the "data" folder of the data
 * directory's ".localDatabase" folder, which the plugin manager gives this plugin as its data folder (a backup
 * is known by it). Its one service is the root of the database, {@link LocalDatabaseService}.
 */
public class LocalDatabasePlugin extends NordedexGeneiousPlugin {
    private File databaseFolder;

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        databaseFolder = new File(pluginUserDirectory, "data");
    }

    @Override
    public String getName() {
        return "Local Database";
    }

    @Override
    public String getDescription() {
        return "Keeps your documents and folders on this computer";
    }

    @Override
    public String getVersion() {
        return ProductName.getVersion();
    }

    @Override
    public String getMinimumApiVersion() {
        return Geneious.getApiVersion();
    }

    @Override
    public int getMaximumApiVersion() {
        return Geneious.getMajorApiVersion();
    }

    /**
     * @return a new root service each time the plugin is enabled, read from disk when it is first used
     */
    @Override
    public GeneiousService[] getServices() {
        return new GeneiousService[]{LocalDatabaseService.createRoot(databaseFolder)};
    }
}
