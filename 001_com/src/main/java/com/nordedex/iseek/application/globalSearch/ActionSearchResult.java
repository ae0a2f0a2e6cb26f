/*
 * Wraps a GeneiousAction as a global-search result. The constructor hands the action's search
 * name, description, priority and icons to SearchResultItem. The action's own enabled state,
 * pro-only flag and location in the menus feed the other methods. execute fires the action with a
 * synthetic ACTION_PERFORMED event, and the result's key is the name supplied by the caller.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.License;

import java.awt.event.ActionEvent;
import java.util.Optional;

final class ActionSearchResult extends SearchResultItem {

    private final GeneiousAction action;
    private final String name;

    public ActionSearchResult(SearchRelevance context, long priority, GeneiousAction action, String name) {
        // A static helper is used because the description must be worked out before super runs; a
        // null description reaches the superclass as "".
        super(context, action.getOptions().getSearchName(), getDescriptionOf(action), priority, action.getOptions().getIcons());
        this.action = action;
        this.name = name;
    }

    private static String getDescriptionOf(GeneiousAction action) {
        return action.getDescription() != null ? action.getDescription() : "";
    }

    @Override
    public void execute() {
        NonInstantiable eventSource = new NonInstantiable();
        ActionEvent event = new ActionEvent(eventSource, ActionEvent.ACTION_PERFORMED, "");
        this.action.actionPerformed(event);
    }

    @Override
    public boolean isEnabled() {
        // Enabled only when the action is enabled and it is either not pro-only or the pro licence
        // is active.
        return action.isEnabled() && (!action.isProOnly() || License.isProVersion());
    }

    @Override
    public String getDescription() {
        // Unlike the value passed to the superclass, this returns the action's raw description,
        // which can be null.
        return action.getDescription();
    }

    public Optional<String> getMenuLocation() {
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
        return name;
    }
}
