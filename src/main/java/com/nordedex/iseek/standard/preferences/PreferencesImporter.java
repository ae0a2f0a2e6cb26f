package com.nordedex.iseek.standard.preferences;

import com.nordedex.core.preferences.PreferencesReload;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.FileDialog;
import java.io.File;
import java.io.IOException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Loads preferences that {@link PreferencesExporter} saved from a file the user chooses. Values not in the file are
 * kept; licence records are never changed.
 */
public class PreferencesImporter {

    /**
     * Asks for a file and loads the preferences from it.
     */
    public PreferencesImporter() {
        File file = FileUtilities.getUserSelectedFile("Import Preferences", (directory, name) -> name.toLowerCase().endsWith(".xml"), FileDialog.LOAD);
        if (file == null) {
            return;
        }
        try {
            Element root = StringUtilities.parseElement(FileUtilities.getTextFromFile(file));
            if (!PreferencesExporter.ROOT_ELEMENT.equals(root.getName())) {
                throw new IOException(file.getName() + " does not contain exported preferences");
            }
            Preferences userRoot = Preferences.userRoot();
            for (Object child : root.getChildren(PreferencesExporter.NODE_ELEMENT)) {
                Element nodeElement = (Element) child;
                String path = nodeElement.getAttributeValue(PreferencesExporter.PATH_ATTRIBUTE);
                if (path == null || PreferencesExporter.isExcluded(path)) {
                    continue;
                }
                Preferences node = userRoot.node(path);
                for (Object entry : nodeElement.getChildren(PreferencesExporter.ENTRY_ELEMENT)) {
                    Element entryElement = (Element) entry;
                    String key = entryElement.getAttributeValue(PreferencesExporter.KEY_ATTRIBUTE);
                    String value = entryElement.getAttributeValue(PreferencesExporter.VALUE_ATTRIBUTE);
                    if (key != null && value != null) {
                        node.put(key, value);
                    }
                }
            }
            userRoot.flush();
            PreferencesReload.listeners.fire();
            Dialogs.showMessageDialog("The preferences were imported. Some of them take effect when " + ProductName.getProductName() + " is restarted.", "Preferences Imported");
        } catch (IOException | JDOMException | BackingStoreException e) {
            Dialogs.showMessageDialog("The preferences could not be imported: " + e.getMessage(), "Could Not Import Preferences", null, Dialogs.DialogIcon.ERROR);
        }
    }
}
