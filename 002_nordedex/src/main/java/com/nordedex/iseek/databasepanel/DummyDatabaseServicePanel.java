/*
 * Builds a service panel that shows a service node's title and a clickable link to its URL as
 * centered HTML, and reports no status provider.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.core.services.GeneiousServiceNode;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.GEditorPane;

import javax.swing.JEditorPane;

import org.virion.jam.panels.StatusProvider;

public class DummyDatabaseServicePanel extends ServicePanel {

    public DummyDatabaseServicePanel(GeneiousServiceNode node) {
        // A null node yields an empty panel with no label added.
        if(node != null) {
            String text = "<center><font color=#CC0033 size=7>" + node.getTitle() + "</font><br>" +
                    "<a href=\"" + node.getUrl() + "\"><font color=#0066CC size=6 >" + node.getUrl() + "</font></a>";
            JEditorPane label = new GEditorPane("text/html", text);
            // The pane is read-only and non-opaque, so the HTML shows as a label on the panel
            // background rather than as an editable box.
            label.setEditable(false);
            label.setOpaque(false);
            add(label);
            label.addHyperlinkListener(new DefaultHyperlinkListener());
        }
    }

    @Override
    public StatusProvider getStatusProvider() {
        return null;
    }
}
