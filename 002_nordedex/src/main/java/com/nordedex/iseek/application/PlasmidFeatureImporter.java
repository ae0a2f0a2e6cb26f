/*
 * Loads a CSV of plasmid features from a resources file and brings a writable database in line
 * with it, creating one sequence document per data row. importPlasmidFeatures compares a
 * name-based UUID of the file text with the one saved in user Preferences and does nothing when
 * they match, unless forced. Otherwise parseCsv splits the text into trimmed cells and importRows
 * matches the rows to stored documents through a hidden ID field. Unchanged rows are skipped by
 * comparing a hidden source key, and changed rows are replaced. Documents whose IDs no longer
 * appear in the file are removed at the end.
 */
package com.nordedex.iseek.application;

import com.nordedex.fileimportexport.Utilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseServiceActions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.prefs.Preferences;

import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

public class PlasmidFeatureImporter {
    /**
     * Header columns starting with this prefix never become custom fields and are not read as
     * annotation data, though their cells still count toward each row's source key.
     */
    private static final String IGNORE_PREFIX = "ignore:";
    /**
     * Columns with this prefix feed the annotation. Any of them not used as name, type, truncation
     * or direction becomes a qualifier named by the text after the prefix.
     */
    private static final String ANNOTATION_PREFIX = "anno:";

    private static final String SEQUENCE_COLUMN = "sequence";
    private static final String MOLECULE_TYPE_COLUMN = "molecule type";
    private static final String ID_COLUMN = "ID";
    private static final String GENETIC_CODE_COLUMN = "genetic code";
    /**
     * Same text as ANNOTATION_NAME_COLUMN, so the document name and the annotation name come from
     * one column.
     */
    private static final String NAME_COLUMN = ANNOTATION_PREFIX + "name";

    private static final String ANNOTATION_NAME_COLUMN = ANNOTATION_PREFIX + "name";
    private static final String ANNOTATION_TYPE_COLUMN = ANNOTATION_PREFIX + "type";
    private static final String TRUNCATED_LEFT_COLUMN = ANNOTATION_PREFIX + "truncated left";
    private static final String TRUNCATED_RIGHT_COLUMN = ANNOTATION_PREFIX + "truncated right";
    private static final String DIRECTION_COLUMN = ANNOTATION_PREFIX + "direction";
    private static final String NOTE_COLUMN = ANNOTATION_PREFIX + "note";

    /**
     * Hidden field holding each row's ID. getExistingFeaturesById throws if any stored document
     * lacks it, because it is the only key used to match rows to documents.
     */
    private static final DocumentField FEATURE_ID_FIELD = DocumentField.createStringField("GeneiousPlasmidFeatureID", "", "GeneiousPlasmidFeatureID", false, false);
    /**
     * Hidden field holding the row re-encoded as CSV text, which later imports compare to decide
     * whether a stored document is already current.
     */
    private static final DocumentField FEATURE_SOURCE_FIELD = DocumentField.createStringField("GeneiousPlasmidFeatureSource", "", "GeneiousPlasmidFeatureSource", false, false);

