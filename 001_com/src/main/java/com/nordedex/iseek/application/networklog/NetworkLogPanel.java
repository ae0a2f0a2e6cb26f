/*
 * Builds the network log view as a split pane. The left side is a summary table over
 * NetworkLogRecorder's shared table model, with a toolbar above it. The right side is a details
 * panel that opens when a row is chosen. Model columns whose names start with "_" stay out of
 * view, and model columns 4 and 5 hold each row's request and response objects. Choosing a row
 * fills the details panel and hides view columns 1 to 3; the details panel's callback adds them
 * back and restores the saved layout. The filter field, options menu and clear button act on the
 * same model and options.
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
import com.nordedex.iseek.gui.ViewStateStore;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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
     * Time in milliseconds of the last popup cancel; the options button uses it to ignore the
     * click that closed its own menu.
     */
    private long lastPopupCanceled = 0;

    private final NetworkDetailsPanel detailsPanel;
    private final PrefsSavingJTable summaryTable;

    public NetworkLogPanel(JButton openNetworkTabButton) {
        // The model belongs to NetworkLogRecorder, so clearing it here also empties the recorder's
        // table, and new recorder rows appear here.
        DefaultTableModel tableModel = NetworkLogRecorder.getTableModel();
        summaryTable = new PrefsSavingJTable(tableModel);
        summaryTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        TableColumnModel tcm = summaryTable.getColumnModel();
        // Runs from the last column to the first, so removing a column does not shift the indices
        // still to be checked. Columns leave only the view; the model keeps them, so request and
        // response stay readable.
        for(int i = summaryTable.getColumnCount()-1; i >= 0; i--) {
            if(summaryTable.getColumnName(i).startsWith("_")) {
                summaryTable.removeColumn(tcm.getColumn(i));
            }
        }
        // These are view indices after the "_" columns are removed, so the table needs at least
        // four visible columns or getColumn throws.
        summaryTable.getColumnModel().getColumn(0).setPreferredWidth(250);
        summaryTable.getColumnModel().getColumn(1).setPreferredWidth(15);
        summaryTable.getColumnModel().getColumn(2).setPreferredWidth(15);
        summaryTable.getColumnModel().getColumn(3).setPreferredWidth(20);
        JPanel leftComponent = new JPanel(new BorderLayout());
        JScrollPane scrollPane = new JScrollPane(summaryTable);
        leftComponent.add(scrollPane, BorderLayout.CENTER);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        //Remove borders
        scrollPane.getViewport().setBorder(null);

        // Keeps these TableColumn objects before anything is removed, so the same objects can be
        // removed and added again. addColumn appends them at the end, and the restore call then
        // reapplies the saved order and widths.
        List<TableColumn> changeColumns = List.of(summaryTable.getColumnModel().getColumn(1), summaryTable.getColumnModel().getColumn(2), summaryTable.getColumnModel().getColumn(3));
        detailsPanel = new NetworkDetailsPanel(() -> {
            for (TableColumn column : changeColumns) {
                summaryTable.addColumn(column);
                summaryTable.restorePreferences();
            }
        });

        // Used by both the click and the selection listeners. Clicking the row that is already
        // selected fires no selection event, so the click handler is what reopens the details for
        // that row.
        Runnable showDetailsFunc = () -> {
            int selectedRow = summaryTable.getSelectedRow();
            // The selected row is -1 when nothing is selected, for example after the table is
            // cleared.
            if (selectedRow <= -1) {
                return;
            }
            // The view row is converted to a model row because a filter can hide or reorder rows.
            // Columns 4 and 5 are read from the model because they are not in the view.
            NetworkLogRequest request = (NetworkLogRequest) tableModel.getValueAt(summaryTable.convertRowIndexToModel(selectedRow), 4);
            NetworkLogResponse response = (NetworkLogResponse) tableModel.getValueAt(summaryTable.convertRowIndexToModel(selectedRow), 5);
            detailsPanel.setDetails(request, response);
            if (!detailsPanel.isVisible()) {
                detailsPanel.setVisible(true);
                setRightComponent(detailsPanel);
            }
            // Hide the method, status and duration columns while the details panel is shown
            for (TableColumn column : changeColumns) {
                // On later selections these columns are already gone; DefaultTableColumnModel
                // ignores a column it does not hold, so repeating this is harmless.
                summaryTable.removeColumn(column);
            }
        };
        summaryTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent me) {
                showDetailsFunc.run();
            }
        });
        summaryTable.getSelectionModel().addListSelectionListener((e) -> {
            // Skips the in-between events sent while a selection is still being dragged.
            if (!e.getValueIsAdjusting()) {
                showDetailsFunc.run();
            }
        });

        //Set up the buttons and search field at the top of the panel
        JPanel bottomPanel = new JPanel(new BorderLayout());
        JPanel leftButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JPanel rightButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton closePanelButton = new JButton(StandardIcons.platformClose.getIcons().getIcon16());
        leftButtons.add(closePanelButton);
        JButton clearTableButton = new JButton(StandardIcons.trash.getIcons().getIcon16());
        leftButtons.add(clearTableButton);
        // Drops every row from the shared model. The model event that follows also updates the
        // row-count label.
        clearTableButton.addActionListener(e -> tableModel.setNumRows(0));

        leftButtons.add(getFilterField());

        /**
         * Set up the options button and menu
         */
        JButton optionsButton = new JButton(StandardIcons.cog.getIcons().getIcon16());
        optionsButton.setToolTipText("Options");
        JPopupMenu menu = new JPopupMenu();

        NetworkLogOptions options = NetworkLogRecorder.getOptions();

        JCheckBoxMenuItem recordWebsocketEventsItem = createCheckBoxItemFor(options.getRecordWebsocketEventsOption());
        JCheckBoxMenuItem enableAutoScrollItem = createCheckBoxItemFor(options.getEnableAutoScrollOption());
        JCheckBoxMenuItem recordPeriodicPollingRequestsItem = createCheckBoxItemFor(options.getRecordPeriodicPollingOption());

        menu.add(recordWebsocketEventsItem);
        menu.add(enableAutoScrollItem);
        menu.add(recordPeriodicPollingRequestsItem);
        menu.addSeparator();

        JMenuItem openGeneiousLogViewer = new JMenuItem("Open Geneious Log Viewer...");
        openGeneiousLogViewer.addActionListener(e -> new NetworkLogViewer());

        JMenuItem importLogItem = new JMenuItem("Import Log...");
        importLogItem.addActionListener(e -> NetworkLogRecorder.importLog());

        JMenuItem exportLogItem = new JMenuItem("Export Log...");
        exportLogItem.addActionListener(e -> NetworkLogRecorder.exportLog());

        menu.add(openGeneiousLogViewer);
        menu.add(importLogItem);
        menu.add(exportLogItem);

        optionsButton.addActionListener(e -> {
            // Clicking the button while the menu is open first cancels the popup and then fires
            // this action. For example, a cancel at 1000 ms and a click at 1040 ms gives 40 < 100,
            // so the menu stays closed instead of reopening.
            if (SystemUtilities.milliTime() - lastPopupCanceled < 100) {
                // Reset so that the next real click opens the menu.
                lastPopupCanceled = 0;
                return;
            }
            menu.show(optionsButton, 0, optionsButton.getHeight());
        });
        menu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) { }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) { }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                lastPopupCanceled = SystemUtilities.milliTime();
            }
        });
        leftButtons.add(optionsButton);

        // Shows the number of rows in the model, not the number the filter leaves visible.
        JLabel numRows = new JLabel(tableModel.getRowCount() + "");
        tableModel.addTableModelListener((e) -> numRows.setText(tableModel.getRowCount() + ""));
        rightButtons.add(numRows);

        bottomPanel.add(rightButtons, BorderLayout.EAST);
        bottomPanel.add(leftButtons, BorderLayout.WEST);
        leftComponent.add(bottomPanel, BorderLayout.NORTH);

        setLeftComponent(leftComponent);
        setRightComponent(detailsPanel);
        // A weight of 0 gives any extra width to the right side, so the table keeps its size when
        // the pane grows.
        setResizeWeight(0.0);
        // Starts hidden; showDetailsFunc makes it visible and puts it back as the right component.
        detailsPanel.setVisible(false);

        closePanelButton.addActionListener(e -> {
            // Calls the overridden setVisible, which also saves the hidden state to the options.
            setVisible(false);
            openNetworkTabButton.setSelected(false);
            GuiUtilities.getMainFrame().revalidate();
        });

        // Scrolls only on inserts, only while the details panel is closed, and only if auto-scroll
        // is checked. The scroll is queued for later so it runs after the table has grown to fit
        // the new row.
        summaryTable.getModel().addTableModelListener((e) -> {
            if (e.getType() != TableModelEvent.INSERT) {
                return;
            }
            if (!detailsPanel.isVisible() && enableAutoScrollItem.isSelected()) {
                ThreadUtilities.invokeLater(() -> {
                    scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getMaximum());
                });
            }
        });
    }

    @Nonnull
    private JCheckBoxMenuItem createCheckBoxItemFor(Options.BooleanOption option) {
        final JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(option.getLabel());
        menuItem.setSelected(option.getValue());
        menuItem.addItemListener(e -> {
            option.setValue(menuItem.isSelected());
        });
        return menuItem;
    }

    /**
     * Every edit to the text calls filter with the whole current text, so the rows always match
     * what is typed.
     */
    private JTextField getFilterField() {
        final JTextField filterField = new JTextField(12);

        filterField.putClientProperty("JTextField.placeholderText", "Filter");
        filterField.putClientProperty("JTextField.leadingIcon", StandardIcons.filter.getIcons().getIcon16());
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
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    // clear filter
                    filterField.setText("");
                    e.consume();
                } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Enter is consumed because the filter already follows each keystroke, so
                    // there is nothing to submit.
                    e.consume();
                }
            }
        });

        return filterField;
    }

    /**
     * Empty text removes any row filter. Any other text keeps rows whose first column contains it,
     * ignoring case; for example "ABC" keeps "/api/abcd".
     */
    public void filter(String text) {
        if (text.equals("")) {
            if (summaryTable.getRowSorter() != null) {
                ((TableRowSorter) summaryTable.getRowSorter()).setRowFilter(null);
            }
            return;
        }

        RowFilter<DefaultTableModel, Integer> rf;
        try {
            // This matcher uses contains() rather than a regex, so a pattern error cannot occur
            // here.
            rf = new RowFilter<>() {
                @Override
                public boolean include(Entry<? extends DefaultTableModel, ? extends Integer> entry) {
                    String entryString = entry.getStringValue(0);
                    return entryString.toLowerCase().contains(text.toLowerCase());
                }
            };
        } catch (PatternSyntaxException e) {
            return;
        }
        // The sorter is created the first time a filter is used. From then on view and model
        // indices can differ, which is why row indices are converted.
        if (summaryTable.getRowSorter() == null) {
            summaryTable.setRowSorter(new TableRowSorter<>(summaryTable.getModel()));
        }
        ((TableRowSorter) summaryTable.getRowSorter()).setRowFilter(rf);
    }

    @Override
    public void setVisible(boolean isVisible) {
        // Also saves the flag to the options, so whether the log is shown is written back to
        // preferences.
        super.setVisible(isVisible);
        NetworkLogRecorder.getOptions().setNetworkLogVisible(isVisible);
    }

    /**
     * Saves the column layout to preferences whenever a column is resized or moved. Saves go
     * through CallSoon instead of being written on every event.
     */
    public static class PrefsSavingJTable extends JTable {
        public PrefsSavingJTable(TableModel tableModel) {
            super(tableModel);
        }
        @Override
        public void columnMarginChanged(ChangeEvent changeEvent) {
            super.columnMarginChanged(changeEvent);
            savePreferencesSoon();
        }

        @Override
        public void columnMoved(TableColumnModelEvent columnModelEvent) {
            super.columnMoved(columnModelEvent);
            savePreferencesSoon();
        }

        /**
         * Created on first use and reused, so the same Runnable is handed to CallSoon each time.
         */
        protected Runnable savePrefsAction;

        public void restorePreferences() {
            // Uses the same preferences node and "table" key that the save writes to.
            ViewStateStore.loadTableLayout(getPrefsNode(), "table", this, null, "");
        }

        private void savePreferencesSoon() {
            if(savePrefsAction == null) {
                savePrefsAction = () -> ViewStateStore.saveTableLayout(getPrefsNode(), "table", this, null, "");
            }
            CallSoon.add(savePrefsAction);
        }

        private Preferences getPrefsNode() {
            // The node is chosen by the package of NetworkLogPanel, so every instance reads and
            // writes the same stored layout.
            return Preferences.userNodeForPackage(NetworkLogPanel.class);
        }

    }
}
