/*
 * Shows documents in a sortable Swing table and maps what the user selects back to documents. The
 * first column holds the document itself, and each further column holds one displayed field. The
 * constructor runs refresh to work out displayedFields before createTable builds the table,
 * sorter, column widths and listeners. Model rows list additionalDocuments first and then
 * documents. Reads of selected rows go through the sorter, so view rows map to the right model
 * rows. Aliases are followed to their target documents before the documents are returned.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.FastTableSelector;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.gui.xjam.TableSorter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import org.virion.jam.util.SimpleListener;

/**
 * A document chooser which uses a sortable JTable to display the documents.
 */
public class DocumentChooserTable extends DocumentChooserComponent {

    /**
     * Either the caller's fieldsToDisplay list used as is, or a list built by refresh. Model
     * column i reads entry i-1, so its size fixes the column count.
     */
    private List<DocumentField> displayedFields;  // the fields shown after the name column
    private JTable table;

    private JScrollPane scrollPane;

    private TableSorter sorter;

    /**
     * A light grey with alpha 180, so it is partly transparent. FastTableSelector gets it through
     * getDisabledColor.
     */
    private static final Color disabledColor = new Color(180, 180, 180, 180);

    public DocumentChooserTable(final List<AnnotatedPluginDocument> documents, final List<AnnotatedPluginDocument> additionalDocuments,
                                boolean allowMultipleSelection, List<DocumentField> fieldsToDisplay) {
        super(documents, additionalDocuments, allowMultipleSelection, fieldsToDisplay);
        // Must come before createTable, because column widths are computed from displayedFields.
        // The table is still null here, so refresh skips the listener notification.
        refresh();
        createTable();
    }

    @Override
    public int getSelectedRow()
    {
        if (table != null) {
            return table.getSelectedRow();
        }
        // Returns 0, not -1, when no table has been built.
        return 0;
    }
    @Override
    public void setSelectedRow(int ID)
    {
        if (table != null)
        {
            // Replaces any existing selection with the single row ID. ID is a view row index, so
            // it follows the current sort order.
            table.getSelectionModel().setSelectionInterval(ID, ID);
        }
    }

