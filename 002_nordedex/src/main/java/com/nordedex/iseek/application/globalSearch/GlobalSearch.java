/*
 * Runs a global search that merges four sources into one relevance-sorted SearchResultGroup:
 * recently visited documents and folders from NavigationHistory, documents found by querying
 * database services on background threads, matches found inside the current viewer's Findable, and
 * searchable menu actions. Changing the text, depth or scope schedules refreshTask, which cancels
 * any running work, clears status flags and starts a fresh SearchTask, plus a DocumentSearch when
 * the experimental feature is on. Worker threads hand results back through CallSoon, and the
 * handlers assert the event dispatch thread before touching counts or lists. Each update rebuilds
 * the whole group and pushes it to result listeners, while state listeners receive the primary
 * SearchState.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.common.documents.DocumentTypes;
import com.nordedex.geneious.plugins.ExperimentalFeatures;
import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.SearchIndexCorruptOrMissingException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.application.StandardActions;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.SwingUtilities;

import jebl.util.Cancelable;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Implements SearchProgress so every SearchState factory call can be handed this instance and read
 * its flags and counts from it.
 */
final class GlobalSearch implements SearchProgress {

    /** Primary search state */
    private SearchState state = SearchState.fromProgress(null);
    /**
     * Tracks only the DocumentSearch: it is set to "Searching..." when a search starts and back to
     * fromProgress once that search reports finished. State listeners are never sent this value,
     * so callers must read it through getSecondaryState.
     */
    private SearchState secondaryState = SearchState.fromProgress(null);
    /**
     * Null when the text is empty or after reset; findDocuments then merges no query results, so
     * only the empty-text path returns history items.
     */
    private SearchTask currentSearch = null;
    @Nullable
    private DocumentSearch documentSearch = null;
    private final SearchOptions searchOptions = new SearchOptions();
    private String searchText = "";
    /**
     * Token form of searchText. setSearchText and reset always update it together with searchText,
     * and every scorer receives both.
     */
    private String[] searchWords = new String[0];

    /**
     * These three flags are ORed in from SearchTask status reports, so within one search they can
     * only turn on; refreshTask and reset clear them.
     */
    private boolean indexCorrupt = false;
    private boolean specialSymbolsMatched = false;
    private boolean indexingIncomplete = false;
    /**
     * Names of services whose queries failed with connection errors. The task listener replaces
     * this list with a fresh copy taken from the task.
     */
    private List<String> taskNames = new ArrayList<>();
    /**
     * Base time for the elapsed milliseconds stored on each result; refreshTask sets it before
     * starting a task, which receives it as its own start time.
     */
    private long searchStartTime;

    /**
     * These four counts are overwritten on every buildResults call, so they describe the most
     * recently built group; reset zeroes them.
     */
    private int documentCount = 0;
    private int serviceCount = 0;
    private int databaseCount = 0;
    private int actionCount = 0;

    private final List<Consumer<SearchResultGroup>> resultListeners = new ArrayList<>();
    private final List<Consumer<SearchState>> stateListeners = new ArrayList<>();

    public void markSearchStart() {
        searchStartTime = SystemUtilities.milliTime();
    }

    private long getElapsedTime() {
        return SystemUtilities.milliTime() - searchStartTime;
    }

    public boolean isIndexCorrupt() {
        return indexCorrupt;
    }

    public boolean isIndexingIncomplete() {
        return indexingIncomplete;
    }

    public boolean isSpecialSymbolsMatched() {
        return specialSymbolsMatched;
    }

    public List<String> getTaskNames() {
        return taskNames;
    }

    public int getDocumentCount() {
        return documentCount;
    }

    public int getDatabaseCount() {
        return databaseCount;
    }

    public int getServiceCount() {
        return serviceCount;
    }

    public int getActionCount() {
        return actionCount;
    }

    /**
     * Order matters here. resetResults cancels the previous SearchTask and DocumentSearch and
     * resets both states before the flags are cleared, and markSearchStart must run before
     * startSearch because the new task copies searchStartTime. With empty text no task starts,
     * currentSearch is nulled so stale query results cannot merge, and the state goes straight to
     * ready. Either way the final notify publishes a rebuilt group; for empty text that is just
     * history entries, with no actions.
     */
    private final Runnable refreshTask = () -> {
        resetResults();
        markSearchStart();
        taskNames.clear();
        specialSymbolsMatched = false;
        indexCorrupt = false;
        indexingIncomplete = false;
        if (!searchText.isEmpty()) {
            startSearch();
            // These counts are updated in getResults()
        } else {
            currentSearch = null;
            setState(SearchState.fromProgress(this));
        }
        notifyResultListeners();
    };

