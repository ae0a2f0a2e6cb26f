package com.nordedex.geneious.publicapi.plugin;

/**
 * A page a plugin adds to the preferences window (see {@link GeneiousPlugin#getPluginPreferences()}); the program
 * registers one page per instance. Subclasses hold the settings shown on their page.
 */
public abstract class PluginPreferences {
}
