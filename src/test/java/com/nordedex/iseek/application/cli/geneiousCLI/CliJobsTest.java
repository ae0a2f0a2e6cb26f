package com.nordedex.iseek.application.cli.geneiousCLI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.HeadlessOperationUtilities;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.iseek.application.ISeekBootstrap;
import com.nordedex.iseek.application.ISeekMain;
import com.nordedex.iseek.application.ISeekServiceManager;
import com.nordedex.iseek.application.cli.geneiousCLI.actions.CliAction;
import com.nordedex.iseek.plugin.operations.TestConcatenateOperation;
import com.nordedex.utilities.TaskProgress;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command line's licensed jobs, run past the licence gate: the program's own command-line start-up, then the
 * one action that matches the arguments.
 */
public class CliJobsTest {
    /**
     * One folder and one local database serve the whole class, so each test writes its own file
     * names and LOCAL folder names.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static String input;

    @BeforeClass
    public static void startTheCommandLineProgram() throws Exception {
        // Command-line and headless modes are set before bootstrap and start-up, so both run in
        // those modes.
        String[] cli = {"cli"};
        HeadlessOperationUtilities.setStateOfCommandLineModeForGeneious(cli);
        HeadlessOperationUtilities.setStateOfHeadlessModeForGeneious(cli);
        ISeekBootstrap.initialise();
        ISeekMain.startUp(ProgressListener.EMPTY);
        ISeekServiceManager.initAndGetServices();
        ISeekServiceManager.initialize();
        // The shared input holds a=ACGT and b=GGCC. Every expected result below starts from these
        // two.
        input = file("in.geneious");
        PluginUtilities.exportDocumentsInGeneiousFormat(new File(input), false,
                DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("a", "ACGT")),
                DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("b", "GGCC")));
    }

    private static String file(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    /**
     * Reads a private CliRunner field by reflection; renaming the field makes this throw
     * NoSuchFieldException.
     */
    private static Object field(CliRunner runner, String name) throws Exception {
        Field field = CliRunner.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(runner);
    }

    /** Runs the only action that matches the arguments, as CliRunner.run does once the licence check passes. */
    @SuppressWarnings("unchecked")
    private static void run(String... args) throws Exception {
        // The constructor parses the arguments; run() is never called.
        CliRunner runner = new CliRunner(args);
        CliOptions options = (CliOptions) field(runner, "options");
        List<CliAction> matching = ((List<CliAction>) field(runner, "actions")).stream().filter(action -> action.matches(options)).collect(Collectors.toList());
        // Exactly one action must match, so arguments that match none or several fail here instead
        // of running some action.
        assertEquals(1, matching.size());
        matching.get(0).doAction(options, new TaskProgress());
    }

    /** @return "name=sequence" of each document the file imports, in order */
    private static String read(String file) throws Exception {
        return describe(PluginUtilities.importDocuments(new File(file), ProgressListener.EMPTY));
    }

    private static String describe(List<AnnotatedPluginDocument> documents) {
        // A document that is not a sequence fails the cast with ClassCastException.
        return documents.stream().map(document -> document.getName() + "=" + ((SequenceDocument) document.getDocumentOrNull()).getSequenceString()).collect(Collectors.joining(" "));
    }

    @Test
    public void aGeneiousFileIsConvertedToOneThatImportsAgain() throws Exception {
        run("-i", input, "-o", file("converted.geneious"));
        assertEquals("a=ACGT b=GGCC", read(file("converted.geneious")));
    }

    @Test
    public void multiFileConversionWritesAFilePerDocument() throws Exception {
        // --multi-file names each output after its document: part.geneious gives part_a.geneious
        // and part_b.geneious.
        run("-i", input, "-o", file("multi/part.geneious"), "--multi-file");
        assertEquals("a=ACGT", read(file("multi/part_a.geneious")));
        assertEquals("b=GGCC", read(file("multi/part_b.geneious")));
    }

    @Test
    public void aFileImportedIntoTheLocalDatabaseIsExportedBackOut() throws Exception {
        // Imports into folder "imported", exports the whole folder, then exports one document
        // addressed as folder/name.
        run("-i", input, "-o", "LOCAL:imported");
        run("-i", "LOCAL:imported", "-o", file("exported.geneious"));
        run("-i", "LOCAL:imported/b", "-o", file("b.geneious"));
        assertEquals("a=ACGT b=GGCC", read(file("exported.geneious")));
        assertEquals("b=GGCC", read(file("b.geneious")));
    }

