/*
 * Supplies the empty-selection placeholder: a centred image above an HTML message whose "import"
 * link opens a file chooser and imports the chosen files in the background. The panels are costly
 * to build, so they are pooled in a static list. createViewer takes one with acquirePanel, and the
 * viewer's NoLongerViewedListener hands it back through releasePanel once it is permanently out of
 * view. Both pool methods are synchronized on the class, so they share one lock. When the selected
 * service is a writable database reporting a count of zero, no viewer is made at all.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.iseek.plugin.fileimport.FileImporterManager;
import com.nordedex.utilities.FileUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class NoDocumentViewerFactory extends DocumentViewerFactory {
    public String getName() {
        return "No Document";
    }

    public String getDescription() {
        return "";
    }

    public String getHelp() {
        return null;
    }

    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.LOW;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[0];
    }

    @Override
    public boolean isDisplayableInSecondaryFrame() {
        return false;
    }

    /**
     * Panels that are no longer displayed and can be reused; only acquirePanel and releasePanel
     * touch it, under the class lock.
     */
    private static List<JComponent> cachedPanels = new ArrayList<JComponent>();

    /**
     * Reuses a pooled panel when one exists, otherwise builds a new scroll pane with the full
     * layout.
     */
    private synchronized static JComponent acquirePanel() {
        if (!cachedPanels.isEmpty()) {
            // Taking the last element avoids shifting the ArrayList, so reuse is last-in,
            // first-out.
            return cachedPanels.remove(cachedPanels.size() - 1);
        }
        String message = "Select documents above to view them" +
                "<br>" +
                "or" +
                "<br>" +
                "Drag and drop files to<a href='#import' style='text-decoration: none;'> import</a>";

        // Font size is 14px when smaller fonts are in use and 16px otherwise, in the status text
        // colour and centred.
        String html = "<html>" +
                "<div style=\"" + "color:" + GuiUtilities.getColorAsHtml(UI.General.getTextStatusColor())
                + "; font-size: " + (LookAndFeelUtilities.useSmallerFonts() ? 14 : 16) + "px"
                + "; " + "text-align: center;" +
                "" + "\">" +
                message +
                "</div></html>";
        // Configured as read-only, transparent, unfocusable and without a text highlighter, so it
        // reads like a label yet still renders and reports the link.
        final JEditorPane browse = new JEditorPane("text/html", html);
        browse.setEditable(false);
        browse.setOpaque(false);
        browse.setFocusable(false);
        browse.setHighlighter(null);
        browse.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                // Reacts only to a click (ACTIVATED) on the "#import" link, not to hover events.
                if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && "#import".equals(e.getDescription())) {
                    FileUtils.FileSelectionResult selectedFiles = showFileImportChooser();
                    FileImporterManager.importFilesInBackground(selectedFiles, null);
                }
            }
        });


        Image icon = IconUtilities.getImage("noDocumentSelectedImage.png");
        // If the image is missing, an empty label keeps the layout intact.
        JLabel label = icon != null ? new JLabel(new ImageIcon(icon)) : new JLabel();
        // Both children use alignmentX 0.5 so the Y-axis BoxLayout centres them horizontally.
        label.setAlignmentX(0.5f);
        browse.setAlignmentX(0.5f);
        JPanel northPanel = new JPanel();
        northPanel.setLayout(new BoxLayout(northPanel, BoxLayout.Y_AXIS));
        northPanel.setBackground(UI.General.getPanelLightColor());
        northPanel.setOpaque(true);
        // Glue above and below the content centres it vertically within the box panel.
        northPanel.add(Box.createVerticalGlue());

        northPanel.add(label);
        northPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        northPanel.add(browse);

        northPanel.add(Box.createVerticalGlue());

        // A single cell with weight 1 and CENTER anchor keeps the box panel at its preferred size
        // in the middle of whatever space the viewer gets.
        JPanel boxPanelWrapper = new JPanel(new GridBagLayout());
        boxPanelWrapper.setOpaque(true);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        boxPanelWrapper.add(northPanel, gridBagConstraints);
        
        boxPanelWrapper.setBackground(UI.General.getPanelLightColor());

        // Scrolls vertically only when the content is taller than the view, and never
        // horizontally.
        JScrollPane jScrollPane = new JScrollPane(boxPanelWrapper);
        jScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        jScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        jScrollPane.setBorder(null);
        return jScrollPane;
    }

    /**
     * Opens a chooser limited to files, titled "Choose Files to Import", with an "Import" button.
     */
    private static FileUtils.FileSelectionResult showFileImportChooser() {
        return FileUtils.chooseFiles(new ArrayList(), -1, true, true,
                FileUtils.FileSelectionType.FILES_ONLY, "Choose Files to Import", "Import", null);
    }

    /**
     * Returns a panel to the pool; it is called from the viewer's listener below.
     */
    static synchronized void releasePanel(JComponent panel) {
        cachedPanels.add(panel);
    }

    public DocumentViewer createViewer(final AnnotatedPluginDocument[] docList) {
        GeneiousService service = ServiceUtilities.getSelectedService();
        // The placeholder is suppressed only for a WritableDatabaseService whose
        // getDocumentCount(false) is 0; other services always get the panel.
        if(service != null && service instanceof WritableDatabaseService && ((WritableDatabaseService)service).getDocumentCount(false) == 0) {
            return null;
        }
        final JComponent component = acquirePanel();
        return new DocumentViewer() {
            @Override
            public NoLongerViewedListener getNoLongerViewedListener() {
                return new NoLongerViewedListener() {
                    @Override
                    public void noLongerViewed(boolean temporarily) {
                        // return the panel to the cache once it is permanently out of view
                        if (!temporarily) {
                            releasePanel(component);
                        }
                    }
                };
            }

            @Override
            public JComponent getComponent() {
                return component;
            }
        };
    }
}
