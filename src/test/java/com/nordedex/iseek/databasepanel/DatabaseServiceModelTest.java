package com.nordedex.iseek.databasepanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nordedex.components.StatusBar;
import com.nordedex.core.documents.DocumentCollection;
import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.iseek.application.ISeekBootstrap;
import com.nordedex.plugins.local.LocalDatabasePlugin;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

import org.junit.Test;
import org.virion.jam.panels.StatusProvider;

public class DatabaseServiceModelTest {

    /**
     * Bootstraps first, then gives each call a new database in its own temporary directory.
     */
    private static WritableDatabaseService newLocalDatabase() throws Exception {
        ISeekBootstrap.initialise();
        LocalDatabasePlugin plugin = new LocalDatabasePlugin();
        plugin.initialize(Files.createTempDirectory("localDatabase").toFile(), null);
        return (WritableDatabaseService) plugin.getServices()[0];
    }

    /**
     * search returns at once and fills the list in the background. This polls every 10 ms; the
     * test timeout bounds a list that never reaches POPULATED.
     */
    private static LiveDocumentList browse(DatabaseServiceModel model) throws Exception {
        LiveDocumentList documents = model.search(Query.Factory.createBrowseQuery());
        while (documents.getStatus() != LiveDocumentList.Status.POPULATED) {
            Thread.sleep(10);
        }
        return documents;
    }

    @Test(timeout = 30000)
    public void browsingAFolderOfTheLocalDatabaseListsItsDocuments() throws Exception {
        WritableDatabaseService folder = newLocalDatabase();
        for (String name : new String[]{"alpha", "beta"}) {
            folder.addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence(name, "ACGT")), ProgressListener.EMPTY);
        }

        LiveDocumentList documents = browse(new DatabaseServiceModel(folder, Collections.emptyList()));
        List<String> names = new ArrayList<>();
        for (AnnotatedPluginDocument document : DocumentCollection.Copies.copyOf(documents)) {
            names.add(document.getName());
        }
        // Sorted so the test does not depend on listing order.
        Collections.sort(names);
        assertEquals(List.of("alpha", "beta"), names);
    }

    @Test(timeout = 30000)
    public void theStatusLineOfAnEmptyFolderShowsItsHintAsMarkup() throws Exception {
        DatabaseServiceModel model = new DatabaseServiceModel(newLocalDatabase(), Collections.emptyList());
        StatusBar statusBar = new StatusBar();
        statusBar.setStatusProvider(model.getStatusProvider());
        browse(model);
        List<String> texts = new ArrayList<>();
        // Swing components are read on the event dispatch thread; invokeAndWait blocks until the
        // loop is done.
        SwingUtilities.invokeAndWait(() -> {
            for (Component component : ((Container) statusBar.getComponent(0)).getComponents()) {
                if (component instanceof JLabel && String.valueOf(((JLabel) component).getText()).contains("Drop files here to import")) {
                    texts.add(((JLabel) component).getText());
                }
            }
        });
        // Exactly one label holds the hint, and it starts with "<html>" so Swing renders it as
        // markup.
        assertTrue(texts.toString(), texts.size() == 1 && texts.get(0).startsWith("<html>"));
    }

    @Test(timeout = 30000)
    public void aDownloadThatFailedDoesNotKeepALaterPopulationWaiting() throws Exception {
        ISeekBootstrap.initialise();
        AnnotatedPluginDocument summary = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("alpha", "ACGT"));
        // The service has no documents, so the given summary cannot be downloaded and the first
        // population throws.
        DatabaseServiceDocumentList documents = new DatabaseServiceDocumentList(new WritableDatabaseService.DummyService("Chosen", "chosen", null),
                Collections.emptyList(), null, new URN[0], new AnnotatedPluginDocument[]{summary}, new StatusProvider.Helper());
        try {
            documents.populateList();
            fail("the folder has no documents to download");
        } catch (DatabaseServiceException expected) {
        }
        // The second population must return, not wait on the failed download; the test timeout
        // catches a hang.
        documents.populateList();
        assertEquals(LiveDocumentList.Status.INTERRUPTED, documents.getStatus());
    }
}
