package com.nordedex.geneious.plugins;

import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;

import javax.swing.KeyStroke;

/**
 * Options for the program's own actions, with one position that orders the action wherever it appears: in its main
 * menu, in popup menus (and submenus) and in toolbars.
 */
public class NordedexActionOptions extends GeneiousActionOptions {

    /**
     * @param position the order among the other actions, from 0 (first) to 1 (last)
     */
    public NordedexActionOptions(String name, String description, Icons icons, double position) {
        super(name, description, icons);
        setPosition(position);
    }

    /**
     * @param mainMenuLocation the main menu the action is in
     * @param position         the order among the other actions, from 0 (first) to 1 (last). Boxed so that a null
     *                         third argument (no icons) picks {@link #NordedexActionOptions(String, String, Icons, double)}.
     */
    public NordedexActionOptions(String name, String description, MainMenu mainMenuLocation, Double position) {
        super(name, description);
        setMainMenuLocation(mainMenuLocation(mainMenuLocation));
        setPosition(position);
    }

    /**
     * The same as {@link GeneiousActionOptions#GeneiousActionOptions(String, String, Icons, Category, MainMenu, boolean,
     * boolean, KeyStroke, boolean)} with a position.
     */
    public NordedexActionOptions(String name, String description, Icons icons, Category category, MainMenu mainMenuLocation,
                                 boolean inPopupMenu, boolean inMainToolbar, KeyStroke shortcut, boolean proOnly, double position) {
        super(name, description, icons, category, mainMenuLocation(mainMenuLocation), inPopupMenu, inMainToolbar, shortcut, proOnly);
        setPosition(position);
    }

    /**
     * A copy of other options (with the same identifier) at the given position.
     */
    public NordedexActionOptions(GeneiousActionOptions options, double position) {
        super(options);
        setPosition(position);
    }

    private static MainMenu mainMenuLocation(MainMenu mainMenuLocation) {
        return mainMenuLocation == null ? MainMenu.NotPresent : mainMenuLocation;
    }

    /**
     * Moves the action to the position in its main menus, popup menus and toolbar, leaving where it appears as it is.
     */
    private void setPosition(double position) {
        setMainMenuLocations(getMainMenuLocations(), position);
        setInPopupMenu(isInPopupMenu(), position);
        setInMainToolbar(isInMainToolbar(), position);
    }
}
