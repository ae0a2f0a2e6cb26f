/*
 * Handles mouse input for a document table and the left table that holds its sticky columns. A
 * press sets focus and picks the active table, and it changes the selection or shows a popup. The
 * release finishes the selection change and may start an in-place edit after a short delay. A drag
 * starts a drag-and-drop export, and moves and exits keep the hovered row up to date. The press
 * records state that the release and drag handlers read later: the press point, the flags and the
 * active table. The release clears selectionChanged and focusedPress again.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.MainMenuManager;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.utilities.Utils;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.function.BooleanSupplier;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.event.MouseInputAdapter;

public class DocumentTableMouseAdapter extends MouseInputAdapter {
    private DocumentTable dt;
    private SplittableViewersPanel vp;
    private MainMenuManager windowContext;
    private BooleanSupplier copyDragAllowed;
    /**
     * Set when a press lands while neither table has focus. The release that follows then neither
     * starts an edit nor collapses the selection.
     */
    private boolean focusedPress = false;
    /**
     * A single click waits this long before editing, so a double-click that arrives sooner can
     * cancel the edit through suppressEdit.
     */
    private static final long EDIT_DELAY_MILLIS = 400;

    public DocumentTableMouseAdapter(DocumentTable dt, MainMenuManager windowContext, BooleanSupplier copyDragAllowed) {
        this.dt = dt;
        this.windowContext = windowContext;
        this.copyDragAllowed = copyDragAllowed;

    }
    public void setViewersPanel(SplittableViewersPanel vp) {
        this.vp = vp;
    }
    /**
     * Set when the current press changed the selection. This blocks the click-to-edit path on
     * release.
     */
    boolean selectionChanged = false;
    /**
     * Set by a double-click and read and cleared by the delayed edit. A click at 0 ms schedules an
     * edit for about 400 ms later, a second click at 200 ms sets this flag, and the edit is then
     * skipped.
     */
    boolean suppressEdit = false;
    /**
     * Set when the press opened a popup, so the release does not schedule an edit.
     */
    boolean popupTriggered = false;

    @Override
    public void mouseClicked(MouseEvent e) {
        // A plain double left-click opens the selected documents in a new window. A double-click
        // with Ctrl or Meta held falls through and is not handled here.
        if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 && (e.getModifiersEx() & (MouseEvent.CTRL_DOWN_MASK | MouseEvent.META_DOWN_MASK)) == 0) {
            if (dt.getSelectedRow() == -1) {
                return;
            }
            suppressEdit = true;
            DocumentTable.openDocumentsInNewWindow(dt.getViewersPanel().getSaveAction(),
                    dt.getSelectedDocumentsWithoutFollowingAliases(), windowContext, vp);
        }

    }
    /**
     * The table that received the last press. Its columns are used for column lookup and its
     * transfer handler for drags.
     */
    private GTable activeTable;
    @Override
    public void mousePressed(MouseEvent e) {
        Logs.fine("pressed");
        GTable leftTableForStickyColumns = dt.getFastTableSelector().getLeftTableForStickyColumns();
        // Checked before focus is requested below, so it records whether this press is the one
        // that brings focus to the table.
        if (!dt.hasFocus() && !leftTableForStickyColumns.hasFocus()) {
            focusedPress = true;
        }
        activeTable = dt;
        if (e.getSource() == leftTableForStickyColumns)  {
            activeTable = leftTableForStickyColumns;
            if (!leftTableForStickyColumns.hasFocus()) {
                leftTableForStickyColumns.requestFocusInWindow();
            }
        }
        else if (!dt.hasFocus()) {
            dt.requestFocusInWindow();
        }



        pressPoint = e.getPoint();
        // The row always comes from the main table, even when the press was on the left table.
        int row = dt.rowAtPoint(e.getPoint());
        // A non-popup press below the last row clears the selection, unless this press is only
        // bringing focus to the table. It returns before the per-press flags are reset.
        if(row < 0 && !e.isPopupTrigger()) {
            if (!focusedPress){
                dt.clearDocumentSelection();
            }
                return;
            }

        rightPressSelectedRow = false;
        selectionChanged = false;
        popupTriggered = false;

        dt.mouseClickedInColumn(activeTable.columnAtPoint(e.getPoint()));

        // On platforms where the popup trigger comes on press, the selection is adjusted first so
        // the menu acts on the clicked row. A row that is already selected keeps the existing
        // multi-selection.
        if (e.isPopupTrigger()) {
            if((e.getModifiers() & InputEvent.SHIFT_MASK) != 0) {// shift held
                dt.changeSelection(row, false, true); // extend selection to row
                selectionChanged = true;
            }
            else if(!dt.isRowSelected(row)) {
                dt.changeSelection(row, false, false);
                selectionChanged = true;
            }

            dt.doPopup((JComponent)e.getSource(), e.getX(), e.getY());
            popupTriggered = true;
        }
        else if(!SystemUtilities.isMac() && e.getButton() == MouseEvent.BUTTON3 && (e.getModifiers() & GuiUtilities.MENU_MASK) == 0 && (e.getModifiers() & InputEvent.SHIFT_MASK) == 0)  {// right-click
            rightPressSelectedRow = !dt.isRowSelected(row);
            if (rightPressSelectedRow) {
                dt.getSelectionModel().setValueIsAdjusting(true);
                dt.changeSelection(row, false, false);
                selectionChanged = true;
            }
        }
        else if((e.getModifiers() & InputEvent.SHIFT_MASK) != 0) {// shift held
            dt.changeSelection(row, false, true); // extend selection to row
            selectionChanged = true;
        }
        else if((e.getModifiers() & GuiUtilities.MENU_MASK) == 0) { // left mouse button pressed - also fires at start of L drag!
            // A plain press on a row that is already selected keeps the multi-selection so it can
            // be dragged. The release narrows it to one row if no drag happens.
            if (!dt.isRowSelected(row)) {
                dt.changeSelection(row, false, false);
                selectionChanged = true;
            }
        }
    }


    @Override
    public void mouseReleased(MouseEvent e) {
        Logs.fine("released" + e.getButton());
        // Cleared so that later drags without a new press cannot start an export.
        pressPoint = null;
        JTable table = ((JTable) e.getSource());
        int row = dt.rowAtPoint(e.getPoint());
        if(row < 0 && !e.isPopupTrigger()) {
            selectionChanged = false;
            focusedPress = false;
            return;
        }

        // The popup trigger on release: menu key toggles the row, Shift extends to it, and a
        // pending right-press selection finishes adjusting and extends to the release row.
        // Otherwise an unselected row is selected alone.
        if (e.isPopupTrigger()) {
            if((e.getModifiers() & GuiUtilities.MENU_MASK) != 0) {// menu key held
                dt.changeSelection(row, true, false); // toggle row in sel
            }
            else if((e.getModifiers() & InputEvent.SHIFT_MASK) != 0) {// shift held
                dt.changeSelection(row, false, true); // extend selection to row
            }
            else if (rightPressSelectedRow) {
                dt.getSelectionModel().setValueIsAdjusting(false);
                dt.changeSelection(row, false, true);
                rightPressSelectedRow = false;
            }
            else if(!dt.isRowSelected(row)) {
                dt.changeSelection(row, false, false);
            }
            dt.doPopup((JComponent)e.getSource(), e.getX(), e.getY());
        } else if (dt.isRowSelected(row) && (e.getModifiers() & GuiUtilities.MENU_MASK) !=0 && (!SystemUtilities.isMac() || e.getButton() != MouseEvent.BUTTON3)) { // command-click deselects row
            if (dt.getSelectedRowCount()!=2) {
                dt.changeSelection(row, true, false);
            }
            else { // with exactly two rows selected, only remove the clicked row
                dt.getSelectionModel().removeSelectionInterval(row,row);
            }
            dt.setSelectionAnchorToNearestTo(row);
        }
        else if ((!dt.isRowSelected(row)) && (e.getModifiers() & GuiUtilities.MENU_MASK) != 0 && (!SystemUtilities.isMac() || e.getButton() == MouseEvent.BUTTON1)) {
            dt.changeSelection(row, true, false);

        } 
        else if(e.getClickCount() <= 1 && !selectionChanged && table.isCellEditable(row, table.columnAtPoint(e.getPoint())) && table.isRowSelected(row) && table.getSelectedRowCount() == 1
                && e.getButton() == MouseEvent.BUTTON1 && table.hasFocus() && !focusedPress) {
            // A cell is already being edited: that edit is stopped, and the clicked cell is edited
            // next through Utils.runInSwingThread, without the delay.
            if (dt.isEditingOrLeftTableEditing()) {
                dt.editingStopped(null);
                Utils.runInSwingThread(new Runnable() {
                    @Override
                    public void run() {
                        table.editCellAt(row, table.columnAtPoint(e.getPoint()));
                    }
                });
            } else {
                final Runnable editCellRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Checked again after the delay because the rows or the selection may have
                        // changed. The edit goes ahead only if the row is still in range and its
                        // document is still selected. suppressEdit is reset either way.
                        if (!suppressEdit && row >= 0 && row < dt.getRowCount() && dt.getSelectedDocumentsWithoutFollowingAliases().contains(dt.getDocument(row))) {
                            table.editCellAt(row, table.columnAtPoint(e.getPoint()));
                        }
                        suppressEdit = false;
                    }
                };
                final Runnable delayedEditRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Runs on its own thread so the wait does not block the event thread. If
                        // interrupted, it prints the trace and still queues the edit.
                        try {
                            Thread.sleep(EDIT_DELAY_MILLIS);
                        }
                        catch(InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        Utils.runInSwingThread(editCellRunnable);
                    }
                };
               dt.changeSelection(row, false, false);
                if (!popupTriggered) {
                  new Thread(delayedEditRunnable, "DocumentTableMouseAdapter edit cell").start();
                }
            }
        } else if (dt.isRowSelected(row) && (e.getModifiers() & InputEvent.SHIFT_MASK) == 0 && (e.getModifiers() & GuiUtilities.MENU_MASK) == 0 && !e.isControlDown() && !focusedPress &&
                e.getButton() == MouseEvent.BUTTON1) { // left mouse button released - also fires at end of L drag!
            if (dt.isEditingOrLeftTableEditing()) {
                dt.editingStopped(null);
            }
            dt.changeSelection(row, false, false);
        }
        selectionChanged = false;
        focusedPress = false;
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
        // Clears the hover state on both tables and the selector, then repaints all three.
        dt.setHoveredRow(-1);
        ((GTable) dt.getAssociatedTable()).setHoveredRow(-1);
        dt.getFastTableSelector().setMouseRow(null);
        dt.getFastTableSelector().setSelecting(false);
        dt.repaint();
        dt.getAssociatedTable().repaint();
        dt.getFastTableSelector().repaint();
    }

    private java.awt.Point pressPoint = null;
    @Override
    public void mouseDragged(MouseEvent e)
    {
        Logs.fine("dragging: ");
        final java.awt.Point point = e.getPoint();
        // Stays 0 if there was no press point, but in that case the drag test below fails anyway.
        int pressedRow = 0;
        if (pressPoint != null) {
            pressedRow = dt.rowAtPoint(pressPoint);
        }
        boolean altDown;
        // The copy modifier is Alt on macOS and the menu-shortcut key elsewhere.
        if (SystemUtilities.isMac()) {
            altDown = e.isAltDown();
        } else { // in windows/linux the control key means copy
            altDown = (e.getModifiers() & GuiUtilities.MENU_MASK) != 0;
        }

        // A drag starts only with the left button held, when the press was on a selected row or
        // the copy modifier is down, and after moving more than 5 pixels on either axis. For
        // example, a press at (10,10) and a move to (14,16) give dy = 6, so the drag starts.
        if(pressPoint != null && (dt.isRowSelected(dt.rowAtPoint(pressPoint)) || altDown) && (e.getModifiers() & InputEvent.BUTTON1_MASK) != 0 && (Math.abs(pressPoint.x - point.x) > 5 || (Math.abs(pressPoint.y - point.y) > 5))) {
            Logs.fine("start drag " + (((e.getModifiers() & GuiUtilities.MENU_MASK) != 0) ? "COPY" : "MOVE"));
            if (altDown && !dt.isRowSelected(pressedRow)) {
                dt.changeSelection(pressedRow, true, false); // make the pressed row selected
            }
            JComponent eSource = (JComponent)e.getSource();
            TransferHandler th = activeTable.getTransferHandler();
            if(th != null) {
                // When the supplier returns false, the drag is always exported as COPY.
                if (!copyDragAllowed.getAsBoolean()) {
                    altDown = true;
                }
                // Returning here prevents the right-drag selection extension below from also
                // running for this event.
                th.exportAsDrag(eSource,e, altDown ? TransferHandler.COPY : TransferHandler.MOVE);
                return;
            }
        }
        // Outside macOS, dragging after a right press that selected a row extends the selection to
        // the row under the pointer. Points outside any row are ignored.
        if (rightPressSelectedRow && !SystemUtilities.isMac() && dt.rowAtPoint(point)!=-1)  {
            dt.changeSelection(dt.rowAtPoint(point), false, true); // extend selection to row
        }
    }
    @Override
    public void mouseMoved(MouseEvent e) {
        // The row is -1 outside any row, which clears the hover on both tables.
        int row = dt.rowAtPoint(e.getPoint());
        dt.setHoveredRow(row);
        ((GTable) dt.getAssociatedTable()).setHoveredRow(row);
    }
    private boolean rightPressSelectedRow = false;

}
