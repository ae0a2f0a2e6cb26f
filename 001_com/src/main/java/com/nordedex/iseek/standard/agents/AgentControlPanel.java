/*
 * Shows every agent held by AgentManager in a four-column table and lets the user create, run,
 * cancel, edit, delete, enable and disable them. The table model keeps no copy of the agents: each
 * call reads AgentManager again, so the panel only has to tell the table to refresh. A CardLayout
 * switches between the table and an explanatory label, based on whether the agent count is zero.
 * Selection changes, popup clicks and agent creation all go through refreshButtons, which sets
 * each action's enabled state from the selected agent's running and searching flags. While the
 * focused flag stays true, a background thread refreshes the status column once a second.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * The primary interface to the Agent facility. Allows the user to create
 * new agents, or modify or delete older ones.
 */

public class AgentControlPanel extends JPanel {
    /**
     * Keys under which the table and the empty-list label are added to the CardLayout;
     * setCardToShow accepts only these two.
     */
    static final String EMPTY_CARD = "Empty";
    static final String TABLE_CARD = "Table";

    private final JTable agentsTable;
    private final JPanel cards;

    /**
     * The node is keyed by this class's package, so every instance of the panel shares the same
     * preferences node for its toolbar.
     */
    private static Preferences getPrefs() {
        return Preferences.userNodeForPackage(AgentControlPanel.class);
    }

