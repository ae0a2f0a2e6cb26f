package com.nordedex.iseek.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Round trip through the program's own exporter and importer for its native file format.
 */
public class GeneiousFileFormatTest {

    @BeforeClass
    public static void joinTheProgramsParts() {
        ISeekBootstrap.initialise();
    }

    @Test
    public void documentsExportedInTheGeneiousFormatImportAgain() throws Exception {
        // A real file on disk, because both auto-detection and import read from a file.
        File file = Files.createTempFile("export", ".geneious").toFile();
        AnnotatedPluginDocument[] documents = {
                DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("primer", "ACGTTGCA"))};
        GeneiousFileExporter exporter = new GeneiousFileExporter();
        exporter.export(file, documents, ProgressListener.EMPTY, exporter.getOptions(documents));

        GeneiousFileImporter importer = new GeneiousFileImporter();
        // ISO-8859-1 maps every byte to exactly one char, so binary content becomes a string
        // without decoding errors and with one char per byte.
        String start = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
        // Auto-detection gets at most the first 1000 characters; Math.min keeps substring from
        // throwing on a file shorter than that.
        assertEquals(DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE, importer.tentativeAutoDetect(file, start.substring(0, Math.min(start.length(), 1000))));
        List<PluginDocument> imported = new ArrayList<>();
        // Both callback overloads collect into the same list, so the test passes whichever one the
        // importer calls.
        importer.importDocuments(file, null, new DocumentFileImporter.ImportCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                imported.add(document);
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                imported.add(document.getDocumentOrNull());
                return document;
            }
        }, new ArrayList<>(), false, ProgressListener.EMPTY);
        assertEquals(1, imported.size());
        assertEquals("primer", imported.get(0).getName());
        assertEquals("ACGTTGCA", ((NucleotideSequenceDocument) imported.get(0)).getSequenceString());
    }

    @Test
    public void exportingNothingIsRefused() throws Exception {
        try {
            // Options are null: the refusal of an empty document array is expected before any
            // option is read.
            new GeneiousFileExporter().export(Files.createTempFile("empty", ".geneious").toFile(), new AnnotatedPluginDocument[0], ProgressListener.EMPTY, null);
            fail("exported no documents");
        } catch (IOException expected) {
            assertEquals("No documents selected", expected.getMessage());
        }
    }
}