    /**
     * Both states show "Searching..." until tasks report back. Both listeners are attached before
     * execute2 so that every task completion reaches them.
     */
    private void startSearch() {
        Utils.assertEventDispatchThread();
        setState(SearchState.abortedWithMessage(this, "Searching..."));
        setSecondaryState(SearchState.abortedWithMessage(this, "Searching..."));
        currentSearch = new SearchTask();
        // The task calls this from its worker threads: the flags are ORed into this object there,
        // and only the state refresh is deferred to CallSoon.
        currentSearch.addStatusListener((specialSymbolsMatched, indexCorrupt, indexingIncomplete) -> {
            GlobalSearch.this.specialSymbolsMatched |= specialSymbolsMatched;
            GlobalSearch.this.indexCorrupt |= indexCorrupt;
            GlobalSearch.this.indexingIncomplete |= indexingIncomplete;
            CallSoon.add(this::refreshState);
        });
        // Called at each task completion. The deferred block rebuilds results first, then picks
        // the state: any error wins, both remaining counts at zero means ready, and otherwise a
        // message appears only while the task still counts itself as running.
        currentSearch.addTaskListener((running, results, errors, localRemaining, networkRemaining, names) -> {
            CallSoon.add(() -> {
                notifyResultListeners();
                // The task passes copyTaskNames output, so this object never shares the task's
                // synchronized list with worker threads.
                taskNames = names;
                boolean showErrors = errors.size() > 0;
                if (showErrors) {
                    setState(SearchState.withErrors(this, errors));
                } else if (localRemaining == 0 && networkRemaining == 0) {
                    setState(SearchState.fromProgress(this));
                } else if (currentSearch != null && running && localRemaining == 0 && networkRemaining > 0) {
                    setState(SearchState.abortedWithMessage(this, "Searching network databases..."));
                }
            });
        });
        currentSearch.execute2(searchText, searchOptions, searchStartTime);

        // The field is assigned before startDocumentSearch runs, because that method can invoke
        // the callback at once when no Findable exists, and the callback reads documentSearch.
        if (isSearchWithinDocumentsEnabled()) {
            documentSearch = new DocumentSearch();
              documentSearch.startDocumentSearch(searchText, searchStartTime, () -> {
                // The null check covers reset clearing the field before a late callback runs.
                // Results are republished on every call, but the secondary state becomes ready
                // only once finished is set.
                if (documentSearch != null && documentSearch.finished) {
                    setSecondaryState(SearchState.fromProgress(this));
                }
                notifyResultListeners();
               });
          }
    }

    public static boolean isSearchWithinDocumentsEnabled() {
        return ExperimentalFeatures.isEnabled("GlobalSearch.SearchWithinDocuments");
    }

    /**
     * Rebuilds the group on every call rather than caching it, and as a side effect refreshes the
     * four public counts.
     */
    public SearchResultGroup getResults() {
        SearchResultGroup result = buildResults();
        return result;
    }

    /**
     * Gathers documents, folders, search-within matches and actions in that order, records each
     * count, then sorts them all together. Keys must be unique across every result type; a repeat
     * throws IllegalStateException instead of being dropped, which is why findActions numbers its
     * keys. The final flag records whether a search-within Findable exists right now.
     */
    private SearchResultGroup buildResults() {
        Set<DocumentResultItem> documents = findDocuments(searchText, searchWords);
        documentCount = documents.size();
        List<SearchResultItem> results = new ArrayList<>(documents);

        Set<FolderResultItem> services = findServices(searchText, searchWords);
        serviceCount = services.size();
        results.addAll(services);

        List<FindResultItem> searchWithinResults = getSearchWithinResults();
        databaseCount = searchWithinResults.size();
        results.addAll(searchWithinResults);

        Set<ActionResultItem> actions = findActions(searchText, searchWords);
        actionCount = actions.size();
        results.addAll(actions);

        // Check for duplicate results
        Set<Object> ids = new HashSet<>();
        for (SearchResultItem res : results) {
            if (ids.contains(res.getKey())) {
                throw new IllegalStateException("Duplicate results with the same ID: " +
                        "resultId=" + res.getKey() + ", resultType=" + res.getType().name());
            }
            ids.add(res.getKey());
        }

        long start = Logs.start();
        // Sorting is timed through Logs because it runs on every rebuild, and the rebuilt list
        // covers all result types together.
        results.sort(SearchResultItem::compareItems);
        Logs.duration(start, 100, "GlobalSearch: sorted by relevance score on " + results.size() + " results");

        return new SearchResultGroup(searchText, results, GlobalSearch.getSearchWithinFindable().isPresent());
    }

    /** Dedupe and set icons/relevance of documents */
    private Set<DocumentResultItem> findDocuments(String filterText, String[] tokens) {
        // With empty text the history entries are returned unchanged. Otherwise the history items
        // become replacements: each query result whose URN list matches a history item is swapped
        // for that item, which keeps its description, timestamp and icon (query results carry
        // timestamp 0). History items that no query found are dropped. Example: history holds A
        // with [u1], and the task finds [u1] and [u2]; the result is {history A, query item for
        // u2}.
        Utils.assertEventDispatchThread();

        Set<DocumentResultItem> allSources = findDocumentSources(filterText, tokens);

        if (filterText.isEmpty()) {
            return allSources;
        }

        Set<DocumentResultItem> resultsWithUpdatedValues = new HashSet<>();

        Map<List<URN>, DocumentResultItem> rootServiceMap = new HashMap<>();
        GeneiousService selectedService;
        // Under EVERYWHERE the selected service stays null, so isUnderService accepts every
        // history entry.
        if (getSearchScope() == SearchScope.THIS_FOLDER) {
            selectedService = ServiceUtilities.getSelectedService();
        } else {
            selectedService = null;
        }

        for (DocumentResultItem result : allSources) {
            if (!isUnderService(result.getService(), selectedService)) {
                // Not relevant to the selected service
                continue;
            }
            // The URN list is the map key, so when two history entries share URNs the later one
            // wins.
            rootServiceMap.put(result.getUrns(), result);
        }

        if (currentSearch != null) {
            for (DocumentResultItem result : currentSearch.getResults()) {
                List<URN> urns = result.getUrns();
                if (rootServiceMap.containsKey(urns)) {
                    resultsWithUpdatedValues.add(rootServiceMap.get(urns));
                } else {
                    resultsWithUpdatedValues.add(result);
                }
            }
        }

        return resultsWithUpdatedValues;
    }

    private List<FindResultItem> getSearchWithinResults() {
        return documentSearch != null ? documentSearch.documents : Collections.emptyList();
    }

