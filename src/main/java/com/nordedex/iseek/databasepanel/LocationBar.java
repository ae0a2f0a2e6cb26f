package com.nordedex.iseek.databasepanel;

import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

/**
 * The "breadcrumbs" path of a folder, shown under its documents: the names of the folders from the top of its
 * database down to it. Clicking a name selects that folder.
 */
class LocationBar extends GPanel {

    private static final String SEPARATOR = " \u203A ";

    private final DatabaseService service;

    LocationBar(DatabaseService service) {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        this.service = service;
        setBorder(new EmptyBorder(2, 5, 2, 5));
        buildPath();
    }

    /**
     * Called when the folder is selected: shows its path as it is now (folders may have been renamed or moved).
     */
    void serviceSelected() {
        buildPath();
    }

    private void buildPath() {
        removeAll();
        List<GeneiousService> path = new ArrayList<GeneiousService>();
        for (GeneiousService folder = service; folder != null; folder = folder.getParentService()) {
            path.add(folder);
        }
        Collections.reverse(path);
        for (int i = 0; i < path.size(); i++) {
            final GeneiousService folder = path.get(i);
            JLabel label = new GLabel(folder.getName(), true);
            if (i == path.size() - 1) {
                label.setFont(label.getFont().deriveFont(Font.BOLD));
            } else {
                label.setForeground(UI.General.getTextSecondaryColor());
                label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                label.setToolTipText("Go to " + folder.getName());
                label.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        ListSearch.selectServiceById(folder.getUniqueID());
                    }
                });
            }
            add(label);
            if (i < path.size() - 1) {
                JLabel separator = new GLabel(SEPARATOR, true);
                separator.setForeground(UI.General.getTextSecondaryColor());
                add(separator);
            }
        }
        revalidate();
        repaint();
    }
}
