package com.nordedex.geneious.privateApi.preferences;

import java.util.prefs.Preferences;

/**
 * A place to keep settings between runs, backed by a node of the user's {@link Preferences} (which the program
 * stores in its data directory, see {@code FilePreferencesFactory}).
 */
public class JavaPreferencesStorer {
    private final Preferences node;

    /**
     * A storer for the root of the user's preferences.
     */
    public JavaPreferencesStorer() {
        this(Preferences.userRoot());
    }

    private JavaPreferencesStorer(Preferences node) {
        this.node = node;
    }

    /**
     * @param name the name of a child node, created when first written to
     * @return a storer for the child node of this storer's node
     */
    public JavaPreferencesStorer getChild(String name) {
        return new JavaPreferencesStorer(node.node(name));
    }

    Preferences getNode() {
        return node;
    }
}
