package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.laf.LookAndFeelUtilities;

import javax.swing.Action;
import javax.swing.JButton;
import java.awt.BorderLayout;
import java.awt.FlowLayout;

/**
 * The row of buttons at the bottom of a dialog: other actions on the left, then the cancel and affirmative
 * buttons on the right.
 */
public class DialogButtonPanel extends GPanel {

    private final JButton affirmativeButton;

    /**
     * @param affirmativeAction the action that accepts the dialog; its button is the rightmost one
     * @param cancelAction      the action that cancels the dialog; null for no cancel button
     * @param otherActions      further actions, shown on the left
     */
    public DialogButtonPanel(Action affirmativeAction, Action cancelAction, Action[] otherActions) {
        super(new BorderLayout());
        int gap = LookAndFeelUtilities.getStandardGap();
        GPanel left = new GPanel(new FlowLayout(FlowLayout.LEFT, gap, 0));
        for (Action action : otherActions) {
            left.add(new GButton(action));
        }
        GPanel right = new GPanel(new FlowLayout(FlowLayout.RIGHT, gap, 0));
        if (cancelAction != null) {
            right.add(new GButton(cancelAction));
        }
        affirmativeButton = new GButton(affirmativeAction);
        right.add(affirmativeButton);
        add(left, BorderLayout.WEST);
        add(right, BorderLayout.EAST);
    }

    /**
     * @return the button of the affirmative action, to make it the dialog's default button
     */
    public JButton getAffirmativeButton() {
        return affirmativeButton;
    }
}
