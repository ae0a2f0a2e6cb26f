package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginPreferences;

/**
 * The Documents page of the preferences: which fields of the documents the table viewers show.
 */
public class DocumentPluginPreferences extends PluginPreferences {

    private static final String SHOW_ALL_FIELDS = "showAllFields";

    private static final DocumentPluginPreferences INSTANCE = new DocumentPluginPreferences();

    private DocumentPluginPreferences() {
    }

    public static DocumentPluginPreferences getInstance() {
        return INSTANCE;
    }

    public String getTitle() {
        return "Documents";
    }

    protected Options createOptions() {
        Options options = new Options(DocumentPluginPreferences.class);
        options.addBooleanOption(SHOW_ALL_FIELDS, "Show all fields in table viewers (location, URN, size and notes)", false);
        return options;
    }

    /**
     * @return true if the table viewers show the documents' extended fields too, false for their displayable fields
     */
    public boolean isShowingAllFields() {
        return Boolean.TRUE.equals(getOptions().getValue(SHOW_ALL_FIELDS));
    }
}
