/*
 * Prepares the process so plugins can load outside the main application. initialise selects the
 * file-based preferences factory, then setUpImplementations does the rest of the setup. That
 * includes checking the build, setting system properties and the locale, installing the
 * implementations behind the plugin API, and registering ISeekPluginHost as ListSearch's
 * application services. It then configures logging and usage tracking. ISeekPluginHost answers
 * plugin requests by delegating to ISeekServices, ServiceRegistry, PluginManager, the clipboard
 * utilities and the release list reader, and moves panel work onto the event dispatch thread.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.core.documents.DocumentsInitializer;
import com.nordedex.core.services.GeneiousServiceNode;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.logging.LogHandler;
import com.nordedex.geneious.common.privateapi.ClipboardSupport;
import com.nordedex.geneious.common.privateapi.ListSearch;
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
import com.nordedex.iseek.application.versioncheck.UpgradeVersion;
import com.nordedex.iseek.application.versioncheck.ReleaseListReader;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.plugin.PluginDescriptor;
import com.nordedex.iseek.plugin.LoadPlugins;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.iseek.plugin.operations.OperationManager;
import com.nordedex.utilities.LongDisplayedAsBytes;
import com.nordedex.utilities.GenBankAnnotationConverter;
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
 * Sets up the system properties and Geneious implementations that are needed before plugins can be loaded.
 */
public class ISeekBootstrap {
    /**
     * Completely sets up the Geneious implementations etc so that plugins can be loaded outside of the main
     * application.
     */
    public static void initialise() {
        // Must be set before any preferences node is created, because Java reads this factory
        // property only when the preferences factory is first needed. After that,
        // Preferences.userNodeForPackage calls go through the named factory.
        System.setProperty("java.util.prefs.PreferencesFactory", "com.nordedex.utilities.FilePreferencesFactory");
        setUpImplementations();
    }

    /**
     * Plugin-facing services with no state of their own. Every method forwards to application-wide
     * singletons or static helpers.
     */
    public static class ISeekPluginHost implements ListSearch.ApplicationServices {

        @Override
        public WritableDatabaseService getLocalDatabase() {
            return ISeekServices.getLocalDatabaseService();
        }

        @Override
        public WritableDatabaseService getPrimaryDatabase() {
            // Both database getters return ISeekServices' local database service.
            return ISeekServices.getLocalDatabaseService();
        }

        @Override
        public JComponent getDatabaseComponent(String viewClassName) {
            return ISeekServices.selectViewerInDatabasePanel(viewClassName);
        }

        @Override
        public void addDatabaseListener(PluginUtilities.WritableDatabaseServicesListener servicesListener) {
            ISeekServices.addWritableDatabaseServicesListener(servicesListener);
        }

        @Override
        public void removeDatabaseListener(PluginUtilities.WritableDatabaseServicesListener servicesListener) {
            ISeekServices.removeWritableDatabaseServicesListener(servicesListener);
        }

        @Override
        public void setDatabaseStatus(String viewClassName, final StatusProvider statusProvider) {
            // findDatabasePanel asserts the event dispatch thread, so the lookup and update run
            // through invokeNowOrLater. An unknown view id leaves every status unchanged.
            ThreadUtilities.invokeNowOrLater(() -> {
                      DatabaseServicePanel databasePanel = findDatabasePanel(viewClassName);
                      if (databasePanel != null) {
                          databasePanel.setStatusProvider(statusProvider);
                      }
            });
        }

        private static DatabaseServicePanel findDatabasePanel(final String viewID) {
            Utils.assertEventDispatchThread();
            // Returns null when no service is registered under the id, and throws
            // IllegalArgumentException when the service is not a writable database service.
            // Otherwise its panel is cast to DatabaseServicePanel.
            GeneiousServiceNode service = ServiceRegistry.getServiceNode(viewID);
            if(service == null) {
                return null;
            }
            if(!(service.getService() instanceof WritableDatabaseService)) {
                throw new IllegalArgumentException(viewID + " is not a DatabaseService");
            }
            return (DatabaseServicePanel)service.getPanel3(false, DocumentUtilitiesImplementation.getMenuHelper(), ServiceRegistry.getInstance());
        }

