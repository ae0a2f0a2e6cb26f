/*
 * Shows database services and folders in a Swing tree that both starts drags and accepts drops.
 * Folder drags export the selected writable services through a custom transferable. drop() sends
 * each drop by flavor to document import, file import, or folder move or copy. The selection
 * helpers find a primary service, preferring the one most recently selected alone, plus the extra
 * selected writable services, optionally following aliases. They feed the delete, restore and
 * colour actions, whose enabled state a selection listener refreshes. A nested renderer builds
 * HTML labels, and repaint() can throttle full repaints to about one per second while delayed
 * repainting is allowed.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.CollapsableSplitPane;
import com.nordedex.components.DelayDialog;
import com.nordedex.core.documents.DocumentImporter;
import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.core.documents.DocumentTransferHandler;
import com.nordedex.core.documents.DocumentTransfer;
import com.nordedex.core.services.GeneiousServiceNode;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.CommonPreferences;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.ClipboardSupport;
import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDefaultTreeCellRenderer;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.ColorableService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseServiceActions;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.DeletedItemsManager;
import com.nordedex.iseek.doctable.PasteAction;
import com.nordedex.iseek.doctable.PasteAliasAction;
import com.nordedex.iseek.plugin.fileimport.FileDropHandler;
import com.nordedex.utilities.TransferUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.virion.jam.util.SimpleListener;

/**
 * Tree of services and folders, supporting drag and drop of documents and folders.
 */
public class ServiceTree extends JTree implements DocumentImporter, DropTargetListener {


	/**
	 * Key under which changeColorAction is stored in this tree's action map.
	 */
	public static final String FOLDER_COLOR = "changeFolderColor";

    /**
     * Shared import handler: the transfer handler's importData and canImport delegate to it, and
     * the paste actions built in the constructor receive it.
     */
    private final DocumentTransferHandler documentTransferHandler = new DocumentTransferHandler();
    /**
     * Registered with ClipboardSupport in the constructor; each notification re-evaluates the
     * enabled state of the two special paste actions created there.
     */
    private final SimpleListener clipboardListener;

    /*
       * True while a drag is over the top or bottom edge of the tree and the tree is being scrolled
       */
    boolean dragScrolling = false;

    /**
     * Row under the mouse, or -1 for none; mouseMoved and mouseExited update it and paintComponent
     * draws a full-width hover band over it.
     */
    private int hoveredRow = -1;
    /**
     * Optional; when set, entering the tree shows its button. If this is set, setSplitPane must
     * also have been called, because mouseEntered reads splitPane as soon as this field is
     * non-null.
     */
    private CollapsableSplitPane.ZeroSizeDivider zeroSizeDivider;
    private CollapsableSplitPane splitPane;
    /**
     * Single renderer instance that also carries the drop-highlight node and per-row unread state
     * between configuration and painting.
     */
    private ServiceRenderer renderer;

    /**
     * Field initializers, including the four GeneiousAction fields and the repaint runnables, run
     * after super() but before this body, so the actions are already non-null when they are put
     * into the action map below.
     */
    public ServiceTree() {
        super();
        renderer = new ServiceRenderer(this);
        // Leaf nodes use the closed-folder icon, so folders without children still look like
        // folders.
        renderer.setLeafIcon(renderer.getClosedIcon());
        setCellRenderer(renderer);
        setBackground(UI.General.getPanelLightColor());

        setBorder(new EmptyBorder(0, 1, 0, 1));

        /**
         * Sets a row height relative to the user's preferred font size
         */
        renderer.setText("<html>Dummy text to determine row height</html>");
        // The preferred size is computed here and then discarded. The row height actually used
        // comes from the look-and-feel utility on the next lines.
        renderer.getPreferredSize();
        // With the root hidden, top-level services sit at tree level 1, which the renderer gives a
        // larger font.
        setRootVisible(false);
        setRowHeight(LookAndFeelUtilities.getTreeRowHeight());
        // Large-model mode works with the fixed row height set just above instead of per-row
        // renderer heights.
        setLargeModel(true);
        // The tree must be registered with the shared ToolTipManager for the per-node tool tips
        // set by the renderer to appear.
        ToolTipManager.sharedInstance().registerComponent(this);

        setDragEnabled(true);
        setTransferHandler(new TransferHandler("folder") {
            public int getSourceActions(JComponent c) {
                // The tree offers only move and copy as a drag source; link actions come only from
                // other sources dropping documents here.
                return MOVE | COPY;
            }

            public void exportAsDrag(JComponent comp, java.awt.event.InputEvent e, int action) {
                // Counts only the highest-level selected folders. For example, selecting A, A/B
                // and C gives a count of 2 and the label "2 folders". Otherwise the drag image is
                // the 24-pixel icon of the primary selection after following aliases.
                int selectionCount = getSelectedWritableDatabaseServices(true).size();
                if(selectionCount > 1){
                    setDragImage(DocumentTransferHandler.getDragImage(selectionCount + " folders", null, getFont()));
                }else{
                    GeneiousServiceNode serviceNode = getSelectedServiceFollowingAlias();
                    if(serviceNode != null){
                        setDragImage(DocumentTransferHandler.getDragImage(null, serviceNode.getIcons().getIcon24(), getFont()));
                    }
                }
                super.exportAsDrag(comp, e, action);
            }

            // Returning null cancels the drag.
            protected Transferable createTransferable(JComponent c) {
				GeneiousServiceNode serviceNode = getSelectedServiceWithoutFollowingAlias();
                // An alias cannot be dragged. The primary is checked without following aliases, so
                // an alias selected as primary blocks the drag even though it points at a real
                // folder.
                if (serviceNode == null || ServiceUtilities.isAliasService(serviceNode.getService())) {
                    return null;
                }
                if(serviceNode.getService() instanceof WritableDatabaseService) {
                    WritableDatabaseService selectedService = (WritableDatabaseService) serviceNode.getService();
                    // Takes the top-level selection after following aliases. Every entry must have
                    // a parent, because roots cannot move, and must share the primary's database
                    // root, compared by identity. For example, folders from two different
                    // databases selected together produce no drag.
                    List<WritableDatabaseService> services = getSelectedWritableDatabaseServices(true);
                    for(WritableDatabaseService service : services) {
                        if(service.getParentService() == null) {
                            return null;
                        }
                        if(service.getDatabaseRoot() != selectedService.getDatabaseRoot()) {
                            return null;
                        }
                    }
                    if(selectedService.getParentService() == null) {
                        return null;
                    }
                    // The transferable carries the same list used for the checks; dragChanged and
                    // drop read it back under serviceFlavor.
                    return new ServiceListTransferable(services);
                }
                return null;
            }

            public boolean importData(JComponent comp, Transferable t) {
                return documentTransferHandler.importData(comp, t);
            }

            // Paste-style imports are allowed only if the document handler accepts the flavors and
            // the current selection, not any drop location, resolves to a writable service.
            public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
                if (!documentTransferHandler.canImport(comp, transferFlavors)) {
                    return false;
                }
				GeneiousServiceNode serviceNode = getSelectedServiceFollowingAlias();
                return (serviceNode.getService() instanceof WritableDatabaseService);
            }

        });