    @Test
    public void anOperationOptionChangesItsResult() throws Exception {
        run("-i", input, "-p", "Test_concatenate", "-t", "text=TTT", "-o", file("concatenated.geneious"));
        // The inputs are joined in order and the text option is appended: ACGT + GGCC + TTT =
        // ACGTGGCCTTT.
        assertEquals("out1=ACGTGGCCTTT out2=ACGTGGCCTTTG", read(file("concatenated.geneious")));
    }

    @Test
    public void anOptionProfileRunsItsOperationWithItsOptions() throws Exception {
        TestConcatenateOperation.TestOptions options = new TestConcatenateOperation.TestOptions();
        options.setValue("text", "XYZ");
        // The profile names the operation by its id and holds the option values under an "Options"
        // element.
        Element profile = new Element("OptionsWrapper").addContent(new Element("OperationId").setText("TestConcatenateOperation"))
                .addContent(options.valuesToXML("Options"));
        Files.writeString(new File(file("xyz.optionprofile")).toPath(), new XMLOutputter().outputString(profile));
        run("-i", input, "-x", file("xyz.optionprofile"), "-o", file("profiled.geneious"));
        assertEquals("out1=ACGTGGCCXYZ out2=ACGTGGCCXYZG", read(file("profiled.geneious")));
    }

    @Test
    public void aLocalFolderIsCopiedIntoAnother() throws Exception {
        run("-i", input, "-o", "LOCAL:original");
        run("-i", "LOCAL:original", "-o", "LOCAL:copies");
        // The copied folder keeps its own name inside the target: copies/original.
        assertEquals("a=ACGT b=GGCC", describe(com.nordedex.iseek.application.cli.CliRunner.retrieveDocuments("LOCAL:copies/original", ProgressListener.EMPTY)));
    }

    @Test
    public void aNestedFolderIsNotLookedUpAtTheDatabaseRoot() throws Exception {
        // Both folders are at the database root. shelf/stray/b must look for stray inside shelf
        // and never use the root-level stray.
        run("-i", input, "-o", "LOCAL:shelf");
        run("-i", input, "-o", "LOCAL:stray");
        try {
            com.nordedex.iseek.application.cli.CliRunner.retrieveDocuments("LOCAL:shelf/stray/b", ProgressListener.EMPTY);
            fail("found shelf/stray/b although stray is not inside shelf");
        } catch (DocumentOperationException expected) {
        }
    }

    @Test
    public void theKeyValueModeRunsAnOperation() throws Exception {
        // Key=value form: "text=QQQ" is passed as the operation option.
        com.nordedex.iseek.application.cli.CliRunner.dispatchCommand(new String[]{"operationUniqueId=TestConcatenateOperation", "operationInputFile=" + input,
                "operationOutputFile=" + file("keyValue.geneious"), "operationExceptionFile=" + file("keyValue.txt"), "text=QQQ"});
        // An empty exception file means the operation finished without error.
        assertEquals("", Files.readString(new File(file("keyValue.txt")).toPath()));
        assertEquals("out1=ACGTGGCCQQQ out2=ACGTGGCCQQQG", read(file("keyValue.geneious")));
    }

    @Test
    public void theKeyValueModeRunsABatchTasksFile() throws Exception {
        Files.writeString(new File(file("batch.json")).toPath(), "{\"requests\": [{\"type\": \"documentOperation\", \"uniqueId\": \"TestConcatenateOperation\", "
                + "\"directInputFiles\": [\"" + input + "\"], \"outputFile\": \"" + file("batch.geneious") + "\", \"exceptionFile\": \"" + file("batch.txt") + "\"}]}");
        com.nordedex.iseek.application.cli.CliRunner.dispatchCommand(new String[]{"batchTasks=" + file("batch.json")});
        assertEquals("", Files.readString(new File(file("batch.txt")).toPath()));
        // The request sets no text option, so the appended text is "A".
        assertEquals("out1=ACGTGGCCA out2=ACGTGGCCAG", read(file("batch.geneious")));
    }
}
