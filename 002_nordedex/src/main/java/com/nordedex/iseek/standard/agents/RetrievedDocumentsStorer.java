/*
 * Receives documents from a database search on behalf of a QueryAgent and copies each new one into
 * the agent's writable destination. Duplicates are filtered against the agent's retrievedDocs set
 * of URNs, and each stored document triggers an agent change notification. Cancellation is checked
 * through low memory or the agent's cancelRequested flag. Registered cancel listeners are fired by
 * a 150 ms poll timer that starts when the first listener is added.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.core.services.SummaryDocumentUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.NamedTimer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Timer;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * The callback that is given to the database services
 */
class RetrievedDocumentsStorer extends RetrieveCallback {

    /**
     * Shared with the creator: database failures while storing are put here instead of being
     * thrown.
     */
    final AtomicReference error;
    /**
     * Set from outside when the search has finished as cancelled; the poll timer then stops
     * without firing listeners.
     */
    final AtomicBoolean cancelled;
    final QueryAgent agent;

    SystemUtilities.LowMemoryChecker memoryChecker = new SystemUtilities.LowMemoryChecker();

    RetrievedDocumentsStorer(final QueryAgent agent, final AtomicReference error, final AtomicBoolean cancelled) {
        this.agent = agent;
        this.error = error;
        this.cancelled = cancelled;
    }

    // This is the list of cancel listeners that can be notified if the user tries to cancel this search
    SimpleListenerManager cancelListeners = new SimpleListenerManager();

    /**
     * A Swing timer, so its actions run on the event thread; it only starts when a cancel listener
     * is registered.
     */
    Timer pollTimer = new NamedTimer("QueryAgentTimer", 150, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (cancelled.get()) {
                // The search has been cancelled so stop polling
                cancelListeners = new SimpleListenerManager();
                pollTimer.stop();
            } else if (isCanceled()) {
                // The listeners are copied so that any listener added after this point is not
                // fired. Firing happens on its own thread.
                final SimpleListenerManager finalListenerManager = new SimpleListenerManager(cancelListeners);
                // Fire the cancel listeners on a separate thread so the GUI thread is not blocked
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        finalListenerManager.fire();
                    }
                }, "cancel agent search").start();

                // Replacing the manager means each listener fires at most once; a later
                // registration restarts the timer with a fresh list.
                cancelListeners = new SimpleListenerManager();

                pollTimer.stop();
            }
        }
    });

    /**
     * Low memory or a requested cancel both count as cancelled. A requested cancel also marks the
     * agent as no longer searching and notifies its listeners on every call where the flag is set.
     */
    protected boolean _isCanceled() {

        if (memoryChecker.isLowOnMemory()) {
            QueryAgent.logger.info("Agent stopped retrieval because memory is low");
            return true;
        }
        if (agent.cancelRequested) {
            agent.searching = false;
            agent.notifyAgentChanged(false);
            return true;
        }
        return false;
    }

    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties){
        // The cache field's value, as text, is tried first as the URN; if it cannot be parsed, the
        // document's own URN is used.
        String s = document.getFieldValue("cache_plugin_document_urn")+"";
        URN urn;
        if(s == null) {
            urn = document.getURN();
        } else {
            try {
                urn = new URN(s);
            } catch (MalformedURNException e) {
                urn = document.getURN();
            }
        }
        if (urn == null) {
            throw new IllegalArgumentException("AnnotatedPluginDocument URN is null");
        }
        // A document whose URN is already in retrievedDocs is only logged. Otherwise it is stored,
        // its URN recorded, and the agent notified, in that order.
        if (agent.retrievedDocs.contains(urn)) {
            QueryAgent.logger.fine("service returning documents that agent already has");
        } else {
            SummaryDocumentUtilities.associateWithService(document, agent.databaseService);
            storeDocument(document);
            agent.retrievedDocs.add(urn);

            agent.notifyAgentChanged(false);
        }
    }

    public void setPropertyFields(List<DocumentField> searchResultProperties, DocumentField defaultSortingField) {
    }

    private void storeDocument(AnnotatedPluginDocument document) {
        SummaryDocumentUtilities.associateWithService(document, agent.databaseService);
        // With onlyStoreNew set, nothing is copied to the destination, but the callers still
        // record the URN and notify the agent.
        if (!agent.onlyStoreNew)  {
            document.setUnread(true);
            try{
                WritableDatabaseService service = agent.getDestination();
                // The destination is looked up before the running check, so a lookup failure is
                // captured in error even when the agent has stopped.
                if (agent.isRunning()) {
                    service.addDocumentCopy(document, ProgressListener.EMPTY);
                }
            }catch (DatabaseServiceException e) {
                error.set(e);
            }
        }
    }

    /**
     * Plain documents are checked by their own URN and wrapped as annotated documents before
     * storing.
     */
    protected void _add(final PluginDocument document0, final Map<String, Object> searchResultProperties) {
        if (!agent.retrievedDocs.contains(document0.getURN())) {
            // convert it to an AnnotatedPluginDocument
            final AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(document0);

            SummaryDocumentUtilities.associateWithService(document, agent.databaseService);

            storeDocument(document);

            if (document0.getURN() != null) {
                // the URN may be null
                agent.retrievedDocs.add(document0.getURN());
            }

            agent.notifyAgentChanged(false);
        }

    }

    public void issueWarning(String message, String title) {
        Dialogs.showMessageDialog(message, title, null, Dialogs.DialogIcon.INFORMATION);
    }

    /**
     * Adding a listener starts the poll timer if it is stopped. Removing one never stops the
     * timer.
     */
    public void addSearchCancelledListener(SimpleListener cancelledListener) {
        cancelListeners.add(cancelledListener);
        if(!pollTimer.isRunning()){
            pollTimer.start();
        }
    }

    public void removeSearchCancelledListener(SimpleListener cancelledListener) {
        cancelListeners.remove(cancelledListener);
    }

}
