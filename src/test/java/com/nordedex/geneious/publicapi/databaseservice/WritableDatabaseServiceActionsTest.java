package com.nordedex.geneious.publicapi.databaseservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.iseek.application.ISeekBootstrap;
import com.nordedex.plugins.local.LocalDatabasePlugin;

import java.nio.file.Files;

import org.junit.Test;

public class WritableDatabaseServiceActionsTest {

    @Test
    public void newFolderIsInFileNewAndTheFoldersPopupMenu() throws Exception {
        // The application is bootstrapped before the plugin is created.
        ISeekBootstrap.initialise();
        LocalDatabasePlugin plugin = new LocalDatabasePlugin();
        // A new temporary directory gives a database with no existing folders.
        plugin.initialize(Files.createTempDirectory("localDatabase").toFile(), null);
        WritableDatabaseService root = (WritableDatabaseService) plugin.getServices()[0];
        // This expects the New Folder action to come first among the actions.
        GeneiousAction newFolder = root.getActionsEnabledWhenServiceSelected().get(0);
        assertTrue(newFolder instanceof WritableDatabaseServiceActions.NewFolderAction);
        // the service panel's add button looks for "Folder..."; File > New replaces one folder's action with the next one's
        assertEquals("Folder...", newFolder.getName());
        // A child folder's New Folder action must have the same identifier as the root's.
        assertEquals(newFolder.getIdentifier(), root.createChildFolder("Other").getActionsEnabledWhenServiceSelected().get(0).getIdentifier());
        assertEquals(GeneiousActionOptions.MainMenu.New, newFolder.getMainMenuLocation());
        assertTrue(newFolder.isInPopupMenu());
    }
}
