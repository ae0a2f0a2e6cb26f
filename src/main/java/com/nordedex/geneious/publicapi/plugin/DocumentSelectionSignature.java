package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;

/**
 * Which selections of documents something (an operation, viewer, exporter...) accepts. A signature is either a
 * list of atoms, each a document class with how many documents of it may be selected, or a sequence signature:
 * a number of nucleotide (or protein) sequences, or one alignment of such sequences with a number of them.
 */
public class DocumentSelectionSignature {

    private enum SequenceKind {
        /** individual sequences (and, when allowed, sequences in lists and alignments) */
        SEQUENCES,
        /** a single alignment */
        ALIGNMENT
    }

    private final DocumentSelectionSignatureAtom[] atoms;
    private final SequenceKind sequenceKind;
    private final SequenceType sequenceType;
    private final int sequenceMinimum;
    private final int sequenceMaximum;
    private final boolean includeSequencesInAlignments;

    /**
     * Accepts from minimum to maximum documents of the class (or its subclasses), and nothing else.
     */
    public DocumentSelectionSignature(Class<?> documentClass, int minimum, int maximum) {
        this(new DocumentSelectionSignatureAtom(documentClass, minimum, maximum));
    }

    public DocumentSelectionSignature(DocumentSelectionSignatureAtom atom) {
        this(new DocumentSelectionSignatureAtom[]{atom});
    }

    /**
     * Each selected document counts towards the first atom whose class it belongs to; every document must
     * belong to an atom, and every atom's count must be within its bounds.
     */
    public DocumentSelectionSignature(DocumentSelectionSignatureAtom[] atoms) {
        this.atoms = atoms.clone();
        this.sequenceKind = null;
        this.sequenceType = null;
        this.sequenceMinimum = 0;
        this.sequenceMaximum = 0;
        this.includeSequencesInAlignments = false;
    }

    private DocumentSelectionSignature(SequenceKind kind, SequenceType type, int minimum, int maximum, boolean includeSequencesInAlignments) {
        this.sequenceKind = kind;
        this.sequenceType = type;
        this.sequenceMinimum = minimum;
        this.sequenceMaximum = maximum;
        this.includeSequencesInAlignments = includeSequencesInAlignments;
        Class<?> documentClass = kind == SequenceKind.ALIGNMENT ? SequenceAlignmentDocument.class
                : type == SequenceType.NUCLEOTIDE ? NucleotideSequenceDocument.class : AminoAcidSequenceDocument.class;
        this.atoms = new DocumentSelectionSignatureAtom[]{kind == SequenceKind.ALIGNMENT
                ? new DocumentSelectionSignatureAtom(documentClass, 1, 1)
                : new DocumentSelectionSignatureAtom(documentClass, minimum, maximum)};
    }

    /**
     * Reads a signature written by {@link #toXML()}.
     */
    public DocumentSelectionSignature(Element element) throws XMLSerializationException {
        String kind = element.getAttributeValue("sequenceKind");
        try {
            if (kind != null) {
                this.sequenceKind = SequenceKind.valueOf(kind);
                this.sequenceType = "AMINO_ACID".equals(element.getAttributeValue("sequenceType")) ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
                this.sequenceMinimum = Integer.parseInt(element.getAttributeValue("minimum"));
                this.sequenceMaximum = Integer.parseInt(element.getAttributeValue("maximum"));
                this.includeSequencesInAlignments = Boolean.parseBoolean(element.getAttributeValue("includeSequencesInAlignments"));
                this.atoms = new DocumentSelectionSignature(sequenceKind, sequenceType, sequenceMinimum, sequenceMaximum, includeSequencesInAlignments).atoms;
            } else {
                List<DocumentSelectionSignatureAtom> readAtoms = new ArrayList<>();
                for (Object child : element.getChildren("atom")) {
                    Element atomElement = (Element) child;
                    Class<?> documentClass = Class.forName(atomElement.getAttributeValue("class"), false, DocumentSelectionSignature.class.getClassLoader());
                    readAtoms.add(new DocumentSelectionSignatureAtom(documentClass, Integer.parseInt(atomElement.getAttributeValue("from")),
                            Integer.parseInt(atomElement.getAttributeValue("to"))));
                }
                this.atoms = readAtoms.toArray(new DocumentSelectionSignatureAtom[0]);
                this.sequenceKind = null;
                this.sequenceType = null;
                this.sequenceMinimum = 0;
                this.sequenceMaximum = 0;
                this.includeSequencesInAlignments = false;
            }
        } catch (ClassNotFoundException | RuntimeException e) {
            throw new XMLSerializationException("Invalid document selection signature: " + e.getMessage(), e);
        }
    }

    public Element toXML() {
        Element element = new Element("documentSelectionSignature");
        if (sequenceKind != null) {
            element.setAttribute("sequenceKind", sequenceKind.name());
            element.setAttribute("sequenceType", sequenceType == SequenceType.AMINO_ACID ? "AMINO_ACID" : "NUCLEOTIDE");
            element.setAttribute("minimum", Integer.toString(sequenceMinimum));
            element.setAttribute("maximum", Integer.toString(sequenceMaximum));
            element.setAttribute("includeSequencesInAlignments", Boolean.toString(includeSequencesInAlignments));
        } else {
            for (DocumentSelectionSignatureAtom atom : atoms) {
                element.addContent(new Element("atom").setAttribute("class", atom.selectionClass.getName())
                        .setAttribute("from", Integer.toString(atom.from)).setAttribute("to", Integer.toString(atom.to)));
            }
        }
        return element;
    }