    public AgentControlPanel() {
        setLayout(new BorderLayout(0, 0));
        final AgentsTableModel model = new AgentsTableModel();

        agentsTable = new GTable(model);
        // Triples row height roughly; for example a default height of 16 becomes (int) 35.2 = 35
        // pixels.
        agentsTable.setRowHeight(((int) (agentsTable.getRowHeight() * 2.2)));
        // With no column renderer, column 0 falls back to the table's default renderer for its
        // column class, which is Boolean, so the AgentBooleanRenderer registered below draws it.
        agentsTable.getColumnModel().getColumn(0).setCellRenderer(null);
        agentsTable.setIntercellSpacing(new Dimension(0, 0));
        agentsTable.setDefaultRenderer(String.class, new AgentTableCellRenderer());
        agentsTable.setDefaultRenderer(Boolean.class, new AgentBooleanRenderer());

        agentsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Sizes the checkbox column to the width of its own header text so the "Enable" title is
        // not clipped.
        agentsTable.getColumnModel().getColumn(0).setPreferredWidth((int) (new JLabel("Enable").getPreferredSize().getWidth()));
        agentsTable.getColumnModel().getColumn(1).setPreferredWidth(290);
        agentsTable.getColumnModel().getColumn(3).setPreferredWidth(120);
        agentsTable.getTableHeader().setReorderingAllowed(false);
        agentsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                // Ignores intermediate events while a selection is still being dragged, so the
                // buttons refresh once per final selection.
                if (evt.getValueIsAdjusting()) {
                    return;
                }
                agentsTableSelectionChanged();
            }
        });
        agentsTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click edits only if the edit action is enabled and the Pro licence is
                // active; the clicked row is selected first because editAgentAction reads the
                // agent from the current selection.
                if (e.getClickCount() == 2) {
                    if (editAgentAction.isEnabled()) {
                        if (License.isProVersion()) {
                            final int rowAtPoint = agentsTable.rowAtPoint(e.getPoint());
                            if (rowAtPoint != -1) {
                                agentsTable.getSelectionModel().setSelectionInterval(rowAtPoint, rowAtPoint);
                                editAgentAction.actionPerformed(null);
                            }
                        }
                    }
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // Popup triggers are checked on both press and release because platforms differ on
                // which mouse event is the trigger; the row is selected first so the popup actions
                // apply to the clicked agent.
                if (e.isPopupTrigger()) {
                    final int rowAtPoint = agentsTable.rowAtPoint(e.getPoint());
                    if (rowAtPoint != -1) {
                        agentsTable.getSelectionModel().setSelectionInterval(rowAtPoint, rowAtPoint);
                        doPopup(e.getPoint());
                    }
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    final int rowAtPoint = agentsTable.rowAtPoint(e.getPoint());
                    if (rowAtPoint != -1) {
                        agentsTable.getSelectionModel().setSelectionInterval(rowAtPoint, rowAtPoint);
                        doPopup(e.getPoint());
                    }
                }
            }
        });
        agentsTable.setDragEnabled(false);

        // Delete and Backspace both map to the "deleteAgent" key, which is bound to
        // deleteAgentAction in the action map further down.
        agentsTable.getInputMap().put(
                KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
                "deleteAgent");
        agentsTable.getInputMap().put(
                KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0),
                "deleteAgent");

        JScrollPane pane = new JScrollPane(agentsTable,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        pane.setOpaque(false);
        pane.getViewport().setBackground(Color.white);

        // Each of these actions needs a selected agent and none is selected yet; createAction is
        // left enabled.
        deleteAgentAction.setEnabled(false);
        runAgentAction.setEnabled(false);
        editAgentAction.setEnabled(false);
        stopAgentAction.setEnabled(false);

        GeneiousActionToolbar toolbar = new GeneiousActionToolbar(getPrefs(), true, true);
        toolbar.addAction(createAction);
        toolbar.addAction(runAgentAction);
        toolbar.addAction(stopAgentAction);
        toolbar.addAction(editAgentAction);
        toolbar.addAction(deleteAgentAction);
        toolbar.addAction(new GeneiousAction.Divider().setInMainToolbar(true, 0.08));
        toolbar.setBorder(new MatteBorder(0, 0, 1, 0, UI.General.getBorderDarkColor()));

        GLabel label = new GLabel("<html><h2>You currently have no agents. Click \"Create\" above to create one.</h2>" + NO_AGENTS_BODY + "</html>");
        label.setVerticalAlignment(SwingConstants.TOP);
        label.setBorder(new EmptyBorder(5, 5, 5, 5));
        
        // The scroll pane and the label share one slot; only one is visible at a time.
        cards = new GPanel(new CardLayout());
        cards.add(pane, TABLE_CARD);
        cards.add(label, EMPTY_CARD);

        add(cards, BorderLayout.CENTER);  
        add(toolbar, BorderLayout.NORTH);
        
        GPanel panel = new GPanel(new FlowLayout(FlowLayout.RIGHT));  //Close button at bottom right
        panel.add(new GButton(new AbstractAction("Close") {

            public void actionPerformed(ActionEvent e) {
                // Hides the window that holds this panel's root pane instead of disposing it, so
                // the same panel can be shown again.
                getRootPane().getParent().setVisible(false);
            }
        }));
        panel.setBorder(new EmptyBorder(0, 0, 0, 20));
        add(panel, BorderLayout.SOUTH);

        agentsTable.getActionMap().put("deleteAgent", deleteAgentAction);

        // The creation callback may arrive off the Swing thread, so the card switch, table refresh
        // and button update are moved onto it. The event covers rows 0 through the current row
        // count.
        AgentManager.addListener(new AgentManager.Listener() {
            public void agentCreated(Agent agent) {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        setCardToShow(AgentManager.getAgentCount() > 0 ? TABLE_CARD : EMPTY_CARD);
                        agentsTable.tableChanged(new TableModelEvent(model, 0, model.getRowCount()));
                        agentsTable.revalidate();
                        refreshButtons();
                    }
                });
            }
        });

        addAncestorListener(new PanelShownListener(this));
        // Chooses the initial card from the agent count at construction time.
        setCardToShow(AgentManager.getAgentCount() > 0 ? TABLE_CARD : EMPTY_CARD);
    }
    
    /**
     * Any name other than the two card constants throws IllegalArgumentException.
     */
    final void setCardToShow(String card) {
        if(card.equals(TABLE_CARD)) {
            ((CardLayout)cards.getLayout()).show(cards, TABLE_CARD);
        }
        else if(card.equals(EMPTY_CARD)) {
            ((CardLayout)cards.getLayout()).show(cards, EMPTY_CARD);
        }
        else {
            throw new IllegalArgumentException("Wasn't expecting that TableModel");
        }
    }

    /** used to determine if we need to repaint */
    boolean focused = false;
    /**
     * The repaint thread resets this to false when it exits.
     */
    boolean started = false;

    /**
     * Each loop first checks focused and exits if it is false, then sleeps one second, so after
     * focused is cleared the thread can still run for up to one more sleep. When the panel is
     * visible, the update is posted to the Swing thread because table events must fire there.
     */
    final void startRepaintThread() {
        new Thread(new Runnable() {
            public void run() {
                while (true) {
                    if (!focused) {
                        started = false;
                        break;
                    }
                    ThreadUtilities.sleep(1000);
                    if (isVisible()) {
                        Utils.runInSwingThread(new Runnable() {
                            public void run() {
                                // The last argument limits the event to column 2, so only the
                                // status cells, which show the live search state, are redrawn.
                                agentsTable.tableChanged(new TableModelEvent(agentsTable.getModel(), 0, agentsTable.getModel().getRowCount() - 1, 2));
                            }
                        });
                    }
                }
            }
        }, "Agent Repainter").start();
    }


    /**
     * The popup holds the same actions as the toolbar apart from create, plus enable and disable;
     * each one's enabled state comes from the last refreshButtons call.
     */
    private void doPopup(Point p) {
        List actions = new ArrayList();
        actions.add(runAgentAction);
        actions.add(stopAgentAction);
        actions.add(editAgentAction);
        actions.add(deleteAgentAction);
        actions.add(enableAgentAction);
        actions.add(disableAgentAction);

        JPopupMenu menu = GuiUtils.createPopupMenu(actions, 0);
        menu.show(agentsTable, p.x, p.y);
    }

    /**
     * Rows map one to one onto the AgentManager list in its current order, and each call reads
     * that list again.
     */
    static class AgentsTableModel extends AbstractTableModel {
        /**
         * The order here must match the column indices used in getValueAt and in the width
         * settings in the constructor.
         */
        private final String[] COLUMN_NAMES = new String[] {
                "Enable",
                "Action",
                "Status",
                "Deliver To"
        };

        public int getColumnCount() {
            return COLUMN_NAMES.length;
        }

        public String getColumnName(int col) {
            return COLUMN_NAMES[col];
        }

        public int getRowCount() {
            return AgentManager.getAgentCount();
        }

        /**
         * Out-of-range rows return null. Column 0 yields a Boolean from isRunning, and column 3
         * assumes every agent is a QueryAgent.
         */
        public Object getValueAt(int row, int col) {
            final List list = AgentManager.getAgents();
            if (row < 0 || row >= list.size()) {
                return null;
            }

            Object result = null;
            final Agent agent = (Agent) list.get(row);

            switch (col) {
                case 0: //Enabled box
                    result = agent.isRunning();
                    break;
                case 1: //Agent action name
                    result = agent.getDescription();
                    break;
                case 2: //Agent status msg
                    result = boldifyIfSearching(agent.getStatus(), agent);
                    break;
                case 3: //Destination folder
                    result = "<html>"+((QueryAgent) agent).getDestination()+"</html>";
                    break;
            }
            return result;
        }

        /**
         * Only column 0 is editable, so the value is the checkbox's Boolean: true starts the agent
         * and false disables it.
         */
        public void setValueAt(Object value, int row, int col) {
            final Agent agent = (Agent) AgentManager.getAgents().get(row);

            if ((Boolean) value) {
                agent.start();
            } else {
                agent.disable();
            }
        }


        /**
         * The class comes from row 0's value, for example Boolean for column 0 and String for the
         * HTML columns, and that class picks the default renderer set in the constructor; this
         * needs at least one agent to exist.
         */
        public Class getColumnClass(int c) {
            return getValueAt(0, c).getClass();
        }

        public boolean isCellEditable(int row, int col) {
            // Only the Enable checkbox column can be edited.
            return col <= 0;
        }

        /**
         * Wraps the status in HTML so it can be bold while searching; for example a searching
         * status "Searching" becomes "<html><b>Searching</b></html>", and "Idle" becomes
         * "<html>Idle</html>".
         */
        private String boldifyIfSearching(String status, Agent agent) {
            StringBuilder result = new StringBuilder();
            result.append("<html>");
            if(agent.isSearching()) {
                result.append("<b>");
                result.append(status);
                result.append("</b>");
            } else {
                result.append(status);
            }
            result.append("</html>");

            return result.toString();
        }
    }


    /**
     * Delete is enabled for any selection. For a searchable agent that is running but idle, Run
     * and Disable are enabled and Cancel and Enable are disabled; during a search Run turns off
     * and Cancel turns on. For a non-searchable agent, Run, Cancel and Edit are disabled, and
     * Enable and Disable keep their previous state.
     */
    private void refreshButtons() {
        Agent a = getSelectedAgent();
        if (a != null) {
            deleteAgentAction.setEnabled(true);

            if (((QueryAgent) a).isSearchable()) {
                Agent agent = getSelectedAgent();
                boolean enabled = agent.isRunning() && !agent.isSearching();
                runAgentAction.setEnabled(enabled);
                stopAgentAction.setEnabled(agent.isSearching());
                enableAgentAction.setEnabled(!agent.isRunning());
                disableAgentAction.setEnabled(agent.isRunning());
                editAgentAction.setEnabled(true);
            } else {
                runAgentAction.setEnabled(false);
                stopAgentAction.setEnabled(false);
                editAgentAction.setEnabled(false);
            }
        } else {
            deleteAgentAction.setEnabled(false);
            editAgentAction.setEnabled(false);
            runAgentAction.setEnabled(false);
            stopAgentAction.setEnabled(false);
            enableAgentAction.setEnabled(false);
            disableAgentAction.setEnabled(false);
        }
    }


    /**
     * The selected row index is used directly as an index into the AgentManager list. It returns
     * null when nothing is selected or the index is beyond the list's end.
     */
    private Agent getSelectedAgent() {
        final List list = AgentManager.getAgents();
        final int i = agentsTable.getSelectedRow();
        if (i >= 0 && i < list.size()) {
            final Agent agent = (Agent) list.get(i);
            if (agent == null) {
                return null;
            }
            return agent;
        }
        return null;
    }

    //Make the buttons update/show the selected Agent's actions
    private void agentsTableSelectionChanged() {
        // Runs on every settled selection change, including when the selection is cleared.
        refreshButtons();
    }


    //Delete the selected Agent
    private NordedexAction deleteAgentAction = new NordedexAction(new NordedexActionOptions(
            "Delete",
            "Remove agent from list. This will not delete retrieved documents.",
            StandardIcons.delete.getIcons(),
            .5
    )) {
        // Nothing is removed unless the user confirms. Afterward the empty card is shown once the
        // last agent is gone, and the buttons are refreshed because the selection may no longer
        // point to an agent.
        public void actionDone(ActionEvent e) {
            Agent agent = getSelectedAgent();

            if (!Dialogs.showYesNoDialog("Are you sure you want to delete this Agent?\nDocuments retrieved by this agent will not be lost but the agent cannot be recovered.",
                    "Confirm Delete", getRootPane().getParent(), Dialogs.DialogIcon.QUESTION)) {
                return;
            }
            AgentManager.removeAgent(agent);

            if (AgentManager.getAgentCount() == 0) {
                setCardToShow(EMPTY_CARD);
            }

            refreshButtons();

            agentsTable.repaint();
        }
    };

    private NordedexAction runAgentAction = new NordedexAction(new NordedexActionOptions(
            "Run Now",
            "Performs the agent's search immediately and retrieves any new documents.",
            StandardIcons.play.getIcons(),
            .1
    )) {
        public void actionDone(ActionEvent e) {
            // Needs a selected agent; refreshButtons enables this action only when one is
            // selected. The repaint lets the status column show the change.
            getSelectedAgent().scheduleSearch(true);
            agentsTable.repaint();
        }
    };

    private NordedexAction stopAgentAction = new NordedexAction(new NordedexActionOptions(
            "Cancel",
            "Stop the agents current search",
            IconUtilities.getIconsFromPrefix("stop"),
            .2
    )) {
        public void actionDone(ActionEvent e) {
            // Cancel is enabled only while the selected agent is searching.
            getSelectedAgent().cancel();
            agentsTable.repaint();
        }
    };

    /**
     * The create action is given this panel when it is built.
     */
    private NordedexAction createAction = new CreateAgentAction(this, new NordedexActionOptions(
            "Create",
            "Create a new agent to automatically retrieve documents",
            StandardIcons.agent.getIcons(),
            null,
            null,
            false,
            false,
            null,
            true,
            .05
    ));

    private NordedexAction editAgentAction = new NordedexAction(new NordedexActionOptions(
            "Edit",
            "Edit agent's destination folder and time interval.",
            StandardIcons.edit.getIcons(),
            null,
            null,
            false,
            false,
            null,
            true,
            .4
    )) {
        public void actionDone(ActionEvent e) {
            // Assumes the panel is hosted in a Dialog, because the root pane's parent is cast to
            // one to become the owner of the edit dialog.
            new CreateAgentDialog((Dialog) getRootPane().getParent(), getSelectedAgent());
        }
    };

    private NordedexAction enableAgentAction = new NordedexAction(new NordedexActionOptions(
            "Enable Agent",
            "Enable this agent so it will perform searches when scheduled",
            null,
            .7
    )) {
        public void actionDone(ActionEvent e) {
            // Does the same as ticking the Enable checkbox in column 0.
            getSelectedAgent().start();
        }
    };

    private NordedexAction disableAgentAction = new NordedexAction(new NordedexActionOptions(
            "Disable Agent",
            "Disable this agent so it will not search",
            null,
            .8
    )) {
        public void actionDone(ActionEvent e) {
            // Does the same as clearing the Enable checkbox in column 0.
            getSelectedAgent().disable();
        }
    };

    /**
     * Appended after the heading in the label shown when there are no agents.
     */
    private static final String NO_AGENTS_BODY = "Agents allow you to continuously receive the latest information on genomes, sequences, publications and more. Agents perform searches of any accessible database at regular intervals (eg. weekly) and save any new documents that are found. This simple but powerful feature can ensure that you always have up-to-date information.";

    private static final String NO_AGENTS_HEADER = "<h2>You currently have no agents. Click \"Create\" above to create one.</h2>";
}
