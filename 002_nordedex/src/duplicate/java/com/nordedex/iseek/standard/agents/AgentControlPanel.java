package com.nordedex.iseek.standard.agents;

import com.nordedex.core.services.GeneiousServiceNode;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ISeekServiceManager;
import com.nordedex.utilities.Callback;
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
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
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
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

@SuppressWarnings({"MagicNumber"})
public class AgentControlPanel extends JPanel {

        private final JTable agentsTable;
        private final JPanel cards;
        private static final String EMPTY_CARD = "Empty";
        private static final String TABLE_CARD = "Table";

        private static Preferences getPrefs() {
                return Preferences.userNodeForPackage(AgentControlPanel.class);
        }

        public AgentControlPanel() {

                setLayout(new BorderLayout(0, 0));
                final AgentsTableModel model = new AgentsTableModel();
                agentsTable = new GTable(model);
                agentsTable.setRowHeight(((int) (agentsTable.getRowHeight() * 2.2)));
                agentsTable.getColumnModel().getColumn(0).setCellRenderer(null);
                agentsTable.setIntercellSpacing(new Dimension(0, 0));
                agentsTable.setDefaultRenderer(String.class, new AgentTableCellRenderer());
                agentsTable.setDefaultRenderer(Boolean.class, new AgentBooleanRenderer());
                agentsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                agentsTable.getColumnModel().getColumn(0).setPreferredWidth((int) new JLabel("Enable").getPreferredSize().getWidth());
                agentsTable.getColumnModel().getColumn(1).setPreferredWidth(290);
                agentsTable.getColumnModel().getColumn(3).setPreferredWidth(120);
                agentsTable.getTableHeader().setReorderingAllowed(false);
                agentsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                        public void valueChanged(ListSelectionEvent evt) {
                                if (evt.getValueIsAdjusting()) return;
                                agentsTableSelectionChanged();
                        }
                });


                agentsTable.addMouseListener(new MouseAdapter() {
                        public void mouseClicked(MouseEvent e) {
                                if (e.getClickCount() == 2 && editAgentAction.isEnabled()) {
                                        if (License.isLicensed()) {
                                                final int row = agentsTable.rowAtPoint(e.getPoint());
                                                if (row != -1) {
                                                        agentsTable.getSelectionModel().setSelectionInterval(row, row);
                                                        editAgentAction.actionPerformed(null);
                                                }
                                        }
                                }
                        }

                        public void mousePressed(final MouseEvent e) {
                                if (e.isPopupTrigger()) {
                                        final int row = agentsTable.rowAtPoint(e.getPoint());
                                        if (row != -1) {
                                                agentsTable.getSelectionModel().setSelectionInterval(row, row);
                                                doPopup(e.getPoint());
                                        }
                                }
                        }

                        public void mouseReleased(final MouseEvent e) {
                                if (e.isPopupTrigger()) {
                                        final int row = agentsTable.rowAtPoint(e.getPoint());
                                        if (row != -1) {
                                                agentsTable.getSelectionModel().setSelectionInterval(row, row);
                                                doPopup(e.getPoint());
                                        }
                                }
                        }
                });
                agentsTable.setDragEnabled(false);

                agentsTable.getInputMap().put(KeyStroke.getKeyStroke('\u007f', (int) '\u0000'), "deleteAgent");
                agentsTable.getInputMap().put(KeyStroke.getKeyStroke('\b', (int) '\u0000'), "deleteAgent");
                final JScrollPane agentsTablePane = new JScrollPane(agentsTable, javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                agentsTablePane.setOpaque(false);
                agentsTablePane.getViewport().setBackground(Color.white);

                deleteAgentAction.setEnabled(false);
                runAgentAction.setEnabled(false);
                editAgentAction.setEnabled(false);
                stopAgentAction.setEnabled(false);
                final GeneiousActionToolbar toolBar = new GeneiousActionToolbar(getPrefs(), true, true);


                toolBar.addAction(createAction);
                toolBar.addAction(runAgentAction);
                toolBar.addAction(stopAgentAction);
                toolBar.addAction(editAgentAction);
                toolBar.addAction(deleteAgentAction);
                toolBar.addAction(new GeneiousAction.Divider().setInMainToolbar(true, 0.08));
                toolBar.setBorder(new MatteBorder(0, 0, 1, 0, UI.General.getBorderDarkColor()));


                final GLabel noAgent = new GLabel("<html>" + NO_AGENTS_HEADER + NO_AGENTS_BODY + "</html>");
                noAgent.setVerticalAlignment(SwingConstants.TOP);
                noAgent.setBorder(new EmptyBorder(5, 5, 5, 5));

                cards = new GPanel(new CardLayout());
                cards.add(agentsTablePane, TABLE_CARD);
                cards.add(noAgent, EMPTY_CARD);
                add(cards, BorderLayout.CENTER);
                add(toolBar, BorderLayout.NORTH);

                final GPanel close = new GPanel(new FlowLayout(FlowLayout.RIGHT));
                close.add(new GButton(new AbstractAction("Close") {
                        public void actionPerformed(ActionEvent e) {
                                getRootPane().getParent().setVisible(false);
                        }
                }));
                close.setBorder(new EmptyBorder(0, 0, 0, 20));
                add(close, BorderLayout.SOUTH);

                agentsTable.getActionMap().put("deleteAgent", deleteAgentAction);

                AgentManager.addListener(new Agent.AgentStatusChangedListener() {
                        public void statusChanged(final Agent agent) {
                                ThreadUtilities.invokeNowOrLater(new Runnable() {
                                        public void run() {
                                                final int count = AgentManager.getAgentCount();
                                                setCardToShow(count > 0 ? TABLE_CARD : EMPTY_CARD);
                                                agentsTable.tableChanged(new TableModelEvent(model, 0, model.getRowCount()));
                                                agentsTable.revalidate();
                                                refreshButtons();
                                        }
                                });
                        }
                });
                addAncestorListener(new AncestorListener() {
                        public void ancestorAdded(AncestorEvent event) {
                                focused = true;
                                if (!started) {
                                        started = true;
                                        startRepaintThread();
                                }
                                AgentControlPanel.this.getRootPane().getParent().addComponentListener(new ComponentListener() {
                                        public void componentResized(ComponentEvent e) {
                                        }

                                        public void componentMoved(ComponentEvent e) {
                                        }

                                        public void componentShown(ComponentEvent e) {
                                                focused = true;
                                                if (!started) {
                                                        started = true;
                                                        startRepaintThread();
                                                }

                                                setCardToShow(AgentManager.getAgentCount() > 0 ? TABLE_CARD : EMPTY_CARD);
                                        }

                                        public void componentHidden(ComponentEvent e) {
                                                focused = false;
                                        }
                                });
                                removeAncestorListener(this);
                        }

                        public void ancestorRemoved(AncestorEvent event) {
                        }

                        public void ancestorMoved(AncestorEvent event) {
                        }
                });
                setCardToShow(AgentManager.getAgentCount() > 0 ? TABLE_CARD : EMPTY_CARD);
        }

        final void setCardToShow(final String s) {
                if (s.equals(TABLE_CARD)) ((CardLayout) cards.getLayout()).show(cards, TABLE_CARD);
                else if (s.equals(EMPTY_CARD)) ((CardLayout) cards.getLayout()).show(cards, EMPTY_CARD);
                else throw new IllegalArgumentException("Wasn't expecting that TableModel");
        }

        boolean focused = false;
        boolean started = false;

        final void startRepaintThread() {
                new Thread(new Runnable() {
                        public void run() {
                                for (;;) {
                                        if (!focused) {
                                                started = false;
                                                return;
                                        }
                                        ThreadUtilities.sleep(1000);
                                        if (isVisible()) {
                                                Utils.runInEventThread(new Runnable() {
                                                        public void run() {
                                                                agentsTable.tableChanged(new TableModelEvent(agentsTable.getModel(), 0,
                                                                                agentsTable.getModel().getRowCount() - 1, 2));
                                                        }
                                                });
                                        }
                                }
                        }
                }, "Agent Repainter").start();
        }

        private void doPopup(final Point p) {
                final List actions = new ArrayList();
                actions.add(runAgentAction);
                actions.add(stopAgentAction);
                actions.add(editAgentAction);
                actions.add(deleteAgentAction);
                actions.add(enableAgentAction);
                actions.add(disableAgentAction);
                final JPopupMenu popupMenu = GuiUtils.createPopupMenu(actions, 0);
                popupMenu.show(agentsTable, p.x, p.y);
        }

        /**
         * Table model listing the agents: enabled state, description, status and destination.
         */
        static class AgentsTableModel extends AbstractTableModel {

                private final String[] COLUMN_NAMES = new String[]{"Enable", "Action", "Status", "Deliver To"};

                public int getColumnCount() {
                        return COLUMN_NAMES.length;
                }

                public String getColumnName(int col) {
                        return COLUMN_NAMES[col];
                }

                public int getRowCount() {
                        return AgentManager.getAgentCount();
                }

                public Object getValueAt(int row, int col) {

                        final List<Agent> agents = AgentManager.getAgents();
                        if (row < 0 || row >= agents.size()) return null;
                        Object value = null;
                        final Agent agent = agents.get(row);
                        switch (col) {
                                case 0:
                                        value = Boolean.valueOf(agent.isRunning());
                                        break;
                                case 1:
                                        value = agent.getDescription();
                                        break;
                                case 2:
                                        value = boldifyIfSearching(agent.getStatus(), agent);
                                        break;
                                case 3:
                                        value = "<html>" + ((QueryAgent) agent).getDestinationPath() + "</html>";
                                        break;
                        }
                        return value;
                }

                @Override
                public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
                        final Agent agent = AgentManager.getAgents().get(rowIndex);
                        final boolean enabled = ((Boolean) aValue).booleanValue();
                        if (enabled) {
                                agent.start();
                        } else {
                                agent.disable();
                        }
                }

                @Override
                public Class getColumnClass(int c) {
                        return getValueAt(0, c).getClass();
                }


                public boolean isCellEditable(int row, int col) {
                        return (col <= 0);
                }

                private String boldifyIfSearching(String str, Agent a) {
                        StringBuilder mb = new StringBuilder();
                        mb.append("<html>");
                        if (a.isSearching()) {
                                mb.append("<b>");
                                mb.append(str);
                                mb.append("</b>");
                        } else mb.append(str);
                        mb.append("</html>");
                        return mb.toString();
                }
        }

        private void refreshButtons() {
                Agent agent = getSelectedAgent();

                if (agent != null) {
                        deleteAgentAction.setEnabled(true);
                        if (((QueryAgent) agent).isSearchable()) {
                                Agent a = getSelectedAgent();
                                final boolean enabled = a.isRunning() && !a.isSearching();
                                runAgentAction.setEnabled(enabled);
                                stopAgentAction.setEnabled(a.isSearching());
                                enableAgentAction.setEnabled(!a.isRunning());
                                disableAgentAction.setEnabled(a.isRunning());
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

        private Agent getSelectedAgent() {

                final List<Agent> agents = AgentManager.getAgents();
                final int I = agentsTable.getSelectedRow();
                if (I < 0 || I >= agents.size()) return null;
                final Agent agent = agents.get(I);
                if (agent == null) return null;
                return agent;
        }

        private void agentsTableSelectionChanged() {
                refreshButtons();
        }

        private static final String NO_AGENTS_BODY = "Agents allow you to continuously receive the latest information on " +
                "genomes, sequences, publications and more. Agents perform searches of any accessible database at regular intervals " +
                "(eg. weekly) and save any new documents that are found. This simple but powerful " +
                "feature can ensure that you always have up-to-date information.";

        private static final String NO_AGENTS_HEADER = "<h2>You currently have no agents. Click \"Create\" above to create one.</h2>";
        private NordedexAction deleteAgentAction = new NordedexAction(new NordedexActionOptions("Delete",
                "Remove agent from list. This will not delete retrieved documents.", StandardIcons.delete.getIcons(), 0.5)) {
                public void actionDone(ActionEvent actionEvent) {

                        final Agent agent = getSelectedAgent();

                        final boolean confirmed = Dialogs.showYesNoDialog("Are you sure you want to delete this Agent?\n" + "Documents retrieved by this agent will not be lost but the agent cannot be recovered.",
                                "Confirm Delete", getRootPane().getParent(), Dialogs.DialogIcon.QUESTION);
                        if (!confirmed) return;
                        AgentManager.removeAgent(agent);
                        int count = AgentManager.getAgentCount();
                        if (count == 0) setCardToShow(EMPTY_CARD);
                        refreshButtons();
                        agentsTable.repaint();
                }
        };

        private NordedexAction runAgentAction = new NordedexAction(new NordedexActionOptions("Run Now",
                "Performs the agent's search immediately and retrieves any new documents.", StandardIcons.play.getIcons(), 0.1)) {
                public void actionDone(ActionEvent actionEvent) {

                        final Agent agent = getSelectedAgent();
                        agent.scheduleSearch(true);
                        agentsTable.repaint();
                }
        };

        private NordedexAction stopAgentAction = new NordedexAction(new NordedexActionOptions("Cancel",
                "Stop the agents current search", IconUtilities.getIconsFromPrefix("stop"), 0.2)) {
                public void actionDone(ActionEvent actionEvent) {
                        final Agent agent = getSelectedAgent();
                        agent.cancel();
                        agentsTable.repaint();
                }
        };

        private NordedexAction createAction = new NordedexAction(new NordedexActionOptions("Create",
                "Create a new agent to automatically retrieve documents", StandardIcons.agent.getIcons(),
                null, null, false, false, null, true, 0.05)) {
                public void actionDone(ActionEvent actionEvent) {
                        final GeneiousServiceNode service = ServiceRegistry.getInstance().getSelectedService();
                        final Callback callback = new Callback() {
                                public boolean call(Object data) {
                                        int count = AgentManager.getAgentCount();
                                        if (count > 0) setCardToShow(TABLE_CARD);
                                        return true;
                                }
                        };
                        /* leave the local database service out of the searchable service count */
                        final List nodes = ISeekServiceManager.getServiceRoot().getChildren();

                        for (int i = 0; i < nodes.size(); i++) {
                                if (((GeneiousServiceNode) nodes.get(i)).getService().getClass().getName().contains("LocalDatabaseService")) {
                                        nodes.remove(i);
                                        break;
                                }
                        }

                        if (nodes.size() > 0) {
                                if (service != null && service.getService() instanceof WritableDatabaseService) {
                                        new CreateAgentDialog((Dialog) getRootPane().getParent(), service, callback);
                                } else if (service != null && service.getService() instanceof DatabaseService) {
                                        new CreateAgentDialog((Dialog) getRootPane().getParent(), (DatabaseService) service.getService(), null, callback);
                                } else {
                                        new CreateAgentDialog((Dialog) getRootPane().getParent(), null, callback);
                                }

                        } else {
                                Dialogs.showMessageDialog("There are no searchable services available.<br>" +
                                        "You need to enable at least one database service or collaboration plugin in preferences before you can create an Agent.",
                                        "No Services Available", null, Dialogs.DialogIcon.ERROR);
                        }
                }
        };

        private NordedexAction editAgentAction = new NordedexAction(new NordedexActionOptions("Edit",
                "Edit agent's destination folder and time interval.", StandardIcons.edit.getIcons(),
                null, null, false, false, null, true, 0.4)) {
                public void actionDone(ActionEvent actionEvent) {
                        final Agent agent = getSelectedAgent();
                        new CreateAgentDialog((Dialog) getRootPane().getParent(), agent);
                }
        };

        private NordedexAction enableAgentAction = new NordedexAction(new NordedexActionOptions("Enable Agent",
                "Enable this agent so it will perform searches when scheduled", null, 0.7)) {
                public void actionDone(ActionEvent actionEvent) {
                        Agent agent = getSelectedAgent();
                        agent.start();
                }
        };

        private NordedexAction disableAgentAction = new NordedexAction(new NordedexActionOptions("Disable Agent",
                "Disable this agent so it will not search", null, 0.8)) {
                public void actionDone(ActionEvent actionEvent) {
                        Agent agent = getSelectedAgent();
                        agent.disable();
                }
        };

}