    @Override
    public void refresh() {


        // A caller-supplied list is used without filtering out fields that are not
        // default-visible.
        if (fieldsToDisplay != null) {
            displayedFields = fieldsToDisplay;
        } else
        {
            displayedFields = new ArrayList<DocumentField>();

            for (AnnotatedPluginDocument doc : documents)
                addDisplayableFields(doc);

            //also add the document fields from the additional search docs
            for (AnnotatedPluginDocument doc : additionalDocuments) {
                // A document in both lists was already scanned in the loop above. Fields are also
                // deduplicated by code inside addDisplayableFields.
                if (!documents.contains(doc)) {
                    addDisplayableFields(doc);
                }
            }

        }

        if (table != null) {
            sorter.sortingStatusChanged();

            //tell the table its changed
            final AbstractTableModel model = (AbstractTableModel)table.getModel();
            // The sorter is told first; then every listener on the sorter model gets a
            // TableModelEvent built with only a source, meaning all row data changed.
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    TableModelListener[] listeners = model.getTableModelListeners();
                    for(TableModelListener listener : listeners) {
                        listener.tableChanged(new TableModelEvent(model));
                    }
                }
            });
        }

    }

    /**
     * Reads fields from the alias target rather than the alias itself. It adds only
     * default-visible fields whose code is not already present, keeping the order in which fields
     * are first seen.
     */
    private void addDisplayableFields(AnnotatedPluginDocument doc) {
        doc = AliasDocument.followAlias(doc);
        for (DocumentField field : doc.getDisplayableFields()) {
            if (!field.isDefaultVisible()) {
                continue;
            }
            boolean found = false;
            for (DocumentField displayedField : displayedFields) {
                // Matches by code, not by object identity, so two documents that expose the same
                // code produce one column. The scan keeps going after a match.
                if (displayedField.getCode().equals(field.getCode())) {
                    found = true;
                }
            }
            if (!found) {
                displayedFields.add(field);
            }
        }
    }

    @Override
    public void setSelectionOption(DocumentSelectionOption.FolderOrDocuments fd) {

        // Replaces the selection rather than extending it. Documents that match no row are skipped
        // without error.
        table.clearSelection();
        if (fd.getDocuments() != null) {
            for (AnnotatedPluginDocument doc : fd.getDocuments()) {
                int newRow = -1;
                for (int i=0; i < sorter.getRowCount(); i++) {
                    // Compares references after following the alias, so a row that holds an alias
                    // matches a document equal to that alias's target.
                    if (doc == AliasDocument.followAlias((AnnotatedPluginDocument)sorter.getValueAt(i, 0)))
                        newRow = i;    // we don't break, so it gets the _last_ matching row  (dup)
                }

                if (newRow >= 0) {     // if none is found we ignore it
                    table.addRowSelectionInterval(newRow, newRow);
                }
            }            
        }
    }

    @Override
    public DocumentSelectionOption.FolderOrDocuments getSelectionOption()
    {
        if (table == null)
        {
            throw new IllegalStateException("You cannot get the selected documents before calling " +
                    "getComponent()");
        }
        List<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>();
        // These are view indices. getDocumentAt reads through the sorter, so row 0 is the first
        // row on screen even when the sort has reordered the model.
        int[] rows = table.getSelectedRows();
        for (int row : rows) {
            AnnotatedPluginDocument doc = getDocumentAt(row);
            docs.add(doc);
        }
        return new DocumentSelectionOption.FolderOrDocuments(docs);
    }

    /**
     * Column 0 of the sorter holds the stored document, which may be an alias, so it is resolved
     * here. Every document returned by getSelectionOption is therefore a real document.
     */
    private AnnotatedPluginDocument getDocumentAt(int row) {
        //documents can be aliases. When we actually want the document, we want to use the real doc.
        return AliasDocument.followAlias((AnnotatedPluginDocument)sorter.getValueAt(row, 0));
    }


    @Override
    public JComponent getComponent2() {
        // The pane is built once; later calls return the same instance.
        if (scrollPane != null) {
            return scrollPane;
        }
        createTable();
        return scrollPane;
    }

    private TableModel tableModel = new AbstractTableModel() {

        public int getRowCount() {
            // Example: with 2 additional and 3 regular documents there are 5 rows. Rows 0-1 come
            // from additionalDocuments, and row 3 maps to documents.get(1).
            return additionalDocuments.size() + documents.size();
        }

        public int getColumnCount() {
            return displayedFields.size()+1;
        }

        public String getColumnName(int columnIndex) {
            if (columnIndex == 0) return "Name";
            return displayedFields.get(columnIndex-1).getName();
        }

        public Class<?> getColumnClass(int columnIndex) {
            // Declaring the document class here lets the custom renderer and the NAME_ORDER
            // comparator apply to this column.
            if (columnIndex == 0) return AnnotatedPluginDocument.class;
            return displayedFields.get(columnIndex-1).getValueType();
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            final AnnotatedPluginDocument doc;
            if(rowIndex < additionalDocuments.size()) {
                doc = additionalDocuments.get(rowIndex);
            } else {
                doc = documents.get(rowIndex-additionalDocuments.size());
            }
            if (columnIndex == 0) return doc;
            // Column 0 returns the document as stored, possibly an alias, while field values
            // always come from the target document.
            AnnotatedPluginDocument realDoc = AliasDocument.followAlias(doc);
            return realDoc.getFieldValue(displayedFields.get(columnIndex -1));
        }
    };

    private void createTable() {
        table = new GTable();
        configureTable(table);

        sorter = new TableSorter(tableModel,
                table.getTableHeader());
        // Sets sorting status 1 on column 0 before the sorter is installed as the table's model.
        sorter.setSortingStatus(0, 1);
        sorter.setColumnComparator(AnnotatedPluginDocument.class, NAME_ORDER);
        table.setModel(sorter);

        if (allowMultipleSelection) {
            table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        } else {
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
        table.setDefaultRenderer(AnnotatedPluginDocument.class, new AnnotatedPluginDocumentRenderer());

        //column widths are set manually below, so automatic resizing is turned off
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        for (int i = 0; i < table.getColumnCount(); i++) {
            int width;
            if (i == 0) {
                width = 200;
            } else {
                DocumentField field = displayedFields.get(i - 1);
                // Widths are looked up by field code. Fields with no entry get a width estimated
                // from the header text.
                Integer w = defaultFieldWidths.get(field.getCode());
                if (w == null) {
                    //guess the width from the column name.
                    String columnName = field.getName();
                    Font f = table.getTableHeader().getFont();
                    f = f.deriveFont(f.getSize() + 1f);

                    // Measured with a font one point larger than the header font, plus 2 pixels,
                    // and never below 100. Example: text 60 px wide gives max(100, 62) = 100,
                    // while 140 px gives 142.
                    width = Math.max(100, table.getTableHeader().getFontMetrics(f).stringWidth(columnName) + 2);
                } else {
                    width = w;
                }
            }
            table.getColumnModel().getColumn(i).setPreferredWidth(width);

        }

        scrollPane = new JScrollPane(table);
        scrollPane.getViewport().setBackground(Color.WHITE);
        // A click that lands on the scroll pane itself, rather than on the table, clears the
        // selection.
        scrollPane.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                table.clearSelection();
            }
        });
        
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double-click acts as pressing the dialog's default button, but only when a row
                // is selected.
                if(e.getClickCount() == 2 && table.getSelectedRowCount() > 0) {
                    getDefaultButton((JComponent)table).doClick();
                }
            }
        });

        table.setFillsViewportHeight(true);
        FastTableSelector tableSelector = new FastTableSelector(table, scrollPane, null, null){
            protected boolean tableIsEmpty() {
                // Checks the unsorted model; its row count equals the sorter's.
                return tableModel.getRowCount() == 0;
            }

            protected boolean mayCheck() {
                return true;
            }

            protected void addListener(final SimpleListener listener) {
                table.getSelectionModel().addListSelectionListener(e -> listener.objectChanged());
                // At this point table.getModel() is the sorter, so sorter changes as well as
                // selection changes reach the listener.
                table.getModel().addTableModelListener(e -> listener.objectChanged());
            }

            protected Color getDisabledColor() {
                return disabledColor;
            }
        };

        ListSelectionListener accountForToggle = event -> {
            // Keeps the default button enabled only while at least one row is selected, then
            // repaints the selector so it reflects the new state.
            getDefaultButton((JComponent)table).setEnabled(table.getSelectedRowCount() > 0);
            tableSelector.repaint();
        };
        table.getSelectionModel().addListSelectionListener(accountForToggle);
    }

    private static class AnnotatedPluginDocumentRenderer extends DefaultTableCellRenderer {
        AnnotatedPluginDocumentRenderer() {
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (isSelected) {
                component.setBackground(table.getSelectionBackground());
                component.setForeground(table.getSelectionForeground());
            } else {
                // The background comes from the row index, so rows alternate in shade however they
                // are sorted.
                component.setBackground(UI.General.getRowBackgroundColor(row));
                component.setForeground(table.getForeground());
            }
            if (component instanceof JLabel && value != null) {
                AnnotatedPluginDocument document = (AnnotatedPluginDocument) value;
                JLabel label = (JLabel) component;
                
                Icons icon = document.getIcons();
                // Falls back to the standard 16-pixel document icon when the document has no
                // icons. The label shows the alias target's name, so an alias displays the real
                // document's name.
                label.setIcon(icon == null ? StandardIcons.document.getIcons().getIcon16() : icon.getIcon16());
                label.setText(AliasDocument.followAlias(document).getName());
            }
            return component;
        }
    }

}
