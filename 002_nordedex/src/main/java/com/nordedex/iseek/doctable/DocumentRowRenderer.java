package com.nordedex.iseek.doctable;

import com.nordedex.components.FastTableSelector;
import com.nordedex.components.FastTableCellRenderer;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.UIManager;

/**
 * Abstract cell renderer for document table rows.
 */
public abstract class DocumentRowRenderer extends FastTableCellRenderer
{
    /**
     * Formats a cell for the document in the given row: bold when unread, and coloured by the document's state.
     *
     * @param table table who's model is used.
     * @param isSelected unused.
     * @param hasFocus chooses the selected-row foreground colour.
     * @param c bare cell, ready to be formatted.
     * @param row row of the document to be formatted.
     * @param selectionColor foreground used when the document has no colour of its own.
     */
    protected void formatCell(JTable table, boolean isSelected, boolean hasFocus, Component c, int row, Color selectionColor)
    {
        AnnotatedDocumentImplementation d = (AnnotatedDocumentImplementation)((DocumentTable)FastTableSelector.getMainTable(table)).getDocument(row);
        if(d.isUnread())
        {
            c.setFont(c.getFont().deriveFont(Font.BOLD));
        }

        Color color = d.getDisplayColor();
        if(GuiUtilities.isDarkThemedUI()) {
            color = UI.General.getTextColor();
        }
        if(hasFocus)
        {
            if(d.isGreyedOut()) {
                c.setForeground(UI.General.getTextSecondaryColor());
            }
            else {
                c.setForeground(UIManager.getColor("Table.selectionForeground"));
            }
        }
        else
        {
            if(d.isGreyedOut()) {
                c.setForeground(UI.General.getTextSecondaryColor());
            }
            else {
                c.setForeground(color != null ? color : selectionColor);
            }
        }
    }

    /**
     * Applies the superclass's default formatting.
     *
     * @param table table who's model is used.
     * @param isSelected true, if cell is in a selected row.
     * @param hasFocus passed on to the superclass.
     * @param c bare cell, ready to be formatted.
     * @param row model index of row to be formatted.
     */
    @Override
    protected void applyDefaultFormat(JTable table, boolean isSelected, boolean hasFocus,Component c, int row, Color previous)
    {
        super.applyDefaultFormat(table, isSelected, hasFocus, c, row, previous);
    }
}