    /**
     * With empty text, recently visited folders are shown as they are. With text, every visible
     * writable service is matched by its path label instead.
     */
    private Set<FolderResultItem> findServices(String filterText, String[] tokens) {
        Set<FolderResultItem> services = new HashSet<>();

        List<FolderResultItem> allServices = findServiceSources(filterText, tokens);
        if (!filterText.isEmpty()) {
            services.addAll(addServiceResults(filterText, tokens, allServices));
        } else {
            services.addAll(allServices);
        }

        return services;
    }

    /**
     * Only visible WritableDatabaseService instances are considered; isServiceVisible requires the
     * service and each of its ancestors to be shown in the tree. The timestamp comes from a
     * history entry with the same unique ID, or 0 if there is none. With non-empty text
     * allServices holds only entries whose name matched, so a folder matched by its path alone
     * gets 0.
     */
    private List<FolderResultItem> addServiceResults(String filterText, String[] tokens, List<FolderResultItem> allServices) {
        List<FolderResultItem> services = new ArrayList<>();

        for (GeneiousService service : PluginUtilities.getGeneiousServices()) {
            if (!(service instanceof WritableDatabaseService)) {
                continue;
            }
            String serviceId = service.getUniqueID();
            String servicePath = ServicePaths.getServiceLabel(service);
            if (!isServiceVisible(service)) {
                continue;
            }
            Optional<Long> timestamp = allServices.stream()
                    .filter(s -> s.getService() != null && s.getService().getUniqueID().equals(serviceId))
                    .findAny()
                    .map(SearchResultItem::getTimeMillis);
            matchAndNotify(filterText, tokens, servicePath, r ->
                services.add(new FolderResultItem(r, service, timestamp.orElse(0L)))
            );
        }

        return services;
    }

    /**
     * Empty text yields no actions, so an empty search shows only history items. The main frame is
     * cast to ISeekFrame to reach its menu actions, and this cast fails if the frame is anything
     * else.
     */
    private Set<ActionResultItem> findActions(String filterText, String[] tokens) {
        if (filterText.isEmpty()) {
            return Collections.emptySet();
        }
        Set<ActionResultItem> result = new HashSet<>();
        Set<GeneiousAction> rawActions = ((ISeekFrame) GuiUtilities.getMainFrame()).getMenuHelper().getAllActions();
        Set<GeneiousAction> actions = filterSearchableActions(rawActions);

        Set<String> handledIds = new HashSet<>();
        // Builds a key from the identifier plus the first unused counter starting at 1. Example:
        // two actions with identifier "copy" get "action_copy1" and "action_copy2", which keeps
        // the duplicate check in buildResults from throwing.
        BiConsumer<GeneiousAction, SearchRelevance> processAction = (action, relevance) -> {
            String baseId = "action_" + action.getIdentifier();
            int counter = 1;
            while (handledIds.contains(baseId + counter)) {
                counter++;
            }
            handledIds.add(baseId + counter);
            result.add(new ActionResultItem(relevance, 0, action, baseId + counter));
        };

        for (GeneiousAction action : actions) {
            GeneiousActionOptions options = action.getOptions();
            String name = options.getSearchName();

            if (!matchAndNotify(filterText, tokens, name, r ->
                processAction.accept(action, r)
            )) {
                // Name didn't match: fall back to the description with the lowest relevance
                String searchString = options.getDescription();
                if (searchString != null && !searchString.isEmpty()) {
                    String normalized = SearchRelevance.normalize(searchString);
                    // The description is normalized but filterText is compared as passed in, and a
                    // hit gets the fixed rank 1 with no highlight positions.
                    if (normalized.contains(filterText)) {
                        processAction.accept(action, new SearchRelevance(1, new int[]{}));
                  }
                }
            }
        }

        return result;
    }

    /**
     * Drops actions flagged as unsearchable and actions whose name is empty.
     */
    private Set<GeneiousAction> filterSearchableActions(Set<GeneiousAction> actions) {
        Set<GeneiousAction> result = new HashSet<>();
        for (GeneiousAction action : actions) {
            if (!action.isSearchable()) {
                continue;
            }
            if (action.getName().isEmpty()) {
                continue;
            }
            result.add(action);
        }
        return result;
    }

    /**
     * Builds one DocumentResultItem per entry from NavigationHistory.getRecentEntries(true). An
     * unknown service gives an empty path, and the icon falls back to the generic document icon
     * unless a DocumentType's human-readable name equals the entry's type text. Entries are not
     * filtered by rank here; with text, findDocuments keeps only those the query also found.
     */
    private Set<DocumentResultItem> findDocumentSources(String filterText, String[] tokens) {
        List<NavigationHistory.HistoryEntry> allSources = NavigationHistory.getRecentEntries(true);
        Set<DocumentResultItem> items = new HashSet<>();

        for (NavigationHistory.HistoryEntry source : allSources) {
            GeneiousService service = ServiceUtilities.getService(source.serviceId);
            String servicePath = service != null ? ServicePaths.buildPathLabel(service, true) : "";

            Icons docIcon = StandardIcons.document.getIcons();
            if (source.documentType != null) {
                // AtomicReference is used because a lambda can only capture an effectively final
                // local, and ifPresent needs somewhere to store the match.
                AtomicReference<DocumentType> docType = new AtomicReference<>(null);
                DocumentTypes.getAll().stream()
                        .filter(t -> t.humanReadableName.equals(source.documentType))
                        .findAny()
                        .ifPresent(docType::set);

                if (docType.get() != null) {
                    docIcon = docType.get().documentIcon;
                }
            }

            List<URN> urns = source.getUrns();

            Icons finalDocIcon = docIcon;
            SearchRelevance rank;
            // Empty text gives every entry the same baseline rank of 1, so their order comes from
            // the comparator's other keys.
            if (filterText.isEmpty()) {
                rank = new SearchRelevance(1, new int[]{});
            } else {
                rank = SearchRelevance.score(filterText, tokens, source.description);
            }

            items.add(new DocumentResultItem(rank, source.description, servicePath, source.timestamp,
                    finalDocIcon, urns, service, getElapsedTime()));
        }

        return items;
    }

