package com.nordedex.geneious.publicapi.components;

import javax.swing.JPopupMenu;

/**
 * The program's popup menu: a {@link JPopupMenu} that shows as a heavyweight window so that it is drawn over
 * heavyweight content such as embedded viewers.
 */
public class GPopupMenu extends JPopupMenu {

    public GPopupMenu() {
        super();
        setLightWeightPopupEnabled(false);
    }
}
