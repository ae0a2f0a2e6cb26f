package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.jdom.Element;

/**
 * Saves the user's preferences to a file the user chooses, for {@link PreferencesImporter} to load on another
 * computer or data location. The licence records and the saved proxy password are left out.
 */
public class PreferencesExporter {

    static final String ROOT_ELEMENT = "geneiousPreferences";
    static final String NODE_ELEMENT = "node";
    static final String ENTRY_ELEMENT = "entry";
    static final String PATH_ATTRIBUTE = "path";
    static final String KEY_ATTRIBUTE = "key";
    static final String VALUE_ATTRIBUTE = "value";

    /** the preference nodes of the user interface's packages */
    static final List<String> EXPORTED_NODES = Arrays.asList("/com/nordedex/iseek", "/com/nordedex/geneious/publicapi");
    /** nodes within those that hold licence records, which belong to this computer, and the saved proxy password entry */
    static final List<String> EXCLUDED_NODES = Arrays.asList("/com/nordedex/iseek/license", "/com/nordedex/iseek/standard/preferences/proxyPassword");

    /**
     * Asks for a file and saves the preferences to it.
     */
    public PreferencesExporter() {
        File file = FileUtilities.getUserSelectedSaveFile("Export", "Export Preferences", "Preferences.xml", "xml");
        if (file == null) {
            return;
        }
        try {
            Element root = new Element(ROOT_ELEMENT);
            Preferences userRoot = Preferences.userRoot();
            for (String path : EXPORTED_NODES) {
                if (userRoot.nodeExists(path)) {
                    addNode(root, userRoot.node(path));
                }
            }
            FileUtilities.writeTextToFile(file, StringUtilities.formatElement(root));
            Dialogs.showMessageDialog("The preferences were saved to " + file.getAbsolutePath(), "Preferences Exported");
        } catch (IOException | BackingStoreException e) {
            Dialogs.showMessageDialog("The preferences could not be exported: " + e.getMessage(), "Could Not Export Preferences", null, Dialogs.DialogIcon.ERROR);
        }
    }

    private static void addNode(Element root, Preferences node) throws BackingStoreException {
        if (isExcluded(node.absolutePath())) {
            return;
        }
        String[] keys = node.keys();
        if (keys.length > 0) {
            Element nodeElement = new Element(NODE_ELEMENT).setAttribute(PATH_ATTRIBUTE, node.absolutePath());
            for (String key : keys) {
                String value = node.get(key, null);
                if (value != null && !isExcluded(node.absolutePath() + "/" + key)) {
                    nodeElement.addContent(new Element(ENTRY_ELEMENT).setAttribute(KEY_ATTRIBUTE, key).setAttribute(VALUE_ATTRIBUTE, value));
                }
            }
            root.addContent(nodeElement);
        }
        for (String childName : node.childrenNames()) {
            addNode(root, node.node(childName));
        }
    }

    /**
     * @return true if the node at this path isn't exported or imported, or the node/key entry at it isn't exported
     */
    static boolean isExcluded(String path) {
        for (String excluded : EXCLUDED_NODES) {
            if (path.equals(excluded) || path.startsWith(excluded + "/")) {
                return true;
            }
        }
        for (String exported : EXPORTED_NODES) {
            if (path.equals(exported) || path.startsWith(exported + "/")) {
                return false;
            }
        }
        return true;
    }
}