    /**
     * Uses the entries from getRecentEntries(false). Entries whose service ID no longer resolves
     * are skipped; with text, only entries whose service name scores above zero are kept.
     */
    private List<FolderResultItem> findServiceSources(String filterText, String[] tokens) {
        List<NavigationHistory.HistoryEntry> services = NavigationHistory.getRecentEntries(false);
        List<FolderResultItem> results = new ArrayList<>();

        for (NavigationHistory.HistoryEntry source : services) {
            GeneiousService service = ServiceUtilities.getService(source.serviceId);
            if (service == null) {
                continue;
            }
            if (filterText.isEmpty()) {
                SearchRelevance rank = new SearchRelevance(1, new int[]{});
                results.add(new FolderResultItem(rank, service, source.timestamp));
                continue;
            }
            String label = service.getName();
            matchAndNotify(filterText, tokens, label, rank ->
                    results.add(new FolderResultItem(rank, service, source.timestamp))
            );
        }

        return results;
    }

    /**
     * Tokens are recomputed even when the text is unchanged; a new search is scheduled only on a
     * real change. A null text throws NullPointerException at the equals call.
     */
    public void setSearchText(String text) {
        boolean textChanged = !text.equals(this.searchText);
        searchText = text;
        searchWords = SearchRelevance.tokenize(text);
        if (textChanged) {
            scheduleSearch();
        }
    }

    public void setSearchDepth(SearchDepth depth) {
        // Read before the setter runs so that re-selecting the current depth triggers no new
        // search.
        boolean differentDepth = depth != getSearchDepth();
        searchOptions.setDepth(depth);
        if (differentDepth) {
            scheduleSearch();
        }
    }

    public SearchDepth getSearchDepth() {
        return searchOptions.getDepth();
    }

    public void setSearchScope(SearchScope scope) {
        // Same pattern as depth: an unchanged scope still gets stored but schedules no search.
        boolean differentScope = scope != searchOptions.getScope();
        searchOptions.setScope(scope);
        if (differentScope) {
            scheduleSearch();
        }
    }

    public SearchScope getSearchScope() {
        return searchOptions.getScope();
    }

    private void scheduleSearch() {
        // Defers refreshTask through CallSoon instead of running it inline; runSearchNow is the
        // synchronous path.
        CallSoon.add(refreshTask, 0, true);
    }

    /**
     * Runs refreshTask at once on the event thread and skips the CallSoon deferral used by the
     * setters.
     */
    public void runSearchNow() {
        Utils.assertEventDispatchThread();
        refreshTask.run();
    }

    /**
     * Cancels both searches and resets both states, but keeps the object references, so the last
     * query and search-within results stay readable until replaced.
     */
    void resetResults() {
        cancelSearches();
        setState(SearchState.fromProgress(this));
        setSecondaryState(SearchState.fromProgress(this));
        taskNames.clear();
    }

    private void cancelSearches() {
        Utils.assertEventDispatchThread();
        if (currentSearch != null) {
            currentSearch.cancel();
        }
        if (documentSearch != null) {
            documentSearch.cancel();
        }
    }

    /**
     * Returns the object to its initial condition, with default options and zero counts. state is
     * assigned directly instead of through setState, so state listeners are not notified, and
     * result listeners are not notified either.
     */
    public void reset() {
        cancelSearches();
        currentSearch = null;
        documentSearch = null;
        searchText = "";
        searchWords = new String[0];
        taskNames.clear();
        state = SearchState.fromProgress(this);
        searchOptions.resetToDefaults();
        indexCorrupt = false;
        specialSymbolsMatched = false;
        indexingIncomplete = false;

        actionCount = 0;
        documentCount = 0;
        serviceCount = 0;
        databaseCount = 0;
    }

    /**
     * Recurses up the parent chain. Example: a service shown in the tree whose grandparent is
     * hidden returns false.
     */
    private static boolean isServiceVisible(GeneiousService s) {
        if (!s.showInServiceTree()) {
            return false;
        }

        GeneiousService parent = s.getParentService();
        if (parent != null) {
            return GlobalSearch.isServiceVisible(parent);
        }

        return true;
    }

    /**
     * Compares by identity while walking up the parents of service. A null selection accepts
     * everything; a null service is accepted only when the selection is null too.
     */
    private static boolean isUnderService(GeneiousService service, GeneiousService selectedService) {
        if (selectedService == null) {
            return true;
        }
        GeneiousService p = service;
        while (p != null) {
            if (p == selectedService) {
                return true;
            }
            p = p.getParentService();
        }
        return false;
    }

    /** If the {@code filterText} matches the {@code name}, pass its relevance to {@code onMatch} and return true. */
    private static boolean matchAndNotify(String filterText, String[] tokens, String name, Consumer<SearchRelevance> onMatch) {
        // A rank of zero or less counts as no match, so onMatch is skipped and the caller can try
        // a fallback.
        SearchRelevance rank = SearchRelevance.score(filterText, tokens, name);
        if (rank.getRank() > 0) {
            onMatch.accept(rank);
            return true;
        }
        return false;
    }

