/*
 * Sets up the application's shared services at startup. initialise sets the preferences factory
 * property and then calls installImplementations. installImplementations checks build conditions,
 * switches the default locale to English, installs each API implementation through its static
 * setter, plugs ServiceBridge into ListSearch, initialises documents, and attaches logging and
 * usage tracking. ServiceBridge answers ListSearch's requests by forwarding them to ISeekServices,
 * ServiceRegistry, the plugin classes and the clipboard helpers. Order matters: ServiceBridge is
 * registered only after the implementations it calls have been installed.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.core.documents.DocumentsInitializer;
import com.nordedex.core.services.GeneiousServiceNode;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.DocumentFields;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.logging.LogHandler;
import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.common.privateapi.ClipboardSupport;
import com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenationImplementation;
import com.nordedex.geneious.privateApi.NetworkLogImplementation;
import com.nordedex.geneious.privateApi.OperationPerformerImplementation;
import com.nordedex.geneious.privateApi.PrivateApiUtilitiesImplementation;
import com.nordedex.geneious.publicapi.components.ComponentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.databaseservice.QueryFactoryImplementation;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseServiceActions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.documents.XMLSerializerImplementation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintableFactoryImplementation;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.PluginUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.FileUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.ImportUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.ParentDescendantUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilitiesImplementation;
import com.nordedex.geneious.usagetracking.UsageTracking;
import com.nordedex.iseek.application.versioncheck.ReleaseListReader;
import com.nordedex.iseek.application.versioncheck.UpgradeVersion;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.plugin.LoadPlugins;
import com.nordedex.iseek.plugin.PluginDescriptor;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.iseek.plugin.operations.OperationManager;
import com.nordedex.utilities.GenBankAnnotationConverter;
import com.nordedex.utilities.LongDisplayedAsBytes;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

import jebl.gui.trees.treeviewer.painters.GeneiousHelpButtonGetter;

import org.virion.jam.panels.StatusProvider;

/**
 * Framework initialization.
 */
public class AppBootstrap {
    /**
     * Callback object that ListSearch uses once installImplementations has registered it. Each
     * method delegates to application-wide statics, so it holds no state of its own and any
     * instance behaves the same.
     */
    public static class ServiceBridge implements ListSearch.ApplicationServices {
        @Override
        public WritableDatabaseService getLocalDatabase() {
            return ISeekServices.getLocalDatabaseService();
        }

        @Override
        public WritableDatabaseService getPrimaryDatabase() {
            // Returns the same local service as getLocalDatabase, so callers asking for the
            // primary database get the local one.
            return ISeekServices.getLocalDatabaseService();
        }
        @Override
        public JComponent getDatabaseComponent(String name) {
            return ISeekServices.selectViewerInDatabasePanel(name);
        }
        @Override
        public void addDatabaseListener(PluginUtilities.WritableDatabaseServicesListener listener) {
            ISeekServices.addWritableDatabaseServicesListener(listener);
        }
        @Override
        public void removeDatabaseListener(PluginUtilities.WritableDatabaseServicesListener listener) {
            ISeekServices.removeWritableDatabaseServicesListener(listener);
        }
        @Override
        public void setDatabaseStatus(final String serviceName, final StatusProvider statusProvider) {
            // Runs through invokeNowOrLater because findDatabasePanel asserts it is on the event
            // dispatch thread. A service name with no registered node leaves the status unchanged,
            // since the lookup then returns null.
            ThreadUtilities.invokeNowOrLater(() -> {
                DatabaseServicePanel databasePanel = findDatabasePanel(serviceName);
                if(databasePanel != null) {
                    databasePanel.setStatusProvider(statusProvider);
                }
            });
        }

