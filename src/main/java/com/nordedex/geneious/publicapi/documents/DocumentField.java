package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A named, typed property of a document (a column in the document table): its name, description, code (the key
 * its value is stored under) and the class of its values. Two fields are equal if their codes are equal.
 */
public class DocumentField {
    private static final List<DocumentField> declaredFields = new ArrayList<DocumentField>();

    /** pseudo field meaning "any field", used when searching */
    public static final DocumentField ALL = standard("All Fields", "Search all fields", "all", String.class, false, false);

    public static final DocumentField NAME_FIELD = standard("Name", "The name of the document", "cache_name", String.class, true, true);
    public static final DocumentField DESCRIPTION_FIELD = standard("Description", "A description of the document", "description", String.class, true, true);
    public static final DocumentField MODIFIED_DATE_FIELD = standard("Modified", "The date the document was last modified", "modified_date", Date.class, true, false).reverseSort();
    public static final DocumentField CREATED_FIELD = standard("Created", "The date the document was created", "document_created_date", Date.class, false, false).reverseSort();
    public static final DocumentField NOTES = standard("Notes", "Notes on the document", "notes", String.class, true, true);
    public static final DocumentField UNREAD_FIELD = standard("Unread", "Whether the document has been viewed", "unread", Boolean.class, true, false);
    public static final DocumentField URN_FIELD = standard("URN", "The unique identifier of the document", "urn", String.class, false, false);
    public static final DocumentField DATABASE_LOCATION_FIELD = standard("Location", "The folder the document is in", "databaseLocation", String.class, false, false);
    public static final DocumentField DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD = standard("Original Location", "The folder the document was in before it was deleted", "deletedDocumentOriginalLocation", String.class, true, false);
    public static final DocumentField ORGANISM_FIELD = standard("Organism", "The organism the sequence comes from", "organism", String.class, true, true);
    public static final DocumentField ACCESSION_FIELD = standard("Accession", "The accession of the document in its source database", "accession", String.class, true, false);
    public static final DocumentField BIN = standard("Bin", "The quality bin of the sequence", "bin", String.class, false, false);
    public static final DocumentField HIGH_QUALITY_PERCENT = standard("% HQ", "Percentage of high quality bases", "highQualityPercent", Double.class, false, false);
    public static final DocumentField MEDIMUM_QUALITY_PERCENT = standard("% MQ", "Percentage of medium quality bases", "mediumQualityPercent", Double.class, false, false);
    public static final DocumentField LOW_QUALITY_PERCENT = standard("% LQ", "Percentage of low quality bases", "lowQualityPercent", Double.class, false, false);
    public static final DocumentField SEQUENCE_LENGTH = standard("Sequence Length", "The number of residues in the sequence", "sequence_length", Integer.class, true, false);
    public static final DocumentField POST_TRIM_LENGTH = standard("Post-Trim Length", "The length of the sequence without its trimmed regions", "postTrimLength", Integer.class, false, false);
    public static final DocumentField SEQUENCE_COUNT = standard("# Sequences", "The number of sequences in the document", "sequenceCount", Integer.class, true, false);
    public static final DocumentField NUCLEOTIDE_SEQUENCE_COUNT = standard("# Nucleotide Sequences", "The number of nucleotide sequences in the document", "nucleotideSequenceCount", Integer.class, false, false);
    public static final DocumentField PROTEIN_SEQUENCE_COUNT = standard("# Protein Sequences", "The number of protein sequences in the document", "proteinSequenceCount", Integer.class, false, false);
    public static final DocumentField NUCLEOTIDES_COUNT = standard("# Nucleotides", "The total number of nucleotides in the document", "nucleotidesCount", Long.class, false, false);
    public static final DocumentField FIRST_SEQUENCE_RESIDUES = standard("Residues", "The first residues of the sequence", "firstSequenceResidues", String.class, false, false);
    public static final DocumentField GC_PERCENT = standard("% GC", "Percentage of G and C bases", "gcPercent", Double.class, false, false);
    public static final DocumentField TOPOLOGY_FIELD = standard("Topology", "Whether the sequence is linear or circular", "topology", String.class, false, false).enumerated("linear", "circular");
    public static final DocumentField GENETIC_CODE_FIELD = standard("Genetic Code", "The genetic code used to translate the sequence", "geneticCode", String.class, false, true);
    public static final DocumentField ALIGNMENT_SIMILARITY = standard("% Pairwise Identity", "Average similarity of all pairs of sequences in the alignment", "alignmentSimilarity", Double.class, false, false);
    public static final DocumentField ALIGNMENT_PERCENTAGE_IDENTICAL = standard("% Identical Sites", "Percentage of alignment columns in which all sequences are identical", "alignmentPercentageIdentical", Double.class, false, false);
    public static final DocumentField ALIGNMENT_METHOD_FIELD = standard("Alignment Method", "The method used to build the alignment", "alignmentMethod", String.class, false, false);
    public static final DocumentField CONTIG_REFERENCE_SEQUENCE_INDEX = standard("Reference Sequence Index", "Index of the reference sequence in a contig", "contigReferenceSequenceIndex", Integer.class, false, false);
    public static final DocumentField CONTIG_MEAN_COVERAGE = standard("Mean Coverage", "Mean coverage of the contig", "contigMeanCoverage", Double.class, false, false);
    public static final DocumentField TREE_BUILDER_METHOD_FIELD = standard("Tree Method", "The method used to build the tree", "treeBuilderMethod", String.class, false, false);

