/*
 * Renders a table cell as HTML text in a single-line label, centred vertically inside a shared
 * panel. Each render call replaces the label's text and returns the same panel. The panel passes
 * its colours on to the label. A bold font is applied by wrapping the label's current text in bold
 * HTML tags.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.components.GPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

public class AnnotatedDocumentRenderer extends DocumentRowRenderer {

    /**
     * Shared by every cell this renderer draws; its text is overwritten on each render call, so it
     * holds only the last cell's value.
     */
    final JLabel label = new JLabel(); // <html><body>...</body></html>
    /**
     * The overrides pass background and foreground to the label, so a colour set on the panel also
     * reaches the text.
     */
    JPanel panel = new JPanel(new GridBagLayout())
    {
        @Override
        public void setBackground(Color bg)
        {
            super.setBackground(bg);
            label.setBackground(bg);
        }
        @Override
        public void setForeground(Color fg)
        {
            super.setForeground(fg);
            label.setForeground(fg);
        }
        @Override
        protected void paintComponent(Graphics g) {
            // The whole cell area is filled with the current background first, so the filler
            // panels and the label's border area show the same colour.
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            super.paintComponent(g);
        }

        @Override
        public void setFont(Font font)
        {
            super.setFont(font);
            // bold fonts are applied through the label's html text
            if (font.isBold())  {
                // Builds on whatever text the label already holds, so the font must be set after
                // the cell text is in place to take effect on it.
                label.setText("<html><body><b>"+label.getText()+"</b></body></html>");
            } else {
                label.setText("<html><body>"+label.getText()+"</body></html>");
            }

        }
    };
    

    public AnnotatedDocumentRenderer() {
        label.setVerticalAlignment(SwingConstants.TOP);

        // Keeps 1 pixel above and below the text and 4 pixels at each side.
        label.setBorder(BorderFactory.createEmptyBorder(1, 2*2, 1, 2*2));
        GridBagConstraints c = new GridBagConstraints();
        // The layout is a filler panel, then the label, then another filler, one per row. Both
        // fillers have weighty 1 and the label has 0, so spare height is split evenly and the
        // label sits in the middle, stretched to the full width.
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weighty=1;
        c.insets = new Insets(0, 0, 0, 0);
        c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(new GPanel(), c);
        c.weighty=0;
        panel.add(label, c);
        c.weighty=1;
        c.gridheight = GridBagConstraints.REMAINDER;
        panel.add(new GPanel(), c);
        panel.setOpaque(true);
    }

    public JComponent renderComponent(JTable table, Object value, boolean selected, boolean focus, int r, int c) throws IllegalArgumentException {

        // A null cell shows as "-".
        if(value == null) {
            value = "-";
        }

        return setHtmlText(value.toString());
    }

    private JComponent setHtmlText(String text) {
        // The text is inserted without escaping, so any markup in a value is interpreted as HTML
        // by the label.
        label.setText("<html><body>"+text+"</body></html>");
        return panel;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) throws IllegalArgumentException {

        // Passes everything on to renderComponent.
        return renderComponent(table, value, isSelected, hasFocus, row, column);
    
    }

}