        //Remove the default shift-delete binding so that the delete actions below handle deleting
        final  InputMap inputMap =  getInputMap(JComponent.WHEN_FOCUSED).getParent();
        // The default Shift+Delete binding lives in the parent input map, which may be absent.
        // Removing it lets the delete actions registered below handle that key instead.
        if (inputMap != null) {
            inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK));
        }
        ActionMap actionMap = getActionMap();
        // The same action is bound under two keys, so both the generic delete and the
        // document-or-folder delete commands reach deleteFolders.
        actionMap.put("delete", deleteAction);
        actionMap.put("deleteDocumentOrFolder", deleteAction);
        actionMap.put(FOLDER_COLOR, changeColorAction);
        actionMap.put("deleteDocumentOrFolderPermanently", deletePermanentlyAction);
        actionMap.put("restoreFromDeletedItems", restoreAction);
        // The plain clipboard paste is registered but disabled further down. The no-annotations
        // variant wraps it, and both special variants share the document transfer handler.
        actionMap.put("paste-from-clipboard", TransferHandler.getPasteAction());
        PasteAction.PasteWithoutAnnotationsAction pasteNoAnnotations = new PasteAction.PasteWithoutAnnotationsAction(documentTransferHandler, this, TransferHandler.getPasteAction());
        PasteAction.PasteReverseComplementAction pasteReverseComplement = new PasteAction.PasteReverseComplementAction(documentTransferHandler, this);
        actionMap.put("paste-as-alias", new PasteAliasAction(documentTransferHandler, this));
        actionMap.put("paste-without-annotations", pasteNoAnnotations);
        actionMap.put("paste-reverse-complement", pasteReverseComplement);

        clipboardListener = new SimpleListener() {
            public void objectChanged() {
                ClipboardSupport.updatePasteActions(pasteNoAnnotations, pasteReverseComplement, true);
            }
        };
        // Called once straight away so the paste actions start with the correct enabled state,
        // before any clipboard notification.
        clipboardListener.objectChanged();
        ClipboardSupport.addClipboardListener(clipboardListener);


        TreeSelectionListener treeSelectionListener = new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
				GeneiousServiceNode service = getSelectedServiceWithoutFollowingAlias();
                // isDeletable returns false for a null node, so the short-circuit on the next line
                // only calls isInDeletedItems on a non-null service.
                boolean serviceIsDeletable = isDeletable(service);
                deleteAction.setEnabled(serviceIsDeletable);
                deletePermanentlyAction.setEnabled(serviceIsDeletable);
                restoreAction.setEnabled(serviceIsDeletable && service.isInDeletedItems());
                // Colour changes need the primary to be colorable and every top-level selected
                // writable folder to pass canChangeColor. The raw List cast passes the writable
                // list where colorable services are expected.
                changeColorAction.setEnabled(service instanceof ColorableService && WritableDatabaseServiceActions.ChangeFolderColorAction.canChangeColor((List) getSelectedWritableDatabaseServices(true)));
            }
        };
        // The listener ignores its event argument, so calling it with null sets the initial
        // enabled state of all four actions.
        treeSelectionListener.valueChanged(null);
        addTreeSelectionListener(treeSelectionListener);

        //plain paste is disabled in the tree
        actionMap.get("paste-from-clipboard").setEnabled(false);
        // Installing this tree as the DropTarget listener replaces the drop target that
        // setTransferHandler installed. Drag-over feedback and drops therefore go through
        // dragEnter, dragOver and drop below, not through the TransferHandler.
        setDropTarget(new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, this));

        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Press location, time and tree height are compared later in
                // mightAccidentallyMoveFolder to refuse folder drags that start too soon or too
                // close.
                mouseDownLocation = e.getPoint();
                treeHeightOnMouseDown = getHeight();
                mousePressedTime = SystemUtilities.milliTime();
                super.mousePressed(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Clears the scrolling flag so that the next drag near an edge makes dragOver
                // start a fresh scroll thread.
                dragScrolling = false;
            }
        });
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                int row = getRowForLocation(e.getX(), e.getY());
                // Only real rows update the hover. Moving over empty space below the last row
                // keeps the previous row highlighted until the mouse leaves the tree.
                if (row >= 0 && row != hoveredRow) {
                    // Both the old and new rows are repainted so the old band is erased.
                    // repaintRow skips rows with no bounds, which covers the initial -1.
                    repaintRow(hoveredRow);
                    repaintRow(row);
                    hoveredRow = row;
                }
            }
        });

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                // The divider button is shown only when the split pane is in its normal state, not
                // collapsed; leaving the tree always hides it.
                if (zeroSizeDivider != null
                        && splitPane.getCollapsedState() == CollapsableSplitPane.CollapseState.normal) {
                    zeroSizeDivider.setButtonVisible(true);
                    zeroSizeDivider.repaint();
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // Erases the hover band before forgetting the row.
                repaintRow(hoveredRow);
                hoveredRow = -1;
                if (zeroSizeDivider != null) {
                    zeroSizeDivider.setButtonVisible(false);
                    zeroSizeDivider.repaint();
                }
            }
        });
    }

    /**
     * Repaints one row with a one-pixel margin on every side. For example, bounds (10, 40, 100,
     * 20) give a repaint of (9, 39, 102, 22). This uses the region repaint, not the overridden
     * no-argument repaint(), so it is never delayed.
     */
    private void repaintRow(int row) {
        Rectangle rowBounds = getRowBounds(row);
        if (rowBounds != null) {
            repaint(rowBounds.x - 1, rowBounds.y - 1, rowBounds.width + 2, rowBounds.height + 2);
        }
    }

    //The following are for detecting erroneous drags
    private long mousePressedTime = 0;
    /**
     * Null until the first mouse press, and mightAccidentallyMoveFolder treats null as an
     * accidental drag.
     */
    private Point mouseDownLocation = null;
    /**
     * A change in tree height between press and drag means rows may have shifted under the cursor,
     * for example after an expand or collapse.
     */
    private long treeHeightOnMouseDown = 0;

    /**
     * Splits the folders into those that must be deleted permanently and those that go to deleted
     * items. For example, with three folders of which one must be deleted permanently, two are
     * moved after a single confirmation and one is deleted directly.
     */
    private static void deleteFolders(List<WritableDatabaseService> services, boolean forceDeletePermanently){
        List<WritableDatabaseService> delete = new ArrayList<>();
        List<WritableDatabaseService> moveToDeletedItems = new ArrayList<>();
        for(WritableDatabaseService service : services) {
            // A folder chosen for permanent deletion that fails canDeleteFolder is dropped from
            // both lists without any message.
            if(forceDeletePermanently || DeletedItemsManager.mustDeletePermanently(service)) {
                if(WritableDatabaseServiceActions.DeleteFolderAction.canDeleteFolder(service)) {
                    delete.add(service);
                }
            }else {
                moveToDeletedItems.add(service);
            }
        }

        if(moveToDeletedItems.size() > 0){
            // The confirmation wording uses the cloud flag of the first folder only, and declining
            // it cancels just the move to deleted items.
            boolean cloud = moveToDeletedItems.get(0).isCloud();
            if(DeletedItemsManager.confirmMoveToDeletedItems(moveToDeletedItems.size(), "folder", cloud)){
                DeletedItemsManager.deleteFolders(moveToDeletedItems);
            }
        }
        // Runs whether or not the move was confirmed, and also when the list is empty.
        WritableDatabaseServiceActions.DeleteFolderAction.deleteFolders(delete);
    }

    private static void changeFolderColor(List<? extends ColorableService> colorableServices){
        WritableDatabaseServiceActions.ChangeFolderColorAction.changeColor(colorableServices);
    }

    /**
     * A node is deletable only if it is non-null, writable, accepted by canDeleteFolder, not an
     * alias, and not the service with the hard-coded favorites ID.
     */
    private static boolean isDeletable(GeneiousServiceNode selectedServiceNode) {
        if(selectedServiceNode == null){
            return false;
        }
        boolean selectedServiceIsDeletable = selectedServiceNode.getService() instanceof WritableDatabaseService;
        if(selectedServiceIsDeletable) {
            selectedServiceIsDeletable = WritableDatabaseServiceActions.DeleteFolderAction.canDeleteFolder((WritableDatabaseService) selectedServiceNode.getService());
        }
        boolean exempt = ServiceUtilities.isAliasService(selectedServiceNode.getService()) || selectedServiceNode.getService().getUniqueID().equals("com.nordedex.plugins.favorites.FavoritesService");

        return selectedServiceIsDeletable && !exempt;
    }
    /**
     * The action acts on whatever is selected when it fires, using the top-level folders after
     * following aliases, and never forces permanent deletion.
     */
    private GeneiousAction deleteAction = new GeneiousAction("Delete Folder") {
        public void actionPerformed(ActionEvent e) {
            deleteFolders(getSelectedWritableDatabaseServices(true), false);
        }
    };

    private GeneiousAction changeColorAction = new GeneiousAction("Change Folder Color") {
        public void actionPerformed(ActionEvent e) {
            // Raw cast, as in the selection listener, to pass writable services as colorable ones.
            changeFolderColor((List) getSelectedWritableDatabaseServices(true));
        }
    };

    private GeneiousAction deletePermanentlyAction = new GeneiousAction("Delete Folder Permanently...") {
        public void actionPerformed(ActionEvent e) {
            deleteFolders(getSelectedWritableDatabaseServices(true), true);
        }
    };

    private GeneiousAction restoreAction = new GeneiousAction(DeletedItemsManager.restoreMenuLabel) {
        public void actionPerformed(ActionEvent e) {
            // The selection listener enables this action only when the unaliased primary is
            // deletable and in deleted items. The action itself then restores the aliased target,
            // cast to a writable service.
            DeletedItemsManager.restoreFolderAsync((WritableDatabaseService) getSelectedServiceFollowingAlias().getService());
        }
    };


    /**
     * Imports the specified documents into the selected service, if it is writable.
     */
    public void importDocuments(DocumentListSelection documents, DuplicateNamePolicy duplicateNamePolicy) {
		// Following aliases means that importing into an alias writes into the folder it points
		// at.
		GeneiousServiceNode serviceNode = getSelectedServiceFollowingAlias();
		if(serviceNode == null) {
            return;
        }
        GeneiousService selectedService = serviceNode.getService();
        if (!(selectedService instanceof WritableDatabaseService)) {
            // Nothing is imported when the target is not writable; the user only sees this
            // message.
            Dialogs.showMessageDialog("You cannot move documents to this service.");
        } else {
            //noinspection ConstantConditions
            documents.importTo((WritableDatabaseService) selectedService, duplicateNamePolicy);
        }
    }

    /**
     * Returns a unique identifier that can be used to restore this <code>DocumentImporter</code> later to the same
     * destination location.
     *
     * @return the unique id of the selected service, or null if no service is selected.
     */
    public String getUniqueIdentifier() {
        // Gives the ID of the aliased target, so restoring the importer later points at the real
        // folder.
        GeneiousServiceNode selectedServiceNode = getSelectedServiceFollowingAlias();
        if(selectedServiceNode == null)  {
            return null;
        }
        return selectedServiceNode.getService().getUniqueID();
    }

    /**
     * Carries a list of folders for an internal drag under one flavor. getTransferData ignores the
     * flavor it is asked for and returns the list passed in, so callers check the flavor first.
     */
    private static class ServiceListTransferable implements Transferable {
        /**
         * The presence of this flavor is how dragChanged and drop tell a folder drag from a
         * document or file drag.
         */
        public static final DataFlavor serviceFlavor = new DataFlavor(WritableDatabaseService.class, "WritableDatabaseService");
        private List<WritableDatabaseService> services;
        public ServiceListTransferable(List<WritableDatabaseService> services) {
            this.services = services;
        }

        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] {serviceFlavor};
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return serviceFlavor.equals(flavor);
        }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            return services;
        }

    }

    /** The service in this tree that was most recently selected by itself (single item selection). */
    private GeneiousServiceNode mostRecentServiceSelectedAlone = null;

    /**
     * Picks the primary selection. With no selection it returns null. With one path it returns
     * that node and records it. With several paths it returns the recorded node if it is still
     * selected, otherwise the first path. For example, after clicking A alone and then
     * ctrl-clicking B and C, A stays primary. Recording happens only when this method is called
     * with a single path selected; the selection listener makes that call on every change.
     */
    public GeneiousServiceNode getSelectedServiceWithoutFollowingAlias() {
        if (getSelectionPath() == null) {
            return null;
        }
		TreePath[] selectionPaths = getSelectionPaths();
		if(selectionPaths.length == 1) {
			GeneiousServiceNode selected = getServiceForTreePathWithoutFollowingAlias(selectionPaths[0]);
			mostRecentServiceSelectedAlone = selected;
			return selected;
		} else {
			for(TreePath path : selectionPaths) {
				GeneiousServiceNode treePathService = getServiceForTreePathWithoutFollowingAlias(path);
				if(treePathService == mostRecentServiceSelectedAlone) {
					return treePathService;
				}
			}
			// If the recorded node was deselected, the first selected path becomes primary, but it
			// is not recorded.
			return getServiceForTreePathWithoutFollowingAlias(selectionPaths[0]);
		}
    }

    /**
     * Returns the currently selected {@link GeneiousServiceNode} or null if no service is selected.
     *
     * @return the currently selected service or null if no service is selected.
     */
    public GeneiousServiceNode getSelectedServiceFollowingAlias() {
        return followServiceAlias(getSelectedServiceWithoutFollowingAlias());
    }

    static GeneiousServiceNode followServiceAlias(GeneiousServiceNode serviceNode) {
        if(serviceNode != null && ServiceUtilities.isAliasService(serviceNode.getService())) {
            // Resolves the alias target by unique ID in the service registry, so the result is
            // whatever node the registry holds for that ID.
            return ServiceRegistry.getServiceNode(serviceNode.getService().followAlias().getUniqueID());
        }else {
            return serviceNode;
        }
    }
    
    private GeneiousServiceNode getServiceForTreePathWithoutFollowingAlias(TreePath path) {
        if (path == null) {
            return null;
        }

        // Every tree node is assumed to be a DefaultMutableTreeNode whose user object is a
        // GeneiousServiceNode; both casts depend on this.
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) path.getLastPathComponent();
        if(selectedNode == null) {
            return null;
        }

        return (GeneiousServiceNode) selectedNode.getUserObject();
    }

    /**
     * Returns a list of all selected writable services, including the main selected service.
     *
     * @param excludeFoldersThatAreChildFoldersOfOthers returns only the highest level selected folders
     * @return a list of each selected WritableDatabaseService
     */
    public List<WritableDatabaseService> getSelectedWritableDatabaseServices(boolean excludeFoldersThatAreChildFoldersOfOthers) {
        return getSelectedWritableDatabaseServices(excludeFoldersThatAreChildFoldersOfOthers, true);
    }

    /**
     * Returns a list of all selected writable services, including the main selected service.
     *
     * @param excludeFoldersThatAreChildFoldersOfOthers returns only the highest level selected folders
     * @param followAlias if true, returns the actual service pointed to (instead of the alias), if false, returns the service itself.
     *                    In almost all cases, where you are tempted to pass in true, you should
     *                    use {@link #getSelectedWritableDatabaseServices(boolean)} instead
     * @return a list of each selected WritableDatabaseService
     */
    public List<WritableDatabaseService> getSelectedWritableDatabaseServices(boolean excludeFoldersThatAreChildFoldersOfOthers, boolean followAlias) {
        // Drops any selected service that is not writable. A non-writable primary is therefore
        // removed here even though getSelectedServices always includes it.
        return getSelectedServices(excludeFoldersThatAreChildFoldersOfOthers, followAlias).stream()
                .filter(service -> service instanceof WritableDatabaseService)
                .map(service -> (WritableDatabaseService) service).collect(Collectors.toList());
    }

    /**
     * Returns a list of all selected services, including the main selected service.
     *
     * @param excludeFoldersThatAreChildFoldersOfOthers returns only the highest level selected folders
     * @return a list of each selected Service
     */
    public List<GeneiousService> getSelectedServices(boolean excludeFoldersThatAreChildFoldersOfOthers) {
        return getSelectedServices(excludeFoldersThatAreChildFoldersOfOthers, true);
    }

    /**
     * Returns a list of the main selected service and the other selected writable services.
     *
     * @param excludeFoldersThatAreChildFoldersOfOthers returns only the highest level selected folders
     * @param followAlias if true, returns the actual service pointed to (instead of the alias), if false, returns the service itself.
     *                    In almost all cases, where you are tempted to pass in true, you should
     *                    use {@link #getSelectedServices(boolean)} instead
     * @return a list of each selected Service
     */
    public List<GeneiousService> getSelectedServices(boolean excludeFoldersThatAreChildFoldersOfOthers, boolean followAlias) {
		// The primary is always first in the result, whatever its type. Only extra selections that
		// are writable are added after it.
		GeneiousServiceNode serviceNode = followAlias ? getSelectedServiceFollowingAlias() : getSelectedServiceWithoutFollowingAlias();
        if(serviceNode == null) {
            return Collections.emptyList();
        }
        List<GeneiousService> selectedServices = new ArrayList<>();
		selectedServices.add(serviceNode.getService());
        selectedServices.addAll(getExtraSelectedWritableDatabaseServices(followAlias));

        // Without filtering, a folder and its own subfolder can both appear, which is why drag and
        // delete callers pass true.
        if(!excludeFoldersThatAreChildFoldersOfOthers) {
            return selectedServices;
        }

        //now filter out services that are children of other services
        List<GeneiousService> highestLevelSelectedServices = new ArrayList<>();
        // Each service's whole ancestor chain is checked against the selected set, so a service is
        // kept only if no ancestor at any depth is selected. For example, {A, A/B, A/B/C, D}
        // becomes {A, D}.
        Set<GeneiousService> selectedServicesSet = new HashSet<>(selectedServices);
        for(GeneiousService service : selectedServices) {
            boolean anyOfTheServicesParentFoldersAreSelected = false;
            GeneiousService parentService = service.getParentService();
            while (parentService != null) {
                if(selectedServicesSet.contains(parentService)) {
                    anyOfTheServicesParentFoldersAreSelected = true;
                }
                parentService = parentService.getParentService();
            }
            if(!anyOfTheServicesParentFoldersAreSelected) {
                highestLevelSelectedServices.add(service);
            }
        }
        return highestLevelSelectedServices;
    }

    /** Predicate used for filtering paths to determine whether selection can change  */
    public boolean allowSelectionToChange(final TreePath[] proposedPaths) {
        // A selection of zero or one path is always allowed. Any multi-selection must resolve
        // entirely to writable services after following aliases, so a service root cannot be
        // multi-selected with folders.
        if(proposedPaths == null || proposedPaths.length <= 1) {
            return true;
        }

        for(TreePath path : proposedPaths) {
            if(!(getServiceForPath(path) instanceof WritableDatabaseService)) {
                return false;
            }
        }
        return true;
    }

    /** Predicate used for filtering paths to determine whether additional selection can be added */
    public boolean allowSelectionToAdd(final TreePath[] proposedExtraPaths) {
        // proposedExtraPaths must be non-null. Adding at most one path to an empty selection is
        // always allowed. Every other case needs every current path and every proposed path to be
        // writable. For example, ctrl-clicking a non-writable service while a folder is selected
        // is refused.
        TreePath[] currentPaths = getSelectionPaths();
        if((currentPaths == null || currentPaths.length == 0) && proposedExtraPaths.length <= 1) {
            return true;
        }

        if(currentPaths != null) {
            for(TreePath path : currentPaths) {
                if(!(getServiceForPath(path) instanceof WritableDatabaseService)) {
                    return false;
                }
            }
        }
        for(TreePath path : proposedExtraPaths) {
            if(!(getServiceForPath(path) instanceof WritableDatabaseService)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the list of extra, multi selected services.
     *
     * @return the list of extra, multi selected services
     * @see ServiceTree#getExtraSelectedGeneiousServices(boolean)
     */
    public List<WritableDatabaseService> getExtraSelectedWritableDatabaseServices() {
        return getExtraSelectedWritableDatabaseServices(true);
    }

    /**
     * Returns the list of extra, multi selected writable services.
     *
     * @param followAliases if true, returns the actual service the alias points to, if false, returns the alias.
     * @return the list of extra, multi selected services
     */
    public List<WritableDatabaseService> getExtraSelectedWritableDatabaseServices(boolean followAliases) {
        // getExtraSelectedGeneiousServices can contain null entries; the instanceof filter drops
        // them along with non-writable services.
        return getExtraSelectedGeneiousServices(followAliases).stream()
                .filter(service -> service instanceof WritableDatabaseService)
                .map(service -> (WritableDatabaseService) service).collect(Collectors.toList());
    }

    /**
     * Returns the list of extra, multi selected services.
     *
     * @param followAliases if true, returns the actual service the alias points to, if false, returns the alias.
     * @return the list of extra, multi selected services
     */
    public List<GeneiousService> getExtraSelectedGeneiousServices(boolean followAliases) {
		// Lists every selected path except the primary. Services are compared by identity against
		// the primary's service, so only the primary instance itself is left out.
		GeneiousServiceNode serviceNode = followAliases ? getSelectedServiceFollowingAlias() : getSelectedServiceWithoutFollowingAlias();
        if(serviceNode == null) {
            return Collections.emptyList();
        }

        List<GeneiousService> selectedServices = new ArrayList<>();
        // getSelectionPaths is non-null here, because a non-null primary implies a selection
        // exists.
        for(TreePath path : getSelectionPaths()) {
            GeneiousService selectedService = getServiceForPath(path, followAliases);
            if(selectedService != serviceNode.getService()) {
                selectedServices.add(selectedService);
            }
        }
        return selectedServices;
    }

    /**
     * Returns the {@link GeneiousService} associated with the specified <code>path</code> within the tree,
     * following aliases.
     *
     * @param path
     * @return
     */
    private static GeneiousService getServiceForPath(TreePath path) {
        return getServiceForPath(path, true);
    }

    /**
     * Returns the {@link GeneiousService} associated with the specified <code>path</code> within the tree.
     *
     * @param path
     * @param followServiceAliases
     * @return
     */
    private static GeneiousService getServiceForPath(TreePath path, boolean followServiceAliases) {
        if (path == null) {
            return null;
        }

        DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
        if (node == null) {
            return null;
        }

		GeneiousServiceNode treeService = (GeneiousServiceNode)node.getUserObject();
        if(treeService == null) {
            return null;
        }
        // Each step returns null instead of failing when the path, node, user object or followed
        // alias is missing.
        GeneiousServiceNode selectedServiceNode = followServiceAliases ? followServiceAlias(treeService) : treeService;
        if(selectedServiceNode == null) {
            return null;
        }
        return selectedServiceNode.getService();
    }

    /**
     * Shared by dragEnter, dragOver and dropActionChanged; it chooses which action to accept and
     * updates the drop highlight.
     */
    public void dragChanged(DropTargetDragEvent dtde) {
        Point loc = dtde.getLocation();
        TreePath treePath = getPathForLocation(loc.x, loc.y);
        DefaultMutableTreeNode rolloverPathComponent = null;
        if (treePath != null) {
            rolloverPathComponent = (DefaultMutableTreeNode)treePath.getLastPathComponent();
        }

        // Folder drags are detected by the serviceFlavor. Everything else is handled as documents
        // or files, and the destination rule in getDropOver differs between the two.
        boolean dragSourceIsFolder = dtde.getCurrentDataFlavorsAsList().contains(ServiceListTransferable.serviceFlavor);
        WritableDatabaseService destination = getDropOver(loc, dragSourceIsFolder);
        // The user's current drop action is read as bit flags, so a combined action can count as
        // both link and move; link is tested first below.
        boolean aliasAction = (dtde.getDropAction() & DnDConstants.ACTION_LINK) != 0;
        boolean moveAction = (dtde.getDropAction() & DnDConstants.ACTION_MOVE) != 0;
        // A rejected drag also clears the highlight, so no folder looks like a valid target.
        if(shouldRejectDrag(loc, destination, dragSourceIsFolder)) {
            dtde.rejectDrag();
            rolloverPathComponent = null;
        } else if(dragSourceIsFolder) {
            // Folders prefer move when the user asks for it and every folder can move there.
            // Otherwise they fall back to copy if canCopy allows it, and are rejected if it does
            // not.
            List<WritableDatabaseService> sourceServices = getSourceServices(dtde.getTransferable());
            boolean allCanMove = allCanMoveTo(sourceServices, destination);
            if(moveAction && allCanMove) {
                dtde.acceptDrag(DnDConstants.ACTION_MOVE);
            } else if(canCopy(sourceServices, destination)){
                dtde.acceptDrag(DnDConstants.ACTION_COPY);
            } else {
                dtde.rejectDrag();
                rolloverPathComponent = null;
            }
        } else if (aliasAction && isAliasDocumentsAllowed(dtde.getTransferable(), destination)) {
            // Document drags fall through link, then move, then copy. For example, a move over a
            // folder that the selection cannot move to is accepted as a copy.
            dtde.acceptDrag(DnDConstants.ACTION_LINK);
        } else if(moveAction && isMoveDocumentsAllowed(dtde.getTransferable(), destination)) {
            dtde.acceptDrag(DnDConstants.ACTION_MOVE);
        } else {
            dtde.acceptDrag(DnDConstants.ACTION_COPY);
        }

        // The renderer is updated and the tree repainted only when the hovered node changes, not
        // on every dragOver event.
        if(rolloverPathComponent != lastHighlightNode) {
            //noinspection ObjectEquality
            renderer.setDropTargetNode(rolloverPathComponent);
            repaint();
            lastHighlightNode = rolloverPathComponent;
        }
    }
    /**
     * Node last passed to the renderer as drop target, compared by identity with the node under
     * the cursor.
     */
    private DefaultMutableTreeNode lastHighlightNode = null;

    /**
     * Determines whether drags to the specified destination under the current conditions should be rejected
     *
     * @param dragLocation the location of the mouse during the current drag
     * @param destination the drop target
     * @param dragSourceIsFolder true if the folder currently being dragged is a folder, false if it is documents
     * @return true if the drag change should be rejected, false otherwise.
     */
    private boolean shouldRejectDrag(Point dragLocation, WritableDatabaseService destination, boolean dragSourceIsFolder) {
        // Any drag is rejected over a missing or unavailable destination. Folder drags are also
        // rejected while the press still looks accidental.
        return (dragSourceIsFolder && mightAccidentallyMoveFolder(dragLocation)) || serviceIsNotAvailable(destination);
    }

    private boolean mightAccidentallyMoveFolder(Point dragLocation) {
        // True within 500 ms of the press, after the tree height changed, before any press was
        // recorded, or while the cursor is under 10 pixels from the press point. For example, a
        // press at (50, 100) and a drag at (56, 106) are about 8.5 pixels apart, so the drag is
        // refused.
        return (SystemUtilities.milliTime() < (mousePressedTime + 500)
               || treeHeightOnMouseDown != getHeight()
               || mouseDownLocation == null
               || (dragLocation.distance(mouseDownLocation) < 10));
    }

    private boolean serviceIsNotAvailable(WritableDatabaseService destination) {
        // A null destination, meaning no writable target under the cursor, counts as unavailable.
        return destination == null || destination.getStatus(true) == GeneiousService.ServiceStatus.UNAVAILABLE;
    }

    /**
     * @param sourceServices The services to copy
     * @param destination The destination
     * @return True if all of the source services can be copied to the destination
     */
    private boolean canCopy(List<WritableDatabaseService> sourceServices, WritableDatabaseService destination){
        // One failing folder fails the whole copy.
        for(WritableDatabaseService sourceService : sourceServices) {
            // Prefix test on unique IDs. It blocks copying a folder onto itself, and also onto any
            // folder whose ID starts with the source's ID.
            if(destination.getUniqueID().startsWith(sourceService.getUniqueID())) {
                return false;
            }
            // An existing child with the same folder name at the destination blocks the copy;
            // copyFolder checks this again on its own thread.
            if(destination.getChildService(sourceService.getFolderName()) != null) {
                return false;
            }

            if(sourceService.isDeletedItemsRootFolder()){
                return false;
            }

            // Nothing can be copied into deleted items, and its root folder cannot be copied out.
            if(destination.isDeletedItemsRootOrChildFolder()){
                return false;
            }
        }
        return true;
    }

    private static boolean allHaveSameDatabaseRoot(List<WritableDatabaseService> services, WritableDatabaseService destination){
        for(WritableDatabaseService service : services){
            // Database roots are compared by unique ID, unlike the identity check in
            // createTransferable.
            if(!service.getDatabaseRoot().getUniqueID().equals(destination.getDatabaseRoot().getUniqueID())){
                return false;
            }
        }
        return true;
    }

    /**
     * Every folder must accept the destination through its own canMoveTo; one refusal means the
     * whole drag falls back to copy.
     */
    private static boolean allCanMoveTo(List<WritableDatabaseService> services, WritableDatabaseService destination){
        for(WritableDatabaseService service : services){
            if(!service.canMoveTo(destination)){
                return false;
            }
        }
        return true;
    }

    private static List<WritableDatabaseService> getSourceServices(Transferable transferable){
        List<WritableDatabaseService> services;
        try{
            // The unchecked cast assumes the list put in by ServiceListTransferable. Checked
            // transfer exceptions are rethrown unchecked because the drag callbacks cannot declare
            // them.
            @SuppressWarnings("unchecked")
            List<WritableDatabaseService> tmpServices = (List<WritableDatabaseService>) transferable.getTransferData(ServiceListTransferable.serviceFlavor);
            services = tmpServices;
        }catch(UnsupportedFlavorException e){
            throw new RuntimeException(e);
        }catch(IOException e){
            throw new RuntimeException(e);
        }
        return services;
    }

    public void dragEnter(DropTargetDragEvent dtde) {
        dragChanged(dtde);
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {
        dragChanged(dtde);
    }

    @Override
    public void dragOver(DropTargetDragEvent dtde) {
        //scroll if needed
        int scrollMargin = 20;
        // The scroll band is the visible area minus a 20-pixel margin at top and bottom. For
        // example, a visible rect at y 200 with height 400 gives a band from 220 to 580. A drag at
        // y 210 or 590 lies outside the band and starts scrolling.
        Rectangle scrollRect = new Rectangle(0, getVisibleRect().y+scrollMargin,
                                                getVisibleRect().width, getVisibleRect().height - (scrollMargin*2));

        int mouseY = dtde.getLocation().y;
        // The x coordinate is fixed at 5, so only the vertical position decides.
        if(!scrollRect.contains(5, mouseY)) {
            // The flag is set before the thread starts, so repeated dragOver events near the edge
            // start only one scroll thread.
            if(!dragScrolling) {
                dragScrolling = true;
                new DragScrollThread(this, "Respond to service tree mouse drag").start();
            }
        } else {
            dragScrolling = false;
        }
        // Scrolling is checked first, then the accept or reject decision is made as for the other
        // drag callbacks.
        dragChanged(dtde);
    }

    /**
     * Scroll the given path to the visible area of the JTree. This method is the same as "scrollPathToVisible",
     * except it doesn't scroll horizontally.
     *
     * @param path The TreePath to make visible and scroll to
     */
    public void scrollPathToVisibleButDontScrollHorizontally(TreePath path) {
        // The path is expanded first so it has bounds; a collapsed ancestor would otherwise leave
        // getPathBounds null.
        makeVisible(path);
        Rectangle bounds = getPathBounds(path);
        if (bounds != null)
        {
            Rectangle rect = new Rectangle(bounds);
            rect.x = 0; //don't scroll horizontally!
            scrollRectToVisible(rect);
            // Only post an event if there is an Accessibility client present.
            if (accessibleContext != null) {
                ((JTree.AccessibleJTree)accessibleContext).fireVisibleDataPropertyChange();
            }
        }
    }

    /**
     * Removes the drop highlight when the drag leaves the tree. lastHighlightNode is not reset.
     */
    public void dragExit(DropTargetEvent dte) {
        //noinspection ObjectEquality
        renderer.setDropTargetNode(null);
        repaint();
    }


    /**
     * Returns the writable service under the cursor after following aliases. A folder drag needs a
     * destination that can change its subfolders; a document drag needs one that is not read-only.
     * Any other case returns null.
     */
    private WritableDatabaseService getDropOver(Point loc, boolean dragSourceIsFolder) {
        TreePath path = getPathForLocation(loc.x, loc.y);
        if(path == null) {
            return null;
        }
        GeneiousService service = getServiceForPath(path);
        if(service instanceof WritableDatabaseService) {
            WritableDatabaseService writableDatabaseService = (WritableDatabaseService)service;
            if((dragSourceIsFolder && writableDatabaseService.canModifySubFolders()) || (!dragSourceIsFolder && !writableDatabaseService.isReadOnly())) {
                return writableDatabaseService;
            }
        }
        return null;
    }

    private GeneiousServiceNode getServiceAt(Point loc) {
        // Unlike getDropOver, this returns the service under the cursor whatever its type, so file
        // drops can still be handled over non-writable services.
        TreePath path = getPathForLocation(loc.x, loc.y);
        if(path == null) {
            return null;
        }
        DefaultMutableTreeNode node =  (DefaultMutableTreeNode) path.getLastPathComponent();
        GeneiousServiceNode serviceNode = (GeneiousServiceNode)node.getUserObject();
        return followServiceAlias(serviceNode);
    }

    /**
     * Linking documents follows exactly the same rule as moving them.
     */
    private boolean isAliasDocumentsAllowed(Transferable transferable, WritableDatabaseService destination) {
        return isMoveDocumentsAllowed(transferable, destination);
    }

    private boolean isMoveDocumentsAllowed(Transferable transferable, WritableDatabaseService destination) {
        try{
            // Returns false for transfers without document data; for documents the selection
            // itself decides through canMoveTo.
            if(!transferable.isDataFlavorSupported(DocumentListSelection.FLAVOR)){
                return false;
            }
            DocumentListSelection selection = (DocumentListSelection) transferable.getTransferData(DocumentListSelection.FLAVOR);
            return selection.canMoveTo(destination);
        }catch(UnsupportedFlavorException e){
            throw new RuntimeException(e);
        }catch(IOException e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Handles a drop by flavor in a fixed order: documents first, then importable files, then
     * folder lists. A transfer that offers both document and file flavors is therefore imported as
     * documents.
     */
    public void drop(DropTargetDropEvent dtde) {
        Point loc = dtde.getLocation();

        //noinspection ObjectEquality
        renderer.setDropTargetNode(null);

        // The actions are taken again from the drop event, and move and alias are re-checked
        // against the destination instead of trusting the action accepted during the drag.
        boolean moveAction = (dtde.getDropAction() & DnDConstants.ACTION_MOVE) != 0;
        boolean aliasAction = (dtde.getDropAction() & DnDConstants.ACTION_LINK) != 0;
        if(dtde.isDataFlavorSupported(DocumentListSelection.FLAVOR)) {

			// Early returns repaint here themselves, because they skip the final repaint at the
			// end of this method.
			WritableDatabaseService destination = getDropOver(loc, false);
			if(destination == null) {
                repaint();
                return;
            }
            Transferable transferable = dtde.getTransferable();
            DocumentListSelection dds;
            try{
                dds = (DocumentListSelection)transferable.getTransferData(DocumentListSelection.FLAVOR);
                // For example, a link drop onto a folder the documents can move to becomes an
                // alias import; if move and alias are both refused, the import copies.
                boolean move = moveAction && isMoveDocumentsAllowed(transferable, destination);
                boolean alias = aliasAction && isAliasDocumentsAllowed(transferable, destination);

                dds.setMoveAndAlias(move, alias);
                // Duplicate names are handled by prompting the user, with replacement as the
                // policy.
                dds.importTo(destination, DuplicateNamePolicy.promptAndReplace);
                dtde.dropComplete(true);
            }catch(UnsupportedFlavorException ufe){
                dtde.dropComplete(false);
                // The assertion only fires when assertions are enabled; otherwise the drop just
                // reports failure.
                assert false : "why is this happening!";
            }catch(IOException ioe){
                dtde.dropComplete(false);
                assert false : "why is this happening!";
            }
        } else if(TransferUtils.isSupportedTransferable(dtde.getTransferable())) {
            // If the service under the cursor is not writable, the file handler receives a null
            // destination; only an empty spot ends the drop early.
            WritableDatabaseService destination = null;
            GeneiousServiceNode serviceAtLocation = getServiceAt(loc);
            if(serviceAtLocation == null) {
                repaint();

                return;
            } else {
                if(serviceAtLocation.getService() instanceof WritableDatabaseService) {
                    destination = (WritableDatabaseService) serviceAtLocation.getService();
                }
            }
            FileDropHandler.handleDrop(dtde, destination, true, true);

        } else if(dtde.isDataFlavorSupported(ServiceListTransferable.serviceFlavor)) {
            // A folder drop uses the stricter destination rule that checks canModifySubFolders.
            final WritableDatabaseService destination = getDropOver(loc, true);
            if(destination == null) {
                repaint();
                return;
            }
            try {
                @SuppressWarnings("unchecked")
                final List<WritableDatabaseService> sourceServices = (List<WritableDatabaseService>) dtde.getTransferable().getTransferData(ServiceListTransferable.serviceFlavor);
                boolean allCanMove = allCanMoveTo(sourceServices, destination);
                // Moves only when the user asked to move and every folder accepts the destination;
                // otherwise the drop copies.
                if(moveAction && allCanMove) {
                    // Runnable.run cannot throw the checked DatabaseServiceException, so the
                    // exception is stored here and rethrown after executeTask returns, where the
                    // catch below reports it.
                    final AtomicReference<DatabaseServiceException> taskException = new AtomicReference<>();
                    DelayDialog.executeTask(null, "Moving Folder" + (sourceServices.size() > 1 ? "s" : ""), new Runnable() {
                        public void run() {
                            try {
                                // A failure stops the loop, and folders moved before it stay
                                // moved.
                                for(WritableDatabaseService sourceService : sourceServices) {
                                    GeneiousService parentService = sourceService.getParentService();
                                    if(parentService == null) {
                                        assert false : "Congratz! You managed to drag a root service. Now tell Richard how you pulled this off";
                                        return;
                                    }

                                    // The original parent ID is recorded before moveTo, while
                                    // getParentService still returns the old parent.
                                    if (destination.isDeletedItemsRootOrChildFolder()) {
                                        sourceService.setOriginalLocationOfFolderInDeletedItems(parentService.getUniqueID());
                                    }
                                    sourceService.moveTo(destination);
                                }
                            } catch (DatabaseServiceException e) {
                                taskException.set(e);
                            }
                        }
                    });
                    if(taskException.get() != null) {
                        throw taskException.get();
                    }
                } else {
                    // Copy is checked again here because the accepted drag action may not match
                    // the final drop action.
                    if(!canCopy(sourceServices, destination)) {
                        repaint();
                        return;
                    }
                    // Each folder is copied on its own background thread, so several copies can
                    // run at once.
                    for(WritableDatabaseService sourceService : sourceServices) {
                        copyFolder(sourceService, destination);
                    }
                }
                // Success is reported as soon as the copy threads start, not when they finish.
                dtde.dropComplete(true);
            } catch (UnsupportedFlavorException e) {
                dtde.dropComplete(false);
                ErrorUtilities.handleUnexpectedError(e);
            } catch (IOException e) {
                dtde.dropComplete(false);
                ErrorUtilities.showErrorDialog("Failed to move folder", e);
            } catch (DatabaseServiceException e) {
                dtde.dropComplete(false);
                ErrorUtilities.showErrorDialog("Failed to move folder", e);
            }
        } else {
            dtde.dropComplete(false);
        }
        repaint();
    }

    /**
     * Copies one folder on a new background thread, with a progress frame for each folder.
     */
    private void copyFolder(final WritableDatabaseService sourceService, final WritableDatabaseService destination) {
        Thread thread = new Thread("Copy folder") {
            @Override
            public void run() {
                String folderName = sourceService.getFolderName();
                // The name clash is checked again at run time, because another copy may have
                // created the folder since canCopy ran.
                if(destination.getChildService(folderName) != null) {
                    Dialogs.showMessageDialog("<html><b>The destination folder already contains a folder called \"" + folderName + "\"</b><br><br>One of the folders must be renamed before copying.</html>");
                    return;
                }

                ProgressFrame dialog = new ProgressFrame("Copy Folder", "Copying Folder \"" + folderName + "\"");
                try {
                    DocumentTransfer.transferDatabase(sourceService, destination, true, false, dialog);
                } catch(DatabaseServiceException e) {
                    // No error is shown when the user cancelled; network failures get an extra
                    // note in the message.
                    if(!dialog.isCanceled()) {
                        String s =  "Failed to copy folder: " + sourceService.getFullPath() + (e.isNetworkConnectionError() ? ", due to a network issue." : "");
                        ErrorUtilities.showErrorDialog(s, e);
                    }
                } finally {
                    // The progress frame is marked complete in every case, including failure and
                    // cancellation.
                    dialog.setComplete();
                }
            }
        };
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    /**
     * Returns a color action to be added to the popup menu.
     *
     * @param changeColorServices the services that this action is to operate on.
     * @return a color action to be added to the popup menu.
     */
    public static GeneiousAction getColorAction(List<ColorableService> changeColorServices) {
        // Duplicates are removed while the original order is kept. The label depends on the size
        // of the list as passed in, so a list holding the same folder twice still gets the plural
        // label.
        Set<ColorableService> services = new LinkedHashSet<>(changeColorServices);
        String label = "Set Folder Color...";
        if(changeColorServices.size() > 1) {
            label = "Set Color for Selected Folders...";
        }
        return getColorAction(services, label);
    }

    /**
     * Returns actions to add to the right-click menu for a service tree node.
     *
     * @param serviceNode The tree node.
     * @param selectedServices The services that are currently selected in the tree.  May be empty if the popup was triggered via a keyboard shortcut
     * @return delete menu options
     */
    public static List<GeneiousAction> getDeleteAndRestoreActions(final GeneiousServiceNode serviceNode, List<WritableDatabaseService> selectedServices) {
        // Builds the popup's delete and restore items. A deletable node yields a delete item and,
        // if the node is in deleted items, a restore item. A non-deletable node that has a parent
        // yields one disabled delete item. A node without a parent yields an empty list.
        List<GeneiousAction> deleteActions = new ArrayList<>();
        if(isDeletable(serviceNode)) {
            // The set removes duplicate selections and keeps their order for deleteFolders.
            Set<WritableDatabaseService> services = new LinkedHashSet<>(selectedServices);
            String label;
            // An empty selection (for example a popup opened from the keyboard) deletes the node's
            // own service. The cast is safe because isDeletable already required a writable
            // service.
            if(selectedServices.isEmpty()) {
                services.add((WritableDatabaseService) serviceNode.getService());
                label = "Delete Folder";
            } else if(selectedServices.size() > 1) {
                label = "Delete " + selectedServices.size() + " Folders";
            } else {
                // With exactly one selected folder that is not the clicked node, the label names
                // it. For example, a right-click on A while only B is selected gives "Delete
                // Folder B".
                WritableDatabaseService selectedService = selectedServices.get(0);
                if(selectedService == serviceNode.getService()) {
                    label = "Delete Folder";
                } else {
                    label = "Delete Folder " + selectedService.getFolderName();
                }
            }
            deleteActions.add(getDeleteAction(services, label));
            if(serviceNode.isInDeletedItems()) {
                deleteActions.add(new GeneiousAction(DeletedItemsManager.restoreMenuLabel) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        DeletedItemsManager.restoreFolderAsync((WritableDatabaseService) serviceNode.getService());
                    }
                });
            }
        } else if(serviceNode.getParent() != null) {
            // Placeholder built with a null set; it is disabled so it never runs.
            GeneiousAction deleteAction = getDeleteAction(null, "Delete Folder");
            deleteAction.setEnabled(false);
            deleteActions.add(deleteAction);
        }
        return deleteActions;
    }

    private static GeneiousAction getDeleteAction(final Set<WritableDatabaseService> services, String label) {
        return new GeneiousAction(label) {
            public void actionPerformed(ActionEvent e) {
                // The set is copied into a new list only when the action fires, and permanent
                // deletion is never forced.
                deleteFolders(new ArrayList<>(services), false);
            }
        }.setInPopupMenu(true, WritableDatabaseServiceActions.DeleteFolderAction.getMenuPosition());
    }

    private static GeneiousAction getColorAction(final Set<ColorableService> services, String label) {
        GeneiousAction colorAction = new GeneiousAction(label){
            public void actionPerformed(ActionEvent e){
                changeFolderColor(new ArrayList<>(services));
            }
        }.setInPopupMenu(true, WritableDatabaseServiceActions.ChangeFolderColorAction.getMenuPosition());
        // Enabled state is computed once when the action is built, not when the menu item is
        // clicked.
        colorAction.setEnabled(WritableDatabaseServiceActions.ChangeFolderColorAction.canChangeColor(new ArrayList<>(services)));
        return colorAction;
    }

    /**
     * Renderer that builds an HTML label for each node and draws an optional unread dot near the
     * right edge of the tree's parent.
     */
    static class ServiceRenderer extends GDefaultTreeCellRenderer {
        private ServiceTree serviceTree;

        public ServiceRenderer(ServiceTree serviceTree) {
            super();
            this.serviceTree = serviceTree;
        }

        @Override
        public Dimension getPreferredSize() {
          // Width follows the tree's parent so every row spans the full visible width, leaving
          // room for the unread dot; the height comes from the superclass.
          return new Dimension(serviceTree.getParent() != null ? serviceTree.getParent().getWidth() : 0, super.getPreferredSize().height);
        }

        @Override
        public void paint(Graphics g) {
            // The dot sits 20 pixels in from the parent's right edge, in renderer coordinates. For
            // example, with a parent width of 300 and a renderer x of 40, the dot is at 240 and
            // the label is clipped to 230 pixels.
            if(!CommonPreferences.isUnreadIndicatorHidden() && folderHasUnreadDocs){
                GuiUtilities.setAntialiasing(g, true);
                g.setColor(LookAndFeelUtilities.isDarkTheme() ? Color.WHITE : Color.BLACK);
                int unreadDotX =  serviceTree.getParent().getWidth() - this.getX() - 20;
                g.fillOval(unreadDotX, 10, 5, 5);
                // The clip is saved and restored so the narrower clip applies only to the label
                // text.
                Shape originalClip = g.getClip();
                g.clipRect(0, 0, unreadDotX - 10, getHeight());
                super.paint(g);
                g.setClip(originalClip);
            }else{
                super.paint(g);
            }
        }

        /**
         * Set while configuring a row and read in paint. This works because the single renderer is
         * configured right before it paints each row.
         */
        private boolean folderHasUnreadDocs = false;

        protected void _getTreeCellRendererComponent
	        (JTree tree, Object value,
	         @SuppressWarnings("UnusedParameters")boolean sel,
	         boolean expanded,
	         @SuppressWarnings("UnusedParameters")boolean leaf, int row, @SuppressWarnings("UnusedParameters")boolean hasFocus) {

            // While the tree is not showing, a placeholder is used and the label building is
            // skipped.
            if (!tree.isShowing()) {
                setText("...");
                return;
            }

	        if(value instanceof DefaultMutableTreeNode) {
		        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)value;
                Object nodesUserObject = treeNode.getUserObject();
                if(nodesUserObject instanceof GeneiousServiceNode) {
                    GeneiousServiceNode serviceNode = (GeneiousServiceNode)nodesUserObject;
                    Color col = serviceNode.getColor2();
                    List<String> strings = new ArrayList<>();
                    // The shared buffer is cleared before use so text from the previous row cannot
                    // leak in.
                    renderedLabelText.clear();
                    String serviceLabel = serviceNode.getServiceTreeLabel(expanded, true);
                    // Stored for paint(); the false argument is passed through unchanged.
                    folderHasUnreadDocs = serviceNode.hasUnreadDocs(false);
                    // In a dark UI no override colour is passed, so the faint text is derived from
                    // the default text colour.
                    strings.add(processServiceLabel(serviceLabel, sel, GuiUtilities.isDarkThemedUI() ? null : col));
                    // Each wrap puts its prefix at the front and its suffix at the end, so later
                    // wraps enclose earlier ones. The result nests html/nobr outermost, then the
                    // level-1 span, then underline or font, then the label.
                    if (sel) {
                        // The primary selection is underlined only while other folders are
                        // selected too, so the user can see which folder multi-selection actions
                        // treat as primary.
                        if(((ServiceTree) tree).getSelectedServiceFollowingAlias() == serviceNode && !((ServiceTree) tree).getExtraSelectedWritableDatabaseServices().isEmpty()) {
                            wrapText("<u>", "</u>", strings);
                        }
                    } else if(!serviceNode.isActive()) {
						// Inactive services use the secondary text colour; a custom folder colour
						// is applied only to unselected, active nodes.
						wrapText("<font color=\"" + GuiUtilities.getColorAsHtml(UI.General.getTextSecondaryColor()) +"\">", "</font>", strings);
                    } else if (col != null) {
                        String colString;
                        // In a dark UI the folder colour is replaced by the normal text colour for
                        // the label; the icon below still uses the folder colour.
                        if (GuiUtilities.isDarkThemedUI()) {
                            colString = GuiUtilities.getColorAsHtml(UI.General.getTextColor());
                        }else {
                            colString = GuiUtilities.getColorAsHtml(col);
                        }
                        wrapText("<font color=\"" + colString +"\">", "</font>", strings);
                    }

                    // Level 1 holds the top-level services, because the tree root is hidden.
                    if(treeNode.getLevel() == 1) {
                        wrapText("<span style=\"font-size:" + (UI.Misc.getServiceTreeRootServiceLabelFont().getSize()) + "\">",  "</span>", strings);
                    }

                    // The space before the closing nobr becomes a non-breaking space when escaped
                    // below, which pads the label's right edge.
                    wrapText("<html><nobr>", " </nobr></html>", strings);

                    // Spaces outside tags become non-breaking, so labels do not wrap. For example,
                    // "My Data" is emitted as "My&nbsp;Data".
                    for(String str : strings) {
                        renderedLabelText.appendEscaped(str);
                    }
                    String text = renderedLabelText.toString();
                    renderedLabelText.clear();
                    setText(text);

					Icons icons = serviceNode.getIcons();
                    if (icons != null) {
                        // A null or black folder colour uses the plain 16-pixel icon; any other
                        // colour tints it.
                        if(col == null || col.equals(Color.black)) {
                            setIcon(icons.getIcon16());
                        } else {
                            setIcon(icons.getIcon(16, col));
                        }
                    }
                    // The foreground stays the default text colour because any custom colour is
                    // carried by the HTML font tags.
                    setForeground(UI.General.getTextColor());
                    setToolTipText(serviceNode.getDescription2());
                }
            } else{
                // Any other kind of tree value is treated as a programming error.
                throw new IllegalStateException("Tree value type not supported: " + value.getClass().getName());
            }
        }

		/**
		 * Static and shared by all renderer instances. The weak keys let cached entries go once a
		 * base colour is no longer referenced.
		 */
		private static final WeakHashMap<Color, Color> fainterColorCache = new WeakHashMap<>();
		/**
		 * Reused on every render to avoid allocating a new builder per row.
		 */
		private final HtmlTextBuffer renderedLabelText = new HtmlTextBuffer();

		private String processServiceLabel(String serviceLabel, boolean isSelected, Color overrideColor) {
			String processedLabel = serviceLabel;
            // The fainter pseudo-tags are turned into a font colour only when the row is not
            // selected; in selected rows they are left in place.
            if(!isSelected && processedLabel.contains("<fainter>")){
                processedLabel = processedLabel.replace("<fainter>", "<font color=\"" + GuiUtilities.getColorAsHtml(getLegibleFainterColor(UI.General.getTextColor(), overrideColor)) + "\">");
                processedLabel = processedLabel.replace("</fainter>", "</font>");
            }
			return processedLabel;
		}

		private void wrapText(String textToPrepend, String textToAppend, List<String> existingText) {
            // Prepends at index 0 and appends at the end of the list, so each call encloses
            // everything wrapped before it.
            existingText.add(0, textToPrepend);
            existingText.add(textToAppend);
        }

		private Color getLegibleFainterColor(Color defaultColor, Color overrideColor) {
			Color baseColor;
			if (overrideColor != null) {
				baseColor = overrideColor;
			} else {
				baseColor = Objects.requireNonNull(defaultColor);
			}
			// Results are cached by base colour, so the HSB conversion runs once for each distinct
			// colour.
			Color cached = fainterColorCache.get(baseColor);
			if(cached != null) {
				return cached;
			}
			float[] hsb = new float[3];
			Color.RGBtoHSB(baseColor.getRed(),baseColor.getGreen(), baseColor.getBlue(), hsb);
			// Saturation is cut to one fifth. Brightness of 0.7 or less is raised 60% of the way
			// towards 1, and anything above is lowered by 20%. For example, black becomes
			// brightness 0.6, mid-grey 153, and brightness 0.9 becomes 0.72.
			hsb[1] = hsb[1] / 5f;
			if(hsb[2] <= 0.7f){
				hsb[2] += (1f - hsb[2]) * 0.6f;
			}else{
				hsb[2] -= hsb[2] * 0.2f;
			}
			// Both branches already keep brightness within 0 to 1; these clamps just guarantee a
			// valid value for HSBtoRGB.
			if(hsb[2]>1f){
				hsb[2] = 1f;
			}
			if(hsb[2] < 0f){
				hsb[2] = 0f;
			}
			int rgb = Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]);
			Color toReturn = new Color(rgb);
			fainterColorCache.put(baseColor, toReturn);
			return toReturn;
		}

        protected GeneiousServiceNode getService(Object node) {
            return (GeneiousServiceNode)((DefaultMutableTreeNode) node).getUserObject();
        }
    }

    /**
     * Minimal builder for renderer labels that turns spaces into non-breaking entities outside
     * tags.
     */
    private static final class HtmlTextBuffer {
        private final StringBuilder buffer = new StringBuilder();

        /**
         * Append the specified text, replacing spaces outside of HTML tags with non-breaking spaces.
         */
        public void appendEscaped(String text) {
            // Tracks whether each character lies between '<' and '>', so spaces inside tags, such
            // as in "font color", are kept. For example, "a b<i c>" becomes "a&nbsp;b<i c>".
            boolean inTag = false;
            for(int i = 0, textLength = text.length(); i < textLength; i++) {
                char c = text.charAt(i);
                if(c == '<') {
                    inTag = true;
                } else if(c == '>') {
                    inTag = false;
                }
                if(c == ' ' && !inTag) {
                    buffer.append("&nbsp;");
                } else {
                    buffer.append(c);
                }
            }
        }

        /**
         * Clear the contents of the buffer.
         */
        public void clear() {
            // Deleting the contents keeps the builder's capacity for the next row.
            buffer.delete(0, buffer.length());
        }

        /**
         * Return the contents of the buffer as a string.
         * @return the contents of the buffer.
         */
        @Override
        public String toString() {
            return buffer.toString();
        }
    }

    /**
     * If allowDelayedRepaint > 0 then this method schedules a repaint of the whole tree, which may be delayed.
     * Otherwise, this method repaints immediately.
     */
    @Override
    public void repaint() {
        // The null check is needed because JTree's constructor can call this override before this
        // class's field initializers have run.
        if (allowDelayedRepaint != null && allowDelayedRepaint.get() > 0) {
            repaintNowOrSoon();
        } else {
            repaintNow();
        }
    }

    protected void paintComponent(Graphics g) {
        // If a full repaint was pending but only part of the tree is being painted, repaint again afterwards
        boolean paintingVisibleRegion = getVisibleRect().equals(g.getClipBounds());
        boolean repaintAgain = false;
        // A pending full repaint is cancelled here. If this paint covers only part of the visible
        // area, another repaint is requested after painting, so the rest of the tree is still
        // refreshed.
        if (fullRepaintPending.get()) {
            repaintAgain = !paintingVisibleRegion;
            fullRepaintPending.set(false);
            CallSoon.cancel(repaintNow);
        }

        long startTime = Logs.start();
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;

        // The hover band is drawn after the normal tree painting and spans the component's full
        // width, not only the row's bounds.
        if (hoveredRow >= 0) {
            Rectangle rowBounds = getRowBounds(hoveredRow);
            if (rowBounds != null) {
                if (GuiUtilities.isDarkThemedUI()) {
                    g2.setColor(LookAndFeelUtilities.getDarkHoverColor());
                }else {
                    g2.setColor(LookAndFeelUtilities.getLightHoverColor());
                }
                g2.fillRect(0, rowBounds.y, getWidth(), rowBounds.height);
            }
        }
        Logs.duration(startTime, 100, "Paint ServiceTree");
        // Goes through the overridden repaint(), so it may itself be throttled while delayed
        // repainting is allowed.
        if (repaintAgain) {
            repaint();
        }
    }

    /**
     * Time of the last immediate repaint; the throttled path schedules the next one at least a
     * second after it.
     */
    private long lastRepaintTime = 0L;
    /**
     * Set when a throttled full repaint is scheduled and cleared when it runs or when a paint
     * takes its place, so paintComponent can tell whether one is still outstanding.
     */
    private final AtomicBoolean fullRepaintPending = new AtomicBoolean(false);
    /**
     * Two-step scheduling: this call queues a runnable, and that runnable works out the delay and
     * queues the actual repaint.
     */
    public void repaintNowOrSoon() {
        // Always schedules a repaint of the whole tree, no sooner than a second after the last repaint
        fullRepaintPending.set(true);
        CallSoon.add(repaintNowOrSoon);
    }

    private final Runnable repaintNowOrSoon = new Runnable() {
        @Override
        public void run() {
            long now = SystemUtilities.milliTime();
            long nextRepaintTime = lastRepaintTime + 1000;
            // For example, after a repaint at 10 000 ms, a request at 10 300 waits 700 ms, while
            // one at 11 500 runs with no delay.
            long millisToRepaint = Math.max(0L, nextRepaintTime - now);
            CallSoon.add(repaintNow, millisToRepaint, true);
        }
    };

    private final Runnable repaintNow = new Runnable() {
        @Override
        public void run() {
            // The pending flag is cleared before painting so paintComponent does not treat this
            // paint as needing a follow-up.
            fullRepaintPending.set(false);
            repaintNow();
        }
    };

    private void repaintNow() {
        // Records the time for the one-second throttle and calls JComponent.repaint directly,
        // skipping the override.
        lastRepaintTime = SystemUtilities.milliTime();
        super.repaint();
    }

    /**
     * Number of outstanding setAllowDelayedRepaint(true) calls.
     */
    final private AtomicInteger allowDelayedRepaint = new AtomicInteger(0);
    public void setAllowDelayedRepaint(boolean allow){
        // Works as a counter, so nested callers can allow delayed repaints independently. For
        // example, true, true, false leaves 1 and delaying is still on. A false with no matching
        // true makes the count negative, which throws.
        int counter = allowDelayedRepaint.addAndGet(allow ? 1 : -1);
        if(counter < 0) throw new IllegalStateException("setAllowDelayedRepaint(true) and setAllowDelayedRepaint(false) calls should match. allowDelayedRepaintCounter" + counter);
    }

    /**
     * Stores the divider whose button is shown and hidden as the mouse enters and leaves the tree.
     */
    public void setZeroSizeDivider(CollapsableSplitPane.ZeroSizeDivider zeroSizeDivider) {
        this.zeroSizeDivider = zeroSizeDivider;
    }

    /**
     * Needed whenever a divider is set, because mouseEntered checks the pane's collapsed state
     * before showing the divider button.
     */
    public void setSplitPane(CollapsableSplitPane splitPane) {
        this.splitPane = splitPane;
    }
}
