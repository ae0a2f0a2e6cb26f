/*
 * Wraps an externally declared action so the real action behind it can be swapped at run time,
 * forwarding invocations to it and mirroring its appearance. Factory.create builds a toggle or
 * plain wrapper from the external action's options, and each wrapper owns an ActionHelper holding
 * the current internal action. setInternalAction checks the replacement's type, identifier and
 * placement options against the wrapper. The helper then moves its property listener so the
 * wrapper copies enabled state, name, description, icons and, for toggles, selection. Until a
 * non-null internal action is installed (or the default one, for plain wrappers), the wrapper
 * stays disabled.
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
 * Both wrapper classes inside Factory implement this, and passing null as the action clears the
 * internal action.
 */
interface GeneiousActionWrapper {
    void setInternalAction(GeneiousAction action, Runnable runBeforeActionPerformed);

    final class Factory {
        public static GeneiousActionWrapper create(GeneiousAction documentViewerExternalAction, boolean isDefaultAction) {
            // Sub menus are rejected outright, and toggle actions get a toggle wrapper, which has
            // no default internal action.
            if(documentViewerExternalAction instanceof GeneiousAction.SubMenu) {
                throw new UnsupportedOperationException("Viewer external action cannot be a sub menu");
            } else if(documentViewerExternalAction instanceof GeneiousAction.ToggleAction) {
                return new ToggleActionWrapper(documentViewerExternalAction.getOptions());
            }
            // The external action itself becomes the fallback internal action only when
            // isDefaultAction is true; otherwise a null setInternalAction leaves the wrapper
            // disabled.
            return new StandardGeneiousActionWrapper(documentViewerExternalAction.getOptions(), isDefaultAction ? documentViewerExternalAction : null);
        }

        /**
         * Shared by both wrappers: tracks which internal action is current and keeps the wrapper's
         * visible state in step with it.
         */
        private static final class ActionHelper {
            private final GeneiousAction defaultAction;
            /**
             * These three are captured at construction so the wrapper's look can be restored when
             * no internal action is set.
             */
            private final String originalName;
            private final String originalDescription;
            private final Icons originalIcons;
            private final GeneiousAction wrappedAction;
            /**
             * Copies state from currentAction onto the wrapper whenever that action fires a
             * property change. The event itself is ignored, so updateInternalAction can also call
             * this with null for an initial sync.
             */
            private final PropertyChangeListener propertyListener = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    wrappedAction.setEnabled(currentAction.isEnabled());
                    wrappedAction.setName(currentAction.getName());
                    wrappedAction.setDescription(currentAction.getDescription());
                    wrappedAction.setIcons(currentAction.getOptions().getIcons());

                    // The cast of currentAction holds because
                    // ToggleActionWrapper.setInternalAction accepts only ToggleAction instances,
                    // and the helper's default action is null for toggles.
                    if(wrappedAction instanceof GeneiousAction.ToggleAction) {
                        ((GeneiousAction.ToggleAction) wrappedAction).setSelected(((GeneiousAction.ToggleAction) currentAction).isSelected());
                    }
                }
            };
            /**
             * Replaced by updateInternalAction; null means no internal action and a disabled
             * wrapper.
             */
            private GeneiousAction currentAction;
            private Runnable beforeAction;

            private ActionHelper(GeneiousAction wrappedAction, GeneiousAction defaultAction) {
                this.wrappedAction = wrappedAction;
                this.defaultAction = defaultAction;
                this.originalName = wrappedAction.getOptions().getName();
                this.originalDescription = wrappedAction.getOptions().getDescription();
                this.originalIcons = wrappedAction.getOptions().getIcons();
                // Starts disabled so the wrapper cannot be triggered before an internal action is
                // installed.
                wrappedAction.setEnabled(false);
            }

            /**
             * Runs the optional callback first, then forwards the event to currentAction, which is
             * expected to be non-null here since the wrapper is disabled while it is null.
             */
            public void performAction(ActionEvent e) {
                if(beforeAction != null) {
                    beforeAction.run();
                }
                currentAction.actionPerformed(e);
            }

