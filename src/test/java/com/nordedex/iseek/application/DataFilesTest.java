package com.nordedex.iseek.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.misc.MaxMemoryChanger;
import com.nordedex.plugins.local.LocalDatabasePlugin;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data files a run from the source tree reads from its working directory.
 */
public class DataFilesTest {

    /**
     * Every test here needs the program's parts joined once, before any plugin, importer or
     * settings file is touched.
     */
    @BeforeClass
    public static void joinTheProgramsParts() {
        ISeekBootstrap.initialise();
    }

    /**
     * Each call makes a new database in its own temporary directory, so document counts never
     * include another test's documents.
     */
    private static WritableDatabaseService newLocalDatabase() throws Exception {
        LocalDatabasePlugin plugin = new LocalDatabasePlugin();
        plugin.initialize(Files.createTempDirectory("localDatabase").toFile(), null);
        return (WritableDatabaseService) plugin.getServices()[0];
    }

    @Test
    public void sampleDocumentsImportIntoTheirFolder() throws Exception {
        WritableDatabaseService database = newLocalDatabase();
        // The path is relative, so this passes only when run with the source-tree root as the
        // working directory.
        assertTrue(LocalDatabaseExporterImporter.importFromFile(new File("resources/sampleDocuments.XML"), database, new ImportProgress().setQuiet(true), true));
        assertEquals(3, database.getChildService("Sample Documents").getDocumentCount(false));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void referenceFeaturesFillTheirFolder() throws Exception {
        WritableDatabaseService folder = newLocalDatabase().createChildFolder("Geneious Plasmid Features");
        PlasmidFeatureImporter.importPlasmidFeatures(folder, true);
        // The double cast through List<?> is needed because Java allows no direct cast between the
        // two list element types.
        List<AnnotatedPluginDocument> features = (List<AnnotatedPluginDocument>) (List<?>) folder.retrieve("");
        assertEquals(7, features.size());
        for (AnnotatedPluginDocument feature : features) {
            SequenceDocument sequence = (SequenceDocument) feature.getDocument();
            // Each feature's first annotation must carry the same name as its sequence.
            assertEquals(sequence.getName(), sequence.getSequenceAnnotations().get(0).getName());
        }
    }

    @Test
    public void maximumMemoryIsReadAndSaved() throws Exception {
        Path file = new File("DevVmOptions/Geneious.maxmemory.vmoptions").toPath();
        MaxMemoryChanger.readMaxMemory();
        // The file's bytes are saved before any change and written back in finally, so a failing
        // assertion never leaves the developer's memory setting altered.
        byte[] before = Files.readAllBytes(file);
        try {
            // A successful save is expected to return null.
            assertNull(MaxMemoryChanger.setMaxMemory(1536));
            assertEquals(1536, MaxMemoryChanger.readMaxMemory());
        } finally {
            Files.write(file, before);
        }
    }
}