    /**
     * A one-shot search. execute2 sets the expected local and network task counts and starts one
     * thread per query. Each thread reports through CallSoon to handleTaskResult, which updates
     * results and counts on the event thread; listeners hear from checkCompletion. Cancellation is
     * one-way and also stops the delayed network start.
     */
    private static class SearchTask {
        private final CancelFlag cancelFlag = new CancelFlag();
        private int localTasksDone = 0;
        private int networkTasksDone = 0;
        private int localTasksTotal = 0;
        private int networkTasksTotal = 0;
        private boolean executed = false;
        private long startTime;
        private boolean everywhereScope = false;
        private final List<DocumentResultItem> results = new ArrayList<>();
        private final List<DatabaseServiceException> errors = new ArrayList<>();
        /**
         * These flags are written from worker threads inside queryService, hence volatile and
         * atomic, and notifyStatus reads all three.
         */
        private volatile boolean indexCorrupt = false;
        private volatile boolean specialSymbolsMatched = false;
        private final AtomicBoolean indexingIncomplete = new AtomicBoolean(false);
        /**
         * Guarded by synchronizing on the list itself, because worker threads append
         * connection-failure names while copyTaskNames reads it from the event thread.
         */
        private final List<String> taskNames = new ArrayList<>();
        private final List<TaskListener> taskListeners = new ArrayList<>();
        private final List<StatusListener2> statusListeners = new ArrayList<>();
        /**
         * Holds the delayed network-database start for EVERYWHERE searches; cancel tears it down.
         */
        private final Timer timer = new Timer();
        private TimerTask timerTask = null;

        private List<String> copyTaskNames() {
            synchronized (taskNames) {
                return new ArrayList<>(taskNames);
            }
        }

        /**
         * Setting the flag stops retrieves tied to it, blocks the timer task if it is about to
         * fire, and silences checkCompletion. The timer is then purged and cancelled, which ends
         * its thread.
         */
        public void cancel() {
            cancelFlag.cancel();
            if (timerTask != null) {
                timerTask.cancel();
            }
            timer.purge();
            timer.cancel();
        }

