package com.nordedex.geneious.publicapi.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The main menu keeps one action per identifier, and the tool search refuses two actions with one identifier.
 */
public class GeneiousActionOptionsTest {

    @Test
    public void actionsOfOneNameWithOtherDescriptionsAreDifferentActions() {
        // as the Import and Export menus' "Geneious Preferences..."
        assertNotEquals(new GeneiousActionOptions("Geneious Preferences...", "Import preferences").getIdentifier(),
                new GeneiousActionOptions("Geneious Preferences...", "Export preferences").getIdentifier());
        // Actions with the same name and no description share an identifier, so the menu keeps
        // only one of them.
        assertEquals(new GeneiousActionOptions("Copy").getIdentifier(), new GeneiousActionOptions("Copy").getIdentifier());
    }

    @Test
    public void everyDividerIsAnActionOfItsOwn() {
        // A set collapses repeated identifiers, so its size shows how many are distinct.
        Set<String> identifiers = new HashSet<>();
        for (GeneiousAction divider : GeneiousActionOptions.MainMenu.File.getDividers()) {
            identifiers.add(divider.getIdentifier());
        }
        // A new divider must not share an identifier with any File menu divider. Otherwise the
        // size would be less than the count plus one.
        identifiers.add(new GeneiousAction.Divider().getIdentifier());
        assertEquals(GeneiousActionOptions.MainMenu.File.getDividers().size() + 1, identifiers.size());
    }
}
