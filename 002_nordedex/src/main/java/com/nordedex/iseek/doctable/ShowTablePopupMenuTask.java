/*
 * Builds and shows the document table's right-click menu at a point in the invoking component. It
 * first works out which table the click belongs to, then adds plugin actions from the menu helper,
 * items for the clicked cell, the table's clipboard, delete and restore actions, Select All, and
 * read/unread items. Most items that act on documents are disabled when no row is selected. The
 * actions it creates keep a reference to this task so they can reach the document table when
 * chosen.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.GMenuItem;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.gui.DocumentUtilities2;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

class ShowTablePopupMenuTask implements Runnable {
    /**
     * Component the popup appears over: the document table, its sticky-column left table, or
     * another component.
     */
    final JComponent invoker;
    /**
     * Click position in the invoker's coordinates, used both to find the cell and to place the
     * menu.
     */
    final int x,y;
    final DocumentTable documentTable;

    ShowTablePopupMenuTask(DocumentTable documentTable, JComponent invoker, int x, int y) {
        this.documentTable = documentTable;
        this.invoker = invoker;
        this.x = x;
        this.y = y;
    }

    public void run() {
        GTable leftTable = documentTable.getLeftTableForStickyColumns();
        // The component may have left the screen between the click and this run; then no menu is
        // shown.
        if (!invoker.isShowing())
            return;
        GTable popupTable;
        // A click on either table outside that table's bounds shows no menu.
        if (invoker == documentTable) {
            popupTable = documentTable;
            if (!documentTable.contains(x,y))
                return;
        } else if (invoker == leftTable) {
            popupTable = leftTable;
            if (!leftTable.contains(x,y))
                return;
        } else {
            // Any other invoker is treated as the document table, and its selection is cleared, so
            // hasSelectedDocs below is false and document items start disabled.
            popupTable = documentTable;
            documentTable.clearSelection();
        }
        Point point = new Point(x,y);
        // Outside any cell these return -1, which is why every cell item below checks both values
        // for >= 0.
        int row = popupTable.rowAtPoint(point);
        int col = popupTable.columnAtPoint(point);
        // Selection is always read from the document table, even when the left table was clicked.
        boolean hasSelectedDocs = documentTable.getSelectedRowCount() > 0;

        JPopupMenu menu = new GPopupMenu();
        //geneious Actions
        List<GeneiousAction> otherMenuActions = new ArrayList<GeneiousAction>();
        List<GeneiousAction> submenuActions = new ArrayList<GeneiousAction>();
        // Plugin actions are split into plain actions and submenus; semi-disabled NordedexActions
        // are dropped, and so is the paste-alias action unless the selected document is an alias.
        for (GeneiousAction action : documentTable.menuHelper.getTablePopupActions()) {
            if(action instanceof NordedexAction &&
                    ((NordedexAction)action).isSemiDisabled()) {
                continue;
            }
            if (action.getName().equals(PasteAliasAction.LABEL) && documentTable.getSelectedDocumentIfItIsAnAlias() == null) {
                continue;
            }
            if (action instanceof GeneiousAction.SubMenu)
                submenuActions.add(action);
            else
                otherMenuActions.add(action);
        }
        documentTable.addPopupActions(GeneiousAction.getActionsInPopupMenuOrder(otherMenuActions), menu);
        // The flag starts true and turns false once any plain action is enabled; only then does a
        // separator follow the plain actions, so one disabled and one enabled action still get a
        // separator.
        boolean hasActionsInGeneiousSubMenu = true;
        for (GeneiousAction action : otherMenuActions) {
            if (action.isEnabled())
                hasActionsInGeneiousSubMenu = false;
        }
        if (!hasActionsInGeneiousSubMenu)
            menu.addSeparator();        
        documentTable.addPopupActions(GeneiousAction.getActionsInPopupMenuOrder(submenuActions), menu);
        // A separator closes the plugin section only if the menu has something in it.
        if (menu.getComponentCount() > 0)
            menu.addSeparator();

        boolean isLowerSeparatorNeeded = false;
        // Copy is offered for a real cell outside the icon column that holds a non-null value.
        if (row >= 0 && col >= 0 && popupTable.getColumnClass(col) != DocumentIconEntry.class &&
                popupTable.getValueAt(row,col) != null) {
            JMenuItem copyCellText = new GMenuItem(new CopyCellContentsAction(this, "Copy " + popupTable.getColumnName(col), popupTable, point));
            copyCellText.setEnabled(hasSelectedDocs);
            menu.add(copyCellText);
            isLowerSeparatorNeeded = true;
        }
        // Edit is offered only for editable cells and shows the table's edit key as its
        // accelerator.
        if (row >= 0 && col >= 0 && popupTable.isCellEditable(row,col)) {
            JMenuItem editCellValue = new GMenuItem(new EditCellAction(this, "Edit " + popupTable.getColumnName(col), StandardIcons.edit.getIcons().getIcon16(), popupTable, row, col));
            editCellValue.setAccelerator(KeyStroke.getKeyStroke(DocumentTable.EDIT_TABLE_VALUE_KEYCODE, 0));
            editCellValue.setEnabled(hasSelectedDocs);
            menu.add(editCellValue);
            isLowerSeparatorNeeded = true;
        }
        // Set Document Color needs a real cell, an editable table and a theme that is not dark.
        if (row >= 0 && col >= 0 && documentTable.editable.getAsBoolean() && !GuiUtilities.isDarkThemedUI()) {
            JMenuItem setDocColor = new GMenuItem(new SetDocumentColorAction(this, "Set Document Color..."));
            setDocColor.setEnabled(hasSelectedDocs);
            menu.add(setDocColor);
            isLowerSeparatorNeeded = true;
        }
        // One separator follows the cell items when at least one of them was added.
        if (isLowerSeparatorNeeded)
            menu.addSeparator();
        JMenuItem menuItem;

        // Cut and delete are enabled only with a selection and their own action enabled; copy
        // depends on the selection alone.
        menuItem = new GMenuItem(documentTable.cutAction);
        menu.add(menuItem);
        menuItem.setEnabled(hasSelectedDocs && documentTable.cutAction.isEnabled());

        menuItem = new GMenuItem(documentTable.copyAction);
        menu.add(menuItem);
        menuItem.setEnabled(hasSelectedDocs);
        // The label is singular only for exactly one selected row, so 0 or 3 rows read "Copy
        // Documents".
        menuItem.setText("Copy Document" + (documentTable.getSelectedRows().length == 1 ? "" : "s"));
        menuItem.setIcon(StandardIcons.copy.getIcons().getIcon16());

        // Copy Link appears for a non-local importer, or for a local one when the
        // ShowForLocalDocuments preference is set; that preference defaults to false.
        if (documentTable.importer != null && (!documentTable.importer.isLocal() || UserEditablePreferences.getBooleanSettingIfNotPresent("CopyLinkToDocuments.ShowForLocalDocuments", false))) {
            menuItem = new GMenuItem(documentTable.copyLinkToDocumentAction);
            menu.add(menuItem);
            menuItem.setEnabled(hasSelectedDocs);
            menuItem.setText("Copy Link to Document" + (documentTable.getSelectedRows().length == 1 ? "" : "s"));
        }

        //paste
        menu.add(new GMenuItem(documentTable.pasteAction));
        // Like the item above, these paste items get no setEnabled call here and follow their
        // actions' own state.
        menu.add(new GMenuItem(documentTable.pasteAliasAction));
        menu.add(new GMenuItem(documentTable.pasteWithoutAnnotationsAction));
        menu.add(new GMenuItem(documentTable.pasteReverseComplementAction));

        menuItem = new GMenuItem(documentTable.deleteAction);
        menu.add(menuItem);
        menuItem.setEnabled(hasSelectedDocs && documentTable.deleteAction.isEnabled());

        // Restore is offered only when the table shows the deleted-items folder.
        if (documentTable.isDeletedItemsFolder) {
            menuItem = new GMenuItem(documentTable.restoreFromDeletedItems);
            menu.add(menuItem);
            menuItem.setEnabled(hasSelectedDocs && documentTable.restoreFromDeletedItems.isEnabled());
        }

        //select all
        menuItem = new GMenuItem("Select All");
        menuItem.addActionListener(new SelectAllListener(this));
        menu.add(menuItem);

        //unread
        List<AnnotatedPluginDocument> apds = documentTable.getSelectedDocumentsWithoutFollowingAliases();
        // A default status is kept when the selected-documents list is null; otherwise it is
        // computed from that list.
        DocumentUtilities2.ReadStatus readStatus = new DocumentUtilities2.ReadStatus();
        if(apds != null) {
            readStatus = DocumentUtilities2.getDocumentsReadStatus(apds);
        }
        menuItem = new GMenuItem(documentTable.unreadAction);
        menu.add(menuItem);
        menuItem.setEnabled(hasSelectedDocs);
        // The unread item shows when the status reports read, and the read item when isUnread2 is
        // true.
        menuItem.setVisible(readStatus.isRead());
        menuItem = new GMenuItem(documentTable.readAction);
        menu.add(menuItem);
        menuItem.setEnabled(hasSelectedDocs);
        menuItem.setVisible(readStatus.isUnread2());

        // The menu opens at the original click point in the invoker's coordinates.
        menu.show(invoker,x,y);

    }
}