        /**
         * Both totals must be set before any runTask, because runTask asserts they are non-zero
         * and checkCompletion compares done counts against them. THIS_FOLDER with a writable
         * selection runs two tasks, a quick name match and a full query, counted as local or
         * network by the service. With no writable selection a single empty local result is
         * reported. EVERYWHERE counts one task per non-local root, one for the local database, and
         * one more for the selection. Example: three network roots plus a selected local folder
         * gives local 2 and network 3.
         */
        public void execute2(String text, SearchOptions options, long searchStartTime) {
            Utils.assertEventDispatchThread();

            if (executed) {
                throw new IllegalStateException("execute() can only be called once!");
            }
            executed = true;
            startTime = searchStartTime;

            // Only a selected WritableDatabaseService counts; any other kind of selected service
            // leaves this null.
            WritableDatabaseService selectedService = getSelectedWritableService().orElse(null);

            SearchScope scope = options.getScope();
            localTasksTotal = 0;
            networkTasksTotal = 0;
            if (scope == SearchScope.THIS_FOLDER) {
                if (selectedService != null) {
                    if (selectedService.isLocal()) {
                        localTasksTotal = 2;
                    } else {
                        networkTasksTotal += 2;
                    }
                    searchSelectedService(selectedService, text, options);
                    searchSelectedServiceFull(selectedService, text, options);
                } else {
                    localTasksTotal = 1;
                    // Still reported through reportTaskResult, so completion reaches the listeners
                    // by the same path as a real query.
                    reportTaskResult(Collections.emptyList(), null, true);
                }
            } else if (scope == SearchScope.EVERYWHERE) {
                int total = getWritableRootServices().size();
                networkTasksTotal = total;
                localTasksTotal = 1;
                if (selectedService != null) {
                    if (selectedService.isLocal()) {
                        localTasksTotal++;
                    } else {
                        networkTasksTotal++;
                    }
                }

                everywhereScope = true;  // cleared once all tasks are done

                if (selectedService != null) {
                    searchSelectedService(selectedService, text, options);
                }
                searchLocalDatabases(text, options);
                // Network queries start 1500 ms later unless cancel came first. The roots are
                // listed again when the timer fires, and networkTasksTotal assumes that list has
                // the same size as the one counted above.
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (!cancelFlag.isCanceled()) {
                            searchNetworkDatabases(text, options);
                        }
                    }
                };
                timer.schedule(timerTask, 1500);
            } else {
                throw new IllegalStateException("Unimplemented search scope: " + scope.name());
            }
        }

        private void searchSelectedService(WritableDatabaseService selectedService, String text, SearchOptions options) {
            // The documents are read here, on the event thread where getSelectedServiceDocuments
            // asserts it must run; the worker thread only matches names.
            List<AnnotatedPluginDocument> docs = getSelectedServiceDocuments(selectedService);
            runTask(  "LocalDb_SelectedServiceOnly_Quick", selectedService.getFolderName(),
                    () -> searchDocuments(docs, selectedService, text, options), selectedService.isLocal());
        }

        private void searchSelectedServiceFull(WritableDatabaseService selectedService, String text, SearchOptions options) {
            runTask(  "LocalDb_SelectedServiceOnly", selectedService.getFolderName(),
                    () -> queryService(selectedService, text, options), selectedService.isLocal());
        }

        private void searchLocalDatabases(String text, SearchOptions options) {
            // Only the first local database service is queried. The task is counted as local, and
            // for THIS_FOLDER the full query also goes through queryService.
            List<WritableDatabaseService> localServices = PrivateApiUtilities.getLocalDatabaseServices();
            if (localServices.size() > 0) {
                WritableDatabaseService local = localServices.get(0);
                runTask("LocalDb", local.getFolderName(), () -> queryService(local, text, options),
                        true);
            }
        }

        // This is only called for EVERYWHERE searches.
        private void searchNetworkDatabases(String text, SearchOptions options) {
            // Starts one thread per distinct non-local root, each counted as a network task.
            for (WritableDatabaseService root : getWritableRootServices()) {
                runTask("NetworkDb_" + root.getName(), root.getFolderName(), () -> queryService(root, text,
                        options), false);
            }
        }

        /** Get all loaded documents from the selected service folder */
        private List<AnnotatedPluginDocument> getSelectedServiceDocuments(WritableDatabaseService selectedService) {
            // Throws if the main frame is not an ISeekFrame or the open panel shows another
            // service; returns an empty list when the open panel is not a DatabaseServicePanel.
            Utils.assertEventDispatchThread();
            if (selectedService == null) {
                return Collections.emptyList();
            }
            var frame = GuiUtilities.getMainFrame();
            if (!(frame instanceof ISeekFrame)) {
                throw new IllegalStateException("Main frame is not iSeekFrame");
            }
            ISeekFrame iseek = (ISeekFrame) frame;
            var servicePanel = iseek.getSelectedServicePanel();
            if (!(servicePanel instanceof DatabaseServicePanel)) {
                return Collections.emptyList();
            }
            DatabaseServicePanel dbServicePanel = (DatabaseServicePanel) servicePanel;
            if (dbServicePanel.getService() != selectedService) {
                throw new IllegalStateException("selected service (" + selectedService +
                        ") doesn't match selected service panel (" + dbServicePanel.getService() + ")");
            }
            var documentTablePanel = dbServicePanel.getDocumentTablePanel();
            return documentTablePanel.getDocumentsCopy();
        }

        /** Match the names of the given documents from the selected service folder with the search text */
        private List<DocumentResultItem> searchDocuments(List<AnnotatedPluginDocument> allDocs, WritableDatabaseService getService, String text, SearchOptions options) {
            // Names come from the alias target. For DEEP depth nothing is added, yet the task
            // still completes and counts as done.
            String[] tokens = SearchRelevance.tokenize(text);
            List<DocumentResultItem> items = new ArrayList<>();

            for (AnnotatedPluginDocument doc : allDocs) {
                AnnotatedPluginDocument finalDoc = AliasDocument.followAlias(doc);
                String name = finalDoc.getName();
                String label = ServicePaths.buildPathLabel(getService, !SystemUtilities.isMac());
                Icons icon = finalDoc.getIcons();
                List<URN> urns = Collections.singletonList(finalDoc.getURN());
                SearchDepth depth = options.getDepth();
                if (depth == SearchDepth.DEEP) {
                    // Only shallow searches are matched here
                } else if (depth == SearchDepth.SHALLOW) {
                    matchAndNotify(text, tokens, name, rank ->
                        addResult(items, rank, name, label, icon, urns, getService, elapsedMillis())
                    );
                }
            }

            return items;
        }

        private List<DocumentResultItem> queryService(WritableDatabaseService service, String searchText, SearchOptions options) throws DatabaseServiceException {
            // The special-symbol check runs only for services that share a root with the first
            // local database.
            WritableDatabaseService localService = PrivateApiUtilities.getLocalDatabaseServices().get(0);
            boolean isLocal = service.isSameRootService(localService);
            if (isLocal) {
                checkSpecialSymbols(searchText, service);
            }

            List<DocumentResultItem> items = new ArrayList<>();
            // Asks the service to throw SearchIndexCorruptOrMissingException instead of failing
            // silently, which the catch below turns into the indexCorrupt flag.
            Map<String, Object> queryOptions = new HashMap<>();
            queryOptions.put("wholeWordsOnly", false);
            queryOptions.put("searchIndexCorruptOrMissingFailWithException", true);
            queryOptions.put("processSpecialQuerySymbols", true);
            SearchDepth depth = options.getDepth();
            Query query;
            // SHALLOW queries only the name field with CONTAINS; DEEP hands the raw text to an
            // extended query across fields.
            if (depth == SearchDepth.SHALLOW) {
                query = Query.Factory.createFieldQuery(DocumentField.NAME_FIELD, Condition.CONTAINS, new Object[]{searchText}, queryOptions);
            } else if (depth == SearchDepth.DEEP) {
                query = Query.Factory.createExtendedQuery(searchText, queryOptions);
            } else {
                throw new UnsupportedOperationException("Unimplemented search depth: " + depth.name());
            }

            String[] tokens = SearchRelevance.tokenize(searchText);
            // The progress listener is built from cancelFlag; a canceled retrieve surfaces as
            // DocumentRetrievalCanceledException, handled below.
            RetrieveCallback callback = new RetrieveCallback(Utils.progressListenerFor(cancelFlag)) {
                @Override
                protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                    throw new UnsupportedOperationException();
                }

                @Override
                protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                    DatabaseService database = document.getDatabase();
                    long elapsedMillis = SystemUtilities.milliTime() - startTime;
                    if (database != null) {
                        AnnotatedPluginDocument finalDoc = AliasDocument.followAlias(document);
                        String name = finalDoc.getName();
                        String label = ServicePaths.buildPathLabel(database, true);
                        Icons icon = document.getIcons();
                        List<URN> urns = Collections.singletonList(document.getURN());

                        // SHALLOW hits are scored again on the client, and those scoring zero are
                        // dropped. DEEP hits are kept whatever their name score, because the match
                        // may lie in another field.
                        if (depth == SearchDepth.SHALLOW) {
                            matchAndNotify(searchText, tokens, name, rank ->
                                    addResult(items, rank, name, label, icon, urns, database, elapsedMillis)
                                    );
                        } else if (depth == SearchDepth.DEEP) {
                            SearchRelevance rank = SearchRelevance.score(searchText, tokens, name);
                            addResult(items, rank, name, label, icon, urns, database, elapsedMillis);
                        } else {
                            throw new IllegalStateException("Unimplemented search depth: " + depth.name());
                        }
                    }
                }
            };

            try {
                // Checked before and after the retrieve, and ORed into the flag so it never
                // clears. Status is pushed only when indexing is still incomplete afterwards.
                updateIndexingStatus(service);

                Logs.fine("GlobalSearch retrieve " + service.getUniqueID() + " now: " + query);
                long queryStart = Logs.start();
                service.retrieve(query, callback, new URN[0]);
                Logs.duration(queryStart, 100, "GlobalSearch in " + service.getUniqueID() + " to find " + items.size() + " results for " + query);
                Logs.fine("GlobalSearch retrieve " + service.getUniqueID() + " complete: " + query + " #results=" + items.size());

                updateIndexingStatus(service);
                if (indexingIncomplete.get()) {
                    notifyStatus();
                }
            } catch (DocumentRetrievalCanceledException e) {
                Logs.fine("GlobalSearch retrieve " + service.getUniqueID() + " canceled: " + query);
                return Collections.emptyList();
            } catch (SearchIndexCorruptOrMissingException e) {
                indexCorrupt = true;
                notifyStatus();
                return Collections.emptyList();
            }

            return items;
        }

        /**
         * Every query result gets timestamp 0; findDocuments swaps in the history item when one
         * shares the same URNs.
         */
        private void addResult(List<DocumentResultItem> items, SearchRelevance rank, String name, String label, Icons icon, List<URN> urns, DatabaseService getService, long elapsedMillis) {
            items.add(new DocumentResultItem(rank, name, label, 0, icon, urns, getService, elapsedMillis));
        }

        private void updateIndexingStatus(WritableDatabaseService service) {
            indexingIncomplete.set(indexingIncomplete.get() || !service.isSearchIndexingComplete());
        }

        private void checkSpecialSymbols(String text, WritableDatabaseService localService) {
            // Builds a character class from the quoted symbols and matches text made only of them.
            // Example: symbols "*" and "?" give a pattern that matches "**?" but not "a*". Status
            // is pushed only the first time a match is seen.
            if (localService.getSpecialQuerySymbols().size() > 0) {
                Pattern pattern = Pattern.compile("^[" + localService.getSpecialQuerySymbols().stream().map(Pattern::quote).collect(Collectors.joining("|")) + "]+$");
                if (Pattern.matches(pattern.pattern(), text) && !specialSymbolsMatched) {
                    specialSymbolsMatched = true;
                    notifyStatus();
                }
            }
        }

        /**
         * Each task gets its own thread named "GlobalSearch_" plus the task name. A successful
         * call reports its items at once. A DatabaseServiceException is reported after its stack
         * trace: a connection error adds the service name to taskNames and is passed on without an
         * error, so the state shows no error. Any other exception is rethrown, wrapped, on the
         * worker thread, and no result is reported for that task.
         */
        private void runTask(String taskName, String serviceName,
                             Callable<List<DocumentResultItem>> searchTask, boolean isLocal) {
            assert localTasksTotal + networkTasksTotal != 0 : "Total task count is not set before starting tasks!";
            Runnable task = () -> {
                List<DocumentResultItem> items = Collections.emptyList();
                DatabaseServiceException error = null;
                boolean serverError = false;
                try {
                    items = searchTask.call();
                    reportTaskResult(items, null, isLocal);

                } catch (DatabaseServiceException e) {
                    if (isConnectionError(e)) {
                        addTaskName(serviceName);
                        serverError = true;
                    }
                    error = e;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                if (error != null) {
                    error.printStackTrace();
                    reportTaskResult(items, serverError ? null : error, isLocal);
                }
            };
            new Thread(task, "GlobalSearch_" + taskName).start();
        }

        private void addTaskName(String name) {
            synchronized (taskNames) {
                taskNames.add(name);
            }
        }

        /**
         * Trusts isNetworkConnectionError first, then walks the cause chain matching message
         * fragments. The walk stops with false at the first link whose message is null, even if a
         * deeper cause would match.
         */
        private boolean isConnectionError(DatabaseServiceException e) {
            if (e.isNetworkConnectionError()) {
                return true;
            }
            Throwable cur = e;
            while (cur != null) {
                String message = cur.getMessage();
                if (message == null) {
                    return false;
                }
                if (message.contains("timed out") ||
                        message.contains("Connection reset") ||
                        message.contains("An I/O error occurred while sending to the backend")) {
                    return true;
                }
                cur = cur.getCause();
            }
            return false;
        }

        private void reportTaskResult(List<DocumentResultItem> items, DatabaseServiceException error, boolean isLocal) {
            // Moves the result onto the event thread, so the counters and lists need no locking.
            CallSoon.add(() -> handleTaskResult(items, error, isLocal));
        }

        /**
         * Errors and items are added to lists that checkCompletion hands to listeners as they are,
         * not copied; only the task names are copied.
         */
        private void handleTaskResult(List<DocumentResultItem> items, DatabaseServiceException error, boolean isLocal) {
            Utils.assertEventDispatchThread();
            if (error != null) {
                errors.add(error);
            }
            results.addAll(items);
            if (isLocal) {
                localTasksDone++;
            } else {
                networkTasksDone++;
            }
            checkCompletion();
        }

        /**
         * Example: a total of 3 with 2 done leaves 1 remaining. At zero the running flag clears
         * even after cancel, but listeners hear nothing once canceled. A negative remainder means
         * more reports than were counted and throws.
         */
        private void checkCompletion() {
            int totalTasks = localTasksTotal + networkTasksTotal;
            int totalDone = localTasksDone + networkTasksDone;
            int totalRemaining = totalTasks - totalDone;
            if (totalRemaining == 0) {
                everywhereScope = false;
            }
            if (!cancelFlag.isCanceled()) {
                if (totalRemaining < 0) {
                    throw new IllegalStateException("More tasks complete than expected! expected="
                            + totalTasks);
                }
                int localRemaining = localTasksTotal - localTasksDone;
                int networkRemaining = networkTasksTotal - networkTasksDone;
                taskListeners.forEach(l -> l.taskDone(isInProgress(), results, errors, localRemaining, networkRemaining, copyTaskNames()));
            }
        }

        private void notifyStatus() {
            // Called from worker threads, so the listener runs there too.
            statusListeners.forEach(l -> l.searchStatusChanged(specialSymbolsMatched, indexCorrupt, indexingIncomplete.get()));
        }

        /** Non-local writable database roots, one per root service */
        private Set<WritableDatabaseService> getWritableRootServices() {
            // Each stored root is compared with isSameRootService, so only one service per root is
            // kept; local services are skipped.
            Set<WritableDatabaseService> roots = new HashSet<>();
            for (WritableDatabaseService service : PluginUtilities.getWritableDatabaseServiceRoots()) {
                if (service.isLocal()) {
                    continue;
                }
                if (!roots.stream().anyMatch(r -> r.isSameRootService(service))) {
                    roots.add(service);
                }
            }
            return roots;
        }

        private Optional<WritableDatabaseService> getSelectedWritableService() {
            GeneiousService s = ServiceUtilities.getSelectedService();
            if (s instanceof WritableDatabaseService) {
                return Optional.of((WritableDatabaseService) s);
            }
            return Optional.empty();
        }

        /**
         * True only between an EVERYWHERE execute2 and the moment all its tasks are done;
         * THIS_FOLDER searches always report false.
         */
        public boolean isInProgress() {
            return everywhereScope;
        }

        private long elapsedMillis() {
            return SystemUtilities.milliTime() - startTime;
        }

        public void addTaskListener(TaskListener listener) {
            taskListeners.add(listener);
        }

        public List<DocumentResultItem> getResults() {
            return results;
        }

        public List<DatabaseServiceException> getErrors() {
            return errors;
        }

        public void addStatusListener(StatusListener2 listener) {
            statusListeners.add(listener);
        }

        public void removeStatusListener(StatusListener2 listener) {
            statusListeners.remove(listener);
        }

        @FunctionalInterface
        interface TaskListener {
            void taskDone(boolean running, List<DocumentResultItem> results, List<DatabaseServiceException> errors, int localTasksRemaining, int networkTasksRemaining, List<String> taskNames);
        }

        @FunctionalInterface
        interface StatusListener2 {
            void searchStatusChanged(boolean specialSymbolsMatched, boolean indexCorrupt, boolean indexingIncomplete);
        }

    }

    /**
     * Results of searching within the current viewer. FindAllThread receives this instance;
     * GlobalSearch reads documents and finished on the event thread.
     */
    public static class DocumentSearch {
        final CancelFlag cancelFlag = new CancelFlag();
        final List<FindResultItem> documents = new ArrayList<>();
        boolean finished;

        /**
         * With no current Findable the search finishes at once and calls onFinished on the calling
         * thread, before this method returns.
         */
        public void startDocumentSearch(String searchText, long searchStartTime, SimpleListener onFinished) {
            Utils.assertEventDispatchThread();
            Optional<Findable> findableOptional = GlobalSearch.getSearchWithinFindable();
            if (findableOptional.isPresent()) {
                Findable findable = findableOptional.get();
                Thread findAllThread = new FindAllThread(this, "SearchWithinDocumentViewer",
                        searchText, findable, searchStartTime, onFinished);
                findAllThread.start();
            } else {
                finished = true;
                onFinished.objectChanged();
            }
        }

        public void cancel() {
            cancelFlag.cancel();
        }
    }

    /**
     * Both setters notify state listeners, but listeners always receive the primary state.
     */
    private void setState(SearchState state) {
        this.state = state;
        notifyStateListeners();
    }

    private void setSecondaryState(SearchState secondaryState) {
        this.secondaryState = secondaryState;
        notifyStateListeners();
    }

    /**
     * Copies the current state so that listeners get a new SearchState object that reads the flags
     * as updated.
     */
    private void refreshState() {
        assert this.state != null;
        SearchState s = SearchState.copyOf(this, this.state);
        this.state = s;
        setState(s);
    }

    public SearchState getState() {
        return state;
    }

    public SearchState getSecondaryState() {
        return secondaryState;
    }

    public void addResultListener(Consumer<SearchResultGroup> listener) {
        resultListeners.add(listener);
    }

    public void removeResultListener(Consumer<SearchResultGroup> listener) {
        resultListeners.remove(listener);
    }

    public void addStateListener(Consumer<SearchState> listener) {
        stateListeners.add(listener);
    }

    public void removeStateListener(Consumer<SearchState> listener) {
        stateListeners.remove(listener);
    }

    /**
     * Builds the group once and shares that one instance among all listeners; must run on the
     * event thread.
     */
    private void notifyResultListeners() {
        assert SwingUtilities.isEventDispatchThread();

        SearchResultGroup results = buildResults();
        resultListeners.forEach(l -> l.accept(results));
    }

    private void notifyStateListeners() {
        assert SwingUtilities.isEventDispatchThread();
        stateListeners.forEach(l -> l.accept(getState()));
    }

    /**
     * Empty when no standard actions are available or the current Findable is null, since
     * Optional.map turns a null result into empty.
     */
    private static Optional<Findable> getSearchWithinFindable() {
        Utils.assertEventDispatchThread();
        return SearchActionCells.getStandardActions2().map(StandardActions::getCurrentFindable);
    }


    /**
     * A one-way cancel signal shared between the event thread and worker threads, hence the
     * AtomicBoolean. The private constructor limits creation to the enclosing class.
     */
    static class CancelFlag implements Cancelable {

        private final AtomicBoolean cancelled = new AtomicBoolean(false);
        private CancelFlag() { }

        @Override
        public boolean isCanceled() {
            return cancelled.get();
        }

        public void cancel() {
            cancelled.set(true);
        }

    }

}
