package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.util.Set;

/**
 * A kind of document a user can choose or create: its name, the document class and its icon. Plugins add
 * their own kinds with {@link GeneiousPlugin#getDocumentTypes()}.
 */
public class DocumentType<T extends PluginDocument> {
    public static final DocumentType<SequenceDocument> SEQUENCE_TYPE =
            new DocumentType<>("Sequence", SequenceDocument.class, IconUtilities.getIconsFromPrefix("sequence"));
    public static final DocumentType<NucleotideSequenceDocument> NUCLEOTIDE_SEQUENCE_TYPE =
            new DocumentType<>("Nucleotide Sequence", NucleotideSequenceDocument.class, IconUtilities.getIconsFromPrefix("nucleotide"));
    public static final DocumentType<AminoAcidSequenceDocument> AMINO_ACID_SEQUENCE_TYPE =
            new DocumentType<>("Protein Sequence", AminoAcidSequenceDocument.class, IconUtilities.getIconsFromPrefix("protein"));
    /** Primers and probes: short nucleotide sequences. */
    public static final DocumentType<NucleotideSequenceDocument> OLIGO_DOC_TYPE =
            new DocumentType<>("Oligo", NucleotideSequenceDocument.class, IconUtilities.getIconsFromPrefix("primer"));
    public static final DocumentType<SequenceListDocument> SEQUENCE_LIST_TYPE =
            new DocumentType<>("Sequence List", SequenceListDocument.class, IconUtilities.getIconsFromPrefix("sequenceList"));
    public static final DocumentType<SequenceListDocument> NUCLEOTIDE_SEQUENCE_LIST_TYPE =
            new DocumentType<>("Nucleotide Sequence List", SequenceListDocument.class, IconUtilities.getIconsFromPrefix("nucleotideList"));
    public static final DocumentType<SequenceListDocument> PROTEIN_SEQUENCE_LIST_TYPE =
            new DocumentType<>("Protein Sequence List", SequenceListDocument.class, IconUtilities.getIconsFromPrefix("proteinList"));

    public final String humanReadableName;
    public final Class<T> classOfDocument;
    public final Icons documentIcon;

    public DocumentType(String humanReadableName, Class<T> classOfDocument, Icons documentIcon) {
        this.humanReadableName = humanReadableName;
        this.classOfDocument = classOfDocument;
        this.documentIcon = documentIcon;
    }

    public static boolean isSequence(AnnotatedPluginDocument document) {
        return SequenceDocument.class.isAssignableFrom(document.getDocumentClass());
    }

    public static boolean isSequence(PluginDocument document) {
        return document instanceof SequenceDocument;
    }

    public static boolean isAlignment(AnnotatedPluginDocument document) {
        return SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass());
    }

    public static boolean isAlignment(PluginDocument document) {
        return document instanceof SequenceAlignmentDocument;
    }

    public static boolean isSequenceList(AnnotatedPluginDocument document) {
        return SequenceListDocument.class.isAssignableFrom(document.getDocumentClass());
    }

    /**
     * @return true if the document is of one of the types. Documents are matched by class; for the nucleotide and
     * protein sequence list types, the list (loaded if need be) must also hold sequences of that kind.
     */
    public static boolean matches(Set<DocumentType<?>> types, AnnotatedPluginDocument document) {
        for (DocumentType<?> type : types) {
            if (type.matches(document)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(AnnotatedPluginDocument document) {
        if (!classOfDocument.isAssignableFrom(document.getDocumentClass())) {
            return false;
        }
        if (this != NUCLEOTIDE_SEQUENCE_LIST_TYPE && this != PROTEIN_SEQUENCE_LIST_TYPE) {
            return true;
        }
        PluginDocument loaded = document.getDocumentOrNull();
        if (!(loaded instanceof SequenceListDocument)) {
            return false;
        }
        SequenceListDocument list = (SequenceListDocument) loaded;
        return this == NUCLEOTIDE_SEQUENCE_LIST_TYPE ? !list.getNucleotideSequences().isEmpty() : !list.getAminoAcidSequences().isEmpty();
    }

    @Override
    public String toString() {
        return humanReadableName;
    }
}
