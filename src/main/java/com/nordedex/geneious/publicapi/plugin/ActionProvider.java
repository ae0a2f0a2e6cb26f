package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;

import java.util.Collections;
import java.util.List;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * The actions a {@link DocumentViewer} offers: its own toolbar actions, and what the standard edit actions
 * (cut, copy, paste, undo...) and navigation actions do while it has the focus. An action a viewer doesn't offer
 * is null (or an empty list).
 */
public abstract class ActionProvider {
    private final SimpleListenerManager actionsChangedListeners = new SimpleListenerManager();

    public GeneiousAction getSaveAction() {
        return null;
    }

    public GeneiousAction getCutAction() {
        return null;
    }

    public GeneiousAction getCopyAction() {
        return null;
    }

    public GeneiousAction getPasteAction() {
        return null;
    }

    public GeneiousAction getDeleteAction() {
        return null;
    }

    public GeneiousAction getUndoAction() {
        return null;
    }

    public GeneiousAction getRedoAction() {
        return null;
    }

    public GeneiousAction getSelectAllAction() {
        return null;
    }

    public GeneiousAction getBackAction() {
        return null;
    }

    public GeneiousAction getForwardAction() {
        return null;
    }

    /**
     * @return actions shown on the viewer's toolbar
     */
    public List<GeneiousAction> getOtherActions() {
        return Collections.emptyList();
    }

    /**
     * @return components (other than actions) the viewer puts on its toolbar, after its other actions
     */
    public List<GeneiousActionToolbar.CustomToolbarComponent> getCustomToolbarComponents() {
        return Collections.emptyList();
    }

    /**
     * @return actions the viewer puts in the main menus while it is shown
     */
    public List<GeneiousAction> getExternalActions() {
        return Collections.emptyList();
    }

    /**
     * @param listener told when the viewer's set of actions changes
     */
    public void addActionsChangedListener(SimpleListener listener) {
        actionsChangedListeners.add(listener);
    }

    /**
     * Tells listeners that the actions returned by this provider changed.
     */
    protected void fireActionsChanged() {
        actionsChangedListeners.fire();
    }
}
