// Stand-in for org.virion.jam.panels.OptionsPanel from JAM, the Swing application framework
// (not served by Maven Central or Debian under this package). Written from this program's callers only.
package org.virion.jam.panels;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A form laid out in rows: a label on the left with its component on the right, or a component spanning the
 * whole row.
 */
public class OptionsPanel extends JPanel {
    private int row = 0;

    public OptionsPanel() {
        super(new GridBagLayout());
    }

    /**
     * @param label     the text on the left of the row
     * @param component the component on the right
     * @param fill      true to stretch the component to the width of the panel
     */
    public void addComponentWithLabel(String label, JComponent component, boolean fill) {
        GridBagConstraints labelConstraints = createConstraints();
        labelConstraints.gridx = 0;
        labelConstraints.anchor = GridBagConstraints.EAST;
        add(new JLabel(label), labelConstraints);

        GridBagConstraints componentConstraints = createConstraints();
        componentConstraints.gridx = 1;
        componentConstraints.weightx = 1;
        componentConstraints.anchor = GridBagConstraints.WEST;
        componentConstraints.fill = fill ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        add(component, componentConstraints);
        row++;
    }

    /**
     * Adds a component across the whole width of the panel.
     */
    public void addSpanningComponent(JComponent component) {
        GridBagConstraints constraints = createConstraints();
        constraints.gridx = 0;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        add(component, constraints);
        row++;
    }

    private GridBagConstraints createConstraints() {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridy = row;
        constraints.insets = new Insets(2, 4, 2, 4);
        return constraints;
    }
}
