// Stand-in for org.virion.jam.panels.SearchPanelListener from JAM, the Swing application framework
// (not served by Maven Central or Debian under this package). Written from this program's callers only.
package org.virion.jam.panels;

/**
 * Told when the text of a {@link SearchPanel} asks for a search or for none.
 */
public interface SearchPanelListener {
    /**
     * @param searchText the (non-empty) text to search for
     */
    void searchStarted(String searchText);

    /**
     * The search text was cleared.
     */
    void searchStopped();
}
