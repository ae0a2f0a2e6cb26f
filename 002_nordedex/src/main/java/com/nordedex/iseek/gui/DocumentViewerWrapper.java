/*
 * Swing panel that shows one document viewer's component in its centre, with an optional toolbar
 * placed above it. Most queries (printing, find, actions, message handlers) are passed to the
 * wrapped DocumentViewer when there is one; otherwise they fall back to a null result or to values
 * given at construction. The save action is wrapped so that, before saving, it compares the
 * documents' current revision numbers with the snapshot taken when they were opened. If they
 * differ, it asks the user whether to discard the external changes or back them up first. After a
 * save that leaves the internal action disabled, the snapshot is retaken. The setters and clear()
 * manage toolbar and button state that callers attach from outside.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.documents.DocumentRevisionNumbers;
import com.nordedex.geneious.publicapi.components.ComponentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.ExtendedActionProvider;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.plugin.ResultsManager;
import com.nordedex.iseek.plugin.operations.OperationManager;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import jebl.util.ProgressListener;

import org.virion.jam.framework.AbstractFrame;

/**
 * Wraps a {@link DocumentViewer} together with its toolbars.
 */
public class DocumentViewerWrapper extends JPanel {
    /**
     * Snapshot of revisions read by index in parallel with documents; whenever documents is
     * non-null it must answer getRevisionNumber(i) for every index of that array.
     */
    private DocumentRevisionNumbers documentRevisionNumbers;
    /**
     * Stays null for wrappers built from a bare component; null disables revision checks, makes
     * backups return false and gives an empty document name.
     */
    private AnnotatedPluginDocument[] documents;
    private ViewersPanel parentWindowComponent;
    /**
     * Option labels compared with == against the dialog result, so they match only when the dialog
     * returns the same String object that was passed in its options.
     */
    static final String DISCARD_EXTERNAL_CHANGES = "Discard external changes";
    static final String BACKUP_EXTERNAL_CHANGES = "Backup external changes";
    /**
     * Only the component constructor sets this; getIncomingMessageHandler uses it only when there
     * is no viewer.
     */
    private final DocumentViewerMessageHandler incomingMessageHandler;
    private final String viewerName;
    /**
     * Kept here as well as forwarded, so it can be read back even when no viewer exists.
     */
    private DocumentViewerMessageHandler outgoingMessageHandler;

    private DocumentViewerFactory viewerFactory;
    private DocumentViewer documentViewer;
    private JComponent component;
    private JComponent printableComponent;

    /**
     * Supplied from outside through setToolbar and setRightHandToolbar; clear() tears both down
     * and nulls them.
     */
    private GeneiousActionToolbar toolbar;
    private JToolBar rightToolbar;
    /**
     * Buttons whose visibility is switched as a group by setShowExpanderButtons and setSplit.
     */
    private List<JComponent> expanderButtons = new ArrayList<JComponent>();
    private List<JComponent> splitButtons = new ArrayList<JComponent>();

    /**
     * The name is resolved before the null check, so a null viewer still gets its name from the
     * factory; in that case the factory must be non-null.
     */
    public DocumentViewerWrapper(DocumentViewer documentViewer, DocumentViewerFactory viewerFactory,
                                 AnnotatedPluginDocument[] documents, ViewersPanel parentWindowComponent, DocumentRevisionNumbers documentRevisionNumbers) {
        super(new BorderLayout());
        this.viewerFactory = viewerFactory;
        this.documents = documents;
        this.parentWindowComponent = parentWindowComponent;
        this.documentRevisionNumbers = documentRevisionNumbers;
        this.incomingMessageHandler = null;
        this.viewerName =getViewerName(documentViewer, viewerFactory);

        this.documentViewer = documentViewer;
        // With no viewer the panel stays empty and non-opaque handling is skipped, and
        // printableComponent remains null.
        if(this.documentViewer == null) {
            return;
        }
        this.printableComponent = documentViewer.getPrintableComponent();
        component = documentViewer.getComponent();
        setOpaque(false);   // we use our parent's background
        // A viewer with no component leaves the centre empty, but printableComponent is still
        // kept.
        if (component == null) {
            return;
        }
        add(component, BorderLayout.CENTER);
    }

    /**
     * viewerFactory, documents and revision numbers stay null here, so save, backup and revision
     * checks are inactive and toString prints null.
     */
    public DocumentViewerWrapper(JComponent component, ViewersPanel parentWindowComponent, DocumentViewerMessageHandler incomingMessageHandler, String viewerName) {
        super(new BorderLayout());

        this.component = component;
        this.parentWindowComponent = parentWindowComponent;
        this.incomingMessageHandler = incomingMessageHandler;
        this.viewerName = viewerName;

        setOpaque(false);   // we use our parent's background
        if (component == null) {
            return;
        }
        add(component, BorderLayout.CENTER);
    }

