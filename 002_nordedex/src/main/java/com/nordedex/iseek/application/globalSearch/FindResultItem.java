/*
 * Adapts a Findable.FindResult, a match inside a document, to the search result contract. The
 * constructor gives the base class placeholder values: relevance 1 with no ranks, an empty name
 * and description, a zero timestamp and no icons. The getters are overridden to read from the find
 * result instead. The base class's compareItems still reads its own private fields, so for these
 * items it sees zero time and an empty name, whatever the find result holds. select and deselect
 * preview and undo the selection, and execute commits it.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.plugin.Icons;

import org.jdom.Element;

final class FindResultItem extends SearchResultItem {

    private final Findable.FindResult findResult;
    private final long discoveryTime;
    private final String key;

    /**
     * This counter is shared by all instances. Each constructor call takes the next value, so keys
     * run "0", "1", "2" and so on, and two items never compare equal even when they wrap the same
     * find result.
     */
    private static long counter = 0;

    public FindResultItem(Findable.FindResult findResult, long discoveryTime) {
        super(new SearchRelevance(1, new int[0]), "", "", 0, null);
        this.findResult = findResult;
        this.discoveryTime = discoveryTime;
        key = ""+counter++;
    }

    @Override
    public void execute() {
        // This passes false where select passes true; the find result decides what the flag
        // changes.
        findResult.executeSelection(false);
    }

    @Override
    public boolean isEnabled() {
        return findResult.isEnabled();
    }

    @Override
    public SearchResultItemType getType() {
        return SearchResultItemType.WITHIN_DOCUMENT;
    }

    @Override
    public void addAttributes(Element resultElement) {
        resultElement.setAttribute("discoveryTimeMs", String.valueOf(discoveryTime));
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Icons getIcons2() {
        return findResult.getIcons();
    }

    @Override
    public String getName() {
        return findResult.getName();
    }

    @Override
    public String getDescription() {
        return findResult.getDescription();
    }

    @Override
    public String getTimeStampText() {
        // The find result may supply location text here instead of a time.
        return findResult.getTimeStampOrLocationText();
    }

    @Override
    public String getUnavailableReason() {
        return findResult.getReasonIfNotEnabled();
    }

    @Override
    public void select() {
        // A disabled result is not previewed, and deselect applies the same check before asking
        // the find result to undo.
        if(findResult.isEnabled()) findResult.executeSelection(true);
    }

    @Override
    public void deselect() {
        if(findResult.isEnabled()) findResult.undoExecuteSelection();
    }

    @Override
    public int getExcludedCount() {
        return findResult.getNumberOfExcludedResults();
    }
}