    /** the fields every document has */
    public static final List<DocumentField> ALL_STANDARD_FIELDS = Collections.unmodifiableList(java.util.Arrays.asList(
            NAME_FIELD, DESCRIPTION_FIELD, MODIFIED_DATE_FIELD, CREATED_FIELD, NOTES));

    private static final String TIME_UNTIL_DELETION_NAME = "Time until deletion";
    private static final String TIME_UNTIL_DELETION_CODE = "timeUntilDeletion";

    private final String name;
    private final String description;
    private final String code;
    private final Class valueType;
    private final boolean defaultVisible;
    private final boolean editable;
    private final boolean neverEditable;
    private final Geneious.MajorVersion versionIntroduced;
    private boolean reverseSort;
    private String[] enumerationValues;

    /**
     * @param name           the name shown, e.g. as a column heading
     * @param description    a description of the field
     * @param code           the key values of the field are stored under
     * @param valueType      the class of the values
     * @param defaultVisible whether the field is shown as a column unless the user hides it
     * @param editable       whether the user may edit the values without being warned
     */
    public DocumentField(String name, String description, String code, Class valueType, boolean defaultVisible, boolean editable) {
        this(name, description, code, valueType, defaultVisible, editable, false, null);
    }

    /**
     * @param name              the name shown, e.g. as a column heading
     * @param description       a description of the field
     * @param code              the key values of the field are stored under
     * @param valueType         the class of the values
     * @param defaultVisible    whether the field is shown as a column unless the user hides it
     * @param editable          whether the user may edit the values without being warned
     * @param neverEditable     whether the values may never be edited
     * @param versionIntroduced the major version that introduced the field, or null if it has always existed
     */
    public DocumentField(String name, String description, String code, Class valueType, boolean defaultVisible, boolean editable,
                         boolean neverEditable, Geneious.MajorVersion versionIntroduced) {
        if (code == null || name == null || valueType == null) {
            throw new IllegalArgumentException("A document field needs a name, a code and a value type");
        }
        this.name = name;
        this.description = description;
        this.code = code;
        this.valueType = valueType;
        this.defaultVisible = defaultVisible;
        this.editable = editable && !neverEditable;
        this.neverEditable = neverEditable;
        this.versionIntroduced = versionIntroduced;
    }

    private static DocumentField standard(String name, String description, String code, Class valueType, boolean defaultVisible, boolean editable) {
        DocumentField field = new DocumentField(name, description, code, valueType, defaultVisible, editable);
        declaredFields.add(field);
        return field;
    }

    private DocumentField reverseSort() {
        reverseSort = true;
        return this;
    }

    private DocumentField enumerated(String... values) {
        enumerationValues = values;
        return this;
    }

    /**
     * @return a field holding Strings, visible by default and editable by the user
     */
    public static DocumentField createStringField(String name, String description, String code) {
        return createStringField(name, description, code, true, true);
    }

    /**
     * @param defaultVisible whether the field is shown as a column unless the user hides it
     * @param editable       whether the user may edit the field's values
     * @return a field holding Strings
     */
    public static DocumentField createStringField(String name, String description, String code, boolean defaultVisible, boolean editable) {
        return new DocumentField(name, description, code, String.class, defaultVisible, editable);
    }

    /**
     * @return a field holding values of the given class, visible by default and not editable
     */
    public static DocumentField createCustomField(String name, String description, String code, Class valueType) {
        return new DocumentField(name, description, code, valueType, true, false);
    }

    /**
     * @param nameOrCode the name or code of a field, ignoring case
     * @return the standard field with that name or code, or null if there is none. {@link #ALL} isn't returned.
     */
    public static DocumentField getStandardDisplayableField(String nameOrCode) {
        for (DocumentField field : declaredFields) {
            if (field != ALL && (field.name.equalsIgnoreCase(nameOrCode) || field.code.equalsIgnoreCase(nameOrCode))) {
                return field;
            }
        }
        return null;
    }

    /**
     * @return the name of the field that documents in Deleted Items have, telling when they will be deleted
     */
    public static String getTimeUntilDeletionName() {
        return TIME_UNTIL_DELETION_NAME;
    }

    /**
     * @return the code of the field named {@link #getTimeUntilDeletionName()}; its value is an ISO-8601 date-time
     */
    public static String getTimeUntilDeletionCode() {
        return TIME_UNTIL_DELETION_CODE;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return the key under which documents store this field's value
     */
    public String getCode() {
        return code;
    }

    public Class getValueType() {
        return valueType;
    }

    public boolean isDefaultVisible() {
        return defaultVisible;
    }

    /**
     * @return true if the user may edit the values without being warned
     */
    public boolean isEditable() {
        return editable;
    }

    /**
     * @return true if the values may never be edited
     */
    public boolean isNeverEditable() {
        return neverEditable;
    }

    /**
     * @return the major version that introduced the field, or null if it has always existed
     */
    public Geneious.MajorVersion getVersionIntroduced() {
        return versionIntroduced;
    }

    /**
     * @return true if sorting on this field should put the largest values first by default
     */
    public boolean getReverseSort() {
        return reverseSort;
    }

    /**
     * @return true if the field's values are one of {@link #getEnumerationValues()}
     */
    public boolean isEnumeratedField() {
        return enumerationValues != null;
    }

    /**
     * @return the values the field may have, or null if it isn't an enumerated field
     */
    public String[] getEnumerationValues() {
        return enumerationValues == null ? null : enumerationValues.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentField && code.equals(((DocumentField) o).code);
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }

    @Override
    public String toString() {
        return name + " (" + code + ")";
    }
}
