package com.nordedex.geneious.common.documents.tables;

import com.nordedex.core.documents.DocumentPluginPreferences;
import com.nordedex.geneious.publicapi.components.BorderlessScrollPane;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.table.DefaultTableModel;

/**
 * Shows the fields of several selected documents as a table: a row for each document and a column for each field
 * that one of them has a value for.
 */
public class MultipleTableDocumentViewerFactory extends DocumentViewerFactory {

    public String getName() {
        return "Table";
    }

    public String getDescription() {
        return "The fields of the selected documents, a row for each document";
    }

    public String getHelp() {
        return "This viewer lists the selected documents with the values of their fields. It cannot be edited.";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(PluginDocument.class, 2, Integer.MAX_VALUE)
        };
    }

    @Override
    public boolean loadInternalPluginDocuments() {
        return false;
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
        List<DocumentField> fields = getFieldsWithValues(documents);
        String[] columnNames = new String[fields.size()];
        Object[][] rows = new Object[documents.length][fields.size()];
        for (int column = 0; column < fields.size(); column++) {
            columnNames[column] = fields.get(column).getName();
            for (int row = 0; row < documents.length; row++) {
                rows[row][column] = documents[row].getFieldValue(fields.get(column));
            }
        }
        return createTableViewer(rows, columnNames);
    }

    /**
     * @return the fields that at least one of the documents has a value for, in the order the documents give them;
     * their extended fields too if the Documents preferences say so
     */
    static List<DocumentField> getFieldsWithValues(AnnotatedPluginDocument[] documents) {
        boolean allFields = DocumentPluginPreferences.getInstance().isShowingAllFields();
        Set<DocumentField> fields = new LinkedHashSet<DocumentField>();
        for (AnnotatedPluginDocument document : documents) {
            for (DocumentField field : allFields ? document.getExtendedDisplayableFields() : document.getDisplayableFields()) {
                if (document.getFieldValue(field) != null) {
                    fields.add(field);
                }
            }
        }
        return new ArrayList<DocumentField>(fields);
    }

    /**
     * @return a viewer showing the values in a table that can't be edited (printed as a table)
     */
    static DocumentViewer createTableViewer(Object[][] rows, String[] columnNames) {
        GTable table = new GTable(new DefaultTableModel(rows, columnNames) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        });
        final JComponent component = new BorderlessScrollPane(table);
        return new DocumentViewer() {
            public JComponent getComponent() {
                return component;
            }
        };
    }
}
