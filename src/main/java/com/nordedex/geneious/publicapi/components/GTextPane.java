package com.nordedex.geneious.publicapi.components;

import javax.swing.JTextPane;

/**
 * The program's text pane: a {@link JTextPane} whose html is drawn in the look and feel's font and colours.
 */
public class GTextPane extends JTextPane {

    public GTextPane() {
        super();
        putClientProperty(HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
    }

    /**
     * Creates a pane that shows html like a label: not editable, transparent, and with links that open when
     * clicked.
     *
     * @param html the html to show; a missing {@code <html>} element is added
     */
    public static GTextPane createHtmlPane(String html) {
        GTextPane pane = new GTextPane();
        pane.setContentType("text/html");
        pane.setEditable(false);
        pane.setOpaque(false);
        pane.setBorder(null);
        pane.setText(html.trim().toLowerCase().startsWith("<html") ? html : "<html>" + html + "</html>");
        pane.addHyperlinkListener(new DefaultHyperlinkListener());
        return pane;
    }
}
