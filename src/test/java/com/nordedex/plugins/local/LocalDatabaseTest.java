package com.nordedex.plugins.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.GeneiousTestImplementation;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.iseek.application.ISeekMain;
import com.nordedex.iseek.application.RestoreBackupAction;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.utilities.DataLocation;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The local database as the program starts it: through the test harness's start-up and the plugin manager.
 */
public class LocalDatabaseTest {

    /**
     * Runs once for the class, so every test shares one data directory and one database. Each test
     * therefore uses folder names no other test uses, since a repeated name is refused.
     */
    @BeforeClass
    public static void startTheProgram() throws Exception {
        // a data directory of its own inside a new folder, beside which Restore Backup puts what it restores
        System.setProperty("dataLocation", Files.createDirectory(Files.createTempDirectory("local-database-test").resolve("data")).toString());
        // The dataLocation property is set just above, before the plugins start, so they use the
        // new data directory.
        GeneiousTestImplementation.initializePlugins(LocalDatabasePlugin.class.getName());
    }

    /**
     * Waits for service start-up to finish first, so the local database service is already in
     * place when it is fetched.
     */
    private static WritableDatabaseService local() {
        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
        return ServiceUtilities.getLocalDatabaseService();
    }

    private static AnnotatedPluginDocument sequence(String name, String residues) {
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence(name, residues));
    }

    private static List<String> names(List<AnnotatedPluginDocument> documents) {
        // Sorted, so the comparisons do not depend on the order retrieval returns.
        return documents.stream().map(AnnotatedPluginDocument::getName).sorted().collect(Collectors.toList());
    }

    @Test
    public void theStartMakesItThePrimaryLocalDatabase() throws Exception {
        WritableDatabaseService local = local();
        assertTrue(local instanceof LocalDatabaseService);
        // Child folders extend this ID with "/" and their name, for example "LocalDocuments/Kept".
        assertEquals("LocalDocuments", local.getUniqueID());
        assertNotNull("operation records need it", local.getHiddenFolder("parentDescendants", false));
    }

    @Test
    public void foldersAndDocumentsComeBackWhenThePluginsStartAgain() throws Exception {
        // Colour, read flag and a hidden-folder element are all set here so the restart can be
        // checked against each of them.
        WritableDatabaseService folder = local().createChildFolder("Kept");
        folder.setColor(java.awt.Color.RED);
        AnnotatedPluginDocument stored = folder.addDocumentCopy(sequence("kept primer", "ACGT"), ProgressListener.EMPTY);
        stored.setUnread(false);
        folder.getHiddenFolder("agent results", true).addHiddenElement("query", new org.jdom.Element("saved"), ProgressListener.EMPTY);

        // as Back Up Data > Archive all does: the services shut down, the plugins stop and start again
        ServiceRegistry.shutdown();
        PluginManager.disableAllPlugins();
        PluginManager.startPlugins();

        // local() is called again so the newly started service is used, not the one from before
        // the restart.
        WritableDatabaseService again = local().getChildService("Kept");
        assertNotNull(again);
        assertEquals("LocalDocuments/Kept", again.getUniqueID());
        assertEquals(java.awt.Color.RED, again.getColor(false));
        List<AnnotatedPluginDocument> documents = again.retrieve("");
        assertEquals(Collections.singletonList("kept primer"), names(documents));
        assertFalse(documents.get(0).isUnread());
        // The document's database is this very folder object, not one left over from before the
        // restart.
        assertSame(again, documents.get(0).getDatabase());
        assertEquals("saved", again.getHiddenFolder("agent results", false).getHiddenElement("query", ProgressListener.EMPTY).getName());
    }

    @Test
    public void anArchiveAllBackupIsRestored() throws Exception {
        local().createChildFolder("Backed up").addDocumentCopy(sequence("backed up primer", "ACGT"), ProgressListener.EMPTY);
        // The backup is made in its own temporary file, outside the data directory that is being
        // zipped.
        File backup = Files.createTempFile("local-database-test", ".backup.zip").toFile();
        // as Back Up Data > Archive all zips the data directory; Restore Backup puts it beside the data directory
        FileUtilities.zipWithoutCompression(DataLocation.getDataDirectory(), backup, true, ProgressListener.EMPTY);
        RestoreBackupAction.importArchiveBackup(backup, ProgressListener.EMPTY);

        // A second plugin instance over the restored files, kept apart from the running database.
        LocalDatabasePlugin restored = new LocalDatabasePlugin();
        // With the data directory at <temp>/data, the restore lands in <temp>/Geneious Data
        // Restored/.localDatabase.
        restored.initialize(new File(DataLocation.getDataDirectory().getParentFile(), "Geneious Data Restored/.localDatabase"), null);
        WritableDatabaseService folder = ((WritableDatabaseService) restored.getServices()[0]).getChildService("Backed up");
        assertNotNull(folder);
        assertEquals(Collections.singletonList("backed up primer"), names(folder.retrieve("")));
    }

    @Test
    public void searchesLookInSubfoldersOnlyWhenAsked() throws Exception {
        WritableDatabaseService top = local().createChildFolder("Searched");
        top.addDocumentCopy(sequence("alpha primer", "ACGT"), ProgressListener.EMPTY);
        top.createChildFolder("Below").addDocumentCopy(sequence("beta primer", "GGCC"), ProgressListener.EMPTY);

        // A plain string query looks only in the folder itself, so "beta primer" in Below is left
        // out.
        assertEquals(Collections.singletonList("alpha primer"), names(top.retrieve("primer")));
        // With includeSubfolders both are found, even though the query "PRIMER" is in capitals and
        // the names are not.
        assertEquals(List.of("alpha primer", "beta primer"),
                names(top.retrieve(Query.Factory.createExtendedQuery("PRIMER", Collections.singletonMap("includeSubfolders", true)), ProgressListener.EMPTY)));
        assertEquals(Collections.singletonList("beta primer"), names(top.retrieve(Query.Factory.createFieldQuery(DocumentField.NAME_FIELD, Condition.CONTAINS,
                new Object[]{"beta"}, Collections.singletonMap("includeSubfolders", true)), ProgressListener.EMPTY)));
        // Passing true counts the document in Below as well.
        assertEquals(2, top.getDocumentCount(true));
        // the tool-search box's Everywhere scope asks the root without the option, for the whole database
        assertEquals(Collections.singletonList("beta primer"), names(local().retrieve(Query.Factory.createFieldQuery(DocumentField.NAME_FIELD, Condition.CONTAINS,
                new Object[]{"beta"}, Collections.emptyMap()), ProgressListener.EMPTY)));
    }

    @Test
    public void aCopyGetsAUrnOfItsOwnWhileAMovedDocumentKeepsItsUrn() throws Exception {
        WritableDatabaseService local = local();
        AnnotatedPluginDocument original = local.createChildFolder("Copied").addDocumentCopy(sequence("T7 promoter", "TAATACGACTCACTATAGGG"), ProgressListener.EMPTY);

        AnnotatedPluginDocument pasted = local.createChildFolder("Pasted").addDocumentCopy(original, ProgressListener.EMPTY); // as Copy and Paste does
        assertNotEquals(original.getURN(), pasted.getURN());
        // moveDocument returns the moved document, and its URN is the original's.
        assertEquals(original.getURN(), local.createChildFolder("Moved").moveDocument(original, ProgressListener.EMPTY).getURN());
    }

    @Test
    public void changingADocumentDoesNotStartBrowsingItsFolderAgain() throws Exception {
        WritableDatabaseService folder = local().createChildFolder("Browsed");
        AnnotatedPluginDocument document = folder.addDocumentCopy(sequence("renamed primer", "ACGT"), ProgressListener.EMPTY);
        SwingUtilities.invokeAndWait(() -> { }); // the listeners are told of changes on the event thread
        // Counting starts here. The invokeAndWait above has already delivered the event from
        // adding the document, so only the rename could add to the count.
        AtomicInteger browsableChanges = new AtomicInteger();
        folder.addDatabaseServiceListener(new DatabaseServiceListener() {
            @Override
            public void browsableContentsChanged() {
                browsableChanges.incrementAndGet();
            }
        });
        document.setName("renamed primer Copy"); // as Save As renames the document it saved
        // Let the rename's events arrive before checking. A rename changes the document, not what
        // the folder holds, so no browsable change is expected.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(0, browsableChanges.get());
        assertEquals(Collections.singletonList("renamed primer Copy"), names(folder.retrieve("")));
    }

    @Test
    public void deletedItemsRememberWhereDocumentsAndFoldersWere() throws Exception {
        WritableDatabaseService local = local();
        WritableDatabaseService bin = local.createChildFolder("Bin");
        local.setDeletedItemsRootService(bin); // as DeletedItemsManager sets up Deleted Items
        WritableDatabaseService doomed = local.createChildFolder("Doomed");
        AnnotatedPluginDocument document = doomed.addDocumentCopy(sequence("doomed primer", "TTTT"), ProgressListener.EMPTY);

        // Moving into the Deleted Items root marks the source document as deleted and records the
        // ID of the folder it came from.
        AnnotatedPluginDocument deleted = bin.moveDocument(document, ProgressListener.EMPTY);
        assertTrue(document.isDeletedFromWritableDatabaseService());
        assertEquals("LocalDocuments/Doomed", bin.getOriginalLocationOfDocumentInDeletedItems(deleted));
        assertFalse("searches from outside skip Deleted Items", names(local.retrieve(Query.Factory.createExtendedQuery("doomed",
                Collections.singletonMap("includeSubfolders", true)), ProgressListener.EMPTY)).contains("doomed primer"));

        // For a folder, the original location is set by hand before the move: the ID of its
        // parent, "LocalDocuments".
        doomed.setOriginalLocationOfFolderInDeletedItems(local.getUniqueID());
        doomed.moveTo(bin);
        WritableDatabaseService moved = bin.getChildService("Doomed");
        // The moved folder's ID follows its new path under Bin.
        assertEquals("LocalDocuments/Bin/Doomed", moved.getUniqueID());
        assertTrue(doomed.isDeleted());
        assertNull(local.getChildService("Doomed"));
        assertEquals("LocalDocuments", moved.getOriginalLocationOfFolderInDeletedItems());
    }

    @Test
    public void folderNamesMustBeNewAndPlain() throws Exception {
        WritableDatabaseService local = local();
        local.createChildFolder("Twice");
        // Each of these is refused: a name already in use, a name with a slash, and a blank name.
        for (String name : new String[]{"Twice", "a/b", " "}) {
            try {
                local.createChildFolder(name);
                fail("made a folder called \"" + name + "\"");
            } catch (DatabaseServiceException expected) {
                // refused
            }
        }
        // A folder with this name is still created, but it is kept out of the service tree.
        assertFalse(local.createChildFolder("Hidden Import Temp Folder 730458435x").showInServiceTree());
    }

    @Test
    public void theCommandLineStartsUpAsFarAsTheLicenceCheck() throws Exception {
        // A separate JVM with its own empty user.home, so nothing under the real home directory is
        // read or written. It uses the same class path, with assertions on.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-ea",
                "-Duser.home=" + Files.createTempDirectory("local-database-cli"), "-cp", System.getProperty("java.class.path"),
                ISeekMain.class.getName(), "cli", "--list").redirectErrorStream(true).start();
        // All output, with stderr merged into it, is read before waitFor, so a full pipe cannot
        // stall the child process.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output doubles as the failure message. The expected exit status is 1.
        assertEquals(output, 1, process.waitFor());
        assertTrue(output, output.contains("No supported commands were found"));
    }
}
