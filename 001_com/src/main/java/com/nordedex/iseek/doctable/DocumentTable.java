/*
 * Shows the documents of one document collection in a Swing table, filtered by a lowercase
 * substring and sorted by one column, and drives the viewers panel, clipboard actions, deletion,
 * read and colour changes, and column layout preferences from it. Each change to the list, filter,
 * sort or column set calls startCopyFilterAndSortSoon, which wakes a single background worker. The
 * worker snapshots the collection, filters and sorts it, builds a new DocumentTableModel and hands
 * the result over under a lock to createNewModel on the event thread. Selection is tracked by
 * document URN rather than by row, so it is saved before and reapplied after each model swap, and
 * URNs with no row yet wait in a pending set until matching rows appear. Keyboard and programmatic
 * selection changes first ask the viewers panel to give up unsaved changes. An optional
 * FastTableSelector adds a left table of sticky columns that shares this table's listeners,
 * actions and sort state.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.components.FastTableSelector;
import com.nordedex.components.NumberDocuments;
import com.nordedex.components.StickyColumnSupport;
import com.nordedex.components.TableSortingManager;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentCollection;
import com.nordedex.core.documents.DocumentDragSource;
import com.nordedex.core.documents.DocumentImporter;
import com.nordedex.core.documents.DocumentChangeListener;
import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.core.documents.DocumentPropertyProvider;
import com.nordedex.core.documents.DocumentTransferHandler;
import com.nordedex.core.documents.Field;
import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.tasks.BackgroundTask;
import com.nordedex.core.tasks.TaskManager;
import com.nordedex.geneious.common.AdditionalDocumentFields;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.ClipboardSupport;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.PartiallyWritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporterAndExternalViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.DeletedItemsManager;
import com.nordedex.iseek.application.DocumentFrameRegistry;
import com.nordedex.iseek.application.ISeekDocumentFrame;
import com.nordedex.iseek.application.MainMenuManager;
import com.nordedex.iseek.gui.AbstractViewersPanel;
import com.nordedex.iseek.gui.ViewStateStore;
import com.nordedex.iseek.gui.NoLongerViewedReason;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.iseek.gui.ViewersPanelUtilities;
import com.nordedex.iseek.plugin.DocumentViewerFactories;
import com.nordedex.utilities.Utils;
import com.text.ordering.StringComparison;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.border.MatteBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jdom.Verifier;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Rows come from viewedDocuments, the filtered and sorted copy, never directly from the
 * collection. A row index is only valid until the next createNewModel call replaces that list.
 */
public class DocumentTable extends GTable implements StickyColumnSupport.LeftTableProvider, DocumentImporter, DocumentDragSource {
    /**
     * Enter on Mac and F2 elsewhere; this is also why Enter opens a new window only on platforms
     * other than Mac.
     */
    static final                    int          EDIT_TABLE_VALUE_KEYCODE      = SystemUtilities.isMac() ? KeyEvent.VK_ENTER : KeyEvent.VK_F2;
    /**
     * Standard JTable selection action names. setupActionMaps wraps each one found in the action
     * map so it first settles unsaved changes in the viewers panel; names missing from the map are
     * skipped.
     */
    private static final String[] ACTIONS_THAT_CHANGE_SELECTION = new String[]{"selectNextRow",
            "selectPreviousRow", "selectAll", "clearSelection", "scrollUpExtendSelection", "selectLastRowExtendSelection",
            "selectPreviousRowCell", "selectNextRowCell", "scrollDownChangeSelection", "selectNextRowChangeLead",
            "selectFirstRow", "selectNextRowExtendSelection", "moveSelectionTo", "selectLastRow",
            "scrollUpChangeSelection", "selectFirstRowExtendSelection", "extendTo", "addToSelection",
            "selectPreviousRowChangeLead", "selectPreviousRowExtendSelection"
    };
    /**
     * Registered with ClipboardSupport in the constructor so clipboard changes reach this table.
     */
    private final SimpleListener clipboardListener;
    private final KeyAdapter keyListener;

    private final MouseAdapter headerMouseListener;

    /**
     * Set after construction by setViewersPanel. The selection paths call hasUnsavedChanges and
     * clear on it, so it must be set before the user can change the selection.
     */
    SplittableViewersPanel viewersPanel;
    final MainMenuManager menuHelper;
    /**
     * Evaluated on each use rather than cached, so checkMenuActions and every new table model see
     * the folder's current editability.
     */
    final BooleanSupplier editable;
    private final com.nordedex.core.services.MainFrameHelperBase mainFrameHelper;
    private final DocumentTablePanel documentTablePanel;
    private final String uniqueId;
    /**
     * Non-null only for services that can delete some documents without being fully writable;
     * checkMenuActions then allows delete but not cut.
     */
    final PartiallyWritableDatabaseService partiallyWritableService;
    /**
     * True for the deleted items folder and its children; it enables the restore action and is
     * passed to each new table model.
     */
    final boolean isDeletedItemsFolder;
    private final DocumentTableMouseAdapter mouseAdapter;
    final Action pasteAliasAction;
    final Action pasteWithoutAnnotationsAction;
    final Action pasteReverseComplementAction;

    private final TableSortingManager tableSortingManager;
    /**
     * Replaced, never mutated, by createNewModel on the event thread; null until the first model
     * is installed.
     */
    private List<AnnotatedPluginDocument> viewedDocuments;
    private DocumentCollection documentList = null;
    private TableColumnModelListener columnListener;
    private ListSelectionModel mySelectionModel;
    /**
     * Filled by saveSelectedDocuments and reapplied by restoreSelectedDocuments, which matches the
     * documents by URN against whatever rows exist at that time.
     */
    private List<AnnotatedPluginDocument> savedDocuments;
    private DocumentTableModel tableModel;
    /**
     * Lowercase text tested against every displayable field value; the empty string turns
     * filtering off. It is written on the event thread and read by the background sort worker.
     */
    private String currentFilter = "";
    private DocumentField defaultSortingField;
    boolean headerDragScrolling = false;
    private List<DocumentField> searchResultFields = Collections.emptyList();
    /**
     * Compared with contains, so deletion is refused for any selected document equal to one in
     * this list.
     */
    private final List<AnnotatedPluginDocument> documentsBeingDownloaded = new ArrayList<AnnotatedPluginDocument>();
    /**
     * While true, setSelectedDocumentsByUrn and changeSelection skip the unsaved-changes check, so
     * reapplying a saved selection never prompts the user.
     */
    private boolean restoringSelectedDocuments = false;
    private boolean isEditing;
    /**
     * View column of the last mouse click, set by mouseClickedInColumn; while it is -1 the edit
     * key does nothing.
     */
    private int columnToEditWhenF2Pressed = -1;
    /**
     * Null until setFastTableSelector is called; several methods use the left table only when this
     * is set.
     */
    private FastTableSelector fastTableSelector;
    private TableSortingManager leftTableSortingManager;
    private boolean isCloud = false;