    /**
     * Failures are rethrown as RuntimeException with path and working-directory details, except
     * while the database is shutting down, when they are dropped silently.
     */
    public static void importPlasmidFeatures(final WritableDatabaseService plasmidFeatureDatabase, boolean forceImport) {
        long startTime = Logs.start();
        // Relative path, resolved against the process working directory; this is why the error
        // message reports user.dir.
        File featuresFile = new File("resources/plasmidFeatures.csv");

        try {
            String featuresCSV = FileUtilities.getTextFromFile(featuresFile);
            // A name-based (MD5-derived) UUID of the whole file text, encoded with the platform
            // default charset, so any edit to the file yields a different value.
            String currentFileMD5 = UUID.nameUUIDFromBytes(featuresCSV.getBytes()).toString();
            Preferences preferences = Preferences.userNodeForPackage(PlasmidFeatureImporter.class);
            String previousFileHash = "plasmidFeaturesImportedUUID";
            if (!preferences.get(previousFileHash, "").equals(currentFileMD5) || forceImport) {
                Logs.info("Importing Plasmid Features...");
                List<List<String>> featureRows = parseCsv(featuresCSV, true);

                // The stored value is cleared before importing and set only after importRows
                // returns, so an import that fails partway leaves no match and the next call tries
                // again.
                preferences.put(previousFileHash, "");
                importRows(featureRows, plasmidFeatureDatabase, preferences);
                preferences.put(previousFileHash, currentFileMD5);

                Logs.duration(startTime, 0L, "Import Plasmid Features");
            } else {
                Logs.duration(startTime, 0L, "Not Import Plasmid Features");
            }
        } catch (IOException | DatabaseServiceException | DocumentImportException e) {
            if(!plasmidFeatureDatabase.hasShutdownOrStartedShuttingDown()) {
                throw new RuntimeException("Failed to import plasmid features: " + e.getMessage() + " featuresFile=" + featuresFile + " / " + featuresFile.getAbsoluteFile() + " exists=" + FileUtilities.exists(featuresFile) + "/" + FileUtilities.exists(featuresFile.getAbsoluteFile()) + " user.dir=" + System.getProperty("user.dir"), e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, AnnotatedPluginDocument> getExistingFeaturesById(WritableDatabaseService database) {
        Map<String, AnnotatedPluginDocument> result = new LinkedHashMap<>();
        // Documents returned for an empty query string are indexed by hidden ID. If two share an
        // ID, the later one replaces the earlier in the map, and only the later one can be matched
        // or removed afterwards.
        for (AnnotatedPluginDocument document : (List<AnnotatedPluginDocument>) (List) database.retrieve("")) {
            String id = (String) document.getFieldValue(FEATURE_ID_FIELD);
            if(id == null) {
                throw new IllegalStateException("id should not be null on sequence in plasmid features: " + document.getName());
            }
            result.put(id, document);
        }
        return result;
    }

    /**
     * Every required column is looked up before anything is changed, so a missing column throws
     * DocumentImportException with the database untouched. Row 0 must be the header, and an empty
     * CSV fails at rows.get(0).
     */
    private static void importRows(List<List<String>> rows, WritableDatabaseService database, Preferences preferences) throws DatabaseServiceException, DocumentImportException {
        Map<String, AnnotatedPluginDocument> existingFeatures = getExistingFeaturesById(database);

        List<String> header = rows.get(0);

        int sequenceIndex = findColumnIndex(header, SEQUENCE_COLUMN);
        int moleculeTypeIndex = findColumnIndex(header, MOLECULE_TYPE_COLUMN);
        int idIndex = findColumnIndex(header, ID_COLUMN);
        int nameIndex = findColumnIndex(header, NAME_COLUMN);

        int scenarioNameIndex = findColumnIndex(header, ANNOTATION_NAME_COLUMN);
        int typeIndex = findColumnIndex(header, ANNOTATION_TYPE_COLUMN);
        int leftTruncatedIndex = findColumnIndex(header, TRUNCATED_LEFT_COLUMN);
        int rightTruncatedIndex = findColumnIndex(header, TRUNCATED_RIGHT_COLUMN);
        int geneticCodeIndex = findColumnIndex(header, GENETIC_CODE_COLUMN);

        int directionIndex = findColumnIndex(header, DIRECTION_COLUMN);
        int noteIndex = findColumnIndex(header, NOTE_COLUMN);

        List<DocumentField> customFields = new ArrayList<>();
        // customFields runs parallel to header: slot i holds the field for column i, or null for a
        // column handled elsewhere (prefixed, ID, sequence, molecule type, genetic code). A
        // standard displayable field with the same name is reused; otherwise a new string field is
        // created.
        for (int fieldNum = 0; fieldNum < header.size(); fieldNum++) {
            String fieldName = header.get(fieldNum);
            if(fieldName.startsWith(ANNOTATION_PREFIX) || fieldName.startsWith(IGNORE_PREFIX) ||
                    fieldNum == nameIndex || fieldNum == moleculeTypeIndex || fieldNum == sequenceIndex || fieldNum == idIndex || fieldNum == geneticCodeIndex) {
                customFields.add(null);
                continue;
            }
            DocumentField field = DocumentField.getStandardDisplayableField(fieldName);
            if(field == null) {
                field = DocumentField.createStringField(fieldName, "", fieldName, true, true);
            }
            customFields.add(field);
        }

        // If the header key differs from the one saved, every stored feature is deleted and
        // existingFeatures is emptied. Every row below is then added fresh, not skipped by a
        // source-key match.
        String featureHeader = preferences.get("plasmidFeaturesImportedHeaders", "");
        String newFeatureHeader = buildHeaderKey(header);
        if(!newFeatureHeader.equals(featureHeader)) {
            Logs.info("Deleting and reimporting all plasmid features because header changed from " + featureHeader + " to " + newFeatureHeader);
            WritableDatabaseServiceActions.removeDocumentsIgnoringReadOnlyStatus(database, List.copyOf(existingFeatures.values()), ProgressListener.EMPTY);
            existingFeatures = new LinkedHashMap<>();
            // The new header is saved before any row is imported, so a failing row does not cause
            // a second full delete on the next run.
            preferences.put("plasmidFeaturesImportedHeaders", newFeatureHeader);
        }

        int featuresImported = 0;
        Set<String> ids = new LinkedHashSet<>();
        for(int row = 1; row < rows.size(); row++) {
            List<String> rowText = rows.get(row);
            // The key re-encodes the whole row, so a change to any cell, including ignore-prefixed
            // ones, counts as a change. For example, cells a and b,c give the key a,"b,c".
            String sourceKey = buildHeaderKey(rowText);
            // Messages number data rows from 1 and the header as 0. When no quoted field spans
            // lines, that is one less than the file line.
            if(rowText.size() != header.size()) {
                throw new RuntimeException("Line " + row + " size=" + rowText.size() + " doesn't match header size=" + header.size());
            }

            String name = rowText.get(nameIndex);
            String sequence = rowText.get(sequenceIndex);
            String moleculeType = rowText.get(moleculeTypeIndex);
            String id = rowText.get(idIndex);
            GeneticCode geneticCode = parseGeneticCode(rowText.get(geneticCodeIndex));

            // A duplicate ID aborts the import, but documents already added or removed for earlier
            // rows stay changed.
            if(!ids.add(id)) {
                throw new DocumentImportException("Duplicate features with id " + id + " found in features file");
            }
            // Removing the ID from the map marks it as still present. IDs left in the map after
            // the loop are not in the file and go to removeFeatures.
            AnnotatedPluginDocument existing = existingFeatures.remove(id);
            if(existing != null) {
                // A matching source key means the row has not changed since it was stored, so the
                // row is skipped and not counted in featuresImported.
                if((sourceKey).equals(existing.getFieldValue(FEATURE_SOURCE_FIELD))) {
                    continue;
                }
                WritableDatabaseServiceActions.removeDocumentsIgnoringReadOnlyStatus(database, List.of(existing), ProgressListener.EMPTY);
            }

            // Only "dna" or "rna", in any letter case, mean nucleotide. Any other molecule type,
            // including an empty cell, is treated as protein.
            boolean isNucleotide = moleculeType.toLowerCase().equals("dna") || moleculeType.toLowerCase().equals("rna");
            String invalidResidues = SequenceUtilities.containsInvalidResidues(sequence, isNucleotide ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN, false, false);
            if(invalidResidues != null) {
                throw new DocumentImportException("Line " + row + "(" + name + ") invalid sequence residues: " + invalidResidues);
            }

            // The declared type is checked against a guess made from the residues. A mismatch
            // throws under tests but only logs a warning otherwise, and the declared type is still
            // used.
            SequenceType sequenceType = Utilities.guessSequenceType(sequence, false);
            SequenceType propertySequenceType = isNucleotide ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
            if(propertySequenceType != sequenceType) {
                String message = "for plasmid feature " + id + " (" + name + ") sequenceType is " + propertySequenceType + " but it's probably " + sequenceType;
                if(TestGeneious.isRunningTest()) {
                    throw new IllegalStateException(message);
                }
                else {
                    Logs.warning(message);
                }
            }
            DefaultSequenceDocument sequenceDocument = isNucleotide ? new DefaultNucleotideSequence(name, sequence) : new DefaultAminoAcidSequence(name, sequence);
            String note = rowText.get(noteIndex);
            if(!note.isEmpty()) {
                sequenceDocument.setDescription(note);
            }
            // Because both name constants hold the same text, the annotation gets the same name as
            // the document.
            SequenceAnnotation annotation = new SequenceAnnotation(rowText.get(scenarioNameIndex), rowText.get(typeIndex));
            SequenceAnnotationInterval.Direction direction = parseDirection(rowText.get(directionIndex));
            // One interval spans the whole sequence; a 120-residue sequence gets positions 1 to
            // 120. The truncation cells accept Y, N or empty.
            annotation.addInterval(new SequenceAnnotationInterval(1, sequence.length(), direction, parseTruncated(rowText.get(leftTruncatedIndex)), parseTruncated(rowText.get(rightTruncatedIndex))));

            for (int i = 0; i < rowText.size(); i++) {
                String value = rowText.get(i);
                String fieldName = header.get(i);
                if(fieldName.startsWith(ANNOTATION_PREFIX)) {
                    // Qualifiers skip empty values and the columns already used. The note column
                    // is not excluded, so a non-empty note also becomes a "note" qualifier besides
                    // the description.
                    if(!value.isEmpty() && i != scenarioNameIndex && i != typeIndex && i != leftTruncatedIndex && i != rightTruncatedIndex && i != directionIndex) {
                        annotation.addQualifier(fieldName.substring(ANNOTATION_PREFIX.length()), value);
                    }
                }
            }

            sequenceDocument.addSequenceAnnotation(annotation);
            AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument((PluginDocument) sequenceDocument);
            // The code is stored by its description text. Rows with an empty genetic code cell
            // leave the field unset.
            if(geneticCode != null) {
                document.setFieldValue(DocumentField.GENETIC_CODE_FIELD, geneticCode.getDescription());
            }
            // Values are set as raw strings, including empty ones, for every non-null customFields
            // slot.
            for (int i = 0; i < rowText.size(); i++) {
                DocumentField field = customFields.get(i);
                if(field != null) {
                    document.setFieldValue(field, rowText.get(i));
                }
            }
            document.setHiddenFieldValue(FEATURE_ID_FIELD, id);
            document.setHiddenFieldValue(FEATURE_SOURCE_FIELD, sourceKey);

            // Only new or changed rows reach this point. The final log can therefore report fewer
            // imported features than data rows.
            WritableDatabaseServiceActions.addDocumentCopyWithPropertiesIgnoringReadOnlyStatus(database, document, ProgressListener.EMPTY, null, null);
            featuresImported++;
        }

        removeFeatures(database, existingFeatures.values());

        Logs.info("Imported " + featuresImported + " of " + (rows.size() - 1) + " plasmid features to " + database.getUniqueID());
    }

    /**
     * Matching ignores case, and only these three words are accepted, so an empty direction cell
     * fails the import.
     */
    private static SequenceAnnotationInterval.Direction parseDirection(String directionValue) throws DocumentImportException {
        if(directionValue.toLowerCase().equals("forward")) {
            return SequenceAnnotationInterval.Direction.leftToRight;
        }
        if(directionValue.toLowerCase().equals("undirected")) {
            return SequenceAnnotationInterval.Direction.none;
        }
        if(directionValue.toLowerCase().equals("reverse")) {
            return SequenceAnnotationInterval.Direction.rightToLeft;
        }
        throw new DocumentImportException("Unknown annotation direction '" + directionValue + "'");
    }

    /**
     * An empty cell means no genetic code. Otherwise the text is looked up by name first; if that
     * returns null it is parsed as an integer and looked up by number. Text that is not an
     * integer, or a number with no code, throws.
     */
    static GeneticCode parseGeneticCode(String value) throws DocumentImportException {
        if(value.isEmpty()) {
            return null;
        }
        GeneticCode geneticCode = GeneticCode.valueOf(value);
        if(geneticCode != null) {
            return geneticCode;
        }
        try {
            geneticCode = GeneticCode.valueOf(Integer.parseInt(value));
            if(geneticCode != null) {
                return geneticCode;
            }
        }
        catch (NumberFormatException ignored) {

        }
        throw new DocumentImportException("Unknown genetic code text: '" + value +  "'");
    }

    /**
     * Each departing name is logged, then all are removed in a single batch. An empty collection
     * does nothing.
     */
    private static void removeFeatures(WritableDatabaseService database, Collection<AnnotatedPluginDocument> removedFeatures) throws DatabaseServiceException {
        if(!removedFeatures.isEmpty()) {
            Logs.info("Removing " + removedFeatures.size() + " features no longer present in the new database");
            for (AnnotatedPluginDocument documentToRemove : removedFeatures) {
                Logs.info("Removing feature " + documentToRemove.getName() + " no longer present in new plasmid feature database");
            }
            WritableDatabaseServiceActions.removeDocumentsIgnoringReadOnlyStatus(database, List.copyOf(removedFeatures), ProgressListener.EMPTY);
        }
    }

    private static boolean parseTruncated(String value) throws DocumentImportException {
        // Uppercasing makes y and n acceptable, and the exception message shows the uppercased
        // text.
        value = value.toUpperCase();
        if(value.equals("Y")) {
            return true;
        }
        if(value.equals("N") || value.isEmpty()) {
            return false;
        }
        throw new DocumentImportException("Invalid truncated value: '" + value + "'");
    }

    private static int findColumnIndex(List<String> header, String columnName) throws DocumentImportException {
        // An exact, case-sensitive match on trimmed header text. If a name repeats, the first
        // column wins.
        int index = header.indexOf(columnName);
        if(index < 0) {
            throw new DocumentImportException("Can't find column " + columnName + " in " + header);
        }
        return index;
    }

    /**
     * Re-encodes cells as one CSV line, quoting any cell containing CR, LF, comma or quote and
     * doubling inner quotes. It builds both the header key and each row's source key. Since
     * parseCsv trims, a key changes only when trimmed values change.
     */
    private static String buildHeaderKey(List<String> header) {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < header.size(); i++) {
            if(i > 0) {
                key.append(",");
            }
            String column = header.get(i);
            if(column.contains("\r") || column.contains("\n") || column.contains(",") || column.contains("\"")) {
                key.append("\"").append(column.replace("\"", "\"\"")).append("\"");
            }
            else {
                key.append(column);
            }
        }
        return key.toString();
    }

    /**
     * Parses the text character by character. startField is true at the start of each field, and
     * only there does a quote begin quoted mode, in which commas and newlines are literal and a
     * doubled quote yields one quote. Example: a,"b,""c""" followed by a newline gives the cells a
     * and b,"c".
     */
    private static List<List<String>> parseCsv(String text, boolean trim) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        boolean startField = true;
        boolean quotedField = false;
        StringBuilder field = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char currentChar = text.charAt(i);
            // A quote after leading spaces is not at the field start, so the input
            // space-quote-a-quote keeps both quotes as literal text.
            if(startField && currentChar == '\"') {
                quotedField = true;
                startField = false;
                continue;
            }
            startField = false;
            // A single quote ends quoted mode, but later characters before the next comma still
            // join the same field: "ab"c gives abc.
            if(currentChar == '\"' && quotedField) {
                if(i + 1 < text.length() && text.charAt(i + 1) == '\"') {
                    field.append('\"');
                    i++;
                }
                else {
                    quotedField = false;
                }
                continue;
            }
            // Carriage returns are dropped everywhere, even inside quotes, so CRLF files parse
            // like LF files.
            if(currentChar == '\r') {
                continue;
            }
            if(!quotedField && currentChar == ',') {
                row.add(finishField(field, trim));
                field = new StringBuilder();
                startField = true;
                continue;
            }
            if(!quotedField && currentChar == '\n') {
                row.add(finishField(field, trim));
                field = new StringBuilder();
                startField = true;
                rows.add(row);
                row = new ArrayList<>();
                continue;
            }
            field.append(currentChar);
        }
        // Flushes the last row when the file has no trailing newline. With a trailing newline,
        // both field and row are empty, so no extra row is added. A blank line mid-file becomes a
        // one-cell row, which importRows rejects unless the header has one column.
        if(field.length() > 0 || row.size() > 0) {
            row.add(finishField(field, trim));
            rows.add(row);
        }
        return rows;
    }

    private static String finishField(StringBuilder field, boolean trim) {
        // Trimming happens after unquoting, so spaces inside quotes at a field's edges are also
        // removed.
        return trim ? field.toString().trim() : field.toString();
    }
}
