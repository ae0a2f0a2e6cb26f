/*
 * Builds the application's standard menu, toolbar and shortcut actions and keeps their enabled
 * state matched to whichever component the menu currently targets. Clipboard, undo, delete and
 * save entries are StandardAction proxies. updateEditActions gives each one a delegate, taken
 * first from the target component's ActionMap and otherwise from the ActionProvider of the
 * enclosing DocumentViewerWrapper, and each proxy then copies its delegate's enabled state through
 * a property listener. installActions registers everything with the MainMenuManager. After that,
 * callers refresh state through updateEnabledStates, updateActionsForSelection,
 * updateSelectionActions and the setter methods. Document-table actions go through the selected
 * DatabaseServicePanel and do nothing when a different kind of service panel is showing.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.MainFrameHelperBase;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.plugins.OpenUrlAction;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.ExtendedActionProvider;
import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.globalSearch.GlobalSearchManager;
import com.nordedex.iseek.application.globalSearch.NavigationHistory;
import com.nordedex.iseek.application.versioncheck.InstallerUpdateCheck;
import com.nordedex.iseek.application.versioncheck.UpdateCheckThread;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.gui.DocumentPrinter;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.FindDialog;
import com.nordedex.iseek.gui.PrintTarget;
import com.nordedex.iseek.gui.DocumentUtilities2;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.iseek.plugin.SummaryDocumentViewerFactory;
import com.nordedex.iseek.standard.preferences.PreferencesExporter;
import com.nordedex.iseek.standard.preferences.PreferencesImporter;
import com.nordedex.utilities.Utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import jebl.util.ProgressListener;

import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.util.SimpleListener;


public class StandardActions {
    /**
     * Source of the current menu target component; every "what is selected" and "which window"
     * lookup in this class starts from it.
     */
    private MainMenuManager menuHelper;
    /**
     * Supplies the selected service panel; the table actions check that it is a
     * DatabaseServicePanel before reaching its document table.
     */
    private MainFrameHelperBase mainFrameHelper;

    /**
     * Receives the show/hide help and tutorial requests. It is a HelpProvider, unrelated to the
     * viewer ActionProvider returned by getActionProvider.
     */
    private HelpProvider actionProvider;
    private Map<DocumentViewerFactory, DocumentViewerWrapper> viewerWrappers;

    public StandardActions(MainMenuManager menuHelper, MainFrameHelperBase mainFrameHelper, HelpProvider actionProvider) {
        this.menuHelper = menuHelper;
        this.mainFrameHelper = mainFrameHelper;
        this.actionProvider = actionProvider;
        // The first find dialog is owned by the main frame; findInDocumentAction replaces it with
        // one owned by the focused frame. It must exist before updateEnabledStates, the find
        // actions or getCurrentFindable run, because they use it without a null check.
        findDialog = new FindDialog(GuiUtilities.getMainFrame(), menuHelper);
    }

    /**
     * Recomputes every context-sensitive entry for targetComponent. The three find entries copy
     * the states the find dialog computes, then the edit proxies and the export actions are
     * rebuilt. A null target is tolerated: no delegates are found, so the proxies and printing are
     * disabled.
     */
    public void updateEnabledStates(JComponent targetComponent) {
        // Must run first so the dialog's own find actions hold current states before they are
        // copied onto the menu entries.
        findDialog.checkActionEnabledStates();
        findInDocumentAction.setEnabled(findDialog.getFindAction().isEnabled());
        findNextAction.setEnabled(findDialog.getFindNextAction().isEnabled());
        findPreviousAction.setEnabled(findDialog.getFindPrevAction().isEnabled());
        updateEditActions(targetComponent);
        updateExportEnabled(targetComponent);
    }

    /**
     * A fresh ArrayList is built on each call, so callers can change the returned list without
     * touching this class's fields.
     */
    public List<GeneiousAction> getFileActions() {
        return new ArrayList<GeneiousAction>(Arrays.asList(
                saveAction,
                saveAsAction,
                printAction,
                saveAsImageAction,
                minimizeAction,
                closeAction
        ));
    }

    /**
     * Like getFileActions, returns a new mutable list; the action objects themselves are shared,
     * so enabling or disabling them affects every menu that shows them.
     */
    public List<GeneiousAction> getEditActions() {
        return new ArrayList<GeneiousAction>(Arrays.asList(
                findPreviousAction,
                findNextAction,
                findInDocumentAction,
                selectAllAction,
                deleteAction,
                pasteAction,
                pasteWithoutAnnotationsAction,
                pasteReverseComplementAction,
                copyAction,
                cutAction,
                redoAction,
                undoAction
        ));
    }

    /**
     * Link actions for the Other Resources submenu. Arrays.asList gives a fixed-size list, so
     * entries can be replaced but not added or removed.
     */
    private final List<GeneiousAction> helpLinkActions = Arrays.asList(
        new OpenUrlAction("Quickstart Video", ProductName.links.getQuickstartVideoUrl()),
        new OpenUrlAction("Online Tutorials", ProductName.links.getTutorialsUrl()),
        new OpenUrlAction("Plugin Development", ProductName.links.getPluginDevelopmentUrl()),
        new OpenUrlAction("Release Notes", ProductName.links.getReleaseNotesUrl())
    );
    

    /**
     * The order values 0.03, 0.04, 0.05 and 0.06 set the positions in the Help menu; quick help
     * uses 0.01, updates 0.08 and About 0.99, and tutorialAction shares 0.03.
     */
    private final GeneiousAction userManualAction = new OpenUrlAction("User Manual", ProductName.links.getUserManualUrl()).setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.03);
    private final GeneiousAction academyAction = new OpenUrlAction(new OpenUrlAction.UrlOptions("Geneious Academy", null), ProductName.links.getAcademyUrl()).setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.04);
    private final GeneiousAction supportAction = new OpenUrlAction("Support Website", ProductName.links.getSupportUrl()).setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.05);
    /**
     * The submenu wraps helpLinkActions; installActions also registers each of those children on
     * its own.
     */
    private final GeneiousAction.SubMenu otherResourcesMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Other Resources").setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.06), helpLinkActions);


    /**
     * Returns only the Other Resources submenu. The manual, academy and support links are
     * registered directly by installActions and are not part of this list.
     */
    public List<GeneiousAction> getHelpActions() {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.add(otherResourcesMenu);

        return actions;
    }

    /**
     * Starts listening for license changes and contributes its entries near the end of
     * installActions.
     */
    private LicenseMenuActions menuContributor = new LicenseMenuActions();

    /**
     * Acts on the window that has keyboard focus, not on the menu target. A document frame closes
     * through tryClose, any other JFrame is disposed, and a focused dialog or no focused window
     * leaves everything open. The close shortcut is set only on macOS and is null elsewhere.
     */
    private final GeneiousAction closeAction = new GeneiousAction("Close") {
        public void actionPerformed(ActionEvent e) {
            Window frame = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
            if(frame instanceof ISeekDocumentFrame) {
                ((ISeekDocumentFrame)frame).tryClose();
            }
            else if(frame instanceof JFrame){
                frame.dispose();
            }
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.99).setShortcutKey(SystemUtilities.isMac() ? KeyStroke.getKeyStroke(KeyEvent.VK_W, GuiUtilities.MENU_MASK) : null);

    /**
     * Only an ISeekFrame reacts, through requestClose; with any other window focused, nothing
     * happens. installActions registers this entry only off macOS.
     */
    private final GeneiousAction exitAction = new GeneiousAction("Exit") {
        public void actionPerformed(ActionEvent e) {
            Window frame = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
            if(frame instanceof ISeekFrame) {
                ((ISeekFrame)frame).requestClose();
            }
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.99);

    /**
     * Walks up the parent chain, the component itself included, and returns the nearest
     * DocumentViewerWrapper, or null at the top. For example, a text field inside a panel inside a
     * wrapper returns the wrapper after two recursive steps.
     */
    private static DocumentViewerWrapper findViewerWrapper(Container component) {
        if (component == null) return null;
        if (component instanceof DocumentViewerWrapper) {
            return (DocumentViewerWrapper) component;
        }
        return findViewerWrapper(component.getParent());
    }

    /**
     * Finds the viewer ActionProvider that backs the edit proxies when the focused component has
     * no matching ActionMap entry. It tries the nearest enclosing wrapper first, then the frame's
     * exportable component if that is a wrapper. It returns null when neither is found, as it does
     * for a null target.
     */
    static ActionProvider getActionProvider(JComponent targetComponent) {
        DocumentViewerWrapper ancestorWrapper = findViewerWrapper(targetComponent);
        if (ancestorWrapper != null) {
            return ancestorWrapper.getActionProvider();
        }
        // Covers targets outside any viewer, such as a table in a frame whose exportable component
        // is a viewer wrapper.
        JComponent exportable = findExportableComponent(targetComponent);
        if (exportable instanceof DocumentViewerWrapper) {
            return ((DocumentViewerWrapper) exportable).getActionProvider();
        }
        if(targetComponent instanceof DocumentViewerWrapper) {
            return ((DocumentViewerWrapper) targetComponent).getActionProvider();
        }
        return null;
    }

    /**
     * The clipboard proxies start disabled and get delegates in updateEditActions. Their order
     * values .11 to .13 come after undo (.01) and redo (.02) in the Edit menu.
     */
    private final StandardAction cutAction = new StandardAction("Cut", null, StandardIcons.cut.getIcons(), KeyStroke.getKeyStroke(KeyEvent.VK_X, GuiUtilities.MENU_MASK), GeneiousActionOptions.MainMenu.Edit, .11);
    private final StandardAction copyAction = new StandardAction("Copy", null, StandardIcons.copy.getIcons(), KeyStroke.getKeyStroke(KeyEvent.VK_C, GuiUtilities.MENU_MASK), GeneiousActionOptions.MainMenu.Edit, .12);
    private final StandardAction pasteAction = new StandardAction("Paste", null, StandardIcons.paste.getIcons(), KeyStroke.getKeyStroke(KeyEvent.VK_V, GuiUtilities.MENU_MASK), GeneiousActionOptions.MainMenu.Edit, .13);

    /**
     * Paste Alias uses menu mask plus Alt plus V and is marked pro-only. Its delegate comes only
     * from the target's "paste-as-alias" ActionMap key, with no provider fallback.
     */
    private final StandardAction pasteAliasAction = new StandardAction(new GeneiousActionOptions("Paste Alias", "Paste an alias to a document so that the same document appears in multiple locations").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.ALT_DOWN_MASK | GuiUtilities.MENU_MASK)).setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.1301).setProOnly(true), false);

    /**
     * Public and static so other code can reuse the same options. The entry is kept out of the
     * main menu and shown in popup menus at position 0.0.
     */
    public static final GeneiousActionOptions goToAliasSourceOptions = new GeneiousActionOptions("Go to Alias Source", "Go the the original document this alias was created from", StandardIcons.alias.getIcons()).setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent).setInPopupMenu(true, 0.0);

    /**
     * Works only when the main window shows a DatabaseServicePanel; goToAliasSource on its table
     * does the navigation.
     */
    private GeneiousAction goToAliasSourceAction = new NordedexAction(goToAliasSourceOptions) {
        @Override
        public void actionDone(ActionEvent e) {
            ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
            if (servicePanel instanceof DatabaseServicePanel) {
                ((DatabaseServicePanel) servicePanel).getDocumentTablePanel().getDocumentTable().goToAliasSource();
            }
        }
    };

    /**
     * Shift plus menu mask plus V tells this entry apart from plain Paste. The delegate comes from
     * the "paste-without-annotations" key or, failing that, from an ExtendedActionProvider.
     */
    private final StandardAction pasteWithoutAnnotationsAction = new StandardAction(new GeneiousActionOptions("Paste Without Annotations", "Only available when a sequence has been copied from inside " + Geneious.getName()).setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.SHIFT_DOWN_MASK | GuiUtilities.MENU_MASK)).setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, .131), false);

    /**
     * Has no shortcut and is resolved like paste-without-annotations, under the
     * "paste-reverse-complement" key.
     */
    private final StandardAction pasteReverseComplementAction = new StandardAction(new GeneiousActionOptions("Paste Reverse Complement", "Only available when a nucleotide sequence has been copied from inside " + Geneious.getName()).setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, .132), false);

    /**
     * Delete has no keystroke of its own. On macOS, forwardDeleteAction and commandBackspaceAction
     * invoke it while it is enabled.
     */
    private final StandardAction deleteAction = new StandardAction("Delete", null, GeneiousActionOptions.MainMenu.Edit, .14);
    /**
     * Redo uses the same Z key as Undo with Shift added.
     */
    private final StandardAction undoAction = new StandardAction("Undo", null, StandardIcons.undo.getIcons(), KeyStroke.getKeyStroke(KeyEvent.VK_Z, GuiUtilities.MENU_MASK), GeneiousActionOptions.MainMenu.Edit, .01);
    private final StandardAction redoAction = new StandardAction("Redo", null, StandardIcons.redo.getIcons(), KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.SHIFT_DOWN_MASK | GuiUtilities.MENU_MASK), GeneiousActionOptions.MainMenu.Edit, .02);
    private final StandardAction selectAllAction = new StandardAction("Select All", KeyStroke.getKeyStroke(KeyEvent.VK_A, GuiUtilities.MENU_MASK), GeneiousActionOptions.MainMenu.Edit, .15);

    /**
     * The Save proxy is built from options so that its description is kept. Its delegate comes
     * only from ActionProvider.getSaveAction, because updateEditActions looks up no ActionMap key
     * for it.
     */
    private final StandardAction saveAction = new StandardAction(new GeneiousActionOptions("Save", "Save changes to the currently viewed document").setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.6).setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_S, GuiUtilities.MENU_MASK)), false);

    /**
     * inheritInternalName is true, so the menu label follows the delegate's NAME while one is set.
     * For example, a delegate named "Delete Folder" relabels this entry, and the label goes back
     * to "Delete Document/Folder" when the delegate is cleared. The key is Backspace on macOS and
     * Delete elsewhere, with no modifiers.
     */
    private final StandardAction deleteDocumentOrFolderAction = new StandardAction("Delete Document/Folder", KeyStroke.getKeyStroke(SystemUtilities.isMac() ? KeyEvent.VK_BACK_SPACE : KeyEvent.VK_DELETE, 0), GeneiousActionOptions.MainMenu.File, 0.47, true);
    /**
     * Also takes its label from the delegate; its options and restore label come from
     * DeletedItemsManager.
     */
    private final StandardAction deletePermanentlyAction = new StandardAction(DeletedItemsManager.deletePermanentlyOptions, true);
    private final StandardAction restoreFromDeletedAction = new StandardAction(DeletedItemsManager.restoreMenuLabel, null, GeneiousActionOptions.MainMenu.File, 0.49);
    /**
     * No shortcut; enabled only when the target registers "changeFolderColor".
     */
    private final StandardAction setFolderColorAction = new StandardAction("Set Folder Color...", null, GeneiousActionOptions.MainMenu.File, 0.44);

    /**
     * An extra, non-searchable Delete key binding. It forwards only while deleteAction is enabled,
     * because a disabled proxy may have no delegate to call.
     */
    private final GeneiousAction forwardDeleteAction = new GeneiousAction("forward delete action") {
        public void actionPerformed(ActionEvent e) {
            if (deleteAction.isEnabled()) {
                deleteAction.actionPerformed(e);
            }
        }
    }.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0)).setSearchable(false);


    /**
     * Menu mask plus Backspace also maps to Delete, with the same enabled check.
     */
    private final GeneiousAction commandBackspaceAction = new GeneiousAction("command backspace action") {
        public void actionPerformed(ActionEvent e) {
            if (deleteAction.isEnabled()) {
                deleteAction.actionPerformed(e);
            }
        }
    }.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, GuiUtilities.MENU_MASK)).setSearchable(false);


    /**
     * Shift plus Backspace maps to permanent deletion and fires only while that proxy is enabled.
     */
    private final GeneiousAction shiftBackspaceAction = new GeneiousAction("shift backspace action") {
        public void actionPerformed(ActionEvent e) {
            if (deletePermanentlyAction.isEnabled()) {
                deletePermanentlyAction.actionPerformed(e);
            }
        }
    }.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, InputEvent.SHIFT_DOWN_MASK)).setSearchable(false);


    /**
     * Iconifies the focused Frame; dialogs and other windows are ignored. installActions registers
     * it only on macOS.
     */
    private final GeneiousAction minimizeAction = new GeneiousAction("Minimize") {
        public void actionPerformed(ActionEvent e) {
            Window frame = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
            if(frame instanceof Frame) {
                ((Frame)frame).setState(Frame.ICONIFIED);
            }
        }
    }.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_M, GuiUtilities.MENU_MASK)).setSearchable(false);

    /**
     * Shift plus menu mask plus S. The null component tells saveAs to use the current menu target.
     */
    private final GeneiousAction saveAsAction = new NordedexAction(new NordedexActionOptions("Save As...", "Save changes to the currently viewed document as a new document", null, null, GeneiousActionOptions.MainMenu.File, false, false, KeyStroke.getKeyStroke(KeyEvent.VK_S, GuiUtilities.MENU_MASK | InputEvent.SHIFT_DOWN_MASK), false, 0.61)) {
        @Override
        public void actionDone(ActionEvent e) {
            saveAs(e, null );
        }
    };


    /**
     * Copies the single selected document and keeps the user's copy in place. Aliases and
     * operation records are moved to a duplicate that holds the current stored content, then the
     * viewer's save runs and the original target is renamed and saved. So the document being
     * viewed becomes the renamed one, and existing references follow the unchanged duplicate.
     * Returns false on a wrong selection count, a cancelled name dialog, or a failed or cancelled
     * duplication, and true otherwise.
     */
    public boolean saveAs(ActionEvent event, JComponent component) {
        // Null means "whatever the menu currently targets", which is the case when the menu entry
        // triggers this.
        if (component == null) {
            component = menuHelper.getMenuTargetComponent();
        }
        Action save = null;
        // Looked up before any dialog opens, so the save action belongs to the viewer around the
        // original target component.
        ActionProvider actionProvider = getActionProvider(component);
        if (actionProvider != null) {
            save = actionProvider.getSaveAction();
        }

        // Recorded now because the main table later reselects the target only when Save As started
        // from the main window.
        boolean isMainFrame = getTargetWindow() instanceof ISeekFrame;
        List<AnnotatedPluginDocument> selectedDocuments = getSelectedDocuments(false);
        // updateEditActions enables Save As only for exactly one selected editable document, so
        // any other count means the selection changed. The method logs and returns without
        // prompting.
        if (selectedDocuments.size() != 1) {
            Logs.warning("'Save As' on " + selectedDocuments.size() + " documents - shouldn't happen!");
            return false;
        }
        final AnnotatedPluginDocument selectedDocument = selectedDocuments.get(0);
        // Aliases are not followed when selecting, so the alias is resolved here. For example,
        // selecting alias A of document D gives target D and isTargetDifferent true.
        final AnnotatedPluginDocument target = AliasDocument.followAlias(selectedDocument);
        final boolean isTargetDifferent = selectedDocument != target;

        Logs.info("SaveAs on " + target.getName() + " alias=" + isTargetDifferent + " isMainFrame=" + isMainFrame);

        // The suggested name adds " Copy" to the target's name, for example "pUC19" becomes "pUC19
        // Copy". A null result means the dialog was cancelled.
        String newName = Dialogs.showTextFieldDialog("Name:", target.getName() + " Copy", "Save As...", component);
        Logs.info("SaveAs on " + target.getName() + " alias=" + isTargetDifferent + " newName=" + newName + " isMainFrame=" + isMainFrame);
        if (newName == null) {
            return false;
        }
        // The Runnable cannot return a value, so the saved list is passed out through this
        // reference. It stays null if the task throws before setting it or is cancelled.
        final AtomicReference<List<AnnotatedPluginDocument>> ref = new AtomicReference<List<AnnotatedPluginDocument>>();
        final Action finalSave = save;
        final JComponent finalComponent = component;
        DelayDialog.executeTask(null, "Saving", new Runnable() {
            public void run() {
                // Starts empty so that a cancelled add leaves nothing to use.
                List<AnnotatedPluginDocument> saved = Collections.emptyList();
                try {
                    AnnotatedPluginDocument newDocument =
                            DocumentUtilitiesImplementation.duplicateDocumentThrowingDocumentOperationExceptionOnFailure(target, false , true , false );
                    // A database that is not writable is replaced with null, so the cast on the
                    // next line always succeeds.
                    DatabaseService database = target.getDatabase();
                    database = (database instanceof WritableDatabaseService) ? database : null;
                    saved = DocumentUtilities.addAndReturnGeneratedDocuments(Collections.singletonList(newDocument), false, saved, (WritableDatabaseService)database);
                    // An empty result is treated as a user cancel; ref stays unset, so saveAs
                    // later returns false.
                    if(saved.isEmpty()) {
                        Logs.info("'save as': cancelled");
                        return;
                    }
                    // Swapped for the stored document so that every later URN refers to the saved
                    // copy, not the unsaved duplicate.
                    newDocument = saved.get(0);

                    // Every alias that pointed at the target now points at the duplicate, which
                    // keeps the content that was stored before this Save As.
                    AliasDocument.changeAliasesToReferenceNewDocument(target, newDocument, ProgressListener.EMPTY);

                    // Must run after the duplicate is stored, since it writes the duplicate's URN
                    // into the neighbouring operation records.
                    updateOperationRecords(newDocument, target.getURN());

                    // Clears the target's own descendant links, because those operation records
                    // now name the duplicate as their input.
                    DocumentUtilitiesImplementation.removeDescendandOperationRecordReferences((AnnotatedDocumentImplementation)target);

                    // Set only after every link is updated, but before the alias move below. A
                    // failure in the move is therefore reported yet does not stop the rename steps
                    // that follow.
                    ref.set(saved);

                    // When an alias was selected, the target moves into the alias's database if it
                    // is not already there, so the renamed document appears where the user picked
                    // it.
                    if(isTargetDifferent) {
                        WritableDatabaseService database2 = (WritableDatabaseService)selectedDocument.getDatabase();
                        try {
                            if(database2 != target.getDatabase())    {
                                Logs.info("move document location during 'save as' on alias");
                                database2.moveDocument(target, ProgressListener.EMPTY);
                            }
                        }
                        catch (DatabaseServiceException e) {
                            // Wrapped so that the single catch below reports every failure in the
                            // same way.
                            throw new DocumentOperationException(e);
                        }
                    }
                }
                catch (DocumentOperationException e) {
                    // Failures are shown to the user rather than rethrown; saveAs then returns
                    // false if ref was never set.
                    ErrorUtilities.showErrorDialog(e, "Failed to duplicate document", Dialogs.DialogIcon.INFORMATION);
                }
            }
        });
        List<AnnotatedPluginDocument> saved = ref.get();
        if(saved == null || saved.isEmpty()) {
            Logs.info("save as failed");
            return false;
        }
        AnnotatedPluginDocument oldDocument = saved.get(0);

        // The viewer's save runs only when one exists and is enabled, with the event re-sourced to
        // the component it belongs to.
        if(finalSave == null || !finalSave.isEnabled()) {
            Logs.info("save is null or disabled. save="+finalSave);
        }
        else {
            Logs.info("Save as: calling save now...");
            event.setSource(finalComponent);
            finalSave.actionPerformed(event);
        }

        // The target gets the new name, so the open document takes the new identity while the
        // duplicate keeps the old name.
        target.setName(newName);
        Logs.info("Save as: saving after updating name");
        target.save();
        Logs.info("Save as: done save");

        // Despite its name, oldDocument is the first saved duplicate. It is marked read and saved
        // so it does not show as unread.
        oldDocument.setUnread(false);
        oldDocument.save();

        // After an alias Save As in the main window, selecting the target shows the renamed
        // document in its new folder.
        if (isMainFrame && isTargetDifferent) {
            DocumentUtilities.selectDocument(target.getURN());
        }

        // A document frame's title comes from its documents' names, so it is rebuilt after the
        // rename.
        Container parent = ((Container)(component.getTopLevelAncestor()));
        if(parent instanceof ISeekDocumentFrame) {
            ISeekDocumentFrame frame = (ISeekDocumentFrame)parent;
            frame.setTitle(frame.getDocumentPanel().getNameForDocuments());
        }
        Logs.info("save as complete");
        return true;
    }

    /**
     * Points operation-record links at the duplicate. The parent record's output and each
     * descendant record's input are swapped from oldDocURN to the new URN. A record is saved only
     * when the swap reports a change, and URNs that resolve to no document are skipped.
     */
    private static void updateOperationRecords(AnnotatedPluginDocument newDocument, URN oldDocURN) throws DocumentOperationException {
        URN parentURN = newDocument.getParentOperationRecord();
        if (parentURN != null) {
            AnnotatedPluginDocument parent = DocumentUtilities.getDocumentByURN(parentURN);
            if(parent != null && ((OperationRecordDocument)parent.getDocument()).replaceOutputDocument(oldDocURN, newDocument.getURN())) {
                parent.saveDocument();
            }
        }
        for (URN childURN : newDocument.getDescendantOperationRecords()) {
            AnnotatedPluginDocument child = DocumentUtilities.getDocumentByURN(childURN);
            if(child != null && ((OperationRecordDocument)child.getDocument()).replaceInputDocument(oldDocURN, newDocument.getURN())) {
                child.saveDocument();
            }
        }
    }

    /**
     * Counts the selection without following aliases, so an alias counts as one document.
     */
    private boolean hasSingleDocument() {
        return getSelectedDocuments(false).size() == 1;
    }

    /**
     * Returns true for an empty selection, since the loop never runs. Each selected document must
     * sit in a WritableDatabaseService that reports canEditDocuments. For example, one document
     * from a read-only database makes the result false.
     */
    private boolean allDocumentsEditable() {
        List<AnnotatedPluginDocument> selected = getSelectedDocuments(false);
        for(AnnotatedPluginDocument doc : selected) {
            if(!(doc.getDatabase() instanceof WritableDatabaseService && ((WritableDatabaseService)doc.getDatabase()).canEditDocuments())) {
                return false;
            }
        }
        return true;
    }

    /**
     * In the main frame, returns the selected DatabaseServicePanel table's selection. In a
     * document frame, returns every document shown in its viewers panel. Otherwise, including when
     * there is no target window, returns an empty list. With replaceAliases true, aliases are
     * replaced by the documents they reference.
     */
    private List<AnnotatedPluginDocument> getSelectedDocuments(boolean replaceAliases) {
        Window target = getTargetWindow();
        if(target instanceof ISeekFrame) {
            ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
            if(!(servicePanel instanceof DatabaseServicePanel)) {
                return new ArrayList<AnnotatedPluginDocument>();
            }
            DocumentTable table = ((DatabaseServicePanel)servicePanel).getDocumentTablePanel().getDocumentTable();
            return replaceAliases ? table.getSelectedDocuments() : table.getSelectedDocumentsWithoutFollowingAliases();
        }
        else if(target instanceof ISeekDocumentFrame) {
            SplittableViewersPanel viewersPanel = ((ISeekDocumentFrame)target).getDocumentPanel();
            List<AnnotatedPluginDocument> selectedDocuments = replaceAliases ? viewersPanel.getDocuments() : viewersPanel.getDocumentsWithoutFollowingAliases();
            return new ArrayList<AnnotatedPluginDocument>(selectedDocuments);
        }
        return new ArrayList<AnnotatedPluginDocument>();
    }

    /**
     * The top-level ancestor of the menu target, or null when there is no target; used to tell the
     * main frame from document frames.
     */
    private Window getTargetWindow() {
        JComponent target = menuHelper.getMenuTargetComponent();
        if(target == null) {
            return null;
        }
        return (Window)(target.getTopLevelAncestor());
    }


    /**
     * Only components inside an AbstractFrame can have an exportable component; a null component,
     * one without a root pane, or any other frame gives null.
     */
    private static JComponent findExportableComponent(JComponent component) {
        if(component != null && component.getRootPane() != null && component.getRootPane().getParent() instanceof AbstractFrame) {
            return ((AbstractFrame)(component.getRootPane().getParent())).getExportableComponent();
        }
        return null;
    }

    /**
     * Print and image export need an exportable component. PDF export also needs the pro license,
     * which is checked on every refresh.
     */
    private void updateExportEnabled(JComponent targetComponent) {
        boolean exportable = findExportableComponent(targetComponent) != null;
        printAction.setEnabled(exportable);
        saveAsImageAction.setEnabled(exportable);
        saveAsPdfAction.setEnabled(exportable && License.isProVersion());
    }

    /**
     * Sends the current viewer or frame content to the printer; the shortcut is menu mask plus P.
     */
    private final GeneiousAction printAction = new GeneiousAction("Print...") {
                public void actionPerformed(ActionEvent e) {
                    print(PrintTarget.PRINTER);
                }
            }.setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.88).setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_P, GuiUtilities.MENU_MASK));


    /**
     * Prints the viewer that encloses the target, unless the target is one of the document table
     * parts; otherwise it prints the frame content. Nothing happens when neither applies, for
     * example with no target. The selected documents, without following aliases, are passed along
     * in both cases.
     */
    private void print(PrintTarget printType) {
        JComponent targetComponent = menuHelper.getMenuTargetComponent();

        List<AnnotatedPluginDocument> selectedDocs = getSelectedDocuments(false);
        // Excluding both table classes means a focused document table prints the whole frame, even
        // if it sits inside a viewer wrapper.
        if (targetComponent != null && (getParentViewerWrapper(targetComponent)  != null) && !(targetComponent instanceof DocumentTable || targetComponent instanceof DocumentTable.DocumentTableLeftTable)) {
            DocumentPrinter.printComponent(getParentViewerWrapper(targetComponent), printType, selectedDocs);
        }else {
            if(targetComponent != null && targetComponent.getRootPane() != null && targetComponent.getRootPane().getParent() instanceof AbstractFrame) {
                DocumentPrinter.printFrameContent((AbstractFrame) (targetComponent.getRootPane().getParent()), printType, selectedDocs);
            }
        }
    }

    /**
     * Unlike findViewerWrapper, starts from the parent, so a wrapper given as the target returns
     * an enclosing wrapper or null. The argument must not be null; print checks this first.
     */
    private JComponent getParentViewerWrapper(JComponent targetComponent) {
        Component parent = targetComponent;
        while ((parent = parent.getParent()) != null) {
            if (parent instanceof DocumentViewerWrapper) {
                return (DocumentViewerWrapper) parent;
            }
        }
        return null;
    }

    /**
     * Listed in the File menu and the export toolbar at 0.89; the shortcut is menu mask plus Alt
     * plus S.
     */
    private final GeneiousAction saveAsImageAction = new GeneiousAction(new GeneiousActionOptions("Save As Image File...").setMainMenuLocations(Arrays.asList(GeneiousActionOptions.MainMenu.File, GeneiousActionOptions.MainMenu.ToolBar_Export), 0.89).setToolbarName("Export to Image").setToolbarPopupName("Export to Image...").setToolbarPopupPosition(0.3).setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_S, GuiUtilities.MENU_MASK | InputEvent.ALT_DOWN_MASK))) {
                public void actionPerformed(ActionEvent e) {
                    print(PrintTarget.ALL_IMAGES);
                }
            };

    /**
     * Placed at 0.88 in the same two locations, with no shortcut; its enabled state also depends
     * on the license through updateExportEnabled.
     */
    private final GeneiousAction saveAsPdfAction = new GeneiousAction(new GeneiousActionOptions("Save As PDF...").setMainMenuLocations(Arrays.asList(GeneiousActionOptions.MainMenu.File, GeneiousActionOptions.MainMenu.ToolBar_Export), 0.88).setToolbarName("Export to PDF").setToolbarPopupName("Export to PDF...").setToolbarPopupPosition(.2)) {
                public void actionPerformed(ActionEvent e) {
                    print(PrintTarget.PDF_IMAGE);
                }
            };

    /**
     * Must run on the event dispatch thread, which is asserted. For each proxy, the focused
     * component's Swing ActionMap key wins, and the viewer ActionProvider is used only when the
     * key is missing. For example, a JTextField inside a viewer maps "copy-to-clipboard", so Copy
     * copies its text; a custom component without that key gets provider.getCopyAction.
     */
    private void updateEditActions(JComponent targetComponent) {
        Utils.assertEventDispatchThread();
        // Save As needs exactly one selected document, and that document must be editable.
        boolean singleDocument = hasSingleDocument() && allDocumentsEditable();

        saveAsAction.setEnabled(singleDocument);

        ActionProvider provider = getActionProvider(targetComponent);
        if (provider != null) {
            saveAction.setInternalAction(provider.getSaveAction(), targetComponent);
        }
        else {
            saveAction.setInternalAction(null, targetComponent);
        }
        // An empty ActionMap for a null target makes every lookup miss, so the provider, which is
        // also null then, decides and the proxies end up disabled.
        ActionMap actionMap = targetComponent == null ? new ActionMap() : targetComponent.getActionMap();

        Action action = actionMap.get("cut-to-clipboard");

        if (action == null && provider != null) {
            cutAction.setInternalAction(provider.getCutAction(), targetComponent);
        } else {
            cutAction.setInternalAction(action, targetComponent);
            // A read-only editor pane still maps a cut action, so Cut is switched off here to keep
            // it from being offered.
            if (targetComponent instanceof JEditorPane) {
                if (!((JEditorPane) targetComponent).isEditable()) {
                    cutAction.setEnabled(false);
                }
            }
        }

        action = actionMap.get("copy-to-clipboard");
        if (action == null && provider != null) {
            copyAction.setInternalAction(provider.getCopyAction(), targetComponent);
        } else {
            copyAction.setInternalAction(action, targetComponent);
        }

        action = actionMap.get("paste-from-clipboard");
        if (action == null && provider != null) {
            pasteAction.setInternalAction(provider.getPasteAction(), targetComponent);
        } else {
            pasteAction.setInternalAction(action, targetComponent);
            // Same rule as Cut: a read-only editor pane gets no Paste.
            if (targetComponent instanceof JEditorPane) {
                if (!((JEditorPane) targetComponent).isEditable()) {
                    pasteAction.setEnabled(false);
                }
            }
        }

        action = actionMap.get("paste-without-annotations");
        // The extra paste variants exist only on ExtendedActionProvider; a plain provider leaves
        // the delegate null and the entry disabled.
        if (action == null && provider instanceof ExtendedActionProvider) {
            pasteWithoutAnnotationsAction.setInternalAction(((ExtendedActionProvider) provider).getPasteWithoutAnnotationsAction(), targetComponent);
        } else {
            pasteWithoutAnnotationsAction.setInternalAction(action, targetComponent);
        }

        // There is no provider fallback here: only components that register "paste-as-alias"
        // enable Paste Alias.
        pasteAliasAction.setInternalAction(actionMap.get("paste-as-alias"), targetComponent);

        action = actionMap.get("paste-reverse-complement");
        if (action == null && provider instanceof ExtendedActionProvider) {
            pasteReverseComplementAction.setInternalAction(((ExtendedActionProvider) provider).getPasteReverseAction(), targetComponent);
        } else {
            pasteReverseComplementAction.setInternalAction(action, targetComponent);
        }

        action = actionMap.get("delete");
        if (action == null && provider != null) {
            deleteAction.setInternalAction(provider.getDeleteAction(), targetComponent);
        } else {
            deleteAction.setInternalAction(action, targetComponent);
        }

        action = actionMap.get("Undo");
        if (action == null && provider != null) {
            undoAction.setInternalAction(provider.getUndoAction(), targetComponent);
        } else {
            undoAction.setInternalAction(action, targetComponent);
        }

        action = actionMap.get("Redo");
        if (action == null && provider != null) {
            redoAction.setInternalAction(provider.getRedoAction(), targetComponent);
        } else {
            redoAction.setInternalAction(action, targetComponent);
        }

        // JTable registers its select-all action under "selectAll", while Swing text components
        // use "select-all".
        if (targetComponent instanceof JTable) {
            action = actionMap.get("selectAll");
        } else {
            action = actionMap.get("select-all");
        }

        if (action == null && provider != null) {
            selectAllAction.setInternalAction(provider.getSelectAllAction(), targetComponent);
        } else {
            selectAllAction.setInternalAction(action, targetComponent);
        }

        // These four folder and document entries have no provider fallback, so they are enabled
        // only when the focused component registers the matching keys.
        deleteDocumentOrFolderAction.setInternalAction(actionMap.get("deleteDocumentOrFolder"), targetComponent);
        deletePermanentlyAction.setInternalAction(actionMap.get("deleteDocumentOrFolderPermanently"), targetComponent);
        restoreFromDeletedAction.setInternalAction(actionMap.get("restoreFromDeletedItems"), targetComponent);
        setFolderColorAction.setInternalAction(actionMap.get("changeFolderColor"), targetComponent);
    }

    /**
     * Works only when a Frame has focus. If the dialog is visible and focused, it is just
     * refocused. Otherwise any existing dialog is disposed and a new one is created for the
     * focused frame, and its find action is run at once.
     */
    private final GeneiousAction findInDocumentAction = new GeneiousAction("Find in Document...", null, IconUtilities.getIcons(new String[]{"find16.png", "find24.png", "find32.png", "find48.png", "find64.png"})) {
        public void actionPerformed(ActionEvent e) {
            Window target = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
            if(!(target instanceof Frame)) {
                return;
            }
            // A visible dialog without focus belongs to an earlier search, so it is hidden and
            // disposed before a new one is built.
            if (findDialog.isVisible() && !findDialog.hasFocus()) {
                findDialog.setVisible(false);
                findDialog.dispose();
            } else if (findDialog.isVisible()) {
                findDialog.requestFocus();
                return;
            }
            // A hidden dialog is disposed before it is replaced so that its window resources are
            // released.
            if (findDialog != null && !findDialog.isVisible()) {
                findDialog.dispose();
            }
            // Owned by the focused frame so the dialog stays attached to the window being
            // searched; the enabled-state copies in updateEnabledStates read from this new
            // instance.
            findDialog = new FindDialog((Frame) target, menuHelper);
            findDialog.getFindAction().actionPerformed(e);
        }
    }.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_F, GuiUtilities.MENU_MASK)).setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.31);

    /**
     * Replaced each time findInDocumentAction opens a new search; the find next, find previous and
     * findable lookups always use the current instance.
     */
    private FindDialog findDialog;

    public Findable getCurrentFindable() {
        return findDialog.getCurrentFindable();
    }

    /**
     * Uses Shift plus menu mask plus G on macOS and Shift plus F3 elsewhere; it forwards a null
     * event to the dialog's action.
     */
    private final GeneiousAction findPreviousAction = new GeneiousAction(new GeneiousActionOptions("Find Previous").setShortcutKey(SystemUtilities.isMac() ? KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK | InputEvent.SHIFT_DOWN_MASK) : KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_DOWN_MASK))) {
                public void actionPerformed(ActionEvent e) {
                    findDialog.getFindPrevAction().actionPerformed(null);
                }
            }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.32);

    /**
     * Uses menu mask plus G on macOS and F3 elsewhere.
     */
    private final GeneiousAction findNextAction = new GeneiousAction(new GeneiousActionOptions("Find Next").setShortcutKey(SystemUtilities.isMac() ? KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK) : KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0))) {
                public void actionPerformed(ActionEvent e) {
                    findDialog.getFindNextAction().actionPerformed(null);
                }
            }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.33);

    private final GeneiousAction backupAction = new BackupAction();

    private final GeneiousAction restoreBackupAction = new RestoreBackupAction();

    /**
     * isEnabled is overridden, so the state depends only on whether a database is available when
     * asked, and setEnabled calls have no lasting effect.
     */
    private final GeneiousAction sampleDocumentsAction = new GeneiousAction(new GeneiousActionOptions("Sample Documents").setMainMenuLocations(Arrays.asList(GeneiousActionOptions.MainMenu.Import, GeneiousActionOptions.MainMenu.ToolBar_Add_Other), 0.51).setToolbarPopupPosition(0.3).setToolbarPopupName("Sample Documents").setToolbarName("Import Sample Documents").setSearchName("Import Sample Documents")) {
        public void actionPerformed(ActionEvent e) {
            FeatureFlags.importSampleDocuments(false, true);
        }

        @Override
        public boolean isEnabled() {
            return FeatureFlags.isDatabaseAvailable();
        }
    };

    /**
     * Static, so there is at most one preferences dialog across every StandardActions instance; it
     * is null when none is open.
     */
    private static com.nordedex.iseek.standard.preferences.PreferencesDialog preferencesFrame = null;

    /**
     * Static so it exists before any instance; the shortcut is Shift plus menu mask plus P, placed
     * at 0.99 in Tools.
     */
    static final GeneiousAction preferencesAction = new NordedexAction(new NordedexActionOptions("Preferences...", null, null, null, GeneiousActionOptions.MainMenu.Tools, false, false, KeyStroke.getKeyStroke(KeyEvent.VK_P, GuiUtilities.MENU_MASK | InputEvent.SHIFT_DOWN_MASK), false, 0.99)) {
        @Override
        public void actionDone(ActionEvent e) {
            showPreferencesDialog(false);
        }
    };

    /**
     * Opens the same dialog as Preferences but also calls selectPane.
     */
    static final GeneiousAction pluginsAction = new NordedexAction(new NordedexActionOptions("Plugins...", null, null, null, GeneiousActionOptions.MainMenu.Tools, false, false, null, false, 0.98)) {
        @Override
        public void actionDone(ActionEvent e) {
            showPreferencesDialog(true);
        }
    };

    public static void openPreferences() {
        showPreferencesDialog(false);
    }

    /**
     * Focuses an existing dialog instead of opening a second one, switching pane only for the
     * Plugins entry. A new dialog gets a listener that clears the static reference when it
     * notifies, so the next call builds a fresh dialog.
     */
    private static void showPreferencesDialog(boolean selectPlugins) {
        if (preferencesFrame != null) {
            preferencesFrame.getFrame().requestFocus();
            if (selectPlugins) {
                preferencesFrame.selectPane();
            }
            return;
        }

        com.nordedex.iseek.standard.preferences.PreferencesDialog frame = new com.nordedex.iseek.standard.preferences.PreferencesDialog();
        preferencesFrame = frame;
        frame.addListener(new SimpleListener() {
            public void objectChanged() {
                preferencesFrame = null;
            }
        });
        frame.open();
        frame.getFrame().requestFocus();
        if(selectPlugins) {
            frame.selectPane();
        }
    }

    /**
     * Reads isSelected rather than the selected parameter, then shows or hides help through the
     * HelpProvider.
     */
    public final GeneiousAction.ToggleAction quickHelpAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Quick Help", "Show help for the currently selected part of " + ProductName.getProductName()).setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.01)) {
        public void actionToggled(ActionEvent e, boolean selected) {
            if (isSelected()) {
                actionProvider.showHelp();
            } else {
                actionProvider.hideHelp();
            }
        }

    };


    /**
     * Each use builds and initialises a new About frame over the main frame.
     */
    private final GeneiousAction aboutAction = new NordedexAction(new NordedexActionOptions("About " + ProductName.getProductName(), null, GeneiousActionOptions.MainMenu.Help, 0.99)) {
        @Override
        public void actionDone(ActionEvent e) {
            new AboutFrame(GuiUtilities.getMainFrame()).initialise();
        }
    };

    /**
     * The exporter is created and discarded, so all of its work happens in its constructor; shown
     * in Export and the export toolbar at 1.0.
     */
    private final GeneiousAction exportPreferencesAction = new GeneiousAction(new GeneiousActionOptions("Geneious Preferences...", "Export preferences").setSearchName("Export Geneious Preferences...").setMainMenuLocations(Arrays.asList(GeneiousActionOptions.MainMenu.Export, GeneiousActionOptions.MainMenu.ToolBar_Export_Other), 1.0).setToolbarPopupPosition(0.4).setToolbarPopupName("Geneious Preferences...").setToolbarName("Export Preferences")) {
        public void actionPerformed(ActionEvent e) {
            new PreferencesExporter();
        }
    };

    /**
     * Mirrors the export entry: an importer is constructed and discarded, shown under Import and
     * the add-other toolbar.
     */
    private final GeneiousAction importPreferencesAction = new GeneiousAction(new GeneiousActionOptions("Geneious Preferences...", "Import preferences").setToolbarName("Import Geneious Preferences").setSearchName("Import Geneious Preferences...").setToolbarPopupPosition(0.4).setMainMenuLocations(Arrays.asList(GeneiousActionOptions.MainMenu.Import, GeneiousActionOptions.MainMenu.ToolBar_Add_Other), 1.0)) {
        public void actionPerformed(ActionEvent e) {
            new PreferencesImporter();
        }
    };

  /**
   * Delegates to the HelpProvider given to the constructor.
   */
  private final GeneiousAction tutorialAction = new GeneiousAction(new GeneiousActionOptions("Tutorial").setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.03)) {
    public void actionPerformed(ActionEvent e) {
      actionProvider.showTutorial();
    }
  };

    /**
     * Starts disabled in installActions and is turned on through setSortBySimilarityEnabled.
     */
    private final GeneiousAction sortBySimilarityAction = new NordedexAction(new NordedexActionOptions("Sort by Similarity", "Sort sequences by similarity to selected sequence", null, 0.0)) {
        @Override
        public void actionDone(ActionEvent e) {
            ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
            if (servicePanel instanceof DatabaseServicePanel) {
                ((DatabaseServicePanel) servicePanel).sortBySimilarityToSelectedDocument();
            }
        }
    };

    /**
     * Clears the default sort only when it is the similarity field, so a sort column the user
     * chose is left as it is.
     */
    private final GeneiousAction removeSortBySimilarityAction = new GeneiousAction("Remove Sort by Similarity") {
        public void actionPerformed(ActionEvent e) {
            ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
            if (servicePanel instanceof DatabaseServicePanel) {
                DocumentTable docTable = ((DatabaseServicePanel) servicePanel).getDocumentTablePanel().getDocumentTable();
                if (DatabaseServicePanel.similarityField.equals(docTable.getDefaultSortingField())) {
                    docTable.setDefaultSortingField(null, true);
                }
            }
        }
    };

    /**
     * With a document table showing, Remove Sort follows whether similarity sort is active, and
     * opening in a new window needs a non-empty selection. The Table Columns submenu then shows
     * that table's own actions. Otherwise those entries and the read-state actions are disabled
     * and the disabled placeholder column actions come back.
     */
    public void updateActionsForSelection() {
        ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
        if (servicePanel instanceof DatabaseServicePanel) {
            DocumentTable docTable = ((DatabaseServicePanel) servicePanel).getDocumentTablePanel().getDocumentTable();
            removeSortBySimilarityAction.setEnabled(DatabaseServicePanel.similarityField.equals(docTable.getDefaultSortingField()));
            setOpenInNewWindowEnabled(docTable.getSelectedDocuments().size() > 0);
            setTableColumnActions(docTable.getTableColumnActions());
        } else {
            setOpenInNewWindowEnabled(false);
            setMarkUnreadEnabled(false);
            setMarkReadEnabled(false);
            setUnreadNavigationEnabled(false);
            setTableColumnActions(columnActions);
        }
    }

    public void setOpenInNewWindowEnabled(boolean enabled) {
        openInNewWindowAction.setEnabled(enabled);
    }

    public void setTableColumnActions(List<GeneiousAction> actions) {
        tableColumnsMenu.setSubMenuActions(actions);
    }

    /**
     * Unread navigation depends on every visible document, while Mark Read and Mark Unread depend
     * only on the selection's read status.
     */
    public void updateSelectionActions(List<AnnotatedPluginDocument> allVisibleDocuments, List<AnnotatedPluginDocument> allSelectedDocuments) {
        DocumentUtilities2.ReadStatus allComparer = DocumentUtilities2.getDocumentsReadStatus(allVisibleDocuments);
        setUnreadNavigationEnabled(allComparer.isUnread2());
        DocumentUtilities2.ReadStatus selectionComparer = DocumentUtilities2.getDocumentsReadStatus(allSelectedDocuments);
        setMarkReadEnabled(selectionComparer.isUnread2());
        setMarkUnreadEnabled(selectionComparer.isRead());
    }

    /**
     * Backs the Sort submenu, which appears in popup menus at .13; its main-toolbar flag is false.
     */
    private List<GeneiousAction> sortActions = Arrays.asList(sortBySimilarityAction, removeSortBySimilarityAction);
    private final GeneiousAction.SubMenu sortSubMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Sort", "Sort documents", StandardIcons.sort.getIcons()).setInMainToolbar(false, .13).setInPopupMenu(true, .13), sortActions);


    /**
     * Forwards to the delegate set by setDownloadActions with a null event; it is a no-op until a
     * delegate is set.
     */
    private final GeneiousAction downloadAction = new NordedexAction(new NordedexActionOptions("Download Documents", "Download full document(s) from source database", null, null, GeneiousActionOptions.MainMenu.File, true, false, KeyStroke.getKeyStroke(KeyEvent.VK_W, GuiUtilities.MENU_MASK), false, 0.62)) {
        @Override
        public void actionDone(ActionEvent e) {
            Logs.info("download performed");
            if (downloadActionDelegate != null) {
                downloadActionDelegate.actionPerformed(null);
            }
        }
    };

    /**
     * Forwards in the same way to the cancel delegate; the shortcut is Shift plus menu mask plus
     * W.
     */
    final GeneiousAction cancelDownloadsAction = new NordedexAction(new NordedexActionOptions("Cancel Downloads", "Cancel downloading full document(s) from source database", null, null, GeneiousActionOptions.MainMenu.File, true, false, KeyStroke.getKeyStroke(KeyEvent.VK_W, GuiUtilities.MENU_MASK | InputEvent.SHIFT_DOWN_MASK), false, 0.63)) {
        @Override
        public void actionDone(ActionEvent e) {
            if (cancelDownloadActionDelegate != null) {
                cancelDownloadActionDelegate.actionPerformed(null);
            }
        }
    };

    /**
     * Both delegates are null until setDownloadActions runs, and either may be null afterwards.
     */
    private Action downloadActionDelegate;
    private Action cancelDownloadActionDelegate;

    /**
     * Stores both delegates, shares them with SummaryDocumentViewerFactory, and copies their
     * enabled state. Listeners then keep the menu entries matched as the delegates change. A null
     * delegate disables its entry.
     */
    public void setDownloadActions(Action download, Action cancelDownload) {
        this.downloadActionDelegate = download;
        this.cancelDownloadActionDelegate = cancelDownload;
        SummaryDocumentViewerFactory.setDownloadActions(download, cancelDownload);
        if (download != null) {
            downloadAction.setEnabled(download.isEnabled());
            // Each property change re-reads the delegate's state and applies it through
            // ThreadUtilities.invokeNowOrLater.
            download.addPropertyChangeListener(event -> ThreadUtilities.invokeNowOrLater(() -> downloadAction.setEnabled(download.isEnabled())));

        } else {
            downloadAction.setEnabled(false);
        }
        if (cancelDownload != null) {
            cancelDownloadsAction.setEnabled(cancelDownload.isEnabled());
            cancelDownload.addPropertyChangeListener(new CancelDownloadsEnabledUpdater(this, cancelDownload));
        } else {
            cancelDownloadsAction.setEnabled(false);
        }
    }

    public void setSortBySimilarityEnabled(boolean enabled) {
        sortBySimilarityAction.setEnabled(enabled);
    }

    public GeneiousAction getSearchInFolderAction() {
        return searchInFolderAction;
    }

    public GeneiousAction getFindAction() {
        return findInDocumentAction;
    }

    /**
     * The toggle is enabled only while a search action exists, and its selected state is set
     * directly from the caller.
     */
    public void setSearchAction(Action search, boolean selected) {
        this.searchAction = search;
        searchInFolderAction.setEnabled(search != null);
        searchInFolderAction.setSelected(selected);
    }

    /**
     * Ignored when no search action has been set.
     */
    public void setSearchSelected(boolean selected) {
        if (searchAction != null) {
            searchInFolderAction.setSelected(selected);
        }
    }

    /**
     * After running the search action, the selection is reset to whether that action is enabled,
     * not to what the user clicked.
     */
    private final GeneiousAction.ToggleAction searchInFolderAction = new GeneiousAction.ToggleAction(new NordedexActionOptions("Search in Current Folder", "Search the current service for documents", null, GeneiousActionOptions.Category.None, GeneiousActionOptions.MainMenu.View, false, false, null, false, 0.11)) {
        @Override
        public void actionToggled(ActionEvent e, boolean selected) {
            if (searchAction != null) {
                searchAction.actionPerformed(e);
                searchInFolderAction.setSelected(searchAction.isEnabled());
            }
        }
    };

    /**
     * Menu mask plus Down moves to the next unread document in the current table.
     */
    private GeneiousAction nextUnreadDocumentAction = new NordedexAction(new NordedexActionOptions("Next Unread Document", null, null, null, GeneiousActionOptions.MainMenu.View, false, false, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, GuiUtilities.MENU_MASK), false, 0.21)) {
        @Override
        public void actionDone(ActionEvent e) {
            ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
            if (servicePanel instanceof DatabaseServicePanel) {
                ((DatabaseServicePanel) servicePanel).getDocumentTablePanel().getDocumentTable().nextUnreadDocument(true);
            }
        }
    };

    /**
     * Not in the main menu, but menu mask plus Up still reaches it; it searches backwards.
     */
    private GeneiousAction previousUnreadDocumentAction = new NordedexAction(new NordedexActionOptions("Previous unread document", null, null, null, GeneiousActionOptions.MainMenu.NotPresent, false, false, KeyStroke.getKeyStroke(KeyEvent.VK_UP, GuiUtilities.MENU_MASK), false, 0.22)) {
        @Override
        public void actionDone(ActionEvent e) {
            ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
            if (servicePanel instanceof DatabaseServicePanel) {
                ((DatabaseServicePanel) servicePanel).getDocumentTablePanel().getDocumentTable().nextUnreadDocument(false);
            }
        }
    };

    /**
     * Menu mask plus R marks the table's selection read.
     */
    private GeneiousAction markReadAction = new NordedexAction(new NordedexActionOptions("Mark Document Read", null, null, null, GeneiousActionOptions.MainMenu.Edit, false, false, KeyStroke.getKeyStroke(KeyEvent.VK_R, GuiUtilities.MENU_MASK), false, 0.24)) {
        @Override
        public void actionDone(ActionEvent e) {
            ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
            if (servicePanel instanceof DatabaseServicePanel) {
                ((DatabaseServicePanel) servicePanel).getDocumentTablePanel().getDocumentTable().changeReadStatus(true);
            }
        }
    };

    /**
     * Menu mask plus U marks the table's selection unread.
     */
    private GeneiousAction markUnreadAction = new NordedexAction(new NordedexActionOptions("Mark Document Unread", null, null, null, GeneiousActionOptions.MainMenu.Edit, false, false, KeyStroke.getKeyStroke(KeyEvent.VK_U, GuiUtilities.MENU_MASK), false, 0.25)) {
        @Override
        public void actionDone(ActionEvent e) {
            ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
            if (servicePanel instanceof DatabaseServicePanel) {
                DocumentTable table = ((DatabaseServicePanel) servicePanel).getDocumentTablePanel().getDocumentTable();
                table.changeReadStatus(false);
            }
        }
    };

    /**
     * Registered only when the UI is not dark-themed; its enabled state comes from
     * setSetColorEnabled.
     */
    private GeneiousAction setDocumentColorAction = new NordedexAction(new NordedexActionOptions("Set Document Color...", null, null, null, GeneiousActionOptions.MainMenu.Edit, false, false, null, false, 0.2501)) {
        @Override
        public void actionDone(ActionEvent e) {
            ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
            if (servicePanel instanceof DatabaseServicePanel) {
                DocumentTable table = ((DatabaseServicePanel) servicePanel).getDocumentTablePanel().getDocumentTable();
                table.changeColorOfDocuments();
            }
        }
    };

    /**
     * Uses O on macOS and Enter elsewhere, with the menu mask. Opens the selected documents
     * without following aliases, passing the table viewers panel's save action.
     */
    private GeneiousAction openInNewWindowAction = new NordedexAction(new NordedexActionOptions("Open Document in New Window", null, null, null, GeneiousActionOptions.MainMenu.View, false, false, KeyStroke.getKeyStroke(SystemUtilities.isMac() ? KeyEvent.VK_O : KeyEvent.VK_ENTER, GuiUtilities.MENU_MASK), false, 0.41)) {
        @Override
        public void actionDone(ActionEvent e) {
            ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
            if (servicePanel instanceof DatabaseServicePanel) {
                DocumentTable table = ((DatabaseServicePanel) servicePanel).getDocumentTablePanel().getDocumentTable();
                SplittableViewersPanel viewerPanel = ((DatabaseServicePanel) servicePanel).getDocumentTablePanel().getViewersPanel();
                DocumentTable.openDocumentsInNewWindow(table.getViewersPanel().getSaveAction(), table.getSelectedDocumentsWithoutFollowingAliases(), menuHelper, viewerPanel);
            }
        }
    };

    /**
     * The update check runs on its own thread so the event dispatch thread stays free. A dialog
     * appears only when no update is found.
     */
    private final GeneiousAction checkForUpdatesAction = new GeneiousAction("Check for Updates") {
        @Override
        public void actionPerformed(ActionEvent e) {
            new Thread("Do upgrade check now") {
                @Override
                public void run() {
                    boolean updatesAvailable = new InstallerUpdateCheck(false).checkForUpdates();
                    if (!updatesAvailable) {
                        Dialogs.showMessageDialog("No updates are currently available", Geneious.getName() + " is Up To Date", null, Dialogs.DialogIcon.INFORMATION);
                    }
                }
            }.start();
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.08);


    /**
     * Static, disabled placeholders shown in the Table Columns submenu whenever no document table
     * is selected.
     */
    private static final List<GeneiousAction> columnActions = Arrays.<GeneiousAction>asList(
            new NordedexAction(new NordedexActionOptions(new GeneiousActionOptions("Lock Column Order", "If selected, column order in this folder will not be synchronized with column changes in other folders"), 0.1)) {
                @Override
                public void actionDone(ActionEvent e) {
                }
            },
            new NordedexAction(new NordedexActionOptions(new GeneiousActionOptions("Load Column State"), 0.2)) {
                @Override
                public void actionDone(ActionEvent e) {
                }
            },
            new NordedexAction(new NordedexActionOptions(new GeneiousActionOptions("Save Column State..."), 0.3)) {
                @Override
                public void actionDone(ActionEvent e) {
                }
            }
    );

    /**
     * Placed at 0.29 in View; setTableColumnActions swaps its contents.
     */
    private final GeneiousActionOptions tableColumnsOptions = new GeneiousActionOptions("Table Columns").setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.29);
    private final GeneiousAction.SubMenu tableColumnsMenu = new GeneiousAction.SubMenu(tableColumnsOptions, StandardActions.columnActions);

    /**
     * Starts with the current window list; a listener added in installActions refreshes it when
     * document frames change.
     */
    private final GeneiousActionOptions documentWindowsOptions = new GeneiousActionOptions("Document Windows").setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.8);
    private final GeneiousAction.SubMenu documentWindowsMenu = new GeneiousAction.SubMenu(documentWindowsOptions, DocumentFrameRegistry.getWindowMenuActions());
    /**
     * Set by setSearchAction; when it is null, the search toggle stays disabled and
     * setSearchSelected does nothing.
     */
    private Action searchAction;

    static {
        // Runs once when the class loads, so the placeholders are disabled before any instance
        // shows them.
        for (GeneiousAction action : columnActions) {
            action.setEnabled(false);
        }
    }

    /**
     * Next and previous unread navigation are always switched together.
     */
    private void setUnreadNavigationEnabled(boolean enabled) {
        nextUnreadDocumentAction.setEnabled(enabled);
        previousUnreadDocumentAction.setEnabled(enabled);
    }

    public void setMarkReadEnabled(boolean enabled) {
        markReadAction.setEnabled(enabled);
    }

    public void setMarkUnreadEnabled(boolean enabled) {
        markUnreadAction.setEnabled(enabled);
    }


    /**
     * Registers every action with the menu manager and attaches the listeners that keep dynamic
     * menus current. Registration depends on the platform and theme: exit only off macOS, the
     * extra delete keys and minimize only on macOS, and document color only in a light theme.
     * Entries whose state depends on selection are disabled here until the first update.
     */
    public void installActions() {
        menuContributor.listenForLicenseChanges();
        menuHelper.addAction(preferencesAction);
        menuHelper.addAction(pluginsAction);

        // Logs a warning and prints a stack trace whenever quick help's enabled property changes,
        // which records the caller that changed it.
        quickHelpAction.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if ("enabled".equals(evt.getPropertyName())) {
                    Logs.warning("enabled=" + evt.getNewValue());
                    Thread.dumpStack();
                }
            }
        });
        menuHelper.addAction(quickHelpAction);
        menuHelper.addAction(aboutAction);
        menuHelper.addAction(restoreBackupAction);
        menuHelper.addAction(sampleDocumentsAction);
        menuHelper.addAction(importPreferencesAction);
        
        menuHelper.addAction(backupAction);
        menuHelper.addActionInternal(printAction, true, true, 'p');
        menuHelper.addActionInternal(saveAsImageAction, true, true, 'v');
        menuHelper.addActionInternal(saveAsPdfAction, true, true, 'v');

        if (!SystemUtilities.isMac()) {
            menuHelper.addAction(exitAction);
        }

        menuHelper.addAction(exportPreferencesAction);
        menuHelper.addActionInternal(undoAction, true, true, 'u');
        menuHelper.addActionInternal(redoAction, true, true, 'r');
        menuHelper.addActionInternal(copyAction, true, true, 'c');
        menuHelper.addActionInternal(cutAction, true, true, 't');
        menuHelper.addActionInternal(pasteAction, true, true, 'p');
        menuHelper.addActionInternal(pasteAliasAction, true, true, 'p');
        menuHelper.addAction(pasteWithoutAnnotationsAction);
        menuHelper.addAction(pasteReverseComplementAction);
        menuHelper.addActionInternal(deleteAction, false, true, 'd');

        menuHelper.addActionInternal(selectAllAction, true, true, 'a');
        menuHelper.addActionInternal(findInDocumentAction, true, true, 'f');
        menuHelper.addActionInternal(findNextAction, true, true, 'n');
        menuHelper.addActionInternal(findPreviousAction, true, true, 'v');

        menuHelper.addAction(nextUnreadDocumentAction);
        menuHelper.addAction(previousUnreadDocumentAction);
        menuHelper.addAction(markReadAction);
        menuHelper.addAction(goToAliasSourceAction);
        menuHelper.addAction(markUnreadAction);
        if (!GuiUtilities.isDarkThemedUI()) {
            menuHelper.addAction(setDocumentColorAction);
        }
        
        menuHelper.addAction(tableColumnsMenu);
        menuHelper.addAction(openInNewWindowAction);

        for (GeneiousAction action : NavigationHistory.getActions()) {
            menuHelper.addAction(action);
        }

        menuHelper.addAction(GlobalSearchManager.searchAction);
        menuHelper.addAction(documentWindowsMenu);
        menuHelper.addAction(checkForUpdatesAction);
        // Reflects whether internet update checks are enabled at install time; later changes to
        // that setting are not picked up here.
        checkForUpdatesAction.setEnabled(UpdateCheckThread.isInternetCheckEnabled());
        menuHelper.addAction(deleteDocumentOrFolderAction);
        menuHelper.addAction(deletePermanentlyAction);
        menuHelper.addAction(restoreFromDeletedAction);
        menuHelper.addAction(setFolderColorAction);
        if (SystemUtilities.isMac()) {
            menuHelper.addActionInternal(forwardDeleteAction, false, false, null);
            menuHelper.addActionInternal(commandBackspaceAction, false, true, null);
            menuHelper.addActionInternal(shiftBackspaceAction, false, true, null);
            
            menuHelper.addAction(minimizeAction);
        }
        // Rebuilds the Document Windows submenu whenever the frame registry reports a change.
        DocumentFrameRegistry.documentListeners.add(new SimpleListener() {
            public void objectChanged() {
                documentWindowsMenu.setSubMenuActions(DocumentFrameRegistry.getWindowMenuActions());
            }
        });


        // Both sort entries start disabled; selection updates enable them later.
        sortBySimilarityAction.setEnabled(false);
        removeSortBySimilarityAction.setEnabled(false);

        menuHelper.addAction(sortSubMenu);

        downloadAction.setEnabled(false);
        menuHelper.addActionInternal(downloadAction, true, true, 'o');
        
        cancelDownloadsAction.setEnabled(false);
        menuHelper.addActionInternal(cancelDownloadsAction, true, true, 'c');


        menuHelper.addAction(tutorialAction);

        searchInFolderAction.setEnabled(false);
        menuHelper.addAction(searchInFolderAction);

        // Save and Save As start disabled until updateEditActions finds a delegate and a single
        // editable document.
        saveAction.setEnabled(false);
        saveAsAction.setEnabled(false);
        menuHelper.addActionInternal(saveAction, true, true, 's');
        menuHelper.addActionInternal(saveAsAction, true, true, 'a');

        menuHelper.addAction(userManualAction);
        menuHelper.addAction(academyAction);
        menuHelper.addAction(supportAction);
        menuHelper.addAction(otherResourcesMenu);
        // Each link is registered on its own as well as through the submenu.
        for (GeneiousAction action : otherResourcesMenu.getSubMenuActions()) {
            menuHelper.addAction(action);
        }
        
        menuContributor.addActions(menuHelper);

        // The dividers are placed by order value: 0.8 in popup menus, and 0.1, .121 and .2 in the
        // main toolbar.
        menuHelper.addAction(new GeneiousAction.Divider().setInPopupMenu(true, 0.8));
        menuHelper.addAction(new GeneiousAction.Divider().setInMainToolbar(true, 0.1));
        menuHelper.addAction(new GeneiousAction.Divider().setInMainToolbar(true, .121));
        menuHelper.addAction(new GeneiousAction.Divider().setInMainToolbar(true, .2));
    }

    public void setSetColorEnabled(boolean enabled) {
        setDocumentColorAction.setEnabled(enabled);
    }

    /**
     * Implemented by the caller and passed to the constructor; it serves the quick help toggle and
     * the tutorial entry.
     */
    public interface HelpProvider {
        public void showHelp();

        public void hideHelp();

        public void showTutorial();
    }

    /**
     * Menu action that forwards to an action of the current target component, following its enabled state.
     */
    private final class StandardAction extends GeneiousAction {

        /**
         * The current delegate; null means this proxy is disabled and has no target.
         */
        private Action internalAction = null;
        /**
         * Recorded together with the delegate and used as the event source and as the window check
         * in actionPerformed.
         */
        private JComponent targetComponent = null;
        /**
         * When true, the menu label follows the delegate's NAME value.
         */
        private final boolean inheritInternalName;
        /**
         * Restored as the label whenever the delegate is cleared.
         */
        private final String originalName;

        /**
         * Any property change on the delegate re-reads its isEnabled, so the proxy's state always
         * matches it.
         */
        private final PropertyChangeListener listener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                setEnabled(((Action)(evt.getSource())).isEnabled());
            }
        };


        /**
         * Starts disabled; it is enabled only once setInternalAction gives it a delegate.
         */
        private StandardAction(GeneiousActionOptions options, boolean inheritInternalName) {
            super(options);
            this.originalName = options.getName();
            this.inheritInternalName = inheritInternalName;
            setEnabled(false);
        }

        private StandardAction(String name, String description, Icons icons, KeyStroke shortcutKey, GeneiousActionOptions.MainMenu location, double menuOrder) {
            this(new GeneiousActionOptions(name, description, icons).setShortcutKey(shortcutKey).setMainMenuLocation(location, menuOrder), false);
        }

        private StandardAction(String name, KeyStroke shortcutKey, GeneiousActionOptions.MainMenu location, double menuOrder) {
            this(new GeneiousActionOptions(name).setShortcutKey(shortcutKey).setMainMenuLocation(location, menuOrder), false);
        }

        private StandardAction(String name, KeyStroke shortcutKey, GeneiousActionOptions.MainMenu location, double menuOrder, boolean inheritInternalName) {
            this(new GeneiousActionOptions(name).setShortcutKey(shortcutKey).setMainMenuLocation(location, menuOrder), inheritInternalName);
        }


        /**
         * Moves the listener from the old delegate to the new one, so a replaced delegate no
         * longer changes this proxy. A null delegate disables the proxy, restores its label and
         * forgets the target. Otherwise the proxy copies the delegate's state and, when
         * inheritance is on, its NAME, which must then be set.
         */
        public void setInternalAction(Action action, JComponent targetComponent) {
            if(internalAction != null) {
                internalAction.removePropertyChangeListener(listener);
            }
            internalAction = action;
            if(internalAction == null) {
                setEnabled(false);
                if(inheritInternalName) {
                    setName(originalName);
                }
                this.targetComponent = null;
            }
            else {
                internalAction.addPropertyChangeListener(listener);
                setEnabled(internalAction.isEnabled());

                if(inheritInternalName) {
                    setName(internalAction.getValue(Action.NAME).toString());
                }
                this.targetComponent = targetComponent;
            }
        }

        /**
         * Ignores the call when a modal dialog is open and the target belongs to a different
         * window; a target with no owner window passes. The delegate must be set, which holds
         * while setInternalAction keeps the proxy enabled.
         */
        public void actionPerformed(ActionEvent e) {
            Dialog modalDialog = Dialogs.getCurrentModalDialog();
            Window source = getOwnerWindow(targetComponent);
            if(modalDialog != null && source != null && source != modalDialog) {
                Logs.warning("Ignoring action "+getName()+" because it is for a different window than the current modal dialog. Swing shouldn't have allowed this anyway");
                return;
            }
            // Swing text actions find the component to act on from the event source, so the source
            // must be the target rather than the menu item.
            e.setSource(targetComponent);
            internalAction.actionPerformed(e);
        }

        /**
         * For a JComponent, returns the parent of its root pane when that parent is a Window, such
         * as the dialog that holds a text field. A Window returns itself, and any other component,
         * null included, gives null.
         */
        public Window getOwnerWindow(Component component) {
            Component ancestor;

            if (component instanceof JComponent) {
                JRootPane rp = ((JComponent) component).getRootPane();
                ancestor = rp == null ? null : rp.getParent();
            }
            else if (component instanceof Window) {
                ancestor = component;
            }
            else
                ancestor = null;

            return ancestor instanceof Window ? (Window)ancestor : null;
        }

    }
}
