/*
 * Wraps either a document viewer or a bare Swing component in a panel and passes printing,
 * finding, actions and message handling through to the viewer when there is one. Saving goes
 * through a wrapped save action. It compares the revision numbers recorded for the viewed
 * documents with their current ones and asks the user how to resolve any conflict. It then runs
 * the viewer's own save and records the new revisions once that action reports disabled. Callers
 * register toolbars and buttons, toggle them through the setters, and tear everything down with
 * clear().
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.documents.RevisionNumbers;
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

public class DocumentViewerWrapper extends JPanel
{
	/**
	 * Revisions of the viewed documents as seen at construction or after the last successful save,
	 * read by index in the same order as documents.
	 */
	private RevisionNumbers documentRevisionNumbers;
	private AnnotatedPluginDocument[] documents;
	private ViewersPanel parentWindowComponent;



	/**
	 * These labels are both the dialog buttons and the values the save action compares the
	 * returned choice against by reference.
	 */
	static final String DISCARD_EXTERNAL_CHANGES = "Discard external changes";
	static final String BACKUP_EXTERNAL_CHANGES = "Backup external changes";

	/**
	 * Only the component constructor sets a non-null value; when a viewer exists,
	 * getIncomingMessageHandler asks the viewer instead.
	 */
	private final DocumentViewerMessageHandler incomingMessageHandler;
	private final String viewerName;

	/**
	 * Kept here and also forwarded to the viewer, if any, by setOutgoingMessageHandler.
	 */
	private DocumentViewerMessageHandler outgoingMessageHandler;

	private DocumentViewerFactory viewerFactory;
    private DocumentViewer documentViewer;
    private JComponent component;
    /**
     * Preferred over component by getPrintableComponent when the viewer supplies one.
     */
    private JComponent printableComponent;

	private GeneiousActionToolbar toolbar;

	private JToolBar rightToolbar;

    /**
     * Buttons registered by the caller whose visibility is switched as a group by
     * setShowExpanderButtons and setSplit.
     */
    private List<JComponent> expanderButtons = new ArrayList<JComponent>();
    private List<JComponent> splitButtons = new ArrayList<JComponent>();

	/**
	 * The viewer may be null, leaving an empty panel whose viewer-backed getters return null. The
	 * factory must be non-null unless the viewer supplies its own name, because getViewerName
	 * falls back to it.
	 */
	public DocumentViewerWrapper(DocumentViewer documentViewer, DocumentViewerFactory viewerFactory, AnnotatedPluginDocument[] documents,
			ViewersPanel parentWindowComponent, RevisionNumbers documentRevisionNumbers)
	{
        super(new BorderLayout());
        this.viewerFactory = viewerFactory;
		this.documents = documents;
		this.parentWindowComponent = parentWindowComponent;
		this.documentRevisionNumbers = documentRevisionNumbers;

		incomingMessageHandler = null;

		viewerName = getViewerName(documentViewer, viewerFactory);
		this.documentViewer = documentViewer;

        // Returning here skips setOpaque(false) and adds no child.
        if(documentViewer == null) {
            return;
        }
        printableComponent = documentViewer.getPrintableComponent();
        component = documentViewer.getComponent();

		setOpaque(false);

		if(component == null) {
            return;
        }

		add(component, BorderLayout.CENTER);
	}

	/**
	 * Wraps a plain component with no viewer, factory or documents, so revision checks report no
	 * change and the save action is null.
	 */
	public DocumentViewerWrapper(JComponent component, ViewersPanel parentWindowComponent, DocumentViewerMessageHandler incomingMessageHandler, String viewerName) {
        super(new BorderLayout());
        this.component = component;
        this.parentWindowComponent = parentWindowComponent;
        this.incomingMessageHandler = incomingMessageHandler;
        this.viewerName = viewerName;
        setOpaque(false);
        if (component == null) {
            return;
        }
        add(component, BorderLayout.CENTER);
    }

	/**
	 * Takes a fresh snapshot of the documents' current revisions, making later conflict checks
	 * compare against the state just saved.
	 */
	private void recordRevisionNumbers()
	{
		if(documents == null)
		{
			// The viewer hasn't been attached to a document
			return;
		}
		documentRevisionNumbers = new RevisionNumbers(documents);
	}

	public void addToolbar(JComponent toolbar)
	{
		add(toolbar, BorderLayout.NORTH);
	}

    public DocumentViewer getDocumentViewer() {
        return documentViewer;
    }

    public JComponent getComponent()
	{
		return component;
	}

	public String getName()
	{
		return viewerName;
	}

	/**
	 * Returns the name of a viewer, which may be different from the DocumentViewerFactory.getName()
	 */
	public static String getViewerName(DocumentViewer viewer, DocumentViewerFactory factory)
	{
		// The viewer's own non-null name wins; otherwise the factory name is used.
		if(viewer != null)
		{
			String name = viewer.getName();
			if(name != null)
			{
				return name;
			}
		}
		return factory.getName();
	}

	public Printable getPrintable()
	{
        if(documentViewer == null) {
            return null;
        }
		return documentViewer.getPrintable();
	}

	public ExtendedPrintable getExtendedPrintable() {
        if(documentViewer == null) {
            return null;
        }
	    return documentViewer.getExtendedPrintable();
	}

	public Findable getFindable() {
        if(documentViewer == null) {
            return null;
        }
	    return documentViewer.getFindable();
	}
    /**
     * Set on the first paint so the deferred menu refresh is scheduled once per wrapper.
     */
    private boolean doneFirstPaint = false;
    public void paint(Graphics g) {
        super.paint(g);
        if(!doneFirstPaint) {
            doneFirstPaint = true;
            // Deferred to a later event-queue turn, and only acts when the main frame is an
            // ISeekFrame.
            ThreadUtilities.invokeLater(() -> {
                AbstractFrame mainFrame = GuiUtilities.getMainFrame();
                if (mainFrame instanceof ISeekFrame) {
                    ((ISeekFrame)mainFrame).getMenuHelper().refreshMenuSoon();
                }
            });
        }
    }

	/**
	 * Returns the viewer's provider wrapped so that its save action is the conflict-checking one
	 * from getSaveAction rather than the viewer's raw action.
	 */
	public ActionProvider getActionProvider()
	{
        if(documentViewer == null) {
            return null;
        }
        ActionProvider actionProvider = documentViewer.getActionProvider();
        if(actionProvider == null) {
            return null;
        }

		class DocumentViewerActionProvider extends ExtendedActionProvider
        {
			public DocumentViewerActionProvider(ActionProvider provider)
			{
				super(provider);
			}

			public GeneiousAction getSaveAction()
			{
				return DocumentViewerWrapper.this.getSaveAction();
			}
		}

		return new DocumentViewerActionProvider(actionProvider);
	}

	/**
	 * The viewer's unwrapped save action, or null when there is no viewer, provider or save
	 * action.
	 */
	private GeneiousAction getInternalSaveAction()
	{
        if(documentViewer == null) {
            return null;
        }
        ActionProvider actionProvider = documentViewer.getActionProvider();
        if(actionProvider == null) {
            return null;
        }
		return actionProvider.getSaveAction();
	}


	/**
	 * True only while the viewer's own save action runs inside the wrapped save.
	 */
	private boolean isCurrentlySaving = false;

	public boolean isCurrentlySaving()
	{
		return isCurrentlySaving;
	}

	/**
	 * Builds a new wrapper around the viewer's save action on each call, based on that action.
	 */
	public GeneiousAction getSaveAction()
	{
		final GeneiousAction internalAction = getInternalSaveAction();
		if(internalAction == null)
		{
			return null;
		}
		
		return new GeneiousAction(internalAction)
        {
			public void actionPerformed(ActionEvent e)
			{
				// Guards against re-entering the save while the inner action is still running.
				if(isCurrentlySaving())
				{
					throw new IllegalStateException("Shouldn't be able to start saving again while a save is already in progress");
				}

				// Only documents whose revision moved since the last snapshot trigger the conflict
				// dialog; otherwise the save runs directly.
				if(haveDocumentRevisionNumbersChanged())
				{
					// The documents that this viewer is attached to have changed since the viewer last recorded their revisions
					boolean multipleDocuments = documents.length > 1;
					StringBuilder message = new StringBuilder();
					message.append("Your changes have been made to an old version of ");
					if(multipleDocuments)
					{
						message.append("one or more of these documents that have");
					}
					else
					{
						message.append("this document that has");
					}
					message.append(" not had some external changes applied.");
					message.append('\n').append('\n');
					message.append("You may either");
					message.append('\n');
					message.append("1) Save your local changes and discard the external changes");
					message.append('\n');
					message.append("2) Save your local changes and save a copy of the external changes to a backup copy of the document");
					if(multipleDocuments)
					{
						message.append('s');
					}

					message.append('\n').append('\n');

					String cancel = "Cancel";

					Dialogs.DialogOptions warningOptions = new Dialogs.DialogOptions(new String[]{DISCARD_EXTERNAL_CHANGES, BACKUP_EXTERNAL_CHANGES, cancel},
							"Conflicting changes!", parentWindowComponent, Dialogs.DialogIcon.WARNING);
					// Widens the dialog by 50 pixels beyond its computed maximum width, and makes
					// Cancel the default button.
					warningOptions.setMaxWidth(warningOptions.getMaxDimensions().width + 50);
					warningOptions.setDefaultButton(cancel);
					Object choice = Dialogs.showDialog(warningOptions, message.toString());

					// The reference comparison works because the same String objects passed to the
					// dialog are returned. Any result other than Cancel or backup falls into the
					// discard branch and goes on to save.
					if(choice == cancel)
					{
                        Logs.info("cancel");
						return;
					}
					else if(choice == BACKUP_EXTERNAL_CHANGES)
					{
                        Logs.info("save a backup");
						// A failed or abandoned backup aborts the save, so the local changes stay
						// unsaved.
						if(!backupOutOfDateDocuments())
                        {
							return;
						}
					}
					else
					{
                        Logs.info("discardExternal");
					}
				}
				// The finally block clears the flag even if the inner save throws.
				try
                {
					isCurrentlySaving = true;
					internalAction.actionPerformed(e);
				}
                finally
                {
					isCurrentlySaving = false;
				}

				// An action that is disabled after running is taken as a successful save, so the
				// new revisions become the baseline.
				if(!internalAction.isEnabled())
                {
					// If the action was enabled before and not now, then we saved successfully. Record the new revision numbers
					recordRevisionNumbers();
				}

				// Runs after every save attempt that got past the dialog, whether or not it
				// succeeded.
				OperationManager.refreshSelection();
			}
		};
	}

	/**
	 * Returns true at the first mismatch. For example, recorded revisions [3, 5] against current
	 * [3, 6] give true at index 1, while matching arrays give false.
	 */
	public boolean haveDocumentRevisionNumbersChanged()
	{
		if(documents == null)
		{
			// In this case, we don't care if the document revisions have changed
			return false;
		}
		for(int i = 0; i < documents.length; i++)
		{
			AnnotatedPluginDocument apd = documents[i];
			int currentRevision = documentRevisionNumbers.getRevisionNumber(i);
			if(apd.getRevisionNumber() != currentRevision)
			{
				// The revision this viewer last viewed the document is out of date
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies each document whose revision changed, names it "backup of " plus the original name,
	 * and stores it. Returns true when all copies succeed or none were needed, and false when
	 * documents is null or any step fails. Copies stored before a later failure are kept.
	 */
	private boolean backupOutOfDateDocuments()
	{
		if(documents == null)
		{
			// No document so no need to backup
			return false;
		}
		for(int i = 0; i < documents.length; i++)
		{
			AnnotatedPluginDocument ann = documents[i];
			int viewedRevision = documentRevisionNumbers.getRevisionNumber(i);
			int currentRevision = ann.getRevisionNumber();
			Logs.info("viewed revision=" + viewedRevision + " current revision=" + currentRevision);
			if(currentRevision != viewedRevision)
			{
				Logs.info("document " + i + " revision number changes from " + viewedRevision + " to " + currentRevision);
				AnnotatedPluginDocument copy = DocumentUtilities.duplicateDocument(ann, false);
				if(copy == null)
				{
					ErrorUtilities.reportError("Failed to save document backup.",
							new DatabaseServiceException("Can't load document to backup",false));
					return false;
				}
				copy.setName("backup of " + ann.getName());
				DatabaseService origService = ann.getDatabase();
				WritableDatabaseService service;
				if(origService instanceof WritableDatabaseService)
				{
					// The backup copy is placed in the same database service as the original
					service = (WritableDatabaseService)origService;
				}
				else
				{
					// The original database is not writable, so the results destination resolver
					// picks one; a null result cancels the backup without an error report.
					service = ResultsManager.resolveResultsDestination(false, null, null, null, null, null);
					if(service == null)
					{
						return false;
					}
				}
				try {
					service.addDocumentCopy(copy, ProgressListener.EMPTY);
				} catch (DatabaseServiceException e) {
					ErrorUtilities.reportError("Failed to save document backup", e);
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Builds a wrapper just to read its enabled state; this is false when the viewer has no save
	 * action.
	 */
	public boolean isSaveActionEnabled()
	{
		GeneiousAction saveAction = getSaveAction();
		return saveAction != null && saveAction.isEnabled();
	}

	public NoLongerViewedListener getNoLongerViewedListener()
	{
        if(documentViewer == null) {
            return null;
        }
        return documentViewer.getNoLongerViewedListener();
	}

	public JComponent getPrintableComponent()
	{
		// Falls back to the displayed component when the viewer gave no separate printable one.
		return printableComponent != null ? printableComponent : component;
	}

	public String getDocumentName()
	{
		// A wrapper built from a plain component has no documents and gets an empty name.
		if(this.documents == null)
			return "";
		List<String> names = new ArrayList<String>();
		for(AnnotatedPluginDocument ann : this.documents)
        {
			names.add(ann.getName());
		}
		String name = StringUtilities.join(", ", names);
		// Names joined with ", " are kept unless they exceed 30 characters across several
		// documents. For example, "Alpha, Beta" stays, but a 35-character list becomes "Alpha and
		// others"; a single long name is never shortened.
		if(name.length() > 30 && this.documents.length > 1)
		{
			name = this.documents[0].getName() + " and others";
		}
		return name;
	}

	public DocumentViewerMessageHandler getIncomingMessageHandler()
	{
        if(documentViewer == null) {
            return incomingMessageHandler;
        }
        return documentViewer.getIncomingMessageHandler();
    }

	public DocumentViewerMessageHandler getOutgoingMessageHandler()
	{
		return outgoingMessageHandler;
	}

	/**
	 * Also pushed into the viewer so the viewer sends through the same handler.
	 */
	public void setOutgoingMessageHandler(DocumentViewerMessageHandler outgoingMessageHandler)
	{
		this.outgoingMessageHandler = outgoingMessageHandler;
        if(documentViewer != null) {
            documentViewer.setOutgoingMessageHandler(outgoingMessageHandler);
        }
    }

	public DocumentViewerFactory getViewerFactory()
	{
		return viewerFactory;
	}

	public void setToolbar(GeneiousActionToolbar toolbar)
	{
		this.toolbar = toolbar;
	}

	public void setRightHandToolbar(JToolBar rightHandToolbar)
	{
		rightToolbar = rightHandToolbar;
	}

	public void addExpanderButton(JComponent button)
	{
		expanderButtons.add(button);
	}

	public void addSplitButton(JComponent button)
	{
		splitButtons.add(button);
	}

	public void setShowToolbarLabels(boolean isShowLabels)
	{
		if(toolbar != null)
		{
			toolbar.setShowLabels(isShowLabels);
		}
	}

	public void setSplit(boolean isSplit)
	{
		for (JComponent splitButton : splitButtons) {
			splitButton.setVisible(isSplit);
		}
	}

	public void setShowExpanderButtons(boolean isShowExpanderButtons)
	{
		for (JComponent expanderButton : expanderButtons) {
			expanderButton.setVisible(isShowExpanderButtons);
		}
	}

	public void setCollapseToolbar(boolean collapseToolbar) {
	}

	@Override
	public String toString()
	{
		// Wrappers without a factory, such as component-only ones, print "null" instead of a name.
		return getClass().getSimpleName() + ":" + (viewerFactory == null ? "null" : getName());
	}

	public ViewersPanel getParentWindowComponent() {
		return parentWindowComponent;
	}

	/**
	 * Empties the containers holding either toolbar, clears the toolbars, and drops the
	 * references. Afterwards setShowToolbarLabels does nothing until a new toolbar is set.
	 */
	public void clear() {
		if(toolbar != null) {
			if(toolbar.getParent() != null) {
				toolbar.getParent().removeAll();
			}
			ComponentUtilitiesImplementation.clearToolbar(toolbar);
			toolbar = null;
		}
		if(rightToolbar != null) {
			if(rightToolbar.getParent() != null) {
				rightToolbar.getParent().removeAll();
			}
			rightToolbar.removeAll();
			rightToolbar = null;
		}
		removeAll();
	}
}
