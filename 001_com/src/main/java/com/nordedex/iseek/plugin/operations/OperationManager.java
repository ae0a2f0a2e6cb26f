/*
 * Keeps static registries of document operations and document actions, turns them into menu
 * actions, and runs operations with progress frames and usage events. Registration goes through
 * registerOperation: tree-building operations are wrapped, categorized operations join a category
 * operation, and server-capable operations get one variant per GeneiousServerService in
 * operationsById. Selection updates from the event dispatch thread replace selectedDocuments and
 * sequenceSelection under selectionLock, then re-evaluate the semi-disabled state of every action
 * and notify SelectionListeners. At shutdown, resumable operations are written to hidden
 * "resumableOperations" elements per database service and the rest are cancelled. When those
 * services come back, the saved operations are reloaded and rerun, each on its own thread.
 */
package com.nordedex.iseek.plugin.operations;

import ca.weblite.objc.Proxy;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.operations.OperationManagerCallback;
import com.nordedex.geneious.common.operations.OperationTracker;
import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.iseek.application.ISeekServices;
import com.nordedex.iseek.application.ISeekServiceManager;
import com.nordedex.iseek.application.ExtensionRegistry;
import com.nordedex.iseek.application.SelectionListener;
import com.nordedex.iseek.gui.DocumentEditManager;
import com.nordedex.iseek.gui.DocumentUtilities2;
import com.nordedex.iseek.plugin.LicensedOnlyException;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.ObjcActivities;
import com.google.common.collect.Lists;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.util.SimpleListener;

public class OperationManager {
    public static final String ALIGN_WHOLE_GENOMES_ACTION_NAME = "Align Whole Genomes...";
    /**
     * Maps unique id to operation in insertion order. It holds registered operations, the
     * unwrapped original alongside its tree-building wrapper, category operations, and
     * GeneiousServerDocumentOperation variants keyed by
     * GeneiousServerDocumentOperation.uniqueIdFor. Writes happen inside
     * synchronized(operationsById).
     */
    private static final Map<String, DocumentOperation> operationsById = new LinkedHashMap<String, DocumentOperation>();
    /**
     * Holds only operations that own a menu action: those registered with category None or with
     * refreshActions false, which includes category operations. When an operation is wrapped, the
     * wrapper and the original both map to the same action. Its keys feed getOperations and the
     * per-selection state updates.
     */
    private static final Map<DocumentOperation, NordedexAction> actionsByOperation = new LinkedHashMap<DocumentOperation, NordedexAction>();
    /**
     * Menu action created for each DocumentAction in addDocumentAction; its entries are
     * re-evaluated against every new document selection.
     */
    private static final Map<DocumentAction, NordedexAction> actionsByDocumentAction = new LinkedHashMap<DocumentAction, NordedexAction>();

