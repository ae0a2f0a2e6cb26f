package com.nordedex.geneious.common.documents;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

/**
 * Looks up the kind of document (its name and icon) that documents of a class are: the program's own kinds
 * (the constants of {@link DocumentType}) and those plugins register in {@link DocumentTypeRegistry}.
 */
public final class DocumentTypes {

    /** The program's own kinds; where two have the same class the first is the one found for it. */
    private static final List<DocumentType<?>> BUILT_IN_TYPES = Collections.unmodifiableList(Arrays.<DocumentType<?>>asList(
            DocumentType.SEQUENCE_TYPE,
            DocumentType.NUCLEOTIDE_SEQUENCE_TYPE,
            DocumentType.AMINO_ACID_SEQUENCE_TYPE,
            DocumentType.OLIGO_DOC_TYPE,
            DocumentType.SEQUENCE_LIST_TYPE,
            DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE,
            DocumentType.PROTEIN_SEQUENCE_LIST_TYPE));

    private DocumentTypes() {
    }

    /**
     * @return every kind of document: the program's own, then those plugins registered
     */
    public static List<DocumentType<?>> getAll() {
        List<DocumentType<?>> all = new ArrayList<>(BUILT_IN_TYPES);
        for (DocumentType<?> type : DocumentTypeRegistry.getRegisteredTypes()) {
            if (!all.contains(type)) {
                all.add(type);
            }
        }
        return all;
    }

    /**
     * @param documentClass the class of a {@link PluginDocument}
     * @return the most specific kind whose documents documentClass is; if there is none, a kind with no name
     * (humanReadableName null) and the plain document icon
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static DocumentType<?> getTypeInfo(Class documentClass) {
        DocumentType<?> best = null;
        for (DocumentType<?> type : getAll()) {
            if (type.classOfDocument.isAssignableFrom(documentClass)
                    && (best == null || (best.classOfDocument != type.classOfDocument && best.classOfDocument.isAssignableFrom(type.classOfDocument)))) {
                best = type;
            }
        }
        if (best != null) {
            return best;
        }
        Class<? extends PluginDocument> pluginDocumentClass = PluginDocument.class.isAssignableFrom(documentClass) ? documentClass : PluginDocument.class;
        return new DocumentType(null, pluginDocumentClass, StandardIcons.document.getIcons());
    }

    /**
     * @param documentClasses the classes of the documents shown together
     * @return the large (32 pixel) icon of their kind if they are all of one kind, else the plain document icon
     */
    public static Icon getIcon(Class... documentClasses) {
        Icons icons = null;
        for (Class documentClass : documentClasses) {
            Icons typeIcons = getTypeInfo(documentClass).documentIcon;
            if (icons != null && icons != typeIcons) {
                icons = null;
                break;
            }
            icons = typeIcons;
        }
        Icon icon = icons != null ? icons.getIcon32() : null;
        return icon != null ? icon : StandardIcons.document.getIcons().getIcon32();
    }
}
