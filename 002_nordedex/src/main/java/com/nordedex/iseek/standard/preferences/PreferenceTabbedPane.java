/*
 * Tabbed pane with one tab per preference page, each page's component padded inside a panel, using
 * scrolling tabs. The selected tab is remembered by its title under the key "selectedPage" in Java
 * user preferences for this package. saveSelectedTab writes that title, and
 * restoreSavedSelectedTab reselects the matching tab, so it only works after initialiseTabs has
 * built the tabs.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.components.GPanel;

import java.awt.BorderLayout;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JTabbedPane;

public class PreferenceTabbedPane extends JTabbedPane {

    private static Preferences getPrefs() {
        return Preferences.userNodeForPackage(PreferenceTabbedPane.class);
    }

    public PreferenceTabbedPane() {

        setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

    }

    public void initialiseTabs(List<PreferencePage> PreferencePanes) {
        // Clears the existing tabs first, so calling this again rebuilds the pane rather than
        // appending duplicates.
        this.removeAll();
        for (PreferencePage pane1 : PreferencePanes) {
            PreferencePage pane = pane1;
            GPanel panel = new GPanel(new BorderLayout());
            panel.add(pane.getComponent(), BorderLayout.CENTER);
            panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
            this.addTab(pane.getTitle(), pane.getIcon(), panel);
        }
    }

    public void restoreSavedSelectedTab() {
        // With nothing saved the default is "", which matches no title in practice, so the current
        // selection is left as it is; the first tab with an equal title wins.
        String selectedTab = getPrefs().get("selectedPage", "");
        for (int i = 0; i < this.getTabCount(); i++) {
            if (this.getTitleAt(i).equals(selectedTab)) {
                this.setSelectedIndex(i);
                return;
            }
        }


    }

    public void saveSelectedTab() {
        int selectedIndex = this.getSelectedIndex();
        // getSelectedIndex is -1 when there are no tabs, so nothing is written in that case.
        if (selectedIndex >= 0) {
            String title = getTitleAt(selectedIndex);
            getPrefs().put("selectedPage", title);
        }
    }

}
