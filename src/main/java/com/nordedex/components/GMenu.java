package com.nordedex.components;

import javax.swing.JMenu;

/**
 * The program's menu: a {@link JMenu} whose popup is heavyweight so that it is drawn over heavyweight content
 * such as embedded viewers.
 */
public class GMenu extends JMenu {

    public GMenu(String text) {
        super(text);
        getPopupMenu().setLightWeightPopupEnabled(false);
    }
}
