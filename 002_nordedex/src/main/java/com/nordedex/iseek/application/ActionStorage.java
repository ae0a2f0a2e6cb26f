/*
 * Keeps the bookkeeping that ties each GeneiousAction to the Swing menu items and toolbar buttons
 * made for it, letting several actions with the same identifier share one set of components.
 * addToMenu and addToToolbar create components only for the first action of an identifier, and
 * later actions just join its list; the remove methods hand the components back only when the last
 * sharer leaves. refreshAction attaches a property listener that copies name, description and
 * toggle changes from an action onto its components. Enabled state depends on the disabled-action
 * set together with a registry of actions per owner node, which updateEnabledStates consults.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.GMenu;
import com.nordedex.core.services.GeneiousServiceNode;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.utilities.GuiUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * A helper class for Menu helper that stores maps of all the actions in the menus and toolbar
 *
 */
class ActionStorage {
    /**
     * The first action added for an identifier is the one whose components were created; later
     * sharers are appended after it.
     */
    final HashMap<String, List<GeneiousAction>> menuActionsByIdentifier = new HashMap<String, List<GeneiousAction>>();  //holds a list because of shared actions
    /**
     * Every sharer of an identifier points at this same list instance, so the components belong to
     * the identifier rather than to any one action.
     */
    final HashMap<String, List<JComponent>> menuItemsByIdentifier = new HashMap<String, List<JComponent>>();  //holds a list because of shared actions
    /**
     * For shared actions several keys map to the one list stored in menuItemsByIdentifier under
     * their common identifier.
     */
    final HashMap<GeneiousAction, List<JComponent>> menuItemsByAction = new HashMap<GeneiousAction, List<JComponent>>();
    final HashMap<String, List<GeneiousAction>> toolbarActionsByIdentifier = new HashMap<String, List<GeneiousAction>>();  //holds a list because of shared actions
    final HashMap<String, AbstractButton> toolbarButtonsByIdentifier = new HashMap<String, AbstractButton>();
    /**
     * Like the menu maps, sharers of an identifier all map to the one button created for the first
     * of them.
     */
    final HashMap<GeneiousAction, AbstractButton> toolbarButtonsByAction = new HashMap<GeneiousAction, AbstractButton>();
    private Set<GeneiousAction> disabledActions = new HashSet<GeneiousAction>(); //actions whose components start disabled and whose enabled state is refreshed here
    /**
     * Filled by putShortcutAction, where a later action with the same identifier replaces the
     * earlier one; updateEnabledStates uses it to rebind menu items instead of disabling them.
     */
    private Map<String, GeneiousAction> shortcutActions = new HashMap<String, GeneiousAction>(); // <id, action>
    private final ActionRegistry actionRegistry = new ActionRegistry();
    final PropertyChangeListener propertyListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            // The cast holds because refreshAction is the only place in this class that attaches
            // the listener, and it does so only to GeneiousActions.
            GeneiousAction action = (GeneiousAction)evt.getSource();
            AbstractButton toolbarButton = toolbarButtonsByAction.get(action);
            // For shared actions this list is the identifier's common list, so a change on any
            // sharer reaches the shared components.
            List<JComponent> menuItems = menuItemsByAction.get(action);
            if(menuItems == null) {
                // an action without menu items: one pass without a menu item still updates its toolbar button
                menuItems = Collections.singletonList(null);
            }

