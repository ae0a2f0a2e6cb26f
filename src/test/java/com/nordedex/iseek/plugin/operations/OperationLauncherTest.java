package com.nordedex.iseek.plugin.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.iseek.application.ISeekBootstrap;
import com.nordedex.iseek.plugin.DocumentOperationAnnotationGeneratorWrapper;
import com.nordedex.plugins.local.LocalDatabasePlugin;

import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jebl.util.ProgressListener;

import org.junit.Test;

public class OperationLauncherTest {

    @Test
    public void anOperationWithoutOptionsRunsWithoutAnOptionsDialog() throws Exception {
        ISeekBootstrap.initialise();
        LocalDatabasePlugin plugin = new LocalDatabasePlugin();
        plugin.initialize(Files.createTempDirectory("localDatabase").toFile(), null);
        WritableDatabaseService folder = (WritableDatabaseService) plugin.getServices()[0];
        CountDownLatch ran = new CountDownLatch(1);
        DocumentOperation operation = new DocumentOperation() {
            public GeneiousActionOptions getActionOptions() {
                return new GeneiousActionOptions("Export Documents...");
            }

            public String getHelp() {
                return "";
            }

            public DocumentSelectionSignature[] getSelectionSignatures() {
                return new DocumentSelectionSignature[0];
            }

            @Override
            public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) {
                ran.countDown();
                return Collections.emptyList();
            }
        };
        OperationManager.addOperation(operation);
        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("primer", "ACGT"));
        new OperationLauncher(operation, Collections.singletonList(document), null, folder, "Export", new WeakReference<>(null)).runOperation();
        assertTrue(ran.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void anAnnotationGeneratorMayReturnOneResultFewerThanTheAlignmentHasSequences() throws Exception {
        ISeekBootstrap.initialise();
        DocumentOperation operation = new DocumentOperationAnnotationGeneratorWrapper(new SequenceAnnotationGenerator() {
            public GeneiousActionOptions getActionOptions() {
                return new GeneiousActionOptions("Annotate...");
            }

            public String getHelp() {
                return "";
            }

            public DocumentSelectionSignature[] getSelectionSignatures() {
                return new DocumentSelectionSignature[]{new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)};
            }

            @Override
            public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] documents, SelectionRange selection, ProgressListener progressListener, Options options) {
                return Collections.singletonList(new AnnotationGeneratorResult());
            }
        });
        AnnotatedPluginDocument alignment = DocumentUtilities.createAnnotatedPluginDocument(new DefaultAlignmentDocument("pair", new SequenceDocument[]{
                new DefaultNucleotideSequence("first", "ACGT"), new DefaultNucleotideSequence("second", "ACGA")}));
        List<AnnotatedPluginDocument> results = operation.performOperation(new AnnotatedPluginDocument[]{alignment}, ProgressListener.EMPTY, operation.getOptions(alignment));
        assertEquals(1, results.size());
    }

    @Test
    public void theRecordOfACategoryOperationNamesTheSelectedOperation() throws Exception {
        ISeekBootstrap.initialise();
        LocalDatabasePlugin plugin = new LocalDatabasePlugin();
        plugin.initialize(Files.createTempDirectory("localDatabase").toFile(), null);
        WritableDatabaseService folder = (WritableDatabaseService) plugin.getServices()[0];
        DocumentOperation selected = operationWithoutResults("Selected...");
        OperationManager.addOperation(selected);
        OperationCategoryManager.CategoryOptions options = new OperationCategoryManager.CategoryOptions("category");
        options.addChildOptions(selected.getUniqueId(), "Selected", "");
        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("primer", "ACGT"));
        OperationManagerCallbackImplementation callback = new OperationManagerCallbackImplementation(folder, operationWithoutResults("Category..."), Collections.singletonList(document), options, null, null, null);
        assertEquals(selected.getUniqueId(), DocumentUtilities.getDocumentByURN(callback.getOperationRecordUrn()).getName());
    }

    private static DocumentOperation operationWithoutResults(String name) {
        return new DocumentOperation() {
            public GeneiousActionOptions getActionOptions() {
                return new GeneiousActionOptions(name);
            }

            @Override
            public String getUniqueId() {
                return name;
            }

            public String getHelp() {
                return "";
            }

            public DocumentSelectionSignature[] getSelectionSignatures() {
                return new DocumentSelectionSignature[0];
            }
        };
    }
}
