package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import org.virion.jam.panels.StatusProvider;

import javax.swing.JComponent;
import java.beans.Introspector;
import java.io.File;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * The program's services for the layers below the application: its local database, the main window's database
 * panels, the clipboard and the plugin list come from the application, which installs them at start-up
 * ({@link #setApplicationServices(ApplicationServices)}); the rest (how a run was started, documents kept loaded,
 * memory, small list helpers) is kept here.
 */
public final class ListSearch {

    /**
     * The passes of a search that tries a strict match first and a looser one only if that finds nothing: false
     * (strict), then true (loose).
     */
    public static final boolean[] MATCH_OPTIONS = {false, true};

    /**
     * What the application provides.
     */
    public interface ApplicationServices {
        /**
         * @return the program's local database, or null before it is ready
         */
        WritableDatabaseService getLocalDatabase();

        /**
         * @return the primary local database (the one in the data directory), or null before it is ready
         */
        WritableDatabaseService getPrimaryDatabase();

        /**
         * Selects the database viewer with this name in the main window's database panel.
         *
         * @return the viewer's component
         */
        JComponent getDatabaseComponent(String name);

        void addDatabaseListener(PluginUtilities.WritableDatabaseServicesListener listener);

        void removeDatabaseListener(PluginUtilities.WritableDatabaseServicesListener listener);

        /**
         * Shows the provider's status in the status bar of the database panel of the named service.
         */
        void setDatabaseStatus(String serviceName, StatusProvider statusProvider);

        /**
         * @return true if the named service became ready within the time
         */
        boolean waitForService(String name, int timeoutInMilliseconds);

        File getPluginDirectory();

        File getDataDirectory();

        /**
         * Selects the service with this unique id in the main window's service tree.
         */
        void selectService(String name);

        /**
         * @return the installed plugins, each as its class name and version
         */
        List<String> listPluginDescriptions();

        boolean isOptionalFeatureEnabled();

        /**
         * Copies documents (or the selected part of one) to the clipboard.
         */
        void exportDocuments(List<AnnotatedPluginDocument> documents, SequenceDocument selectedPart, ClipboardSupport.SelectionType selectionType, boolean copyMultipleSequences);

        /**
         * @return the documents on the clipboard, or null if it holds none
         */
        List<AnnotatedPluginDocument> getClipboardDocuments();

        /**
         * @return the sequence on the clipboard (as text), or null if it holds none
         */
        SequenceDocument getCurrentSequence();

        /**
         * @return the message about this version from the list of releases, or null if there is none
         */
        String getUpdateMessage();

        /**
         * @return the installed plugins, each as its name and version
         */
        List<String> listPluginNames();

        void runOperation(String operationId);
    }

    private static volatile ApplicationServices applicationServices;
    private static volatile boolean configuringScript = false;
    private static volatile boolean runningFromScript = false;
    private static volatile boolean showSearchText = false;
    private static final Map<String, AtomicInteger> counters = new ConcurrentHashMap<String, AtomicInteger>();
    /** Loaded documents kept in memory, with how many holders keep each, by document. */
    private static final Map<AnnotatedPluginDocument, RetainedDocument> retainedDocuments = new IdentityHashMap<AnnotatedPluginDocument, RetainedDocument>();
    private static final SystemUtilities.LowMemoryChecker lowMemoryChecker = new SystemUtilities.LowMemoryChecker();

    private ListSearch() {
    }

    /**
     * Installs what the application provides; done once at start-up.
     */
    public static void setApplicationServices(ApplicationServices services) {
        applicationServices = services;
    }

    static boolean hasApplicationServices() {
        return applicationServices != null;
    }

    private static ApplicationServices services() {
        ApplicationServices services = applicationServices;
        if (services == null) {
            throw new IllegalStateException("The application has not installed its services yet");
        }
        return services;
    }

    // ---------------------------------------------------------------------------------------------------------
    // Local database and services

    /**
     * @return the program's local database, or null before it is ready
     */
    public static WritableDatabaseService getLocalDatabase() {
        return services().getLocalDatabase();
    }

    /**
     * @return the primary local database (the one in the data directory), or null before it is ready
     */
    public static WritableDatabaseService getPrimaryLocalDatabaseService() {
        return services().getPrimaryDatabase();
    }

    /**
     * @return the unique id of the local database's node in the service tree, or null before the database is ready
     */
    public static String getServiceKey() {
        WritableDatabaseService localDatabase = getLocalDatabase();
        return localDatabase == null ? null : localDatabase.getUniqueID();
    }

    /**
     * @return the top-level databases (the local databases and shared database connections)
     */
    public static List<WritableDatabaseService> getRootServices() {
        return PluginUtilities.getWritableDatabaseServiceRoots();
    }

    /**
     * @return true if the database (folder) keeps nothing for a later run: its database is not one of the program's
     * databases (e.g. a stand-in folder of documents chosen elsewhere). Operations are not resumed from it, agents
     * don't save to it and it is never the primary local database.
     */
    public static boolean isTransient(WritableDatabaseService service) {
        return !PluginUtilities.getWritableDatabaseServiceRoots().contains(service.getDatabaseRoot());
    }

    /**
     * Selects the service with this unique id in the main window's service tree.
     */
    public static void selectServiceById(String uniqueId) {
        services().selectService(uniqueId);
    }

    /**
     * @return the documents on the clipboard, or null if it holds none
     */
    public static List<AnnotatedPluginDocument> getCopiedDocuments() {
        return services().getClipboardDocuments();
    }

    /**
     * @return the installed plugins, each as its name and version
     */
    public static List<String> getInstalledPluginNames() {
        return services().listPluginNames();
    }

    /**
     * @return true if the application's optional (licensed) features are available
     */
    public static boolean isAvailable() {
        return services().isOptionalFeatureEnabled();
    }

    // ---------------------------------------------------------------------------------------------------------
    // How this run goes

    public static boolean isConfiguringScript() {
        return configuringScript;
    }

    /**
     * @param configuring true while the options of a script (workflow) are being set up rather than run
     */
    public static void setConfiguringScript(boolean configuring) {
        configuringScript = configuring;
    }

    public static boolean isRunningFromScript() {
        return runningFromScript;
    }

    /**
     * @param running true while operations run as part of a script (workflow)
     */
    public static void setRunningFromScript(boolean running) {
        runningFromScript = running;
    }

    /**
     * @param show true if the search now being made should show the text it searches for (the user held Control
     *             when starting it); reset when the search ends
     */
    public static void setShowSearchText(boolean show) {
        showSearchText = show;
    }

    /**
     * @return true if the search being made should show the text it searches for
     */
    public static boolean isShowSearchText() {
        return showSearchText;
    }

    /**
     * @return true if a viewer may offer an external action its factory didn't declare: an installed distribution
     * ignores the plugin's mistake; a development run fails so the mistake is seen
     */
    public static boolean shouldIgnoreMissingExternalActions() {
        return ProductName.isRunningFromDistribution();
    }

    // ---------------------------------------------------------------------------------------------------------
    // Counters, documents kept loaded, memory

    /**
     * @param name what is counted; the same name always gives the same counter
     * @return a counter for diagnostics
     */
    public static AtomicInteger createCounter(String name) {
        return counters.computeIfAbsent(name, key -> new AtomicInteger());
    }

    private static final class RetainedDocument {
        final PluginDocument loaded;
        int holders = 0;

        RetainedDocument(PluginDocument loaded) {
            this.loaded = loaded;
        }
    }

    /**
     * Loads the document and keeps it loaded, so that changes made to it aren't lost by it being unloaded to save
     * memory, until {@link #release(AnnotatedPluginDocument)} is called as often as this.
     *
     * @throws DocumentOperationException if the document can't be loaded
     */
    public static void retain(AnnotatedPluginDocument document) throws DocumentOperationException {
        PluginDocument loaded = document.getDocument();
        synchronized (retainedDocuments) {
            retainedDocuments.computeIfAbsent(document, key -> new RetainedDocument(loaded)).holders++;
        }
    }

    /**
     * Lets a document kept loaded by {@link #retain(AnnotatedPluginDocument)} be unloaded again once no one else
     * keeps it.
     */
    public static void release(AnnotatedPluginDocument document) {
        synchronized (retainedDocuments) {
            RetainedDocument retained = retainedDocuments.get(document);
            if (retained == null) {
                Logs.warning("Released a document that was not retained: " + document.getName());
                return;
            }
            if (--retained.holders == 0) {
                retainedDocuments.remove(document);
            }
        }
    }

    /**
     * Empties the Java runtime's caches that the program can do without (resource bundles and, if asked, the bean
     * information kept per class, which holds classes and so keeps a plugin's class loader from being unloaded).
     *
     * @param includeClassCaches true to empty the caches kept per class too
     */
    public static void clearCache(boolean includeClassCaches) {
        ResourceBundle.clearCache();
        if (includeClassCaches) {
            Introspector.flushCaches();
        }
    }

    /**
     * Releases the memory known not to be needed (the caches of {@link #clearCache(boolean)}) and collects garbage.
     */
    public static void releaseUnusedMemory() {
        clearCache(true);
        System.gc();
    }

    /**
     * Called between the steps of a large task (e.g. before an operation's options are shown and before and after
     * it runs): releases unused memory if memory is running low.
     */
    public static void checkpoint() {
        if (lowMemoryChecker.isLowOnMemory()) {
            Logs.fine("Memory is low, releasing unused memory");
            releaseUnusedMemory();
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // Lists

    /**
     * @return an iterator just after the first element the predicate accepts (so its previous() is that element and
     * remove() or set() act on it), or null if it accepts none
     */
    public static <T> ListIterator<T> findFirst(List<T> list, Function<? super T, Boolean> predicate) {
        ListIterator<T> iterator = list.listIterator();
        while (iterator.hasNext()) {
            Boolean accepted = predicate.apply(iterator.next());
            if (accepted != null && accepted) {
                return iterator;
            }
        }
        return null;
    }
}
