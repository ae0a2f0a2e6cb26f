package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.types.PhylogenyDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import jebl.evolution.io.ImportException;
import jebl.evolution.io.NewickExporter;
import jebl.evolution.io.NewickImporter;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.Tree;

import jebl.util.ProgressListener;

import org.jdom.Element;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Trees held in memory together with the alignment of the sequences at their tips.
 */
public class DefaultPhylogenyDocument extends DefaultAlignmentDocument implements PhylogenyDocument {
    private static final String TREES_ELEMENT_NAME = "trees";
    private static final String DESCRIPTION_ELEMENT_NAME = "phylogenyDescription";
    private static final String EDITABLE_ELEMENT_NAME = "editable";

    private final List<Tree> trees = new ArrayList<Tree>();
    private String description;
    private boolean editable;

    /**
     * Creates an empty phylogeny, to be read by {@link #fromXML(Element)}.
     */
    public DefaultPhylogenyDocument() {
    }

    /**
     * @param trees             trees whose taxa are the sequences' taxa
     * @param sequences         the aligned sequences, one per taxon (jebl {@link Sequence}s)
     * @param name              the document's name
     * @param description       its description
     * @param alignmentDocument the alignment the trees were built from, whose sequences' references the
     *                          phylogeny's sequences take over (matched by name); or null
     * @param editable          true if the phylogeny's sequences may be changed
     * @throws IllegalArgumentException if the trees' taxa aren't the sequences' taxa
     */
    public DefaultPhylogenyDocument(List<? extends Tree> trees, List<? extends Sequence> sequences, String name, String description,
                                    AnnotatedPluginDocument alignmentDocument, boolean editable) {
        super(name, toSequenceDocuments(sequences));
        Set<Taxon> sequenceTaxa = new HashSet<Taxon>();
        for (Sequence sequence : sequences) {
            sequenceTaxa.add(sequence.getTaxon());
        }
        for (Tree tree : trees) {
            if (!tree.getTaxa().equals(sequenceTaxa)) {
                throw new IllegalArgumentException("The trees' taxa " + tree.getTaxa() + " are not the sequences' taxa " + sequenceTaxa);
            }
        }
        this.trees.addAll(trees);
        this.description = description;
        this.editable = editable;
        if (alignmentDocument != null) {
            takeOverReferences(alignmentDocument.getDocumentOrNull());
        }
    }

    private static SequenceDocument[] toSequenceDocuments(List<? extends Sequence> sequences) {
        SequenceDocument[] documents = new SequenceDocument[sequences.size()];
        for (int i = 0; i < documents.length; i++) {
            Sequence sequence = sequences.get(i);
            String taxonName = sequence.getTaxon().getName();
            documents[i] = sequence.getSequenceType() == SequenceType.AMINO_ACID ? new DefaultAminoAcidSequence(taxonName, sequence.getString())
                    : new DefaultNucleotideSequence(taxonName, sequence.getString());
        }
        return documents;
    }

    private void takeOverReferences(PluginDocument document) {
        if (!(document instanceof SequenceAlignmentDocument)) {
            return;
        }
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document;
        for (int i = 0; i < getNumberOfSequences(); i++) {
            for (int j = 0; j < alignment.getNumberOfSequences(); j++) {
                if (alignment.getSequence(j).getName().equals(getSequence(i).getName())) {
                    AnnotatedPluginDocument referenced = alignment.getReferencedDocument(j);
                    if (referenced != null) {
                        setReferencedDocument(i, referenced);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public synchronized List<Tree> getTrees() {
        return Collections.unmodifiableList(new ArrayList<Tree>(trees));
    }

    @Override
    public String getDescription() {
        return description != null && !description.isEmpty() ? description : super.getDescription();
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public void updateSequence(int index, CharSequence sequence, List<SequenceAnnotation> annotations, NucleotideGraph graph, boolean applyToReferenced) {
        if (!editable) {
            throw new IllegalStateException("The phylogeny " + getName() + " can't be changed");
        }
        super.updateSequence(index, sequence, annotations, graph, applyToReferenced);
    }

    @Override
    public void updateSequence(int index, CharSequence sequence, List<SequenceAnnotation> annotations, NucleotideGraph graph, boolean applyToReferenced, boolean keepTracks) {
        updateSequence(index, sequence, annotations, graph, applyToReferenced);
        if (!keepTracks) {
            SequenceTrack.Manager tracks = SequenceTrack.getTrackManager(getSequence(index), true);
            if (tracks != null) {
                for (SequenceTrack track : tracks.getTracks()) {
                    tracks.removeTrack(track);
                }
            }
        }
    }

    @Override
    public synchronized Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progressListener) {
        Element root = super.toXML(majorVersion, progressListener);
        StringWriter newick = new StringWriter();
        NewickExporter exporter = new NewickExporter(newick);
        exporter.exportTrees(trees);
        exporter.close();
        root.addContent(new Element(TREES_ELEMENT_NAME).setText(newick.toString()));
        if (description != null) {
            root.addContent(new Element(DESCRIPTION_ELEMENT_NAME).setText(description));
        }
        root.addContent(new Element(EDITABLE_ELEMENT_NAME).setText(Boolean.toString(editable)));
        return root;
    }

    @Override
    public synchronized void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        trees.clear();
        String newick = element.getChildText(TREES_ELEMENT_NAME);
        if (newick == null) {
            throw new XMLSerializationException("A phylogeny needs its trees");
        }
        try {
            trees.addAll(new NewickImporter(new StringReader(newick), true).importTrees());
        } catch (IOException | ImportException e) {
            throw new XMLSerializationException("Could not read the trees of " + getName() + ": " + e.getMessage(), e);
        }
        description = element.getChildText(DESCRIPTION_ELEMENT_NAME);
        editable = Boolean.parseBoolean(element.getChildText(EDITABLE_ELEMENT_NAME));
    }
}
