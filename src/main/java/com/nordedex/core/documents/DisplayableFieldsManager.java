package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Knows, for each class of plugin document, which displayable fields its documents provide themselves (values the
 * user edits only after a warning, see {@link #getReadOnlyFields(Class)}) and which fields a plugin asked to stop
 * showing (see {@link #removeFields(Class, List)}; kept in the preferences).
 */
public final class DisplayableFieldsManager {
    private static final String SEPARATOR = "\n";

    private static final Map<String, Map<String, Field>> providedFieldsByClass = new ConcurrentHashMap<String, Map<String, Field>>();
    private static final Map<String, Set<String>> removedCodesByClass = new ConcurrentHashMap<String, Set<String>>();

    private DisplayableFieldsManager() {
    }

    private static Preferences getRemovedFieldsPreferences() {
        return Preferences.userNodeForPackage(DisplayableFieldsManager.class).node("removedDisplayableFields");
    }

    /**
     * Reads the removed fields from the preferences; called once the data directory is in use.
     */
    public static void initialize() {
        removedCodesByClass.clear();
        Preferences preferences = getRemovedFieldsPreferences();
        try {
            for (String className : preferences.keys()) {
                String codes = preferences.get(className, "");
                if (!codes.isEmpty()) {
                    removedCodesByClass.put(className, Collections.synchronizedSet(new LinkedHashSet<String>(Arrays.asList(codes.split(SEPARATOR)))));
                }
            }
        } catch (BackingStoreException e) {
            Logs.warning("Could not read the removed displayable fields: " + e.getMessage());
        }
    }

    /**
     * Stops showing fields of documents of a class, now and in later sessions.
     *
     * @param fieldCodes the codes of the fields
     */
    public static void removeFields(Class<? extends PluginDocument> pluginClass, List<String> fieldCodes) {
        Set<String> removed = removedCodesByClass.computeIfAbsent(pluginClass.getName(), name -> Collections.synchronizedSet(new LinkedHashSet<String>()));
        String codes;
        synchronized (removed) {
            removed.addAll(fieldCodes);
            codes = String.join(SEPARATOR, removed);
        }
        Map<String, Field> provided = providedFieldsByClass.get(pluginClass.getName());
        if (provided != null) {
            provided.keySet().removeAll(fieldCodes);
        }
        getRemovedFieldsPreferences().put(pluginClass.getName(), codes);
    }

    /**
     * @return the fields that documents of the class provide themselves, as seen so far this session
     */
    public static List<Field> getReadOnlyFields(Class<? extends PluginDocument> documentClass) {
        Map<String, Field> provided = providedFieldsByClass.get(documentClass.getName());
        if (provided == null) {
            return Collections.emptyList();
        }
        synchronized (provided) {
            return new ArrayList<Field>(provided.values());
        }
    }

    /**
     * Records the fields a plugin document provides and returns those that are not removed.
     */
    static List<DocumentField> providedFields(Class<? extends PluginDocument> documentClass, List<DocumentField> fields) {
        Set<String> removed = removedCodesByClass.get(documentClass.getName());
        Map<String, Field> provided = providedFieldsByClass.computeIfAbsent(documentClass.getName(), name -> Collections.synchronizedMap(new LinkedHashMap<String, Field>()));
        List<DocumentField> shown = new ArrayList<DocumentField>(fields.size());
        for (DocumentField field : fields) {
            if (removed != null && removed.contains(field.getCode())) {
                continue;
            }
            shown.add(field);
            provided.putIfAbsent(field.getCode(), new Field(field));
        }
        return shown;
    }
}
