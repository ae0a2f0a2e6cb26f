/*
 * Mutable depth and scope pair that fires its registered listeners after each setter call, even
 * when the value is unchanged; the constructors never fire.
 */
package com.nordedex.iseek.application.globalSearch;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

final class SearchOptions {
    private SearchDepth depth;
    private SearchScope scope;
    private final SimpleListenerManager listeners = new SimpleListenerManager();

    public SearchOptions() {
        this(SearchDepth.getDefaultValue(), SearchScope.getDefaultValue());
    }

    /**
     * No null check, so null values are stored as given.
     */
    public SearchOptions(SearchDepth depth, SearchScope scope) {
        this.depth = depth;
        this.scope = scope;
    }

    public SearchDepth getDepth() {
        return depth;
    }

    public void setDepth(SearchDepth depth) {
        this.depth = depth;
        notifyListeners();
    }

    public SearchScope getScope() {
        return scope;
    }

    public void setScope(SearchScope scope) {
        this.scope = scope;
        notifyListeners();
    }

    private void notifyListeners() {
        listeners.fire();
    }

    void addListener(SimpleListener listener) {
        listeners.add(listener);
    }

    public void resetToDefaults() {
        // Fires listeners twice, so a listener can see the default depth paired with the old
        // scope.
        setDepth(SearchDepth.getDefaultValue());
        setScope(SearchScope.getDefaultValue());
    }
}
