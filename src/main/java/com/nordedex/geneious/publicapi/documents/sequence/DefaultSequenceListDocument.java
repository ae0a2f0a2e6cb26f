package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import jebl.util.ProgressListener;

import org.jdom.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

/**
 * A list of sequences held in memory, nucleotide and/or protein. The nucleotide sequences may be paired reads.
 */
public class DefaultSequenceListDocument extends AbstractPluginDocument implements SequenceListDocument, PairedReads {
    private static final String DEFAULT_NAME = "Sequence List";
    private static final String NAME_ELEMENT_NAME = "name";
    private static final String NUCLEOTIDE_ELEMENT_NAME = "nucleotideSequence";
    private static final String AMINO_ACID_ELEMENT_NAME = "aminoAcidSequence";
    private static final String MATE_ELEMENT_NAME = "mates";
    private static final String FIRST_ATTRIBUTE = "first";
    private static final String SECOND_ATTRIBUTE = "second";
    private static final String DISTANCE_ATTRIBUTE = "expectedDistance";

    private String name = DEFAULT_NAME;
    private final List<NucleotideSequenceDocument> nucleotideSequences = new ArrayList<NucleotideSequenceDocument>();
    private final List<AminoAcidSequenceDocument> aminoAcidSequences = new ArrayList<AminoAcidSequenceDocument>();
    private PairedReadManager pairedReadManager;

    /**
     * Creates an empty list, to be read by {@link #fromXML(Element)}.
     */
    public DefaultSequenceListDocument() {
    }

    private DefaultSequenceListDocument(List<? extends NucleotideSequenceDocument> nucleotideSequences, List<? extends AminoAcidSequenceDocument> aminoAcidSequences) {
        this.nucleotideSequences.addAll(nucleotideSequences);
        this.aminoAcidSequences.addAll(aminoAcidSequences);
    }

    public static DefaultSequenceListDocument forNucleotideSequences(List<? extends NucleotideSequenceDocument> sequences) {
        return new DefaultSequenceListDocument(sequences, Collections.<AminoAcidSequenceDocument>emptyList());
    }

    public static DefaultSequenceListDocument forAminoAcidSequences(List<? extends AminoAcidSequenceDocument> sequences) {
        return new DefaultSequenceListDocument(Collections.<NucleotideSequenceDocument>emptyList(), sequences);
    }

    /**
     * @return an empty list
     */
    public static DefaultSequenceListDocument forBothSequenceTypes() {
        return new DefaultSequenceListDocument();
    }

    public static DefaultSequenceListDocument forBothSequenceTypes(List<? extends NucleotideSequenceDocument> nucleotideSequences, List<? extends AminoAcidSequenceDocument> aminoAcidSequences) {
        return new DefaultSequenceListDocument(nucleotideSequences, aminoAcidSequences);
    }

    /**
     * @param sequences        nucleotide and/or protein sequences, sorted into the two lists by their type
     * @param progressListener reports progress
     * @return the list
     */
    public static DefaultSequenceListDocument forBothSequenceTypes(List<? extends SequenceDocument> sequences, ProgressListener progressListener) {
        DefaultSequenceListDocument list = new DefaultSequenceListDocument();
        for (int i = 0; i < sequences.size(); i++) {
            progressListener.setProgress(i, sequences.size());
            list.add(sequences.get(i));
        }
        return list;
    }

    private void add(SequenceDocument sequence) {
        if (sequence instanceof NucleotideSequenceDocument) {
            nucleotideSequences.add((NucleotideSequenceDocument) sequence);
        } else if (sequence instanceof AminoAcidSequenceDocument) {
            aminoAcidSequences.add((AminoAcidSequenceDocument) sequence);
        } else {
            throw new IllegalArgumentException(sequence.getName() + " is neither a nucleotide nor a protein sequence: " + sequence.getClass().getName());
        }
    }

