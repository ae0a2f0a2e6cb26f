/*
 * Builds and shows a modal Swing dialog that creates a new QueryAgent or edits an existing one,
 * which repeatedly runs a query against a chosen database service and delivers results to a
 * writable database. init assembles the whole form, pre-fills it from the constructor arguments or
 * the edited agent, and then blocks in setVisible until the dialog is disposed. A map from each
 * selectable service to a lazily built query input lets subjectChanged swap the query editor
 * whenever the "Search Database" combo changes. On confirm, the frequency, destination, subject
 * and query are read back, either into a new agent registered with AgentManager or into the edited
 * agent.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.components.ServiceTreeComboBox;
import com.nordedex.core.services.GeneiousServiceNode;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.publicapi.components.DialogButtonPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.application.ServiceTreeComboBoxNewFolderAction;
import com.nordedex.iseek.application.ISeekServiceManager;
import com.nordedex.iseek.databasepanel.AdvancedSearchPanel;
import com.nordedex.iseek.databasepanel.BasicSearchPanel;
import com.nordedex.iseek.databasepanel.QueryInputComponent;
import com.nordedex.iseek.databasepanel.SearchPanel;
import com.nordedex.utilities.UpdateListener;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.border.EmptyBorder;

import org.virion.jam.components.WholeNumberField;
import org.virion.jam.framework.JeblDialog;

public class CreateAgentDialog extends JeblDialog {

    /**
     * The query editor now shown in queryInputPanel; createAgent and the Save action read the
     * final query from it.
     */
    private QueryInputComponent currentQueryInput;
    private WholeNumberField frequencyField;
    private JComboBox timeUnitCombo;
    private GCheckBox dontStoreFirstResultsCheck = new GCheckBox("Only get documents created after today", false);
    private ServiceTreeComboBox subjectDatabaseCombo;
    private ServiceTreeComboBox destination;
    /**
     * One holder per selectable service node, keyed by its GeneiousService, so each service keeps
     * its own editor while the user switches subjects.
     */
    private Map<GeneiousService, QueryInputHolder> queryInputs;
    private GPanel queryInputPanel;
    /**
     * Notified once after a new agent is created; stays null for the edit constructor.
     */
    private UpdateListener listener;

    private static final int MAX_COMBO_WIDTH = 275;
    private static final int MIN_WIDTH = 600;

    /**
     * Opens the dialog in edit mode; every field is filled from editAgent and Save writes changes
     * back to it.
     */
    public CreateAgentDialog(Dialog owner, Agent editAgent) {
        super(owner);
        init(null, editAgent, null, null);
    }

    /**
     * Opens in create mode with the given node preselected as the delivery destination.
     */
    public CreateAgentDialog(Dialog owner, GeneiousServiceNode selectedLocalService, UpdateListener listener) {
        super(owner);
        this.listener = listener;
        init(selectedLocalService, null, null, null);
    }

    /**
     * Opens in create mode with the subject database and query preselected; differs from the next
     * constructor only in the owner window type.
     */
    public CreateAgentDialog(Frame owner, DatabaseService selectedSubjectService, Query query, UpdateListener listener) {
        super(owner);
        this.listener = listener;
        init(null, null, selectedSubjectService, query);
    }

    public CreateAgentDialog(Dialog owner, DatabaseService selectedSubjectService, Query query, UpdateListener listener) {
        super(owner);
        this.listener = listener;
        init(null, null, selectedSubjectService, query);
    }

    /**
     * Blocks until the dialog closes, because a modal dialog's setVisible(true) does not return
     * until it is hidden or disposed.
     */
    private void init(GeneiousServiceNode selectedService, Agent editAgent, DatabaseService subjectDatabase, Query query) {
        setTitle(editAgent == null ? "Create Agent" : "Edit Agent");
        setModal(true);

        OptionsPanel panel = new OptionsPanel(false, true);
        panel.setBorder(new EmptyBorder(5, 5, 5, 5));
        panel.addWeightedGap(0.2);

        // Accepts only database services whose node is active and not UNAVAILABLE; it decides both
        // which combo entries are selectable and which nodes get a query input.
        ServiceTreeComboBox.ServiceFilter serviceFilter = new ServiceTreeComboBox.ServiceFilter() {
            @Override
            public boolean isTrue(GeneiousService geneiousService) {
                GeneiousServiceNode root = ISeekServiceManager.getInstance().getNode(geneiousService);
                if(geneiousService instanceof DatabaseService && root.isActive() && root.getStatus() != GeneiousService.ServiceStatus.UNAVAILABLE) {
                    return true;
                }
                return false;
            }
        };

        ServiceTreeComboBox.ServiceFilter subtreeFilter = new ServiceTreeComboBox.ServiceFilter() {
            @Override
            public boolean isTrue(GeneiousService geneiousService) {
                // BLAST services are hidden from the service tree but are still offered here
                if(!geneiousService.showInServiceTree()) {
                    // The pattern accepts names such as "blastn", "blastx" or "tblastx"; any other
                    // hidden service is dropped from the tree.
                    if(!geneiousService.getUniqueID().equals("NCBI_BLAST") && !geneiousService.getName().matches("^[t]?blast[npx]$")) {
                        return false;
                    } else {
                        return true;
                    }
                }
                // A leaf that fails serviceFilter is removed, while a node with children stays so
                // its selectable descendants remain reachable.
                if(geneiousService.getChildServices().isEmpty() && !serviceFilter.isTrue(geneiousService)) {
                    return false;
                }
                return true;
            }
        };

        // Only NCBI and UniProt services are matched, by their class names
        List<GeneiousServiceNode> allServices = ISeekServiceManager.getInstance().getAllNodes();
        List<GeneiousService> ncbiServices = new ArrayList<GeneiousService>();
        List<GeneiousServiceNode> ncbiNodes = new ArrayList<GeneiousServiceNode>();
        for (GeneiousServiceNode serviceNode : allServices) {
            GeneiousService service = serviceNode.getService();
            if(service.getClass().getName().contains("NCBI") || service.getClass().getName().contains("UniProt")) {
                ncbiServices.add(service);
                // Descendants are gathered too (the true flag is passed through), so sub-databases
                // of a matched service also get query inputs below.
                ncbiNodes.addAll(GeneiousServiceNode.Traversal.getDescendants(serviceNode, true));
            }
        }
        GeneiousServiceNode localNode = ISeekServiceManager.getInstance().getNode(ListSearch.getLocalDatabase());
        // Runs only when no service class name matched, and only if a local database node exists.
        if(ncbiServices.isEmpty() && localNode != null) {
            // without the NCBI and UniProt plugins the local database is searched
            ncbiServices.add(localNode.getService());
            ncbiNodes.addAll(GeneiousServiceNode.Traversal.getDescendants(localNode, true));
        }
        subjectDatabaseCombo = new ServiceTreeComboBox(ncbiServices, serviceFilter, subtreeFilter, true);
        subjectDatabaseCombo.setMaximumWidth(MAX_COMBO_WIDTH);
        panel.addComponentWithLabel("Search Database", subjectDatabaseCombo, false);

        // Candidate delivery roots: writable databases visible in the service tree, excluding the
        // one with ID "SearchResults" and any transient database.
        List<GeneiousService> writableRoots = PluginUtilities.getWritableDatabaseServiceRoots().stream()
                .filter(GeneiousService::showInServiceTree)
                .filter(db -> !db.getUniqueID().equals("SearchResults"))
                .filter(db -> !ListSearch.isTransient(db))
                .collect(Collectors.toList());
        destination = new ServiceTreeComboBox(writableRoots, new ServiceTreeComboBox.ServiceFilter() {
            @Override
            public boolean isTrue(GeneiousService geneiousService) {
                // Only non-read-only writable databases can be picked as the destination.
                return geneiousService instanceof WritableDatabaseService && !((WritableDatabaseService)geneiousService).isReadOnly();
            }
        }, new ServiceTreeComboBox.ServiceFilter() {
            @Override
            public boolean isTrue(GeneiousService geneiousService) {
                return geneiousService.showInServiceTree();
            }
        }, false);
        destination.setMaximumWidth(MAX_COMBO_WIDTH);
        // With no writable root there is nowhere to deliver, so the combo is disabled and later
        // the new-folder button and the confirm actions are disabled as well, leaving only Cancel.
        if(writableRoots.isEmpty()) {
            destination.setEnabled(false);
        }

        if(editAgent != null) {
            // In edit mode the edited agent's query replaces the query argument, so every holder
            // built below starts from it.
            query = ((QueryAgent)editAgent).getQuery();
            panel.addWeightedGap(0.2);
            GeneiousServiceNode editNode = ServiceRegistry.getServiceNode(editAgent.getServiceId());
            // If the stored service ID no longer resolves, subjectDatabase stays null and the
            // combo keeps its default selection.
            if(editNode != null) {
                subjectDatabase = (DatabaseService)editNode.getService();
            }
        }

        panel.addWeightedGap(1);

        queryInputs = new HashMap<GeneiousService, QueryInputHolder>();
        QueryInputHolder defaultInputHolder = null;
        // All holders receive the same starting query; the first one accepted by serviceFilter
        // becomes the fallback input.
        for (GeneiousServiceNode serviceNode : ncbiNodes) {
            if(!serviceFilter.isTrue(serviceNode.getService())) {
                continue;
            }
            DatabaseService databaseService = (DatabaseService)serviceNode.getService();
            boolean advanced = SearchPanel.isAdvancedSearchable(databaseService);
            QueryInputHolder inputHolder = new QueryInputHolder(advanced, databaseService, query);
            queryInputs.put(serviceNode.getService(), inputHolder);
            if(defaultInputHolder == null) {
                defaultInputHolder = inputHolder;
            }
        }

        // Nothing searchable means the form can't work: the error is shown and the dialog is
        // disposed before it is ever made visible.
        if(defaultInputHolder == null) {
            Dialogs.showMessageDialog("There are no searchable services available, so the agent can't be set up.",
                    "No Services Available", getParent(), Dialogs.DialogIcon.ERROR);
            dispose();
            return;
        }
        queryInputPanel = new GPanel(new BorderLayout());
        currentQueryInput = defaultInputHolder.getQueryInput();
        queryInputPanel.add(defaultInputHolder.getQueryInput(), BorderLayout.CENTER);
        // The listener is added before the preselection below so that setting the subject fires it
        // and shows the matching query input.
        subjectDatabaseCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if(e.getStateChange() == ItemEvent.SELECTED) {
                    subjectChanged();
                }
            }
        });
        panel.addSpanningComponent(queryInputPanel);

        panel.addWeightedGap(1);

        if(selectedService != null) {
            destination.setSelectedService(selectedService.getService());
        }
        if(editAgent != null) {
            WritableDatabaseService destinationService = editAgent.getDestination();
            if(destinationService != null) {
                destination.setSelectedService(destinationService);
            }
        }
        // Changing the selection fires the item listener, which calls subjectChanged; when it
        // stays the same no event fires, hence the direct call.
        if(subjectDatabase != null && subjectDatabase != subjectDatabaseCombo.getSelectedService()) {
            subjectDatabaseCombo.setSelectedService(subjectDatabase);
        } else {
            // The selection does not change here, so update the query input directly
            subjectChanged();
        }
        JButton newFolderButton = new JButton(new ServiceTreeComboBoxNewFolderAction(destination, this));
        newFolderButton.setIcon(StandardIcons.folder.getIcons().getIcon16());
        newFolderButton.setRolloverIcon(StandardIcons.folder.getIcons().getIcon16());
        newFolderButton.setEnabled(destination.isEnabled());
        GPanel destinationPanel = new GPanel(new BorderLayout(3, 0));
        destinationPanel.add(destination, BorderLayout.CENTER);
        destinationPanel.add(newFolderButton, BorderLayout.EAST);

        panel.addComponentWithLabel("Deliver To", destinationPanel, false);

        panel.addWeightedGap(0.2);
        // Accepts whole numbers from 1 to 1000; the preferred height is taken from a fresh combo
        // box so the field lines up with the unit combo beside it.
        frequencyField =  new WholeNumberField(1, 1000){
            @Override
            public Dimension getPreferredSize() {
                return new Dimension((int) super.getPreferredSize().getWidth(), (int) new JComboBox().getPreferredSize().getHeight());
            }
        };
        frequencyField.setValue(1);
        frequencyField.setColumns(3);
        GPanel frequencyPanel = new GPanel(new FlowLayout(FlowLayout.LEFT));
        timeUnitCombo = new GComboBox(new String[]{"Minutes", "Hours", "Days", "Weeks"});
        // Index 2 is "Days", so a new agent defaults to searching every 1 day.
        timeUnitCombo.setSelectedIndex(2);
        frequencyPanel.add(frequencyField);
        frequencyPanel.add(timeUnitCombo);

        panel.addComponentWithLabel("Search every", frequencyPanel, true);

        panel.addWeightedGap(0.2);

        DialogButtonPanel buttonPanel;

        AbstractAction cancelAction = new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };

        if(editAgent == null) {
            // The checkbox is added only in create mode; its value is passed to the new agent and
            // also forces an immediate search in createAgent.
            panel.addComponent(dontStoreFirstResultsCheck, false);
            panel.addWeightedGap(0.2);
            AbstractAction createAndRunAction = new AbstractAction("Create and Run") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The agent is created and started before the dialog is disposed.
                    createAgent(true);
                    dispose();
                }
            };
            AbstractAction createAction = new AbstractAction("Create") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    createAgent(false);
                    dispose();
                }
            };
            // Both create actions follow the destination combo, so an agent is never created
            // without a destination to select.
            createAndRunAction.setEnabled(destination.isEnabled());
            createAction.setEnabled(destination.isEnabled());
            buttonPanel = new DialogButtonPanel(createAndRunAction, cancelAction, new Action[]{createAction});
        } else {
            // Show the agent's frequency (stored in seconds) in the largest fitting unit
            int frequency = editAgent.getFrequency();
            // Divisions run innermost first and truncate; e.g. 1209600 becomes Weeks, then /7 =
            // 172800, /24 = 7200, /60 = 120, /60 = 2, shown as 2 Weeks; 7200 becomes Hours and
            // 7200/60/60 = 2; 600 stays Minutes as 10.
            String timeUnit = "Minutes";
            if(frequency >= 60) {
                if(frequency >= 3600 && frequency % 3600 == 0) {
                    timeUnit = "Hours";
                    if(frequency >= 86400 && frequency % 86400 == 0) {
                        timeUnit = "Days";
                        if(frequency >= 604800 && frequency % 604800 == 0) {
                            timeUnit = "Weeks";
                            frequency /= 7;
                        }
                        frequency /= 24;
                    }
                    frequency /= 60;
                }
                frequency /= 60;
            }
            frequencyField.setText(frequency);
            timeUnitCombo.setSelectedItem(timeUnit);

            AbstractAction saveAction = new AbstractAction("Save") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Apply any changed properties to editAgent
                    int frequency = getFrequency();
                    if(frequency != editAgent.getFrequency()) {
                        editAgent.setFrequency(frequency);
                    }
                    WritableDatabaseService destinationService = null;
                    // A disabled combo means no usable destination, so the edited agent's current
                    // destination is kept.
                    if(destination.isEnabled()) {
                        destinationService = (WritableDatabaseService)destination.getSelectedService();
                    }
                    // Only a QueryAgent gets its destination replaced.
                    if(editAgent instanceof QueryAgent && destinationService != null) {
                        editAgent.setDestination(destinationService);
                    }
                    String id = subjectDatabaseCombo.getSelectedService().getUniqueID();
                    if(!id.equals(editAgent.getServiceId())) {
                        editAgent.setServiceId(id);
                    }
                    Query query = currentQueryInput.getQuery();
                    // The query is always written back, even when unchanged.
                    editAgent.setQuery(query);
                    dispose();
                }
            };
            saveAction.setEnabled(destination.isEnabled());
            buttonPanel = new DialogButtonPanel(saveAction, cancelAction, new Action[0]);
        }
        panel.addSpanningComponent(buttonPanel);

        // Pressing Enter triggers Create and Run in create mode, or Save in edit mode.
        getRootPane().setDefaultButton(buttonPanel.getAffirmativeButton());

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.CENTER);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        packRestrictedSize();
        setLocationRelativeTo(getParent());
        setVisible(true);
    }

    /**
     * Packs to preferred size, then widens to at least MIN_WIDTH and adds 50 pixels of height;
     * e.g. a packed 480 x 400 becomes 600 x 450.
     */
    public void packRestrictedSize() {
        pack();
        Dimension size = getSize();
        if(size.getWidth() < MIN_WIDTH) {
            size.width = MIN_WIDTH;
        }
        size.height += 50;
        setSize(size);
    }

    /**
     * Swaps the query editor to the one for the selected service; editors are cached per service,
     * so text typed for one service survives switching away and back.
     */
    private void subjectChanged() {
        queryInputPanel.removeAll();
        QueryInputHolder holder = queryInputs.get(subjectDatabaseCombo.getSelectedService());
        // A selected service without a holder (one filtered out by serviceFilter) makes the combo
        // fall back to its first entry, and that entry's holder is used instead.
        if(holder == null) {
            subjectDatabaseCombo.setSelectedIndex(0);
            holder = queryInputs.get(subjectDatabaseCombo.getSelectedService());
        }
        QueryInputComponent component = holder.getQueryInput();
        if(component == null) {
            return;
        }
        currentQueryInput = component;
        queryInputPanel.add(component, BorderLayout.CENTER);
        queryInputPanel.revalidate();
        component.repaint();
        // Each editor can have a different size, so the dialog is re-packed under the same width
        // and height rules.
        packRestrictedSize();
    }

    /**
     * Builds a QueryAgent from the current form values, registers it with AgentManager and starts
     * it.
     */
    private void createAgent(boolean andRun) {
        // Get values
        int frequencyInMinutes = getFrequency();
        // The destination combo is enabled here, since the create actions that call this method
        // are disabled otherwise.
        WritableDatabaseService dest = (WritableDatabaseService)destination.getSelectedService();
        DatabaseService subject = (DatabaseService)subjectDatabaseCombo.getSelectedService();
        Query query;
        query = currentQueryInput.getQuery();

        Agent agent = new QueryAgent(query, subject, dest, frequencyInMinutes, dontStoreFirstResultsCheck.isSelected());
        AgentManager.addAgent(agent);
        agent.start();
        // An immediate search runs when "Create and Run" was chosen or when the "created after
        // today" checkbox is ticked, even for a plain Create.
        if(andRun || dontStoreFirstResultsCheck.isSelected()) {
            agent.scheduleSearch(true);
        }

        if (listener != null) {
            listener.updated(null);
        }
    }

    /**
     * Returns the interval in seconds: e.g. 3 Hours gives 3 * 60 * 60 = 10800, and 2 Days gives 2
     * * 86400 = 172800.
     */
    private int getFrequency() {
        int interval = frequencyField.getValue();
        int frequencyInMinutes = 0;
        String units = timeUnitCombo.getSelectedItem().toString();
        if (units.equals("Minutes")) {
            frequencyInMinutes = interval * 60;
        } else if (units.equals("Hours")) {
            frequencyInMinutes = interval * 60 * 60;
        } else if (units.equals("Days")) {
            frequencyInMinutes = interval * 60 * 60 * 24;
        } else if (units.equals("Weeks")) {
            frequencyInMinutes = interval * 60 * 60 * 24 * 7;
        } else {
            // Reached only if the combo holds an item other than the four units set in init.
            throw new IllegalArgumentException("Unknown time unit in timeUnitCombo");
        }
        return frequencyInMinutes;
    }

    /**
     * Holds what is needed to build one service's query editor and builds it at most once, on
     * first request.
     */
    private static class QueryInputHolder {
        private boolean advancedSearchable;
        private DatabaseService database;
        private Query query;
        private QueryInputComponent queryInput = null;

        public QueryInputHolder(boolean advancedSearchable, DatabaseService database, Query query) {
            this.advancedSearchable = advancedSearchable;
            this.database = database;
            this.query = query;
        }

        /**
         * The first call creates an advanced or basic input depending on advancedSearchable; later
         * calls return that same instance, keeping what the user typed.
         */
        public QueryInputComponent getQueryInput() {
            if(queryInput != null) {
                return queryInput;
            }
            if (!advancedSearchable) {
                queryInput = new BasicSearchPanel.BasicQueryInput(database, query);
            } else {
                queryInput = new AdvancedSearchPanel.AdvancedQueryInput(database, query);
            }

            return queryInput;
        }
    }
}
