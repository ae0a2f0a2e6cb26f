package com.nordedex.iseek.plugin.fileimport;

import static org.junit.Assert.assertEquals;

import com.nordedex.core.services.GeneiousServiceNode;
import com.nordedex.core.services.MainFrameHelperBase;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.iseek.application.ExtensionRegistry;
import com.nordedex.iseek.application.GeneiousFileExporter;
import com.nordedex.iseek.application.ISeekBootstrap;
import com.nordedex.iseek.application.ServiceTreeNode;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.plugins.local.LocalDatabasePlugin;
import com.nordedex.utilities.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import jebl.util.ProgressListener;

import org.junit.Test;

public class ImportActionsTest {

    @Test
    public void filesChosenInTheImportMenuGoIntoTheSelectedFolder() throws Exception {
        ISeekBootstrap.initialise();
        PluginManager.registerFileImportersAndExporters();
        // This temporary directory is the local database's root and also holds the file that is
        // imported.
        File data = Files.createTempDirectory("localDatabase").toFile();
        LocalDatabasePlugin plugin = new LocalDatabasePlugin();
        plugin.initialize(data, null);
        WritableDatabaseService folder = ((WritableDatabaseService) plugin.getServices()[0]).createChildFolder("Imports");
        GeneiousServiceNode folderNode = new ServiceTreeNode(folder);
        // The import goes into whichever service the main frame reports as selected, so this
        // helper always reports the Imports folder.
        ServiceRegistry.setMainFrameHelper(new MainFrameHelperBase() {
            @Override
            public GeneiousServiceNode getSelectedService() {
                return folderNode;
            }
        });

        // A real Geneious-format file is written first so the importer has something to read. This
        // needs the exporters registered above.
        File file = new File(data, "primers.geneious");
        AnnotatedPluginDocument[] documents = {DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("primer", "ACGTTGCA"))};
        GeneiousFileExporter exporter = new GeneiousFileExporter();
        exporter.export(file, documents, ProgressListener.EMPTY, exporter.getOptions(documents));

        Map<String, GeneiousAction> menu = new HashMap<>();
        // The listener is added before FileChooserImportActions is built, so the "Files..." action
        // it announces is caught in the map by name.
        ExtensionRegistry.addListener(new ExtensionRegistry.ExtensionListener() {
            public void actionAdded(GeneiousAction action) { menu.put(action.getName(), action); }
            public void actionRemoved(GeneiousAction action) { }
            public void viewerFactoryAdded(DocumentViewerFactory viewerFactory) { }
            public void viewerFactoryRemoved(DocumentViewerFactory viewerFactory) { }
            public void generatorAdded(SequenceAnnotationGenerator generator) { }
            public void generatorRemoved(SequenceAnnotationGenerator generator) { }
        });
        // The instance is not kept; it is built for the actions it adds. getFilesToImport returns
        // the exported file instead of asking the user.
        new FileChooserImportActions() {
            @Override
            protected FileUtils.FileSelectionResult getFilesToImport() {
                return FileUtils.createSelectionResult(new File[]{file}, -1);
            }
        };
        menu.get("Files...").actionPerformed(null);
        // The import finishes asynchronously. Poll up to 100 times at 100 ms, about 10 seconds,
        // until the document shows up.
        for (int i = 0; i < 100 && folder.getDocumentCount(false) == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, folder.getDocumentCount(false));
    }
}
