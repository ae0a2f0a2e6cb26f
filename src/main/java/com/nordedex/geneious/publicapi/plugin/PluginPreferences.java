package com.nordedex.geneious.publicapi.plugin;

/**
 * A page a plugin adds to the preferences window (see {@link GeneiousPlugin#getPluginPreferences()}); the program
 * registers one page per instance. The page shows the {@link Options} a subclass creates; their values are kept in
 * the user's preferences ({@link Options#savePreferences()}) and are read back when the options are first used.
 */
public abstract class PluginPreferences {

    private Options options;

    /**
     * @return the title of the page, shown on its tab
     */
    public abstract String getTitle();

    /**
     * @return the settings the page shows, with their default values
     */
    protected abstract Options createOptions();

    /**
     * @return the settings of the page, holding the values last saved (created on first use)
     */
    public final synchronized Options getOptions() {
        if (options == null) {
            options = createOptions();
            options.restorePreferences();
        }
        return options;
    }
}