            public void updateInternalAction(GeneiousAction internalAction, Runnable runBeforeActionPerformed) {
                // A null action skips the identifier check; a non-null one must share the
                // wrapper's identifier, or IllegalArgumentException is thrown before any state
                // changes.
                if(internalAction != null && !internalAction.getIdentifier().equals(wrappedAction.getIdentifier())) {
                    throw new IllegalArgumentException("internal action must have the same action options as the constructing options");
                }

                // Null falls back to defaultAction, which is itself null for toggle wrappers and
                // for plain wrappers created with isDefaultAction false.
                internalAction = internalAction != null ? internalAction : defaultAction;

                // Each placement setting must equal the wrapper's own. The first mismatch throws
                // before currentAction is touched, leaving the previous action and its listener in
                // place.
                if (internalAction != null) {
                    checkMatchingOption(internalAction.getShortcut(), wrappedAction.getShortcut(), "shortcut", internalAction);
                    checkMatchingOption(
                            internalAction.getMainMenuLocation(),
                            wrappedAction.getMainMenuLocation(),
                            "menu location",
                            internalAction
                    );
                    checkMatchingOption(
                            internalAction.isInMainToolbar(),
                            wrappedAction.isInMainToolbar(),
                            "in main toolbar",
                            internalAction
                    );
                    checkMatchingOption(
                            internalAction.isInPopupMenu(),
                            wrappedAction.isInPopupMenu(),
                            "in popup menu",
                            internalAction
                    );
                    checkMatchingOption(internalAction.isLicensedOnly(), wrappedAction.isLicensedOnly(), "licensed only-ness", internalAction);

                    checkMatchingOption(
                            internalAction.getOptions().getMainMenuPosition(),
                            wrappedAction.getOptions().getMainMenuPosition(),
                            "main menu position",
                            internalAction
                    );
                    checkMatchingOption(
                            internalAction.getOptions().getMainToolbarPosition(),
                            wrappedAction.getOptions().getMainToolbarPosition(),
                            "main toolbar position",
                            internalAction
                    );
                    checkMatchingOption(
                            internalAction.getOptions().getPopupMenuPosition(),
                            wrappedAction.getOptions().getPopupMenuPosition(),
                            "popup menu position",
                            internalAction
                    );
                }
                // Detach from the old action first so its later property changes no longer
                // overwrite the wrapper.
                if (currentAction != null) {
                    currentAction.removePropertyChangeListener(propertyListener);
                }
                currentAction = internalAction;
                // The callback is replaced even when the new one is null, so a later call without
                // one drops the earlier callback.
                this.beforeAction = runBeforeActionPerformed;
                if(currentAction != null) {
                    currentAction.addPropertyChangeListener(propertyListener);
                    // Registering alone would copy nothing until the new action next changes, so a
                    // sync is forced now.
                    propertyListener.propertyChange(null);
                } else {
                    // With no action at all, the wrapper is disabled and gets back the look
                    // captured in the constructor; a toggle is also deselected.
                    wrappedAction.setEnabled(false);
                    wrappedAction.setName(originalName);
                    wrappedAction.setDescription(originalDescription);
                    wrappedAction.setIcons(originalIcons);
                    if(wrappedAction instanceof GeneiousAction.ToggleAction) {
                        ((GeneiousAction.ToggleAction) wrappedAction).setSelected(false);
                    }
                }
            }

            /**
             * Compares through GeneralUtilities.safeEquals and throws RuntimeException naming the
             * option and the action; for example, a differing shortcut is reported as "shortcut".
             */
            private static void checkMatchingOption(Object internalActionOption, Object externalActionOption, String optionName, GeneiousAction internalAction) {
                if (!GeneralUtilities.safeEquals(internalActionOption, externalActionOption)) {
                    throw new RuntimeException("action " + internalAction.getName() + " returned from ActionProvider.getExternalActions doesn't have the same " + optionName + " as the action returned from DocumentViewerFactory.getPossibleExternalActions()\n" +
                            "These should share the same GeneiousActionOptions object");
                }
            }
        }

        private static final class StandardGeneiousActionWrapper extends GeneiousAction implements GeneiousActionWrapper{
            private final ActionHelper helper;

            private StandardGeneiousActionWrapper(GeneiousActionOptions options, GeneiousAction defaultInternalAction) {
                super(options);
                helper = new ActionHelper(this, defaultInternalAction);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                helper.performAction(e);
            }

            @Override
            public void setInternalAction(GeneiousAction action, Runnable runBeforeActionPerformed) {
                // Plain wrappers accept only plain actions or null. The instanceof tests are false
                // for null, which then reaches the helper as a request to clear.
                if(action instanceof ToggleAction || action instanceof SubMenu) {
                    throw new RuntimeException("action " + action.getName() + " returned from ActionProvider.getExternalActions doesn't match the type of action returned from DocumentViewerFactory.getPossibleExternalActions()");
                }
                helper.updateInternalAction(action, runBeforeActionPerformed);
            }
        }

        private static final class ToggleActionWrapper extends GeneiousAction.ToggleAction implements GeneiousActionWrapper{

            private final ActionHelper helper;

            public ToggleActionWrapper(GeneiousActionOptions options) {
                super(options);
                this.helper = new ActionHelper(this, null);
            }

            @Override
            public void actionToggled(ActionEvent e, boolean selected) {
                // The selected flag is not passed on; the internal toggle's own selection flows
                // back through the helper's property listener.
                helper.performAction(e);
            }

            @Override
            public void setInternalAction(GeneiousAction action, Runnable runBeforeActionPerformed) {
                if(action != null) {
                    if(!(action instanceof ToggleAction)) {
                        throw new RuntimeException("action " + action.getName() + " returned from ActionProvider.getExternalActions doesn't match the type of action returned from DocumentViewerFactory.getPossibleExternalActions()");
                    }
                    // Selection is copied before the helper update, and null deselects; the
                    // helper's sync then sets it again from the new action.
                    setSelected(((ToggleAction) action).isSelected());
                } else {
                    setSelected(false);
                }
                helper.updateInternalAction(action, runBeforeActionPerformed);
            }
        }
    }
}
