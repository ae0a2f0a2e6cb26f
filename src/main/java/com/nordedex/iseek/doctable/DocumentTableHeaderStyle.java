package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.laf.UI;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

/**
 * Gives the header of the document table the theme's look: the table's font and the theme's text colour on an
 * opaque header.
 */
final class DocumentTableHeaderStyle {

    private DocumentTableHeaderStyle() {
    }

    static void apply(JTable table) {
        JTableHeader header = table.getTableHeader();
        header.setOpaque(true);
        header.setFont(table.getFont());
        header.setForeground(UI.General.getTextColor());
    }
}
