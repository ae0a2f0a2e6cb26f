/*
 * Backs PrivateApiUtilities with application internals: setImplementation registers one instance,
 * and most methods then delegate straight to static helpers for licensing, properties, services
 * and documents. A few add logic of their own. Certificate registration validates its input and
 * maps license errors. Two deprecated cloud-login flags are kept as strings in a Java preferences
 * node. Plugin installation runs on its own thread. Geneious-file import collects documents into a
 * list while its callback adds nothing.
 */
package com.nordedex.geneious.privateApi;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DisplayableFieldsManager;
import com.nordedex.core.documents.DocumentCollection;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.properties.ApplicationProperties;
import com.nordedex.geneious.common.talkback.client.TalkbackMemoryUtils;
import com.nordedex.geneious.privateApi.preferences.JavaPreferencesStorer;
import com.nordedex.geneious.privateApi.preferences.SingleValueStorer;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryImplementation;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.application.ISeekServices;
import com.nordedex.iseek.application.LocalDatabaseExporterImporter;
import com.nordedex.iseek.application.LocalImportResult;
import com.nordedex.iseek.application.ImportProgress;
import com.nordedex.iseek.application.globalSearch.GlobalSearchManager;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseState;
import com.nordedex.iseek.license.registration.LicenseKeyRegistrationValue;
import com.nordedex.iseek.license.registration.RegistrationManager;
import com.nordedex.iseek.plugin.DownloadablePluginInformation;
import com.nordedex.iseek.plugin.PluginDownloadManager;
import com.nordedex.utilities.DocumentHistoryFactory;
import com.nordedex.utilities.OverrideProperties;
import com.nordedex.utilities.Utils;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;
import java.util.prefs.BackingStoreException;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public class PrivateApiUtilitiesImplementation implements PrivateApiUtilities.Implementation {

    private PrivateApiUtilitiesImplementation() {
    }

    private static boolean implementationSet = false;

    /**
     * synchronized guards the plain boolean flag, so concurrent first calls still register only
     * one instance; later calls leave the existing one in place.
     */
    public static synchronized void setImplementation() {
        if(!implementationSet) {
            PrivateApiUtilities.setImplementation(new PrivateApiUtilitiesImplementation());
        }
        implementationSet = true;
    }

    public List<WritableDatabaseService> getLocalDatabaseServices() {
        return ISeekServices.getWritableDatabaseServices();
    }

    public void removeDisplayableFields(Class<? extends PluginDocument> pluginClass, List<String> fieldCodes) {
        DisplayableFieldsManager.removeFields(pluginClass, fieldCodes);
    }

    public boolean shutdownGeneious() {
        // The shutdown attempt goes through ThreadUtilities.invokeNowOrWait, and the Boolean from
        // tryShutdown is returned once it has run.
        return ThreadUtilities.invokeNowOrWait(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The cast assumes the main frame is an ISeekFrame; canShutdownGeneious only
                // checks that some main frame exists, not its type.
                return ((ISeekFrame) GuiUtilities.getMainFrame()).tryShutdown(true, true, null, null);
            }
        });
    }

    public boolean canShutdownGeneious() {
        return GuiUtilities.getMainFrame() != null;
    }

    /**
     * A simple helper method for showing a Talkback dialog.
     *
     * @param throwable the {@link Throwable} to show a talkback dialog for.
     */
    public void displayTalkbackDialog(Throwable throwable) {
        ErrorUtilities.reportError(throwable);
    }

    public Lock getCurrentlyViewedDocumentsReadBlockingLock() {
        // Returns null in three cases: outside the client, when the selected service panel is not
        // a DatabaseServicePanel, or when that panel's table has no document collection, so
        // callers must handle a null lock.
        if (!Geneious.isClient()) {
            return null;
        }
        if (ServiceRegistry.getInstance().getSelectedServicePanel() instanceof
                DatabaseServicePanel panel) {
            DocumentCollection documents = panel.getDocumentTablePanel().getDocuments();
            if (documents != null) {
                return documents.getReadBlockingLock();
            }
        }
        return null;
    }

    @Override
    public void registerSaasCertificate(String licenseeName, String certificate) throws PrivateApiUtilities.LicenseException {
        // Input checks run in order: a null or empty certificate raises IllegalArgumentException,
        // while a string that is not a Flexnet key raises LicenseException.
        if (certificate == null) {
            throw new IllegalArgumentException("Certificate cannot be null");
        }
        if (certificate.length() == 0) {
            throw new IllegalArgumentException("Certificate cannot be empty");
        }
        if (!LicenseKeyRegistrationValue.isFlexnetKey(certificate)) {
            throw new PrivateApiUtilities.LicenseException("Certificate is invalid");
        }
        try {
            RegistrationManager.applyLicenseKey(certificate, true);
        } catch (InvalidLicenseException e) {
            // An InvalidLicenseException whose message begins with the already-registered text
            // becomes the AlreadyRegistered subtype so callers can tell it apart; any other keeps
            // its message in a plain LicenseException.
            if(e.getMessage().startsWith(LicenseState.ALREADY_REGISTERED_MESSAGE)) {
                throw new PrivateApiUtilities.LicenseException.AlreadyRegistered();
            }
            throw new PrivateApiUtilities.LicenseException(e.getMessage());
        }
    }

    @Override
    public void deleteSaasCertificate() throws BackingStoreException {
    }

    @Override
    public SaasCertificateDetails getSaasCertificateDetails() {
        return null;
    }


    /**
     * Both deprecated cloud-login methods store their flag under this key inside the preferences
     * node named by cloudPluginKey.
     */
    private static final String hasLoggedInBeforeKey = "HasLoggedInBefore";
    private static final String cloudPluginKey = "GeneiousCloudPlugin";


    @Override @Deprecated
    public boolean setUserLoggedInAtLeastOnceToCloud(boolean userHasLoggedIn) {
        // The boolean is stored as the text "true" or "false", and setPreference's result says
        // whether the stored value changed.
        return setPreference(hasLoggedInBeforeKey, cloudPluginKey, ""+userHasLoggedIn);
    }

    @Override @Deprecated
    public boolean hasUserLoggedInAtLeastOnceToCloud() {
        // parseBoolean gives false for a null value or for any text other than "true" in any case,
        // so a flag that was never set reads as not logged in.
        return Boolean.parseBoolean(getPreference(hasLoggedInBeforeKey, cloudPluginKey));
    }

    @Override @Nullable
    public URL getCloudManifestUrlLocation() throws MalformedURLException {
        // If the override property is unset, there is no manifest URL, and the method returns null
        // rather than raising an error.
        String value = OverrideProperties.get("cloud-server-manifest-link");
        if(value == null) {
            return null;
        }
        try {
            //noinspection deprecation
            return new URL(value);
        } catch (MalformedURLException e) {
            // A malformed value is rethrown with a message that names the property and quotes the
            // value.
            throw new MalformedURLException("Invalid URL configured in cloud-server-manifest-link: " + value);
        }
    }

    @Override
    public String getCloudFeatureLicenseId() {
        // The LKS token wins when present; otherwise the license key is used, so the result is
        // null only if both are null.
        String cloudKey = GeneiousLicenseImplementation.getLksToken();
        String licenseKey = GeneiousLicenseImplementation.getLicenseKey();
        if (cloudKey == null) {
            cloudKey = licenseKey; //use the License key if no LKS token available
        }
        return cloudKey;
    }

    @Override
    public String getIsulSessionToken() { return GeneiousLicenseImplementation.getIsulSessionToken(); }

    @Override
    public String getIsulActivationToken() { return GeneiousLicenseImplementation.getIsulActivationToken(); }

    @Nullable
    @Override
    public String getLicenseModality() { return GeneiousLicenseImplementation.getLicenseModality(); }

    @Override
    public String getLicenseStatusForReporting(boolean splitOutSubscription) {
        return GeneiousLicenseImplementation.getLicenseStatusForReporting(splitOutSubscription);
    }

    @Override
    public String getLicenseSubtype() {
        return GeneiousLicenseImplementation.getLicenseSubtype();
    }

    @Override
    public Date getLicenseExpiryDate() {
        return GeneiousLicenseImplementation.getExpiryDate();
    }

    @Override
    public String getIsulSubscriptionPlanCode() {
        return GeneiousLicenseImplementation.getIsulSubscriptionPlanCode();
    }

    public boolean isTrialLicense() {
        return GeneiousLicenseImplementation.getLicenseType().isTrialLicense();
    }

    @Override
    public boolean isRunningFromAReleaseDistribution() {
        return Utils.isReleaseBuild();
    }

    @Override
    public String getPropertyAsString(String key) {
        return ApplicationProperties.getInstance().getProperty(key);
    }

    @Override
    public List<AnnotatedPluginDocument> importDocumentsFromGeneiousFileWithoutUrnChanges(File file, ProgressListener progressListener) throws DocumentImportException {
        ImportProgress importProgress = new ImportProgress();
        // Both addDocument methods return null and add nothing themselves; a successful import
        // returns the list handed to importDocuments.
        DocumentFileImporter.ImportCallback callback = new DocumentFileImporter.ImportCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument newDocument) {
                return null;
            }
        };
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        LocalImportResult result = LocalDatabaseExporterImporter.importDocuments(file, null, callback, documents, importProgress, progressListener, true, false);
        // Outcomes map three ways. Success returns the list. A failure carrying an exception
        // becomes a DocumentImportException with the result's error message. A failure with no
        // exception is treated as cancellation.
        if (result.isSuccess()) {
            return documents;
        } else if(result.getException() != null) {
            throw new DocumentImportException(result.getException(), result.getErrorMessage());
        } else {
            throw new DocumentImportException.Canceled();
        }
    }

    @Override
    public URN assignNewDocumentUrnAndGetOriginalUrn(Element element, URN newUrn) {
        return AnnotatedDocumentImplementation.assignUrn(element, newUrn);
    }

    private String getPreference(String key, String storageNode) {
        // A new storer is built on every call over the storageNode child of the Java preferences
        // store, reading the one value kept under key.
        SingleValueStorer  storer = new SingleValueStorer(key, new JavaPreferencesStorer().getChild(storageNode));
        return storer.get();
    }

    private boolean setPreference(String key, String storageNode, String newValue) {
        SingleValueStorer  storer = new SingleValueStorer(key, new JavaPreferencesStorer().getChild(storageNode));
        // The old value is read before writing so the return can report a change. Stored "true"
        // then "true" gives false, stored null then "false" gives true, and stored "false" then
        // "true" gives true.
        String existingValue = storer.get();
        storer.put(newValue);
        if (existingValue == null) {
            return newValue != null;
        }
        return !existingValue.equals(newValue);
    }

    @Override
    public void selectService(String serviceUniqueId) {
        // When no service matches the id, the call does nothing; otherwise the tree selection is
        // handed to invokeNowOrLater.
        GeneiousService service = ServiceUtilities.getService(serviceUniqueId);
         if(service != null) {
              ThreadUtilities.invokeNowOrLater(() -> GlobalSearchManager.selectServiceInTree(service));
         }
    }

    @Override
    public void installPlugin(String pluginClassName, SimpleListener completionListener, Component owner,
                               boolean isUpgrade) {
        // The fetch and install run on a new named thread, so the caller does not wait on the
        // network; only IOException is caught there, and it is shown to the user as a message
        // dialog.
        new Thread(() -> {
            try {
                List<DownloadablePluginInformation> availablePlugins =
                        PluginDownloadManager.getAvailablePlugins(false, PluginDownloadManager.AnnouncementType.CHECK_FOR_ANY, true);
                // Objects.equals matches the class name exactly and tolerates null names; if
                // nothing matches, the empty list is still passed to installPlugins.
                List<DownloadablePluginInformation> pluginsToInstall = availablePlugins.stream()
                        .filter(pluginInformation -> Objects.equals(pluginInformation.getClassName(), pluginClassName))
                        .collect(Collectors.toList());
                PluginDownloadManager.installPlugins(pluginsToInstall, completionListener, owner, isUpgrade, false);
            } catch (IOException e) {
                Dialogs.showMessageDialog("<b>Couldn't get Plugin Information</b>\n\nThe installation information for the plugin could not be loaded:\n"
                        + e.getMessage()
                        + "\nPlease <i>contact support</i> if this issue persists.\n\nThis may be because you need to use a proxy server, "
                        + "you don't have an internet connection or the server is temporarily unavailable. Proxy server settings are available in the "
                        + "preferences under \"General\".");
            }
        }, "PrivateAPI plugin installation: com.nordedex.geneious.privateApi.PrivateApiUtilitiesImplementation.installPlugin").start();
    }

    @Override
    public void reinitializeDocumentHistory(AnnotatedPluginDocument document, ElementProvider historyProvider) throws IOException {
        // Documents of any other AnnotatedPluginDocument type are left unchanged without an error.
        if(document instanceof AnnotatedDocumentImplementation) {
            AnnotatedDocumentImplementation annotatedDoc = (AnnotatedDocumentImplementation) document;
            // The history comes from a factory, so historyProvider.getElement runs each time the
            // factory is invoked rather than here, and it is given an empty progress listener.
            annotatedDoc.setHistoryProvider((DocumentHistoryFactory) () -> new DocumentHistoryImplementation(annotatedDoc, historyProvider.getElement(ProgressListener.EMPTY)));
        }
    }

    @Override
    public boolean showDevOnlyTools() {
        return ProductName.isDevOnlyToolsEnabled();
    }

    @Override
    public String getBuildDate() {
        return ProductName.getBuildDate();
    }

    @Override
    public String getMemoryUsageSummary() {
        // The raw memory usage comes from ProductName, and TalkbackMemoryUtils.format turns it
        // into the returned text.
        return TalkbackMemoryUtils.format(ProductName.getMemoryUsage());
    }
}
