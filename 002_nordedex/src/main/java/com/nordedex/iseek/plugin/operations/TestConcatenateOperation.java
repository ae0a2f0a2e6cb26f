/*
 * Abstract test operation that accepts exactly two nucleotide sequences and makes two new ones by
 * joining them. Subclasses choose how results are delivered and call concatenate, which reads the
 * text option and builds both outputs. It then either returns them or throws, if
 * setShouldFail(true) was called. The unique id comes from the subclass constructor, and the same
 * TestOptions type backs per-run, general and XML-restored options.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;
import java.util.List;

import org.jdom.Element;

public abstract class TestConcatenateOperation extends DocumentOperation {
    /**
     * Appended to the second output only, which makes the two outputs differ.
     */
    public final static String SECOND_SUFFIX = "G";
    private String uniqueId;
    private boolean shouldFail = false;

    protected TestConcatenateOperation(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Test concatenate").setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
    }

    public String getHelp() {
        return "sorry, can't help";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Minimum and maximum counts of 2 mean the operation is offered only when exactly two
        // nucleotide sequence documents are selected.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 2, 2),
        };
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new TestOptions();
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new TestOptions();
    }

    public Options getOptions(Element optionsElement, List<AnnotatedPluginDocument> inputDocuments, List<AnnotatedPluginDocument> additionalParentDocuments) {
        Options options = new TestOptions();
        // Starts from the defaults (text "A", links off) and overwrites them with the values held
        // in the stored XML.
        options.valuesFromXML(optionsElement);
        return options;
    }
    public static class TestOptions extends Options {
        public StringOption text = addStringOption("text", "text to append", "A");
        /**
         * Read by the callback subclass to decide whether to register options for actively linked
         * descendants.
         */
        public BooleanOption createActiveLinks = addBooleanOption("createActiveLinks", "Create active links", false);

        public String getText() {
            return text.getValue();
        }
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * Lets tests force concatenate to throw a DocumentOperationException instead of producing
     * output.
     */
    public void setShouldFail(boolean shouldFail) {
        this.shouldFail = shouldFail;
    }

    List<AnnotatedPluginDocument> concatenate(AnnotatedPluginDocument[] documents, Options options) throws DocumentOperationException {
        String string1 = "";
        // Only the first two documents are read, which matches the two-document selection
        // signature.
        string1 += ((SequenceDocument) documents[0].getDocument()).getCharSequence();
        string1 += ((SequenceDocument) documents[1].getDocument()).getCharSequence();
        // Example: sequences "ACG" and "TT" with the default text "A" give out1 "ACGTTA" and out2
        // "ACGTTAG".
        String string2 = string1 + ((TestOptions)options).getText();
        DefaultNucleotideSequence output1 = new DefaultNucleotideSequence("out1", string2);
        DefaultNucleotideSequence output2 = new DefaultNucleotideSequence("out2", string2 + SECOND_SUFFIX);
        // The failure check comes after the outputs are built but before they are wrapped, so a
        // failing run delivers nothing.
        if(shouldFail) {
            throw new DocumentOperationException("Can't do it");
        }
        return Arrays.asList(DocumentUtilities.createAnnotatedPluginDocument(output1), DocumentUtilities.createAnnotatedPluginDocument(output2));
    }
}
