/*
 * Registers a plugin whose one document action, listed under the View menu, opens an "Agents"
 * dialog that hosts an AgentControlPanel. The dialog is built lazily on first use and kept in a
 * static field, so later calls show the same window again, while initialize clears that field so
 * the next call builds a fresh one. The dialog's width and height are read from per-user
 * preferences when it is built and written back on each resize, and Escape hides it rather than
 * disposing of it.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

import org.virion.jam.framework.JeblDialog;

public class AgentPlugin extends NordedexGeneiousPlugin {

        /**
         * Shared by every caller of showAgentDialog; null means the next call must build the
         * dialog.
         */
        private static JDialog agentDialog;

        private final static String DIALOG_WIDTH_KEY = "agentDialogWidth";
        private final static String DIALOG_HEIGHT_KEY = "agentDialogHeight";

        /**
         * Preferences node tied to this class's package, holding the saved dialog size for the
         * current user.
         */
        private static Preferences getPrefs()
        {
            return Preferences.userNodeForPackage(AgentPlugin.class);
        }

        public String getName() {
                return "Agents";
        }

        public void initialize(File pluginDataDir, File pluginAppDir) {

                // forget any dialog created before this initialization
                agentDialog = null;
        }

        public String getDescription() {
            return "Scheduled searches that run automatically and retrieve new documents";
        }

        public String getVersion() {
                return ProductName.getVersion();
        }

        public int getMaximumApiVersion() {
                return Geneious.getMajorApiVersion();
        }

        public String getMinimumApiVersion() {
                return Geneious.getApiVersion();
        }

        public DocumentAction[] getDocumentActions() {
                // A new AgentOperation is created on each call; the operation holds no state, so
                // all of them open the same cached dialog.
                return new DocumentAction[]{ new AgentOperation() };
        }

        private final static class AgentOperation extends DocumentAction {
                public GeneiousActionOptions getActionOptions() {
                        GeneiousActionOptions actionOptions = new NordedexActionOptions("Agents",
                            "Agents run searches automatically and save new results to your local folders", StandardIcons.agent.getIcons(),
                                null, GeneiousActionOptions.MainMenu.View, false, false, null, false, 0.15);
                        return actionOptions;
                }

                public String getHelp() {
                        return null;
                }

                public void actionPerformed(AnnotatedPluginDocument[] annotatedDocuments) {
                        // The selected documents are ignored; the action only routes the dialog
                        // opening through ThreadUtilities.invokeNowOrLater.
                        ThreadUtilities.invokeNowOrLater(new Runnable() {
                                public void run() {
                                        showAgentDialog();
                                }
                        });
                }

                @Override
                public DocumentSelectionSignature[] getSelectionSignatures() {
                        // An empty array declares no selection signatures, so the action is not
                        // tied to any particular document selection.
                        return new DocumentSelectionSignature[0];
                }
        }

        /**
         * Builds the dialog only when the cached field is null, then makes it visible and returns
         * it; repeated calls reuse the same window and panel.
         */
        public static JDialog showAgentDialog() {
                if (agentDialog == null) {
                        agentDialog = new JeblDialog(GuiUtilities.getMainFrame(), "Agents");
                        final AgentControlPanel panel = new AgentControlPanel();
                        final Container contentPane = agentDialog.getContentPane();
                        contentPane.setLayout(new BorderLayout());
                        contentPane.add(panel, BorderLayout.CENTER);
                        // Hiding instead of disposing keeps the cached dialog and its panel usable
                        // for the next show.
                        agentDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
                        final Preferences prefs = getPrefs();
                        // Falls back to 700 by 500 when no size has been saved yet.
                        int w = prefs.getInt(DIALOG_WIDTH_KEY, 700);
                        int h = prefs.getInt(DIALOG_HEIGHT_KEY, 500);
                        agentDialog.setSize(w, h);
                        // Centring happens only at build time, so a reshown dialog keeps wherever
                        // it was last left.
                        agentDialog.setLocationRelativeTo(GuiUtilities.getMainFrame());

                        // Saving on each resize means a dialog rebuilt after initialize opens at
                        // the last size the user chose.
                        agentDialog.addComponentListener(new ComponentAdapter() {
                            @Override
                            public void componentResized(ComponentEvent e) {
                                final Preferences prefs = getPrefs();
                                prefs.putInt(AgentPlugin.DIALOG_WIDTH_KEY, agentDialog.getWidth());
                                prefs.putInt(AgentPlugin.DIALOG_HEIGHT_KEY, agentDialog.getHeight());
                            }
                        });
                        // The action is registered under the key "escape_close", which the
                        // input-map binding below refers to by that exact string.
                        panel.getActionMap().put("escape_close", new AbstractAction() {
                                public void actionPerformed(ActionEvent e) {
                                        agentDialog.setVisible(false);
                                }
                        });
                        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component inside the
                        // dialog has focus, not only the panel itself.
                        panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape_close");
                }
                agentDialog.setVisible(true);
                return agentDialog;
        }
}
