/*
 * Lets one menu or toolbar action stand in for an inner action that can be swapped. The Factory
 * builds a plain or toggle wrapper from an existing action's options, and each wrapper forwards
 * invocations through an ActionHelper to whichever action is currently set. setInternalAction
 * swaps the target only after checking that its identifier and placement options match the
 * wrapper's. It then mirrors the target's enabled state, name, description, icons and, for
 * toggles, selection onto the wrapper through a property change listener. Clearing the target
 * falls back to the default action given at creation; if there is none, the wrapper is disabled
 * and gets back the name, description and icons it was built with.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A wrapper for GeneiousActions to allow them to have multiple behaviours.
 * <p/>
 * Used to wrap external actions with internal actions if the internal action has the same action options as the
 * external action.
 */
interface GeneiousActionWrapper {

    /**
     * Sets a different underlying action that should be invoked when the user invokes this item.
     * <p/>
     * Set to null to use the default.
     *
     * @param newInternalAction the internal action to use.  This action must have the same options as the options
     *                          this wrapped was constructed with.
     * @param runBeforeActionPerformed a Runnable to be run before actionPerformed() is called
     */
    void setInternalAction(GeneiousAction newInternalAction, Runnable runBeforeActionPerformed);

    /**
     * Builds wrappers and holds the two wrapper kinds and the helper they share; callers see only
     * the GeneiousActionWrapper interface.
     */
    final class Factory {

        /**
         * Picks the wrapper kind from the runtime type of gnsAction and reuses its options, so the
         * wrapper keeps the same identifier and placement. Sub menus are rejected. Only the plain
         * wrapper can get a fallback: with alwaysCall true, gnsAction itself runs whenever no
         * internal action is set. A ToggleAction input gets no fallback whatever alwaysCall is.
         */
        public static GeneiousActionWrapper create(GeneiousAction gnsAction, boolean alwaysCall) {
            if (gnsAction instanceof GeneiousAction.SubMenu) {
                throw new UnsupportedOperationException("Viewer external action cannot be a sub menu");
            } else if (gnsAction instanceof GeneiousAction.ToggleAction) {
                return new ToggleActionWrapper(gnsAction.getOptions());
            } else {
                return new StandardGeneiousActionWrapper(gnsAction.getOptions(), alwaysCall ? gnsAction : null);
            }
        }

        private static final class StandardGeneiousActionWrapper extends GeneiousAction implements GeneiousActionWrapper {

            private final ActionHelper helper;

            /**
             * defaultInternalAction may be null; the helper starts the wrapper disabled until an
             * internal action is set.
             */
            private StandardGeneiousActionWrapper(GeneiousActionOptions actionOptions, GeneiousAction defaultInternalAction) {
                super(actionOptions);
                helper = new ActionHelper(this, defaultInternalAction);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                helper.performAction(e);
            }

            @Override
            public void setInternalAction(GeneiousAction action, Runnable runBeforeActionPerformed) {
                // The plain wrapper accepts null or a plain action; a toggle or sub menu target
                // does not match how this wrapper is shown.
                if (action instanceof ToggleAction || action instanceof SubMenu) {
                    throw new RuntimeException("action " + action.getName() +
                            " returned from ActionProvider.getExternalActions doesn't match the type of action returned from " +
                            "DocumentViewerFactory.getPossibleExternalActions()");
                }
                helper.setActiveAction(action, runBeforeActionPerformed);
            }
        }

        /**
         * Toggle wrapper built with no fallback, so clearing its internal action always leaves it
         * disabled and unselected.
         */
        private static final class ToggleActionWrapper extends GeneiousAction.ToggleAction implements GeneiousActionWrapper {

            private final ActionHelper helper;

            public ToggleActionWrapper(GeneiousActionOptions actionOptions) {
                super(actionOptions);
                this.helper = new ActionHelper(this, null);
            }

            /**
             * newState is not passed on; the wrapper's selection is instead copied back from the
             * active action by the helper's sync listener when that action reports a property
             * change.
             */
            @Override
            public void actionToggled(ActionEvent e, boolean newState) {
                helper.performAction(e);
            }

            @Override
            public void setInternalAction(GeneiousAction action, Runnable runBeforeActionPerformed) {
                // Only a toggle target or null is accepted, because the sync listener casts the
                // active action to ToggleAction whenever the wrapper is a toggle.
                if (action != null && !(action instanceof ToggleAction)) {
                    throw new RuntimeException("action " + action.getName() +
                            " returned from ActionProvider.getExternalActions doesn't match the type of action returned from " +
                            "DocumentViewerFactory.getPossibleExternalActions()");
                }
                // Sets the selection up front from the new target, or clears it for null, before
                // the helper attaches and syncs.
                if (action != null) {
                    setSelected(((ToggleAction) action).isSelected());
                } else {
                    setSelected(false);
                }
                helper.setActiveAction(action, runBeforeActionPerformed);
            }
        }

        /**
         * Holds the link between a wrapper and its target for both wrapper kinds: the current
         * target, the optional pre-run hook, and the listener that keeps the wrapper's look in
         * step with the target.
         */
        private final static class ActionHelper {

            private final GeneiousAction wrappedAction;
            /**
             * Target used when setActiveAction is given null; null for toggle wrappers and for
             * plain wrappers created without alwaysCall.
             */
            private final GeneiousAction fallbackAction;
            /**
             * Null until a setActiveAction call resolves to a target; the sync listener reads it,
             * so the listener is only registered on a non-null target.
             */
            private GeneiousAction activeAction;
            private Runnable beforeAction;

