package com.nordedex.geneious.publicapi.databaseservice;

import java.awt.Color;

/**
 * A service (e.g. a folder) the user can give a color, shown in the service tree.
 */
public interface ColorableService {
    /**
     * @param inherited true to return the color of the nearest colored service above this one when this one has none
     * @return the service's color, or null if it has none
     */
    Color getColor(boolean inherited);

    /**
     * @param color the new color, or null to remove it
     */
    void setColor(Color color);
}
