/*
 * Builds the content panel for the main area in one of two layouts, chosen in the constructor.
 * With no service it shows a centered HTML welcome message that accepts dropped files. Its two
 * links are told apart by URL substrings: one toggles the tutorial through the main frame helper
 * and the other starts newFolder. With a service it shows a bordered card holding the service
 * icon, name and description. newFolder asks for a folder name, creates the folder under the local
 * documents service and then selects it on the event thread.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.services.MainFrameHelperBase;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.privateApi.CenteringLayout;
import com.nordedex.geneious.privateApi.FlatLineBorder;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseServiceActions;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.GeneiousDropTarget;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.virion.jam.panels.StatusProvider;

/**
 * Panel describing a service, or a welcome message when no service is given.
 */
public class DefaultServicePanel extends ServicePanel {

    /**
     * Constructs a DefaultServicePanel
     *
     * @param databaseService The database service to create a panel for
     */
    public DefaultServicePanel(GeneiousService databaseService, final MainFrameHelperBase mainFrameHelper) {
        setBackground(UI.General.getPanelContentBackgroundColor());
        if (databaseService == null) {
            JTextPane textPane = new JTextPane();
            textPane.setContentType("text/html");
            textPane.setEditable(false);
            textPane.setFocusable(false);
            textPane.setOpaque(false);
            // The pane is transparent over the panel background and pushed down by a 150-pixel top
            // border.
            textPane.setMaximumSize(new Dimension(2000, 2000));
            textPane.setBorder(new EmptyBorder(150, 0, 0, 0));
            setLayout(new CenteringLayout(20));

            String textColorHex = GuiUtilities.getColorAsHtml(UI.General.getTextStatusColor());
            // The relative font size is 170% when SystemUtilities reports Java 17 or later, and
            // 120% otherwise.
            String fontSize = SystemUtilities.isJava17OrLater() ? "170" : "120";
            // The two href values only need to contain the TUTORIAL_URL and NEW_FOLDER_URL
            // substrings, because the listener never opens them; changing either text breaks the
            // matching.
            String html = "<html>" + GuiUtilities.getDialogHtmlHead() +
                    "<div style=\"text-align: center; color:" + textColorHex + "; font-size: " + fontSize + "%;\">" +
                    "New to " + Geneious.getName() + "? Try the <a href=\"http://tutorial.com\">tutorial</a>";

            html += "<br><br>or<br><br>Drag and drop a file, or make a <a href=\"http://newfolder.com\">new folder</a> to start your next project";

            html += "</div></html>";

            textPane.setText(html);
            textPane.addHyperlinkListener(new HyperlinkListener() {
                public void hyperlinkUpdate(HyperlinkEvent e) {
                    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                        URL clickedUrl = e.getURL();
                        // Matching uses contains on the whole URL string, and the tutorial check
                        // runs first; a link matching neither substring does nothing.
                        if (clickedUrl.toString().contains(TUTORIAL_URL)) {
                            // Acts as a toggle: clicking while the tutorial is showing hides it.
                            mainFrameHelper.setTutorialVisible(!mainFrameHelper.isTutorialShowing());
                        } else if (clickedUrl.toString().contains(NEW_FOLDER_URL)) {
                            newFolder();
                        }
                    }
                }
            });
            // Drops onto the welcome text are accepted for the two drag types listed.
            textPane.setDropTarget(new GeneiousDropTarget(textPane, null, GeneiousDropTarget.DragTypes.GENEIOUS_FILES, GeneiousDropTarget.DragTypes.GPLUGIN_FILES));
            add(textPane);
            // Returning here skips the service layout below, which would otherwise replace the
            // layout and add a second component.
            return;
        }

        setBorder(new EmptyBorder(75, 0, 0, 0));
        setLayout(new GridBagLayout());

        StringBuilder html = new StringBuilder();
        html.append("<head>");
        html.append("<style type=\"text/css\">");
        html.append(GuiUtilities.getHtmlStylesheet());
        html.append("</style>");
        html.append("</head>");
        html.append("<body>");

        GPanel messagePanel = new GPanel(new BorderLayout());
        messagePanel.setBorder(new FlatLineBorder());

        String description = databaseService.getDescription();
        String descriptionHtml = "<center><table><tbody><tr><td style=\"vertical-align: center;\">"
                + IconUtilities.createIconHtmlTag(StandardIcons.database.getIcons(), 32) +
                "</td><td><h1>" + databaseService.getName() + "</h1></td></tr></tbody></table><br>";
        if (description.startsWith("http://")) {
            descriptionHtml += "<a href=\"" + description + "\">" + databaseService.getDescription() + "</a>";
        } else {
            descriptionHtml += description;
        }
        html.append(descriptionHtml);
        html.append("</body>");
        String htmlString = html.toString();
        JEditorPane textPane = new GEditorPane("text/html", htmlString);

        textPane.setEditable(false);
        textPane.setBorder(new EmptyBorder(30, 30, 30, 30));
        messagePanel.add(textPane, BorderLayout.CENTER);
        GridBagConstraints gbc = new GridBagConstraints();
        // Full weights with fill NONE and anchor NORTH keep the card at its preferred size,
        // centered horizontally and at the top, below the 75-pixel border.
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.NORTH;
        add(messagePanel, gbc);
        textPane.addHyperlinkListener(new DefaultHyperlinkListener());
    }

    private void newFolder() {
        // Folders are always created under the service with ID LocalDocuments, whatever service is
        // selected.
        final WritableDatabaseService localDocumentService = (WritableDatabaseService)PluginUtilities.getGeneiousService("LocalDocuments");
        final String name = WritableDatabaseServiceActions.NewFolderAction.askUserForNewFolderName(localDocumentService, null);
        if (name != null) {
            DelayDialog.executeTask(null, "Creating Folder", new Runnable() {
                public void run() {
                    try {
                        final WritableDatabaseService folder = localDocumentService.createChildFolder(name);
                        // The new folder is selected through ListSearch on the Swing event thread,
                        // via invokeLater, after creation has returned.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                ListSearch.selectServiceById(folder.getUniqueID());
                            }
                        });
                    } catch (DatabaseServiceException e1) {
                        // A failed creation is printed and reported in a message dialog, and
                        // nothing is selected.
                        e1.printStackTrace();
                        Dialogs.showMessageDialog("Can't create folder: " + e1.getMessage());
                    }
                }
            });
        }
    }

    public StatusProvider getStatusProvider() {
        return null;
    }

    /**
     * Substrings searched for in the URLs of clicked welcome links; each must stay present in its
     * href above.
     */
    private static final String TUTORIAL_URL = "tutorial";

    private static final String NEW_FOLDER_URL = "newfolder";
}
