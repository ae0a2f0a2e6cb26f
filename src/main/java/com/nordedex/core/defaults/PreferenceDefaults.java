package com.nordedex.core.defaults;

import com.nordedex.geneious.publicapi.utilities.Logs;

import java.util.Arrays;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Puts the user's preferences back to their defaults by forgetting what was stored: the settings of the user
 * interface (window positions and sizes, table columns, dialog and option settings). The licence, trial and
 * installation records are kept.
 */
public final class PreferenceDefaults {
    /** the preference nodes of the user interface's packages */
    private static final List<String> RESTORED_NODES = Arrays.asList("/com/nordedex/iseek", "/com/nordedex/geneious/publicapi");
    /** nodes within those that hold licence and trial records */
    private static final List<String> KEPT_NODES = Arrays.asList("/com/nordedex/iseek/license", "/com/nordedex/geneious/publicapi/components/dialogStates");

    private PreferenceDefaults() {
    }

    /**
     * Forgets the stored user interface settings; the program uses their defaults from now on.
     */
    public static void restoreAll() {
        Preferences root = Preferences.userRoot();
        try {
            for (String path : RESTORED_NODES) {
                if (root.nodeExists(path)) {
                    clear(root.node(path));
                }
            }
            root.flush();
        } catch (BackingStoreException e) {
            Logs.warning("Could not restore the default preferences: " + e.getMessage());
        }
    }

    /**
     * Removes the node's values and those of its descendants, and the descendants that hold no kept node.
     */
    private static void clear(Preferences node) throws BackingStoreException {
        if (KEPT_NODES.contains(node.absolutePath())) {
            return;
        }
        node.clear();
        for (String childName : node.childrenNames()) {
            Preferences child = node.node(childName);
            if (holdsKeptNode(child.absolutePath())) {
                clear(child);
            } else {
                child.removeNode();
            }
        }
    }

    private static boolean holdsKeptNode(String path) {
        for (String kept : KEPT_NODES) {
            if (kept.equals(path) || kept.startsWith(path + "/")) {
                return true;
            }
        }
        return false;
    }
}
