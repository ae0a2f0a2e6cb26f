package com.nordedex.geneious.publicapi.plugin;

/**
 * Told when a {@link DocumentViewer} stops being shown, so it can release what it holds.
 */
public interface NoLongerViewedListener {
    /**
     * @param isTemporary true if the viewer is expected to be shown again soon (for example the user switched to
     *                    another tab), false if it won't be used again
     */
    void noLongerViewed(boolean isTemporary);
}
