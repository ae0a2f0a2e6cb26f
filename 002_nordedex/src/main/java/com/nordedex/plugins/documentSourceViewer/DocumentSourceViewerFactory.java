/*
 * Builds a read-only viewer that shows the XML of one selected document. createViewer wraps a
 * MyScrollPane in a BorderLayout panel and returns that panel as the viewer's component. The text
 * loads lazily: the first paint schedules populateText, which fetches either the plugin-document
 * XML or the annotated summary XML, depending on internalSource. It then formats the XML and,
 * above 50,000 characters, shows a truncated copy with a button that reveals the rest. The same
 * flag tells the framework, through loadInternalPluginDocuments, whether to load internal
 * documents.
 */
package com.nordedex.plugins.documentSourceViewer;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.components.BorderlessScrollPane;
import com.nordedex.geneious.publicapi.components.GTextArea;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import jebl.util.ProgressListener;

import org.jdom.Element;

class DocumentSourceViewerFactory extends DocumentViewerFactory {
    private String displayName;
    /**
     * When true, the viewer shows the full plugin-document XML and asks for internal documents to
     * be loaded; when false, it shows the annotated summary XML.
     */
    private boolean internalSource;

    public DocumentSourceViewerFactory(String name, boolean internalSource) {
        displayName = name;
        this.internalSource = internalSource;
    }

    public String getName() {
        return displayName;
    }

    public String getDescription() {
        return displayName;
    }

    public String getHelp() {
        return "This viewer displays the XML that is saved to disk for this document. It cannot be edited.";
    }

    /**
     * Exactly one PluginDocument must be selected, which is why createViewer reads only
     * documents[0].
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(PluginDocument.class, 1, 1)
        };
    }

    @Override
    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.LOWEST;
    }

    /**
     * The scroll pane around the text area, plus the outer panel that hosts it and, when the text
     * is truncated, a button row.
     */
    private static class MyScrollPane extends BorderlessScrollPane {
        AnnotatedPluginDocument document;
        private GTextArea textArea;
        /**
         * Guards the one-time scheduling of populateText from paint.
         */
        private boolean paintedOnce = false;
        JPanel panel; //the compound component
        private boolean internalSource;

        /**
         * The second argument becomes internalSource. The panel is created only here, and
         * populateText adds the button row to it, so a pane built through the private constructor
         * alone would have a null panel.
         */
        public MyScrollPane(AnnotatedPluginDocument document, boolean fullSource) {
            this(document, fullSource, new GTextArea("Loading ..."));
            panel = new JPanel(new BorderLayout());
            panel.add(this, BorderLayout.CENTER);
        }

        private MyScrollPane(AnnotatedPluginDocument document, boolean internalSource, GTextArea textArea) {
            super(textArea);
            this.document = document;
            this.textArea = textArea;

            this.internalSource = internalSource;
            // The XML is for viewing only, so the text area cannot be edited.
            textArea.setEditable(false);
        }

        private void populateText() {
            Element xmlElement;
            // The cast requires the document to be an AnnotatedDocumentImplementation; any other
            // implementation throws ClassCastException here.
            AnnotatedDocumentImplementation document = (AnnotatedDocumentImplementation) this.document;
            try {
                xmlElement = internalSource ? document.getPluginDocumentXml(ProgressListener.EMPTY) : document.getAnnotatedDocumentXml();
            } catch (IOException e) {
                // Rather than letting the IOException escape, the viewer shows the error message
                // inside a "failed" element, so there is still text to display.
                xmlElement = new Element("failed").setText("Failed to load document: " + e.getMessage());
            }

            String locationPrefix = "";
            // A location header is added only in development builds, and only when the temporary
            // field for the chosen source is non-null; otherwise the prefix stays empty.
            if(ProductName.isDevelopmentBuild()) {
                if (internalSource) {
                    Object path = document.getTemporaryFieldValue("pluginDocumentLocation");
                    if (path != null) {
                        locationPrefix += "(location is not made available in distribution versions)\n";
                        locationPrefix += "Location: " + path + "\n";
                        locationPrefix += "\n";
                    }
                } else {
                    Object path = document.getTemporaryFieldValue("annotatedDocumentLocation");
                    if (path != null) {
                        locationPrefix += "(location is not made available in distribution versions)\n";
                        locationPrefix += "Location: " + path + "\n";
                        locationPrefix += "\n";
                    }
                }
            }

            String text =
                    locationPrefix +
                    StringUtilities.formatElementPreserveText(xmlElement);
            // For example, a 120,000-character text gets a button labelled with that length, and
            // the area first shows the first 50,000 characters plus "\n...". Past 1,000,000
            // characters the label also warns "(may be very slow)". The label says bytes but
            // counts characters.
            final int initialTextLimit = 50000;
            final int trivialTextSize = 1000000;
            if(text.length() > initialTextLimit) {
                final JPanel buttonPanel = new JPanel();
                String length = "Show entire " + StringUtilities.commaFormat(text.length()) + " bytes";
                if(text.length() > trivialTextSize) {
                    length += " (may be very slow)";
                }
                JButton showEntireButton = new JButton(length);
                buttonPanel.add(showEntireButton);

                panel.add(buttonPanel, BorderLayout.NORTH);
                // The full text is kept here because text is reassigned to the truncated copy on
                // the next line, while the listener needs the complete string.
                final String fullText = text;
                text = text.substring(0, initialTextLimit) + "\n...";
                showEntireButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // After the click the button row is hidden for good, and the full setText
                        // is wrapped in the busy indicator.
                        buttonPanel.setVisible(false);
                        GuiUtils.beginBusy();
                        textArea.setText(fullText);
                        textArea.setCaretPosition(0);
                        GuiUtils.endBusy();
                    }
                });
                // The panel is revalidated so the button row just added to the north is laid out.
                panel.validate();
            }
            textArea.setText(text);
            // The caret moves to 0 so the view opens at the top of the text rather than at its
            // end.
            textArea.setCaretPosition(0);
        }

        /**
         * XML is fetched only once the pane is first painted, so a viewer that is never shown
         * never loads its document; every later paint just draws.
         */
        public void paint(Graphics g) {
            super.paint(g);

            if(paintedOnce) {
                return;
            }
            paintedOnce = true;

            //execute the rest asynchronously
            Utils.invokeLater(new Runnable() {
                public void run() {
                    populateText();
                }
            });
        }

        public JComponent getPanel() {
            return panel;
        }
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
        // The signature guarantees exactly one document, so only the first is used.
        final MyScrollPane scrollPane = new MyScrollPane(documents[0], internalSource);
        final JComponent component = scrollPane.getPanel();
        return new DocumentViewer() {
            public JComponent getComponent() {
                return component;
            }

            public ExtendedPrintable getExtendedPrintable() {
                // Printing goes through the live text area, so it prints whatever is loaded at
                // that moment: the placeholder, the truncated text or the full text.
                return ExtendedPrintable.Factory.getExtendedPrintableForTextComponent(scrollPane.textArea);
            }
        };
    }

    @Override
    public boolean loadInternalPluginDocuments() {
        return internalSource;
    }
}