    /**
     * Replaces the snapshot with the documents' present revisions, so the just-saved state becomes
     * the new baseline for conflict checks.
     */
    private void recordRevisionNumbers() {
        if (documents == null) {
            return;
        }
        this.documentRevisionNumbers = new DocumentRevisionNumbers(documents);
    }

    /**
     * BorderLayout keeps one NORTH child, so adding a second toolbar replaces the first in the
     * layout.
     */
    public void addToolbar(JComponent component) {
        add(component, BorderLayout.NORTH);
    }

    public DocumentViewer getDocumentViewer() {
        return this.documentViewer;
    }

    public JComponent getComponent() {
        return this.component;
    }
    @Override
    public String getName() {
        return viewerName;
    }

    /**
     * Prefers the viewer's own name and falls back to the factory's name when the viewer is null
     * or has no name.
     */
    public static String getViewerName(DocumentViewer viewer, DocumentViewerFactory factory) {
        if(viewer != null) {
            String result = viewer.getName();
            if(result != null) {
                return result;
            }
        }
        return factory.getName();
    }

    public Printable getPrintable() {
        if (documentViewer == null) {
            return null;
        }
        return documentViewer.getPrintable();
    }

    public ExtendedPrintable getExtendedPrintable() {
        if (documentViewer == null) {
            return null;
        }
        return documentViewer.getExtendedPrintable();
    }

    public Findable getFindable() {
        if (documentViewer == null) {
            return null;
        }
        return documentViewer.getFindable();
    }