        @Override
        public boolean waitForService(String viewPluginId, int timeoutInMilliseconds) {
            // The registry is polled until the service exists and is active, or the deadline
            // passes. The do-while checks at least once, so a timeout of 0 still gives one check.
            // With 500, checking continues for about half a second before returning false.
            long timeout = System.currentTimeMillis() + timeoutInMilliseconds;
            do {
                GeneiousServiceNode service = ServiceRegistry.getServiceNode(viewPluginId);
                if(service != null && service.isActive()) {
                    return true;
                }
            }
            while(System.currentTimeMillis() < timeout);
            return false;
        }

        @Override
        public File getPluginDirectory() {
            return LoadPlugins.getPluginsFolder();
        }

        @Override
        public File getDataDirectory() {
            // Comes from a different LoadPlugins call than getPluginDirectory: the user plugins
            // directory.
            return LoadPlugins.getUserPluginsDirectory();
        }

        @Override
        public void selectService(String pluginId) {
            ServiceRegistry.getInstance().setSelectedService(ServiceRegistry.getServiceNode(pluginId), null, false);
        }

        @Override
        public List<String> listPluginDescriptions() {
            List<String> results = new ArrayList<>();
            for (PluginDescriptor plugin : PluginManager.getInstalledPlugins()) {
                // Each entry is the class name, a space, then the version. listPluginNames builds
                // the same list with display names instead.
                results.add(plugin.getClassName() + " " + plugin.getPlugin().getVersion());
            }
            return results;
        }

        @Override
        public boolean isOptionalFeatureEnabled() {
            return com.nordedex.geneious.publicapi.plugin.License.isProVersion();
        }

        @Override
        public void exportDocuments(List<AnnotatedPluginDocument> documents, SequenceDocument selectedDocument, ClipboardSupport.SelectionType selectionType, boolean copyMultipleSequences) {
            long totalSize = 0;
            for(AnnotatedPluginDocument document : documents) {
                // Adds up each document's DOCUMENT_SIZE field, stored as a LongDisplayedAsBytes,
                // to give copyToClipboard the total size being copied.
                totalSize += ((LongDisplayedAsBytes)document.getFieldValue(com.nordedex.geneious.common.DocumentFields.DOCUMENT_SIZE.getCode())).longValue();
            }

            // When a sequence is selected, the selection carries it. Both forms copy the documents
            // into a new ArrayList, so later changes to the caller's list do not reach the
            // clipboard.
            Utils.copyToClipboard(selectedDocument != null ? new DocumentListSelection(new ArrayList<>(documents), "", null, selectionType, selectedDocument, false, copyMultipleSequences) :
                    new DocumentListSelection(new ArrayList<>(documents), "", null, selectionType, false, copyMultipleSequences), totalSize, "document content");
        }

        @Override
        public List<AnnotatedPluginDocument> getClipboardDocuments() {
            DocumentListSelection selection = (DocumentListSelection)GuiUtilities.getClipboardContents(DocumentListSelection.FLAVOR);
            // Returns null when the clipboard holds no document list selection; otherwise returns
            // a fresh list of its documents.
            return selection == null ? null : new ArrayList<>(selection.getDocuments());
        }

        @Override
        public SequenceDocument getCurrentSequence() {
            return Utils.getSequenceFromClipboard();
        }

        @Override
        public String getUpdateMessage() {
            ReleaseListReader parser = ReleaseListReader.getInstance();
            if(parser == null) {
                return null;
            }
            // Finds the release entry for this major version. Its message is returned only when
            // that release equals the running version, ignoring minor version numbers; every other
            // case returns null.
            UpgradeVersion update = parser.getRelease(ProductName.getMajorVersionNumber() + "");
            if(update == null) {
                return null;
            }
            if(VersionUtilities.compareIgnoringMinorVersionNumbers(update.getVersion(), ProductName.getVersion()) == 0) {
                return update.getMessage();
            } else {
                return null;
            }
        }

