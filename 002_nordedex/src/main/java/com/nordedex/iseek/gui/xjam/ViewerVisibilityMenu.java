/*
 * Adds a right-click menu to a tabbed pane that shows or hides individual document viewers. Each
 * factory's visibility is a boolean in a preferences node, keyed by the factory's name. Choosing a
 * menu item flips that boolean and then calls the supplied reloader, which redraws the viewers.
 */
package com.nordedex.iseek.gui.xjam;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.prefs.Preferences;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;

public class ViewerVisibilityMenu {
    public static void attachPopupMenu(
            final JTabbedPane pane,
            final DocumentViewerFactory[] factories,
            final Runnable viewerReloader
    ) {
        // The popup trigger is checked on click, press and release, because Swing platforms differ
        // on which mouse event reports it.
        pane.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent event) {
                if (event.isPopupTrigger()) {
                    showPopupMenu(event, pane, factories, viewerReloader);
                }
            }

            public void mouseReleased(MouseEvent event) {
                if (event.isPopupTrigger()) {
                    showPopupMenu(event, pane, factories, viewerReloader);
                }
            }

            public void mousePressed(MouseEvent event) {
                if (event.isPopupTrigger()) {
                    showPopupMenu(event, pane, factories, viewerReloader);
                }
            }
        });
    }

    private static void showPopupMenu(
            MouseEvent event,
            final JTabbedPane pane,
            final DocumentViewerFactory[] factories,
            final Runnable viewerReloader
    ) {
        JPopupMenu menu = new JPopupMenu();

        // The menu is rebuilt on every trigger, so each check box shows the visibility stored at
        // the moment the menu opens.
        for (final DocumentViewerFactory factory : factories) {
            GeneiousAction viewerAction = new GeneiousAction("Dev-Only: Show :" + factory.getName()) {
                public void actionPerformed(ActionEvent actionEvent) {
                    // Toggling reads the stored value and writes its negation. The reloader runs
                    // afterwards, so it sees the new setting.
                    setViewerVisible(factory, !isViewerVisible(factory));
                    viewerReloader.run();
                }
            };
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(viewerAction);
            item.setSelected(isViewerVisible(factory));
            menu.add(item);
        }

        menu.show(pane, event.getX(), event.getY());
    }

    private static Preferences getVisibilityPreferences() {
        return Preferences.userNodeForPackage(ViewerVisibilityMenu.class).node("visibleViewerFactories");
    }

    public static boolean isViewerVisible(DocumentViewerFactory factory) {
        // An unset key defaults to true, so a factory with no stored entry is visible. Two
        // factories with the same name share one entry.
        return getVisibilityPreferences().getBoolean(factory.getName(), true);
    }

    private static void setViewerVisible(DocumentViewerFactory factory, boolean visible) {
        getVisibilityPreferences().putBoolean(factory.getName(), visible);
    }
}
