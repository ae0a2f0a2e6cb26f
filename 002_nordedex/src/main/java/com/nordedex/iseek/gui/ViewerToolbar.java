/*
 * Builds the navigation toolbar shown above a document viewer from the actions an ActionProvider
 * supplies. The constructor creates a GeneiousActionToolbar, fills it through
 * addNavigationActions, and subscribes to the provider so the toolbar is cleared and rebuilt
 * whenever the provider reports that its actions changed. addNavigationActions also binds the back
 * and forward buttons to keyboard shortcuts on the viewer component. Callers read the result
 * through getToolbar.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.globalSearch.NavigationHistory;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JComponent;

import org.virion.jam.util.SimpleListener;

public class ViewerToolbar {
    private GeneiousActionToolbar toolbar;

    public GeneiousActionToolbar getToolbar() {
        return toolbar;
    }

    /**
     * The toolbar is built before it is stored in the field, so the rebuild listener holds the
     * local toolbar rather than the field.
     */
    public ViewerToolbar(final JComponent component, final ActionProvider provider, DocumentViewerFactory factory) {
        // The preferences node comes from the factory class's package, so factories in the same
        // package share one node.
        Preferences preferences = Preferences.userNodeForPackage(factory.getClass());
        //noinspection ConstantConditions
        final GeneiousActionToolbar toolbar = new GeneiousActionToolbar(preferences, false, true, provider == null || provider.getCustomToolbarComponents().isEmpty());
        toolbar.setPopupEnabled(false);
        toolbar.setIconSizeOptionEnabled(false);
        toolbar.setFocusComponent(component);
        if (provider != null) {
            provider.addActionsChangedListener(new SimpleListener() {

                @Override
                public void objectChanged() {
                    // Each rebuild empties the toolbar first; without removeAll, every change
                    // notification would append another copy of every button.
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        public void run() {
                            toolbar.removeAll();
                            toolbar.repaint();
                            addNavigationActions(component, provider, toolbar);
                        }
                    });
                }

            });
            addNavigationActions(component, provider, toolbar);
        }
        this.toolbar = toolbar;
    }

    /**
     * Toolbar order is fixed: back, forward, the provider's other actions, its custom components,
     * then the save action if there is one.
     */
    final void addNavigationActions(final JComponent component, final ActionProvider provider, final com.nordedex.geneious.publicapi.components.GeneiousActionToolbar toolbar) {
        final GeneiousAction back = provider.getBackAction();
        final GeneiousAction forward = provider.getForwardAction();
        GeneiousAction backButton;
        // Back and forward must come as a pair: if exactly one of them is null, a RuntimeException
        // is thrown and no buttons are added.
        if (back != null) {
            if (forward == null) {
                throw new RuntimeException("ActionProvider must return both a back and forward action. Not just one.");
            }

            // The provider's action is wrapped in a new button with an arrow icon, so only clicks
            // are forwarded; the listener below copies the wrapped action's enabled state onto the
            // button whenever it changes.
            backButton = new GeneiousAction("", "Back", StandardIcons.leftArrow.getIcons()) {
                public void actionPerformed(ActionEvent e) {
                    back.actionPerformed(e);
                }
            };
            back.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    backButton.setEnabled(back.isEnabled());
                }
            });
            backButton.setEnabled(back.isEnabled());
            toolbar.addAction(backButton);
            // The action map binding lets the NavigationHistory shortcut fire the button while
            // focus is anywhere inside the component. A rebuild puts a new wrapper under the same
            // key, replacing the old one.
            component.getActionMap().put("viewer_back", backButton);
            component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(NavigationHistory.backButtonOptions.getShortcut(), "viewer_back");
        }

        if (forward != null) {
            if (back == null) {
                throw new RuntimeException("ActionProvider must return both a back and forward action. Not just one.");
            }
            GeneiousAction forwardButton;

            forwardButton = new GeneiousAction("", "Forwards", StandardIcons.rightArrow.getIcons()) {
                public void actionPerformed(ActionEvent e) {
                    forward.actionPerformed(e);
                }
            };
            forward.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    forwardButton.setEnabled(forward.isEnabled());
                }
            });
            forwardButton.setEnabled(forward.isEnabled());
            toolbar.addAction(forwardButton);
            component.getActionMap().put("viewer_forward", forwardButton);
            component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(NavigationHistory.forwardButtonOptions.getShortcut(), "viewer_forward");
        }

        for (GeneiousAction action : (List<GeneiousAction>) (List) provider.getOtherActions()) {
            toolbar.addAction(action);
        }

        for (GeneiousActionToolbar.CustomToolbarComponent component1 : (List<GeneiousActionToolbar.CustomToolbarComponent>) (List) provider.getCustomToolbarComponents()) {
            toolbar.addCustomComponent(component1);
        }

        // The save action is added as is rather than wrapped, and only when the provider returns
        // one.
        GeneiousAction saveAction = provider.getSaveAction();
        if (saveAction != null) {
            toolbar.addAction(saveAction);
        }
    }
}