            /**
             * Ignores its event and copies the full visible state every time, which is why
             * setActiveAction can call it directly with null for the first sync.
             */
            private final PropertyChangeListener syncListener = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    wrappedAction.setEnabled(activeAction.isEnabled());
                    wrappedAction.setName(activeAction.getName());
                    wrappedAction.setDescription(activeAction.getDescription());
                    wrappedAction.setIcons(activeAction.getOptions().getIcons());
                    if (wrappedAction instanceof GeneiousAction.ToggleAction) {
                        ((GeneiousAction.ToggleAction) wrappedAction).setSelected(((GeneiousAction.ToggleAction) activeAction).isSelected());
                    }
                }
            };
            /**
             * Construction-time label, description and icons, read from the options rather than
             * the live action, and put back when no target is left.
             */
            private final String originalName;
            private final String originalDescription;
            private final Icons originalIcons;

            private ActionHelper(GeneiousAction wrappedAction, GeneiousAction fallbackAction) {
                this.wrappedAction = wrappedAction;
                this.fallbackAction = fallbackAction;

                // Starts disabled so the wrapper does not look usable before a target is set.
                wrappedAction.setEnabled(false);

                originalName = wrappedAction.getOptions().getName();
                originalDescription = wrappedAction.getOptions().getDescription();
                originalIcons = wrappedAction.getOptions().getIcons();
            }

            /**
             * Runs the hook stored with the current target first, then forwards the same event to
             * that target.
             */
            public void performAction(ActionEvent e) {
                if (beforeAction != null) {
                    beforeAction.run();
                }
                activeAction.actionPerformed(e);
            }

            /**
             * Swaps the target: validates it, unhooks the sync listener from the old target,
             * stores the new target and hook, then either syncs from the new target or resets the
             * wrapper to its construction-time look.
             */
            public void setActiveAction(GeneiousAction activeAction, Runnable runBeforeActionPerformed) {
                // An explicit target must share the wrapper's identifier; this check runs before
                // the fallback is substituted, so the fallback is not checked against the
                // identifier.
                if (activeAction != null && !activeAction.getIdentifier().equals(wrappedAction.getIdentifier())) {
                    throw new IllegalArgumentException("internal action must have the same action options as the constructing options");
                }
                if (activeAction == null) {
                    activeAction = fallbackAction;
                }
                // Every placement setting of the resolved target, fallback included, must equal
                // the wrapper's; a mismatch throws before any state changes, so the old target
                // stays attached.
                if (activeAction != null) {
                    assertSameOption(activeAction.getShortcut(), wrappedAction.getShortcut(), "shortcut", activeAction);
                    assertSameOption(activeAction.getMainMenuLocation(), wrappedAction.getMainMenuLocation(), "menu location", activeAction);
                    assertSameOption(activeAction.isInMainToolbar(), wrappedAction.isInMainToolbar(), "in main toolbar", activeAction);
                    assertSameOption(activeAction.isInPopupMenu(), wrappedAction.isInPopupMenu(), "in popup menu", activeAction);
                    assertSameOption(activeAction.isProOnly(), wrappedAction.isProOnly(), "pro only-ness", activeAction);
                    assertSameOption(activeAction.getOptions().getMainMenuPosition(),
                            wrappedAction.getOptions().getMainMenuPosition(), "main menu position", activeAction
                    );
                    assertSameOption(activeAction.getOptions().getMainToolbarPosition(),
                            wrappedAction.getOptions().getMainToolbarPosition(), "main toolbar position", activeAction
                    );
                    assertSameOption(activeAction.getOptions().getPopupMenuPosition(),
                            wrappedAction.getOptions().getPopupMenuPosition(), "popup menu position", activeAction
                    );

                }

                // Detaching first stops a replaced target's later property changes from
                // overwriting the wrapper.
                if (this.activeAction != null) {
                    this.activeAction.removePropertyChangeListener(syncListener);
                }

                this.activeAction = activeAction;
                this.beforeAction = runBeforeActionPerformed;
                if (this.activeAction != null) {
                    this.activeAction.addPropertyChangeListener(syncListener);
                    // Syncs at once so the wrapper reflects the new target without waiting for a
                    // property change.
                    syncListener.propertyChange(null);
                } else {
                    // No explicit target and no fallback: the wrapper is disabled, unselected if
                    // it is a toggle, and shows its original label. The hook given with this call
                    // has still been stored.
                    wrappedAction.setEnabled(false);
                    wrappedAction.setName(originalName);
                    wrappedAction.setDescription(originalDescription);
                    wrappedAction.setIcons(originalIcons);
                    if (wrappedAction instanceof GeneiousAction.ToggleAction) {
                        ((GeneiousAction.ToggleAction) wrappedAction).setSelected(false);
                    }
                }
            }

            /**
             * Compares through GeneralUtilities.safeEquals and throws a RuntimeException naming
             * the option and the internal action when the two values differ.
             */
            private static void assertSameOption(Object optionToCheck1, Object optionToCheck2, String optionName, GeneiousAction internalAction) {
                if (!GeneralUtilities.safeEquals(optionToCheck1, optionToCheck2)) {
                    throw new RuntimeException("action " + internalAction.getName() +
                            " returned from ActionProvider.getExternalActions doesn't have the same " + optionName + " as the action returned from " +
                            "DocumentViewerFactory.getPossibleExternalActions()\n" +
                            "These should share the same GeneiousActionOptions object");
                }
            }
        }
    }
}
