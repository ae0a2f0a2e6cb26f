/*
 * Shows the recorder's shared network log as a filterable table on the left of a split pane, with
 * a details panel on the right for the selected row. Clicking or selecting a row reads the row's
 * request and response from the model, shows the details panel, and removes the columns in
 * columnsToHideWhenDetailsShown from the view. The runnable given to the details panel adds those
 * columns back and reapplies the saved layout. The header bar offers close, clear, a URL filter,
 * an options menu bound to NetworkLogOptions, and a row count. Column width and order changes are
 * saved to user preferences through PrefsSavingJTable.
 */
package com.nordedex.iseek.application.networklog;

import com.nordedex.geneious.privateApi.NetworkLogRequest;
import com.nordedex.geneious.privateApi.NetworkLogResponse;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.gui.ViewStatePreferences;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nonnull;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class NetworkLogPanel extends JSplitPane {

    /**
     * Assigned only after the first setStartTimeVisible call in the constructor, which is why that
     * method checks it for null.
     */
    private final NetworkDetailsPanel detailsPanel;
    private final PrefsSavingJTable summaryTable;
    /**
     * Time in milliseconds of the last options-menu cancel; 0 means no recent cancel.
     */
    private long lastPopupCanceled = 0;

    public NetworkLogPanel(JButton openNetworkTabButton) {
        // Options and model come from NetworkLogRecorder, so clearing rows here empties the
        // recorder's model itself.
        NetworkLogOptions options = NetworkLogRecorder.getOptions();
        DefaultTableModel model = NetworkLogRecorder.getTableModel();
        summaryTable = new PrefsSavingJTable(model);
        summaryTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        TableColumnModel columnModel = summaryTable.getColumnModel();
        // Walks from the last column down so that removing one does not shift the indices still to
        // be checked. Only the view loses these columns; the model keeps their data.
        for (int i = summaryTable.getColumnCount() - 1; i>= 0; i--) {
            if (summaryTable.getColumnName(i).startsWith("_")) {
                summaryTable.removeColumn(columnModel.getColumn(i));
            }
        }

        // getColumnNamed throws IllegalArgumentException if any of these five names is missing
        // from the visible columns, which would stop the panel from being built.
        TableColumn startTimeColumn = getColumnNamed("start time");
        TableColumn urlColumn = getColumnNamed("url");
        TableColumn methodColumn = getColumnNamed("method");
        TableColumn statusColumn = getColumnNamed("status");
        TableColumn durationColumn = getColumnNamed("duration");


        // The table keeps its default auto-resize mode and so tracks the viewport width, which
        // makes these widths act as proportions rather than fixed pixels.
        startTimeColumn.setPreferredWidth(70);
        urlColumn.setPreferredWidth(250);
        methodColumn.setPreferredWidth(15);
        statusColumn.setPreferredWidth(15);
        durationColumn.setPreferredWidth(20);

        JPanel tableComponent = new JPanel(new BorderLayout());

        JScrollPane tablePanel = new JScrollPane(summaryTable);
        tableComponent.add(tablePanel, BorderLayout.CENTER);
        tablePanel.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        tablePanel.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        tablePanel.getViewport().setBorder(null);

        // Wrapped in an ArrayList because setStartTimeVisible inserts and removes the start time
        // column; the List.of result alone cannot change.
        List<TableColumn> columnsToHideWhenDetailsShown = new ArrayList<>(List.of(methodColumn, statusColumn, durationColumn));
        // Runs before detailsPanel is assigned, so the null check inside setStartTimeVisible takes
        // the hidden-details branch.
        setStartTimeVisible((Boolean)options.getStartTimeOption().getValue(), columnsToHideWhenDetailsShown, startTimeColumn);

        // Adds each hidden column back at the end of the view, then calls restorePreferences after
        // each add to reapply the saved column layout.
        detailsPanel = new NetworkDetailsPanel(() -> {
            for (TableColumn column : columnsToHideWhenDetailsShown) {
                summaryTable.addColumn(column);
                summaryTable.restorePreferences();
            }
        });
        // Shared by the click and selection listeners. The click listener is needed because
        // clicking the already-selected row fires no selection event.
        Runnable displayDetailsPanel = () -> {
            int selectedRow = summaryTable.getSelectedRow();
            // getSelectedRow is -1 when nothing is selected, for example after the rows are
            // cleared.
            if(selectedRow <= -1) {
                return;
            }
            // The view row must be converted because the row filter can hide rows. Model columns 5
            // and 6 match the request and response positions in NetworkLogEntry.toRowData.
            NetworkLogRequest request = (NetworkLogRequest) model.getValueAt(summaryTable.convertRowIndexToModel(selectedRow), 5);
            NetworkLogResponse response = (NetworkLogResponse) model.getValueAt(summaryTable.convertRowIndexToModel(selectedRow), 6);
            detailsPanel.setDetails(request, response);

            // The panel is set as the right component only on the first display after being
            // hidden.
            if(!detailsPanel.isVisible()){
                detailsPanel.setVisible(true);
                setRightComponent(detailsPanel);
            }

            // Runs on every display. Removing a column that is already gone from the column model
            // does nothing.
            for(TableColumn column : columnsToHideWhenDetailsShown) {
                summaryTable.removeColumn(column);
            }
        };
        summaryTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                displayDetailsPanel.run();
            }
        });
        summaryTable.getSelectionModel().addListSelectionListener(e -> {
            // Skips the intermediate events fired while a selection is still being dragged.
            if(!e.getValueIsAdjusting()){
                displayDetailsPanel.run();
            }
        });

        JPanel headerPanel = new JPanel(new BorderLayout());

        JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        JButton closeButton = new JButton(StandardIcons.platformClose.getIcons().getIcon16());
        leftPanel.add(closeButton);

        JButton clearButton = new JButton(StandardIcons.trash.getIcons().getIcon16());
        leftPanel.add(clearButton);
        // Drops every row from the shared model; the model listener below then updates the row
        // count label.
        clearButton.addActionListener(e -> model.setNumRows(0));

        leftPanel.add(getFilterField());

        JButton buttonOptions = new JButton(StandardIcons.cog.getIcons().getIcon16());
        buttonOptions.setToolTipText("Options");
        JPopupMenu optionsMenu  = new JPopupMenu();
        JCheckBoxMenuItem debugWebsocketItem = createCheckBoxItemFor(options.getDebugWebsocketOption());
        JCheckBoxMenuItem autoScrollItem = createCheckBoxItemFor(options.getAutoScrollOption());
        JCheckBoxMenuItem periodicPollingItem = createCheckBoxItemFor(options.getPeriodicPollingOption());
        JCheckBoxMenuItem showStartTimeItem = createCheckBoxItemFor(options.getStartTimeOption());
        // A second listener on the same item: createCheckBoxItemFor's listener stores the option,
        // and this one shows or hides the column.
        showStartTimeItem.addItemListener(e -> setStartTimeVisible(showStartTimeItem.isSelected(), columnsToHideWhenDetailsShown, startTimeColumn));

        optionsMenu.add(debugWebsocketItem);
        optionsMenu.add(showStartTimeItem);
        optionsMenu.add(autoScrollItem);
        optionsMenu.add(periodicPollingItem);
        optionsMenu.addSeparator();
        JMenuItem openNetworkViewer = new JMenuItem("Open Geneious Log Viewer...");
        openNetworkViewer.addActionListener(e -> new NetworkLogViewer());
        JMenuItem importLog = new JMenuItem("Import Log...");
        importLog.addActionListener(e -> NetworkLogRecorder.importLog());

        JMenuItem exportLog = new JMenuItem("Export Log...");
        exportLog.addActionListener(e -> NetworkLogRecorder.exportLog());

        optionsMenu.add(openNetworkViewer);
        optionsMenu.add(importLog);
        optionsMenu.add(exportLog);
        buttonOptions.addActionListener(e -> {
            // Clicking the button while the menu is open first cancels the menu, then fires this
            // action. If the cancel was at 5000 ms and the action comes at 5040 ms, 40 < 100, so
            // the click only closes the menu. The reset to 0 lets the next click open it.
            if (SystemUtilities.milliTime() - lastPopupCanceled < 100) {
                lastPopupCanceled = 0;
                return;
            }
            optionsMenu.show(buttonOptions, 0, buttonOptions.getHeight());
        });
        optionsMenu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                // Keeps the menu from reopening when the options button is clicked right after the menu is canceled
                lastPopupCanceled = SystemUtilities.milliTime();
            }
        });

        leftPanel.add(buttonOptions);

        // Counts model rows, so it ignores the filter; 3 of 10 rows shown still reads "10".
        JLabel rowCountLabel = new JLabel(model.getRowCount() + "");
        model.addTableModelListener(e -> rowCountLabel.setText(model.getRowCount() + ""));
        rightPanel.add(rowCountLabel);
        headerPanel.add(rightPanel, BorderLayout.EAST);
        headerPanel.add(leftPanel, BorderLayout.WEST);

        tableComponent.add(headerPanel, BorderLayout.NORTH);

        setLeftComponent(tableComponent);
        // The details panel is added and then hidden until a row is displayed.
        setRightComponent(detailsPanel);
        setResizeWeight(0);

        detailsPanel.setVisible(false);

        // Goes through the overridden setVisible, so the hidden state is also recorded in the
        // options. The main frame is then laid out again so other components can take the freed
        // space.
        closeButton.addActionListener(e -> {
            setVisible(false);
            openNetworkTabButton.setSelected(false);
            GuiUtilities.getMainFrame().revalidate();
        });

        summaryTable.getModel().addTableModelListener(e -> {
            // Auto-scroll only for inserted rows, and only while the details panel is hidden and
            // the option is checked.
            if(e.getType() == TableModelEvent.INSERT &&
               !detailsPanel.isVisible() &&
               autoScrollItem.isSelected()) {
                // Deferred so the scroll bar maximum includes the new row's height before
                // scrolling to the bottom.
                ThreadUtilities.invokeLater(() -> {
                    JScrollBar vertical = tablePanel.getVerticalScrollBar();
                    vertical.setValue(vertical.getMaximum());
                });
            }
        });
    }

    /**
     * Keeps the start time column first, both in the hide list and in the view. Showing puts it at
     * list index 0; it is added to the view only if it is not already first and the details panel
     * is hidden. When details are showing, the details panel's runnable adds it later. Hiding
     * removes it from both the list and the view.
     */
    private void setStartTimeVisible(boolean isVisible, List<TableColumn> columnsToHideWhenDetailsShown, TableColumn startTimeColumn) {
        if(isVisible) {
            int startTimeIndex = 0;
            columnsToHideWhenDetailsShown.add(startTimeIndex, startTimeColumn);
            if(summaryTable.getColumnModel().getColumn(startTimeIndex) != startTimeColumn && !(detailsPanel != null && detailsPanel.isVisible())) {
                summaryTable.addColumn(startTimeColumn);
                // addColumn appends at the end, so the new last column is moved to index 0.
                summaryTable.moveColumn(summaryTable.getColumnCount() - 1, startTimeIndex);
            }
        } else {
            columnsToHideWhenDetailsShown.remove(startTimeColumn);
            summaryTable.removeColumn(startTimeColumn);
        }
    }

    /**
     * Searches only the visible columns, ignoring case, so a column already removed from the view
     * is not found.
     */
    private TableColumn getColumnNamed(String name) {
        for(int i = 0; i < summaryTable.getColumnCount(); i++) {
            if (summaryTable.getColumnName(i).equalsIgnoreCase(name)) {
                return summaryTable.getColumnModel().getColumn(i);
            }
        }
        throw new IllegalArgumentException("Network log error: Column " + name + " not found");
    }

    @Nonnull
    private JCheckBoxMenuItem createCheckBoxItemFor(Options.BooleanOption option) {
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(option.getLabel());
        item.setSelected((boolean) option.getValue());
        item.addItemListener(e -> option.setValue(item.isSelected()));
        return item;
    }

    private JTextField getFilterField() {
        JTextField filterField = new JTextField(12);
        // Client properties that look-and-feels which support them use for placeholder text and a
        // leading icon; others ignore them.
        filterField.putClientProperty("JTextField.placeholderText", "Filter");
        filterField.putClientProperty("JTextField.leadingIcon", StandardIcons.filter.getIcons().getIcon16());

        // Each insert, removal or attribute change applies the filter again with the field's full
        // text.
        filterField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateFilter();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateFilter();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateFilter();
            }

            private void updateFilter() {
                String text = filterField.getText();
                filter(text);
            }
        });

        filterField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Escape empties the field, which through the document listener removes the
                // filter. Enter is consumed so that no other handler receives it.
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    filterField.setText("");
                    e.consume();
                } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    e.consume();
                }
            }
        });
        return filterField;
    }

    /**
     * Empty text removes the row filter. Otherwise a row is kept when model column 1, the URL
     * position in NetworkLogEntry.toRowData, contains the text ignoring case. For example, "API"
     * keeps a row whose URL contains "/api/".
     */
    public void filter(final String text) {
        if(text.equals("")){
            if(summaryTable.getRowSorter() != null) {
                ((TableRowSorter<?>) summaryTable.getRowSorter()).setRowFilter(null);
            }
            return;
        }
        RowFilter<DefaultTableModel, Integer> rowFilter;
        try {
            rowFilter = new RowFilter<>() {
                @Override
                public boolean include(Entry<? extends DefaultTableModel, ? extends Integer> entry) {
                    return entry.getStringValue(1).toLowerCase().contains(text.toLowerCase());
                }
            };
        } catch (PatternSyntaxException patternSyntaxException) {
            return;
        }
        // The row sorter is created on the first non-empty filter; until then the table has none.
        if(summaryTable.getRowSorter() == null) {
            summaryTable.setRowSorter(new TableRowSorter<>(summaryTable.getModel()));
        }
        ((TableRowSorter<DefaultTableModel>) summaryTable.getRowSorter()).setRowFilter(rowFilter);
    }

    @Override
    public void setVisible(boolean aFlag) {
        // Records the panel's visibility in the recorder's options on every show or hide.
        super.setVisible(aFlag);
        NetworkLogRecorder.getOptions().setNetworkLogVisible(aFlag);
    }

    /**
     * JTable that schedules a save of its column layout to user preferences whenever a column is
     * resized or moved.
     */
    public static class PrefsSavingJTable extends JTable {
        /**
         * Created on first use and then reused, so each save passes CallSoon the same Runnable
         * instance.
         */
        protected Runnable savePrefsAction;

        public PrefsSavingJTable(TableModel tableModel) {
            super(tableModel);
        }

        @Override
        public void columnMarginChanged(ChangeEvent e) {
            super.columnMarginChanged(e);
            savePreferencesSoon();
        }

        @Override
        public void columnMoved(TableColumnModelEvent e) {
            super.columnMoved(e);
            savePreferencesSoon();
        }

        /**
         * Reads the layout stored under the key "table" in the node from getPrefsNode.
         */
        public void restorePreferences() {
            ViewStatePreferences.restoreTableLayout(getPrefsNode(), "table", this, null, "");
        }

        private void savePreferencesSoon() {
            if (savePrefsAction == null) {
                savePrefsAction = () -> ViewStatePreferences.saveTableLayout(getPrefsNode(), "table", this, null, "");
            }
            CallSoon.add(savePrefsAction);
        }

        /**
         * Uses the user node for NetworkLogPanel's package, so save and restore always read and
         * write the same node.
         */
        private Preferences getPrefsNode() {
            return Preferences.userNodeForPackage(NetworkLogPanel.class);
        }
    }
}
