package com.nordedex.iseek.plugin.wrapperplugins;

import static org.junit.Assert.assertEquals;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.iseek.application.ISeekBootstrap;
import com.nordedex.iseek.plugin.PluginManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import org.junit.Test;

/**
 * Wrapper plugins are described in XML. These tests load one from disk, run it, work out its type,
 * and round-trip its option values.
 */
public class WrapperPluginTest {

    /** A wrapper made by hand: cp copies the selected documents, exported in the Geneious format, to its output file. */
    private static final String COPY_WRAPPER = "<wrapperPlugin name=\"Copy\" description=\"Copies documents\" help=\"\" authors=\"tester\""
            + " version=\"1.0\" minimumApiVersion=\"4.0\" type=\"GeneralOperation\">"
            + "<input><selectionSignature><atom class=\"com.nordedex.geneious.publicapi.documents.PluginDocument\" from=\"1\" to=\"10\"/>"
            + "</selectionSignature><format>geneious</format></input>"
            + "<nucleotideSpecificOptions/><proteinSpecificOptions/>"
            + "<commandLine>[inputFileNames] copy.geneious</commandLine>"
            + "<output filename=\"copy.geneious\" resultName=\"[inputNames] copy\" format=\"autoDetect\"/><options/></wrapperPlugin>";

    @Test
    public void aWrapperPluginOnDiskRunsItsToolOnTheSelectedDocuments() throws Exception {
        ISeekBootstrap.initialise();
        PluginManager.registerFileImportersAndExporters();
        File wrappers = Files.createTempDirectory("wrapperPlugins").toFile();
        // Each wrapper lives in a subfolder of the wrapper directory, holding the plugin XML under
        // WrapperPluginManager.PLUGIN_XML_FILE_NAME.
        File copy = new File(wrappers, "Copy");
        copy.mkdir();
        Files.write(new File(copy, WrapperPluginManager.PLUGIN_XML_FILE_NAME).toPath(), COPY_WRAPPER.getBytes("UTF-8"));
        new WrapperPluginManager(wrappers).initializePlugins();

        // The operation's ID joins the plugin name and its authors with an underscore: "Copy" and
        // "tester" give "Copy_tester".
        DocumentOperation operation = PluginUtilities.getDocumentOperation("Copy_tester");
        AnnotatedPluginDocument[] selected = {DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("primer", "ACGTTGCA"))};
        Options options = operation.getOptions(selected);
        // The executable is itself an option. With /bin/cp, the command line copies the exported
        // input to copy.geneious, so the test needs cp at that path.
        options.setValue("executable", "/bin/cp");
        List<AnnotatedPluginDocument> results = operation.performOperation(selected, ProgressListener.EMPTY, options);
        // The result name "[inputNames] copy" becomes "primer copy" for the one input named
        // primer. The copy leaves the residues unchanged.
        assertEquals(1, results.size());
        assertEquals("primer copy", results.get(0).getName());
        assertEquals("ACGTTGCA", ((NucleotideSequenceDocument) results.get(0).getDocument()).getSequenceString());
    }

    @Test
    public void aWrapperPluginWithoutATypeIsAnAligner() throws Exception {
        ISeekBootstrap.initialise();
        File xml = File.createTempFile("pluginWrapper", ".xml");
        // Only the type attribute is removed, so the plugin falls back to the default type, which
        // is expected to be Aligner.
        Files.write(xml.toPath(), COPY_WRAPPER.replace(" type=\"GeneralOperation\"", "").getBytes("UTF-8"));
        // WrapperPluginData takes the folder holding the XML and the XML file itself.
        assertEquals(WrapperPluginData.PluginType.Aligner, new WrapperPluginData(xml.getParentFile(), xml).getPluginType());
    }

    @Test
    public void possibleValuesSurviveStoringAndRestoringTheOptionValues() {
        ISeekBootstrap.initialise();
        OptionCreationOptions options = new OptionCreationOptions(false, Collections.<String>emptySet());
        options.possibleValues.setOptionValues(Arrays.asList(new Options.OptionValue("fast", "Fast"), new Options.OptionValue("slow", "Slow")));
        // Write the values to XML and read them back into the same object. Both possible values
        // must survive the round trip.
        options.valuesFromXML(options.valuesToXML("values"));
        assertEquals(2, options.possibleValues.getOptionValues().size());
    }
}