        @Override
        public List<String> listPluginNames() {
            List<String> results = new ArrayList<>();
            for(PluginDescriptor plugin : PluginManager.getInstalledPlugins()) {
                results.add(plugin.getPlugin().getName() + " " + plugin.getPlugin().getVersion());
            }
            return results;
        }

        @Override
        public void runOperation(String operationId) {
            OperationManager.runOperationById(operationId);
        }
    }

    public static void setUpImplementations() {
        // Only on Windows is the network address cache lifetime set, to 600.
        if(SystemUtilities.isWindows()){
            System.setProperty("networkaddress.cache.ttl", "600");
        }

        // Stops startup at once when the build carries no version string.
        if (Geneious.getVersion().isEmpty()) {
            throw new RuntimeException("Version shouldn't be empty");
        }
        if (!ProductName.isReleaseBuild()) {
            boolean assertionsEnabled = false;
            // The assignment inside assert runs only when assertions are enabled. Without -ea the
            // flag stays false, and a non-release build throws here.
            assert assertionsEnabled = true;
            if (!assertionsEnabled) {
                throw new RuntimeException("Assertions should be enabled. Use -ea in commandline options");
            }
        }

        // Names the JDK's internal Xerces SAX parser factory, which SAXParserFactory.newInstance
        // checks this property for first.
        System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
        // Called while the JVM's original default locale is still in place, before the next line
        // replaces it with English. Its return value is not used here.
        SystemUtilities.getDefaultLocale();
        Locale.setDefault(Locale.ENGLISH);

        // Installs the implementations the public plugin API relies on. All of these run before
        // plugins can load, which is the purpose of initialise.
        XMLSerializerImplementation.setImplementation();
        DocumentUtilitiesImplementation.setImplementation();
        GenBankAnnotationConverter.register();
        NetworkLogImplementation.setImplementation();
        OperationPerformerImplementation.setImplementation();
        PrivateApiUtilitiesImplementation.setImplementation();


        // Keeps a note type storage that is already installed rather than replacing it.
        if (NoteTypeStorage.getNoteTypeStorage() == null) {
            NoteTypeStorage.setImplementation();
        }

        //Implementation of com.nordedex.geneious.publicapi.plugin.ExtendedPrintable factory.
        ExtendedPrintableFactoryImplementation.initialise();
        PluginUtilitiesImplementation.setImplementation();
        FileUtilitiesImplementation.setImplementation();
        SequenceUtilitiesImplementation.setImplementation();
        ParentDescendantUtilitiesImplementation.setImplementation();
        GuiUtilitiesImplementation.setImplementation();
        GeneralUtilitiesImplementation.setImplementation();
        ImportUtilitiesImplementation.setImplementation();
        QueryFactoryImplementation.setImplementation();
        ComponentUtilitiesImplementation.setImplementation();

        WritableDatabaseServiceActions.setImplemtation();

        SequenceConcatenationImplementation.setImplementation();

        GeneiousHelpButtonGetter.installImplementation();

        ListSearch.setApplicationServices(new ISeekPluginHost());

        // Runs after the API implementations and the ListSearch services are in place.
        DocumentsInitializer.initialise();

        Logger logger = Logger.getLogger("com.nordedex");
        // INFO applies to the com.nordedex logger and to loggers beneath that name that set no
        // level of their own.
        logger.setLevel(Level.INFO);
        logger.addHandler(new LogHandler());
        // The lambda defers Utils.collectUsageData until usage tracking calls it, rather than
        // collecting data now.
        com.nordedex.geneious.usagetracking.UsageTracking.register(() -> Utils.collectUsageData());

    }
}