            // The toolbar button is updated inside the loop, so it is set again with the same
            // value once per menu item.
            for(JComponent menuItemObject : menuItems) {
                // Components that are not JMenuItems get null here, which leaves only the toolbar
                // part of each branch to run.
                JMenuItem menuItem = (menuItemObject instanceof JMenuItem) ? (JMenuItem)menuItemObject : null;

                if(action instanceof GeneiousAction.ToggleAction && (evt.getPropertyName().equals("GeneiousActionToggled"))) {
                    // A shared component may currently be bound to another sharer; only the action
                    // it is bound to drives its selected state, while name and description updates
                    // skip this check.
                    if(menuItem != null && menuItem.getAction() == action) {
                        menuItem.setSelected(((GeneiousAction.ToggleAction)action).isSelected());
                    }
                    if(toolbarButton != null && toolbarButton.getAction() == action) {
                        toolbarButton.getModel().setSelected(((GeneiousAction.ToggleAction)action).isSelected());
                        // The border is painted only while the toggle is selected, which is what
                        // shows the pressed state on the toolbar.
                        toolbarButton.setBorderPainted(((GeneiousAction.ToggleAction)action).isSelected());
                    }
                }

                if(evt.getPropertyName().equals("GeneiousActionName")) {
                    if(menuItem != null) {
                        menuItem.setText(action.getName());
                    }
                    if(toolbarButton != null) {
                        toolbarButton.setText(action.getName());
                    }
                }

                if(evt.getPropertyName().equals("GeneiousActionDescription")) {
                    if(menuItem != null) {
                        menuItem.setToolTipText(action.getDescription());
                    }
                    if(toolbarButton != null) {
                        // The toolbar tooltip is built by GuiUtils from the whole action rather
                        // than taken from the raw description as the menu item's is.
                        toolbarButton.setToolTipText(GuiUtils.getToolTipText(action));
                    }
                }
            }
        }
    };

    /**
     * A menu item that is never placed in a menu, made for the NotPresent location so an action
     * can still be reached by its shortcut through the manager's action and input maps.
     */
    private class DummyMenuItem extends JMenuItem {
        private DummyMenuItem(Action a) {
            super(a);
            GeneiousAction ga = (GeneiousAction)a;
            String id = ga.getIdentifier();
            // Registers the action under its identifier so a keystroke mapped to that identifier
            // in the input map can find it.
            menuHelper.getActionMap().put(id, a);
            if(ga.getShortcut() != null) {
                setAccelerator(ga.getShortcut());
            }
        }

        @Override
        public void setAccelerator(KeyStroke keyStroke) {
            // Clearing the accelerator removes the current keystroke from the input map; setting
            // one maps the keystroke to the action's identifier.
            if(keyStroke == null && getAccelerator() != null) {
                menuHelper.getInputMap().remove(getAccelerator());
            }
            else if(keyStroke != null) {
                String id = ((GeneiousAction)getAction()).getIdentifier();
                menuHelper.getInputMap().put(keyStroke, id);
            }
            // The superclass call comes last so that getAccelerator above still returns the
            // keystroke being replaced.
            super.setAccelerator(keyStroke);
        }
    }

    private MainMenuManager menuHelper;

    public ActionStorage(MainMenuManager menuHelper) {
        this.menuHelper = menuHelper;
    }

    /**
     * Adds a new action to the menu, creating a menu item for each of its main menu locations.
     *
     * @param action the action
     * @param defaultMnemonic the mnemonic to use for this action, or null to create one
     * @return the menu items created for this action
     */
    List<JComponent> addToMenu(GeneiousAction action, Character defaultMnemonic) {
        // Components are created only in the first branch; the other branches return an empty
        // list.
        String id = action.getIdentifier();
        List<JComponent> jmis = new ArrayList<JComponent>();

        //make the menu items for the action..
        if(!menuItemsByAction.containsKey(action) && !menuActionsByIdentifier.containsKey(id)) {
            //put action in both objects..
            for(GeneiousActionOptions.MainMenu option : action.getOptions().getMainMenuLocations()) {
                // One component per main menu location, so an action listed in two locations
                // yields two entries in jmis.
                JComponent jmi;
                if(option != GeneiousActionOptions.MainMenu.NotPresent) {
                    jmi = action.asMenuItem();
                }
                else {
                    // The NotPresent location gets a hidden item that exists only to carry the
                    // shortcut.
                    jmi = new DummyMenuItem(action);
                }
                // A disabled-set action starts with its components disabled; refreshAction later
                // applies the action's own enabled state.
                if(disabledActions.contains(action)) {
                    jmi.setEnabled(false);
                }

                setPopupName(action, option, jmi);

                // Mnemonics are only given to items that are actually shown in a menu.
                if(option != GeneiousActionOptions.MainMenu.NotPresent && jmi instanceof JMenuItem) {
                    if(defaultMnemonic == null) {
                        menuHelper.createMnemonic((GMenu) menuHelper.getMenuNames().get(option), jmi);
                    }
                    else {
                        ((JMenuItem)jmi).setMnemonic(defaultMnemonic);
                        // The mnemonic is reserved as a one-character string, so 'S' is reserved
                        // as "S" in that menu.
                        menuHelper.reserveMnemonic(option, defaultMnemonic + "");
                    }
                }
                jmis.add(jmi);
            }
            // Storing the same list under both keys is what lets a later action with this
            // identifier reuse these components.
            menuItemsByAction.put(action, jmis);
            menuItemsByIdentifier.put(id, jmis);
            List<GeneiousAction> l = new ArrayList<GeneiousAction>();
            l.add(action);
            menuActionsByIdentifier.put(id, l);
        }
        else if(!menuItemsByAction.containsKey(action) && menuActionsByIdentifier.containsKey(id)) {
            //shared action
            menuItemsByAction.put(action, menuItemsByIdentifier.get(id));
            // A second action with an existing identifier creates no components, so the returned
            // list stays empty and the caller has nothing new to place.
            menuActionsByIdentifier.get(id).add(action);
        }
        else if(menuItemsByAction.containsKey(action)) {
            Logs.fine("action already in menu!! " + id);
        }
        else {
            Logs.fine("hmm, something is not right here...(add) " + id);
        }

        return jmis;
    }

    private void setPopupName(GeneiousAction action, GeneiousActionOptions.MainMenu option, JComponent menuItem) {
        // Items placed in a toolbar menu show the toolbar popup name instead of the action's own
        // name.
        if (MainMenuManager.isToolBarMenu(option) && menuItem instanceof JMenuItem) {
            ((JMenuItem) menuItem).setText(action.getOptions().getToolbarPopupName());
        }
    }

    /**
     * Adds a new action to the toolbar.
     *
     * @param action the action
     * @return the button created for the action, or null if none was created
     */
    AbstractButton addToToolbar(GeneiousAction action) {
        String id = action.getIdentifier();
        AbstractButton button = null;

        //make the button for the action..
        if(!toolbarButtonsByAction.containsKey(action) && !toolbarActionsByIdentifier.containsKey(id)) {
            // As with menus, only the first action of an identifier gets a button; sharers and
            // repeats make this method return null.
            button = action.asToolbarButton();

            if(disabledActions.contains(action)) {
                button.setEnabled(false);
            }

            button.setToolTipText(GuiUtils.getToolTipText(action));

            //put action in both objects..
            toolbarButtonsByAction.put(action, button);
            toolbarButtonsByIdentifier.put(id, button);
            List<GeneiousAction> l = new ArrayList<GeneiousAction>();
            l.add(action);
            toolbarActionsByIdentifier.put(id, l);
        }
        else if(!toolbarButtonsByAction.containsKey(action) && toolbarActionsByIdentifier.containsKey(id)) {
            // The sharer reuses the existing button, whose action stays bound to whichever sharer
            // last set it.
            toolbarButtonsByAction.put(action, toolbarButtonsByIdentifier.get(id));
            toolbarActionsByIdentifier.get(id).add(action);
        }
        else if(toolbarButtonsByAction.containsKey(action)) {
            Logs.fine("action already in menu!! " + id);
        }
        else {
            Logs.fine("hmm, something is not right here...(add) " + id);
        }

        return button;
    }

    /**
     * Removes an action from the menu maps
     *
     * @param action the action to remove
     * @return the menu items for the action's identifier if no other action shares it, otherwise null
     */
    List<JComponent> removeFromMenu(GeneiousAction action) {
        // Example: with actions A and B sharing "x", removing A returns null and leaves the items
        // in place, and removing B then returns the list and clears every "x" entry.
        String id = action.getIdentifier();
        List<JComponent> items = null;

        if(!menuItemsByAction.containsKey(action)) {
            Logs.fine("oops, cant remove action because it isnt in the menu.." + id);
        }
        else if(menuActionsByIdentifier.get(id).size() == 1) {
            // The last sharer is leaving, so the components are returned for the caller to take
            // out of the menus.
            items = menuItemsByIdentifier.get(id);

            menuItemsByAction.remove(action);
            menuActionsByIdentifier.remove(id);
            menuItemsByIdentifier.remove(id);
        }
        else if(menuActionsByIdentifier.get(id).size() > 1) {
            menuItemsByAction.remove(action);
            // Other sharers still use the components, so only this action's entries are dropped.
            menuActionsByIdentifier.get(id).remove(action);
        }
        else {
            Logs.fine("hmm, something is not right here...(remove) " + id);
        }

        return items;
    }


    /**
     * Removes the action and button from the map for the specified action
     *
     * @param action the action to remove
     * @return the button for this action if no other action shares it, otherwise null
     */
    AbstractButton removeFromToolbar(GeneiousAction action) {
        // Follows the same rules as removeFromMenu, returning the button only when the last sharer
        // of its identifier is removed.
        String id = action.getIdentifier();
        AbstractButton item = null;
        if(!toolbarButtonsByAction.containsKey(action)) {
            Logs.fine("oops, cant remove action because it isnt in the toolbar.." + id);
        }
        else if(toolbarActionsByIdentifier.get(id).size() == 1) {
            item = toolbarButtonsByIdentifier.get(id);

            toolbarButtonsByAction.remove(action);
            toolbarActionsByIdentifier.remove(id);
            toolbarButtonsByIdentifier.remove(id);
        }
        else if(toolbarActionsByIdentifier.get(id).size() > 1) {
            toolbarButtonsByAction.remove(action);
            toolbarActionsByIdentifier.get(id).remove(action);
        }
        else {
            Logs.fine("hmm, something is not right here...(remove) " + id);
        }

        return item;
    }

    /**
     * Enables/disables a specific action call this to change the enabled status of an action
     *
     * @param action the action to enable
     */
    void refreshAction(GeneiousAction action) {
        // Enabled state is only changed for actions in the disabled set; the listener at the end
        // is attached for every action passed in.
        String id = action.getIdentifier();
        List<JComponent> items = menuItemsByAction.get(action);
        if(disabledActions.contains(action)) {
            if(!menuItemsByAction.containsKey(action)) {
                Logs.fine("oops, action not in menus.. cant enable " + id);
            }
            else if(menuActionsByIdentifier.get(id).size() == 1) {
                if(items != null) {
                    for(JComponent item : items) {
                        item.setEnabled(action.isEnabled());
                    }
                }
            }
            else if(menuActionsByIdentifier.get(id).size() > 1) {
                // With several sharers the components are rebound to this action, so its state,
                // tooltip and shortcut take over.
                refreshMenuItems(action);
            }
            else {
                Logs.fine("hmm, something is not right here...(enable) " + id);
            }
        }
        // When the action is in the toolbar map the containsKey check below confirms this lookup
        // is not null.
        AbstractButton item = toolbarButtonsByAction.get(action);
        if(disabledActions.contains(action)) {
            if(!toolbarButtonsByAction.containsKey(action)) {
                Logs.fine("oops, action not in toolbar.. cant enable " + id);
            }
            else if(toolbarActionsByIdentifier.get(id).size() == 1) {
                item.setEnabled(action.isEnabled());
            }
            else if(toolbarActionsByIdentifier.get(id).size() > 1) {
                item.setEnabled(action.isEnabled());
                // setAction replaces the button text with the action's name, so the toolbar name
                // and tooltip are set again right after.
                item.setAction(action);
                item.setText(action.getOptions().getToolbarName());
                item.setToolTipText(GuiUtils.getToolTipText(action));
                if (action instanceof GeneiousAction.ToggleAction) {
                    GeneiousAction.ToggleAction toggleAction = (GeneiousAction.ToggleAction)action;
                    item.getModel().setSelected(toggleAction.isSelected());
                    item.setBorderPainted(toggleAction.isSelected());
                }
            }
            else {
                Logs.fine("hmm, something is not right here...(enable) " + id);
            }
        }

        // Detaching first means a repeated refresh re-attaches the listener rather than adding a
        // second copy, as long as removal drops an earlier registration.
        action.removePropertyChangeListener(propertyListener);
        action.addPropertyChangeListener(propertyListener);
    }

    /**
     * Rebinds each shared menu component to the given action and copies its enabled state,
     * description and toggle state across.
     */
    private void refreshMenuItems(GeneiousAction action) {
        List<JComponent> l = menuItemsByAction.get(action);
        if(l == null) {
            return;
        }
        for(JComponent o : l) {
            if(o == null) {
                continue;
            }
            o.setEnabled(action.isEnabled());
            o.setToolTipText(action.getDescription());
            if(o instanceof JMenuItem) {
                JMenuItem item = (JMenuItem)o;
                // setAction overwrites the item's text with the action's name, so the earlier
                // text, such as a toolbar popup name, is saved and put back.
                String previousText = item.getText();
                item.setAction(action);
                item.setText(previousText);
                if(action instanceof GeneiousAction.ToggleAction) {
                    item.getModel().setSelected(((GeneiousAction.ToggleAction)action).isSelected());
                }
                // Accelerators are only set on plain items; for a DummyMenuItem this also updates
                // the manager's input map through its override.
                if(!(o instanceof JMenu)) {
                    item.setAccelerator(action.getShortcut());
                }
            }
        }
    }

    /**
     * disables the menu items and toolbar buttons of disabled actions that are registered
     */
    void updateEnabledStates() {
        // The action is read from each item's current binding, which for shared identifiers is
        // whichever sharer was last bound to it.
        for(String s : menuItemsByIdentifier.keySet()) {
            List<JComponent> js = menuItemsByIdentifier.get(s);
            for(JComponent jj : js) {
                if(jj instanceof JMenuItem) {
                    GeneiousAction action = (GeneiousAction)(((JMenuItem)jj).getAction());
                    if (disabledActions.contains(action) && isRegistered(action)) {
                        // If a shortcut action is stored for the identifier, the items are rebound
                        // to it and take its enabled state instead of simply being disabled.
                        if(shortcutActions.containsKey(action.getIdentifier())) {
                            refreshMenuItems(shortcutActions.get(action.getIdentifier()));
                        }
                        else {
                            jj.setEnabled(false);
                        }
                    }
                }
            }
        }
        for(String s : toolbarButtonsByIdentifier.keySet()) {
            AbstractButton b = toolbarButtonsByIdentifier.get(s);
            GeneiousAction action = (GeneiousAction)b.getAction();
            // Only registered disabled actions are affected; a disabled action with no registered
            // owner keeps its button as it is.
            if (disabledActions.contains(action) && isRegistered(action)) { 
                b.setEnabled(false);
            }
        }
    }

    public boolean isRegistered(GeneiousAction action) {
        return actionRegistry.isRegistered(action);
    }

    /**
     * Methods are synchronized on the registry; only the owner keys are held weakly, while the
     * action set is an ordinary HashSet.
     */
    private static class ActionRegistry {
        private final WeakHashMap<GeneiousServiceNode, List<GeneiousAction>> ownerActions = new WeakHashMap<GeneiousServiceNode, List<GeneiousAction>>();
        private final Set<GeneiousAction> registeredActions = new HashSet<GeneiousAction>();

        synchronized void register(GeneiousServiceNode owner, List<GeneiousAction> actions) {
            ownerActions.put(owner, actions);
            // Registering an owner again replaces its list in the map, but actions from the
            // earlier list stay in the set.
            registeredActions.addAll(actions);
        }

        synchronized void unregister(GeneiousServiceNode owner) {
            List<GeneiousAction> actions = ownerActions.get(owner);
            ownerActions.remove(owner);
            if(actions != null) {
                // An action listed under two owners leaves the set when either of them is
                // unregistered.
                registeredActions.removeAll(actions);
            }
        }

        synchronized List<GeneiousAction> getActions(GeneiousServiceNode owner) {
            // Returns the stored list itself, or null for an owner that was never registered or
            // has been removed.
            return ownerActions.get(owner);
        }

        synchronized boolean isRegistered(GeneiousAction action) {
            return registeredActions.contains(action);
        }
    }

    /**
     * Associates actions with the object, which is used to manage the enabled state of actions
     *
     * @param owner the object associated with the list of actions, held weakly
     * @param actions the actions belonging to the owner
     */
    public void registerActions(GeneiousServiceNode owner, List<GeneiousAction> actions) {
        actionRegistry.register(owner, actions);
    }

    /**
     * Removes association between the actions and object
     *
     * @param owner the node supposed to own the actions
     */
    public void unregisterActions(GeneiousServiceNode owner) {
        actionRegistry.unregister(owner);
    }

    /**
     * Adding an action here does not touch existing components; it takes effect on newly created
     * ones and on the next refreshAction or updateEnabledStates.
     */
    public void addDisabledAction(GeneiousAction action) {
        disabledActions.add(action);
    }

    public void removeDisabledAction(GeneiousAction action) {
        disabledActions.remove(action);
    }

    public List<GeneiousAction> getRegisteredActions(GeneiousServiceNode owner) {
        return actionRegistry.getActions(owner);
    }

    /**
     * Builds a new list holding only the JMenuItems for the identifier, and returns an empty list
     * for an unknown identifier.
     */
    public List<JMenuItem> getMenuItems(String identifier) {
        List<JComponent> x = menuItemsByIdentifier.get(identifier);
        if(x == null) return Collections.emptyList();
       List<JMenuItem> w = new ArrayList<JMenuItem>();
        for(JComponent y : x) {
            if(y instanceof JMenuItem) w.add((JMenuItem)y);
        }
        return w;
    }

    public void putShortcutAction(GeneiousAction action) {
        shortcutActions.put(action.getIdentifier(), action);
    }
}
