package com.nordedex.iseek.databasepanel;

import javax.swing.JPanel;

/**
 * Panel shown when we are browsing the database
 */


public class BrowsePanel extends JPanel {
    /**
     * Creates a new instance of BrowsePanel
     */
    BrowsePanel() {
    }
}