    /**
     * Ensures the menu refresh below is scheduled only on the first paint, not on every repaint.
     */
    private boolean doneFirstPaint = false;

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        if (!doneFirstPaint) {
            doneFirstPaint = true;
            // Deferred with invokeLater so the menu refresh does not run inside the paint call
            // itself.
            ThreadUtilities.invokeLater(new Runnable() {

                public void run() {
                    AbstractFrame frame = GuiUtilities.getMainFrame();
                    if (frame instanceof ISeekFrame) {
                        ISeekFrame isf = (ISeekFrame)frame;
                        isf.getMenuHelper().refreshMenuSoon();
                    }
                }
            });
        }
    }

    /**
     * Returns the viewer's provider wrapped so that its save action is the conflict-checking one
     * from getSaveAction rather than the raw one.
     */
    public ActionProvider getActionProvider() {
        if (documentViewer == null) {
            return null;
        }
        final ActionProvider actionProvider = documentViewer.getActionProvider();
        if (actionProvider == null) {
            return null;
        }
        return new ExtendedActionProvider(actionProvider) {
            public GeneiousAction getSaveAction() {
                return DocumentViewerWrapper.this.getSaveAction();
            }
        };
    }

    /**
     * Raw save action from the viewer, with no conflict handling; null when there is no viewer or
     * provider.
     */
    private GeneiousAction getInternalSaveAction() {
        if (documentViewer == null) {
            return null;
        }
        final ActionProvider actionProvider = documentViewer.getActionProvider();
        if (actionProvider == null) {
            return null;
        }
        return actionProvider.getSaveAction();
    }

    /**
     * True only while the internal action is running; the finally block below resets it even if
     * that action throws.
     */
    private boolean isCurrentlySaving = false;

    /**
     * @return whether the save action is currently saving (as opposed to prompting the user for
     * what to do with conflicting saves.)
     */
    public boolean isCurrentlySaving() {
        return isCurrentlySaving;
    }


    /**
     * Each call builds a new wrapper around the viewer's current save action. On use, it guards
     * against re-entry, resolves any revision conflict, runs the internal save, then retakes the
     * snapshot if the action is now disabled and refreshes the selection.
     */
    public GeneiousAction getSaveAction() {
        final GeneiousAction internalAction = getInternalSaveAction();
        if (internalAction == null) {
            return null;
        }
        return new GeneiousAction(internalAction) {


            @Override
            public void actionPerformed(ActionEvent e) {
                // Reached if the save is triggered again while the internal action is still
                // running.
                if (isCurrentlySaving()) {
                    throw new IllegalStateException("Shouldn't be able to start saving again while a save is already in progress");
                }
                if (haveDocumentRevisionNumbersChanged()) {
                    // Controls the plural wording; for example, two documents give "one or more of
                    // these documents" and "backup copy of the documents".
                    boolean many = documents.length > 1;
                    String message = "Your changes have been made to an old version of "
                            + (many ? "one or more of these documents that have" : "this document that has")
                            + " not had some external changes applied.\n\n" +
                            "You may either\n" +
                            "1) Save your local changes and discard the external changes\n" +
                            "2) Save your local changes and save a copy of the external changes to a backup copy of the document" + (many ? "s" : "") + "\n\n";
                    final String CANCEL = "Cancel";
                    String[] options = { DISCARD_EXTERNAL_CHANGES, BACKUP_EXTERNAL_CHANGES, CANCEL};
                    Dialogs.DialogOptions bgDialogOptions = new Dialogs.DialogOptions(options, "Conflicting changes!", parentWindowComponent, Dialogs.DialogIcon.WARNING);
                    // Widens the dialog 50 pixels beyond its reported maximum width.
                    bgDialogOptions.setMaxWidth(bgDialogOptions.getMaxDimensions().width+50);
                    // Cancel is the default button, so the default choice leaves everything
                    // unsaved.
                    bgDialogOptions.setDefaultButton(CANCEL);
                    Object option = Dialogs.showDialog(bgDialogOptions, message);
                    // Cancel returns before saving; backup must succeed before saving goes on;
                    // every other result proceeds as a plain save that discards the external
                    // changes.
                    if(option == CANCEL) {
                        Logs.info("cancel");
                        return;
                    } else if(option == BACKUP_EXTERNAL_CHANGES) {
                        Logs.info("save a backup");
                        // A failed or aborted backup stops the save entirely, so local changes are
                        // not written either.
                        if(!backupOutOfDateDocuments()) {
                            return;
                        }
                    } else {
                        Logs.info("discardExternal");
                    }
                }
                try {
                    isCurrentlySaving = true;
                    internalAction.actionPerformed(e);
                } finally {
                    isCurrentlySaving = false;
                }

                // The snapshot is retaken only when the internal action reports itself disabled
                // after running; otherwise the old baseline stays.
                if(!internalAction.isEnabled()) {
                    recordRevisionNumbers();
                }
                // Runs after every save attempt that gets past the dialog, whether or not the
                // snapshot was retaken.
                OperationManager.refreshSelection();
            }
        };
    }

    /**
     * Returns at the first index whose current revision differs from the snapshot; for example,
     * viewed revision 3 against current revision 4 gives true.
     */
    public boolean haveDocumentRevisionNumbersChanged() {
        if (documents == null) {
            //Viewers without documents are never out of date.
            return false;
        }
        for(int i = 0; i < documents.length; i++) {
            AnnotatedPluginDocument document = documents[i];
            int revisionNumber =documentRevisionNumbers.getRevisionNumber(i);
            if(document.getRevisionNumber() != revisionNumber) {
                return true;
            }
        }
        return false;
    }

    /**
     * Backup out of date documents
     *
     * @return true if saved ok, false if failed
     */
    private boolean backupOutOfDateDocuments() {
        if (documents == null) {
            return false;
        }
        for(int i = 0; i < documents.length; i++) {
            AnnotatedPluginDocument document = documents[i];
            int oldRevision =documentRevisionNumbers.getRevisionNumber(i);
            int newRevision = document.getRevisionNumber();
            Logs.info("viewed revision=" + oldRevision + " current revision=" + newRevision);
            if(newRevision != oldRevision) {
                Logs.info("document " + i + " revision number changes from " + oldRevision + " to " + newRevision);
                AnnotatedPluginDocument myNewDocument = DocumentUtilities.duplicateDocument(document, false);
                // A null duplicate is reported as an error and ends the backup.
                if(myNewDocument == null) {
                    ErrorUtilities.reportError("Failed to save document backup.", new DatabaseServiceException("Can't load document to backup", false));
                    return false;
                }
                // The copy is renamed so it sits beside the original; for example, "seqA" becomes
                // "backup of seqA".
                myNewDocument.setName("backup of " + document.getName());
                DatabaseService service = document.getDatabase();
                WritableDatabaseService rdr;
                if (service instanceof WritableDatabaseService)
                {
                    rdr = (WritableDatabaseService)service;
                }
                else
                {
                    rdr = ResultsManager.getResultsDestination(false, null, null, null, null, null);
                    // No destination was chosen, so the backup and the save are abandoned without
                    // an error report.
                    if (rdr == null) {
                        return false;
                    }
                }
                try {
                    // ProgressListener.EMPTY runs the copy without progress reporting.
                    rdr.addDocumentCopy(myNewDocument, ProgressListener.EMPTY);
                } catch (DatabaseServiceException e) {
                    ErrorUtilities.reportError("Failed to save document backup", e);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds a fresh wrapper through getSaveAction on each call; false when the viewer, provider
     * or save action is missing.
     */
    public boolean isSaveActionEnabled() {
        GeneiousAction action = getSaveAction();
        return action != null && action.isEnabled();
    }

    public NoLongerViewedListener getNoLongerViewedListener() {
        if (documentViewer == null) {
            return null;
        }
        return documentViewer.getNoLongerViewedListener();
    }

    /**
     * @return the printable component that this DocumentViewer provides.
     * @see com.nordedex.geneious.publicapi.plugin.DocumentViewer#getPrintableComponent()
     */
    public JComponent getPrintableComponent() {
        // if the documentViewer doesn't provide a printable components use the component
        return printableComponent != null ? printableComponent : component;
    }

    /**
     * Joins all names with ", "; for example, "alpha" and "beta" give "alpha, beta" (11
     * characters). When the joined text is over 30 characters and there are several documents, it
     * becomes the first name plus " and others". A single long name is kept whole.
     */
    public String getDocumentName() {
        if (documents == null) {
            return "";
        }
        List<String> names = new ArrayList<String>(); 
        for (AnnotatedPluginDocument doc : documents) {
            names.add(doc.getName());
        }
        String docName = StringUtilities.join(", ", names);
        if (docName.length() > 30 && documents.length > 1) {
            docName = documents[0].getName() + " and others";
        }
        return docName;
    }

    /**
     * A viewer's own handler always takes precedence; the stored handler is used only when the
     * wrapper has no viewer.
     */
    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        if(documentViewer == null) {
            return incomingMessageHandler;
        }
        return documentViewer.getIncomingMessageHandler();
    }

    public DocumentViewerMessageHandler getOutgoingMessageHandler() {
        return outgoingMessageHandler;
    }

    /**
     * Stored even without a viewer, and passed on when a viewer exists.
     */
    public void setOutgoingMessageHandler(DocumentViewerMessageHandler outgoingMessageHandler) {
        this.outgoingMessageHandler = outgoingMessageHandler;
        if (documentViewer != null) {
            documentViewer.setOutgoingMessageHandler(outgoingMessageHandler);
        }
    }

    public DocumentViewerFactory getViewerFactory() {
        return viewerFactory;
    }

    public void setToolbar(GeneiousActionToolbar toolBar) {
        this.toolbar = toolBar;
    }

    public void setRightHandToolbar(JToolBar rightHandToolbar)  {
        this.rightToolbar = rightHandToolbar;
    }

    public void addExpanderButton(JComponent button) {
        expanderButtons.add(button);
    }

    public void addSplitButton(JComponent button) {
        splitButtons.add(button);
    }

    /**
     * Has no effect once clear() has run or before setToolbar, since toolbar is then null.
     */
    public void setShowToolbarLabels(boolean showToolbarLabels) {
        if (toolbar != null) {
            toolbar.setShowLabels(showToolbarLabels);
        }
    }

    /**
     * Shows or hides every registered split button together; expander buttons are not affected.
     */
    public void setSplit(boolean split) {
        for (JComponent splitButton : splitButtons) {
            splitButton.setVisible(split);
        }
    }

    public void setShowExpanderButtons(boolean showExpanderButtons) {
        for (JComponent expanderButton : expanderButtons) {
            expanderButton.setVisible(showExpanderButtons);
        }
    }

    /**
     * Deliberately empty, so callers can ask for a collapse without any change.
     */
    public void setCollapseToolbar(boolean collapse) {
        // intentionally does nothing
    }

    /**
     * Shows the viewer name only when a factory exists; component wrappers print "null".
     */
    public String toString() {
        return getClass().getSimpleName() + ":" + (viewerFactory == null ? "null" : getName());
    }

    public ViewersPanel getParentWindowComponent() {
        return parentWindowComponent;
    }

    /**
     * Empties each toolbar's whole parent container, not just the toolbar, clears and drops both
     * toolbars, then removes all of this panel's children. The expander and split button lists are
     * left as they are.
     */
    public void clear() {
        if (toolbar != null) {
            if (toolbar.getParent() != null) {
                toolbar.getParent().removeAll();
            }
            ComponentUtilitiesImplementation.clearToolbar(toolbar);
            toolbar = null;
        }
        if (rightToolbar != null) {
            if (rightToolbar.getParent() != null) {
                rightToolbar.getParent().removeAll();
            }
            rightToolbar.removeAll();
            rightToolbar = null;
        }
        removeAll();
    }
}
