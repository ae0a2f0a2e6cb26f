/*
 * Shows a hierarchy of GeneiousServiceNode objects as a Swing tree, keeps it in step with service
 * listener events, and stores selection and expansion state in user Preferences. The constructor
 * adds a bolding cell renderer, selection, expansion and popup listeners and a type-to-search key
 * hook, then builds the whole model through populateModel, which registers serviceListener on each
 * service node it visits. Child add, remove and rename events are queued into
 * servicesWithChildChanges on the event thread. applyChangedServicesNow applies them as one batch,
 * scheduled no sooner than about a second after the previous batch, by walking the tree through
 * collateServicesAdded. Selection and scrolling helpers find nodes by a recursive identity search
 * from the model root.
 */
package com.nordedex.iseek.gui;

import com.nordedex.core.services.ServiceTreeListener;
import com.nordedex.core.services.GeneiousServiceNode;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.MainMenuManager;
import com.nordedex.iseek.application.globalSearch.GlobalSearchManager;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ServiceTreePanel extends DynamicTreePanel {

    /**
     * Registered on every populated service node. It turns status changes into repaints and turns
     * child add, remove and rename events into queued tree updates.
     */
    final ServiceTreeListener serviceListener;
    /**
     * Attached to every child seen, including hidden ones, so that a change in that child's
     * children is replayed through serviceListener as a remove and then an add. That replay checks
     * showServiceInServiceTree again.
     */
    final ServiceTreeListener serviceVisibilityChangedListener;


    private final MainMenuManager menuHelper;
    /**
     * Holds the menu most recently built by doPopup; each popup replaces it.
     */
    private JPopupMenu popup;

    public ServiceTreePanel(GeneiousServiceNode service, MainMenuManager menuHelper) {
        super(new ServiceTree(), service);
        this.menuHelper = menuHelper;

        // The default renderer is kept, so the wrapper below only adjusts the label text it
        // produces.
        final TreeCellRenderer originalRenderer = tree.getCellRenderer();

        tree.setCellRenderer(new TreeCellRenderer() {
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                Component treeCellRendererComponent = originalRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
                GeneiousServiceNode serviceWrapper = getServiceWrapper((TreeNode) value);
                if (treeCellRendererComponent instanceof JLabel && serviceWrapper != null) {
                    JLabel label = (JLabel) treeCellRendererComponent;
                    // Bolding inserts <b> inside an existing html wrapper or wraps plain text,
                    // e.g. "Local" becomes "<html><b>Local</b></html>". A non-bold item whose text
                    // starts with a bold wrapper has that wrapper stripped.
                    if (boldItems.contains(serviceWrapper.getUniqueId())) {
                        if (label.getText().startsWith("<html>")) {
                            label.setText(label.getText().replace("<html>", "<html><b>").replace("</html>", "</b></html>"));
                        } else {
                            label.setText("<html><b>" + label.getText() + "</b></html>");
                        }
                    } else if (label.getText().startsWith("<html><b>")) {
                        label.setText(label.getText().replace("<html><b>", "<html>").replace("</b></html>", "</html>"));
                    }
                }
                return treeCellRendererComponent;
            }
        });

        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // The selection is saved first. The node at the event's path then loses its bold
                // marking, so a bolded service stays bold only until it is selected.
                ViewStateStore.saveSelection(tree, getPrefs());
                GeneiousServiceNode serviceWrapper = getServiceWrapper((TreeNode) e.getPath().getLastPathComponent());
                if (serviceWrapper != null) {
                    boldItems.remove(serviceWrapper.getUniqueId());
                }
            }
        });

        tree.addTreeExpansionListener(new TreeExpansionListener() {

            public void treeExpanded(TreeExpansionEvent event) {
                // Expanding and collapsing both rewrite the whole saved expansion state.
                saveExpansionPreferences();
            }

            public void treeCollapsed(TreeExpansionEvent event) {
                saveExpansionPreferences();
            }
        });

        MouseAdapter mouseListener = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Both press and release are checked, because platforms differ in which of the two
                // reports isPopupTrigger.
                handlePopupEvent(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                handlePopupEvent(e);
            }

            private void handlePopupEvent(MouseEvent event) {
                TreePath pathForLocation = tree.getPathForLocation(event.getX(), event.getY());
                if (pathForLocation != null && event.isPopupTrigger()) {
                    Object node = pathForLocation.getLastPathComponent();
                    if (node instanceof DefaultMutableTreeNode) {
                        boolean isSelectedPath = false;
                        TreePath[] selectionPaths = tree.getSelectionPaths();
                        if (selectionPaths != null) {
                            for (TreePath path : selectionPaths) {
                                if (pathForLocation.equals(path)) {
                                    isSelectedPath = true;
                                }
                            }
                        }
                        // Right-clicking a row that is already selected keeps a multi-selection,
                        // so Expand All and Collapse All then act on every selected path. Clicking
                        // any other row replaces the selection with that row.
                        if (!isSelectedPath) {
                            tree.setSelectionPath(pathForLocation);
                        }
                        doPopup((DefaultMutableTreeNode) node, event.getX(), event.getY());
                    }
                }
            }
        };
        getTree().addMouseListener(mouseListener);

        serviceListener = new ServiceTreeListener.Adapter() {
            @Override
            public void statusChanged(GeneiousServiceNode service, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
                // A status change does not alter the tree's structure, so only a repaint is
                // requested.
                ServiceTree serviceTree = getServiceTree();
                serviceTree.repaintNowOrSoon();
            }

            @Override
            public void childAdded(final GeneiousServiceNode parent, final GeneiousServiceNode child) {
                // The visibility listener is attached before the visibility check. A hidden child
                // can therefore still be added later, when its children change.
                child.addListener(serviceVisibilityChangedListener);
                if (!showServiceInServiceTree(child)) {
                    return;
                }
                // The add is deferred through CallSoon. The queuing methods it reaches assert that
                // they run on the event dispatch thread.
                CallSoon.add(() -> addChildService(parent, child));
            }

            @Override
            public void childRemoved(final GeneiousServiceNode parent, final GeneiousServiceNode child) {
                // Removal is queued whether or not the child is shown; collateServicesAdded only
                // removes nodes that actually exist under the parent.
                child.removeListener(serviceVisibilityChangedListener);
                CallSoon.add(() -> ServiceTreePanel.this.removeChildService(parent, child));
            }

            @Override
            public void nameChanged(final GeneiousServiceNode parent, final GeneiousServiceNode child) {
                // The listener is detached during the rename and reattached after a remove plus an
                // add of the same child has been queued. That rebuilds the child's node.
                child.removeListener(serviceVisibilityChangedListener);
                CallSoon.add(() -> {
                    renameChildService(parent, child);
                    child.addListener(serviceVisibilityChangedListener);
                });
            }
        };

        serviceVisibilityChangedListener = new ServiceTreeListener.Adapter() {
            @Override
            public void childrenChanged(GeneiousServiceNode service) {
                // When a child is in both pending sets, one batch removes it and then re-adds it,
                // so it is rebuilt. removeChildService drops any pending add for that child, so a
                // removal processed after the add leaves it out.
                serviceListener.childRemoved(service.getParent(), service);
                serviceListener.childAdded(service.getParent(), service);
            }
        };


        Logs.fine("populate entire model");
        // The initial build starts at the model root with the panel's root service. populateModel
        // recurses through every visible descendant.
        populateModel((DefaultMutableTreeNode) tree.getModel().getRoot(), service);

        final ServiceTree tree1 = (ServiceTree) getTree();
        // Decisions on whether the selection may change are delegated to the ServiceTree.
        addAllowSelectionToChangeListener(new AllowSelectionListener() {
            @Override
            public boolean allowSetSelectionPaths(TreePath[] tp) {
                return tree1.allowSelectionToChange(tp);
            }

            @Override
            public boolean allowAddSelections(TreePath[] tp) {
                return tree1.allowSelectionToAdd(tp);
            }
        });

        addGlobalSearchKeyboardHook();
    }

    private void addGlobalSearchKeyboardHook() {
        // The tree's existing key listeners are removed and kept. Typed keys that do not open
        // global search are forwarded to them, but only as keyTyped; they no longer receive
        // pressed or released events.
        final KeyListener[] existingListeners = tree.getKeyListeners();
        for (KeyListener listener : existingListeners) {
            tree.removeKeyListener(listener);
        }
        tree.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                char keyChar = e.getKeyChar();
                // The check needs a letter or digit with no modifier held. Typing "a" opens global
                // search with "a", while "A" typed with Shift held goes to the old listeners.
                if (Character.isLetterOrDigit(keyChar) && e.getModifiersEx() == 0) {
                    GlobalSearchManager.showSearch(String.valueOf(keyChar), "keyTypedInServiceTreePanel", true);
                    e.consume();
                } else {
                    for (KeyListener listener : existingListeners) {
                        listener.keyTyped(e);
                    }
                }
            }
        });
    }

    /**
     * Walks the subtree in preorder and collects every node whose service is a
     * WritableDatabaseService. The casts assume that every node, the root included, holds a
     * GeneiousServiceNode.
     */
    private List<DefaultMutableTreeNode> getSearchNodes(DefaultMutableTreeNode root) {
        List<DefaultMutableTreeNode> foundNodes = new ArrayList<>();

        Enumeration<TreeNode> enumeration = root.preorderEnumeration();
        while (enumeration.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration.nextElement();
            GeneiousService service = ((GeneiousServiceNode) node.getUserObject()).getService();
            if (service instanceof WritableDatabaseService) {
                foundNodes.add(node);
            }
        }

        return foundNodes;
    }

    private boolean isParentExpanded(DefaultMutableTreeNode node) {
        // The root, or a node whose parent is not mutable, counts as having an expanded parent, so
        // restoring it is never blocked by this check.
        if (node.getParent() == null || !(node.getParent() instanceof DefaultMutableTreeNode)) return true;

        return tree.isExpanded(new TreePath(((DefaultMutableTreeNode) node.getParent()).getPath()));
    }

    /**
     * Returns null for nodes without a service wrapper; the renderer and the selection listener
     * use that to skip them.
     */
    private GeneiousServiceNode getServiceWrapper(TreeNode treeNode) {
        if (treeNode instanceof DefaultMutableTreeNode) {
            if (((DefaultMutableTreeNode) treeNode).getUserObject() instanceof GeneiousServiceNode) {
                return (GeneiousServiceNode) ((DefaultMutableTreeNode) treeNode).getUserObject();
            }
        }
        return null;
    }

    private static Preferences getPrefs() {
        // A single per-package user preferences node, shared by every instance of this panel.
        return Preferences.userNodeForPackage(ServiceTreePanel.class);
    }

    /**
     * Pending removals and additions for one parent. The sets are insertion-ordered and are
     * processed in the order the events arrived.
     */
    private static class ServiceChildChanges {
        Set<GeneiousServiceNode> addedServices = new LinkedHashSet<GeneiousServiceNode>();
        Set<GeneiousServiceNode> removedServices = new LinkedHashSet<GeneiousServiceNode>();
    }

    /**
     * Keyed by parent service node; the whole map is cleared after each applied batch.
     */
    private Map<GeneiousServiceNode, ServiceChildChanges> servicesWithChildChanges = new LinkedHashMap<GeneiousServiceNode, ServiceChildChanges>();

    private void addChildService(GeneiousServiceNode parent, GeneiousServiceNode child) {
        // Skips the add when the child's parent service is no longer, by identity, the parent's
        // service.
        if (child.getService().getParentService() != parent.getService()) {
            return;
        }
        servicesWithChildChanges.computeIfAbsent(parent, p -> new ServiceChildChanges()).addedServices.add(child);
        applyChildServiceChangesSoon();
    }

    private void removeChildService(GeneiousServiceNode parent, GeneiousServiceNode child) {
        // A removal cancels any add for the same child still pending in this batch.
        ServiceChildChanges serviceChildChanges = servicesWithChildChanges.computeIfAbsent(parent, p -> new ServiceChildChanges());
        serviceChildChanges.addedServices.remove(child);
        serviceChildChanges.removedServices.add(child);
        applyChildServiceChangesSoon();
    }

    private void renameChildService(GeneiousServiceNode parent, GeneiousServiceNode child) {
        ServiceChildChanges serviceChildChanges = servicesWithChildChanges.computeIfAbsent(parent, p -> new ServiceChildChanges());
        // A rename queues both a removal and an add, so collateServicesAdded drops the old node
        // and adds a fresh one.
        serviceChildChanges.removedServices.add(child);
        serviceChildChanges.addedServices.add(child);
        applyChildServiceChangesSoon();
    }

    private void applyChildServiceChangesSoon() {
        Utils.assertEventDispatchThread();

        // Example: if the last batch finished at 10,000 ms and now is 10,300, the delay is max(50,
        // 11,000 − 10,300) = 700 ms. If now is 12,000, the delay is max(50, −1,000) = 50 ms.
        long now = SystemUtilities.milliTime();
        long nextAllowedTimeInMillis = lastNodeUpdate + 1000;
        CallSoon.add(applyChangedServicesNow, Math.max(50, nextAllowedTimeInMillis - now), true);
    }

    /**
     * Applies the queued batch with delayed repaint enabled. It reports every node on the path to
     * a changed parent through nodeChanged, records the time for the next throttle, and clears the
     * pending map.
     */
    private Runnable applyChangedServicesNow = new Runnable() {
        public void run() {
            DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();

            Set<DefaultMutableTreeNode> nodesChangedToBeNotified = new LinkedHashSet<DefaultMutableTreeNode>();

            ServiceTree serviceTree = getServiceTree();
            serviceTree.setAllowDelayedRepaint(true);
            collateServicesAdded(root, servicesWithChildChanges, nodesChangedToBeNotified);
            for (DefaultMutableTreeNode defaultMutableTreeNode : nodesChangedToBeNotified) {
                model.nodeChanged(defaultMutableTreeNode);
            }
            lastNodeUpdate = SystemUtilities.milliTime();
            servicesWithChildChanges.clear();
            ServiceTree serviceTree1 = getServiceTree();
            serviceTree1.repaint();
            serviceTree.setAllowDelayedRepaint(false);
        }
    };

    /**
     * Time the last batch was applied, in SystemUtilities.milliTime units;
     * applyChildServiceChangesSoon reads it.
     */
    private long lastNodeUpdate = 0;

    /**
     * Walks the subtree depth-first. At each node whose service has pending changes, it removes
     * the queued children and then adds and populates the new ones. It returns true if this node
     * or any descendant changed, and records each such node in the result set, so the ancestors of
     * a changed parent are also reported.
     */
    private boolean collateServicesAdded(DefaultMutableTreeNode node, Map<GeneiousServiceNode, ServiceChildChanges> servicesWithChildChanges, Set<DefaultMutableTreeNode> nodesChangedSetToStoreResultsIn) {
        boolean return_ = false;
        GeneiousServiceNode service = (GeneiousServiceNode) node.getUserObject();
        if (servicesWithChildChanges.containsKey(service)) {
            return_ = true;
            ServiceChildChanges serviceChildChanges = servicesWithChildChanges.get(service);
            Enumeration childrenEnum = node.children();
            List<DefaultMutableTreeNode> nodesToRemove = new ArrayList<DefaultMutableTreeNode>();
            while (childrenEnum.hasMoreElements()) {
                DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) childrenEnum.nextElement();
                GeneiousServiceNode childService = (GeneiousServiceNode) childNode.getUserObject();
                // Removed children also lose serviceListener, so they send no further events to
                // this panel.
                if (serviceChildChanges.removedServices.contains(childService)) {
                    childService.removeListener(serviceListener);
                    nodesToRemove.add(childNode);
                }
            }
            //remove them now - can't do it when iterating through them
            for (DefaultMutableTreeNode defaultMutableTreeNode : nodesToRemove) {
                removeNode(defaultMutableTreeNode);
            }
            for (GeneiousServiceNode serviceWrapper : serviceChildChanges.addedServices) {
                DefaultMutableTreeNode defaultMutableTreeNode = addObject(node, serviceWrapper);
                // addObject may return null; nothing is then populated beneath it.
                if (defaultMutableTreeNode != null) {
                    populateModel(defaultMutableTreeNode, serviceWrapper);
                }
            }
        }
        // Recursion runs after the additions, so newly added subtrees are also checked against the
        // pending map.
        Enumeration childrenEnum = node.children();
        while (childrenEnum.hasMoreElements()) {
            DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) childrenEnum.nextElement();
            if (collateServicesAdded(childNode, servicesWithChildChanges, nodesChangedSetToStoreResultsIn)) {
                return_ = true;
            }
        }

        if (return_) {
            nodesChangedSetToStoreResultsIn.add(node);
        }
        return return_;
    }


    /**
     * Expansion is allowed only under an expanded parent. For writable database services it is
     * further limited to nodes at most two levels below a parentless service node, and never
     * inside deleted items. Example: a database folder whose parent's parent has no parent may be
     * restored expanded, while one level deeper it stays collapsed. The non-short-circuit & always
     * evaluates isInDeletedItems.
     */
    public void restorePreferences(DefaultMutableTreeNode node, GeneiousServiceNode nodeUserObject) {
        Utils.assertEventDispatchThread();
        boolean expansion = isParentExpanded(node);
        if (expansion && nodeUserObject.getService() instanceof WritableDatabaseService) {
            expansion = (nodeUserObject.getParent() == null || nodeUserObject.getParent().getParent() == null || nodeUserObject.getParent().getParent().getParent() == null) & !nodeUserObject.isInDeletedItems();
        }

        ViewStateStore.restoreNode(tree, getPrefs(), node, true, false, expansion);
    }

    /**
     * Called by the expansion listener on every expand and collapse.
     */
    public synchronized void saveExpansionPreferences() {
        Utils.assertEventDispatchThread();
        ViewStateStore.saveExpansionState(tree, getPrefs());
    }

    public JTree getTree() {
        return tree;
    }

    private boolean showServiceInServiceTree(GeneiousServiceNode wrapper) {
        // The service itself decides whether it is shown; hidden services still carry
        // serviceVisibilityChangedListener.
        return wrapper.getService().showInServiceTree();
    }

    /**
     * Registers serviceListener on the node's service and gets its children from the same call,
     * then recurses into each visible child. Expansion is restored right after the first visible
     * child is added, because a node without children cannot be expanded. If no child is visible,
     * it is restored at the end.
     */
    private void populateModel(DefaultMutableTreeNode node, GeneiousServiceNode nodeUserObject) {
        ServiceTree serviceTree = getServiceTree();
        serviceTree.setAllowDelayedRepaint(true);
        Logs.fine("populate model for " + nodeUserObject.getName2());
        Utils.assertEventDispatchThread();


        List<GeneiousServiceNode> children = nodeUserObject.addListenerAndGetChildren(serviceListener);
        // Holds the list's monitor while iterating, which keeps out any other code that locks the
        // same list.
        synchronized (children) {
            boolean restoredPrefs = false;
            for (GeneiousServiceNode child : children) {
                child.addListener(serviceVisibilityChangedListener);

                if (!showServiceInServiceTree(child)) {
                    continue;
                }

                DefaultMutableTreeNode newNode = addObject(node, child);
                if (!restoredPrefs) {
                    restoredPrefs = true;

                    // restore expansion as soon as the first child is in the tree
                    restorePreferences(node, nodeUserObject);
                }
                if (newNode != null) {
                    populateModel(newNode, child);
                }
            }
            if (!restoredPrefs) {
                restorePreferences(node, nodeUserObject);
            }
        }

        // Once this subtree is complete, the parent node's saved state is applied again.
        if (node.getParent() instanceof DefaultMutableTreeNode) {
            DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) node.getParent();
            restorePreferences(parentNode, nodeUserObject.getParent());
        }
        ServiceTree serviceTree1 = getServiceTree();
        serviceTree1.setAllowDelayedRepaint(false);
    }

    /**
     * Writable database services that have children get Collapse All and Expand All added to the
     * helper's actions. No menu is shown when the action list is empty.
     */
    private void doPopup(DefaultMutableTreeNode node, int x, int y) {
        GeneiousServiceNode userObject = (GeneiousServiceNode) node.getUserObject();
        List<GeneiousAction> actions = menuHelper.getPopupActions(userObject);

        if (userObject.getService() instanceof WritableDatabaseService && !userObject.getChildren().isEmpty()) {
            addExpandAndCollapseActions(actions);
        }

        if (actions.isEmpty()) return;

        this.popup = GuiUtils.createPopupMenu(GeneiousAction.getActionsInPopupMenuOrder(actions), 5);
        popup.show(tree, x, y);
    }

    private void addExpandAndCollapseActions(List<GeneiousAction> actions) {
        // A divider is added only when other actions come before it. The divider and the two
        // actions get increasing order values, 0.97, 0.98 and 0.99.
        if (!actions.isEmpty()) {
            actions.add(
                    new GeneiousAction.Divider().setInPopupMenu(true, 0.97)
            );
        }
        actions.add(
                new GeneiousAction("Collapse All") {
                    public void actionPerformed(ActionEvent e) {
                        expandOrCollapseAll(false);
                    }
                }.setInPopupMenu(true, 0.98)
        );
        actions.add(
                new GeneiousAction("Expand All") {
                    public void actionPerformed(ActionEvent e) {
                        expandOrCollapseAll(true);
                    }
                }.setInPopupMenu(true, 0.99)
        );
    }

    public void expandOrCollapseAll(boolean expand) {
        // Acts on each currently selected path; the popup handler selects the clicked row before
        // showing the menu if it was not already selected.
        for (TreePath path : tree.getSelectionPaths()) {
            expandOrCollapseAll(path, expand);
        }
    }

    /**
     * Recurses to the deepest descendants first and then expands or collapses the given path. When
     * collapsing, each descendant is collapsed before its ancestors.
     */
    public void expandOrCollapseAll(TreePath parent, boolean expand) {
        TreeNode node = (TreeNode) parent.getLastPathComponent();
        if (node.getChildCount() >= 0) {
            for (Enumeration e = node.children(); e.hasMoreElements(); ) {
                TreeNode n = (TreeNode) e.nextElement();
                TreePath path = parent.pathByAddingChild(n);
                expandOrCollapseAll(path, expand);
            }
        }

        if (expand) tree.expandPath(parent);
        else tree.collapsePath(parent);
    }

    public GeneiousServiceNode getSelectedService() {
        return getSelectedService(true);
    }

    /**
     * With followAlias the tree reports the alias target; without it, the selected node's own
     * service.
     */
    public GeneiousServiceNode getSelectedService(boolean followAlias) {
        if (followAlias) {
            return ((ServiceTree) tree).getSelectedServiceFollowingAlias();
        } else {
            return ((ServiceTree) tree).getSelectedServiceWithoutFollowingAlias();
        }
    }

    public List<WritableDatabaseService> getExtraSelectedWritableDatabaseServices() {
        return ((ServiceTree) tree).getExtraSelectedWritableDatabaseServices();
    }

    public List<GeneiousService> getExtraSelectedGeneiousServices(boolean followAlias) {
        return ((ServiceTree) tree).getExtraSelectedGeneiousServices(followAlias);
    }

    public boolean selectService(GeneiousService service) {
        return selectService(service, true);
    }

    /**
     * The current primary selection counts as already selected if it matches the request by alias
     * target when maintainSelectionOfAliasService is set, and by identity otherwise. Example: an
     * alias whose followAlias() is S counts as selecting S. When it matches and nothing else is
     * selected, the view only scrolls. When there are extra selections, the primary service alone
     * is reselected. When it does not match, an extra selection that resolves to the same target
     * is preferred. Returns false if the node is not in the tree.
     */
    public boolean selectService(GeneiousService  service, boolean maintainSelectionOfAliasService) {
        GeneiousServiceNode selectedService = getSelectedService(false);
        List<GeneiousService> selectedServices = getExtraSelectedGeneiousServices(false);

        boolean alreadySelected = selectedService != null && (maintainSelectionOfAliasService ? selectedService.getService().followAlias() == service.followAlias() : selectedService.getService() == service);
        if (alreadySelected) {
            if(selectedServices.isEmpty()) {
                scrollToService(service, false);
                return true;
            } else {
                service = selectedService.getService();
            }
        }else {
            final GeneiousService requestedService = service;
            Optional<GeneiousService> extraSelectedService = selectedServices.stream().filter(selected -> selected.followAlias() == requestedService.followAlias()).findFirst();
            if(extraSelectedService.isPresent()) {
                service = extraSelectedService.get();
            }
        }

        return scrollToService(service, true);
    }

    /**
     * Finds the node by identity search from the root and returns false when it is absent. With
     * setSelection, the selection is replaced by that node's path.
     */
    private boolean scrollToService(GeneiousService service, boolean setSelection) {
        ServiceTree serviceTree = (ServiceTree) tree;
        DefaultMutableTreeNode node = getNode((DefaultMutableTreeNode) serviceTree.getModel().getRoot(), service);
        if (node == null) {
            return false;
        }

        TreePath pathToSelection = new TreePath(node.getPath());
        if (setSelection) {
            serviceTree.getSelectionModel().setSelectionPath(pathToSelection);
        }

        //this will scroll vertically but not horizontally to show the selection
        serviceTree.scrollPathToVisibleButDontScrollHorizontally(pathToSelection);
        return true;
    }

    /**
     * Selects all the supplied services where possible.
     * Services that do not exist in the tree will be ignored
     *
     * @param services The services to potentially select
     * @return True if the first of the services was selected
     */
    public boolean selectServices(List<GeneiousService> services) {
        if (services.isEmpty()) {
            return false;
        }
        ServiceTree serviceTree = (ServiceTree) tree;

        GeneiousService primaryService = services.get(0);
        // The primary service goes through selectService, which replaces the selection and may
        // pick an alias. The others are then added to the selection one by one.
        if (!selectService(primaryService)) {
            return false;
        }

        for (GeneiousService service : services) {
            if (service == primaryService) {
                continue;
            }
            DefaultMutableTreeNode node = getNode((DefaultMutableTreeNode) serviceTree.getModel().getRoot(), service);
            if (node == null) {
                continue;
            }

            TreePath pathToSelection = new TreePath(node.getPath());
            serviceTree.getSelectionModel().addSelectionPath(pathToSelection);
        }
        return true;
    }

    public void expandService(GeneiousService service) {
        // A background thread polls every 10 ms, for up to 5,000 ms, for the node to get children,
        // then expands it on the event thread. If no children arrive in time, the expansion is
        // still requested.
        new Thread("Expand service") {
            @Override
            public void run() {
                DefaultMutableTreeNode node = getNode((DefaultMutableTreeNode) tree.getModel().getRoot(), service);
                if (node == null) {
                    //nothing to do
                    return;
                }

                long startTime = System.currentTimeMillis();
                //wait for up to 5 seconds for nodes to be added
                while (node.getChildCount() == 0 && System.currentTimeMillis() - startTime < 5000) {
                    ThreadUtilities.sleep(10);
                }
                final TreePath path = new TreePath(node.getPath());
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        ServiceTreePanel.this.tree.expandPath(path);
                    }
                });
            }
        }.start();
    }

    /**
     * Returns null for non-mutable nodes and for other user objects; compareNodes uses the result
     * without a null check.
     */
    private GeneiousServiceNode getObject(TreeNode node) {

        if (!(node instanceof DefaultMutableTreeNode)) {
            return null;
        }

        DefaultMutableTreeNode mutable = (DefaultMutableTreeNode) node;


        Object userObject = mutable.getUserObject();

        if (userObject instanceof GeneiousServiceNode) {
            return (GeneiousServiceNode) userObject;
        }

        return null;
    }

    /**
     * Depth-first preorder search comparing services by identity; the first match wins. The casts
     * assume every node holds a GeneiousServiceNode.
     */
    final DefaultMutableTreeNode getNode(DefaultMutableTreeNode node, GeneiousService s) {

        GeneiousServiceNode service = (GeneiousServiceNode) node.getUserObject();
        if (service.getService() == s) {
            return node;
        }
        Enumeration en = node.children();
        while (en.hasMoreElements()) {
            DefaultMutableTreeNode match = getNode((DefaultMutableTreeNode) en.nextElement(), s);
            if (match != null) {
                return match;
            }
        }
        return null;
    }


    /**
     * Ordering is delegated to compareSortOrder on the two service nodes.
     */
    int compareNodes(TreeNode node1, TreeNode node2) {
        return getObject(node1).compareSortOrder(getObject(node2));
    }

    /**
     * Unique IDs of bolded services. boldifyService adds them, selecting a node removes its ID,
     * and the renderer reads the set.
     */
    private Set<String> boldItems = new LinkedHashSet<>();

    public void boldifyService(GeneiousService service) {
        if (service == null) {
            return;
        }
        boldItems.add(service.getUniqueID());
        // Repaints so the renderer applies the new bolding.
        tree.repaint();
    }

    private ServiceTree getServiceTree() {
        return (ServiceTree) tree;
    }

    /**
     * @return the popup menu most recently shown by this panel, or null if none has been shown
     */
    public JPopupMenu getPopup() {
        return popup;
    }
}