        /**
         * Returns null when no service node has this name and throws IllegalArgumentException when
         * the node's service is not a WritableDatabaseService. Otherwise it casts the node's panel
         * to DatabaseServicePanel.
         */
        private static DatabaseServicePanel findDatabasePanel(String name) {
            Utils.assertEventDispatchThread();
            GeneiousServiceNode node = ServiceRegistry.getServiceNode(name);
            if(node == null) {
                return null;
            } else if(node.getService() instanceof WritableDatabaseService) {
                return (DatabaseServicePanel) node.getPanel3(false, DocumentUtilitiesImplementation.getMenuHelper(), ServiceRegistry.getInstance());
            } else {
                throw new IllegalArgumentException(name + " is not a DatabaseService");
            }
        }
        @Override
        public boolean waitForService(String name, int timeoutInMilliseconds) {
            // Checks the registry over and over, with no pause, until the node exists and is
            // active or the deadline passes. The do-while always makes at least one check, so a
            // timeout of 0 still returns true for a service that is already active.
            long endTime = System.currentTimeMillis() + timeoutInMilliseconds;
            do {
                GeneiousServiceNode node = ServiceRegistry.getServiceNode(name);
                if(node != null && node.isActive()) {
                    return true;
                }
            } while(System.currentTimeMillis() < endTime);
            return false;
        }
        @Override
        public File getPluginDirectory() {
            return LoadPlugins.getPluginsFolder();
        }
        @Override
        public File getDataDirectory() {
            return LoadPlugins.getUserPluginsDirectory();
        }
        @Override
        public void selectService(String name) {
            ServiceRegistry.getInstance().setSelectedService(ServiceRegistry.getServiceNode(name), null, false);
        }
        @Override
        public List<String> listPluginDescriptions() {
            List<String> desc = new ArrayList<>();
            // Each entry is the plugin's class name, a space, then its version.
            for(PluginDescriptor descriptor : PluginManager.getInstalledPlugins()) {
                desc.add(descriptor.getClassName() + " " + descriptor.getPlugin().getVersion());
            }
            return desc;
        }
        @Override
        public boolean isOptionalFeatureEnabled() {
            return com.nordedex.geneious.publicapi.plugin.License.isProVersion();
        }
        @Override
        public void exportDocuments(List<AnnotatedPluginDocument> documents, SequenceDocument pssmBgProfile, ClipboardSupport.SelectionType selectionType, boolean sameRowsInBothPanes) {
            // Sums each document's DOCUMENT_SIZE field, read as LongDisplayedAsBytes, so the
            // clipboard helper gets the total byte size. An empty list gives 0.
            long totalBytes = 0;
            for(AnnotatedPluginDocument doc : documents) {
                totalBytes += ((LongDisplayedAsBytes)doc.getFieldValue(DocumentFields.DOCUMENT_SIZE.getCode())).longValue();
            }
            // The background profile is passed only when one is given, which selects the
            // constructor that takes it. Both variants get a fresh copy of the list, then an empty
            // string and null for the next two arguments.
            DocumentListSelection documentSelection = pssmBgProfile != null ?
                    new DocumentListSelection(new ArrayList<AnnotatedPluginDocument>(documents), "", null, selectionType, pssmBgProfile, false, sameRowsInBothPanes) :
                    new DocumentListSelection(new ArrayList<AnnotatedPluginDocument>(documents), "", null, selectionType, false, sameRowsInBothPanes);
            Utils.copyToClipboard(documentSelection, totalBytes, "document content");
        }
        @Override
        public List<AnnotatedPluginDocument> getClipboardDocuments() {
            // Returns null when the clipboard holds nothing of DocumentListSelection's flavor.
            // Otherwise it returns a new list, so callers can change it without touching the
            // selection.
            DocumentListSelection sel = (DocumentListSelection)GuiUtilities.getClipboardContents(DocumentListSelection.FLAVOR);
            if(sel == null) {
                return null;
            }
            return new ArrayList<AnnotatedPluginDocument>(sel.getDocuments());
        }
        @Override
        public SequenceDocument getCurrentSequence() {
            return Utils.getSequenceFromClipboard();
        }
        @Override
        public String getUpdateMessage() {
            ReleaseListReader releaseReader = ReleaseListReader.getInstance();
            if(releaseReader == null) {
                return null;
            }
            // Looks up the release entry for the current major version, passed as a string; for
            // example, major version 5 is requested as "5".
            UpgradeVersion update = releaseReader.getRelease(ProductName.getMajorVersionNumber() + "");
            if(update == null) {
                return null;
            }
            // The message is returned only when compareIgnoringMinorVersionNumbers reports the
            // release's version equal to the running version. A missing reader, a missing release
            // or any other version gives null.
            if(VersionUtilities.compareIgnoringMinorVersionNumbers(update.getVersion(), ProductName.getVersion()) == 0) {
                return update.getMessage();
            }
            return null;
        }
        @Override
        public List<String> listPluginNames() {
            List<String> pluginNames = new ArrayList<>();
            for(PluginDescriptor desc : PluginManager.getInstalledPlugins()) {
                // Unlike listPluginDescriptions, each entry uses the plugin's own name rather than
                // its class name, followed by a space and the version.
                pluginNames.add(desc.getPlugin().getName() + " " + desc.getPlugin().getVersion());
            }
            return pluginNames;
        }