    /**
     * Creates a list of transformed sequences.
     *
     * @param source           the list to transform
     * @param alphabet         which sequences of the source to transform: its nucleotide or protein sequences, or
     *                         null for both
     * @param transformer      creates each new sequence; a null result leaves the sequence out
     * @param progressListener reports progress; when canceled the sequences transformed so far are returned
     * @param inParallel       true to transform several sequences at once (the transformer must allow that)
     * @return the new list; the nucleotide pairings are kept if every nucleotide sequence was transformed one to one
     * @throws DocumentOperationException if the transformer fails
     */
    public static DefaultSequenceListDocument createNewDocumentByTransformingSequences(SequenceListDocument source, SequenceDocument.Alphabet alphabet,
                                                                                       SequenceDocument.Transformer transformer, ProgressListener progressListener,
                                                                                       boolean inParallel) throws DocumentOperationException {
        List<SequenceDocument> inputs = new ArrayList<SequenceDocument>();
        if (alphabet != SequenceDocument.Alphabet.PROTEIN) {
            inputs.addAll(source.getNucleotideSequences());
        }
        if (alphabet != SequenceDocument.Alphabet.NUCLEOTIDE) {
            inputs.addAll(source.getAminoAcidSequences());
        }
        SequenceDocument[] outputs = new SequenceDocument[inputs.size()];
        AtomicInteger done = new AtomicInteger();
        DocumentOperationException[] failure = new DocumentOperationException[1];
        IntStream indices = IntStream.range(0, inputs.size());
        (inParallel ? indices.parallel() : indices).forEach(i -> {
            if (progressListener.isCanceled() || failure[0] != null) {
                return;
            }
            try {
                outputs[i] = transformer.transformSequence(inputs.get(i));
            } catch (DocumentOperationException e) {
                synchronized (failure) {
                    failure[0] = e;
                }
            }
            progressListener.setProgress(done.incrementAndGet(), inputs.size());
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        DefaultSequenceListDocument result = new DefaultSequenceListDocument();
        for (SequenceDocument output : outputs) {
            if (output != null) {
                result.add(output);
            }
        }
        if (source instanceof PairedReads && alphabet != SequenceDocument.Alphabet.PROTEIN
                && result.nucleotideSequences.size() == source.getNucleotideSequences().size()) {
            result.copyPairings((PairedReads) source);
        }
        if (source instanceof DefaultSequenceListDocument) {
            result.name = ((DefaultSequenceListDocument) source).name;
        }
        return result;
    }

    /**
     * Same as {@link #createNewDocumentByTransformingSequences(SequenceListDocument, SequenceDocument.Alphabet, SequenceDocument.Transformer, ProgressListener, boolean)}
     * on this list, one sequence at a time.
     */
    public DefaultSequenceListDocument createNewDocumentByTransformingSequences(SequenceDocument.Alphabet alphabet, SequenceDocument.Transformer transformer,
                                                                                ProgressListener progressListener) throws DocumentOperationException {
        return createNewDocumentByTransformingSequences(this, alphabet, transformer, progressListener, false);
    }

    /**
     * Same as {@link #createNewDocumentByTransformingSequences(SequenceListDocument, SequenceDocument.Alphabet, SequenceDocument.Transformer, ProgressListener, boolean)}
     * on this list.
     */
    public DefaultSequenceListDocument createNewDocumentByTransformingSequences(SequenceDocument.Alphabet alphabet, SequenceDocument.Transformer transformer,
                                                                                ProgressListener progressListener, boolean inParallel) throws DocumentOperationException {
        return createNewDocumentByTransformingSequences(this, alphabet, transformer, progressListener, inParallel);
    }

    private void copyPairings(PairedReads source) {
        PairedReadManager manager = source.getImmutablePairedReadManager();
        if (manager != null) {
            pairedReadManager = manager;
            return;
        }
        for (int i = 0; i < nucleotideSequences.size(); i++) {
            int mate = source.getMateIndex(i);
            if (mate > i) {
                setMates(i, mate, source.getMateExpectedDistance(i));
            }
        }
    }

    /**
     * Replaces this list's sequences and pairings with those of another list.
     */
    public synchronized void replaceContents(DefaultSequenceListDocument other) {
        nucleotideSequences.clear();
        aminoAcidSequences.clear();
        nucleotideSequences.addAll(other.getNucleotideSequences());
        aminoAcidSequences.addAll(other.getAminoAcidSequences());
        pairedReadManager = other.getImmutablePairedReadManager();
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return how many sequences of each kind the list holds
     */
    @Override
    public synchronized String getDescription() {
        StringBuilder description = new StringBuilder();
        if (!nucleotideSequences.isEmpty()) {
            description.append(nucleotideSequences.size()).append(" nucleotide sequence").append(nucleotideSequences.size() == 1 ? "" : "s");
        }
        if (!aminoAcidSequences.isEmpty()) {
            if (description.length() > 0) {
                description.append(", ");
            }
            description.append(aminoAcidSequences.size()).append(" protein sequence").append(aminoAcidSequences.size() == 1 ? "" : "s");
        }
        return description.length() > 0 ? description.toString() : "Empty sequence list";
    }

    @Override
    public synchronized List<NucleotideSequenceDocument> getNucleotideSequences() {
        return Collections.unmodifiableList(new ArrayList<NucleotideSequenceDocument>(nucleotideSequences));
    }

    @Override
    public synchronized List<AminoAcidSequenceDocument> getAminoAcidSequences() {
        return Collections.unmodifiableList(new ArrayList<AminoAcidSequenceDocument>(aminoAcidSequences));
    }

    /**
     * @param manager the pairings of the nucleotide sequences, or null for none
     */
    public synchronized void setPairedReadsManager(PairedReadManager manager) {
        if (manager != null && manager.getReadCount() != nucleotideSequences.size()) {
            throw new IllegalArgumentException("The pairings are for " + manager.getReadCount() + " reads but the list has " + nucleotideSequences.size());
        }
        pairedReadManager = manager;
    }

    /**
     * Makes two nucleotide sequences mates.
     */
    public synchronized void setMates(int index1, int index2, int expectedDistance) {
        PairedReadManager manager = pairedReadManager != null ? pairedReadManager : new PairedReadManager(nucleotideSequences.size());
        pairedReadManager = manager.withMates(index1, index2, expectedDistance);
    }

    @Override
    public synchronized int getMateIndex(int index) {
        return pairedReadManager != null ? pairedReadManager.getMateIndex(index) : -1;
    }

    @Override
    public synchronized int getMateExpectedDistance(int index) {
        if (pairedReadManager == null || pairedReadManager.getMateIndex(index) < 0) {
            throw new IllegalStateException("Sequence " + index + " has no mate");
        }
        return pairedReadManager.getMateExpectedDistance(index);
    }

    @Override
    public synchronized PairedReadManager getImmutablePairedReadManager() {
        return pairedReadManager;
    }

    @Override
    public synchronized Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progressListener) {
        Element root = super.toXML(majorVersion, progressListener);
        root.addContent(new Element(NAME_ELEMENT_NAME).setText(name));
        for (NucleotideSequenceDocument sequence : nucleotideSequences) {
            root.addContent(XMLSerializer.classToXML(NUCLEOTIDE_ELEMENT_NAME, sequence));
        }
        for (AminoAcidSequenceDocument sequence : aminoAcidSequences) {
            root.addContent(XMLSerializer.classToXML(AMINO_ACID_ELEMENT_NAME, sequence));
        }
        if (pairedReadManager != null) {
            for (int i = 0; i < nucleotideSequences.size(); i++) {
                int mate = pairedReadManager.getMateIndex(i);
                if (mate > i) {
                    Element mates = new Element(MATE_ELEMENT_NAME);
                    mates.setAttribute(FIRST_ATTRIBUTE, Integer.toString(i));
                    mates.setAttribute(SECOND_ATTRIBUTE, Integer.toString(mate));
                    mates.setAttribute(DISTANCE_ATTRIBUTE, Integer.toString(pairedReadManager.getMateExpectedDistance(i)));
                    root.addContent(mates);
                }
            }
        }
        return root;
    }

    @Override
    public synchronized void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        String readName = element.getChildText(NAME_ELEMENT_NAME);
        name = readName != null ? readName : DEFAULT_NAME;
        nucleotideSequences.clear();
        aminoAcidSequences.clear();
        for (Object child : element.getChildren(NUCLEOTIDE_ELEMENT_NAME)) {
            nucleotideSequences.add(XMLSerializer.classFromXML((Element) child, NucleotideSequenceDocument.class));
        }
        for (Object child : element.getChildren(AMINO_ACID_ELEMENT_NAME)) {
            aminoAcidSequences.add(XMLSerializer.classFromXML((Element) child, AminoAcidSequenceDocument.class));
        }
        pairedReadManager = null;
        try {
            for (Object child : element.getChildren(MATE_ELEMENT_NAME)) {
                Element mates = (Element) child;
                setMates(Integer.parseInt(mates.getAttributeValue(FIRST_ATTRIBUTE)), Integer.parseInt(mates.getAttributeValue(SECOND_ATTRIBUTE)),
                        Integer.parseInt(mates.getAttributeValue(DISTANCE_ATTRIBUTE)));
            }
        } catch (RuntimeException e) {
            throw new XMLSerializationException("Bad read pairing in " + name + ": " + e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
