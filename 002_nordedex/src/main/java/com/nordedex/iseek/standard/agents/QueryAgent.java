/*
 * Runs a saved query over and over against a source database service and stores the results in a
 * writable destination. It remembers the URNs it has already retrieved and passes them to each
 * retrieve call. Control flows from start or setNextTime into a one-shot java.util.Timer built by
 * scheduleTimer. The timer's task calls scheduleSearch, which hands the shared searchTask to
 * AgentScheduler; searchTask calls runSearch and, if that succeeds, arms the next timer. The
 * running, searching, searchable and cancelRequested flags are shared by these paths, the
 * listeners and stop, and every change is reported through notifyAgentChanged until shutdown is
 * set. toXML and fromXML persist the schedule, the retrieved URNs, the source id and the
 * destination id; fromXML then resolves the destination and connects the source.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.core.services.GeneiousServiceNode;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import org.jdom.Element;
import org.jdom.JDOMException;

public class QueryAgent implements Agent {

    static final Logger logger = Logger.getLogger(QueryAgent.class.getName());
    private Query query;
    DatabaseService databaseService;
    WritableDatabaseService destination;
    private String destinationID;
    /**
     * runSearch clears this flag in its finally block after every attempt, so a true value applies
     * to at most one search.
     */
    boolean onlyStoreNew; //if true then only store latest results, rather than all results retrieved each time...
    /**
     * URNs already fetched. Old saves fill it in the constructor and newer saves in fromXML; it is
     * passed as an array to each retrieve call and written back by toXML. Vector's add and toArray
     * methods are individually synchronized.
     */
    Vector<URN> retrievedDocs = new Vector<URN>();
    /**
     * cancel and stop set this flag, and runSearch clears it when it starts. runSearch checks it
     * before calling retrieve, and getStatus reports it while a search is running.
     */
    boolean cancelRequested = false;
    /**
     * True from just before retrieval until runSearch's finally block. stop polls it every 100 ms
     * to wait for a search to end.
     */
    boolean searching;
    /**
     * Once true, notifyAgentChanged stops reporting and scheduleSearch stops queuing. stop sets
     * it, and so does an interrupting notification. It also serves as the lock object in
     * notifyAgentChanged.
     */
    private final AtomicBoolean shutdown = new AtomicBoolean(false);
    /**
     * Written as the agentVersion attribute by toXML.
     */
    public static final double AGENT_VERSION = 1.6;

    // If anything changes in the fields below then Agent.toXml/ Agent.fromXml
    // needs to change & if needed the agent version changed too
    private String serviceId;
    private int frequency;
    private Date lastTime;
    private Date nextTime;
    /**
     * Lower bound, in seconds, checked by both constructors that take a frequency.
     */
    private static final long MIN_FREQUENCY = 60;
    /**
     * Enabled flag. start sets it, and disable and fallbackDestination clear it. It gates
     * searchTask, scheduleSearch, getNextTime and setNextTime.
     */
    private boolean running;
    /**
     * Follows the source node's searchable state from connectDatabase and the listener callbacks.
     * When false, runSearch returns early and getDescription appends statusMessage.
     */
    private boolean searchable = true;
    private String statusMessage = null;
    /**
     * Only the most recent timer and task are held; scheduleTimer cancels the previous pair before
     * replacing them.
     */
    private TimerTask timerTask;
    private Timer timer;
    private WritableDatabaseService pendingDestination;

    /**
     * only supply the frequency at which this query should be executed (in seconds)
     * minimum wait time is 60 seconds
     *
     * @param frequency     in seconds
     */
    public QueryAgent(Query query, DatabaseService sourceService, WritableDatabaseService destinationDB, int frequency, boolean onlyStoreNew) {
        this.frequency = frequency;
        // A frequency of 59 throws here, while exactly 60 is accepted.
        if (frequency < MIN_FREQUENCY) {
            throw new IllegalArgumentException("Minimum wait between successive queries is 60 seconds");
        }
        lastTime = null;
        this.query = query;
        this.destination = destinationDB;
        this.destinationID = destination.getUniqueID();
        // setServiceId looks up the node, stores its canonical id, connects the source database
        // and sends a change notification.
        this.setServiceId(sourceService.getUniqueID());
        if (query == null || destinationDB == null || sourceService.getUniqueID() == null) {
            throw new RuntimeException("Agent must be constructed with a valid database, destination and query");
        }
        this.onlyStoreNew = onlyStoreNew;
    }


    //used when loading agents from old save files
    public QueryAgent(Query q, String dbServiceId, WritableDatabaseService dest, int time, boolean onlyStoreNew, ArrayList<String> docsAlreadyRetrieved, Date lastTime, int docsNotStored, boolean isRunning, Date nextTime) {
        this.frequency = time;
        if (time < MIN_FREQUENCY) {
            throw new IllegalArgumentException("Minimum wait between successive queries is 60 seconds");
        }
        this.lastTime = null;
        query = q;
        destination = dest;
        destinationID = destination.getUniqueID();
        // The id is passed in directly, so an unknown service leaves databaseService null and the
        // constructor still succeeds.
        this.setServiceId(dbServiceId);
        this.onlyStoreNew = onlyStoreNew;
        retrievedDocs = new Vector<URN>();
        for (String url : docsAlreadyRetrieved) {
            try {
                retrievedDocs.add(new URN(url));
            }
            catch (MalformedURNException e) {
                logger.warning("Old agent has a malformed urn");
                e.printStackTrace();
            }
        }
        this.lastTime = lastTime;
        this.running = isRunning;
        this.nextTime = nextTime;
    }

    /**
     * Creates an empty agent, to be filled in by fromXML.
     */
    public QueryAgent() {
    }

    /**
     * Treats a destination with no parent service as removed. The agent is disabled, and the
     * destination falls back to the nearest existing ancestor of destinationID or to the local
     * database. Returns true only while the parent is present.
     */
    private boolean checkDestinationService() {
        if (getDestination().getParentService() != null) {
            return true;
        }
        else {
            disable();
            fallbackDestination(destinationID);
            return false;
        }
    }

    /**
     * Runs one retrieval of the query into the destination. It returns false, so searchTask does
     * not schedule another run, when there is no source, the source is not searchable, the
     * destination is detached, or the agent is stopped. It returns true otherwise, including after
     * a cancel, a missing destination or an exception that was reported.
     */
    protected boolean runSearch() {
        if (databaseService == null) {
            return false;
        }

        if (!searchable) {
            return false;
        }
        // finished is shared with the storer and is set only after the finally block has run.
        final AtomicBoolean finished = new AtomicBoolean(false);
        final AtomicBoolean result = new AtomicBoolean(true);
        // If the destination is removed from its parent during the search, checkDestinationService
        // disables the agent and picks a fallback.
        GeneiousServiceListener serviceListener = new GeneiousServiceListener() {
            @Override
            public void childServiceRemoved(GeneiousService childService) {
                if (childService == getDestination()) {
                    checkDestinationService();
                }
            }
        };
        // A missing destination returns true, so searchTask still schedules the next run.
        if (getDestination() == null) {
            Dialogs.showMessageDialog("Agent destinantion could not be loaded", "Agent Error",
                    null, Dialogs.DialogIcon.ERROR);
            return true;
        }
        WritableDatabaseService destination = getDestination();
        GeneiousService destinationParent = destination.getParentService();
        if (destinationParent == null) {
            checkDestinationService();
            return false;
        }
        try {
            final AtomicReference<DatabaseServiceException> databaseServiceException = new AtomicReference<DatabaseServiceException>();
            // Cleared before the listener is registered, so a cancel from an earlier run does not
            // abort this one.
            cancelRequested = false;
            // listen for removal of the destination while searching
            destinationParent.addGeneiousServiceListener(serviceListener);
            // Re-checks the parent after the listener is added, covering a removal between the
            // earlier check and registration. On failure, disable calls cancel, which sets
            // cancelRequested, so the next line returns.
            checkDestinationService();
            if (cancelRequested) {
                return true;
            }
            searching = true;
            // searching is set first so that stop's wait loop sees it. On this early return, the
            // finally block clears searching again.
            if (!isRunning() || shutdown.get()) {
                return false;
            }
            notifyAgentChanged(false);
            if (databaseService != null) {
                if (cancelRequested) {
                    searching = false;
                    notifyAgentChanged(false);
                    return true;
                }
                RetrievedDocumentsStorer storer = new RetrievedDocumentsStorer(this, databaseServiceException, finished);
                // Storage failures reach this method through databaseServiceException, not as
                // thrown exceptions, and are inspected after retrieve returns.
                databaseService.retrieve(query, storer, getRetrievedDocsArray());

            }
            logger.fine("agent.performAction complete, isSearching: false");
            //check whether storing agent docs into the destination failed
            if (databaseServiceException.get() != null && isRunning()) {
                Logs.info("agent save failed");
                databaseServiceException.get().printStackTrace();
                searching = false;
                // The dialog is skipped when the destination has been detached, because
                // checkDestinationService has then disabled the agent and shown its own message.
                // It is also skipped when the destination is shutting down.
                if (checkDestinationService() && !destination.hasShutdownOrStartedShuttingDown()) {
                    ErrorUtilities.showErrorDialog("Failed to save agent documents to Local Documents. " +
                            "Please check that your hard drive is not full or write protected.\n\n", databaseServiceException.get());
                }
            }
        } catch (DatabaseServiceException ex) {
            // When the user message contains this error code, the agent is disabled. The static
            // corruptAgentWarned flag limits the dialog to the first such agent in the whole
            // process.
            if(ex.getUserMessage().contains("GEN-14214")) {
                disable();
                if(!corruptAgentWarned.getAndSet(true)) {
                    Dialogs.showMessageDialog("<html><b>Corrupt search agent encountered</b><br><br>One of your " +
                            "agents was created in a broken state and will not function. The agent has been disabled. " +
                            "Please edit the agent or delete it and create a new one.<br><br>" + getDescription() + "</html>",
                            "Corrupt Agent", null, Dialogs.DialogIcon.ERROR);
                }
            }
            else if(ex.isNetworkConnectionError()) {
                Dialogs.showMessageDialog("Failed to retrieve agent documents from external database '" +
                        databaseService.getName() + "'.<br>" +
                        "This may be because you need to use a proxy server, you don't have an internet connection or " +
                        "the database server is temporarily unavailable. Proxy server settings are available in the " +
                        "preferences under \"General\".");
            } else if(lastTime != null && ex.getCause() instanceof JDOMException) {
                // Ignore this error once the agent has run before. It is thrown by the indexed query and is not
                // an indication of an actual (XML) problem
            }
            else {
                //don't show the error while running tests
                if(!TestGeneious.isRunningTest()) {
                    ErrorUtilities.showErrorDialog("Could not run agent.", ex);
                }
            }
        }
        finally {
            // Runs on every exit path, including the early returns. It clears searching so stop
            // can finish waiting and detaches the removal listener so it does not outlive this
            // search.
            onlyStoreNew = false;
            searching = false;
            destinationParent.removeGeneiousServiceListener(serviceListener);
            notifyAgentChanged(false);
        }
        finished.set(true);
        return result.get();
    }

    /**
     * Static, so it is shared by all agents; getAndSet lets exactly one caller see false.
     */
    private static AtomicBoolean corruptAgentWarned = new AtomicBoolean(false);

    private URN[] getRetrievedDocsArray() {
        return retrievedDocs.toArray(new URN[retrievedDocs.size()]);
    }

    @Override
    public void disable() {
        running = false;
        cancel();
    }

    /**
     * Unschedules the pending search. If a search is running, it requests cancellation and blocks,
     * polling every 100 ms, until runSearch clears searching; it therefore must not be called on
     * the thread executing runSearch. After an interrupted search it clears nextTime and sends a
     * final interrupting notification. shutdown is then set in every case, so no further
     * notifications or schedules happen, and any timer is cancelled.
     */
    public void stop() {
        AgentScheduler.getInstance().unschedule(searchTask);
        boolean wasSearching = false;
        if (searching) {
            wasSearching = true;
            cancelRequested = true;
        }
        while (searching) {
            ThreadUtilities.sleep(100);
        }
        if (wasSearching) {
            nextTime = null;
            notifyAgentChanged(true);
        }
        shutdown.set(true);
        cancelTimers();
    }

    @Override
    public void cancel() {
        AgentScheduler.getInstance().unschedule(searchTask);
        cancelRequested = true;
        notifyAgentChanged(false);
    }

    @Override
    public boolean isSearching() {
        return this.searching;
    }

    @Override
    public String getServiceId() {
        return serviceId;
    }

    @Override
    public String getDescription() {
        String serviceName;
        String queryString;
        if (query == null) {
            queryString = "";
        } else {
            queryString = query.toString();
        }
        if (databaseService == null) {
            serviceName = "[unavailable service]";
        }
        else if (!searchable) {
            serviceName = databaseService.getName();
            queryString += " (" + statusMessage + ")";
        }
        else {
            serviceName = databaseService.getName();
        }
        StringBuilder builder = new StringBuilder("<html>");
        if (!serviceName.equals("")) {
            builder.append("<i>").append(serviceName).append("</i>: ");
        }
        builder.append(queryString).append("</html>");
        return builder.toString();
    }

    public Query getQuery() {
        return query;
    }

    @Override
    public WritableDatabaseService getDestination() {
        return this.destination;
    }

    public String getDestinationPath() {
        return this.destination.getFullPath();
    }

    @Override
    public String getStatus() {
        if (!isSearchable()) {
            return "Service unavailable";
        }
        if (searching) {
            if (!this.running) {
                return "Disabling...";
            }
            if (cancelRequested) {
                return "Cancelling...";
            }
            return "Searching...";
        }
        if (this.running) {
            Date nextSearchTime = getNextTime();
            if (nextSearchTime != null && !nextSearchTime.before(new Date(System.currentTimeMillis() + 999))) {
                return "Next search in " + Utils.formatTimeUntil(nextSearchTime, 13, 1);
            }
            return AgentScheduler.getInstance().describeScheduling(searchTask);
        }
        return "Disabled";
    }

    /**
     * Returns the live Vector, not a copy; toXML copies it before iterating.
     */
    public List<URN> getRetrievedDocs() {
        return retrievedDocs;
    }

    @Override
    public void setDestination(WritableDatabaseService destination) {
        this.destination = destination;
        this.destinationID = destination.getUniqueID();
        notifyAgentChanged(false);
    }

    /**
     * The element names here must match the getChild calls in fromXML. Dates are saved as epoch
     * milliseconds, or as the literal text null when absent. nextTime goes through getNextTime, so
     * a stopped agent always saves null.
     */
    public Element toXML() {
        Element e = new Element("agent");
        // set agent related data
        // if anything changes remember to change the receiving method and also the version of
        // the agent
        e.setAttribute("geneiousVersion", "Geneious " + ProductName.getVersion());
        Element freq = new Element("frequency");
        freq.setText("" + getFrequency());
        e.addContent(freq);

        Element next = new Element("nextTime");
        Date nextDate = getNextTime();
        if (nextDate != null) {
            next.setText("" + nextDate.getTime());
        }
        else {
            next.setText("null");
        }
        e.addContent(next);

        Element last = new Element("lastTime");
        Date lastDate = getLastTime();
        if (lastDate != null) {
            last.setText("" + lastDate.getTime());
        }
        else {
            last.setText("null");
        }
        e.addContent(last);

        Element isRunning = new Element("isRunning");
        isRunning.setText(String.valueOf(isRunning()));
        e.addContent(isRunning);

        e.setAttribute("agentVersion", String.valueOf(AGENT_VERSION));
        e.addContent(XMLSerializer.classToXML("query", getQuery()));

        Element docsRetrieved = new Element("docsRetrieved");
        // The copy lets the loop iterate over a snapshot of the live Vector.
        ArrayList<URN> docs = new ArrayList<URN>(getRetrievedDocs());
        for (URN doc : docs) {
            docsRetrieved.addContent(doc.toXML("retrievedDoc"));
        }
        e.addContent(docsRetrieved);

        Element elementServiceID = new Element("serviceID");
        elementServiceID.setText(serviceId);
        e.addContent(elementServiceID);

        Element elementDestination = new Element("destination");
        elementDestination.setText(this.destinationID);
        e.addContent(elementDestination);

        return e;
    }

    // If anything changes in the method below then Agent.toXml needs to change &
    // if needed the agent version changed too

    public void fromXML(Element e) {
        // Reads the elements written by toXML and converts data from older saves. A missing
        // required element throws a NullPointerException, and a query that fails to deserialize
        // throws a RuntimeException. The destination is resolved and the source connected last.
        Element freq = e.getChild("frequency");
        this.frequency = Integer.parseInt(freq.getText());

        Element isRunning = e.getChild("isRunning");
        // Any text other than true, ignoring case, reads as false. running must be restored before
        // setNextTime is called below, because that method returns early for a stopped agent.
        running = Boolean.valueOf(isRunning.getText());

        Element last = e.getChild("lastTime");
        String lastText = last.getText();
        // For the text null, lastTime keeps its current value, which is null for an agent made
        // with the empty constructor.
        if (!lastText.equals("null")) {
            this.lastTime = new Date(Long.valueOf(lastText));
        }

        Element retrievedDocs = e.getChild("docsRetrieved");
        // Entries are appended to the URNs the agent already holds. A URN that fails to parse is
        // skipped, or throws an AssertionError when assertions are enabled.
        List<Element> docs = (List<Element>)retrievedDocs.getChildren();
        for (Object doc : docs) {
            if(doc instanceof Element) {
                try {
                    this.retrievedDocs.add(URN.fromXML((Element)doc));
                }
                catch (MalformedURNException ex) {
                    ex.printStackTrace();
                    assert false : "failed to load agent retrieved doc urn: " + ((Element)doc).getText() + "\nerror: " + ex.getMessage();
                }
            }
        }

        String dest = e.getChild("destination").getText();

        // Converts destination ids from older saves. A leading data/ is dropped, and a leading
        // projects root is replaced by the local database's id; for example, data/projects/x
        // becomes the local id followed by /x.
        String oldPrefix = "data/";
        if (dest.startsWith(oldPrefix)) {
            dest = dest.substring(oldPrefix.length());
        }
        final String oldRoot = "projects";
        if (dest.startsWith(oldRoot)) {
            dest = dest.substring(oldRoot.length());
            dest = ListSearch.getLocalDatabase().getUniqueID() + dest;
        }
        destinationID = dest;

        serviceId = e.getChild("serviceID").getText();
        assert serviceId != null : "Agent must have a uniqueServiceID";
        // After registry resolution, an id ending in gb has those two letters replaced by gbc, and
        // one ending in gp has them replaced by gpc.
        serviceId = ServiceRegistry.resolveId(serviceId);
        if(serviceId.endsWith("gb")) {
            //agents used a previous gbc service.
            serviceId = serviceId.substring(0, serviceId.length() - 2) + "gbc";
        }
        if(serviceId.endsWith("gp")) {
            //agents used a previous gpc service.
            serviceId = serviceId.substring(0, serviceId.length() - 2) + "gpc";
        }

        try {
            this.query = XMLSerializer.classFromXML(e.getChild("query"), Query.class);
        } catch (XMLSerializationException ex) {
            throw new RuntimeException("could not load agent" + ex);
        }
        // setNextTime queues a search immediately for a null or past time, and arms a timer for a
        // future one.
        String nextText = e.getChild("nextTime").getText();
        if (!nextText.equals("null")) {
            setNextTime(new Date(Long.valueOf(nextText)));
        }
        else {
            setNextTime((Date)null);
        }

        Element smartFolderFlagElement = e.getChild("isSmart");
        // Only the exact text true triggers the notice.
        if(smartFolderFlagElement != null && smartFolderFlagElement.getText().equals("true")) {
            showSmartFolderMessage();
        }

        resolveDestination();
        connectDatabase();
    }

    /**
     * Shows a pop up warning the user that smart folders are no longer available.  Should be called if the agent
     * being loaded is previously installed smart folder.
     */
    private void showSmartFolderMessage() {
        // A user preference records that the notice has been shown, so it appears at most once per
        // user and never during tests. invokeLater defers the dialog until after the current task.
        if(TestGeneious.isRunningTest()) {
            return;
        }
        final Preferences preferences = Preferences.userNodeForPackage(QueryAgent.class);
        final String KEY = "shownPluginNotInstalledMessage";
        if(!preferences.getBoolean(KEY, false)) {
            preferences.putBoolean(KEY, true);

            ThreadUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    Dialogs.showMessageDialog("<b>Smart folders are no longer available in Geneious</b><br><br>" +
                            "The agents you have previously set up with smart folders will continue to function " +
                            "normally but new documents will always be delivered to the 'accept' folder.",
                            "Smart Agents");
                }
            });
        }
    }

    /**
     * Returns null when the registry has no node for the id.
     */
    private static GeneiousService findService(String id) {
        GeneiousServiceNode serviceNode = ServiceRegistry.getServiceNode(id);
        if (serviceNode == null) {
            return null;
        }
        return serviceNode.getService();
    }

    /**
     * Walks destinationID one path segment at a time; for a/b/c it looks up a, then a/b, then
     * a/b/c. It stops at the first prefix that is missing or not writable, leaving destination
     * null for the fallback below. It also stops at an unavailable prefix and waits on a listener,
     * and it returns directly once the full id resolves.
     */
    final void resolveDestination() {
        String[] idArray = destinationID.split("/");
        GeneiousService geneiousService = null;
        boolean unableToGetService = false;
        serviceLoop:
        for (int i = 0; i < idArray.length; i++) {
            String[] ids = new String[i + 1];
            System.arraycopy(idArray, 0, ids, 0, i + 1);
            String id = StringUtilities.join("/", Arrays.asList(ids));
            geneiousService = findService(id);
            final long startTime = System.currentTimeMillis();
            // The 5-second limit does not apply to the one root id compared below, so for that id
            // the loop ends only when the service appears.
            while(!id.contains("/") && geneiousService == null) {     //only wait for root services
                if(startTime + 5000 < System.currentTimeMillis() && !id.equals("LocalDocuments")) {
                    Logs.warning("Giving up waiting for agent root " + id);
                    break;
                }
                Logs.fine("waiting for agent root " + id);
                geneiousService = PluginUtilities.getGeneiousService(id);
                ThreadUtilities.sleep(100);
            }
            if (geneiousService == null) {
                destination = null;
                break serviceLoop;
            }
            else if (!(geneiousService instanceof WritableDatabaseService)) {
                destination = null;
                break serviceLoop;
            }
            else if (geneiousService.getStatus(false) == GeneiousService.ServiceStatus.UNAVAILABLE) {
                //we have at this point traversed to an unavailable service.  this possibly isn't the destination, but we will assume it is for the moment and later check if the destination ID is the same
                unableToGetService = true;
                destination = (WritableDatabaseService)geneiousService;
                break;
            }
            else if (id.equals(destinationID)) {
                //the whole destination ID resolved, use the database service directly
                destination = (WritableDatabaseService)geneiousService;
                return;
            }
        }
        if(unableToGetService) {
            //wait for the unavailable service to become available
            final AtomicBoolean done = new AtomicBoolean(false);
            // The unavailable prefix stays as destination for now. getAndSet on done lets this
            // path act only if done was still false.
            final DestinationAvailableListener listener = new DestinationAvailableListener(this, done);
            destination.addGeneiousServiceListener(listener);
            //check whether the service became available before the listener was added
            if(destination.getStatus(false) != GeneiousService.ServiceStatus.UNAVAILABLE && !done.getAndSet(true)) {
                destination.removeGeneiousServiceListener(listener);
                // Re-walks the whole path now that the service is available.
                resolveDestination();
            }
        }
        if (destination == null) {
            fallbackDestination(destinationID);
        }
    }

    /**
     * Strips trailing path segments until a writable service is found; for a/b/c it tries a/b/c,
     * then a/b, then a. When no slash remains past index 0, it uses the local database. The agent
     * is then disabled and the user is told the new path.
     */
    private void fallbackDestination(String id) {
        while (true) {
            GeneiousService geneiousService = PluginUtilities.getGeneiousService(id);
            if (geneiousService instanceof WritableDatabaseService) {
                destination = (WritableDatabaseService)geneiousService;
                break;
            }
            int lastSlash = id.lastIndexOf('/');
            if (lastSlash > 0) {
                id = id.substring(0, lastSlash);
            }
            else {
                destination = ListSearch.getLocalDatabase();
                break;
            }
        }
        // destinationID follows the fallback, so the next save records the new location.
        destinationID = destination.getUniqueID();
        String message = "An agent's destination folder no longer exists. " +
                "Setting destination to " + destination.getFullPath() +
                " and disabling agent.\n Edit this in the agents control panel if required.";
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Agent Destination Not Found", null, Dialogs.DialogIcon.INFORMATION);
        // Non-modal, so showing the message does not block the caller.
        options.setModal(false);
        running = false;
        notifyAgentChanged(false);
        Dialogs.showDialog(options, message);
    }

    /**
     * Sets nextTime to baseTime plus frequency if that is still in the future, otherwise to now
     * plus frequency, then replaces any existing timer with a fresh single-use Timer. With a
     * frequency of 300 s: a baseTime 100 s ago gives 200 s from now, a baseTime 400 s ago gives
     * 300 s from now, and a null baseTime gives 300 s from now.
     */
    private void scheduleTimer(Date baseTime) {
        Calendar now = new GregorianCalendar();
        Calendar time = new GregorianCalendar();
        if (baseTime != null) {
            time.setTime(baseTime);
            time.add(Calendar.SECOND, frequency);
            if (time.getTime().after(now.getTime())) {
                now.setTime(baseTime);
            }
        }
        now.add(Calendar.SECOND, frequency);
        nextTime = now.getTime();
        cancelTimers();
        String timerName = "Timer: Run agent - ";
        timerName += this.getServiceId() + '|' + this.getQuery();
        timerName += " timer created at " + new GregorianCalendar().getTime();
        timerName += " and scheduled for " + nextTime;
        final Timer newTimer = new Timer(timerName);
        timer = newTimer;
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // The task cancels its own Timer so the timer's thread ends after this single run;
                // scheduleSearch then hands the search to the scheduler.
                newTimer.cancel();
                scheduleSearch(false);
            }
        };
        newTimer.schedule(timerTask, nextTime);
    }

    private void cancelTimers() {
        if (timerTask != null) {
            timerTask.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    public Date getLastTime() {
        return lastTime;
    }

    /**
     * Hides nextTime while the agent is stopped, so getStatus and toXML see null for a disabled
     * agent.
     */
    public Date getNextTime() {
        if (!running) {
            return null;
        }
        return nextTime;
    }

    @Override
    public void start() {
        running = true;
        if (nextTime == null) {
            scheduleTimer(new Date());
        }
        else if (nextTime.before(new Date())) {
            scheduleSearch(false);
        }
        notifyAgentChanged(false);
    }


    /**
     * The single Runnable given to AgentScheduler, so schedule and unschedule always refer to the
     * same object. busy makes a call that arrives during a run return immediately. nextTime is
     * cleared and lastTime stamped before the search, and the next timer is based on lastTime only
     * if the agent is still running and runSearch returned true.
     */
    private final Runnable searchTask = new Runnable() {
        private boolean busy = false;
        @Override
        public void run() {
            if (!running || busy) {
                return;
            }
            busy = true;
            nextTime = null;
            lastTime = new GregorianCalendar().getTime();
            boolean success = runSearch();
            if (running && success) {
                scheduleTimer(lastTime);
            }
            notifyAgentChanged(false);
            busy = false;
        }
    };

    @Override
    public void scheduleSearch(boolean interrupt) {
        if (running && !shutdown.get()) {
            AgentScheduler.getInstance().schedule(searchTask, interrupt);
        }
    }

    @Override
    public int getFrequency() {
        return frequency;
    }

    @Override
    public void setFrequency(int frequency) {
        this.frequency = frequency;
        if (running) {
            scheduleTimer(lastTime);
        }
        notifyAgentChanged(false);
    }

    /**
     * Schedule the agent to run again at the given time
     *
     * @param next Next date to run the agent
     */
    public void setNextTime(Date next) {
        // A null or past time queues an immediate search. A future time has frequency subtracted
        // to form a base, so scheduleTimer lands exactly on it; for example, next 300 s ahead with
        // a frequency of 300 s gives a base of now. Nothing is scheduled when AgentManager.enabled
        // is false, though a null next still clears nextTime first.
        if (!running) {
            return;
        }
        Date now = new Date();
        boolean immediately = false;
        if (next == null) {
            nextTime = null;
            immediately = true;
        } else if (next.before(now)) {
            immediately = true;
        }
        if (!AgentManager.enabled) {
            return;
        }
        if (immediately) {
            nextTime = next;
            scheduleSearch(false);
        }
        else {
            Calendar lastTime = new GregorianCalendar();
            lastTime.setTime(next);
            lastTime.add(Calendar.SECOND, -1 * frequency);
            scheduleTimer(lastTime.getTime());
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * Reports a change to AgentManager unless shutdown is set. With interrupt true, this call is
     * still delivered but sets shutdown, making it the last one. The check and the set happen
     * under the shutdown lock.
     */
    public void notifyAgentChanged(boolean interrupt) {
        synchronized(shutdown) {
            if (shutdown.get()) {
                return;
            }
            if (interrupt) {
                shutdown.set(true);
            }
        }
        AgentManager.requestUpdate(this);
    }

    /**
     * Looks up serviceId and, if found, copies the node's searchable state and message and
     * registers databaseListener. When the id is unknown, it clears databaseService and returns
     * false.
     */
    private boolean connectDatabase() {
        GeneiousServiceNode service = ServiceRegistry.getServiceNode(serviceId);
        if (service != null) {
            GeneiousService svc = service.getService();
            assert svc instanceof DatabaseService;
            databaseService = (DatabaseService)svc;
            searchable = service.isSearchable();
            statusMessage = service.getSearchableMessage();
            databaseService.addDatabaseServiceListener(databaseListener);
            return true;
        }
        else {
            databaseService = null;
            return false;
        }
    }

    public DatabaseService getDatabaseService() {
        return this.databaseService;
    }

    @Override
    public void setServiceId(String serviceId) {
        // The stored id is the service's own unique id, not necessarily the argument. An unknown
        // id clears databaseService but leaves serviceId unchanged.
        GeneiousServiceNode dbService = ServiceRegistry.getServiceNode(serviceId);
        if (dbService != null) {
            this.serviceId = dbService.getService().getUniqueID();
            connectDatabase();
        }
        else {
            this.databaseService = null;
        }
        notifyAgentChanged(false);
    }

    @Override
    public void setQuery(Query query) {
        this.query = query;
        notifyAgentChanged(false);
    }

    /**
     * The reason is stored before dispatch so that getDescription can show it.
     */
    private DatabaseServiceListener databaseListener = new DatabaseServiceListener() {
        public void searchableStatusChanged(boolean searchable, String reason) {
            statusMessage = reason;
            if (searchable) {
                onServiceAvailable();
            }
            else {
                onServiceUnavailable();
            }
        }
    };

    /**
     * Cancels any scheduled or running search and marks the agent unsearchable. running is kept,
     * so onServiceAvailable can reschedule later.
     */
    private void onServiceUnavailable() {
        cancel();
        searchable = false;
        notifyAgentChanged(false);
    }

    /**
     * Does nothing if the agent is already searchable with a source. Otherwise it reconnects if
     * needed and, when the agent is running with no pending nextTime, queues a search at once.
     */
    private void onServiceAvailable() {
        if (isSearchable()) {
            return;
        }
        this.searchable = true;
        if (databaseService == null) {
            connectDatabase();
        }
        if (databaseService != null) {
            notifyAgentChanged(false);
            if (nextTime == null && this.running) {
                scheduleSearch(false);
            }
        }
    }

    public void onServiceStatusChanged(GeneiousServiceNode service, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
        if (service.getService() == databaseService) {
            // BUSY counts as available; any other status cancels through onServiceUnavailable.
            boolean available = newStatus == GeneiousService.ServiceStatus.AVAILABLE || newStatus == GeneiousService.ServiceStatus.BUSY;
            if (available) {
                onServiceAvailable();
            }
            else {
                onServiceUnavailable();
            }
        }
    }

    /**
     * Any added service prompts a reconnect attempt while the source is missing.
     */
    public void onServiceAdded(GeneiousServiceNode parent, GeneiousServiceNode child) {
        if (databaseService == null) {
            onServiceAvailable();
        }
    }

    public void onServiceRemoved(GeneiousServiceNode parent, GeneiousServiceNode child) {
        // databaseService is cleared after the cancel, so a later onServiceAdded can reconnect.
        if (databaseService == child.getService()) {
            onServiceUnavailable();
            databaseService = null;
        }
    }

    public void onChildServiceChanged(GeneiousServiceNode parent, GeneiousServiceNode child) {}

    public void onServiceShutdown(GeneiousServiceNode service) {

    }

    /**
     * Requires both a connected source and the searchable flag.
     */
    public boolean isSearchable() {
        return getDatabaseService() != null && searchable;
    }

    public void setPendingDestination(WritableDatabaseService destination) {
        this.pendingDestination = destination;
    }

    public WritableDatabaseService getPendingDestination() {
        return pendingDestination;
    }
}