        @Override
        public void runOperation(String name) {
            OperationManager.runOperationById(name);
        }
    }

    public static void initialise() {
        // Must be set before java.util.prefs first creates its factory, because the factory class
        // is read from this property only then.
        System.setProperty("java.util.prefs.PreferencesFactory", "com.nordedex.utilities.FilePreferencesFactory");

        installImplementations();
    }

    public static void installImplementations() {

        if(SystemUtilities.isWindows()) {
            System.setProperty("networkaddress.cache.ttl" , "600");
        }

        // Startup stops here if the product version is empty, before any implementation is
        // installed.
        if(Geneious.getVersion().isEmpty()) {
            throw new RuntimeException("Version shouldn't be empty");
        }

        // Non-release builds refuse to start without -ea; release builds skip this check.
        if(!ProductName.isRelease()) {
            boolean assertionsEnabled = false;
            // Only assigned when assertions are enabled
            assert assertionsEnabled = true;
            if (!assertionsEnabled) {
                throw new RuntimeException("Assertions should be enabled. Use -ea in commandline options");
            }
        }
        System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");

        // Its result is discarded. It is called while the platform locale is still the default,
        // before the next line switches the default to English.
        SystemUtilities.getDefaultLocale();
        Locale.setDefault(Locale.ENGLISH);
        // These setup calls run one after another and their return values are not used.
        // ServiceBridge, registered after them, calls ThreadUtilities and GuiUtilities, so it is
        // installed only once those implementation classes have been set.
        XMLSerializerImplementation.setImplementation();
        DocumentUtilitiesImplementation.setImplementation();

        GenBankAnnotationConverter.register();
        NetworkLogImplementation.setImplementation();
        OperationPerformerImplementation.setImplementation();
        PrivateApiUtilitiesImplementation.setImplementation();
        // Installs note type storage only when none is set yet, so an existing one is kept.
        if (NoteTypeStorage.getNoteTypeStorage() == null) {
            NoteTypeStorage.setImplementation();
        }
        ExtendedPrintableFactoryImplementation.initialise();
        PluginUtilitiesImplementation.setImplementation();
        FileUtilitiesImplementation.setImplementation();
        SequenceUtilitiesImplementation.setImplementation();
        ParentDescendantUtilitiesImplementation.setImplementation();
        GuiUtilitiesImplementation.setImplementation();
        GeneralUtilitiesImplementation.setImplementation();
        ThreadUtilitiesImplementation.setImplementation();
        ImportUtilitiesImplementation.setImplementation();
        QueryFactoryImplementation.setImplementation();
        ComponentUtilitiesImplementation.setImplementation();
        WritableDatabaseServiceActions.setImplemtation();
        SequenceConcatenationImplementation.setImplementation();
        GeneiousHelpButtonGetter.installImplementation();

        // From here on, ListSearch reaches application services through the bridge above.
        ListSearch.setApplicationServices(new ServiceBridge());

        DocumentsInitializer.initialise();

        // Loggers under com.nordedex that set no level of their own inherit INFO. Through parent
        // handlers, they also pass their records to LogHandler.
        Logger logger = Logger.getLogger("com.nordedex");
        logger.setLevel(Level.INFO);
        logger.addHandler(new LogHandler());

        // The lambda defers data collection: Utils.collectUsageData runs whenever UsageTracking
        // invokes it, not during startup.
        UsageTracking.register(() -> Utils.collectUsageData());
    }
}
