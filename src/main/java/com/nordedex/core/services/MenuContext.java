package com.nordedex.core.services;

/**
 * The main window's menus as seen by a service node: told which service is selected so it can offer that
 * service's actions, and handed to the service panels it creates.
 */
public interface MenuContext {

    /**
     * @param service the service now selected in the service tree
     */
    void serviceSelected(GeneiousServiceNode service);

    /**
     * The previously selected service is no longer selected.
     */
    void serviceUnselected();
}
