package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.util.HashSet;
import java.util.Set;

/**
 * Names for folders moved into another folder.
 */
public final class FolderNameUtilities {

    private FolderNameUtilities() {
    }

    /**
     * @param folder           the folder to move
     * @param newParent        where it goes
     * @param alreadyTakenNames names already given to other folders going there too, or null
     * @return the folder's name, or the name with the lowest number " (2)", " (3)"... that neither a sub folder of
     * the new parent nor the taken names have
     */
    public static String getUniqueFolderName(WritableDatabaseService folder, WritableDatabaseService newParent, Set<String> alreadyTakenNames) {
        Set<String> taken = new HashSet<String>();
        if (alreadyTakenNames != null) {
            taken.addAll(alreadyTakenNames);
        }
        for (GeneiousService child : newParent.getChildServices()) {
            if (child instanceof WritableDatabaseService && child != folder) {
                taken.add(((WritableDatabaseService) child).getFolderName());
            }
        }
        String name = folder.getFolderName();
        String candidate = name;
        for (int number = 2; taken.contains(candidate); number++) {
            candidate = name + " (" + number + ")";
        }
        return candidate;
    }
}
