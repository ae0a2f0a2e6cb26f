/*
 * Keeps an ActionPanel's add, remove and extra buttons in step with the selected service node.
 * updateActions reads popup actions from MainMenuManager. For writable database services it picks
 * actions by their exact names "Folder...", "Delete Folder" and "Change Folder Color" and puts
 * them on the three buttons. Any other case gets disabled placeholder actions. Call it on every
 * selection change so the buttons never point at a previous node's actions.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.GeneiousServiceNode;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.utilities.GuiUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;

import org.virion.jam.panels.ActionPanel;

public class ServiceActionsController {

    private ActionPanel actionPanel = new ActionPanel();

    private final MainMenuManager actionSource;

    public ServiceActionsController(MainMenuManager actionSource) {
        this.actionSource = actionSource;
    }

    public ActionPanel getActionPanel() {
        return actionPanel;
    }

    /**
     * A null selection means nothing is selected. All three buttons then get disabled
     * placeholders.
     */
    public void updateActions(final GeneiousServiceNode selectedService) {
        List<GeneiousAction> popupActions = null;
        if (selectedService != null) {
            popupActions = actionSource.getPopupActions(selectedService);
            if (popupActions.size() > 0) {
                actionPanel.setActionAction(new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        // The actions are fetched again at click time, so the menu reflects the
                        // state when clicked. The menu opens 8 pixels right of and below the
                        // source component.
                        JPopupMenu menu = GuiUtils.createPopupMenu(GeneiousAction.getActionsInPopupMenuOrder(actionSource.getPopupActions(selectedService)), 5);
                        if (e.getSource() instanceof Component) {
                            menu.show((Component) e.getSource(), 8, 8);
                        }
                    }
                });
            }
        }

        // The null check comes first, so popupActions is never read while it is still null.
        if (selectedService == null || popupActions.size() == 0) {
            actionPanel.setActionAction(extraAction);
            extraAction.setEnabled(false);
        }

        if (selectedService == null || !(selectedService.getService() instanceof WritableDatabaseService)) {
            addAction.setEnabled(false);
            actionPanel.setAddAction(addAction);

            removeAction.setEnabled(false);
            actionPanel.setRemoveAction(removeAction);

            extraAction.setEnabled(false);
            actionPanel.setActionAction(extraAction);

        } else {
            // These locals shadow the placeholder fields. The code below uses "this." to reach the
            // placeholders.
            List<GeneiousAction> actions = actionSource.getPopupActions(selectedService);
            GeneiousAction addAction = null;
            GeneiousAction removeAction = null;
            GeneiousAction extraAction = null;
            // Names are matched exactly. If two actions share a name, the last one in the list
            // wins.
            for(GeneiousAction action : actions) {
                if(action.getName().equals("Folder...")) {
                    addAction = action;
                }
                if(action.getName().equals("Delete Folder")) {
                    removeAction = action;
                }
                if(action.getName().equals("Change Folder Color")) {
                    extraAction = action;
                }
            }
            // The tooltip comes from the chosen action's description. Placeholders get no tooltip.
            if(addAction != null) {
                actionPanel.setAddAction(addAction);
                actionPanel.setAddToolTipText(addAction.getDescription());
            } else {
                this.addAction.setEnabled(false);
                actionPanel.setAddAction(this.addAction);
            }
            if(removeAction != null) {
                actionPanel.setRemoveAction(removeAction);
                actionPanel.setRemoveToolTipText(removeAction.getDescription());
            } else {
                this.removeAction.setEnabled(false);
                actionPanel.setRemoveAction(this.removeAction);
            }
            if(extraAction != null) {
                actionPanel.setActionAction(extraAction);
                actionPanel.setActionToolTipText(extraAction.getDescription());
            } else {
                this.extraAction.setEnabled(false);
                actionPanel.setActionAction(this.extraAction);
            }

        }
    }


    /**
     * The three placeholders are shared fields whose handlers do nothing. They are shown only in a
     * disabled state.
     */
    Action addAction = new AbstractAction("+") {
        public void actionPerformed(ActionEvent ae) {
        }
    };

    Action removeAction = new AbstractAction("-") {
        public void actionPerformed(ActionEvent ae) {
        }
    };

    Action extraAction = new AbstractAction("*") {
        public void actionPerformed(ActionEvent ae) {
        }
    };
}