    /**
     * Removes every mouse and mouse-motion listener JTable installed, so the built-in click
     * selection and drag handling are gone and only the DocumentTableMouseAdapter added later
     * handles the mouse. Called for both the main and the left table so they behave the same. Rows
     * allow multi-interval selection; outside Mac the column selection model is limited to one
     * column.
     */
    private static void setUpBehaviourSharedBetweenTableAndLeftTable(JTable table) {
        MouseListener[] listeners = table.getMouseListeners();
        for (MouseListener listener : listeners) {
            table.removeMouseListener(listener);
        }
        MouseMotionListener[] motionListeners = table.getMouseMotionListeners();
        for (MouseMotionListener motionListener : motionListeners) {
            table.removeMouseMotionListener(motionListener);
        }

        // A component must be registered with the ToolTipManager for the getToolTipText overrides
        // to be asked on hover.
        ToolTipManager.sharedInstance().registerComponent(table);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        if(!SystemUtilities.isMac()) {
            table.getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
        table.setColumnSelectionAllowed(false);
        table.setAutoscrolls(false);
        table.setRowHeight(com.nordedex.geneious.laf.LookAndFeelSettings.getTableRowHeight());
    }

    /**
     * Field initializers run before this body, so the actions and listSelectionListener already
     * exist when they are wired here. The three paste variants share one DocumentTransferHandler.
     * setTransferHandler installs a drop target, which is removed again straight after.
     */
    public DocumentTable(MainMenuManager menuHelper, BooleanSupplier isEditable, com.nordedex.core.services.MainFrameHelperBase mainFrameHelper, DocumentTablePanel documentTablePanel, String uniqueID, DatabaseService databaseService
    ) {
        addListenersForScrollRectToVisible();
        Logs.fine("Create documentTable " + uniqueID);

        this.menuHelper = menuHelper;
        this.editable = isEditable;
        this.mainFrameHelper = mainFrameHelper;
        this.documentTablePanel = documentTablePanel;
        this.uniqueId = uniqueID;
        // The capabilities of the service decide partial deletion, cloud wording in the delete
        // confirmation and the deleted items folder flag.
        this.partiallyWritableService = databaseService instanceof PartiallyWritableDatabaseService ? (PartiallyWritableDatabaseService)databaseService : null;
        if(databaseService instanceof WritableDatabaseService) {
            this.isCloud = ((WritableDatabaseService)databaseService).isCloud();
        }

        // Attached to the initial JTable selection model; createNewModel later installs its own
        // selection model and moves this listener onto it.
        selectionModel.addListSelectionListener(listSelectionListener);
        final DocumentTransferHandler transferHandler = new DocumentTransferHandler();
        setTransferHandler(transferHandler);
        setDropTarget(null);
        pasteAliasAction = new PasteAliasAction(transferHandler, this);
        pasteWithoutAnnotationsAction = new PasteAction.PasteWithoutAnnotationsAction(transferHandler, this, pasteAction);
        pasteReverseComplementAction = new PasteAction.PasteReverseComplementAction(transferHandler, this);
        // With nothing selected yet this disables copy, cut and delete and sets the paste actions
        // from editability.
        checkMenuActions();

        this.clipboardListener = new ClipboardChangeListener(this);
        ClipboardSupport.addClipboardListener(clipboardListener);

        setUpBehaviourSharedBetweenTableAndLeftTable(this);

        // The parent map is the look and feel's default ancestor map, which other tables can
        // share; removing Shift+Delete and Ctrl+Up/Down (including the keypad keys) there stops
        // those keystrokes reaching the default table actions.
        final InputMap parent = getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).getParent();
        if(parent != null) {
            parent.remove(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK));
            parent.remove(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.CTRL_MASK));
            parent.remove(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.CTRL_MASK));
            parent.remove(KeyStroke.getKeyStroke(KeyEvent.VK_KP_DOWN, InputEvent.CTRL_MASK));
            parent.remove(KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP, InputEvent.CTRL_MASK));
        }

        isDeletedItemsFolder = databaseService instanceof WritableDatabaseService && ((WritableDatabaseService)databaseService).isDeletedItemsRootOrChildFolder();

        // The destructive actions start disabled; checkMenuActions and setDocumentImporter enable
        // them once the selection and the importer are known.
        deleteAction.setEnabled(false);
        deletePermanentlyAction.setEnabled(false);
        restoreFromDeletedItems.setEnabled(false);

        setupActionMaps(this);
        keyListener = new KeyAdapter() {
            @Override
            public void keyPressed(final KeyEvent e) {
                JTable table = (JTable) e.getSource();
                // Acts only on the edit key with no modifiers. It edits the first selected row in
                // the column recorded by mouseClickedInColumn and consumes the event only when
                // that cell is editable; otherwise normal key handling continues.
                if(e.getKeyCode() == EDIT_TABLE_VALUE_KEYCODE && e.getModifiersEx() == 0) {
                    final int selectedRow = getSelectedRow();

                    if (columnToEditWhenF2Pressed >= 0 && columnToEditWhenF2Pressed < table.getColumnCount()) {
                        final boolean editable = table.isCellEditable(selectedRow, columnToEditWhenF2Pressed);
                        if (editable) {
                            table.editCellAt(selectedRow, columnToEditWhenF2Pressed);
                            e.consume();
                            return;
                        }
                    }
                }
            }

            @Override
            public void keyTyped(KeyEvent e) {
                // Printable characters above space, except DEL (127), are consumed and sent to the
                // document filter field instead of the table. Space and control keys stay with the
                // table's own bindings. Example: typing 'a' moves focus to the filter with 'a'.
                if (e.getKeyChar() > 32 && e.getKeyChar() != 127) {
                    e.consume();
                    char keyChar = e.getKeyChar();
                    mainFrameHelper.focusDocumentFilter(keyChar);
                }
            }
        };
        addKeyListener(keyListener);

        setIntercellSpacing(new Dimension(0, 0));
        setTableHeader(new JTableHeader(getColumnModel()) {
            private boolean headerCellRendererBroke = false;
            @Override
            public TableColumn getDraggedColumn() {
                // A dragged column that is no longer part of the table's column model is treated as not being dragged.
                TableColumn draggedColumn = super.getDraggedColumn();
                // Compares by identity against every current column. With no drag, super returns
                // null, which matches no column, so null comes back in that case too.
                boolean columnExists = false;
                TableColumnModel columnModel = table.getColumnModel();
                for (int i = 0; i < columnModel.getColumnCount(); i++) {
                    if(columnModel.getColumn(i) == draggedColumn) {
                        columnExists = true;
                    }
                }
                if(columnExists) {
                    return draggedColumn;
                }
                else {
                    return null;
                }
            }

            @Override
            public String getToolTipText(MouseEvent e) {
                // The view column under the mouse is mapped to its model index before asking the
                // model for the hint, since columns can be reordered. Outside any column it
                // returns an empty string rather than null.
                Point p = e.getPoint();
                int index = columnModel.getColumnIndexAtX(p.x);
                if (index < 0)
                    return "";

                int realIndex = columnModel.getColumn(index).getModelIndex();
                return tableModel.getColumnHint(realIndex);
            }

            @Override
            public TableCellRenderer getDefaultRenderer() {
                // A new wrapper is built on each request. When the look and feel does not pad
                // header cells itself, a label gets 10 pixels of empty space on each side around
                // its existing border, and a preferred size of the column width by the row height.
                final TableCellRenderer delegate = super.getDefaultRenderer();
                return new TableCellRenderer() {
                    @Override
                    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                        final Component cellRendererComponent = delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                        if(!com.nordedex.geneious.laf.LookAndFeelSettings.isHeaderPaddingBuiltIn() && cellRendererComponent instanceof JLabel) {
                            JLabel label = (JLabel) cellRendererComponent;
                            label.setBorder(BorderFactory.createCompoundBorder(label.getBorder(), BorderFactory.createEmptyBorder(0, 10, 0, 10)));
                            label.setPreferredSize(new Dimension(table.getColumnModel().getColumn(column).getWidth(), table.getRowHeight()));
                        }
                        return cellRendererComponent;
                    }
                };
            }

            @Override
            protected void paintComponent(Graphics g) {
                // A NullPointerException during header painting is caught, recorded in the flag
                // and answered with another repaint instead of propagating. The sticky-column
                // selector is repainted after each header paint so both stay in step.
                try {
                    super.paintComponent(g);
                }catch(NullPointerException ex){
                    headerCellRendererBroke = true;
                    repaint();
                }
                if(fastTableSelector != null) {
                    fastTableSelector.repaint();
                }
            }
        });

        JTableHeader header = getTableHeader();
        header.setBackground(UI.General.getAlternateRowBackgroundColor());
        header.setBorder(new MatteBorder(0, 0, 1, 0, UI.General.getBorderDarkColor()));

        // Sorting from either header calls sortChanged, which mirrors the state to the other table
        // and persists it. Column 0 is only the initial value until the first model sets the sort
        // column from preferences.
        tableSortingManager = new TableSortingManager(this, new Runnable() {
            @Override
            public void run() {
                sortChanged(tableSortingManager, leftTableSortingManager);
            }
        }, false);
        tableSortingManager.setSortColumn(0);
        header.setReorderingAllowed(true);

        // Columns keep their own widths and the table scrolls horizontally instead of squeezing
        // columns to fit.
        setAutoResizeMode(AUTO_RESIZE_OFF);

        DocumentTableHeaderStyle.apply(this);

        // A popup trigger in the header opens the column preferences popup. Any other press saves
        // the current selection, so a header click that re-sorts and rebuilds the model can
        // reselect the same documents. The trigger is checked on both press and release because
        // platforms differ on which event carries it; release also ends header drag scrolling.
        headerMouseListener = new MouseAdapter() {
            @Override
            public void mousePressed(final MouseEvent e) {
                if (e.isPopupTrigger()) {
                    doHeaderPopup((JComponent) e.getSource(), e.getPoint());
                } else {
                    saveSelectedDocuments();
                }
            }

            @Override
            public void mouseReleased(final MouseEvent e) {
                headerDragScrolling = false;

                if (e.isPopupTrigger()) {
                    doHeaderPopup((JComponent) e.getSource(), e.getPoint());
                }
            }
        };
        header.addMouseListener(headerMouseListener);

        header.addMouseMotionListener(new HeaderDragScrollListener(this));

        // This client property stops typing from starting a cell edit, so typed keys reach
        // keyTyped and the filter field.
        putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);

        mouseAdapter = new DocumentTableMouseAdapter(this, menuHelper, editable);
        addMouseListener(mouseAdapter);
        addMouseMotionListener(mouseAdapter);

        pasteAction.setEnabled(false);

        // The toggle starts from the lock stored in preferences for this uniqueId.
        columnLockAction.setSelected(isColumnLocked());
        setBackground(com.nordedex.geneious.laf.LookAndFeelSettings.usesLightPanels() ? UI.General.getPanelLightColor(): UI.General.getPanelContentBackgroundColor());
    }

    /**
     * Shared by the main and the left table. Tab and Shift+Tab call transferFocus or
     * transferFocusBackward on the current focus cycle root instead of moving between cells,
     * Escape clears the selection, and Enter opens the selection in a new window except on Mac,
     * where Enter is the edit key. The selection actions are wrapped last, so each wrapper
     * captures the action already in the map.
     */
    private void setupActionMaps(JTable table) {
        InputMap inputMap = table.getInputMap(JTable.WHEN_FOCUSED);
        ActionMap actionMap = table.getActionMap();
        actionMap.put("deleteDocumentOrFolder", deleteAction);
        actionMap.put("delete", deleteAction);
        actionMap.put("deleteDocumentOrFolderPermanently", deletePermanentlyAction);
        actionMap.put("openInNewWindow", new GeneiousAction("Open Document(s) in new window") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Passes the selection without following aliases; openDocumentsInNewWindow follows
                // them itself. getViewersPanel must already be set.
                openDocumentsInNewWindow(getViewersPanel().getSaveAction(), getSelectedDocumentsWithoutFollowingAliases(),
                        menuHelper, viewersPanel);
            }
        });

        // The restore action is bound only in the deleted items folder.
        if(isDeletedItemsFolder) {
            actionMap.put("restoreFromDeletedItems", restoreFromDeletedItems);
        }

        String tabActionName = "tabAction";
        actionMap.put(tabActionName, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().getCurrentFocusCycleRoot().transferFocus();
            }
        });
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), tabActionName);

        String shiftTabActionName = "shiftTabAction";
        actionMap.put(shiftTabActionName, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().getCurrentFocusCycleRoot().transferFocusBackward();
            }
        });
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK), shiftTabActionName);

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "clearSelection");

        if(!SystemUtilities.isMac()) {
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "openInNewWindow");
        }

        actionMap.put("copy-to-clipboard", copyAction);
        actionMap.put("cut-to-clipboard", cutAction);
        actionMap.put("paste-from-clipboard", pasteAction);
        actionMap.put("paste-as-alias", pasteAliasAction);
        actionMap.put("paste-without-annotations", pasteWithoutAnnotationsAction);
        actionMap.put("paste-reverse-complement", pasteReverseComplementAction);

        /* We need to prevent the selection changing (via the keyboard) while the viewers
        * panel has unsaved changes */

        for(final String commandName : ACTIONS_THAT_CHANGE_SELECTION) {
            addUnsavedChangesCheckToAction(actionMap, commandName);
        }
    }

    /**
     * Each sorting manager calls this with itself first. The changed state is copied to the other
     * manager, then the main manager's column, equal by now, is stored by name with its reversed
     * flag in the current column preferences node, and a full re-sort is scheduled.
     */
    private void sortChanged(TableSortingManager changedTableSortingManager, TableSortingManager otherTableSortingManager) {
        changedTableSortingManager.copySortStateTo(otherTableSortingManager);
        ViewStateStore.setSortColumn(getColumnPreferences(), TABLE_PREFS_NAME, tableModel.getColumnName(tableSortingManager.getSortColumn()));
        ViewStateStore.setSortReversed(getColumnPreferences(), TABLE_PREFS_NAME, tableSortingManager.isReverseSort());
        startCopyFilterAndSortSoon();
    }

    /**
     * Puts a wrapper under the key that, when the viewers panel has unsaved changes, asks it to
     * clear and drops the event if clear returns false. With no unsaved changes the original
     * action runs directly. A key with no action is left unbound.
     */
    private void addUnsavedChangesCheckToAction(ActionMap actionMap, final String actionMapKey) {
        final Action originalAction = actionMap.get(actionMapKey);
        if(originalAction == null) {
            return;
        }

        actionMap.put(actionMapKey, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(viewersPanel.hasUnsavedChanges()) {
                    if(!viewersPanel.clear()) {
                        return;
                    }
                }
                originalAction.actionPerformed(e);
            }
        });
    }

    /**
     * Only the edit key uses this column; it is kept until the next click, even after the columns
     * move.
     */
    public void mouseClickedInColumn(int columnIndex) {
        columnToEditWhenF2Pressed = columnIndex;
    }

    /**
     * Moves the anchor and lead to the selected row nearest the given row and leaves the selection
     * itself unchanged, so a following extend starts there. Does nothing if the row is already
     * selected or nothing is selected. Example: selected 2, 7 and 9 with row 5 gives distances 3,
     * 2 and 4, so 7 wins; on a tie the earlier row stays because only a strictly smaller distance
     * replaces it.
     */
    public void setSelectionAnchorToNearestTo(int row) {
        if(isRowSelected(row)) {
            return;
        }

        int[] selectedRows = getSelectedRows();
        if(selectedRows.length == 0) {
            return;
        }

        int nearestRow = selectedRows[0];
        int distanceToNearestRow = Integer.MAX_VALUE;
        for (int selectedRow : selectedRows) {
            if (Math.abs(selectedRow - row) < distanceToNearestRow) {
                nearestRow = selectedRow;
                distanceToNearestRow = Math.abs(selectedRow - row);
            }
        }

        getSelectionModel().setAnchorSelectionIndex(nearestRow);
        getSelectionModel().setLeadSelectionIndex(nearestRow);
    }

    /**
     * Fired from selectionChanged, and only when the set of selected URNs actually differs.
     */
    public final SimpleListenerManager selectionListeners = new SimpleListenerManager();
    private List<AnnotatedPluginDocument> previouslySelectedDocuments = null;

    boolean pendingSelectionChanged;
    private final ListSelectionListener listSelectionListener = new TableSelectionChangeListener(this);

    /**
     * A null list gives an empty set, so null and empty selections compare equal.
     */
    private static Set<URN> getUrns(final List<AnnotatedPluginDocument> docs) {
        final Set<URN> set = new HashSet<URN>();
        if(docs != null) {
            for (final AnnotatedPluginDocument doc : docs) {
                set.add(doc.getURN());
            }
        }
        return set;
    }

    /**
     * Compares sets of URNs, so order and repeats are ignored: A, B and B, A, A count as the same
     * selection.
     */
    private static boolean sameDocuments(final List<AnnotatedPluginDocument> list1,
                                final List<AnnotatedPluginDocument> list2) {
        return getUrns(list1).equals(getUrns(list2));
    }

    /**
     * Returns at once when the URN set has not changed, so repeated events for one selection do
     * nothing. Otherwise it refreshes the action states, scrolls to the lead row when the
     * selection grew or kept its size, records the new list and fires the listeners. Example:
     * going from 3 to 4 selected scrolls, from 4 to 2 does not.
     */
    final void selectionChanged() {
        List<AnnotatedPluginDocument> docs = getSelectedDocumentsWithoutFollowingAliases();
        if (sameDocuments(docs, previouslySelectedDocuments)) {
            return;
        }

        checkMenuActions();

        //if adding to selection, scroll to lead selection.
        if (docs.size() > 0 && (previouslySelectedDocuments == null ||
                docs.size() >= previouslySelectedDocuments.size())) {
            // Takes the row's cell rectangle but swaps in the visible x and width, so only the
            // vertical position changes and the horizontal scroll stays where it is.
            Rectangle rect = getCellRect(selectionModel.getLeadSelectionIndex(), getColumnCount() - 1, true);
            rect.x = getVisibleRect().x;
            rect.width = getVisibleRect().width;
            scrollRectToVisible(rect);
        }

        previouslySelectedDocuments = docs;
        selectionListeners.fire();
    }

    /**
     * Three tiers when documents are selected. An editable folder enables cut, delete and
     * permanent delete, and restore only in the deleted items folder. A partially writable service
     * that accepts deleting these documents enables both deletes but not cut. Otherwise all are
     * disabled. Copy needs at least one selected row. With nothing selected the restore action
     * keeps its state. Two or more documents give the plural labels.
     */
    final void checkMenuActions() {
        final List<AnnotatedPluginDocument> docs = getSelectedDocumentsWithoutFollowingAliases();
        int numberOfDocuments = docs.size();

        deleteAction.setName("Delete Document" + (numberOfDocuments > 1 ? "s" : ""));
        deletePermanentlyAction.setName("Delete Document" + (numberOfDocuments > 1 ? "s" : "") + " Permanently...");

        boolean isEditable = editable.getAsBoolean();
        if (numberOfDocuments > 0) {
            copyAction.setEnabled(true);
            if(isEditable) {
                cutAction.setEnabled(true);
                deleteAction.setEnabled(true);
                deletePermanentlyAction.setEnabled(true);
                restoreFromDeletedItems.setEnabled(isDeletedItemsFolder);
            } else if(partiallyWritableService != null && partiallyWritableService.canDeleteDocuments(new ArrayList<AnnotatedPluginDocument>(docs))) {
                cutAction.setEnabled(false);
                deleteAction.setEnabled(true);
                deletePermanentlyAction.setEnabled(true);
                restoreFromDeletedItems.setEnabled(false);
            } else {
                cutAction.setEnabled(false);
                deleteAction.setEnabled(false);
                deletePermanentlyAction.setEnabled(false);
                restoreFromDeletedItems.setEnabled(false);
            }
        } else {
            copyAction.setEnabled(false);
            cutAction.setEnabled(false);
            deleteAction.setEnabled(false);
            deletePermanentlyAction.setEnabled(false);
        }

        // The paste variants depend on the clipboard contents and on editability; alias paste
        // depends only on editability.
        ClipboardSupport.updatePasteActions(pasteWithoutAnnotationsAction, pasteReverseComplementAction, isEditable);
        pasteAliasAction.setEnabled(isEditable);
    }

    /**
     * This override is necessary because JTable will sometimes tell you a row is selected when it isn't.
     * @return Valid selected indices.
     */
    @Override
    public int[] getSelectedRows() {
        Utils.assertEventDispatchThread();
        // Keeps only indices below the model's row count, in their original order, and needs two
        // passes so the result array has the exact size. Example: row count 3 with super reporting
        // 1, 4 and 2 gives 1 and 2, and logs 4. Must be called on the event thread.
        final int[] rowsIncludingInvalid = super.getSelectedRows();
        int numValidIndices = 0;
        int rowCount = getModel().getRowCount();
        for (int i : rowsIncludingInvalid) {
            if (i >= rowCount) {
                Logs.info("JTable says row " + i + " is selected, but table size is only " + rowCount +
                        "). Correcting JTable's (or glazed lists) bug");
                continue;
            }
            numValidIndices++;
        }
        int[] correctedIndices = new int[numValidIndices];
        int correctedIndex = 0;
        for (int i : rowsIncludingInvalid) {
            if (i < rowCount) {
                correctedIndices[correctedIndex++] = i;
            }
        }

        return correctedIndices;
    }

    public void doPopup(final JComponent invoker, final int x, final int y) {
        // The popup is built and shown later on the event thread by ShowTablePopupMenuTask.
        Utils.invokeLater(new ShowTablePopupMenuTask(this, invoker, x, y));
    }

    /**
     * For each row selected in this table, reads the value in the column under the point from the
     * given table and joins the values with newlines, with no trailing newline; a null cell gives
     * an empty line. Example: three selected rows holding a, null and c copy as a, an empty line,
     * c.
     */
    final void copyCellContents(GTable table, Point point) {
        StringBuilder text = new StringBuilder();
        int counter = 0;
        for (int row : getSelectedRows()) {
            Object value = table.getValueAt(row, table.columnAtPoint(point));
            if (value == null) {
                value = "";
            }
            text.append(value);
            if (counter < getSelectedRowCount() - 1) {
                text.append("\n");
            }
            counter++;
        }
        Utils.copyToClipboard(new StringSelection(text.toString()), 0, "");
    }

    final void addPopupActions(Collection<GeneiousAction> actions, JPopupMenu popup) {
        for (GeneiousAction ga : actions) {
            // Skips an action when it is not in the popup menu, or when it is disabled and its
            // class name contains neither wrapper name. Disabled wrapper actions are therefore
            // still shown, while non-popup actions never are.
            if (!ga.isEnabled() &&
                !ga.getClass().getName().contains("StandardGeneiousActionWrapper") &&
                !ga.getClass().getName().contains("ToggleActionWrapper") ||
                !ga.isInPopupMenu()) {
                continue;
            }
            popup.add((Component) ga.asMenuItem());
        }
    }

    /**
     * Both delete actions go through deleteSelectedDocuments; the flag only forces permanent
     * deletion.
     */
    private final GeneiousAction deletePermanentlyAction = new GeneiousAction("Delete Document Permanently") {
        @Override
        public void actionPerformed(ActionEvent e) {
            deleteSelectedDocuments(true);
        }
    };

    final GeneiousAction deleteAction = new GeneiousAction("Delete Document") {
        @Override
        public void actionPerformed(ActionEvent e) {
            deleteSelectedDocuments(false);
        }
    };

    final GeneiousAction restoreFromDeletedItems = new GeneiousAction(DeletedItemsManager.restoreMenuLabel) {
        @Override
        public void actionPerformed(ActionEvent e) {
            DeletedItemsManager.restoreDocuments(getSelectedDocumentsWithoutFollowingAliases());
        }
    };

    /**
     * Refuses, with a non-modal notice, if any selected document is in documentsBeingDownloaded.
     * Deletion is made permanent when asked for or when DeletedItemsManager requires it; if that
     * check fails, an error is shown and nothing is deleted. Permanent deletion asks Delete or
     * Cancel; otherwise the user confirms moving to deleted items.
     */
    private void deleteSelectedDocuments(boolean permanentlyDeleted) {
        AtomicReference<List<AnnotatedPluginDocument>> docsRef = new AtomicReference<List<AnnotatedPluginDocument>>(getSelectedDocumentsWithoutFollowingAliases());

        if(!documentsBeingDownloaded.isEmpty()) {
            for(AnnotatedPluginDocument document : docsRef.get()) {
                if(documentsBeingDownloaded.contains(document)) {
                    Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Cannot Delete", null, Dialogs.DialogIcon.INFORMATION);
                    options.setModal(false);
                    Dialogs.showDialog(options, "Some or all of the documents cannot be deleted because their full documents are currently being downloaded.\n\n" +
                            "To delete these documents you must first cancel the download.");
                    return;
                }
            }
        }

        try {
            permanentlyDeleted = permanentlyDeleted || DeletedItemsManager.isPermanentDeletionRequired(docsRef.get());
        } catch (DatabaseServiceException e1) {
            ErrorUtilities.handleError("Failed to delete documents", e1);
            return;
        }

        boolean shouldDelete;

        if(permanentlyDeleted) {
            // Counted from the table selection; with no rows selected the permanent path stops
            // without asking.
            int numberOfSelectedDocuments = getSelectedRowCount();
            if(numberOfSelectedDocuments == 0) {
                return;
            }
            String message;
            if (partiallyWritableService != null) {
                message = "<html><h2>WARNING!</h2>Deleting will permanently remove this data from the database. This cannot be undone.</html>";
            } else {
                if (numberOfSelectedDocuments == 1)
                    message = "<html><b>Are you sure you want to permanently delete this document?</b><br>" +
                            "<br>This document cannot be recovered once deleted.</html>";
                else
                    message = "<html><b>Are you sure you want to permanently delete these " + getSelectedRowCount() + " documents?</b><br>" +
                            "<br>These documents cannot be recovered once deleted.</html>";
            }
            final String OPTION_DELETE = "Delete";
            final String OPTION_CANCEL = "Cancel";
            final Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] { OPTION_DELETE, OPTION_CANCEL }, "Confirm Permanent Delete", null, Dialogs.DialogIcon.WARNING);
            // For partially writable services Cancel is the default button, so pressing Enter does
            // not delete.
            if (partiallyWritableService != null) {
                options.setDefaultButton(OPTION_CANCEL);
            }
            shouldDelete = OPTION_DELETE.equals(Dialogs.showDialog(options, message));
        } else {
            shouldDelete = DeletedItemsManager.confirmMoveToDeletedItems(docsRef.get().size(), "document", isCloud);
        }

        if (shouldDelete) {
            // Only moving to deleted items clears the viewers panel first, and a refused clear
            // cancels the delete even after the user confirmed it.
            if(!permanentlyDeleted) {
                if(!viewersPanel.clear()) {
                    return;
                }
            }

            // The selection is cleared before the task is submitted; DeleteDocumentsTask gets the
            // list captured at the start through the AtomicReference, not the now-empty selection.
            clearSelection();
            TaskManager.submit(new DeleteDocumentsTask(this, "Deleting Documents", "Delete documents", BackgroundTask.Kind.GENERAL, permanentlyDeleted, docsRef));
        }
    }

    public void setDocumentsBeingDownloaded(List<AnnotatedPluginDocument> docs) {
        // Replaces the whole list rather than adding to it.
        documentsBeingDownloaded.clear();
        documentsBeingDownloaded.addAll(docs);
    }

    /**
     * Selects the next unread row in the given direction, wrapping at both ends. Going forward the
     * search starts after the last selected row, going back before the first; with no selection it
     * starts from row 0, so forward begins at row 1. The starting row is checked last. Example:
     * five rows with 1 and 3 selected, forward, checks 4, 0, 1, 2 and 3. If none is unread the
     * selection stays as it was.
     */
    public void nextUnreadDocument(boolean forward) {
        if(getRowCount() == 0) {
            return;
        }
        int[] selectedRows = getSelectedRows();
        if(selectedRows.length == 0) {
            selectedRows = new int[]{0};
        }
        int startIndex = forward ? selectedRows[selectedRows.length - 1] : selectedRows[0];
        int index = startIndex;
        index += forward ? 1 : -1;

        if(index < 0) {
            index = getRowCount() - 1;
        } else if(index >= getRowCount()) {
            index = 0;
        }
        do {
            AnnotatedPluginDocument doc = getDocument(index);
            if(doc.isUnread()) {
                changeSelection(index, false, false);
                break;
            }

            // The starting row is checked before this test, so a single-row table still selects
            // that row if it is unread.
            if(index == startIndex) { // we have gone around the table
                break;
            }

            index += forward ? 1 : -1;
            if(index < 0) {
                index = getRowCount() - 1;
            } else if(index >= getRowCount()) {
                index = 0;
            }
        } while(true);
    }

    final Action unreadAction = new AbstractAction("Mark Document Unread") {
        @Override
        public void actionPerformed(ActionEvent e) {
            changeReadStatus(false);
        }
    };

    final Action readAction = new AbstractAction("Mark Document Read") {
        @Override
        public void actionPerformed(ActionEvent e) {
            changeReadStatus(true);
        }
    };

    /**
     * Each clipboard action forwards to Swing's shared TransferHandler action with this table as
     * source, so DocumentTransferHandler carries out the transfer.
     */
    final Action copyAction = new AbstractAction("Copy", StandardIcons.copy.getIcons().getIcon16()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            TransferHandler.getCopyAction().actionPerformed(new ActionEvent(DocumentTable.this, 0, "copy"));
        }
    };

    /**
     * Adds one urn parameter per selected document, the first with urn= and the rest with &urn=.
     * Once the text passes 2000 characters it stops, copies nothing and asks for fewer than i + 1
     * documents, the count that crossed the limit. Example: if the 40th document pushes the length
     * over, i is 39 and the message says fewer than 40. With nothing selected the base link is
     * copied without parameters.
     */
    final Action copyLinkToDocumentAction = new AbstractAction("Copy link to Document") {
        @Override
        public void actionPerformed(ActionEvent e) {
            StringBuilder urlStringBuilder = new StringBuilder("geneious://prime/documents?");

            boolean first = true;
            List<AnnotatedPluginDocument> documents = getSelectedDocumentsWithoutFollowingAliases();
            for(int i = 0 ;i < documents.size(); i++) {
                AnnotatedPluginDocument document = documents.get(i);

                String key = first ? "urn=" : "&urn=";
                urlStringBuilder.append(key).append(document.getURN().toString());

                first = false;

                if(urlStringBuilder.length() > 2000) {
                    Dialogs.showMessageDialog("<html><b>Link not generated - too many documents.</b><br><br>" +
                            "Select less than "  + (i + 1) +  " documents to be able to generate a link.</html>",
                            "Link Not Copied", null, Dialogs.DialogIcon.INFORMATION);
                    return;
                }
            }

            String urlString = urlStringBuilder.toString();
            Utils.copyToClipboard(urlString);
            // The confirmation can be turned off with its don't-show-again key.
            Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[]{"OK"}, "Link Copied", null, Dialogs.DialogIcon.INFORMATION),
                    "<html><b>Link copied to clipboard.</b><br><br>If opened or clicked in another program, such as a web browser or chat program, Geneious Prime will automatically open with these documents selected." +
                            " Anyone who has access to the same Shared Database can use the link.</html>", "sharedDocumentLinkShare", "Don't show this again");
        }
    };

    final Action cutAction = new AbstractAction("Cut", StandardIcons.cut.getIcons().getIcon16()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            TransferHandler.getCutAction().actionPerformed(new ActionEvent(DocumentTable.this, 0, "cut"));
        }
    };

    final Action pasteAction = new AbstractAction("Paste", StandardIcons.paste.getIcons().getIcon16()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            TransferHandler.getPasteAction().actionPerformed(new ActionEvent(DocumentTable.this, 0, "paste"));
        }
    };

    /**
     * Set by setDocumentImporter; getImporter hides it while it is read-only.
     */
    WritableDatabaseService importer;

    @Override
    public void importDocuments(DocumentListSelection documents, DuplicateNamePolicy giveDocumentsUniqueNames) {
        if(getImporter() != null) {
            documents.importTo(getImporter(), giveDocumentsUniqueNames);
        }
    }

    public WritableDatabaseService getImporter() {
        return importer != null && !importer.isReadOnly() ? importer : null;
    }

    /**
     * Must run on the event thread with a non-null importer. Read-only state disables delete, cut
     * and every paste action, and the tableIsLocal client property is set to true or removed with
     * null, mirrored onto the left table when one exists. Later checkMenuActions calls set these
     * actions again from the selection.
     */
    public void setDocumentImporter(WritableDatabaseService importer) {
        Utils.assertEventDispatchThread();
        boolean readOnly = importer.isReadOnly();
        deleteAction.setEnabled(!readOnly);
        cutAction.setEnabled(!readOnly);
        pasteAction.setEnabled(!readOnly);
        pasteAliasAction.setEnabled(!readOnly);
        pasteWithoutAnnotationsAction.setEnabled(!readOnly);
        pasteReverseComplementAction.setEnabled(!readOnly);
        putClientProperty("tableIsLocal", readOnly ? null : true);
        if(fastTableSelector != null) {
            getLeftTableForStickyColumns().putClientProperty("tableIsLocal", readOnly ? null : true);
        }
        this.importer = importer;
    }

    /**
     * Schedules the table model, and with it the column model, to be recreated from the current document list.
     */
    public void recreateColumnModel() {
        startCopyFilterAndSortSoon();
    }

    public void addDocument(final AnnotatedPluginDocument document, final Map<String, Object> properties, final boolean selectIt) {
        // Runs at once on the event thread, otherwise later on it. Properties are stored before
        // the document is added. With selectIt it looks through the rows shown now, selects the
        // first equal document and replaces the selection; if it is not among them, nothing is
        // selected.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                if (properties != null) {
                    documentList.setProperties(document, properties);
                }
                documentList.addDocument(document);
                if (selectIt) {
                    final int size = getFilteredDocumentCount();
                    for (int i = 0; i < size; i++) {
                        final AnnotatedPluginDocument doc = getDocument(i);
                        if (document.equals(doc)) {
                            Logs.fine("found document at index " + i);

                            changeSelection(i, false, false);
                            break;
                        }
                    }
                }
            }
        });
    }

    public void setViewersPanel(SplittableViewersPanel viewersPanel) {
        // The mouse adapter needs the same panel for its own unsaved-changes handling.
        this.viewersPanel = viewersPanel;
        mouseAdapter.setViewersPanel(viewersPanel);
    }

    /**
     * Reapplies the saved column layout when this service's panel is shown, and schedules a
     * rebuild when the model reports a change.
     */
    public void servicePanelSelected() {
        restoreColumnPreferences();
        if(tableModel != null && tableModel.hasChanged()) {
            recreateColumnModel();
        }
    }

    /**
     * Stored for the next background rebuild; it does not schedule one.
     */
    protected void setExtraProperties(List<DocumentField> resultFields) {
        searchResultFields = resultFields;
    }

    /**
     * Appended to on the event thread only; the same listener can be added twice.
     */
    final List<ListSelectionListener> listSelectionListeners = new ArrayList<ListSelectionListener>();

    public void addListSelectionListener(ListSelectionListener listSelectionListener) {
        Utils.assertEventDispatchThread();
        listSelectionListeners.add(listSelectionListener);
    }

    /**
     * Selects the alias's target when exactly one alias is selected; any other selection does
     * nothing.
     */
    public void goToAliasSource() {
        final AnnotatedPluginDocument alias = getSelectedDocumentIfItIsAnAlias();
        if(alias != null) {
            DocumentUtilities.selectDocument(AliasDocument.followAlias(alias).getURN());
        }
    }

    /**
     * Returns null for more than one selected document, for none, and for one that is not an
     * alias.
     */
    final AnnotatedPluginDocument getSelectedDocumentIfItIsAnAlias() {
        final List<AnnotatedPluginDocument> selectedDocuments = getSelectedDocumentsWithoutFollowingAliases();
        if(selectedDocuments.size() == 1 && AliasDocument.isAlias(selectedDocuments.get(0))) {
            return selectedDocuments.get(0);
        }
        return null;
    }

    /**
     * Wires the sticky left table to behave like this one: a second sorting manager mirrored
     * through sortChanged, the same mouse adapter, key listener, header listener and action maps,
     * the same row height, and the current tableIsLocal property.
     */
    public void setFastTableSelector(FastTableSelector selector) {
        fastTableSelector = selector;
        GTable leftTable = fastTableSelector.getLeftTableForStickyColumns();
        leftTableSortingManager = new TableSortingManager(leftTable, () -> sortChanged(leftTableSortingManager, tableSortingManager), false);
        leftTable.addMouseListener(mouseAdapter);
        leftTable.addMouseMotionListener(mouseAdapter);

        leftTable.addKeyListener(keyListener);
        leftTable.setColumnSelectionAllowed(false);
        leftTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        leftTable.putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);
        leftTable.putClientProperty("tableIsLocal", getClientProperty("tableIsLocal"));
        leftTable.setRowHeight(getRowHeight());

        setupActionMaps(leftTable);
        leftTable.getTableHeader().addMouseListener(headerMouseListener);
    }

    public FastTableSelector getFastTableSelector() {
        return fastTableSelector;
    }

    /**
     * Delegates import, export, drag and identity to the outer table and writes its edit state
     * into the outer isEditing flag, so the outer modelListener also cancels edits started in the
     * left table.
     */
    public class DocumentTableLeftTable extends FastTableSelector.LeftTable implements DocumentImporter, DocumentDragSource {
        public DocumentTableLeftTable() {
            super(DocumentTable.this);
            setTransferHandler(new DocumentTransferHandler());
            setDropTarget(null);
            setUpBehaviourSharedBetweenTableAndLeftTable(this);
            JTableHeader header = getTableHeader();
            // The header background is copied from the main table's header.
            header.setBackground(FastTableSelector.getMainTable(DocumentTable.this).getTableHeader().getBackground());
        }

        public DocumentListSelection exportDocuments() {
            return DocumentTable.this.exportDocuments();
        }

        public Image getDragImage() {
            return DocumentTable.this.getDragImage();
        }

        @Override
        public void importDocuments(DocumentListSelection documents, DuplicateNamePolicy giveDocumentsUniqueNames) {
            DocumentTable.this.importDocuments(documents, giveDocumentsUniqueNames);
        }

        public String getUniqueIdentifier() {
            return DocumentTable.this.getUniqueIdentifier();
        }

        @Override
        public boolean editCellAt(int row, int column) {
            DocumentTable.this.isEditing = true;
            return super.editCellAt(row, column);
        }

        @Override
        public boolean editCellAt(int row, int column, EventObject e) {
            DocumentTable.this.isEditing = true;
            return super.editCellAt(row, column, e);
        }

        @Override
        public void editingStopped(ChangeEvent e) {
            DocumentTable.this.isEditing = false;
            super.editingStopped(e);
        }

        @Override
        public void editingCanceled(ChangeEvent e) {
            DocumentTable.this.isEditing = false;
            super.editingCanceled(e);
        }

        public DocumentTable getDocumentTable() {
            return DocumentTable.this;
        }
    }

    public FastTableSelector.LeftTable createLeftTable() {
        return new DocumentTableLeftTable();
    }

    /**
     * One column's entry in the popup; toggling flips visibility by checking whether its code is
     * among the visible columns now, ignoring the toggled argument, then schedules a rebuild so
     * the column model is recreated.
     */
    class ShowHeaderAction extends GeneiousAction.ToggleAction {
        final String code;
        private final String name;

        public ShowHeaderAction(String code, String name) {
            super(new GeneiousActionOptions(name).setInPopupMenu(true, 0.3));
            this.code = code;
            this.name = name;
        }

        @Override
        public void actionToggled(ActionEvent e, boolean toggled) {
            boolean isVisible = Field.getFieldCodes(tableModel.getVisibleColumns()).contains(code);
            tableModel.setColumnVisible(code, name, !isVisible);
            startCopyFilterAndSortSoon();
        }
    }

    /**
     * Preference keys may be at most 80 characters, so only the last 80 are kept. Example: a
     * 90-character id gives a 100-character key, and its first 20 characters, lockColumn plus the
     * id's first 10, are dropped.
     */
    private String getColumnLockedKey() {
        String key = "lockColumn" + uniqueId;
        if(key.length() > 80) {
            key = key.substring(key.length() - 80, key.length());
        }
        return key;
    }

    /**
     * The lock flag is stored first because getColumnPreferences picks the per-table node only
     * when locked. Locking then saves the current layout into that node; unlocking restores the
     * layout from the shared node. A rebuild is scheduled last.
     */
    private void setColumnLocked(boolean lock, boolean forcesave) {
        getPrefs().putBoolean(getColumnLockedKey(), lock);
        DocumentTableModel.setColumnLocked(uniqueId, lock, !forcesave);
        columnLockAction.setSelected(lock);
        if(lock) {
            saveColumnPreferences();
        } else {
            restoreColumnPreferences();
        }
        recreateColumnModel();
    }

    private boolean isColumnLocked() {
        return getPrefs().getBoolean(getColumnLockedKey(), false);
    }

    private void refreshColumnActions() {
        menuHelper.getStandardActions().setTableColumnActions(getTableColumnActions());
    }

    private final GeneiousAction.ToggleAction columnLockAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Lock Column Order", "" +
            "If selected, column order in this folder will not be synchronized with column changes in other folders").setInPopupMenu(true, 0.98)) {
        @Override
        public void actionToggled(ActionEvent e, boolean toggled) {
            // The menu toggle goes through setColumnLocked with forcesave false.
            setColumnLocked(isSelected(), false);
        }
    };

    /**
     * A null name means the dialog was cancelled. Names are matched case-insensitively, and
     * replacing first clears the existing node. Preferences.node rejects malformed paths with
     * IllegalArgumentException, which is reported before anything is written. The layout is saved
     * to the template node and the model's column state under the same name. An unlocked folder is
     * offered the new template, which loads it, locks the folder and reapplies the layout; the
     * column actions are then rebuilt so the template appears in the load menu.
     */
    private final NordedexAction saveCurrentStateAction = new NordedexAction(new GeneiousActionOptions("Save Current State...").setInPopupMenu(true, 1)) {
        public void actionDone(ActionEvent e) {
            final String name = Dialogs.showTextFieldDialog("Name of this template:", "My Template", "New Column Template", null);
            if(name == null) {
                return;
            }
            final String[] templates = getColumnTemplates();
            final Preferences templatePrefs = getTemplatePrefs();
            for (String template : templates) {
                if (template.equalsIgnoreCase(name)) {
                    if (!Dialogs.showYesNoDialog("This template already exists, do you wish to replace it?", "Template Already Exists", null, Dialogs.DialogIcon.QUESTION)) {
                        return;
                    }

                    try {
                        templatePrefs.node(name).clear();
                    } catch (BackingStoreException e1) {
                        ErrorUtilities.handleException(e1);
                        return;
                    }
                }
            }

            Preferences templatePref;
            try {
                templatePref = templatePrefs.node(name);
            } catch (IllegalArgumentException e1) {
                ErrorUtilities.handleException(e1);
                return;
            }
            saveColumnPreferences(templatePref);

            boolean wasLocked = isColumnLocked();

            tableModel.saveColumnState(name);

            boolean loadCreatedTemplate = false;
            if(!wasLocked) {
                if (Dialogs.showYesNoDialog("Do you wish to use the newly created template for this folder?\n\n" +
                        "Doing so will lock the column ordering of this folder.",
                        "Use New Template?", null, Dialogs.DialogIcon.QUESTION)) {
                    loadCreatedTemplate = true;
                }
            }

            if(loadCreatedTemplate) {
                tableModel.loadColumnState(name);
                setColumnLocked(true, true);
                restoreColumnPreferences(templatePref);
            }
            refreshColumnActions();
        }
    };

    /**
     * The per-model column toggles come first, then the lock, load and save entries.
     */
    public List<GeneiousAction> getTableColumnActions() {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.addAll(getTableColumnActionsApplicableForThisTableModel());
        actions.addAll(getTableColumnActionsApplicableInGeneral());
        return actions;
    }

    /**
     * Columns shown in the sticky left table; hideFloatingColumns removes columns whose header has
     * one of these names from the main table.
     */
    private static Set<String> getStickyColumnNames() {
        return Set.of(DocumentField.NAME_FIELD.getName(),
                DocumentField.UNREAD_FIELD.getName(),
                DocumentTableModel.ICON_FIELD.getName(),
                DocumentField.getTimeUntilDeletionName());
    }

    /**
     * Empty when no model exists yet. Builds one toggle per column, selected when the column is
     * visible, with Name always disabled so it cannot be hidden. The toggles are ordered by name
     * with StringComparison and followed by a divider.
     */
    List<GeneiousAction> getTableColumnActionsApplicableForThisTableModel() {
        List<GeneiousAction> columnActions = new ArrayList<GeneiousAction>();
        if(tableModel != null) {
            List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
            final Vector<DocumentField> fields = new Vector<DocumentField>();
            final Vector<DocumentField> props = new Vector<DocumentField>();
            final List<Field> allColumn = tableModel.getAllColumns();
            final List<Field> visibleColumns = tableModel.getVisibleColumns();
            for (Field col : allColumn) {
                DocumentField field = new DocumentField(col.getName(), col.getDescription(), col.getCode(), String.class,
                        col.isVisibleByDefault(), col.isValueEditable(), col.isValueNeverEditable(), col.getVersionIntroduced());
                GeneiousAction.ToggleAction action = new ShowHeaderAction(col.getCode(), col.getName());
                boolean visible = visibleColumns.contains(col);
                action.setSelected(visible);
                if (col.getCode().equals(DocumentField.NAME_FIELD.getCode())) {
                    action.setEnabled(false);
                }
                fields.add(field);
                if (visible)
                    props.add(field);

                actions.add(action);
            }
            List<String> columnNames = Collections.list(getColumnModel().getColumns()).stream().map(column -> column.getHeaderValue().toString()).collect(Collectors.toList());
            Comparator<DocumentField> onColumnNames = new Comparator<DocumentField>(){
                @Override
                public int compare(DocumentField d1, DocumentField d2) {
                    int index1 = columnNames.indexOf(d1.getName());
                    int index2 = columnNames.indexOf(d2.getName());
                    return Integer.compare(index1, index2);
                }
            };
            Collections.sort(props, onColumnNames);
            Collections.sort(actions, new Comparator<GeneiousAction>() {
                @Override
                public int compare(GeneiousAction action1, GeneiousAction action2) {
                    return StringComparison.compare(action1.getName(), action2.getName());
                }
            });
            columnActions.addAll(actions);
            columnActions.add(new GeneiousAction.Divider().setInPopupMenu(true, 0.97));
        }
        return columnActions;
    }

    /**
     * The lock toggle and the save entry are disabled without a model; the load submenu is rebuilt
     * on every call from the stored templates.
     */
    List<GeneiousAction> getTableColumnActionsApplicableInGeneral() {
        List<GeneiousAction> columnActions = new ArrayList<GeneiousAction>();
        columnActions.add(columnLockAction);
        columnLockAction.setEnabled(tableModel != null);
        columnActions.add(getSavedColumnStatesAction());
        saveCurrentStateAction.setEnabled(tableModel != null);
        columnActions.add(saveCurrentStateAction);
        return columnActions;
    }

    /**
     * One entry per stored template. Choosing one loads the model's column state by that name,
     * locks with forcesave, reapplies the layout from the template's node and rebuilds the column
     * actions. With no templates the delete entry is disabled and no divider is added, so
     * templates[0] is only read when at least one template exists.
     */
    private GeneiousAction.SubMenu getSavedColumnStatesAction() {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        GeneiousAction.SubMenu action = new GeneiousAction.SubMenu(new GeneiousActionOptions("Load Column State...").setInPopupMenu(false, 0.99), new ArrayList<GeneiousAction>());
        final String[] templates = getColumnTemplates();
        for (String template1 : templates) {
            final String template = template1;
            GeneiousAction choice = new GeneiousAction(template) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The action's name is the template name it was built with.
                    String name = (String) getValue(Action.NAME);

                    tableModel.loadColumnState(name);
                    setColumnLocked(true, true);
                    restoreColumnPreferences(getTemplatePrefs().node(name));
                    refreshColumnActions();
                }
            };
            choice.setEnabled(tableModel != null);
            actions.add(choice);
        }
        NordedexAction delete = new NordedexAction(new GeneiousActionOptions("Delete Column State...").setInPopupMenu(true, 0.99)) {
            public void actionDone(ActionEvent e) {
                String chosen = Dialogs.showComboBoxDialog("Choose column state to delete:", templates, templates[0], "Delete Column State", null);
                if(chosen == null) {
                    return;
                }

                try {
                    Preferences templatePrefs = getTemplatePrefs();
                    // Removing the node deletes the template's stored layout; flush writes the
                    // removal to the backing store.
                    templatePrefs.node(chosen).removeNode();
                    templatePrefs.flush();
                } catch (BackingStoreException e1) {
                    ErrorUtilities.handleException(e1);
                }

                refreshColumnActions();
            }
        };
        if(templates.length == 0) {
            delete.setEnabled(false);
        } else {
            actions.add(new GeneiousAction.Divider().setInPopupMenu(true, 0.95));
        }
        actions.add(delete);
        action.setSubMenuActions(actions);
        return action;
    }

    private final DocumentTablePreferencesPopup preferencesPopup = new DocumentTablePreferencesPopup(this);

    public void doHeaderPopup(JComponent invoker, Point offsetRelativeToInvoker) {
        int xLoc = offsetRelativeToInvoker.x;
        int yLoc = offsetRelativeToInvoker.y;
        preferencesPopup.show(invoker, xLoc, yLoc);
    }

    /**
     * Template names are the child nodes of the saved node; a backing store failure is reported
     * and gives an empty array.
     */
    private String[] getColumnTemplates() {
        try {
            return getTemplatePrefs().childrenNames();
        } catch (BackingStoreException e1) {
            ErrorUtilities.handleException(e1);
            return new String[0];
        }
    }

    private static Preferences getTemplatePrefs() {
        return getPrefs().node("saved");
    }

    private final SimpleListenerManager viewedDocumentsChangedListeners = new SimpleListenerManager();

    public void addViewedDocumentsChangedListener(SimpleListener listener) {
        viewedDocumentsChangedListeners.add(listener);
    }

    /**
     * Refreshes the default sort field without forcing a rebuild and replaces the extra result
     * fields. setDocumentList calls it at once so a new collection's values apply to the rebuild
     * it schedules.
     */
    private final SimpleListener propertyFieldsChangedListener = new SimpleListener() {
        @Override
        public void objectChanged() {
            setDefaultSortingField(documentList.getDefaultSortingField(), false);
            setExtraProperties(documentList.getSearchResultPropertyFields());
        }
    };

    /**
     * Must run on the event thread. The change listener and property listener move from the old
     * collection to the new one. With maintainSelection the selection is saved by URN before
     * clearing and reapplied after the rebuild is scheduled; URNs with no row yet stay pending
     * until the new model arrives. A null list fails the assertion when assertions are enabled and
     * otherwise becomes an empty MemoryDocumentList.
     */
    public void setDocumentList(DocumentCollection doclist, boolean maintainSelection) {
        if (getImporter() != null) {
            Logs.fine("setting document list: " + getImporter().getName());
        }

        // Once a model has been shown, URNs pending for the old list are dropped so they are not
        // selected in the new one.
        if (viewedDocuments != null)
            pendingSelectedDocuments.clear();
        Utils.assertEventDispatchThread();

        if(doclist == null) {
            assert false : "setting null document list";
            doclist = new MemoryDocumentList();
        }

        if (getDocuments() != null) {
            getDocuments().removeDocumentListener(documentListListener);
        }

        doclist.addDocumentListener(documentListListener);

        if (maintainSelection) {
            saveSelectedDocuments();
        }
        clearSelection();
        if(this.documentList != null) {
            this.documentList.removePropertyFieldsChangedListener(propertyFieldsChangedListener);
        }
        this.documentList = doclist;
        this.documentList.addPropertyFieldsChangedListener(propertyFieldsChangedListener);
        propertyFieldsChangedListener.objectChanged();

        Logs.fine("creating new text match editor");

        clearSelection();
        startCopyFilterAndSortSoon();
        Logs.fine("done setting, restoring");

        if (maintainSelection) {
            restoreSelectedDocuments();
        }
    }

    final void startCopyFilterAndSortSoon() {
        // Queued through CallSoon with no delay; the runnable it queues starts or wakes the
        // worker.
        CallSoon.add(startCopyFilterAndSort, 0, false);
    }

    /**
     * Guards the two flags below. Together they keep at most one worker thread running and make a
     * request that arrives during a pass cause one more pass.
     */
    private final Object copyFilterAndSortThreadStatusLock = new Object();
    private boolean copyAndFilterAndSortThreadRunning = false;
    private boolean needToCopyAndFilterAndSort = false;

    /**
     * Raises the request flag, resets the sorting-in-progress marker and starts a worker only if
     * none is running. Example: three requests during one pass all set the same flag; the worker
     * clears it once and makes one more pass, so the three are handled together.
     */
    private final Runnable startCopyFilterAndSort = new Runnable() {
        @Override
        public void run() {
            synchronized (copyFilterAndSortThreadStatusLock) {
                needToCopyAndFilterAndSort = true;
                tableSortingManager.setSortingInProgress(false);
                if (!copyAndFilterAndSortThreadRunning) {
                    copyAndFilterAndSortThreadRunning = true;
                    new Thread(copyFilterAndSortThread, "DocumentTableCopyFilterAndSort").start();
                }
            }
        }
    };

    /**
     * Clears the flag, runs a pass, then under the lock either loops when the flag was raised
     * again or marks itself stopped and exits. Testing the flag and clearing the running mark in
     * one locked block means a request cannot arrive between the two unseen.
     */
    private final Runnable copyFilterAndSortThread = new Runnable() {
        @Override
        public void run() {
            Utils.assertNotEventDispatchThread();
            while (true) {
                synchronized (copyFilterAndSortThreadStatusLock) {
                    needToCopyAndFilterAndSort = false;
                }
                copyAndFilterAndSort();
                synchronized (copyFilterAndSortThreadStatusLock) {
                    if (needToCopyAndFilterAndSort) {
                        continue;
                    }
                    copyAndFilterAndSortThreadRunning = false;
                    break;
                }
            }
        }
    };

    /**
     * Results of the latest background pass, written under pendingDocumentsToViewLock and read by
     * createNewModel. A newer pass overwrites an older one that has not been installed yet, so
     * only the latest is shown.
     */
    private DocumentTableModel pendingTableModel;
    private int pendingSortingColumn;
    private boolean pendingSortingColumnReverse;
    private List<AnnotatedPluginDocument> pendingDocumentsToView = null;
    private int pendingUnfilteredDocumentCount = 0;
    /**
     * Not to be confused with the DocumentCollection that this table may be displaying. This variable is only
     * representative of the size of {@link #documentList} at the time the list was most recently copied into
     * {@link #viewedDocuments}
     */
    private int unfilteredDocumentCount = 0;
    private final Object pendingDocumentsToViewLock = new Object();
    private static final String TABLE_PREFS_NAME = "table";

    public static final String UNREAD_COLUMN_NAME = "U";

    /**
     * Runs on the worker thread. It copies the collection and its property provider while holding
     * the blocking lock and then the read lock, released in reverse order, so the copy is
     * consistent. The filter is tested on the alias target, but the row keeps the original
     * document. The model is built from all documents and then given the filtered, sorted rows.
     */
    private void copyAndFilterAndSort() {
        Utils.assertNotEventDispatchThread();
        final DocumentCollection docList = documentList;
        final List<AnnotatedPluginDocument> docs;
        final DocumentPropertyProvider propertyProvider;
        if(docList != null) {
            docList.getReadBlockingLock().lock();
            docList.getReadWriteLock().readLock().lock();
            try {
                docs = new ArrayList<AnnotatedPluginDocument>(docList);
                propertyProvider = docList.getPropertyProviderCopy();
            } finally {
                docList.getReadWriteLock().readLock().unlock();
                docList.getReadBlockingLock().unlock();
            }
        } else {
            docs = Collections.emptyList();
            propertyProvider = new DocumentPropertyProvider();
        }

        tableSortingManager.setSortingInProgress(true);
        final List<AnnotatedPluginDocument> docsToView = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument doc : docs) {
            AnnotatedPluginDocument alias = AliasDocument.followAlias(doc);
            if (matchesFilter(alias)) {
                docsToView.add(doc);
            }
        }

        final DocumentTableModel model = new DocumentTableModel(docs, searchResultFields, defaultSortingField, propertyProvider,
                isColumnLocked(), uniqueId, partiallyWritableService, editable, isDeletedItemsFolder);
        // The sort column is looked up by stored name; failing that, Name ascending is used;
        // failing that, column 0. Example: a stored Created column that the new model lacks gives
        // Name, with reverse reset to false.
        String sortingColumnName = ViewStateStore.getSortColumn(getColumnPreferences(), TABLE_PREFS_NAME);
        boolean sortingColumnReverse = ViewStateStore.isSortReversed(getColumnPreferences(), TABLE_PREFS_NAME);
        int sortingColumn = model.getColumnIndex(sortingColumnName);
        if(sortingColumn < 0) {
            sortingColumn = model.getColumnIndex("Name");
            sortingColumnReverse = false;
        }
        if(sortingColumn < 0) {
            sortingColumn = 0;
        }
        // Lists of fewer than two rows are not sorted. Each document's sort value and name are
        // computed once, from its alias target, and keyed by the row document, so the comparator
        // only does lookups.
        if (docsToView.size() > 1) {
            final Comparator columnComparator = model.getColumnComparator(sortingColumn);
            final boolean reverse = sortingColumnReverse;
            final Map<AnnotatedPluginDocument, Object> columnValues = new HashMap<AnnotatedPluginDocument, Object>();
            final Map<AnnotatedPluginDocument, String> names = new HashMap<AnnotatedPluginDocument, String>();
            for(AnnotatedPluginDocument doc : docsToView) {
                AnnotatedPluginDocument docToSort = AliasDocument.followAlias(doc);
                columnValues.put(doc, model.getColumnValue(docToSort, doc, sortingColumn));
                names.put(doc, docToSort.getName());
            }
            // Orders by column value, then by name with StringComparison, then by URN text.
            // Reverse negates the whole result, tie-breaks included. Example: two equal values
            // with names b and a sort a, b ascending and b, a reversed.
            Comparator comparator = new Comparator() {
                public int compareDocumentsBySortKey(AnnotatedPluginDocument doc1, AnnotatedPluginDocument doc2) {
                    Object value1 = columnValues.get(doc1);
                    Object value2 = columnValues.get(doc2);
                    int comparison = columnComparator.compare(value1, value2);
                    if(comparison == 0) { // maintain consistency of sort by using doc name for tie-breaker
                        comparison = StringComparison.compare(names.get(doc1), names.get(doc2));
                        if(comparison == 0) {
                            // Fall back to sort by URN to maintain consistency of sort
                            comparison = doc1.getURN().toString().compareTo(doc2.getURN().toString());
                        }
                    }
                    return comparison * (reverse ? -1 : 1);
                }

                @Override
                public int compare(Object doc1, Object doc2) {
                    return compareDocumentsBySortKey((AnnotatedPluginDocument)doc1, (AnnotatedPluginDocument)doc2);
                }
            };
            // Collections.sort can throw IllegalArgumentException for an inconsistent comparator,
            // and the column comparator can throw ClassCastException; both are rethrown with the
            // column name, index and comparator class.
            try {
                Collections.sort(docsToView, comparator);
            } catch(IllegalArgumentException|ClassCastException e) {
                throw new RuntimeException("Sort failure when sorting column " + sortingColumnName + " index=" + sortingColumn +
                                                         " comparator=" + columnComparator.getClass(), e);
            }
        }
        model.setDocuments(docsToView);

        tableSortingManager.setSortingInProgress(false);

        // Every pending value is written in one locked block before createNewModel is posted, so
        // the event thread never sees a mix of two passes.
        synchronized (pendingDocumentsToViewLock) {
            pendingUnfilteredDocumentCount = docs.size();
            pendingDocumentsToView = docsToView;
            pendingTableModel = model;
            pendingSortingColumn = sortingColumn;
            pendingSortingColumnReverse = sortingColumnReverse;
            recreateModelSoon();
        }
    }

    /**
     * Matches when any extended displayable field value, turned to lowercase text, contains the
     * filter; null values are skipped. Example: filter abc matches the name xABCy. The empty
     * filter matches every document.
     */
    private boolean matchesFilter(AnnotatedPluginDocument mightMatch) {
        if(currentFilter.isEmpty()) {
            return true;
        }
        for(final DocumentField f : mightMatch.getExtendedDisplayableFields()) {
            Object value = mightMatch.getFieldValue(f);
            if(value != null && value.toString().toLowerCase().contains(currentFilter)) {
                return true;
            }
        }
        return false;
    }

    private void recreateModelSoon() {
        // The new model is installed later on the event thread, where createNewModel asserts it
        // runs.
        Utils.invokeLater(new Runnable() {
            @Override
            public void run() {
                Logs.fine("create new model now");
                createNewModel();
            }
        });
    }

    public void changeReadStatus(boolean read) {
        // Works on the selected rows themselves, without following aliases.
        setDocumentsAsRead(read, getSelectedDocumentsWithoutFollowingAliases());
    }

    /**
     * Runs on a new thread with a progress window whose cancel button reads Stop. Each document's
     * unread flag is set to the opposite of read, and progress after document i is i divided by
     * the count, so four documents report 0, 0.25, 0.5 and 0.75. A true result from setProgress
     * stops the loop and leaves later documents unchanged. An empty list does nothing.
     */
    private void setDocumentsAsRead(final boolean read, final List<AnnotatedPluginDocument> docs) {
        if(docs.isEmpty()) {
            return;
        }

        final String taskName = "Marking documents as " + (read ? "read" : "unread");
        Runnable task = new Runnable() {
            @Override
            public void run() {
                ProgressFrame pf = new ProgressFrame(taskName, taskName, GuiUtilities.getMainFrame());
                pf.setCancelButtonLabel("Stop");
                for (int i = 0; i < docs.size(); i++) {
                    docs.get(i).setUnread(!read);
                    if (pf.setProgress((double) i / docs.size())) {
                        break;
                    }
                }
                pf.setComplete();
            }
        };
        new Thread(task, taskName).start();
    }

    /**
     * Works on alias targets. The dialog starts from the first document's colour; a null answer
     * changes nothing, and the CLEAR value becomes null, which removes the colour. Updates run on
     * a new thread with a stoppable progress window, as in setDocumentsAsRead.
     */
    public void changeColorOfDocuments() {
        final List<AnnotatedPluginDocument> docs = getSelectedDocuments();

        if(docs.isEmpty()) {
            return;
        }

        Color newColor = GuiUtilities.getUserSelectedColor(((AnnotatedDocumentImplementation) docs.get(0)).getColor(), null, "Choose Color", true);
        final Color colorToSet = newColor == GuiUtilities.CLEAR ? null : newColor;
        if(newColor != null) {
            final String name = "Setting document color";
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    ProgressFrame pf = new ProgressFrame(name, name, GuiUtilities.getMainFrame());
                    pf.setCancelButtonLabel("Stop");
                    for (int i = 0; i < docs.size(); i++) {
                        ((AnnotatedDocumentImplementation) docs.get(i)).setColor(colorToSet);
                        if (pf.setProgress((double) i / docs.size())) {
                            break;
                        }
                    }
                    pf.setComplete();
                }
            };
            new Thread(task, name).start();
        }
    }

    public void restoreColumnPreferences() {
        // Reads from the node getColumnPreferences picks now, so the lock and default sort field
        // decide which layout is applied.
        restoreColumnPreferences(getColumnPreferences());
    }

    private void restoreColumnPreferences(Preferences prefs) {
        ViewStateStore.loadTableLayout(prefs, TABLE_PREFS_NAME, this, null, "Description");
    }

    protected void saveColumnPreferences() {
        saveColumnPreferences(getColumnPreferences());
    }

    private void saveColumnPreferences(Preferences prefs) {
        ViewStateStore.saveTableLayout(prefs, TABLE_PREFS_NAME, this, null, "Description");
    }

    /**
     * Returns the package node. On every call it passes ViewStateStore.saveColumnPositions a
     * default column order starting with the Unread column and Icon, and a second list of two
     * field names. The static window-geometry fields also read through this method.
     */
    private static Preferences getPrefs() {
        Preferences prefs = Preferences.userNodeForPackage(DocumentTable.class);
        ViewStateStore.saveColumnPositions(prefs, TABLE_PREFS_NAME,
                new String[]{UNREAD_COLUMN_NAME, "Icon",
                         DocumentField.NAME_FIELD.getName(),
                         "Relevance",
                         DocumentField.DESCRIPTION_FIELD.getName(),
                         DocumentField.MODIFIED_DATE_FIELD.getName(),
                         DocumentField.CREATED_FIELD.getName(),
                         DocumentField.DATABASE_LOCATION_FIELD.getName(),
                         DocumentField.ORGANISM_FIELD.getName(),
                         DocumentField.BIN.getName(),
                         DocumentField.HIGH_QUALITY_PERCENT.getName(),
                         DocumentField.MEDIMUM_QUALITY_PERCENT.getName(),
                         DocumentField.LOW_QUALITY_PERCENT.getName(),
                         DocumentField.SEQUENCE_LENGTH.getName(),
                         DocumentField.POST_TRIM_LENGTH.getName(),
                         DocumentField.SEQUENCE_COUNT.getName(),
                         DocumentField.ALIGNMENT_SIMILARITY.getName(),
                         DocumentField.ALIGNMENT_PERCENTAGE_IDENTICAL.getName(),
                         DocumentField.ACCESSION_FIELD.getName(),
                         "GID",
                         "First Author",
                         "Last Author",
                },
                new String[]{DocumentField.FIRST_SEQUENCE_RESIDUES.getName(), AdditionalDocumentFields.HIDDEN_COLUMN_FIELD.getName()}
        );
        return prefs;
    }

    public static void updatePositionOfModifiedColumnForUpgrading() {
        // Inserts Modified and Created after Description in the stored layout.
        ViewStateStore.insertColumnsAfter(getPrefs(), TABLE_PREFS_NAME, "Description", "Modified", "Created");
    }

    public void saveSelectedDocuments() {
        // Saves the rows' own documents, not alias targets, so restoring matches the same rows by
        // URN.
        savedDocuments = getSelectedDocumentsWithoutFollowingAliases();
    }

    /**
     * Reapplies with scrolling, without marking documents unread and without clearing pending
     * URNs. The flag stops the viewers panel from prompting about unsaved changes.
     */
    public void restoreSelectedDocuments() {
        restoringSelectedDocuments = true;
        setSelectedDocuments(savedDocuments, true, false, false);
        restoringSelectedDocuments = false;    
    }

    public DocumentField getDefaultSortingField() {
        return defaultSortingField;
    }

    /**
     * The field is always updated; only force schedules a rebuild, posted to the event thread.
     */
    public void setDefaultSortingField(final DocumentField defaultSortingField, boolean force) {
        this.defaultSortingField = defaultSortingField;
        if (force) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                @Override
                public void run() {
                    startCopyFilterAndSortSoon();
                }
            });
        }
    }

    /**
     * Runs on the event thread and is synchronized on the table. It installs the latest background
     * result, keeping the selection by URN and the column layout across the swap.
     */
    private synchronized void createNewModel() {
        Utils.assertEventDispatchThread();

        // The column listener is detached so replacing the columns does not schedule preference
        // saves into the new layout.
        if (columnListener != null) {
            getColumnModel().removeColumnModelListener(columnListener);
        }

        // save any pending column preferences before the model is replaced
        if (CallSoon.cancel(savePreferencesListener)) {
            savePreferencesListener.run();
        }

        // Saved by URN before the old rows go away; restored after the new model and selection
        // model are in place.
        saveSelectedDocuments();

        getModel().removeTableModelListener(modelListener);
        if (mySelectionModel != null) {
            mySelectionModel.removeListSelectionListener(listSelectionListener);
        }

        // A fresh selection model is used each time; the old one is emptied below while still
        // installed, with its listener already detached.
        mySelectionModel = new DefaultListSelectionModel();
        clearSelectionAndLeadAnchorCopy();

        // Copies the pending result and sets the sort indicator on both sorting managers under the
        // same lock the worker publishes with.
        synchronized (pendingDocumentsToViewLock) {
            unfilteredDocumentCount = pendingUnfilteredDocumentCount;
            viewedDocuments = new ArrayList<AnnotatedPluginDocument>(pendingDocumentsToView);
            tableModel = pendingTableModel;
            tableSortingManager.setSortColumn(pendingSortingColumn);
            tableSortingManager.setReverseSort(pendingSortingColumnReverse);
            if (leftTableSortingManager != null) {
                leftTableSortingManager.setSortColumn(pendingSortingColumn);
                leftTableSortingManager.setReverseSort(pendingSortingColumnReverse);
            }
            tableHeader.repaint();
        }

        Logs.fine("creating a new model, for " + viewedDocuments.size() + " documents on table " + uniqueId);
        // Edits to a column value refresh the preview panel.
        tableModel.addColumnValueChangedListener(() -> documentTablePanel.populatePreviewPanel());

        // The visible rectangle is taken before setModel, whose column rebuild can move the
        // horizontal scroll.
        Rectangle rect = getVisibleRect();
        setModel(tableModel);
        createDefaultColumnsFromModel();

        tableModel.setDefaultColumnState(getTableHeader());
        // Editors are created before restoreColumnPreferences reorders columns, while each
        // column's position still equals its model index.
        createAnnotationCellEditors(Collections.list(getColumnModel().getColumns()));

        restoreColumnPreferences();

        mySelectionModel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setSelectionModel(mySelectionModel);

        mySelectionModel.addListSelectionListener(listSelectionListener);

        getModel().addTableModelListener(modelListener);

        // Reapplies the saved selection, then selects any pending URNs that now have rows.
        restoreSelectedDocuments();
        if (pendingSelectedDocuments != null && !pendingSelectedDocuments.isEmpty()) {
            tryToSelectPendingDocumentsNow.run(); // will select any that we can now get
        }

        // Any column change, including width and column selection, schedules a delayed save of the
        // layout.
        columnListener = new TableColumnModelListener() {
            @Override
            public void columnAdded(final TableColumnModelEvent tableColumnModelEvent) {
                savePreferencesSoon();
            }

            @Override
            public void columnRemoved(final TableColumnModelEvent tableColumnModelEvent) {
                savePreferencesSoon();
            }

            @Override
            public void columnMoved(final TableColumnModelEvent tableColumnModelEvent) {
                savePreferencesSoon();
            }

            @Override
            public void columnMarginChanged(final ChangeEvent changeEvent) {
                savePreferencesSoon();
            }

            @Override
            public void columnSelectionChanged(final ListSelectionEvent listSelectionEvent) {
                savePreferencesSoon();
            }
        };

        // keep the horizontal scroll position from before the model was replaced
        Rectangle rect1 = getVisibleRect();
        rect1.x = rect.x;
        scrollRectToVisible(rect1);

        validate();
        repaint();

        // Attached only after the layout has been restored, so the restore itself does not trigger
        // saves.
        getColumnModel().addColumnModelListener(columnListener);

        Logs.fine("done creating model");

        refreshColumnActions();
        mainFrameHelper.documentTabelModelChanged();

        viewedDocumentsChangedListeners.fire();

        menuHelper.getStandardActions().updateSelectionActions(getFilteredDocuments(), getSelectedDocumentsWithoutFollowingAliases());
        preferencesPopup.refresh();
        // Rebuilds the left table with Name as its column list and sticky settings for Unread,
        // Icon and time until deletion at widths 24, 36 and 200 and orders 0, 1 and 2. It then
        // gives those columns editors and removes the sticky columns from the main table.
        if (fastTableSelector != null) {
            Map<String, FastTableSelector.StickyColumnSettings> map = new HashMap<String, FastTableSelector.StickyColumnSettings>();
            map.put(UNREAD_COLUMN_NAME, new FastTableSelector.StickyColumnSettings(24, null, 0));
            map.put(DocumentTableModel.ICON_FIELD.getName(), new FastTableSelector.StickyColumnSettings(36, DocumentTableModel.getIconColumnHeaderRenderer(getLeftTableForStickyColumns().getTableHeader()), 1));
            map.put(DocumentField.getTimeUntilDeletionName(), new FastTableSelector.StickyColumnSettings(200, null, 2));

            fastTableSelector.createLeftTableModel(new ArrayList<String>(Arrays.asList(new String[]{DocumentField.NAME_FIELD.getName()})), map, 0);
            createAnnotationCellEditors(fastTableSelector.getOriginalColumns());
            hideFloatingColumns();
        }
    }

    public void hideFloatingColumns() {
        final TableColumnModel columnModel = getColumnModel();
        final List<TableColumn> toRemove = new ArrayList<TableColumn>();
        final Set<String> floatingColumnNames = getStickyColumnNames();
        for(int i = 0; i < columnModel.getColumnCount(); i++) {
            final TableColumn column = columnModel.getColumn(i);
            if(floatingColumnNames.contains((String)column.getHeaderValue())) {
                toRemove.add(column);
            }
        }
        for(TableColumn column : toRemove) {
            columnModel.removeColumn(column);
        }
    }

    @Override
    public void repaint() {
        super.repaint();

        if(fastTableSelector != null) {
            getLeftTableForStickyColumns().repaint();
        }
    }

    /**
     * Clears rows and columns and sets anchor and lead to -1 on both selection models while
     * valueIsAdjusting is true, so listeners that ignore adjusting events act only once.
     */
    private void clearSelectionAndLeadAnchorCopy() {
        selectionModel.setValueIsAdjusting(true);
        columnModel.getSelectionModel().setValueIsAdjusting(true);
        clearSelection();
        selectionModel.setAnchorSelectionIndex(-1);
        selectionModel.setLeadSelectionIndex(-1);
        columnModel.getSelectionModel().setAnchorSelectionIndex(-1);
        columnModel.getSelectionModel().setLeadSelectionIndex(-1);
        selectionModel.setValueIsAdjusting(false);
        columnModel.getSelectionModel().setValueIsAdjusting(false);
    }

    /**
     * Three cases: a locked table uses a node named after uniqueId; an unlocked table with a
     * default sort field uses one node per field code, seeded once with that field's sort state
     * and marked with an exists flag; otherwise the package node itself.
     */
    private Preferences getColumnPreferences() {
        Preferences prefs = getPrefs();
        DocumentField sortingField = defaultSortingField;
        if(isColumnLocked()) {
            prefs = prefs.node(uniqueId);
        } else if(sortingField != null) {
            prefs = prefs.node("defaultSorting-" + sortingField.getCode());
            String existsKey = "exists";
            if(!prefs.getBoolean(existsKey, false)) {
                prefs.putBoolean(existsKey, true);
                ViewStateStore.setSortState(prefs, TABLE_PREFS_NAME, sortingField.getName(), sortingField.getReverseSort());
            }
        }
        return prefs;
    }

    /**
     * Always reports that no column is selected, since selection works on whole rows.
     */
    public int getSelectedColumn() {
        return -1;
    }

    /**
     * Any model change cancels an edit in progress. When URNs are pending, the rows of an insert
     * are checked, and a match queues a selection attempt.
     */
    private final TableModelListener modelListener = new TableModelListener() {
        @Override
        public void tableChanged(final TableModelEvent tableModelEvent) {
            if(isEditing) {
                editingCanceled(null);
            }

            if (pendingSelectedDocuments.isEmpty())
                return;
            boolean notify = false;
            // The INSERT case has no break, so it continues into default, which queues the attempt
            // when a match was found; other event types only reach default with notify false.
            switch (tableModelEvent.getType()) {
                case TableModelEvent.INSERT:
                    for (int i = tableModelEvent.getFirstRow(); i <= tableModelEvent.getLastRow(); i++) {
                        final AnnotatedPluginDocument doc = getDocument(i);
                        if (pendingSelectedDocuments.contains(doc.getURN().toString())) {
                            notify = true;
                            break;
                        }
                    }
                default:
                    if (notify) {
                        CallSoon.add(tryToSelectPendingDocumentsNow);
                    }
                    break;
            }
        }
    };

    /**
     * Scans every row; each pending URN found is removed and its row added to the selection, and
     * only the last one found scrolls. URNs still without a row stay pending.
     */
    private final Runnable tryToSelectPendingDocumentsNow = new Runnable() {
        @Override
        public void run() {
            if (pendingSelectedDocuments == null || pendingSelectedDocuments.isEmpty()) {
                return;
            }
            Utils.assertEventDispatchThread();
            for (int i = 0; i < getRowCount(); i++) {
                AnnotatedPluginDocument doc = getDocument(i);
                String urn = doc.getURN().toString();
                if (pendingSelectedDocuments.contains(urn)) {
                    pendingSelectedDocuments.remove(urn);
                    addSelectionInterval(i, pendingSelectedDocuments.isEmpty());
                }
            }
        }
    };

    /**
     * @return the value of the cell under the mouse, or null if the mouse isn't over a cell
     */
    private Object getValueForEvent(MouseEvent mouseEvent) {
        int row = rowAtPoint(mouseEvent.getPoint());
        int column = columnAtPoint(mouseEvent.getPoint());
        if (row < 0 || column < 0) {
            return null;
        }
        return getValueAt(row, column);
    }

    /**
     * The renderer's tooltip comes first; otherwise a ToolTipCellValue in the cell supplies one.
     */
    @Override
    public String getToolTipText(final MouseEvent mouseEvent) {
        // Falls back to the tooltip of the cell's value
        String tip = super.getToolTipText(mouseEvent);
        if (tip != null) {
            return tip;
        }
        final Object value = getValueForEvent(mouseEvent);
        if(value instanceof ToolTipCellValue) {
            return ((ToolTipCellValue)value).getToolTip();
        }
        return null;
    }

    /**
     * The position in the list is used as the model column index; this holds for the main table
     * because createNewModel calls it before the saved layout reorders columns.
     */
    private void createAnnotationCellEditors(List<TableColumn> columns) {
        int c = 0;
        for (TableColumn tableColumn : columns) {
            if (tableModel.isEditableColumn(c)) {
                createAnnotationCellEditorForColumn(tableColumn, c);
            }
            c++;
        }
    }

    /**
     * Enumerated fields get a combo box whatever their class; then String, Integer, Double,
     * Boolean and Date each get their own editor, and the summarykey document column gets
     * SummaryCellEditor. Any other column gets a null editor, so JTable falls back to its default
     * editor for the column class.
     */
    private void createAnnotationCellEditorForColumn(TableColumn column, int viewColumnIndex) {
        Class clazz = tableModel.getColumnClass(viewColumnIndex);
        DefaultCellEditor cellEditor = null;

        Field field = tableModel.getColumnFieldAt(viewColumnIndex);
        if(field.isEnumeratedType()) {
            ArrayList<Object> items = new ArrayList<Object>();
            // A leading null gives the combo box a blank choice.
            items.add(null);
            items.addAll(Arrays.asList(field.getValueSet()));
            GComboBox cb = new GComboBox(items.toArray());
            cellEditor = new GeneiousComboCellEditor(cb);

        } else if (clazz == String.class) {
            if (DocumentField.NAME_FIELD.getCode().equals(field.getCode())) {
                cellEditor = new GeneiousTextCellEditor(new GTextField(), true);
            } else {
                cellEditor = new GeneiousTextCellEditor(new GTextField() );
            }
        } else if (clazz == Integer.class) {
            GTextField tf = new GTextField();
            tf.setDocument(NumberDocuments.createIntegerDocument());
            // A lone minus sign becomes an empty string and other non-empty text is parsed.
            // Example: 42 gives the Integer 42, and an empty field stays an empty string.
            cellEditor = new GeneiousTextCellEditor(tf) {
                @Override
                public Object getCellEditorValue() {
                    Object text = super.getCellEditorValue();
                    if (text.equals("-")) {
                        return "";
                    }
                    if (!text.equals("")) {
                        return Integer.parseInt("" + text);
                    }
                    return text;
                }
            };
        } else if (clazz == Double.class) {
            GTextField tf = new GTextField();
            tf.setDocument(NumberDocuments.createDecimalDocument());
            // Partial numbers made of just a minus, a point or both become an empty string; other
            // text is parsed, so 3.5 gives the Double 3.5.
            cellEditor = new GeneiousTextCellEditor(tf) {
                @Override
                public Object getCellEditorValue() {
                    Object text = super.getCellEditorValue();
                    if (text.equals("-") || text.equals(".") || text.equals("-.")) {
                        return "";
                    }
                    if (!text.equals("")) {
                        return Double.parseDouble("" + text);
                    }
                    return text;
                }
            };
        } else if (clazz == Boolean.class) {
            GComboBox cb = new GComboBox(new Boolean[]{null, true, false});
            // The chosen value is parsed through its text, so true gives Boolean.TRUE; the blank
            // choice stays null.
            cellEditor = new GeneiousComboCellEditor(cb) {
                public Object getCellEditorValue() {
                    final Object value = super.getCellEditorValue();
                    if(value != null) {
                        return Boolean.parseBoolean("" + value);
                    } else {
                        return null;
                    }
                };
            };
        } else if (clazz == Date.class) {
            cellEditor = new DateCellEditor();
        } else if (clazz == AnnotatedPluginDocument.class && field.getCode().equals("summarykey")) {
            cellEditor = new SummaryCellEditor(new GTextField());
        }

        // Mouse clicks never start an edit, overriding the 0 set in the text editor's constructor;
        // editing starts from the edit key or an explicit editCellAt.
        if (cellEditor != null) {
            cellEditor.setClickCountToStart(Integer.MAX_VALUE);
        }

        column.setCellEditor(cellEditor);
    }

    /**
     * Saves to the node getColumnPreferences picks when it runs, not when it was queued.
     */
    private final Runnable savePreferencesListener = new Runnable() {
        @Override
        public void run() {
            saveColumnPreferences();
        }
    };

    /**
     * Queued through CallSoon with a delay of 500. createNewModel cancels a queued save and runs
     * it at once before replacing the model.
     */
    protected void savePreferencesSoon() {
        CallSoon.add(savePreferencesListener, 500, true);
    }

    /**
     * Only a LiveDocumentList can be interrupted; other collections are left alone.
     */
    public void interruptLiveDocumentList() {
        if(documentList instanceof LiveDocumentList) {
            ((LiveDocumentList) documentList).interrupt();
        }
    }

    /**
     * Exports the whole collection, the selected rows without following aliases, this table's id
     * and the enclosing scroll pane, which is null when there is none.
     */
    public DocumentListSelection exportDocuments() {
        return new DocumentListSelection(getDocuments(), getSelectedDocumentsWithoutFollowingAliases(), uniqueId,getScrollPane(this));
    }

    /**
     * One selected row gives the alias target's 24-pixel icon and no text; any other count gives
     * the count as text with no icon.
     */
    public Image getDragImage() {
        String text = null;
        Icon icon = null;
        if (getSelectedRowCount() == 1) {
            icon = getSelectedDocuments().get(0).getIcons().getIcon24();
        } else {
            text = StringUtilities.commaFormat(getSelectedRowCount()) + " documents";
        }
        return DocumentTransferHandler.getDragImage(text, icon, getFont());
    }

    /**
     * Walks up the parent chain until a JScrollPane is found, checking the component itself first;
     * returns null at the top.
     */
    private static JScrollPane getScrollPane(Component table) {
        if(table instanceof JScrollPane) {
            return (JScrollPane)table;
        } else if(table.getParent() == null) {
            return null;
        } else {
            return getScrollPane(table.getParent());
        }
    }

    public String getUniqueIdentifier() {
        return uniqueId;
    }

    /**
     * Converts the documents to URNs, skipping entries that are not AnnotatedPluginDocument. With
     * markAsUnreadIfNotSelected, documents whose URN is still pending, meaning no current row
     * matched, are marked unread. If the viewers panel refused the change, every pending URN is
     * dropped.
     */
    public void setSelectedDocuments(List<AnnotatedPluginDocument> selectedDocuments, boolean scrollToSelection, boolean markAsUnreadIfNotSelected, boolean clearSelection) {
        List<URN> urns = new ArrayList<URN>();
        for (Object selectedDocument : selectedDocuments) {
            if (selectedDocument instanceof AnnotatedPluginDocument) {
                AnnotatedPluginDocument apd = (AnnotatedPluginDocument) selectedDocument;
                urns.add(apd.getURN());
            }
        }
        boolean selected = setSelectedDocumentsByUrn(urns, scrollToSelection, clearSelection);

        if(markAsUnreadIfNotSelected && !selectedDocuments.isEmpty()) {
            List<AnnotatedPluginDocument> unreadDocs = new ArrayList<AnnotatedPluginDocument>();
            for(AnnotatedPluginDocument doc : selectedDocuments) {
                if(pendingSelectedDocuments.contains(doc.getURN().toString())) {
                    unreadDocs.add(doc);
                }
            }
            setDocumentsAsRead(false, unreadDocs);
        }

        if (!selected) {
            pendingSelectedDocuments.clear();
        }
    }

    /**
     * URNs asked for that have no row yet. setSelectedDocumentsByUrn fills and drains it,
     * tryToSelectPendingDocumentsNow drains it, and it is emptied on a list change or a refused
     * selection.
     */
    private final Set<String> pendingSelectedDocuments = Collections.synchronizedSet(new HashSet<String>());

    public boolean hasPendingSelectedDocuments() {
        return pendingSelectedDocuments != null && !pendingSelectedDocuments.isEmpty();
    }

    /**
     * Returns true when the selection already matches, or after selecting; false only when the
     * viewers panel refused to clear. All requested URNs go into the pending set first and leave
     * it as rows are found. Example: asking for A, B and C with only A and C shown selects both
     * without scrolling, because B stays pending; when B's row arrives, its selection is queued
     * and that one scrolls.
     */
    public boolean setSelectedDocumentsByUrn(List<URN> selectedDocuments, boolean scrollToSelection, boolean clearSelection) {
        Utils.assertEventDispatchThread();

        if (clearSelection) {
            pendingSelectedDocuments.clear();
        }
        List<AnnotatedPluginDocument> currentlySelectedDocs = getSelectedDocumentsWithoutFollowingAliases();
        List<String> currentlySelectedUrns = new ArrayList<String>();
        for (AnnotatedPluginDocument doc : currentlySelectedDocs) {
            currentlySelectedUrns.add(doc.getURN().toString());
        }
        Collections.sort(currentlySelectedUrns);

        List<String> urnsNotSelectedInLeftTable = new ArrayList<String>();
        List<String> sortedUrns = new ArrayList<String>();
        for (URN docToSelect : selectedDocuments) {
            urnsNotSelectedInLeftTable.add(docToSelect.toString());
            sortedUrns.add(docToSelect.toString());
        }
        Collections.sort(sortedUrns);

        // The sorted URN lists are compared before anything changes, so order does not matter but
        // repeated URNs do.
        if (sortedUrns.equals(currentlySelectedUrns)) {
            return true;
        }

        Set<String> urnsOfDocsToSelect = new HashSet<String>(urnsNotSelectedInLeftTable);
        pendingSelectedDocuments.addAll(urnsNotSelectedInLeftTable);

        // When unsaved changes were cleared, the viewers panel is given the new selection directly
        // once the rows are selected.
        boolean potentiallyUnsavedChanges = false;
        if(!restoringSelectedDocuments) {
            if(viewersPanel.hasUnsavedChanges()) {
                if(!viewersPanel.clear(NoLongerViewedReason.DOCUMENT_GENERATED)) {
                    return false;
                }

                potentiallyUnsavedChanges = true;
            }
        }

        int numberOfVisibleRows = getFilteredDocumentCount();

        if (clearSelection) {
            selectionModel.clearSelection();
        }

        Set<String> alreadySelectedUrns = new HashSet<String>();

        for (int viewRow = 0; viewRow < numberOfVisibleRows; viewRow++) {
            AnnotatedPluginDocument doc = getDocument(viewRow);
            boolean urnIsRequested = false;
            String docUrn = doc.getURN().toString();

            // The same URN appearing on several rows is selected only once, on its first row.
            if (!alreadySelectedUrns.contains(docUrn)) // This is so we don't select duplicates
                if (urnsOfDocsToSelect.contains(docUrn)) {
                    alreadySelectedUrns.add(docUrn);
                    urnIsRequested = true;
                    pendingSelectedDocuments.remove(docUrn);
                }

            if (urnIsRequested) {
                addSelectionInterval(viewRow, pendingSelectedDocuments.size() == 0 && scrollToSelection);

                // only edit the name if only one doc is being selected
                if (selectedDocuments.size() == 1 && UserEditablePreferences.getUserEditablePreferences().getBoolean("Experimental.editNameWhenDocumentSelected", false)) {
                    // if the name column is not visible, this must return -1
                    int nameColumn = convertColumnIndexToView(tableModel.getColumnIndex(DocumentField.NAME_FIELD.getName()));
                    if (nameColumn >= 0) {
                        editCellAt(viewRow, nameColumn);
                    }
                }
            }
        }
        if (potentiallyUnsavedChanges) {
            viewersPanel.setDocuments(getSelectedDocumentsWithoutFollowingAliases(), null);
        }

        return true;
    }

    /**
     * Toggle mode is used only for unselected rows, so the row is added without removing others; a
     * selected row is left alone. Scrolling targets the row's first cell.
     */
    private void addSelectionInterval(int viewRow, boolean scrollToSelection) {
        if (!isRowSelected(viewRow)) {
            changeSelection(viewRow, true, false);
        }
        if (scrollToSelection) {
            scrollRectToVisible(getCellRect(viewRow, 0, true));
        }
    }

    /**
     * Skips changes that would do nothing, asks the viewers panel to clear unsaved changes unless
     * restoring, then applies the change. Extend moves only the lead index, row -1 clears, and
     * anything else calls JTable's changeSelection on column 0 with toggle and no extend.
     */
    public void changeSelection(final int row, final boolean toggle, final boolean extend) {
        if (!changeSelectionCheck(row, toggle, extend)) {
            return;
        }
        if(!restoringSelectedDocuments) {
            if(viewersPanel.hasUnsavedChanges()) {
                if(!viewersPanel.clear()) {
                    return;
                }
            }
        }

        if (extend) {
            selectionModel.setLeadSelectionIndex(row);
        } else if (row == -1) {
            clearSelection();
        } else {
            changeSelection(row, 0, toggle, false);
        }
    }

    /**
     * Toggle always goes ahead; extend only when the row is not already the lead; a plain select
     * is skipped only when that row is the sole selected row. Example: with only row 4 selected,
     * clicking 4 returns false; with 4 and 5 selected it goes ahead and leaves just 4.
     */
    private boolean changeSelectionCheck(final int row, final boolean toggle, final boolean extend) {
        if (toggle) {
            return true;
        }
        if (extend) {
            return row != selectionModel.getLeadSelectionIndex();
        }
        return getSelectedRowCount() != 1 || row != this.getSelectedRows()[0];
    }

    /**
     * Follows aliases and drops repeats, so two aliases of one document give a single entry.
     */
    public List<AnnotatedPluginDocument> getSelectedDocuments() {
        List<AnnotatedPluginDocument> aliasedDocs = getSelectedDocumentsWithoutFollowingAliases();
        List<AnnotatedPluginDocument> selectedDocs = AliasDocument.followAliases(aliasedDocs, false);
        return removeDuplicates(selectedDocs);
    }

    /**
     * LinkedHashSet keeps the first occurrence in order: A, B, A gives A, B.
     */
    private static <T> List<T> removeDuplicates(List<T> list) {
        List<T> newList = new ArrayList<T>();
        Set<T> uniqueSet = new LinkedHashSet<T>(list);
        newList.addAll(uniqueSet);
        return newList;
    }

    /**
     * Event thread only. Rows come in ascending order; if any selected row maps to a null document
     * the whole result is null.
     */
    public List<AnnotatedPluginDocument> getSelectedDocumentsWithoutFollowingAliases() {
        Utils.assertEventDispatchThread();
        final int[] rows = getSelectedRows();
        final List<AnnotatedPluginDocument> selectedDocs = new ArrayList<AnnotatedPluginDocument>();
        for (int row : rows) {
            AnnotatedPluginDocument doc = getDocument(row);
            if (doc != null) {
                selectedDocs.add(doc);
            } else {
                return null;
            }
        }
        return selectedDocs;
    }

    public DocumentCollection getDocuments() {
        return documentList;
    }

    /**
     * Copies through DocumentCollection.Copies rather than exposing the live collection.
     */
    public List<AnnotatedPluginDocument> getDocumentsCopy() {
        return DocumentCollection.Copies.copyOf(documentList);
    }

    /**
     * Never null: before the first model it is an empty list.
     */
    public List<AnnotatedPluginDocument> getFilteredDocuments() {
        return viewedDocuments != null ? viewedDocuments : Collections.emptyList();
    }

    /**
     * The first query value is taken as text and lowercased to match matchesFilter's lowercase
     * test; a rebuild applies it.
     */
    public void filterBy(SearchQuery query) {
        currentFilter = ((String)query.getValues()[0]).toLowerCase();
        startCopyFilterAndSortSoon();
    }

    public void clearFilter() {
        currentFilter = "";
        startCopyFilterAndSortSoon();
    }

    /**
     * Total cascade offset added to the stored window position by consecutive new frames.
     */
    private static int currentFramePositionShift = 0;
    /**
     * Returns null without opening when the user declines to continue without saving, when a
     * single document goes to an external viewer (a failed launch shows an error), or when no
     * viewer for the documents can appear in a separate frame. Otherwise it builds a new viewers
     * panel and frame, places and sizes it, tracks its geometry and loads the original, unfollowed
     * documents with a ShowDocumentFrameWhenLoaded callback.
     */
    public static ISeekDocumentFrame openDocumentsInNewWindow(final GeneiousAction saveAction,
                                                              final List<AnnotatedPluginDocument> docs, MainMenuManager menuHelper, SplittableViewersPanel existingViewersPanel){
        final List<AnnotatedPluginDocument> documentToViewList = AliasDocument.followAliases(docs, true);
        if(!ViewersPanelUtilities.confirmSaveChanges(saveAction, "Your changes will only be present in the new window if you choose to save.", "Changes could not be saved. Do you want to open a new window that does not include the unsaved changes?", null)) {
            return null;
        }

        if(documentToViewList.size() == 1) {
            // If the only viewer that can display the document is an external viewer, open that external viewer now
            DocumentFileExporterAndExternalViewer externalViewer = DocumentViewerLauncher.findViewer(documentToViewList.get(0));
            if(externalViewer != null) {
                try {
                    DocumentViewerLauncher.exportAndView(externalViewer, documentToViewList.get(0).getDocumentOrThrow(IOException.class));
                } catch (IOException e) {
                    Dialogs.showMessageDialog(e.getMessage(), "Can't launch external viewer", null, Dialogs.DialogIcon.ERROR);
                }
                return null;
            }
        }
        DocumentViewerFactory[] viewersForDocuments = DocumentViewerFactories.viewerFactoriesFor(documentToViewList, -1);

        boolean canOpenInSecondaryFrame = false;
        for (DocumentViewerFactory documentViewerFactory : viewersForDocuments) {
            if (documentViewerFactory.isDisplayableInSecondaryFrame()) {
                canOpenInSecondaryFrame = true;
                break;
            }
        }
        if(!canOpenInSecondaryFrame) {
            return null;
        }

        if (existingViewersPanel != null) {
            existingViewersPanel.sameDocumentsBeingOpenedInNewWindow();
        }
        SplittableViewersPanel viewersPanel = new SplittableViewersPanel(menuHelper, ViewersPanelUtilities.ViewerLocation.DOCUMENT_FRAME);

        final ISeekDocumentFrame frame = new ISeekDocumentFrame(viewersPanel);
        frame.setSize(docPreviewWidth, docPreviewHeight);
        // The first time, the frame is centred on the main window. Example: main window centre at
        // 960, 540 with the default 800 by 600 size gives 560, 240.
        if(docPreviewX == -1 && docPreviewY == -1) {
            // Centre on main window
            Rectangle bounds = GuiUtilities.getMainFrame().getBounds();
            int x = (int)(bounds.getCenterX() - docPreviewWidth / 2);
            int y = (int)(bounds.getCenterY() - docPreviewHeight / 2);
            docPreviewX = x;
            docPreviewY = y;
        } else {
            // When the registry reports more than one frame, each new frame moves 15 pixels right
            // and down and the total is kept; otherwise the total is taken back off and reset.
            // Example: two cascades add 30, and the next frame opened alone moves back by 30.
            if (DocumentFrameRegistry.getDocumentFrameCount() > 1) {
                final int shiftForNewFrame = 15;
                currentFramePositionShift += shiftForNewFrame;
                docPreviewX += shiftForNewFrame;
                docPreviewY += shiftForNewFrame;
            } else {
                // Shift back to wrap
                docPreviewX -= currentFramePositionShift;
                docPreviewY -= currentFramePositionShift;
                currentFramePositionShift = 0;
            }
        }
        frame.setLocation(docPreviewX, docPreviewY);
        // On Linux the maximise is posted to the event queue through MaximizeFrameLater; elsewhere
        // it happens at once.
        if(docPreviewMaximised) {
            if(SystemUtilities.isLinux()) {
                delayedMaximiseForLinuxHack(frame);
            } else {
                frame.setExtendedState(Frame.MAXIMIZED_BOTH);
            }
        }

        GuiUtilities.ensureWindowIsOnScreen(frame);

        // Size and position go into the shared statics so the next frame opens the same way. On
        // Mac a frame never counts as maximised. While maximised, size and position are not
        // recorded, so the last normal geometry is kept.
        frame.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                docPreviewMaximised = frame.getExtendedState() == Frame.MAXIMIZED_BOTH && !SystemUtilities.isMac();
                if(!docPreviewMaximised) {
                    Dimension size = e.getComponent().getSize();
                    docPreviewWidth = (int) size.getWidth();
                    docPreviewHeight = (int) size.getHeight();
                }
            }

            public void componentMoved(ComponentEvent e) {
                docPreviewMaximised = frame.getExtendedState() == Frame.MAXIMIZED_BOTH && !SystemUtilities.isMac();
                if(!docPreviewMaximised) {
                    Point location = e.getComponent().getLocation();
                    docPreviewX = (int) location.getX();
                    docPreviewY = (int) location.getY();
                }
            }
        });
        // On close the position is stored without the cascade offset, and with the size only when
        // not maximised; the maximised flag is always stored and the panel disposed.
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                Preferences prefs = getPrefs();
                if(!docPreviewMaximised) {
                    prefs.putInt("docPreviewX", docPreviewX - currentFramePositionShift);
                    prefs.putInt("docPreviewY", docPreviewY - currentFramePositionShift);
                    prefs.putInt("docPreviewWidth", docPreviewWidth);
                    prefs.putInt("docPreviewHeight", docPreviewHeight);
                }
                prefs.putBoolean("docPreviewMaximised", docPreviewMaximised);

                viewersPanel.dispose();
            }
        });

        viewersPanel.setDocuments(docs, new ShowDocumentFrameWhenLoaded(viewersPanel, frame, menuHelper));

        return frame;
    }

    private static void delayedMaximiseForLinuxHack(final ISeekDocumentFrame frame) {
        SwingUtilities.invokeLater(new MaximizeFrameLater(frame));
    }

    /**
     * Read once when the class loads; -1 for both coordinates means nothing was stored, which
     * triggers centring.
     */
    private static int docPreviewX = getPrefs().getInt("docPreviewX", -1);
    private static int docPreviewY = getPrefs().getInt("docPreviewY", -1);
    private static int docPreviewWidth = getPrefs().getInt("docPreviewWidth", 800);
    private static int docPreviewHeight = getPrefs().getInt("docPreviewHeight", 600);
    private static boolean docPreviewMaximised = getPrefs().getBoolean("docPreviewMaximised", false);

    /**
     * Indexes viewedDocuments directly; an index outside it throws IndexOutOfBoundsException.
     */
    public AnnotatedPluginDocument getDocument(int rowIndex) {
        return viewedDocuments.get(rowIndex);
    }

    public int getFilteredDocumentCount() {
        return getFilteredDocuments().size();
    }

    public int getUnfilteredDocumentCount() {
        return unfilteredDocumentCount;
    }

    /**
     * If the column being set is the one editCellAt recorded but its model index has changed
     * since, the model index recorded at edit start is used. Strings with characters not allowed
     * in XML character data are rejected with jdom's Verifier reason. The selection is saved and
     * reapplied by URN around the write.
     */
    @Override
    public void setValueAt(Object value, int row, int column) {
        int modelColumn = convertColumnIndexToModel(column);
        if(column == editedColumnViewIndex && modelColumn != editedColumnModelIndex) {
            Logs.warning("Changing edited column from " + modelColumn + " to " + editedColumnModelIndex + " to fix editing bug GEN-24260");
            modelColumn = editedColumnModelIndex;
        }
        // Reset even when the value is rejected, so the recorded edit applies to one write at
        // most.
        editedColumnViewIndex = -1;

        saveSelectedDocuments();

        if(value instanceof String) {
            String cantUse = Verifier.checkCharacterData((String)value);
            if (cantUse != null) {
                Dialogs.showMessageDialog("Could not change value. " + cantUse, "Could not Change Value");
                return;
            }
        }

        getModel().setValueAt(value, row, modelColumn);
        restoreSelectedDocuments();
    }

    private final DocumentChangeListener documentListListener = new DocumentListChangeListener(this);

    /**
     * Builds on a text field, but then replaces the editor component with a JPanel and the
     * delegate with DocumentTableDateCellEditorClosure.
     */
    class DateCellEditor extends DefaultCellEditor {
        Date newDate;
        public DateCellEditor() {
            super(new GTextField());
            editorComponent = new JPanel();
            delegate = new DocumentTableDateCellEditorClosure(this, DocumentTable.this);
        }

        abstract class Delegate extends EditorDelegate {
        }
    }

    /**
     * Shared base for the combo and text editors, each of which installs its own delegate.
     */
    abstract class GeneiousDefaultCellEditor extends DefaultCellEditor {

        public GeneiousDefaultCellEditor(final JComboBox comboBox) {
            super(comboBox);
        }

        public GeneiousDefaultCellEditor(final JTextField textField) {
            super(textField);
        }

        abstract class Delegate extends EditorDelegate {
        }
    }

    class GeneiousTextCellEditor extends GeneiousDefaultCellEditor {
        public GeneiousTextCellEditor(final JTextField textField) {
            this(textField, false);
        }

        public GeneiousTextCellEditor(final JTextField textField, final boolean nameColumn) {
            super(textField);
            // The nameColumn flag is passed to the delegate closure; clickCountToStart set here is
            // later replaced by createAnnotationCellEditorForColumn.
            delegate = new DocumentTableGeneiousTextCellEditorClosure(this, DocumentTable.this, textField, nameColumn);
            clickCountToStart = 0;
        }

        /**
         * A null value is shown as an empty string.
         */
        public Object getEditorValue(Object value) {
            if(value != null) {
                return value.toString();
            }
            
            return "";            
        }
    }

    class GeneiousComboCellEditor extends GeneiousDefaultCellEditor {
        public GeneiousComboCellEditor(final JComboBox comboBox) {
            super(comboBox);
            delegate = new DocumentTableGeneiousComboCellEditorClosure(this, DocumentTable.this, comboBox);
        }

        /**
         * Passes the value through unchanged for the combo box.
         */
        public Object getEditorValue(Object value) {
            return value;
        }
    }

    class SummaryCellEditor extends GeneiousTextCellEditor {
        public SummaryCellEditor(JTextField textField) {
            super(textField);
        }

        @Override
        public Object getEditorValue(Object value) {
            // Unlike the parent, a null value is not turned into an empty string here.
            return value.toString();
        }
    }

    @Override
    public void selectAll() {
        // Sets the interval directly on the selection model, bypassing changeSelection and its
        // unsaved-changes check; the keyboard select-all action is wrapped separately in
        // setupActionMaps.
        selectionModel.setSelectionInterval(0, getRowCount() - 1);
    }

    public AbstractViewersPanel getViewersPanel() {
        return viewersPanel;
    }

    /**
     * Recorded by the three-argument editCellAt, which JTable's two-argument form also calls; a
     * view index of -1 means no edit recorded.
     */
    private int editedColumnViewIndex = -1;
    private int editedColumnModelIndex = -1;
    @Override
    public boolean editCellAt(int row, int column) {
        isEditing = true;
        return super.editCellAt(row, column);
    }

    @Override
    public boolean editCellAt(int row, int column, EventObject e) {
        editedColumnViewIndex = column;
        editedColumnModelIndex = convertColumnIndexToModel(column);
        Logs.fine("editedColumnViewIndex=" + editedColumnViewIndex + " editedColumnModelIndex=" + editedColumnModelIndex);
        isEditing = true;
        return super.editCellAt(row, column, e);
    }

    /**
     * Both end-of-edit methods forward to the left table, so they require a FastTableSelector to
     * have been set, and clear the recorded edit column.
     */
    @Override
    public void editingStopped(ChangeEvent e) {
        isEditing = false;
        super.editingStopped(e);
        getLeftTableForStickyColumns().editingStopped(e);
        editedColumnViewIndex = -1;
    }

    @Override
    public void editingCanceled(ChangeEvent e) {
        isEditing = false;
        super.editingCanceled(e);
        getLeftTableForStickyColumns().editingCanceled(e);
        editedColumnViewIndex = -1;
    }

    /**
     * Checks the left table too, so it requires a FastTableSelector to have been set.
     */
    public boolean isEditingOrLeftTableEditing() {
        return isEditing() || getLeftTableForStickyColumns().isEditing();
    }

    public boolean hasFocusOrLeftTableHasFocus() {
        return hasFocus() || getLeftTableForStickyColumns().hasFocus();
    }
    final GTable getLeftTableForStickyColumns() {
        return fastTableSelector != null ? fastTableSelector.getLeftTableForStickyColumns() : null ;
    }

    public JTable getAssociatedTable() {
        return getLeftTableForStickyColumns();
    }

    /**
     * Cancels any edit, then clears through changeSelection(-1), which still asks the viewers
     * panel about unsaved changes.
     */
    public void clearDocumentSelection() {
        editingCanceled(null);
        changeSelection(-1, false, false);
    }

    /**
     * Rectangle to scroll to once the table can be scrolled.
     */
    private Rectangle rectToSrollToWhenVisible = null;
    /**
     * A deferred scroll is attempted when the table gains an ancestor, is resized or is shown.
     */
    private void addListenersForScrollRectToVisible() {
        addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
                dispatchPriorScrollToRectCallIfPossible();
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {}

            @Override
            public void ancestorMoved(AncestorEvent event) {}
        });
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                dispatchPriorScrollToRectCallIfPossible();
            }

            @Override
            public void componentShown(ComponentEvent e) {
                dispatchPriorScrollToRectCallIfPossible();
            }
        });
    }

    /**
     * Posted to the event thread; the rectangle is checked again there because a later scroll may
     * have cleared it.
     */
    private void dispatchPriorScrollToRectCallIfPossible() {
        if(rectToSrollToWhenVisible != null && canScrollRectToVisibleNow()) {
            ThreadUtilities.invokeLater(() -> {
                if(rectToSrollToWhenVisible != null) {
                    scrollRectToVisible(rectToSrollToWhenVisible);
                    rectToSrollToWhenVisible = null;
                }
            });
        }
    }

    /**
     * Requires the table to be showing with a height above zero; otherwise the request is stored
     * for later.
     */
    private boolean canScrollRectToVisibleNow() {
        return isShowing() &&
                getHeight() > 0;
    }

    /**
     * Keeps only the latest rectangle asked for while the table cannot scroll; a request made
     * while it can scroll drops any stored one. super is called either way.
     */
    @Override
    public void scrollRectToVisible(Rectangle aRect) {
        if(!canScrollRectToVisibleNow()) {
            rectToSrollToWhenVisible = aRect;
        } else {
            rectToSrollToWhenVisible = null;
        }
        super.scrollRectToVisible(aRect);
    }
}
