/*
 * Reads a comma- or tab-separated metadata table whose first column holds sequence names, and
 * copies the remaining columns onto sequences with matching names as document fields.
 * importMetadata parses the header and rows into a name-keyed map and maps each later header to a
 * DocumentField through fieldForColumn. It then runs applyMetadataRow on every sequence, whether
 * standalone or inside a sequence list. The map, splitter and field list are shared by all
 * documents, and field i always pairs with column i+1 of a row.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.google.common.base.Splitter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SequenceMetadataImporter {

    public static List<AnnotatedPluginDocument> importMetadata(List<AnnotatedPluginDocument> documents, File metadataFile, ProgressListener progressListener) throws DocumentOperationException {
        // A missing file returns the caller's own list unchanged.
        if(!FileUtilities.exists(metadataFile)) {
            return documents;
        }
        // The delimiter is chosen by extension alone: "data.CSV" splits on commas, while any other
        // name, such as ".tsv" or ".txt", splits on tabs. Values are not trimmed, and quoted
        // delimiters are still split.
        final Splitter splitter = Splitter.on(metadataFile.getName().toLowerCase().endsWith(".csv") ? "," : "\t");
        // Whole rows keyed by their first column, which holds the sequence name
        final Map<String, String> rowsByName = new LinkedHashMap<String, String>();
        final List<String> columnTitles;
        try(BufferedReader reader = new BufferedReader(new FileReader(metadataFile))) {
            String firstLine = reader.readLine();
            columnTitles = firstLine == null ? Collections.<String>emptyList() : splitter.splitToList(firstLine);
            // Splitting a non-null line always yields at least one element, so this only fires
            // when the file has no lines at all.
            if(columnTitles.isEmpty()) {
                throw new DocumentOperationException("No fields in first line of " + metadataFile + ": " + firstLine);
            }
            String line;
            while ((line = reader.readLine()) != null) {
                List<String> values = splitter.splitToList(line);
                // Each data row must have exactly as many values as the header. A blank line
                // yields one empty value, so it fails unless the header has a single column.
                if(values.size() != columnTitles.size()) {
                    throw new DocumentOperationException("When importing " + metadataFile + " number of values does not match field name size. Field Names:" + columnTitles + " values:" + values);
                }
                // The raw line is stored and split again later. A repeated name keeps only its
                // last row.
                rowsByName.put(values.get(0), line);
            }
        } catch (IOException e) {
            throw new DocumentOperationException("Failed to import " + metadataFile + ": " + e.getMessage(), e);
        }

        // The name column is dropped here, so a header with only one column gives no fields and
        // sequences gain nothing.
        final List<DocumentField> fields = columnTitles.subList(1, columnTitles.size()).stream().map(SequenceMetadataImporter::fieldForColumn).collect(Collectors.toList());

        SequenceDocument.Transformer transformer = new SequenceDocument.Transformer() {
                @Override
                public SequenceDocument transformSequence(SequenceDocument sequence) throws DocumentOperationException {
                    return applyMetadataRow(sequence, rowsByName, splitter, fields);
                }
            };

        List<AnnotatedPluginDocument> result = new ArrayList<AnnotatedPluginDocument>();
        // Progress is divided into one subtask per input document.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, documents.size());
        for(AnnotatedPluginDocument input : documents) {
            compositeProgressListener.beginSubtask();
            if(SequenceListDocument.class.isAssignableFrom(input.getDocumentClass())) {
                // A list document is rebuilt from its transformed sequences, and the new list is
                // wrapped in a new annotated document.
                result.add(DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.createNewDocumentByTransformingSequences((SequenceListDocument) input.getDocument(), null, transformer, compositeProgressListener, true)));
            } else if(SequenceDocument.class.isAssignableFrom(input.getDocumentClass())) {
                result.add(DocumentUtilities.createAnnotatedPluginDocument(transformer.transformSequence((SequenceDocument)input.getDocument())));
            } else {
                // Documents that are not sequences keep their position in the result.
                result.add(input);
            }
        }
        return result;
    }

    private static SequenceDocument applyMetadataRow(SequenceDocument documentToEdit, Map<String, String> rowsByName, Splitter splitter, List<DocumentField> headersToFields) {
        // The lookup uses the exact, case-sensitive sequence name; an unmatched sequence is
        // returned as is.
        String rowForSequence = rowsByName.get(documentToEdit.getName());
        if(rowForSequence == null) {
            return documentToEdit;
        }
        DefaultSequenceDocument sequence;
        // A DefaultSequenceDocument is edited in place; any other sequence type gets an editable
        // copy.
        if(documentToEdit instanceof DefaultSequenceDocument) {
            sequence = (DefaultSequenceDocument) documentToEdit;
        } else {
            sequence  = SequenceUtilities.createSequenceCopyEditable(documentToEdit);
        }

        List<String> values = splitter.splitToList(rowForSequence);
        for(int i = 0; i < headersToFields.size(); ++i) {
            DocumentField field = headersToFields.get(i);
            // A column titled "length" in any case is never written.
            if(field.getName().toLowerCase().equals("length")) {
                continue;
            }
            String value = values.get(i + 1);
            if(field == DocumentField.TOPOLOGY_FIELD) {
                // "Yes", "true", "1" or "+" mark the sequence circular. Any other value, such as
                // "no" or "0", leaves topology untouched and never clears it.
                boolean isCircular = value.toLowerCase().startsWith("y") || value.toLowerCase().startsWith("t") || value.equals("1") || value.equals("+");
                if(isCircular) {
                    sequence.setCircular(true);
                }
                continue;
            }
            Object object = value;
            // Only fields whose value type is Double are parsed, so a coverage value of "12.5" is
            // stored as 12.5, while "n/a" aborts the whole import with an unchecked exception.
            if(Double.class.isAssignableFrom(field.getValueType())) {
                try {
                    object = Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    throw new RuntimeException("Unable to parse value for field " + field + ": " + value, e);
                }
            }
            sequence.setFieldValue(field, object);
        }
        return sequence;
    }

    private static DocumentField fieldForColumn(String headerName) {
        String lowerCaseHeader = headerName.toLowerCase();
        // "Circ. (y/n)" and "IsCircular" both map to topology; matching uses the lower-cased
        // header.
        if(lowerCaseHeader.startsWith("circ.") || lowerCaseHeader.contains("circular")) {
            return DocumentField.TOPOLOGY_FIELD;
        }
        // "cov." must match exactly, whereas "Coverage (mean)" matches by prefix.
        if(lowerCaseHeader.equals("cov.") || lowerCaseHeader.startsWith("coverage")) {
            return DocumentField.CONTIG_MEAN_COVERAGE;
        }
        // These renames test the lower-cased header, so "MULT." also becomes "Multiplicity"; every
        // other header keeps its original case as both the field's name and its code.
        if(lowerCaseHeader.equals("mult.")) {
            headerName = "Multiplicity";
        }
        if(lowerCaseHeader.equals("repeat")) {
            headerName = "Repetitive";
        }
        return DocumentField.createStringField(headerName, "", headerName);
    }
}
