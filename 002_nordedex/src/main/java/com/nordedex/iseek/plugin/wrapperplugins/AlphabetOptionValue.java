/*
 * Combo-box value that ties a label to a list of sequence alphabets, with three fixed instances
 * offered as the "sequenceType" choices. Each value writes its alphabets as "alphabet" child
 * elements and reads them back by enum name. forAlphabets maps a list back to the matching fixed
 * instance.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

class AlphabetOptionValue extends Options.OptionValue {

    private final List<SequenceDocument.Alphabet> alphabets;

    /**
     * Rebuilds the list from the "alphabet" children in document order. valueOf throws
     * IllegalArgumentException on a name that is not an Alphabet constant.
     */
    protected AlphabetOptionValue(Element element) throws XMLSerializationException {
        super(element);
        alphabets = new ArrayList<SequenceDocument.Alphabet>();
        for(Element alphabetElement : (List<Element>)element.getChildren("alphabet")) {
            alphabets.add(SequenceDocument.Alphabet.valueOf(alphabetElement.getText()));
        }
    }

    public AlphabetOptionValue(String name, String label, List<SequenceDocument.Alphabet> supportedAlphabets) {
        super(name, label);
        // Keeps the caller's list reference rather than a copy.
        this.alphabets = supportedAlphabets;
    }

    @Override
    public Element toXML() {
        Element element = super.toXML();
        for (SequenceDocument.Alphabet alphabet : alphabets) {
            element.addContent(new Element("alphabet").setText(alphabet.name()));
        }
        return element;
    }

    public List<SequenceDocument.Alphabet> getAlphabets() {
        return alphabets;
    }

    /**
     * Matching uses List.equals, so order and length count. [NUCLEOTIDE, PROTEIN] returns
     * NUCLEOTIDE_OR_AMINO_ACID, but [PROTEIN, NUCLEOTIDE] or an empty list throws.
     */
    public static AlphabetOptionValue forAlphabets(List<SequenceDocument.Alphabet> alphabets) {
        for (AlphabetOptionValue alphabetOptionValue : ALL_VALUES) {
            if (alphabetOptionValue.getAlphabets().equals(alphabets)) {
                return alphabetOptionValue;
            }
        }
        throw new IllegalArgumentException("No option value for this combination of alphabets: " + alphabets);
    }

    /**
     * Every value passed as defaultValue should be one of the three fixed instances, since only
     * those are offered.
     */
    public static Options.ComboBoxOption<AlphabetOptionValue> addSequenceTypeOption(String label, Options options, AlphabetOptionValue defaultValue) {
        return options.addComboBoxOption("sequenceType", label, ALL_VALUES, defaultValue);
    }

    public static final AlphabetOptionValue NUCLEOTIDE_ONLY = new AlphabetOptionValue("nucleotideOnly", "Nucleotide only", Collections.singletonList(SequenceDocument.Alphabet.NUCLEOTIDE));
    public static final AlphabetOptionValue AMINO_ACID_ONLY = new AlphabetOptionValue("aminoAcidOnly", "Amino acid only", Collections.singletonList(SequenceDocument.Alphabet.PROTEIN));
    public static final AlphabetOptionValue NUCLEOTIDE_OR_AMINO_ACID = new AlphabetOptionValue("nucleotideOrAminoAcid", "Nucleotide or amino acid", Arrays.asList(SequenceDocument.Alphabet.NUCLEOTIDE, SequenceDocument.Alphabet.PROTEIN));

    /**
     * Declared after the constants it lists, so static initialization has already built them and
     * no entry is null.
     */
    private static final List<AlphabetOptionValue> ALL_VALUES = Arrays.asList(
            NUCLEOTIDE_ONLY,
            AMINO_ACID_ONLY,
            NUCLEOTIDE_OR_AMINO_ACID
    );

}
