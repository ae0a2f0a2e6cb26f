package com.nordedex.geneious.plugins;

import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

/**
 * The base of the plugins that come with the program. The plugin manager and loader treat these as the program's
 * own (for example no address for crash reports is asked of them).
 */
public abstract class NordedexGeneiousPlugin extends GeneiousPlugin {

    /** The author of the program's own plugins. */
    private static final String AUTHORS = "Nordedex";

    @Override
    public String getAuthors() {
        return AUTHORS;
    }

    /**
     * @return the description: the program's own plugins have no separate help
     */
    @Override
    public String getHelp() {
        return getDescription();
    }
}
