/*
 * Base class for a component that lets the user choose documents. It holds two lists of documents,
 * each a copy with nulls removed, plus a flag for multiple selection and the fields to show as
 * columns. Subclasses provide the visible component, the row selection and the refresh logic.
 * setDocuments swaps in a new main list and then calls refresh. Static helpers set up the
 * documents table so that empty cells show a dash and rows use alternating backgrounds, and they
 * supply a default button and a case-insensitive name order.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public abstract class DocumentChooserComponent {

    List<AnnotatedPluginDocument> documents;
    List<AnnotatedPluginDocument> additionalDocuments;
    boolean allowMultipleSelection;
    protected List<DocumentField> fieldsToDisplay;
    /**
     * Default column widths keyed by field code. The map is static, so every chooser shares the
     * same mutable map.
     */
    protected static Map<String, Integer> defaultFieldWidths = new HashMap<String, Integer>();
    static {
        defaultFieldWidths.put("meltingPoint", 50);
        defaultFieldWidths.put("percentGc", 50);
        defaultFieldWidths.put("hairpin", 50);
    }

    public DocumentChooserComponent(List<AnnotatedPluginDocument> searchCacheDocuments, List<AnnotatedPluginDocument> additionalDocuments, 
                                    boolean allowMultipleSelection, List<DocumentField> fieldsToDisplay)
    {
        // Each list is copied, so later changes to the caller's list do not reach this component.
        this.documents = nonNullCopy(searchCacheDocuments);
        this.additionalDocuments = nonNullCopy(additionalDocuments);
        this.allowMultipleSelection = allowMultipleSelection;
        this.fieldsToDisplay = fieldsToDisplay;
    }

    /**
     * Always returns a new list and never null. Null input gives an empty list, and null elements
     * are dropped; for example, [a, null, b] becomes [a, b].
     */
    public static <T> List<T> nonNullCopy(List<T> toCopy)
    {
        List<T> temp = new ArrayList<T>();
        if(toCopy != null)
        {
            for(T t : toCopy)
            {
                if(t != null) {
                    temp.add(t);
                }
            }
        }
        return temp;
    }

    public abstract int getSelectedRow();

    public abstract void setSelectedRow(int row);
    
    public abstract void refresh();

    public void setDocuments(List<AnnotatedPluginDocument> documents)
    {
        // The list is replaced before refresh so the subclass redraws from the new documents;
        // additionalDocuments stays as it was.
        this.documents = nonNullCopy(documents);
        refresh();
    }

    public abstract void setSelectionOption(DocumentSelectionOption.FolderOrDocuments selectionOption);

    public abstract DocumentSelectionOption.FolderOrDocuments getSelectionOption();

    public abstract JComponent getComponent2();


    /**
     * Configures the renderers and grid of the table containing documents
     * 
     * @param table Documents table to configure
     */
    static void configureTable(JTable table) {

        // Use this renderer for the general data types
        table.setDefaultRenderer(String.class, new Renderer());
        // JTable picks a renderer by column class, so each type registered here gets the dash for
        // empty cells and the row colouring.
        table.setDefaultRenderer(Integer.class, new Renderer());
        table.setDefaultRenderer(Double.class, new Renderer());
        table.setDefaultRenderer(Number.class, new Renderer());
        table.setDefaultRenderer(Date.class, new Renderer());

        // The grid lines are hidden; the alternating row backgrounds separate the rows instead.
        table.setShowGrid(false);
        table.setAutoCreateColumnsFromModel(true);
    }

    static JButton getDefaultButton(JComponent comp) {
        // The root pane is null while the component is not in a window.
        JRootPane rootPane = comp.getRootPane();
        if (rootPane != null) {
            JButton button = rootPane.getDefaultButton();
            if(button != null) {
                return button;
            }
        }
        // Returns a new button with no listeners instead of null, so callers can use the result
        // without a null check.
        return new JButton();
    }

    private static class Renderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus,
                                                       int row, int column) {

            // A null value, or one whose text is empty, is shown as "-"; for example, "" is
            // displayed as "-".
            if(value == null || value.toString().length() == 0) {
                value = "-";
            }

            // The superclass sets the cell text first; the colours are then overridden below.
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (isSelected) {
                c.setBackground(table.getSelectionBackground());
                c.setForeground(table.getSelectionForeground());
            }
            else {
                // Unselected cells take their background from the row index, which gives the
                // alternating rows.
                c.setBackground(UI.General.getRowBackgroundColor(row));
                c.setForeground(table.getForeground());
            }


            return c;
        }
    }

    static final Comparator<AnnotatedPluginDocument> NAME_ORDER = new Comparator<AnnotatedPluginDocument>() {
        public int compare(AnnotatedPluginDocument o1, AnnotatedPluginDocument o2) {
            // Compares lowercased names, so case is ignored; for example, "Alpha" sorts before
            // "beta" because "alpha" < "beta".
            return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
        }
    };
}