    /**
     * From minimum to maximum nucleotide sequences: sequence documents or lists holding only nucleotide sequences.
     */
    public static DocumentSelectionSignature forNucleotideSequences(int minimum, int maximum) {
        return forNucleotideSequences(minimum, maximum, false);
    }

    /**
     * @param includeSequencesInAlignments true to also accept the sequences of nucleotide alignments
     */
    public static DocumentSelectionSignature forNucleotideSequences(int minimum, int maximum, boolean includeSequencesInAlignments) {
        return new DocumentSelectionSignature(SequenceKind.SEQUENCES, SequenceType.NUCLEOTIDE, minimum, maximum, includeSequencesInAlignments);
    }

    public static DocumentSelectionSignature forProteinSequences(int minimum, int maximum) {
        return forProteinSequences(minimum, maximum, false);
    }

    public static DocumentSelectionSignature forProteinSequences(int minimum, int maximum, boolean includeSequencesInAlignments) {
        return new DocumentSelectionSignature(SequenceKind.SEQUENCES, SequenceType.AMINO_ACID, minimum, maximum, includeSequencesInAlignments);
    }

    /**
     * One alignment of nucleotide sequences with from minimum to maximum sequences.
     */
    public static DocumentSelectionSignature forNucleotideAlignment(int minimum, int maximum) {
        return new DocumentSelectionSignature(SequenceKind.ALIGNMENT, SequenceType.NUCLEOTIDE, minimum, maximum, false);
    }

    public static DocumentSelectionSignature forProteinAlignment(int minimum, int maximum) {
        return new DocumentSelectionSignature(SequenceKind.ALIGNMENT, SequenceType.AMINO_ACID, minimum, maximum, false);
    }

    /**
     * @return the atoms: for a sequence signature, the document class it is about and its bounds
     */
    public DocumentSelectionSignatureAtom[] getSignature() {
        return atoms.clone();
    }

    public boolean isNucleotideSequenceSignature() {
        return sequenceKind == SequenceKind.SEQUENCES && sequenceType == SequenceType.NUCLEOTIDE;
    }

    public int getNucleotideSequenceMinimum() {
        return isNucleotideSequenceSignature() ? sequenceMinimum : 0;
    }

    public int getNucleotideSequenceMaximum() {
        return isNucleotideSequenceSignature() ? sequenceMaximum : 0;
    }

    public int getProteinSequenceMinimum() {
        return sequenceKind == SequenceKind.SEQUENCES && sequenceType == SequenceType.AMINO_ACID ? sequenceMinimum : 0;
    }

    public int getProteinSequenceMaximum() {
        return sequenceKind == SequenceKind.SEQUENCES && sequenceType == SequenceType.AMINO_ACID ? sequenceMaximum : 0;
    }

    /**
     * @return the type of the sequences of an alignment signature, else null
     */
    public SequenceType getAlignmentSequenceType() {
        return sequenceKind == SequenceKind.ALIGNMENT ? sequenceType : null;
    }

    public int getSequencesInAlignmentMinimum() {
        return sequenceKind == SequenceKind.ALIGNMENT ? sequenceMinimum : 0;
    }

    public int getSequencesInAlignmentMaximum() {
        return sequenceKind == SequenceKind.ALIGNMENT ? sequenceMaximum : 0;
    }

