package com.nordedex.iseek.standard.agents;

import com.nordedex.core.services.GeneiousServiceNode;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.iseek.application.ISeekServiceManager;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * "Create" in the agents panel: opens the dialog for a new agent, searching the selected database or saving into the
 * selected folder. The local database doesn't count as a database to search.
 */
class CreateAgentAction extends NordedexAction {
    final AgentControlPanel panel;

    CreateAgentAction(AgentControlPanel panel, NordedexActionOptions options) {
        super(options);
        this.panel = panel;
    }

    public void actionDone(ActionEvent e) {
        GeneiousServiceNode selected = ServiceRegistry.getInstance().getSelectedService();
        // The copy lets the local database be dropped without changing the service root's own list
        // of children.
        List<GeneiousServiceNode> searchableRoots = new ArrayList<GeneiousServiceNode>(ISeekServiceManager.getServiceRoot().getChildren());
        for (int i = 0; i < searchableRoots.size(); i++) {
            // Only the first service whose class name contains "LocalDatabaseService" is dropped.
            // The break also ends the loop before the index shift caused by remove matters.
            if (searchableRoots.get(i).getService().getClass().getName().contains("LocalDatabaseService")) {
                searchableRoots.remove(i);
                break;
            }
        }
        // With only the local database enabled, an error is shown and no dialog opens.
        if (searchableRoots.isEmpty()) {
            Dialogs.showMessageDialog("There are no searchable services available.<br>" +
                    "You need to enable at least one database service or collaboration plugin in preferences before you can create an Agent.",
                    "No Services Available", null, Dialogs.DialogIcon.ERROR);
            return;
        }
        // This cast expects the panel's root pane to sit directly in a Dialog; any other window
        // gives a ClassCastException.
        Dialog owner = (Dialog) panel.getRootPane().getParent();
        // the panel shows the new agent when the agent manager reports it
        if (selected != null && selected.getService() instanceof WritableDatabaseService) {
            new CreateAgentDialog(owner, selected, null);
        } else if (selected != null && selected.getService() instanceof DatabaseService) {
            // A database that isn't writable is passed as the service to search.
            new CreateAgentDialog(owner, (DatabaseService) selected.getService(), null, null);
        } else {
            new CreateAgentDialog(owner, (GeneiousServiceNode) null, null);
        }
    }
}
