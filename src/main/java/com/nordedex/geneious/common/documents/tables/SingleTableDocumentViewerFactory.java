package com.nordedex.geneious.common.documents.tables;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

import java.util.List;

/**
 * Shows the fields of one selected document as a table: a row for each field it has a value for.
 */
public class SingleTableDocumentViewerFactory extends DocumentViewerFactory {

    public String getName() {
        return "Table";
    }

    public String getDescription() {
        return "The fields of the selected document, a row for each field";
    }

    public String getHelp() {
        return "This viewer lists the fields of the selected document with their values. It cannot be edited.";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(PluginDocument.class, 1, 1)
        };
    }

    @Override
    public boolean loadInternalPluginDocuments() {
        return false;
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
        List<DocumentField> fields = MultipleTableDocumentViewerFactory.getFieldsWithValues(documents);
        Object[][] rows = new Object[fields.size()][];
        for (int row = 0; row < fields.size(); row++) {
            rows[row] = new Object[] {fields.get(row).getName(), documents[0].getFieldValue(fields.get(row))};
        }
        return MultipleTableDocumentViewerFactory.createTableViewer(rows, new String[] {"Field", "Value"});
    }
}