    /**
     * @return true if any of the signatures accepts the documents, or if there are no signatures (an action that
     * needs no documents)
     */
    public static boolean matches(DocumentSelectionSignature[] signatures, List<AnnotatedPluginDocument> documents) {
        if (signatures.length == 0) {
            return true;
        }
        for (DocumentSelectionSignature signature : signatures) {
            if (signature.matches(documents)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if this signature accepts the documents
     */
    public boolean matches(List<AnnotatedPluginDocument> documents) {
        if (sequenceKind == null) {
            int[] counts = new int[atoms.length];
            for (AnnotatedPluginDocument document : documents) {
                int atomIndex = -1;
                for (int i = 0; i < atoms.length; i++) {
                    if (atoms[i].selectionClass.isAssignableFrom(document.getDocumentClass())) {
                        atomIndex = i;
                        break;
                    }
                }
                if (atomIndex < 0) {
                    return false;
                }
                counts[atomIndex]++;
            }
            for (int i = 0; i < atoms.length; i++) {
                if (counts[i] < atoms[i].from || counts[i] > atoms[i].to) {
                    return false;
                }
            }
            return true;
        }
        if (sequenceKind == SequenceKind.ALIGNMENT) {
            if (documents.size() != 1 || !SequenceAlignmentDocument.class.isAssignableFrom(documents.get(0).getDocumentClass())) {
                return false;
            }
            int[] counts = countSequences(documents.get(0));
            int wanted = counts[sequenceType == SequenceType.NUCLEOTIDE ? 0 : 1];
            int other = counts[sequenceType == SequenceType.NUCLEOTIDE ? 1 : 0];
            return other == 0 && wanted >= sequenceMinimum && wanted <= sequenceMaximum;
        }
        Class<?> sequenceClass = sequenceType == SequenceType.NUCLEOTIDE ? NucleotideSequenceDocument.class : AminoAcidSequenceDocument.class;
        long total = 0;
        for (AnnotatedPluginDocument document : documents) {
            Class<? extends PluginDocument> documentClass = document.getDocumentClass();
            if (sequenceClass.isAssignableFrom(documentClass)) {
                total++;
            } else if (SequenceListDocument.class.isAssignableFrom(documentClass)
                    || (includeSequencesInAlignments && SequenceAlignmentDocument.class.isAssignableFrom(documentClass))) {
                int[] counts = countSequences(document);
                int wanted = counts[sequenceType == SequenceType.NUCLEOTIDE ? 0 : 1];
                int other = counts[sequenceType == SequenceType.NUCLEOTIDE ? 1 : 0];
                if (other > 0 || wanted == 0) {
                    return false;
                }
                total += wanted;
            } else {
                return false;
            }
        }
        return total >= sequenceMinimum && total <= sequenceMaximum;
    }

    /**
     * @return the numbers of nucleotide and protein sequences in a list or alignment, from its fields or else
     * from the document itself
     */
    private static int[] countSequences(AnnotatedPluginDocument document) {
        Object nucleotides = document.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
        Object proteins = document.getFieldValue(DocumentField.PROTEIN_SEQUENCE_COUNT);
        if (nucleotides instanceof Number && proteins instanceof Number) {
            return new int[]{((Number) nucleotides).intValue(), ((Number) proteins).intValue()};
        }
        PluginDocument loaded = document.getDocumentOrNull();
        int nucleotideCount = 0;
        int proteinCount = 0;
        if (loaded instanceof SequenceListDocument) {
            nucleotideCount = ((SequenceListDocument) loaded).getNucleotideSequences().size();
            proteinCount = ((SequenceListDocument) loaded).getAminoAcidSequences().size();
        } else if (loaded instanceof SequenceAlignmentDocument) {
            for (SequenceDocument sequence : ((SequenceAlignmentDocument) loaded).getSequences()) {
                if (sequence instanceof AminoAcidSequenceDocument) {
                    proteinCount++;
                } else {
                    nucleotideCount++;
                }
            }
        }
        return new int[]{nucleotideCount, proteinCount};
    }

    /**
     * @return true if every selection some signature of the second set accepts is accepted by a signature of the
     * first set (as far as the signatures' classes and bounds show)
     */
    public static boolean isMoreGeneral(DocumentSelectionSignature[] general, DocumentSelectionSignature[] specific) {
        for (DocumentSelectionSignature specificSignature : specific) {
            boolean covered = false;
            for (DocumentSelectionSignature generalSignature : general) {
                if (generalSignature.covers(specificSignature)) {
                    covered = true;
                    break;
                }
            }
            if (!covered) {
                return false;
            }
        }
        return true;
    }

    private boolean covers(DocumentSelectionSignature other) {
        if (sequenceKind != null && other.sequenceKind != null) {
            return sequenceKind == other.sequenceKind && sequenceType == other.sequenceType
                    && sequenceMinimum <= other.sequenceMinimum && sequenceMaximum >= other.sequenceMaximum
                    && (includeSequencesInAlignments || !other.includeSequencesInAlignments);
        }
        if (sequenceKind != null) {
            return false;
        }
        boolean[] used = new boolean[atoms.length];
        for (DocumentSelectionSignatureAtom otherAtom : other.atoms) {
            boolean found = false;
            for (int i = 0; i < atoms.length; i++) {
                DocumentSelectionSignatureAtom atom = atoms[i];
                if (atom.selectionClass.isAssignableFrom(otherAtom.selectionClass) && atom.from <= otherAtom.from && atom.to >= otherAtom.to) {
                    used[i] = true;
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        for (int i = 0; i < atoms.length; i++) {
            if (!used[i] && atoms[i].from > 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return sequenceKind != null ? sequenceKind + " of " + sequenceType + " " + sequenceMinimum + "-" + sequenceMaximum : Arrays.toString(atoms);
    }

    /**
     * A document class and how many documents of it a selection may hold.
     */
    public static class DocumentSelectionSignatureAtom {
        public final Class<?> selectionClass;
        public final int from;
        public final int to;

        /**
         * @param from the fewest documents of the class (0 to make them optional)
         * @param to   the most documents of the class
         */
        public DocumentSelectionSignatureAtom(Class<?> selectionClass, int from, int to) {
            if (from > to) {
                throw new IllegalArgumentException("A signature can't ask for at least " + from + " and at most " + to + " documents");
            }
            this.selectionClass = selectionClass;
            this.from = from;
            this.to = to;
        }

        @Override
        public String toString() {
            return selectionClass.getSimpleName() + " " + from + "-" + to;
        }
    }
}
