/*
 * Builds the panel shown when a selection holds summary documents, with "Download" and "Cancel
 * Downloads" buttons that forward to two static actions supplied through setDownloadActions.
 * createViewer works out an icon, a title, a plural type name, how many documents are plain
 * PluginDocument, and a reason why the source can't be found. It stores these in instance fields,
 * which updatePreview and failureMessage then read. Because every viewer built by this factory
 * shares those fields, each viewer's listener restores its own copies before redrawing whenever
 * either action changes. Until setDownloadActions has run, createViewer returns no viewer.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentClassResolver;
import com.nordedex.core.services.SummaryDocumentUtilities;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.documents.DocumentTypes;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Viewer for documents of class {@link SummaryDocument}.
 */
public class SummaryDocumentViewerFactory extends DocumentViewerFactory {

    /**
     * Per-viewer display values shared between createViewer and updatePreview; each createViewer
     * call overwrites them.
     */
    private Icon icon;
    private String title;
    private String typeName;

    @Override
    public String getName() {
        return "Download";
    }

    @Override
    public String getDescription() {
        return "Download the full document that this summary represents";
    }

    @Override
    public String getHelp() {
        return "The selected documents are only summaries of full documents. Before performing further analysis you should download the " +
                "full documents by clicking \"Download\". Once download is complete, the full document will replace the summary.";
    }

