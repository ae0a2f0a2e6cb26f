// Stand-in for org.virion.jam.panels.ActionPanel from JAM, the Swing application framework
// (not served by Maven Central or Debian under this package). Written from this program's callers only.
package org.virion.jam.panels;

import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A row of three small buttons under a list: add ("+"), remove ("-") and a further action ("\u2026").
 * Each button runs the action given for it and is enabled while that action is; the buttons keep their
 * short labels whatever the actions are called.
 */
public class ActionPanel extends JPanel {
    private final JButton addButton = createButton();
    private final JButton removeButton = createButton();
    private final JButton actionButton = createButton();

    public ActionPanel() {
        super(new FlowLayout(FlowLayout.LEFT, 2, 2));
        addButton.setText("+");
        removeButton.setText("-");
        actionButton.setText("\u2026");
        add(addButton);
        add(removeButton);
        add(actionButton);
    }

    private static JButton createButton() {
        JButton button = new JButton();
        button.setHideActionText(true);
        button.setMargin(new Insets(0, 6, 0, 6));
        button.setFocusable(false);
        return button;
    }

    private static void setButtonAction(JButton button, Action action) {
        String label = button.getText();
        button.setAction(action);
        button.setText(label);
    }

    public void setAddAction(Action action) {
        setButtonAction(addButton, action);
    }

    public void setRemoveAction(Action action) {
        setButtonAction(removeButton, action);
    }

    public void setActionAction(Action action) {
        setButtonAction(actionButton, action);
    }

    public void setAddToolTipText(String text) {
        addButton.setToolTipText(text);
    }

    public void setRemoveToolTipText(String text) {
        removeButton.setToolTipText(text);
    }

    public void setActionToolTipText(String text) {
        actionButton.setToolTipText(text);
    }
}
