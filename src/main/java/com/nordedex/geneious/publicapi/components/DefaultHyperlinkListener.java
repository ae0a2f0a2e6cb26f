package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Opens a clicked link in the system's web browser.
 */
public class DefaultHyperlinkListener implements HyperlinkListener {

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
            return;
        }
        URL url = e.getURL();
        if (url == null) {
            try {
                url = new URL(e.getDescription());
            } catch (MalformedURLException ex) {
                Logs.warning("Can't open link " + e.getDescription() + ": " + ex.getMessage());
                return;
            }
        }
        Component parent = e.getSource() instanceof Component ? (Component) e.getSource() : null;
        SystemUtilities.openUrl(url, parent);
    }
}