    @Override
    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.LOW;
    }

    @Override
    public boolean isDisplayableInSecondaryFrame() {
        return false;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Matches selections with at least one SummaryDocument and any number of other documents
        // mixed in.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(new DocumentSelectionSignature.DocumentSelectionSignatureAtom[] {
                        new DocumentSelectionSignature.DocumentSelectionSignatureAtom(
                                SummaryDocument.class, 1, Integer.MAX_VALUE),
                        new DocumentSelectionSignature.DocumentSelectionSignatureAtom(
                                PluginDocument.class, 0, Integer.MAX_VALUE)
                })
        };

    }

    /**
     * Counts selected documents whose loaded class is exactly PluginDocument rather than a more
     * specific type; updatePreview reports these as needing the plugin that defines their type.
     */
    private int genericDocumentCount = 0;

    @Override
    public DocumentViewer createViewer(final AnnotatedPluginDocument[] docList) {
        if(downloadAction == null && cancelAction == null) {
            return null;
        }
        genericDocumentCount = 0;
        // The cast requires every selected document to be an AnnotatedDocumentImplementation.
        for(AnnotatedPluginDocument document : docList) {
            if(((AnnotatedDocumentImplementation)document).getLoadedDocumentClass() == PluginDocument.class) {
                genericDocumentCount++;
            }
        }

        // Kept in a field so that failureMessage can explain why no action is offered.
        failReason = SummaryDocumentUtilities.getSourceNotFoundReason(Arrays.asList(docList));

        Class[] classes = DocumentClassResolver.INSTANCE.getDocumentClasses(Arrays.asList(docList));
        icon = DocumentTypes.getIcon(classes);
        if(docList.length > 1) {
            title = "Document Summaries";
        }
        else {
            title = docList[0].getName();
        }

        // With several classes, the human-readable names are compared; one shared name is kept,
        // while two different names give "Mixed document".
        if(classes.length != 1) {
            for(Class documentClass : classes) {
                String humanReadableName = DocumentTypes.getTypeInfo(documentClass).humanReadableName;
                if (typeName != null && (humanReadableName == null || !humanReadableName.equals(typeName))) {
                    typeName = "Mixed document";
                    break;
                }
                typeName = humanReadableName;
            }

            if(typeName != null) {
                // Pluralises a trailing "y", e.g. "Summary" becomes "Summaries", and "Mixed
                // document" becomes "Mixed documents".
                if(typeName.endsWith("y")) {
                    typeName = typeName.substring(0, typeName.length() - 1) + "ie";
                }
                typeName = typeName + "s";
            }
        }
        else {
            typeName = DocumentTypes.getTypeInfo(classes[0]).humanReadableName;
        }

        // Falls back when no class gave a usable name.
        if(typeName == null || typeName.equals("")) {
            typeName = "Document Summary";
        }
        
        final SpecialDocumentPreview preview = new SpecialDocumentPreview(icon, title, typeName, "", null, null, 530, 185);
        preview.setBackground(UI.General.getPanelContentBackgroundColor());
        // These final copies capture this viewer's values, because a later createViewer call on
        // the same factory overwrites the shared fields that updatePreview reads.
        final int length = docList.length;
        final Icon viewerIcon = icon;
        final String viewerTitle = title;
        final String viewerTypeName = typeName;
        final int viewerGenericDocumentCount = genericDocumentCount;
        final SummaryDocumentUtilities.SourceNotFoundReason viewerFailReason = failReason;
        
        // Runs on any property change of either action, such as being enabled or disabled as
        // downloads start and finish. It puts back this viewer's values before redrawing, so the
        // preview never shows another selection's title or type.
        final PropertyChangeListener listener = event -> {
                icon = viewerIcon;
                title = viewerTitle;
                typeName = viewerTypeName;
                genericDocumentCount = viewerGenericDocumentCount;
                failReason = viewerFailReason;
                updatePreview(length, preview);
                
        };

        downloadAction.addPropertyChangeListener(listener);
        cancelAction.addPropertyChangeListener(listener);
        // First render, so the buttons and message match the actions' current enabled state before
        // any change fires.
        updatePreview(length, preview);
        
        return new DocumentViewer() {
            @Override
            public JComponent getComponent() {
                return preview;
            }

            @Override
            public NoLongerViewedListener getNoLongerViewedListener() {
                return new NoLongerViewedListener() {
                    @Override
                    public void noLongerViewed(boolean isTemporary) {
                        // A temporary loss of view keeps the listeners, so the preview is still
                        // current when shown again; only a permanent one detaches them.
                        if(!isTemporary && downloadAction != null && cancelAction != null) {
                            downloadAction.removePropertyChangeListener(listener);
                            cancelAction.removePropertyChangeListener(listener);
                        }
                    }
                };
            }
        };
    }

    private SummaryDocumentUtilities.SourceNotFoundReason failReason = null;

    /**
     * Picks the text shown when neither action is enabled, worded in the plural when more than one
     * document is selected. A null reason gives a generic message.
     */
    private String failureMessage(int length) {
        if (failReason == null) {
            if (length > 1) {
                return "These documents cannot be downloaded. The full documents may not be available.";
            } else {
                return "This document cannot be downloaded. The full document may not be available.";
            }
        } else {
            switch (failReason) {
                case DifferentSourceServices:
                    if (length > 1) {
                        return "These documents come from different sources, select documents from the same source to download.";
                    } else {
                        // Differing sources need at least two documents, so this case can't arise
                        // for one.
                        throw new RuntimeException("one document cannot come from different sources");
                    }
                case NoSourceService:
                    if (length > 1) {
                        return "These documents cannot be downloaded because they were saved in an older version of " + ProductName.getName();
                    } else {
                        return "This document cannot be downloaded because it was saved in an older version of " + ProductName.getName();
                    }
                case SourceServiceNotAvailable:
                    if (length > 1) {
                        return "These documents cannot be downloaded currently because the source is not available";
                    } else {
                        return "This document cannot be downloaded currently because the source is not available";
                    }
            }
        }

        // Reached only for a reason value that the switch does not handle.
        throw new RuntimeException("Unkown fail reason");

    }

    /**
     * Rebuilds the buttons and message from the actions' current enabled state, using whichever
     * shared field values were last set. Both buttons enabled means other downloads are running
     * but this selection can still be fetched. Only Cancel enabled means this selection is itself
     * downloading. Only Download enabled gives the summary messages, and neither enabled falls
     * through to failureMessage.
     */
    private void updatePreview(int length,  SpecialDocumentPreview preview) {
        if(preview == null) {
            throw new RuntimeException("preview summary must not be null");
        }
        AbstractAction cancelButton = null;
        AbstractAction downloadButton = null;
        if(cancelAction != null && cancelAction.isEnabled()) {
            cancelButton = new AbstractAction("Cancel Downloads") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Forwards to the shared action with a null event, so the action must not
                    // depend on event details.
                    cancelAction.actionPerformed(null);
                }
            };
        }

        if(downloadAction != null && downloadAction.isEnabled()) {
            downloadButton = new AbstractAction("Download") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    downloadAction.actionPerformed(null);
                }
            };
        }

        preview.setActions(downloadButton, cancelButton);
        String message;
        // Example: length 1 with both buttons gives "Download is in progress for another
        // document..."; length 3 with only Cancel gives "Full documents are being downloaded".
        if(cancelButton != null) {
            if(downloadButton != null) {
                message = "Download is in progress for " +
                        (length > 1 ? "other" : "another")+ " document" + (length > 1 ? "s" : "") + ", click \"Download\" to get this full document";
            }
            else {
                message = "Full document" + (length > 1 ? "s are" : " is " ) + " being downloaded";
            }
        }else if(downloadButton != null) {
            if(length == 1) {
                if(genericDocumentCount == 0) {
                    message = "This is only a summary, click \"Download\" to get the full document";
                }
                else {
                    message = "This is only a summary.  This document cannot be downloaded because you do not have the Geneious " +
                     "plugin that defines this document type.";
                }
            }
            else {
                // Example: with 3 selected, a count of 0 means all can be downloaded, 3 means none
                // can, and 1 gives the "Some of these documents" text.
                if(genericDocumentCount == 0) {
                    message = "These are only summaries, click \"Download\" to get the full documents";
                }
                else if(genericDocumentCount == length) {
                    message = "These are only summaries.  These documents cannot be downloaded because you do not have " +
                            "the Geneious plugin that defines their document type.";
                }
                else {
                    message = "These are only summaries.  Some of these documents cannot be downloaded because you do not " +
                            "have the Geneious plugin that defines their document type.";
                }
            }
        }
        else {
            message = failureMessage(length);
        }
        preview.setValues(icon, title, typeName, message);
        // The busy indicator shows exactly when a download can be cancelled.
        preview.setBusy(cancelButton != null);

    }
    
    /**
     * Static, so every factory instance and every open viewer share one pair of actions and listen
     * to the same property changes.
     */
    static Action downloadAction;
    static Action cancelAction;

    /**
     * Tell the viewer about the action required to download the full documents
     * @param downloadAction - the action required to download the full documents
     * @param cancelAction - the action required to cancel the download of the full documents
     */
    public static void setDownloadActions(Action downloadAction, Action cancelAction) {
        SummaryDocumentViewerFactory.downloadAction = downloadAction;
        SummaryDocumentViewerFactory.cancelAction = cancelAction;
    }

    @Override
    public boolean loadInternalPluginDocuments() {
        return false;
    }
}