    /**
     * Replaced as a whole list under selectionLock rather than edited in place, so holders of an
     * earlier reference keep a stable list.
     */
    static List<AnnotatedPluginDocument> selectedDocuments = Collections.emptyList();
    /**
     * Weak so that holding the last selection source does not keep that action alive;
     * getSelectionSourceAction can therefore return null.
     */
    private static WeakReference<GeneiousAction> selectionSourceAction = new WeakReference<GeneiousAction>(null);
    /**
     * Reset to an empty interval array whenever the selected documents change, so a stale sequence
     * selection is never paired with different documents.
     */
    private static SequenceSelection sequenceSelection = new SequenceSelection(new SequenceSelection.SelectionInterval[0]);
    /**
     * Guards selectedDocuments and sequenceSelection together so that readers such as
     * OperationAction.getDocumentsAndSelection see a matching pair.
     */
    static final Object selectionLock = new Object();
    /**
     * False until resumeOperations runs. Until then, newly added resumable services are queued in
     * pendingServices rather than resumed. It is only read or set inside
     * synchronized(pendingServices).
     */
    private static boolean resumeImmediately = false;
    /**
     * Placeholder shown in place of the genome alignment category while it has no sub-operations.
     * It is added at class initialization, removed when the first GenomeVsGenomeAlignment
     * operation joins its category, and added again when removeSubOperation reports the category
     * should go.
     */
    private static GeneiousAction noAlignmentPluginAction = new GeneiousAction(OperationCategoryManager.createGenomeAlignmentOptions()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            Dialogs.showMessageDialog("<html><b>There are no Genome Alignment Plugins installed</b><br><br>To install plugins go to Plugins in the Tools menu.</html>", "No Genome Alignment Plugins Installed");
        }
    };


    static {
        ExtensionRegistry.notifyActionAdded(noAlignmentPluginAction);
        // For each writable database service added, restricted mode and transient services are
        // ignored. Before resumeOperations has run, the service is only queued. After that, a
        // thread resumes its operations once the service is ready.
        ISeekServices.addWritableDatabaseServicesListener(new PluginUtilities.WritableDatabaseServicesListener() {
            public void serviceAdded(final WritableDatabaseService service) {
                if (Utils.isRestrictedMode()) return;
                if (!isServiceResumable(service)) {
                    return;
                }
                synchronized (pendingServices) {
                    if (resumeImmediately) {
                        new Thread("resuming operations from " + service.getName()) {
                            public void run() {
                                // Polls every 100 ms until the service is available or is shutting
                                // down, because saved operations can only be loaded from an
                                // available service.
                                while (service.getStatus(true) != GeneiousService.ServiceStatus.AVAILABLE
                                        && !service.hasShutdownOrStartedShuttingDown()) {
                                    ThreadUtilities.sleep(100);
                                }
                                // Checked again because the loop also exits when the service shuts
                                // down, and in that case nothing is resumed.
                                if (service.getStatus(true) == GeneiousService.ServiceStatus.AVAILABLE) {
                                    resumeOperationsFrom(service);
                                }
                            }
                        }.start();
                    } else {
                        pendingServices.add(service);
                    }
                }
            }
        });
        DocumentEditManager.listenForOperations();
        initServerOperations();
    }

    private static final List<WritableDatabaseService> pendingServices = new ArrayList<WritableDatabaseService>();
    private static final List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();
    /**
     * Incremented when the main frame regains focus from another visible JFrame, and when a
     * sequence selection arrives for documents other than the current ones. runOperationCallback
     * compares it before and after a run to decide whether it may change the selection.
     */
    private static AtomicInteger selectionChangeCount = new AtomicInteger(0);
    /**
     * Set to true by the initServerOperations thread only after server variants exist for the
     * known server services and the add/remove listener is registered; waitForServicesReady polls
     * it.
     */
    private static AtomicBoolean serverOperationsReady;

    static {
        WindowFocusListener focusListener = new WindowFocusListener() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                Window oppositeWindow = e.getOppositeWindow();
                // The opposite window is the one that lost focus. Returning from another visible
                // frame counts as a selection change, so an operation that finishes later will not
                // move the selection the user may now be looking at.
                if (oppositeWindow instanceof JFrame && oppositeWindow.isVisible()) {
                    selectionChangeCount.incrementAndGet();
                }
            }

            @Override
            public void windowLostFocus(WindowEvent e) {
            }
        };
        AbstractFrame mainFrame = GuiUtilities.getMainFrame();
        // The focus listener is only attached when a main frame exists at class initialization.
        if (mainFrame != null) {
            mainFrame.addWindowFocusListener(focusListener);
        }
        serverOperationsReady = new AtomicBoolean(false);
    }

    /**
     * Tree-building operations are registered behind a wrapper, so removing one also looks up the
     * id formed by prefixing "TreeDocumentOperationWrapper_". For example, id "X" gives
     * "TreeDocumentOperationWrapper_X". If that wrapper is registered, it is removed with the same
     * refreshActions flag.
     */
    public static void removeOperationWithTreeWrapper(DocumentOperation documentOperation, boolean refreshActions) {
        removeOperation(documentOperation, refreshActions);
        //We need to also remove a Tree Builder that wraps tree operations.
        if (documentOperation.getActionOptions().getCategory().equals(GeneiousActionOptions.Category.TreeBuilding)) {
            DocumentOperation wrapper = PluginUtilities.getDocumentOperation("TreeDocumentOperationWrapper_" + documentOperation.getUniqueId());
            if(wrapper != null) {
                removeOperation(wrapper, refreshActions);
            }
        }
    }

    /**
     * Removes only when the instance registered under the id is this exact object, compared by
     * reference. A duplicate that was rejected at registration therefore cannot evict the
     * original. Server variants are dropped next. Operations without a category, or removed with
     * refreshActions false, lose their own action. Otherwise the operation leaves its category.
     */
    private static void removeOperation(@Nonnull DocumentOperation documentOperation, boolean refreshActions) {
        if(documentOperation != operationsById.get(documentOperation.getUniqueId())) {
            Logs.info("Not removing operation " + documentOperation.getUniqueId());
            return;
        }
        synchronized(operationsById) {
            operationsById.remove(documentOperation.getUniqueId());
        }
        removeServerVariants(documentOperation);
        GeneiousActionOptions.Category category = documentOperation.getActionOptions().getCategory();
        // Category operations are removed with refreshActions false, so they take this branch and
        // their own menu action is withdrawn.
        if(category == GeneiousActionOptions.Category.None || !refreshActions) {
            GeneiousAction action;
            synchronized (actionsByOperation) {
                action = actionsByOperation.get(documentOperation);
                actionsByOperation.remove(documentOperation);
            }
            if(action != null) {
                ExtensionRegistry.notifyActionRemoved(action);
            }
        }
        else {
            OperationCategoryManager.CategoryOperation categoryOperation = OperationCategoryManager.getCategoryOperation(category);
            // A true result unregisters the category operation itself. For the genome alignment
            // category, the placeholder action is then shown again.
            if (categoryOperation.removeSubOperation(documentOperation)) {
                removeOperationWithTreeWrapper(categoryOperation, false);
                if (category == GeneiousActionOptions.Category.GenomeVsGenomeAlignment) {
                    ExtensionRegistry.notifyActionAdded(noAlignmentPluginAction);
                }
            }
        }
    }

    /**
     * Tree-building operations that are not category operations are replaced by a
     * TreeDocumentOperationWrapper. Both the wrapper's id and the original id must be unused, or
     * the call reports a duplicate and returns before any map is touched. Both ids are then stored
     * so either can be looked up. Categorized operations with refreshActions true join their
     * category. Everything else gets its own OperationAction whose initial state reflects the
     * current selection.
     */
    private static void registerOperation(DocumentOperation documentOperation, boolean refreshActions) {
        GeneiousActionOptions.Category category = documentOperation.getActionOptions().getCategory();
        DocumentOperation realOperation;
        if(category == GeneiousActionOptions.Category.TreeBuilding && !(documentOperation instanceof OperationCategoryManager.CategoryOperation)) {
            realOperation = new TreeDocumentOperationWrapper(documentOperation);
        }
        else {
            realOperation = documentOperation;
        }
        //the variable realOperation is now reassigned by the logic above.  Use it from here on.
        GeneiousActionOptions pluginActionOptions = realOperation.getActionOptions();

        String pluginId = realOperation.getUniqueId();
        // Both duplicate checks run before the first write, so a rejected operation leaves no
        // partial entries behind.
        if(isDuplicateOperationId(pluginId)) {
            return;
        }
        if(isDuplicateOperationId(documentOperation.getUniqueId())) {
            return;
        }
        if (TestGeneious.isRunningTest()) {
            if(pluginId != null && pluginId.startsWith("PluginManagerTest")) {
                Logs.info("Add operation " + pluginId);
            }
        }

        synchronized (operationsById) {
            // When no wrapping happened, documentOperation equals realOperation and only one entry
            // is written.
            operationsById.put(pluginId, realOperation);
            if(!documentOperation.equals(realOperation)) {
                operationsById.put(documentOperation.getUniqueId(), documentOperation);
            }
        }
        // Adds one GeneiousServerDocumentOperation per currently known server service when the
        // operation can run on a server.
        addServerVariants(realOperation);

        if (pluginActionOptions == null) {
            throw new NullPointerException("DocumentOperation.getActionOptions cannot return null for operation " +  realOperation.getUniqueId());
        }

        if (refreshActions && category != GeneiousActionOptions.Category.None) {
            // This plugin belongs to a category, add it to that category.
            if (OperationCategoryManager.addOperation(realOperation)) {
                if(category == GeneiousActionOptions.Category.GenomeVsGenomeAlignment) {
                    ExtensionRegistry.notifyActionRemoved(noAlignmentPluginAction);
                }
                registerOperation(OperationCategoryManager.getCategoryOperation(category), false);
            }
        }
        else {
            // Each invocation reads a fresh copy of the selected documents together with the
            // current sequence selection under selectionLock, so the operation gets a consistent
            // pair even if the selection changes on the event thread meanwhile.
            OperationAction action = new OperationAction(realOperation, null) {
                public Pair<List<AnnotatedPluginDocument>, SequenceSelection> getDocumentsAndSelection() {
                    synchronized (selectionLock) {
                        return new Pair<List<AnnotatedPluginDocument>, SequenceSelection>(new ArrayList<AnnotatedPluginDocument>(selectedDocuments), sequenceSelection);
                    }
                }

                // Hands the current selection source action to OperationAction through
                // getSaveAction.
                public GeneiousAction getSaveAction() {
                    return getSelectionSourceAction();
                }
            };
            synchronized(actionsByOperation) {
                actionsByOperation.put(realOperation, action);
                // The original operation maps to the wrapper's action as well, so lookups by
                // either object find the same menu entry.
                if(!documentOperation.equals(realOperation)) {
                    actionsByOperation.put(documentOperation, action);
                }
            }
            // Check to see if this operation is selectable
            synchronized (selectionLock) {
                // Sets the enabled or semi-disabled state right away against the current
                // selection, instead of waiting for the next selection change.
                updateActionState(selectedDocuments, realOperation, action);
            }
            ExtensionRegistry.notifyActionAdded(action);
        }
    }

    /**
     * Looks up the operation by id, then its own action. Sub-operations of a category have no
     * action of their own, so the category operation's action is used instead. Missing operations
     * or actions produce a message dialog rather than an exception. The action is invoked with a
     * null event.
     */
    public static void runOperationById(String id) {
        DocumentOperation documentOperation = operationsById.get(id);
        if(documentOperation == null) {
            Dialogs.showMessageDialog("Can't find operation: " + id);
            return;
        }
        NordedexAction action = actionsByOperation.get(documentOperation);
        GeneiousActionOptions.Category category = documentOperation.getActionOptions().getCategory();
        if(action == null && category != GeneiousActionOptions.Category.None) {
            OperationCategoryManager.CategoryOperation categoryOperation = OperationCategoryManager.getCategoryOperation(category);
            action = categoryOperation == null ? null : actionsByOperation.get(categoryOperation);
        }
        if(action == null) {
            Dialogs.showMessageDialog("Can't find action for operation: " + id);
            return;
        }
        action.actionPerformed(null);
    }

    /**
     * A duplicate is always logged as a warning, while the dialog is skipped under tests.
     * Returning true tells registerOperation to ignore the new operation.
     */
    private static boolean isDuplicateOperationId(String id) {
        if(operationsById.containsKey(id)) {
            String message = "There are multiple document operations with ID=" + id;
            Logs.warning(message);
            if(!TestGeneious.isRunningTest()) {
                Dialogs.showMessageDialog(message);
            }
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Sends a usage event made of the metric name followed by formatted XML carrying the operation
     * id and the callback's hash code. For example, metric "operationResumed=" is immediately
     * followed by the element text.
     */
    static void reportOperationEvent(String metricNameForXml, OperationManagerCallbackImplementation callback) {
        Element callbackXml = new Element("OperationManagerCallbackXml");
        callbackXml.setAttribute("operationUniqueId", callback.getOperation().getUniqueId());
        callbackXml.setAttribute("callbackHashCode", "" + callback.hashCode());
        UsageTrackingConstants.trackEvent(metricNameForXml + StringUtilities.formatElement(callbackXml));
    }

    /**
     * Builds the selection summary. A null list yields count "0". Fewer than 10 documents yield
     * one element per document. With 10 or more, documents are grouped by class name with a
     * per-class count and, when fullXml is set, the first 10 names. For example, 25 documents of
     * classes A (20) and B (5) give two documentClass elements counting "20" and "5", listing 10
     * names of A and all 5 of B.
     */
    private static Element buildSelectedDocumentsXml(List<AnnotatedPluginDocument> documents, boolean fullXml) {
        Element selectedDocumentsXml = new Element("selectedDocumentsXml");
        if (documents == null) {
            selectedDocumentsXml.setAttribute("count", "0");
        } else {
            // "%,d" adds grouping separators, so 1234 becomes "1,234" in locales that use commas.
            selectedDocumentsXml.setAttribute("count", String.format("%,d", documents.size()));
            if (documents.size() < 10) {
                for (AnnotatedPluginDocument doc : documents) {
                    addDocumentXml(doc, selectedDocumentsXml, fullXml);
                }
            } else {
                Map<String, List<String>> documentClassesToNames = new HashMap<String, List<String>>();
                for (AnnotatedPluginDocument doc : documents) {
                    String className = doc.getDocumentClass().getName();
                    List<String> names;
                    if (documentClassesToNames.containsKey(className)) {
                        names = documentClassesToNames.get(className);
                    } else {
                        names = new ArrayList<String>();
                    }
                    names.add(doc.getName());
                    documentClassesToNames.put(className, names);
                }

                for (Map.Entry<String, List<String>> classAndNames : documentClassesToNames.entrySet()) {
                    Element docElement = new Element("documentClass");
                    docElement.setAttribute("class", classAndNames.getKey());
                    List<String> names = classAndNames.getValue();
                    docElement.addContent(new Element("count").setText(String.format("%,d", names.size())));
                    if (fullXml) {
                        for (int i = 0; i < Math.min(10, names.size()); i++) {
                            docElement.addContent(new Element("name").setText(names.get(i)));
                        }
                    }
                    selectedDocumentsXml.addContent(docElement);
                }
            }
        }
        return selectedDocumentsXml;
    }
    /**
     * Appends one document element with its class. The document name is added only for fullXml, so
     * the usage event, which passes false, carries no names. Each tracked field with a non-null
     * value becomes a child element, with Integer values formatted using grouping separators and
     * others using toString.
     */
    private static void addDocumentXml(AnnotatedPluginDocument doc, Element selectedDocumentsXml, boolean fullXml) {
        Element docElement = new Element("document");
        docElement.setAttribute("class", doc.getDocumentClass().getName());
        if (fullXml) {
            docElement.addContent(new Element("documentName").setText(doc.getName()));
        }
        for (String metadataField : UsageTrackingConstants.TRACKED_DOCUMENT_FIELDS) {
            Object value = doc.getFieldValue(metadataField);
            if(value != null) {
                String text = value.toString();
                if(value instanceof Integer) {
                    text = String.format("%,d", (Integer)value);
                }
                docElement.addContent(new Element(metadataField).setText(text));
            }
        }
        selectedDocumentsXml.addContent(docElement);
    }


    /**
     * Builds the options shown for an operation run. If the operation offers no location options
     * and cannot run locally, it throws with a message chosen by whether it supports servers and
     * whether any server services exist. Otherwise it builds the DocumentOperationInput, uses
     * paramOptions when given or asks the operation for options through a tracked computation.
     * When location options exist, it wraps everything in RemoteServiceOperationOptions together
     * with the destination.
     */
    static Options prepareOptions(final DocumentOperation documentOperation,
                                          final AnnotatedPluginDocument[] documents,
                                          final SequenceSelection sequenceSelection,
                                          final WritableDatabaseService defaultDestination,
                                          final Options paramOptions) throws DocumentOperationException {
        final OperationLocationOptions locationOptions;
        OperationLocationOptions operationLocationOptions = documentOperation.getLocationOptions(documents);
        locationOptions = operationLocationOptions;
        // Null location options are only acceptable when the operation can run locally; in that
        // case the plain base options are returned.
        if (locationOptions == null && !documentOperation.canRunOnLocalGeneious()) {
            String message;
            if(documentOperation.canRunOnGeneiousServer()) {
                String noOptionsMessage = "<b>Geneious Server\u2122 is required to run " + documentOperation.getActionOptions().getName() + ".</b><br><br>";
                if(GeneiousServerService.getGeneiousServerServices().isEmpty()) {
                    message =  noOptionsMessage + "The Geneious Server plugin is not installed, contact your system administrator to install it.";
                }
                else {
                    message = noOptionsMessage + "However you are not logged into any Geneious Servers that support running it.  <br><br>If you have recently installed or updated the server then you may need to log in to Geneious Server from the Sources panel to the left.";
                }
            }
            else {
                message = "You have no computing service installed that are capable of running " + documentOperation.getActionOptions().getName();
            }
            throw new DocumentOperationException(message);
        }
        // documentOperationInput is not reassigned, so the anonymous computation below may capture
        // it.
        DocumentOperationInput documentOperationInput = new DocumentOperationInput(documents).setLocationOptions(locationOptions).setSequenceSelection(sequenceSelection).setResultsLocation(defaultDestination);

        final Options baseOptions;
        if(paramOptions != null) {
            baseOptions = paramOptions;
        }
        else {
            baseOptions = new OperationTracker.TrackedComputation<Options>() {
                protected Options compute() throws DocumentOperationException {
                    return documentOperation.getOptions(documentOperationInput);
                }
            }.execute();
        }
        // Keeping the location, the operation options and the destination together lets
        // resolveRemoteOperation and unwrapRemoteOptions later decide where the run happens.
        if(locationOptions != null) {
            return new RemoteServiceOperationOptions(locationOptions, baseOptions, defaultDestination);
        }
        else {
            return baseOptions;
        }
    }

    /**
     * When the options select a GeneiousServerService, the operation is swapped for its server
     * variant, looked up by GeneiousServerDocumentOperation.uniqueIdFor. It throws if the
     * operation is not server-capable or the variant is not registered yet. It blocks until server
     * operations have been initialized. In every other case, including null options, the operation
     * comes back unchanged.
     */
    static DocumentOperation resolveRemoteOperation(Options options, DocumentOperation operation) throws DocumentOperationException {
        if(options != null) {
            OperationLocationOptions locationOptions = getLocationOptions(options);
            if(locationOptions != null && locationOptions.getSelectedLocation() instanceof GeneiousServerService) {
                if(!operation.canRunOnGeneiousServer()) {
                    GeneiousPlugin plugin = PluginUtilities.getPluginForDocumentOperation(operation);
                    throw new DocumentOperationException("This version of the "+plugin.getName() +" does not support being" +
                            " run on Geneious Server.  Please use the version available for download from your Geneious Server.");
                }
                waitForServicesReady();
                DocumentOperation op = operationsById.get(GeneiousServerDocumentOperation.uniqueIdFor((GeneiousServerService)locationOptions.getSelectedLocation(), operation));
                if(op != null) {
                    operation = op;
                }
                else {
                    throw new DocumentOperationException("Operation not yet initialized for " + locationOptions.getSelectedLocation().getName() +", please try again shortly.");
                }
            }
        }
        return operation;
    }

    /**
     * Removes the RemoteServiceOperationOptions wrapper unless a server location is selected.
     * Local runs get the plain operation options, while server runs keep the wrapper with its
     * location and destination.
     */
    static Options unwrapRemoteOptions(Options options) {
        if(options instanceof RemoteServiceOperationOptions) {
            OperationLocationOptions locationOptions = ((RemoteServiceOperationOptions)options).getLocationOptions();
            if (locationOptions == null || !(locationOptions.getSelectedLocation() instanceof GeneiousServerService)) {
                options =  ((RemoteServiceOperationOptions) options).getOperationOptions();
            }
        }
        return options;
    }

    /**
     * Location options exist only on RemoteServiceOperationOptions. Null input and any other
     * options type both give null.
     */
    static OperationLocationOptions getLocationOptions(Options options) {
        if(options == null) {
            return null;
        }
        else if(options instanceof RemoteServiceOperationOptions) {
            return ((RemoteServiceOperationOptions)options).getLocationOptions();
        }
        else {
            return null;
        }
    }

    /**
     * Creates the progress frame used when running an operation.
     * @param options the options for determining which sub operation is being run
     * @param documentOperation the document operation to run (may be a category operation)
     * @return new progress frame
     */
    static ProgressFrame createProgressFrame(Options options, DocumentOperation documentOperation) {
        GeneiousActionOptions actionOptions;
        // For a category, the options pick the sub-operation, so the frame title names the
        // sub-operation actually chosen rather than the category.
        if (documentOperation instanceof OperationCategoryManager.CategoryOperation) {
            actionOptions = ((OperationCategoryManager.CategoryOperation) documentOperation).getOperationForOptions(options).getActionOptions();
        } else {
            actionOptions = documentOperation.getActionOptions();
        }

        ProgressFrame progressFrame = new ProgressFrame(actionOptions.getName(), "Performing " + actionOptions.getName());
        final AtomicReference<ProgressFrame> progressFrameRef = new AtomicReference<ProgressFrame>(progressFrame);
        // The Hide button only makes the window invisible. It does not cancel, so the run and its
        // progress continue.
        progressFrame.addFeedbackAction("Hide", new SimpleListener() {
            @Override
            public void objectChanged() {
                ProgressFrame progressFrame = progressFrameRef.get();
                if (progressFrame != null) {
                    progressFrame.getWindow().setVisible(false);
                }
            }
        });
        return progressFrame;
    }

    /**
     * Runs a prepared callback end to end. It creates a progress frame if needed, registers the
     * run with OperationTracker, performs the operation inside an ObjcActivities bracket, then
     * reports a finished or cancelled event and finishes the output records. It selects result
     * documents when the selection has not changed meanwhile. Cleanup always runs. A
     * DocumentOperationException is reported and shown unless the frame was cancelled, while other
     * exceptions and OutOfMemoryError are reported and rethrown.
     */
    static void runOperationCallback(final OperationManagerCallbackImplementation operationCallback) {
        ProgressFrame progressFrame = operationCallback.getProgressFrame();
        // The new frame is stored on the callback, so later getProgressFrame calls in this method
        // and in the catch blocks see the same frame.
        if (progressFrame == null) {
            progressFrame = createProgressFrame(operationCallback.getOptions(), operationCallback.getOperation());
            operationCallback.setProgressFrame(progressFrame);
        }

        final CompositeProgressListener progressListener = operationCallback.createSaveProgressListener();
        final DocumentOperation finalOperation = operationCallback.getOperation();
        final List<AnnotatedPluginDocument> documents = operationCallback.getSelectedDocuments();
        try {
            boolean selectionUnchanged = false;
            // Snapshot taken before the run and compared after it, to tell whether the user
            // changed the selection while the operation ran.
            int selectionChangeCountBeforeOperation = getSelectionChangeCount();
            boolean finished = false;
            try {
                OperationTracker.operationStarted(operationCallback);
                new OperationTracker.TrackedTask() {
                    protected void perform() throws DocumentOperationException {
                        Proxy proxy = null;
                        try {
                            // ObjcActivities.end is in finally, so the activity started here is
                            // ended even when performOperation throws.
                            proxy = ObjcActivities.begin();
                            long time = Logs.start();
                            finalOperation.performOperation(documents.toArray(new AnnotatedPluginDocument[documents.size()]), progressListener, operationCallback.getOptions(), operationCallback.getSequenceSelection(), operationCallback);
                            // Logs the time elapsed since Logs.start, passing a threshold of 1000.
                            Logs.duration(time, 1000, "to run " + finalOperation.getActionOptions().getName());
                        } finally {
                            ObjcActivities.end(proxy);
                        }
                    }
                }.execute();
                if (progressFrame.isCanceled()) {
                    reportOperationEvent("operationFinishedCanceled=", operationCallback);
                } else {
                    reportOperationEvent("operationFinishedNormally=", operationCallback);
                }
                // Set before finishOperationRecords, so the finally block does not finish the
                // records a second time as cancelled.
                finished = true;
                operationCallback.finishOperationRecords(operationCallback.getProgressFrame().isCanceled());
                int selectionChangeCountAfterOperation = getSelectionChangeCount();
                // Results are selected only if the count is unchanged, at least one result was
                // chosen, and the result URN list differs from the input URN list; the comparison
                // depends on order. For example, inputs [A, B] with result [C] select C, while a
                // result of [A, B] leaves the selection alone.
                selectionUnchanged = selectionChangeCountBeforeOperation == selectionChangeCountAfterOperation;
                if (selectionUnchanged) {
                    if (operationCallback.getSelectedResultDocuments().size() > 0) {
                        List<URN> currentDocumentURNs = Lists.transform(documents, document -> document.getURN());
                        List<URN> selectedDocumentURN = new ArrayList<URN>();
                        for (AnnotatedPluginDocument result : operationCallback.getSelectedResultDocuments()) {
                            selectedDocumentURN.add(result.getURN());
                        }
                        if (!selectedDocumentURN.equals(currentDocumentURNs)) {
                            DocumentUtilities.selectDocuments(selectedDocumentURN);
                        }
                    }
                }
                progressFrame.setComplete();
            } finally {
                // Reached with finished false only when the run threw, in which case the records
                // are finished as cancelled. The remaining cleanup runs on every path.
                if (!finished) {
                    operationCallback.finishOperationRecords(true);
                }
                operationCallback.removeEmptySubfolders();
                // The operation with unique id "sequenceSearch" is not reported to
                // OperationTracker.operationFinished here.
                if(!operationCallback.getOperation().getUniqueId().equals("sequenceSearch")) {
                    OperationTracker.operationFinished(operationCallback);
                }
                operationCallback.removeReferenceDocument();
            }
        } catch (DocumentOperationException e) {
            // A cancellation is reported as such, and any other DocumentOperationException is
            // reported as an exception event. No dialog appears if the user cancelled through the
            // frame.
            if (e.isCanceled()) {
                reportOperationEvent("operationFinishedCanceled=", operationCallback);
            } else {
                reportOperationEvent("operationFinishedWithDocumentOperationException=", operationCallback);
            }
            if (operationCallback.getProgressFrame() != null) {
                operationCallback.getProgressFrame().setComplete();
                if (!operationCallback.getProgressFrame().isCanceled()) {
                    // A LicensedOnlyException cause gets an information dialog using the exception
                    // message, while any other cause goes to ErrorUtilities.
                    if (e.getCause() instanceof LicensedOnlyException) {
                        Dialogs.showMessageDialog(e.getMessage(), "Exporter Not Available", operationCallback.getProgressFrame().getWindow(), Dialogs.DialogIcon.INFORMATION);
                    } else {
                        ErrorUtilities.handleException(e);
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            handleOperationFailure(operationCallback, operationCallback.getProgressFrame(), e);
        } catch (Exception e) {
            handleOperationFailure(operationCallback, operationCallback.getProgressFrame(), e);
        }
    }

    /**
     * Reports the failure event and completes the frame so it stops showing progress, then
     * rethrows the original throwable to the caller.
     */
    private static void handleOperationFailure(OperationManagerCallbackImplementation operationCallback, ProgressFrame progressFrame, Throwable e) {
        reportOperationEvent("operationFinishedWithRuntimeExceptionOrError=", operationCallback);
        if(progressFrame != null) {
            progressFrame.setComplete();
        }
        GeneralUtilities.rethrow(e);
    }

    public static void addOperation(final DocumentOperation documentOperation) {
        // Public registration always sets refreshActions, so categorized operations are placed in
        // their category.
        registerOperation(documentOperation, true);
    }

    /**
     * Both getters are checked before any state changes, so an invalid action is rejected without
     * being registered. The new menu action is then mapped and announced.
     */
    public static void addDocumentAction(DocumentAction documentAction) {
        if(documentAction.getActionOptions() == null) {
            throw new NullPointerException("DocumentAction.getActionOptions() cannot return null");
        }
        if(documentAction.getSelectionSignatures() == null) {
            throw new NullPointerException("DocumentAction.getSelectionSignatures() cannot return null");
        }
        NordedexAction action = new DocumentActionMenuAction(documentAction.getActionOptions(), documentAction);
        synchronized (actionsByDocumentAction) {
            actionsByDocumentAction.put(documentAction, action);
        }
        ExtensionRegistry.notifyActionAdded(action);
    }

    public static void removeDocumentAction(DocumentAction documentAction) {
        // Nothing is announced if the action was never added.
        GeneiousAction action = actionsByDocumentAction.get(documentAction);
        synchronized (actionsByDocumentAction) {
            actionsByDocumentAction.remove(documentAction);
        }
        if(action != null) {
            ExtensionRegistry.notifyActionRemoved(action);
        }
    }

    /**
     * Gets a list of all registered operations, including sub-operations of Document Operation Categories
     *
     * @param includeSubOperationsOfCategories
     *         If true this method will include all sub-operations of categories, otherwise it will return only Document Operations and
     *         Category Operations directly
     * @return All registered operations.
     */
    public static List<DocumentOperation> getOperations(boolean includeSubOperationsOfCategories) {
        List<DocumentOperation> result = new ArrayList<DocumentOperation>();
        for (DocumentOperation operation : copyOperations()) {
            if (includeSubOperationsOfCategories && operation instanceof OperationCategoryManager.CategoryOperation) {
                result.addAll(((OperationCategoryManager.CategoryOperation)operation).getSubOperations());
            }
            result.add(operation);
        }
        return result;
    }

    private static Set<DocumentOperation> copyOperations() {
        // The copy is made under the lock and returned, so callers iterate without holding it.
        synchronized (actionsByOperation) {
            return new LinkedHashSet<DocumentOperation>(actionsByOperation.keySet());
        }
    }

    public static void updateSelectedDocuments(final List<AnnotatedPluginDocument> docs, final GeneiousAction source) {
        // The assertion checks the event dispatch thread only when assertions are enabled.
        assert SwingUtilities.isEventDispatchThread();
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                applySelectedDocuments(docs, source);
            }
        });
    }

    /**
     * A null list becomes empty. Two XML summaries are built: a name-free one for the usage event
     * and a full one for the talkback info. The sequence selection is reset only when the
     * documents actually differ, while the source action is always replaced. Every operation
     * action and document action is then re-evaluated, and listeners are called from copies taken
     * under their locks so callbacks may add or remove entries.
     */
    private static void applySelectedDocuments(List<AnnotatedPluginDocument> docs, GeneiousAction source) {
        if (docs == null) {
            docs = Collections.emptyList();
        }
        UsageTrackingConstants.trackEvent("documentsSelectedXml=" + StringUtilities.formatElement(buildSelectedDocumentsXml(docs, false)));

        com.nordedex.geneious.common.talkback.geneious.TalkbackInfo.INSTANCE.setSelectedDocumentsXml(StringUtilities.formatElement(buildSelectedDocumentsXml(docs, true)));
        synchronized (selectionLock) {
            // With identical documents, selectedDocuments and the sequence selection are kept,
            // which lets refreshSelection re-run everything without losing a sequence selection.
            if (!DocumentUtilities2.sameDocuments(docs, selectedDocuments)) {
                selectedDocuments = docs;
                sequenceSelection = new SequenceSelection(new SequenceSelection.SelectionInterval[0]);
            }
        }
        selectionSourceAction = new WeakReference<GeneiousAction>(source);

        Set<Map.Entry<DocumentOperation, NordedexAction>> entrySet;
        synchronized (actionsByOperation) {
            entrySet = new LinkedHashSet<Map.Entry<DocumentOperation, NordedexAction>>(actionsByOperation.entrySet());
        }
        for (Map.Entry<DocumentOperation, NordedexAction> entry : entrySet) {
            updateActionState(docs, entry.getKey(), entry.getValue());
        }

        Set<Map.Entry<DocumentAction, NordedexAction>> documentActionEntrySet;
        synchronized (actionsByDocumentAction) {
            documentActionEntrySet = new LinkedHashSet<Map.Entry<DocumentAction, NordedexAction>>(actionsByDocumentAction.entrySet());
        }
        for (Map.Entry<DocumentAction, NordedexAction> entry : documentActionEntrySet) {
            boolean selectable = DocumentSelectionSignature.matches(entry.getKey().getSelectionSignatures(), docs);

            NordedexAction action = entry.getValue();
            // Document actions become semi-disabled, not hidden, and carry a message built from
            // the action name and help text.
            action.setSemiDisabledMessage(OperationTracker.createSemiDisabledMessage(action.getName(), entry.getKey().getHelp()));
            action.setSemiDisabled(!selectable);
        }

        List<SelectionListener> listeners;
        synchronized (selectionListeners) {
            listeners = new ArrayList<SelectionListener>(selectionListeners);
        }
        for (SelectionListener listener : listeners) {
            listener.selectionChanged();
        }
    }

    /**
     * Applies the selection signatures to the given documents. The alignment name is updated
     * first, so the semi-disabled message is built from the new name.
     */
    private static void updateActionState(List<AnnotatedPluginDocument> docs, DocumentOperation documentOperation, NordedexAction action) {
        boolean selectable = DocumentSelectionSignature.matches(documentOperation.getSelectionSignatures(), docs);
        updateAlignmentActionName(documentOperation, action, selectable, docs);
        action.setSemiDisabledMessage(OperationTracker.createSemiDisabledMessage(action.getName(), documentOperation.getHelp()));
        action.setSemiDisabled(!selectable);
    }

    /**
     * Acts only on the alignment category operation. A non-matching selection gives the generic
     * name "Pairwise/Multiple Align...". A single document whose nucleotide or protein sequence
     * count field is exactly 2, or two sequence documents, gives "Pairwise Align...". Anything
     * else gives "Multiple Align...". For example, three selected sequences give "Multiple
     * Align...".
     */
    private static void updateAlignmentActionName(DocumentOperation documentOperation, NordedexAction action, boolean selectable, List<AnnotatedPluginDocument> docs) {
        OperationCategoryManager.CategoryOperation alignmentCategory = OperationCategoryManager.getCategoryOperation(GeneiousActionOptions.Category.Alignment);
        if (alignmentCategory == null || !documentOperation.getUniqueId().equals(alignmentCategory.getUniqueId())) {
            return;
        }
        if (!selectable) {
            action.setName("Pairwise/Multiple Align...");
        } else {
            boolean pairwise = false;
            if (docs.size() == 1) {
                // Field values are cast to Integer, and a null, meaning the field is absent, does
                // not count as pairwise.
                Integer ns = (Integer)docs.get(0).getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
                Integer as = (Integer)docs.get(0).getFieldValue(DocumentField.PROTEIN_SEQUENCE_COUNT);
                pairwise = (ns != null && ns == 2) || (as != null && as == 2);
            } else if (docs.size() == 2) {
                pairwise = DocumentType.isSequence(docs.get(0)) && DocumentType.isSequence(docs.get(1));
            }
            action.setName((pairwise ? "Pairwise" : "Multiple") + " Align...");
        }
    }

    /**
     * Listeners are called in order of addition, after each selection update.
     */
    public static void addSelectionListener(SelectionListener selectionListener) {
        synchronized (selectionListeners) {
            selectionListeners.add(selectionListener);
        }
    }

    public static void removeSelectionListener(SelectionListener selectionListener) {
        synchronized (selectionListeners) {
            selectionListeners.remove(selectionListener);
        }
    }

    /**
     * Gets the number of times the selection has changed. The selection is considered to have also changed when new selection changes are received after the window or its dialogs have regained focus.
     * This is used to ensure Operations do not change the selection of when no longer expected.
     *
     * @return the number of times which the selection has changed so far.
     */
    public static int getSelectionChangeCount() {
        return selectionChangeCount.get();
    }

    /**
     * The assertion checks the event dispatch thread only when assertions are enabled. The update
     * is applied through invokeNowOrLater, like document selection updates.
     */
    public static void updateSequenceSelection(final List<AnnotatedPluginDocument> docs, final SequenceSelection sequenceSelection) {
        assert SwingUtilities.isEventDispatchThread();
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                applySequenceSelection(docs, sequenceSelection);
            }
        });
    }

    /**
     * A sequence selection is stored only when it belongs to the currently selected documents, and
     * an empty document list always gets an empty selection. A selection for other documents
     * clears it and counts as a selection change, so a running operation will not later move the
     * user's selection.
     */
    private static void applySequenceSelection(List<AnnotatedPluginDocument> docs, SequenceSelection sequenceSelection) {
        synchronized (selectionLock) {
            if (DocumentUtilities2.sameDocuments(docs, selectedDocuments)) {
                if (docs.isEmpty()) {
                    OperationManager.sequenceSelection = new SequenceSelection(new SequenceSelection.SelectionInterval[0]);
                } else {
                    OperationManager.sequenceSelection = sequenceSelection;
                }
            } else {
                // Set empty and increment selection count.
                OperationManager.sequenceSelection = new SequenceSelection(new SequenceSelection.SelectionInterval[0]);
                selectionChangeCount.incrementAndGet();
            }
        }
    }

    /**
     * Re-applies the current documents and source. Because the documents are the same, the
     * sequence selection survives while every action is re-evaluated and listeners are notified.
     */
    public static void refreshSelection() {
        updateSelectedDocuments(selectedDocuments, getSelectionSourceAction());
    }

    /**
     * A convenience method for performing an alignment.
     *
     * @param sequences        the sequences to align
     * @param progressListener the progress listener for the operation. May be null.
     * @return the alignment or null if the operation was cancelled.
     * @throws DocumentOperationException
     */
    public static SequenceAlignmentDocument performAlignment(final List<SequenceDocument> sequences, ProgressListener progressListener) throws DocumentOperationException {
        // Initialization is ensured before the alignment category is looked up.
        Utils.ensureInitialized();
        OperationCategoryManager.CategoryOperation alignmentCategory = OperationCategoryManager.getCategoryOperation(GeneiousActionOptions.Category.Alignment);
        final AnnotatedPluginDocument[] documents = new AnnotatedPluginDocument[sequences.size()];
        // Fewer than two sequences is rejected before any wrapping; for zero or one sequence the
        // allocated array is left unused.
        if (sequences.size() < 2) {
            throw new DocumentOperationException("An Alignment requires at least 2 sequences!");
        }
        // Every sequence must match the first one's amino acid type. For example, a nucleotide
        // sequence followed by a protein throws at index 1.
        final boolean isAminoAcid = sequences.get(0) instanceof AminoAcidSequenceDocument;
        for (int i = 0; i < sequences.size(); i++) {
            if ((sequences.get(i) instanceof AminoAcidSequenceDocument) != isAminoAcid) {
                throw new DocumentOperationException("Documents must all be of the same type!");
            }
            documents[i] = DocumentUtilities.createAnnotatedPluginDocument(sequences.get(i));
        }
        final AtomicReference<Options> optionsRef = new AtomicReference<Options>(null);
        final AtomicBoolean completed = new AtomicBoolean(false);
        // The runnable fills optionsRef and sets completed. It is run on the event thread, and
        // this call waits for it. If completed is still false afterwards, null is returned,
        // matching the documented result for cancellation.
        ThreadUtilities.invokeNowOrWait(new OptionsDialogRunner(optionsRef, alignmentCategory, documents, completed));
        if (!completed.get()) {
            return null;
        }
        // With no listener supplied, a new progress frame is created; a supplied listener only has
        // its message changed.
        if (progressListener == null) {
            progressListener = new ProgressFrame("Alignment", "Performing Alignment");
        } else {
            progressListener.setMessage("Performing Alignment");
        }
        final ProgressListener listener = progressListener;
        final List<AnnotatedPluginDocument> alignments = new OperationTracker.TrackedComputation<List<AnnotatedPluginDocument>>() {
            protected List<AnnotatedPluginDocument> compute() throws DocumentOperationException {
                Proxy proxy = null;
                try {
                    proxy = ObjcActivities.begin();
                    long time = Logs.start();
                    // Runs the category operation directly with the options chosen in the dialog.
                    // ObjcActivities brackets the call as in runOperationCallback.
                    List<AnnotatedPluginDocument> result = alignmentCategory.performOperation(documents, listener, optionsRef.get());
                    Logs.duration(time, 1000, "to run " + alignmentCategory.getActionOptions().getName());
                    return result;
                } finally {
                    ObjcActivities.end(proxy);
                }
            }
        }.execute();

        // A null result list is treated as cancellation, so null is returned rather than an
        // exception thrown.
        if(alignments == null) {
            return null;
        }
        // Exactly one result document is required. For example, two results give "found 2,
        // expected 1".
        if (alignments.size() != 1) {
            throw new DocumentOperationException("Incorrect Number of Documents Returned (found " + alignments.size() + ", expected 1)");
        }
        // Loading problems surface as DocumentOperationException, and a non-alignment document is
        // rejected before the cast.
        PluginDocument alignment = alignments.get(0).getDocumentOrThrow(DocumentOperationException.class);
        if (!DocumentType.isAlignment(alignment)) {
            throw new DocumentOperationException("Incorrect Document type returned.");
        }
        return (SequenceAlignmentDocument) alignment;
    }

    /**
     * Joins operation names, then task names, with ", ". For example, operation "Align" and task
     * "Import" give "Align, Import", and no operations and no tasks give an empty string.
     */
    private static String describeOperations(List<OperationManagerCallback> runningOperations, List<String> runningTasks) {
        StringBuilder sb = new StringBuilder();
        for (OperationManagerCallback runningOperation : runningOperations) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(runningOperation.getOperation().getActionOptions().getName());
        }

        for (String runningTask : runningTasks) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(runningTask);
        }
        return sb.toString();
    }

    /**
     * Reads the "resumableOperations" hidden element from the service's "resumableOperations"
     * hidden folder, if present. Each child is deserialized into a callback, and the element is
     * then removed so the same operations are not loaded again on the next start. A serialization
     * failure throws before the removal. If the element is absent, an empty list is returned.
     */
    private static List<OperationManagerCallbackImplementation> loadResumableOperations(WritableDatabaseService service) throws DatabaseServiceException, XMLSerializationException {
        WritableDatabaseService resumeOperationsService = service.getHiddenFolder("resumableOperations", true);
        List<String> names = Arrays.asList(resumeOperationsService.getHiddenElementNames());
        if(names.contains("resumableOperations")) {
            Element resumableOperationsElement = resumeOperationsService.getHiddenElement("resumableOperations", ProgressListener.EMPTY);
            List<OperationManagerCallbackImplementation> resumableOperations = new ArrayList<OperationManagerCallbackImplementation>();
            for(Element operationElement : (List<Element>)resumableOperationsElement.getChildren()) {
                resumableOperations.add((OperationManagerCallbackImplementation)XMLSerializer.classFromXML(operationElement, OperationManagerCallbackImplementation.class));
            }
            resumeOperationsService.removeHiddenElement("resumableOperations");
            return resumableOperations;
        }
        return Collections.emptyList();
    }

    /**
     * Does nothing in restricted mode. Otherwise it waits for service initialization and server
     * operations, then switches to immediate resumption and drains the queue in one locked step. A
     * service added concurrently is therefore either in the drained list or takes the immediate
     * path in the listener.
     */
    public static void resumeOperations() {
        if(Utils.isRestrictedMode()) {
            return;
        }
        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
        waitForServicesReady();

        List<WritableDatabaseService> services;
        synchronized(pendingServices) {
            resumeImmediately = true;
            services = new ArrayList<WritableDatabaseService>(pendingServices);
            pendingServices.clear();
        }
        for(WritableDatabaseService service : services) {
            resumeOperationsFrom(service);
        }
    }

    /**
     * Transient services are never used to save or resume operations.
     */
    private static boolean isServiceResumable(WritableDatabaseService service) {
        return !ListSearch.isTransient(service);
    }

    /**
     * Each loaded operation runs on its own thread at priority 3 with a descriptive name,
     * reporting an "operationResumed=" event before running. Load failures produce a dialog only
     * while the service is still running, so errors caused by shutdown are silent.
     */
    private static void resumeOperationsFrom(WritableDatabaseService service) {
        if(!isServiceResumable(service)) {
            return;
        }
        try {
            List<OperationManagerCallbackImplementation> operations = loadResumableOperations(service);
            for(final OperationManagerCallbackImplementation operation : operations) {
                Runnable operationRunnable = new Runnable() {
                    public void run() {
                        reportOperationEvent("operationResumed=", operation);
                        runOperationCallback(operation);
                    }
                };
                Thread t = new Thread(operationRunnable, ".perform an operation on selected documents: " + operation.getOperation().getActionOptions().getName());
                t.setPriority(3);
                t.start();
            }
        } catch (DatabaseServiceException e) {
            if(!service.hasShutdownOrStartedShuttingDown()) {
                e.printStackTrace();
                Dialogs.showMessageDialog("Geneious could not resume your operations in progress: " + e.getMessage(), "Could not resume operations", null, Dialogs.DialogIcon.INFORMATION);
            }
        } catch (XMLSerializationException e) {
            if(!service.hasShutdownOrStartedShuttingDown()) {
                e.printStackTrace();
                Dialogs.showMessageDialog("Geneious could not resume your operations in progress: " + e.getMessage(), "Could not resume operations", null, Dialogs.DialogIcon.INFORMATION);
            }
        }
    }

    /**
     * Skipped in restricted mode. Otherwise a daemon thread waits for service initialization, adds
     * variants for the server services already present, registers a listener that adds or removes
     * variants as server services come and go, and finally sets serverOperationsReady.
     */
    private static void initServerOperations() {
        if(Utils.isRestrictedMode()) {
            return;
        }
        Thread t = new Thread("initializing Geneious Server Document Operations") {
            public void run() {
                ServiceUtilities.waitForGeneiousServiceInitializationToComplete();

                for(GeneiousServerService remoteService : (List<GeneiousServerService>) (List) GeneiousServerService.getGeneiousServerServices()) {
                    addServerOperations(remoteService);
                }

                ISeekServiceManager.getServices().addGeneiousServiceListener(new GeneiousServiceListener() {
                    public void childServiceAdded(GeneiousService service) {
                        if(service instanceof GeneiousServerService) {
                            addServerOperations((GeneiousServerService) service);
                        }
                    }

                    @Override
                    public void childServiceRemoved(GeneiousService service) {
                        if(service instanceof GeneiousServerService) {
                            removeServerOperations((GeneiousServerService) service);
                        }
                    }
                });

                serverOperationsReady.set(true);
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /**
     * Blocks the calling thread, checking once per second, until serverOperationsReady is set.
     */
    private static void waitForServicesReady() {
        while(!serverOperationsReady.get()) {
            ThreadUtilities.sleep(1000);
        }
    }

    /**
     * Iterates over a snapshot of the values because new variants are put into the same map. Every
     * server-capable operation that is not already a variant gets one for this service, and an
     * existing entry under the same id is replaced.
     */
    private static void addServerOperations(GeneiousServerService remoteService) {
        synchronized (operationsById) {
            for(DocumentOperation nextOperation : new ArrayList<DocumentOperation>(operationsById.values())) {
                if(nextOperation.canRunOnGeneiousServer() && !(nextOperation instanceof GeneiousServerDocumentOperation)) {
                    DocumentOperation gserveroperation = new GeneiousServerDocumentOperation(remoteService, nextOperation);
                    operationsById.put(gserveroperation.getUniqueId(), gserveroperation);
                }
            }
        }
    }

    /**
     * Mirrors addServerOperations, removing this service's variant id for every server-capable
     * base operation.
     */
    private static void removeServerOperations(GeneiousServerService remoteService) {
        synchronized (operationsById) {
            for(DocumentOperation nextOperation : new ArrayList<DocumentOperation>(operationsById.values())) {
                if(nextOperation.canRunOnGeneiousServer() && !(nextOperation instanceof GeneiousServerDocumentOperation)) {
                    operationsById.remove(GeneiousServerDocumentOperation.uniqueIdFor(remoteService, nextOperation));
                }
            }
        }
    }

    /**
     * Adds variants of one newly registered operation for all server services known now; services
     * added later are covered by addServerOperations.
     */
    private static void addServerVariants(DocumentOperation op) {
        if(op.canRunOnGeneiousServer() && !(op instanceof GeneiousServerDocumentOperation)) {
            synchronized (operationsById) {
                for(GeneiousServerService remoteService : (List<GeneiousServerService>) (List) GeneiousServerService.getGeneiousServerServices()) {
                    DocumentOperation gserveroperation = new GeneiousServerDocumentOperation(remoteService, op);
                    operationsById.put(gserveroperation.getUniqueId(), gserveroperation);
                }
            }
        }
    }

    /**
     * Mirrors addServerVariants when an operation is unregistered, removing the variant id for
     * every known server service.
     */
    private static void removeServerVariants(DocumentOperation op) {
        if(op.canRunOnGeneiousServer() && !(op instanceof GeneiousServerDocumentOperation)) {
            synchronized (operationsById) {
                for(GeneiousServerService remoteService : (List<GeneiousServerService>) (List) GeneiousServerService.getGeneiousServerServices()) {
                    String id = GeneiousServerDocumentOperation.uniqueIdFor(remoteService, op);
                    operationsById.remove(id);
                }
            }
        }
    }

    /**
     * Returns true at once when no operations or tasks are running. Otherwise it lists them in a
     * yes/no dialog and returns false if the user declines.
     */
    public static boolean confirmShutdown() {
        List<OperationManagerCallback> runningOperations = OperationTracker.getRunningOperations(false, false);
        List<String> runningTasks = OperationTracker.getRunningTasks();

        if (!(runningOperations.size() <= 0 && runningTasks.size() <= 0)) {
            if (!Dialogs.showYesNoDialog("The following operations are still in progress. Shutting down now will cancel them. Do you wish to shutdown?" +
                    "\n\nOperations in progress: " + describeOperations(runningOperations, runningTasks), "Operations in progress", null, Dialogs.DialogIcon.INFORMATION)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Serializes resumable operations into one "resumableOperations" element per hidden folder.
     * Operations on transient services are cancelled instead. If saving fails, all resumable
     * operations join the cancel list and a dialog is shown. Every listed operation's frame is
     * then cancelled, and the method waits for running operations to end before logging any that
     * remain.
     */
    public static void saveAndCancelOperations() {
        List<OperationManagerCallback> resumeableOperations = OperationTracker.getRunningOperations(true, true);
        List<OperationManagerCallback> runningOperations = OperationTracker.getRunningOperations(false, false);
        List<String> runningTasks = OperationTracker.getRunningTasks();
        if (!resumeableOperations.isEmpty()) {
            try {
                Map<WritableDatabaseService, Element> documentServiceToElement = new HashMap<WritableDatabaseService, Element>();
                for (OperationManagerCallback operationManagerCallback : resumeableOperations) {
                    WritableDatabaseService service = ((OperationManagerCallbackImplementation) operationManagerCallback).getWritableDatabase();
                    if (ListSearch.isTransient(service)) {
                        runningOperations.add(operationManagerCallback);
                        continue;
                    }
                    WritableDatabaseService hiddenService = service.getHiddenFolder("resumableOperations", true);
                    // Operations sharing a hidden folder share one element. For example, two
                    // operations on one service and one on another give two elements, the first
                    // with two children.
                    Element operationsElement = documentServiceToElement.get(hiddenService);
                    if (operationsElement == null) {
                        operationsElement = new Element("resumableOperations");
                        documentServiceToElement.put(hiddenService, operationsElement);
                    }
                    operationsElement.addContent(XMLSerializer.classToXML("resumableOperation", operationManagerCallback));
                }
                for (Map.Entry<WritableDatabaseService, Element> serviceAndElement : documentServiceToElement.entrySet()) {
                    WritableDatabaseService service = serviceAndElement.getKey();
                    Element element = serviceAndElement.getValue();
                    service.addHiddenElement("resumableOperations", element, ProgressListener.EMPTY);
                }
            } catch (DatabaseServiceException e) {
                e.printStackTrace();

                runningOperations.addAll(resumeableOperations);
                String failureMessage = "Geneious could not save your resumable document operations.  They may not resume when you next start Genieous";
                Dialogs.showMessageDialog(failureMessage, "Could not save resumable operations", null, Dialogs.DialogIcon.INFORMATION);
            }
        }
        for (OperationManagerCallback callBack : runningOperations) {
            ProgressFrame progressFrame = callBack.getProgressFrame();
            if (progressFrame != null) {
                progressFrame.cancel();
            }
        }
        // The deadline is 5000 added to the current milliTime. Running operations are polled every
        // 100 until none remain or the deadline passes.
        long cancelAndExitSeconds = 5000;
        long when = SystemUtilities.milliTime() + cancelAndExitSeconds;
        while (when > SystemUtilities.milliTime() && OperationTracker.getRunningOperations(false, true).size() > 0) {
            Logs.info("waiting for operations to finish cancelling: " + OperationTracker.getRunningOperations(false, true).size());
            ThreadUtilities.sleep(100);
        }
        if (OperationTracker.getRunningOperations(false, true).size() > 0) {
            Logs.warning("some operations did not cancel on shutdown " + describeOperations(OperationTracker.getRunningOperations(false, true), runningTasks));
        }
    }

    /**
     * Null when no source was given or the action has been garbage collected.
     */
    public static GeneiousAction getSelectionSourceAction() {
        return selectionSourceAction.get();
    }

    /**
     * Also returns server variants and the unwrapped originals of wrapped operations, since both
     * are stored under their own ids.
     */
    public static DocumentOperation getOperation(String id) {
        return operationsById.get(id);
    }

    public static List<AnnotatedPluginDocument> getSelectedDocuments() {
        // The current list is read under selectionLock and wrapped in a NullIgnoringList.
        synchronized (selectionLock) {
            return new NullIgnoringList(selectedDocuments);
        }
    }
}
