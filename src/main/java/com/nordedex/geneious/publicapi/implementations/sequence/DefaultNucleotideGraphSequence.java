package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import jebl.util.ProgressListener;

import org.jdom.Element;

import java.util.Date;
import java.util.List;

/**
 * A nucleotide sequence held in memory together with its qualities and/or chromatogram traces.
 */
public class DefaultNucleotideGraphSequence extends DefaultNucleotideSequence implements NucleotideGraphSequenceDocument {
    private static final String GRAPH_ELEMENT_NAME = "graph";
    private static final String QUALITIES_ELEMENT_NAME = "qualities";
    private static final String POSITIONS_ELEMENT_NAME = "chromatogramPositions";
    /**
     * toXML writes one trace element per channel in channel order, and fromXML reads them back by
     * position, so their order is the channel index.
     */
    private static final String TRACE_ELEMENT_NAME = "trace";

    private NucleotideGraph graph;

    /**
     * Creates an empty sequence, to be read by {@link #fromXML(Element)}.
     */
    public DefaultNucleotideGraphSequence() {
        // An empty graph, so the object can be used before fromXML replaces it.
        graph = new DefaultNucleotideGraph(new int[0], null, null);
    }

    /**
     * @param created the creation date, or null for now
     * @param graph   the qualities and traces, for the same residues
     */
    public DefaultNucleotideGraphSequence(String name, String description, CharSequence residues, Date created, NucleotideGraph graph) {
        super(name, description, residues, created);
        // Checked before assigning, so graph always covers exactly the residues.
        checkGraph(residues, graph);
        this.graph = graph;
    }

    private static void checkGraph(CharSequence residues, NucleotideGraph graph) {
        // The graph must cover exactly as many residues as the sequence; the constructor, the
        // setter and fromXML all check this before replacing the graph.
        if (graph.getSequenceLength() != residues.length()) {
            throw new IllegalArgumentException("The graph is for " + graph.getSequenceLength() + " residues but the sequence has " + residues.length());
        }
    }

    /**
     * Replaces the residues, annotations and graph together.
     */
    public void setSequenceAndAnnotationsAndGraph(CharSequence sequence, List<SequenceAnnotation> annotations, NucleotideGraph newGraph) {
        // Checked before taking the lock, so a bad graph throws with the old residues and graph
        // untouched.
        checkGraph(sequence, newGraph);
        // Residues and graph change under the same lock as toXML, so serialization never pairs new
        // residues with the old graph.
        synchronized (this) {
            setSequenceAndAnnotations(sequence, annotations);
            graph = newGraph;
        }
    }

    @Override
    public boolean hasSequenceQualities() {
        return graph.hasSequenceQualities();
    }

    @Override
    public int getSequenceQuality(int residueIndex) {
        return graph.getSequenceQuality(residueIndex);
    }

    @Override
    public boolean hasChromatogramValues() {
        return graph.hasChromatogramValues();
    }

    @Override
    public int getChromatogramLength() {
        return graph.getChromatogramLength();
    }

    @Override
    public int getChromatogramValue(int nucleotide, int position) {
        return graph.getChromatogramValue(nucleotide, position);
    }

    @Override
    public int getSequenceChromatogramPosition(int residueIndex) {
        return graph.getSequenceChromatogramPosition(residueIndex);
    }

    @Override
    public synchronized Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progressListener) {
        Element root = super.toXML(majorVersion, progressListener);
        Element graphElement = new Element(GRAPH_ELEMENT_NAME);
        int length = graph.getSequenceLength();
        if (graph.hasSequenceQualities()) {
            int[] qualities = new int[length];
            for (int i = 0; i < length; i++) {
                qualities[i] = graph.getSequenceQuality(i);
            }
            // Values are written space-separated, e.g. "20 35 40".
            graphElement.addContent(new Element(QUALITIES_ELEMENT_NAME).setText(join(qualities)));
        }
        if (graph.hasChromatogramValues()) {
            int[] positions = new int[length];
            for (int i = 0; i < length; i++) {
                positions[i] = graph.getSequenceChromatogramPosition(i);
            }
            // Positions and the NUCLEOTIDE_COUNT traces are written only when there are
            // chromatogram values.
            graphElement.addContent(new Element(POSITIONS_ELEMENT_NAME).setText(join(positions)));
            for (int nucleotide = 0; nucleotide < NUCLEOTIDE_COUNT; nucleotide++) {
                int[] trace = new int[graph.getChromatogramLength()];
                for (int position = 0; position < trace.length; position++) {
                    trace[position] = graph.getChromatogramValue(nucleotide, position);
                }
                graphElement.addContent(new Element(TRACE_ELEMENT_NAME).setText(join(trace)));
            }
        }
        root.addContent(graphElement);
        return root;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        // The residues are read first so the graph can be checked against their length.
        super.fromXML(element);
        Element graphElement = element.getChild(GRAPH_ELEMENT_NAME);
        if (graphElement == null) {
            throw new XMLSerializationException("A graph sequence needs its graph");
        }
        // A missing element gives null, meaning no qualities or no positions; an element with
        // empty text gives an empty array.
        int[] qualities = split(graphElement.getChildText(QUALITIES_ELEMENT_NAME));
        int[] positions = split(graphElement.getChildText(POSITIONS_ELEMENT_NAME));
        int[][] traces = null;
        List<?> traceElements = graphElement.getChildren(TRACE_ELEMENT_NAME);
        if (!traceElements.isEmpty()) {
            traces = new int[traceElements.size()][];
            for (int i = 0; i < traces.length; i++) {
                traces[i] = split(((Element) traceElements.get(i)).getText());
            }
        }
        // Construction and length errors become XMLSerializationException, and graph keeps its old
        // value.
        try {
            NucleotideGraph readGraph = new DefaultNucleotideGraph(qualities, traces, positions);
            checkGraph(getCharSequence(), readGraph);
            graph = readGraph;
        } catch (IllegalArgumentException e) {
            throw new XMLSerializationException("Bad graph for " + getName() + ": " + e.getMessage(), e);
        }
    }

    private static String join(int[] values) {
        // An empty array gives "", which split reads back as an empty array, not null.
        StringBuilder text = new StringBuilder();
        for (int value : values) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(value);
        }
        return text.toString();
    }

    private static int[] split(String text) throws XMLSerializationException {
        // Null text gives null; any run of whitespace separates values.
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return new int[0];
        }
        String[] parts = trimmed.split("\\s+");
        int[] values = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                values[i] = Integer.parseInt(parts[i]);
            }
        } catch (NumberFormatException e) {
            throw new XMLSerializationException("Bad number in graph: " + e.getMessage(), e);
        }
        return values;
    }
}
