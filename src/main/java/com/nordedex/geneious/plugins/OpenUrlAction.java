package com.nordedex.geneious.plugins;

import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.net.URL;

/**
 * Opens a web page in the system's browser. The address comes from the program's settings (see
 * {@link com.nordedex.geneious.common.ProductName#links}); without one the action is disabled.
 */
public class OpenUrlAction extends NordedexAction {

    /**
     * Options for an action that opens a web page: shown with the external link icon.
     */
    public static class UrlOptions extends GeneiousActionOptions {
        /**
         * @param description the tooltip; may be null
         */
        public UrlOptions(String name, String description) {
            super(name, description, StandardIcons.externalLink.getIcons());
        }
    }

    private final URL url;

    /**
     * @param url the page to open; null if the setting holding it is missing
     */
    public OpenUrlAction(String name, URL url) {
        this(new UrlOptions(name, null), url);
    }

    /**
     * @param url the page to open; null if the setting holding it is missing
     */
    public OpenUrlAction(UrlOptions options, URL url) {
        super(options);
        this.url = url;
        setEnabled(url != null);
    }

    @Override
    public void actionDone(ActionEvent e) {
        if (url == null) {
            return;
        }
        Component parent = e != null && e.getSource() instanceof Component ? (Component) e.getSource() : null;
        SystemUtilities.openUrl(url, parent);
    }
}
