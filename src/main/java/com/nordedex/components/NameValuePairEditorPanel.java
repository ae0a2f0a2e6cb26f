package com.nordedex.components;

import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTable;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.List;

/**
 * A table of name/value pairs in which the user edits the names and values and adds and removes pairs. The panel
 * edits the list it is given: an edited pair is replaced by a new one, so pairs taken from the list earlier keep
 * their old name and value.
 */
public class NameValuePairEditorPanel extends GPanel {

    private static final String[] COLUMN_NAMES = {"Name", "Value"};

    private final List<NameValuePair> pairs;
    private final boolean readOnly;
    private final PairTableModel model = new PairTableModel();
    private final GTable table = new GTable(model);

    /**
     * @param pairs       the pairs shown and edited
     * @param visibleRows how many pairs show without scrolling
     * @param readOnly    true to only show the pairs
     */
    public NameValuePairEditorPanel(List<NameValuePair> pairs, int visibleRows, boolean readOnly) {
        super(new BorderLayout(0, LookAndFeelUtilities.getStandardGap()));
        this.pairs = pairs;
        this.readOnly = readOnly;
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        table.setPreferredScrollableViewportSize(new Dimension(table.getPreferredScrollableViewportSize().width,
                visibleRows * table.getRowHeight()));
        add(new JScrollPane(table), BorderLayout.CENTER);
        if (!readOnly) {
            JButton addButton = new AddButton(new AbstractAction("Add") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    addPair();
                }
            });
            JButton removeButton = new RemoveButton(new AbstractAction("Remove") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    removeSelectedPair();
                }
            });
            removeButton.setEnabled(false);
            table.getSelectionModel().addListSelectionListener(e -> removeButton.setEnabled(table.getSelectedRow() >= 0));
            GPanel buttons = new GPanel(new FlowLayout(FlowLayout.LEFT, LookAndFeelUtilities.getStandardGap(), 0));
            buttons.add(addButton);
            buttons.add(removeButton);
            add(buttons, BorderLayout.SOUTH);
        }
    }

    private void addPair() {
        stopEditing();
        pairs.add(new NameValuePair("", ""));
        int row = pairs.size() - 1;
        model.fireTableRowsInserted(row, row);
        table.getSelectionModel().setSelectionInterval(row, row);
        table.scrollRectToVisible(table.getCellRect(row, 0, true));
        table.editCellAt(row, 0);
        if (table.getEditorComponent() != null) {
            table.getEditorComponent().requestFocusInWindow();
        }
    }

    private void removeSelectedPair() {
        stopEditing();
        int row = table.getSelectedRow();
        if (row < 0) {
            return;
        }
        pairs.remove(row);
        model.fireTableRowsDeleted(row, row);
        if (!pairs.isEmpty()) {
            int next = Math.min(row, pairs.size() - 1);
            table.getSelectionModel().setSelectionInterval(next, next);
        }
    }

    private void stopEditing() {
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
    }

    /**
     * Shows the panel's list of pairs.
     */
    private final class PairTableModel extends AbstractTableModel {
        @Override
        public int getRowCount() {
            return pairs.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMN_NAMES.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMN_NAMES[column];
        }

        @Override
        public Object getValueAt(int row, int column) {
            NameValuePair pair = pairs.get(row);
            return column == 0 ? pair.getName() : pair.getValue();
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return !readOnly;
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            NameValuePair pair = pairs.get(row);
            String text = value == null ? "" : value.toString();
            pairs.set(row, column == 0 ? new NameValuePair(text.trim(), pair.getValue()) : new NameValuePair(pair.getName(), text));
            fireTableRowsUpdated(row, row);
        }
    }
}
