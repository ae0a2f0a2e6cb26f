package com.nordedex.iseek.application;

import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.core.documents.DocumentSupport;
import com.nordedex.core.services.ManagedService;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.logging.LogHandler;
import com.nordedex.geneious.common.privateapi.ClipboardSupport;
import com.nordedex.geneious.common.privateapi.LocalDatabaseServices;
import com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenationImplementation;
import com.nordedex.geneious.privateApi.NetworkLogImplementation;
import com.nordedex.geneious.privateApi.OperationPerformerImplementation;
import com.nordedex.geneious.privateApi.PrivateApiUtilitiesImplementation;
import com.nordedex.geneious.publicapi.components.ComponentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.databaseservice.QueryFactoryImplementation;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseServiceActions;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseUtilitiesImplementation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.documents.XMLSerializerImplementation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.ImportedFileOriginalTextImplementation;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintableFactoryImplementation;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.PluginUtilitiesImplementation;
import com.nordedex.geneious.publicapi.plugin.PrivateUtilitiesImplementation;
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
        System.setProperty("java.util.prefs.PreferencesFactory", "com.nordedex.utilities.FilePreferencesFactory");
        setUpImplementations();
    }

    public static class ISeekPluginHost implements LocalDatabaseServices.Provider {

        @Override
        public WritableDatabaseService getDatabaseService() {
            return ISeekServices.getLocalDatabaseService();
        }

        @Override
        public WritableDatabaseService getWritableDatabaseService() {
            return ISeekServices.getLocalDatabaseService();
        }

        @Override
        public JComponent getServicePanel(String viewClassName) {
            return ISeekServices.selectViewerInDatabasePanel(viewClassName);
        }

        @Override
        public void addServicesListener(PluginUtilities.WritableDatabaseServicesListener servicesListener) {
            ISeekServices.addWritableDatabaseServicesListener(servicesListener);
        }

        @Override
        public void removeServicesListener(PluginUtilities.WritableDatabaseServicesListener servicesListener) {
            ISeekServices.removeWritableDatabaseServicesListener(servicesListener);
        }

        @Override
        public void setStatusProvider(String viewClassName, final StatusProvider statusProvider) {
            ThreadUtilities.invokeNowOrLater(() -> {
                      DatabaseServicePanel databasePanel = findDatabasePanel(viewClassName);
                      if (databasePanel != null) {
                          databasePanel.setStatusProvider(statusProvider);
                      }
            });
        }

        private static DatabaseServicePanel findDatabasePanel(final String viewID) {
            Utils.assertEventDispatchThread();
            ManagedService service = ServiceRegistry.getService(viewID);
            if(service == null) {
                return null;
            }
            if(!(service.getService() instanceof WritableDatabaseService)) {
                throw new IllegalArgumentException(viewID + " is not a DatabaseService");
            }
            return (DatabaseServicePanel)service.getComponent(false, DocumentUtilitiesImplementation.getMenuHelper(), ServiceRegistry.getInstance());
        }

        @Override
        public boolean waitForService(String viewPluginId, int timeoutInMilliseconds) {
            long timeout = System.currentTimeMillis() + timeoutInMilliseconds;
            do {
                ManagedService service = ServiceRegistry.getService(viewPluginId);
                if(service != null && service.isReady()) {
                    return true;
                }
            }
            while(System.currentTimeMillis() < timeout);
            return false;
        }

        @Override
        public File getPluginFolder() {
            return LoadPlugins.getPluginFolder();
        }

        @Override
        public File getUserPluginFolder() {
            return LoadPlugins.getUserPluginsDirectory();
        }

        @Override
        public void selectService(String pluginId) {
            ServiceRegistry.getInstance().setSelectedService(ServiceRegistry.getService(pluginId), null, false);
        }

        @Override
        public List<String> getPluginIdsAndVersions() {
            List<String> results = new ArrayList<>();
            for (PluginDescriptor plugin : PluginManager.getInstalledPlugins()) {
                results.add(plugin.getClassName() + " " + plugin.getPlugin().getVersion());
            }
            return results;
        }

        @Override
        public boolean isLicenseValid() {
            return LicenseStatus.isValid();
        }

        @Override
        public void copyDocumentsToClipboard(List<AnnotatedPluginDocument> documents, SequenceDocument selectedDocument, ClipboardSupport.SelectionType selectionType, boolean copyMultipleSequences) {
            long totalSize = 0;
            for(AnnotatedPluginDocument document : documents) {
                totalSize += ((LongDisplayedAsBytes)document.getFieldValue(com.nordedex.geneious.common.DocumentFields.DOCUMENT_SIZE.getCode())).longValue();
            }

            Utils.copyToClipboard(selectedDocument != null ? new DocumentListSelection(new ArrayList<>(documents), "", null, selectionType, selectedDocument, false, copyMultipleSequences) :
                    new DocumentListSelection(new ArrayList<>(documents), "", null, selectionType, false, copyMultipleSequences), totalSize, "document content");
        }

        @Override
        public List<AnnotatedPluginDocument> getClipboardDocuments() {
            DocumentListSelection selection = (DocumentListSelection)GuiUtilities.getClipboardContents(DocumentListSelection.DATA_FLAVOR);
            return selection == null ? null : new ArrayList<>(selection.getDocuments());
        }

        @Override
        public SequenceDocument getClipboardSequence() {
            return Utils.getSequenceFromClipboard();
        }

        @Override
        public String getUpdateMessage() {
            ReleaseListReader parser = ReleaseListReader.getInstance();
            if(parser == null) {
                return null;
            }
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
        public List<String> getPluginNamesAndVersions() {
            List<String> results = new ArrayList<>();
            for(PluginDescriptor plugin : PluginManager.getInstalledPlugins()) {
                results.add(plugin.getPlugin().getName() + " " + plugin.getPlugin().getVersion());
            }
            return results;
        }

        @Override
        public void invokeOperation(String operationId) {
            OperationManager.runOperationById(operationId);
        }
    }

    public static void setUpImplementations() {
        if(SystemUtilities.isWindows()){
            System.setProperty("networkaddress.cache.ttl", "600");
        }

        if (Geneious.getVersion().isEmpty()) {
            throw new RuntimeException("Version shouldn't be empty");
        }
        if (!ProductName.isReleaseBuild()) {
            boolean assertionsEnabled = false;
            assert assertionsEnabled = true;
            if (!assertionsEnabled) {
                throw new RuntimeException("Assertions should be enabled. Use -ea in commandline options");
            }
        }

        System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
        SystemUtilities.getDefaultLocale();
        Locale.setDefault(Locale.ENGLISH);

        XMLSerializerImplementation.setImplementation();
        ImportedFileOriginalTextImplementation.setImplementation();
        DocumentUtilitiesImplementation.setImplementation();
        GenBankAnnotationConverter.register();
        NetworkLogImplementation.setImplementation();
        OperationPerformerImplementation.setImplementation();
        PrivateApiUtilitiesImplementation.setImplementation();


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

        WritableDatabaseUtilitiesImplementation.setImplementation();
        PrivateUtilitiesImplementation.setImplementation();
        WritableDatabaseServiceActions.setImplemtation();

        SequenceConcatenationImplementation.setImplementation();

        GeneiousHelpButtonGetter.installImplementation();

        LocalDatabaseServices.setProvider(new ISeekPluginHost());

        DocumentSupport.initialise();

        Logger logger = Logger.getLogger("com.nordedex");
        logger.setLevel(Level.INFO);
        logger.addHandler(new LogHandler());
        com.nordedex.geneious.usagetracking.UsageTracking.register(() -> Utils.collectUsageData());

    }
}
