package com.nordedex.components;

import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the user to check, and if need be change, the order of the documents an operation will work on, for
 * operations whose result depends on that order.
 */
public final class OrderDependentDocumentsDialog {

    private static final int VISIBLE_ROWS = 10;

    private OrderDependentDocumentsDialog() {
    }

    /**
     * Shows the documents in order with buttons that move them up and down.
     *
     * @param message   what the order means for the operation
     * @param documents the documents; if the user confirms, they are left in the order the user chose
     * @return true if the user confirmed the order, false if they cancelled (the list is then unchanged)
     */
    public static boolean confirmOrder(String message, List documents) {
        @SuppressWarnings("unchecked")
        List<Object> ordered = new ArrayList<Object>(documents);
        int padding = LookAndFeelUtilities.getPadding();
        GPanel panel = new GPanel(new BorderLayout(0, padding));
        panel.add(new GLabel("<html>" + message + "</html>"), BorderLayout.NORTH);
        panel.add(new ObjectOrderingComponent(ordered, VISIBLE_ROWS, true), BorderLayout.CENTER);
        Object choice = Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Document Order"), panel);
        if (choice != Dialogs.OK) {
            return false;
        }
        @SuppressWarnings("unchecked")
        List<Object> target = documents;
        target.clear();
        target.addAll(ordered);
        return true;
    }
}
