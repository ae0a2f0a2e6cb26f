/*
 * Wraps a GeneiousAction as a search result. The constructor copies the search name, description
 * and icons from the action's options into the base item, and execute fires the action with a new
 * ACTION_PERFORMED event. The key is the unique id the caller passes in, so the base class's
 * equals and hashCode treat two action items as the same result only when those ids match.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.License;

import java.awt.event.ActionEvent;
import java.util.Optional;

final class ActionResultItem extends SearchResultItem {

    private final GeneiousAction action;
    private final String uniqueId;

    public ActionResultItem(SearchRelevance relevance, long timestamp, GeneiousAction action, String uniqueId) {
        // A null action description becomes an empty string here, because the base constructor
        // rejects a null description.
        super(relevance, action.getOptions().getSearchName(), getActionDescription(action), timestamp, action.getOptions().getIcons());
        this.action = action;
        this.uniqueId = uniqueId;
    }

    private static String getActionDescription(GeneiousAction action) {
        return action.getDescription() != null ? action.getDescription() : "";
    }

    @Override
    public void execute() {
        Object sender = new NonInstantiable();
        ActionEvent e = new ActionEvent(sender, ActionEvent.ACTION_PERFORMED, "");
        action.actionPerformed(e);
    }

    @Override
    public boolean isEnabled() {
        // The item is disabled when the action itself is disabled, or when the action is pro-only
        // and License.isProVersion() is false; an action that is not pro-only ignores the license.
        return action.isEnabled() && (!action.isProOnly() || License.isProVersion());
    }

    @Override
    public String getUnavailableReason() {
        // This returns the raw action description, which can be null, unlike the empty-string
        // fallback used for the displayed description.
        return action.getDescription();
    }

    public Optional<String> getLocationInMenu2() {
        return action.getOptions().getLocationInMenu();
    }

    public boolean isWorkflow2() {
        return action.getOptions().isWorkflow();
    }

    @Override
    public SearchResultItemType getType() {
        return SearchResultItemType.ACTION;
    }

    @Override
    public String getKey() {
        return uniqueId;
    }

}
