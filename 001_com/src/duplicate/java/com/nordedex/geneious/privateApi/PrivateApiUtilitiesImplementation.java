/*
 * Implements the private utility contract by forwarding each call to the application's licensing,
 * preferences, import, plugin, service and GUI subsystems. setImplementation must run once before
 * PrivateApiUtilities can use it, and it registers a single instance. Most methods delegate
 * directly, and a few add their own handling. The certificate registration path validates its
 * input and maps license failures to PrivateApiUtilities.LicenseException. The two cloud login
 * flag methods share one stored preference through readPreference and writePreference. Plugin
 * installation runs on its own thread, and service selection and shutdown are routed through
 * ThreadUtilities.
 */
package com.nordedex.geneious.privateApi;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DisplayableFieldsManager;
import com.nordedex.core.documents.DocumentCollection;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.DeveloperTools;
import com.nordedex.geneious.common.properties.ApplicationProperties;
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
import com.nordedex.iseek.application.ExportContext;
import com.nordedex.iseek.application.ImportSettings;
import com.nordedex.iseek.application.globalSearch.GlobalSearchHelper;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseState;
import com.nordedex.iseek.license.registration.LicenseKeyRegistrationValue;
import com.nordedex.iseek.license.registration.LicenseRegistration;
import com.nordedex.iseek.plugin.PluginDownloadManager;
import com.nordedex.utilities.Configuration;
import com.nordedex.utilities.HistoryFactory;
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
    
    /**
     * Preference key under the CLOUD_PLUGIN_KEY node that holds the cloud login flag as the text
     * "true" or "false".
     */
    private static final String LOGGED_IN_BEFORE_KEY = "HasLoggedInBefore";
    private static final String CLOUD_PLUGIN_KEY = "GeneiousCloudPlugin";

    /**
     * The constructor is private, so the only instance is the one that setImplementation creates.
     */
    private PrivateApiUtilitiesImplementation() {
    }

    /**
     * Guarded by the class lock through the synchronized setImplementation, so concurrent first
     * calls register just one instance.
     */
    private static boolean initialized = false;
    public static synchronized void setImplementation() {
        if (!initialized) {
            PrivateApiUtilities.setImplementation(new PrivateApiUtilitiesImplementation());
            initialized = true;
        }

    }

    @Override
    public List<WritableDatabaseService> getLocalDatabaseServices() {
        return ISeekServices.getWritableDatabaseServices();
    }

    public void removeDisplayableFields(Class<? extends PluginDocument> pluginClass, final List<String> fieldCodes) {
        DisplayableFieldsManager.removeDisplayableFields(pluginClass, fieldCodes);
    }

    @Override
    public boolean shutdownGeneious() {
        // invokeNowOrWait runs the shutdown attempt through ThreadUtilities and blocks until it
        // returns, so the caller receives tryShutdown's boolean result. The main frame is cast to
        // ISeekFrame and must not be null here, so canShutdownGeneious should be checked first.
        return ThreadUtilities.invokeNowOrWait(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return ((ISeekFrame) GuiUtilities.getMainFrame()).tryShutdown(true, true, null, null);
            }
        });
    }

    /**
     * Returns true if there is a main frame through which Geneious can be shut down.
     */
    public boolean canShutdownGeneious() {
        return GuiUtilities.getMainFrame() != null;
    }

    public void displayTalkbackDialog(Throwable throwable) {
        ErrorUtilities.showTalkbackDialog(throwable);
    }

    @Override
    public Lock getCurrentlyViewedDocumentsReadBlockingLock() {
        // Each early return yields null, meaning there is no lock to take: not a client, the
        // selected panel is not a database panel, or its table has no document collection. Callers
        // must handle null.
        if(!Geneious.isClient()) {
            return null;
        }
        // The instanceof pattern binds the panel only when the selected service panel is a
        // DatabaseServicePanel.
        if(!(ServiceManager.getInstance().getSelectedServicePanel() instanceof DatabaseServicePanel panel)) {
            return null;
        }
        DocumentCollection documents = panel.getDocumentTablePanel().getDocuments();
        if(documents == null) {
            return null;
        }
        return documents.getReadBlockingLock();
    }

    @Override
    public void registerSaasCertificate(String licenseeName, String certificate) throws PrivateApiUtilities.LicenseException {
        // The checks run from cheapest to most costly: null, then empty, then format validation,
        // and only then the actual registration.
        if(certificate == null) {
            throw new IllegalArgumentException("Certificate cannot be null");
        }
        if(certificate.length() == 0) {
            throw new IllegalArgumentException("Certificate cannot be empty");
        }
        if(!LicenseKeyRegistrationValue.isValid(certificate)) {
            throw new PrivateApiUtilities.LicenseException("Certificate is invalid");
        }
        try {
            LicenseRegistration.register(certificate, true);
        } catch(InvalidLicenseException e) {
            // An "already registered" failure is recognised by its message prefix and raised as
            // the AlreadyRegistered subtype, so callers can tell it apart from other license
            // errors, which keep the original message.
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

    @Deprecated
    @Override
    public boolean setUserLoggedInAtLeastOnceToCloud(boolean userHasLoggedIn) {
        // The return value reports whether the stored value changed. For example, a stored "true"
        // with a new value of false gives true, and setting true over "true" gives false.
        return writePreference(LOGGED_IN_BEFORE_KEY, CLOUD_PLUGIN_KEY, "" + userHasLoggedIn);
    }

    @Deprecated
    @Override
    public boolean hasUserLoggedInAtLeastOnceToCloud() {
        // An absent preference yields null, and Boolean.parseBoolean(null) is false, so a user
        // with nothing stored counts as never having logged in.
        return Boolean.parseBoolean(readPreference(LOGGED_IN_BEFORE_KEY, CLOUD_PLUGIN_KEY));
    }

    @Override
    @Nullable
    public URL getCloudManifestUrlLocation() throws MalformedURLException {
        String manifestUrl = Configuration.getProperty("cloud-server-manifest-link");
        // A missing configuration property is not an error and returns null, matching the
        // @Nullable contract.
        if(manifestUrl == null) {
            return null;
        }
        try {
            return new URL(manifestUrl);
        } catch(MalformedURLException e) {
            // The exception is rethrown with a message that includes the configured value, which
            // makes a bad setting visible in the error.
            throw new MalformedURLException("Invalid URL configured in cloud-server-manifest-link: " + manifestUrl);
        }
    }

    /**
     * @return The LKS token if there is one, otherwise the license key.
     */
    @Override
    public String getCloudFeatureLicenseId() {
        // Both values are fetched, but the license key is used only when no LKS token is
        // available.
        String lksToken = GeneiousLicenseImplementation.getLksToken();
        String licenseKey = GeneiousLicenseImplementation.getLicenseKey();
        return lksToken != null ? lksToken : licenseKey;
    }

    @Override
    public String getIsulSessionToken() {
        return GeneiousLicenseImplementation.getIsulSessionToken();
    }

    @Override
    public String getIsulActivationToken() {
        return GeneiousLicenseImplementation.getIsulActivationToken();
    }

    /**
     * @return The "modality" of the licence. May be null.
     */
    @Override
    @Nullable
    public String getLicenseModality() {
        return GeneiousLicenseImplementation.getLicenseModality();
    }

    @Override
    public String getLicenseStatusForReporting(boolean splitOutSubscription) {
        return GeneiousLicenseImplementation.getLicenseStatusForReporting(splitOutSubscription);
    }

    @Override
    public String getLicenseSubtype() {
        return GeneiousLicenseImplementation.getLicenseSubtype();
    }

    /**
     * @return The expiry date of the licence.
     */
    public Date getLicenseExpiryDate() {
        return GeneiousLicenseImplementation.getExpiryDate();
    }

    /**
     * Returns the plan code for this user's subscription.
     */
    @Override
    public String getIsulSubscriptionPlanCode() {
        return GeneiousLicenseImplementation.getIsulSubscriptionPlanCode();
    }

    @Override
    public boolean isTrialLicense() {
        return GeneiousLicenseImplementation.getLicenseType().isTrialLicense();
    }

    @Override
    public boolean isRunningFromAReleaseDistribution() {
        return Utils.isReleaseDistribution();
    }

    @Override
    public String getPropertyAsString(String key){
        return ApplicationProperties.getInstance().getProperty(key);
    }

    @Override
    public List<AnnotatedPluginDocument> importDocumentsFromGeneiousFileWithoutUrnChanges(File file, ProgressListener progressListener) throws DocumentImportException {
        // The callbacks below return null and are not used to collect results. The imported
        // documents arrive in importedDocuments, which importDocuments fills.
        ImportSettings importSettings = new ImportSettings();
        DocumentFileImporter.ImportCallback importCallback = new DocumentFileImporter.ImportCallback() {

            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                return null;
            }

        };
        List<AnnotatedPluginDocument> importedDocuments = new ArrayList<AnnotatedPluginDocument>();
        ExportContext exportContext = LocalDatabaseExporterImporter.importDocuments(file, null, importCallback,
                importedDocuments, importSettings, progressListener, true, false);
        // On failure, an error message means a real error and is thrown with its cause. No message
        // means the import was cancelled, which is reported as DocumentImportException.Canceled.
        if(exportContext.isSuccessful()) {
            return importedDocuments;
        } else {
            if (exportContext.getErrorMessage() != null) {
                throw new DocumentImportException(exportContext.getErrorMessage(), exportContext.getErrorCause());
            } else {
                throw new DocumentImportException.Canceled();
            }
        }
    }

    @Override
    public URN assignNewDocumentUrnAndGetOriginalUrn(Element element, URN newUrn) {
        return AnnotatedDocumentImplementation.assignNewUrnAndGetOriginalUrn(element, newUrn);
    }

    private String readPreference(String key, String node) {
        // A fresh JavaPreferencesStorer is built on each call, and the value is read from the
        // named child node under the given key.
        JavaPreferencesStorer topLevel = new JavaPreferencesStorer();
        var specifiedNode = topLevel.getChild(node);
        SingleValueStorer singleValueStorer = new SingleValueStorer(key, specifiedNode);
        return singleValueStorer.get();
    }

    private boolean writePreference(String key, String node, final String value) {
        JavaPreferencesStorer topLevel = new JavaPreferencesStorer();
        var specifiedNode = topLevel.getChild(node);
        SingleValueStorer singleValueStorer = new SingleValueStorer(key, specifiedNode);
        // The old value is read before the put so the method can report whether the write changed
        // anything. A null old value counts as a change whenever the new value is not null.
        String oldValue = singleValueStorer.get();
        singleValueStorer.put(value);
        return oldValue == null ? value != null : !oldValue.equals(value);
    }

    public void selectService(final String serviceUniqueId) {
        final GeneiousService geneiousService = ServiceUtilities.getService(serviceUniqueId);
        // An unknown service id makes this a no-op. Otherwise the selection is handed to
        // invokeNowOrLater, which does not wait for it.
        if(geneiousService != null) {
            ThreadUtilities.invokeNowOrLater(() -> GlobalSearchHelper.selectService(geneiousService));
        }
    }

    public void installPlugin(final String pluginClassName, final SimpleListener completionListener, final Component owner, final boolean isUpgrade) {
        // The work runs on a separate named thread, so the caller returns at once while the plugin
        // list is fetched and the install proceeds.
        new Thread(() -> {
                    try {
                    // Every available plugin whose descriptor class name equals pluginClassName is
                    // passed to installPlugins, and that list may be empty. Objects.equals
                    // tolerates null class names.
                    PluginDownloadManager.installPlugins(
                            PluginDownloadManager.getAvailablePlugins(
                                    false,
                                    PluginDownloadManager.AnnouncementType.CHECK_FOR_ANY,
                                    true
                            ).stream().filter(pdi -> Objects.equals(pdi.getPluginDescriptor().getClassName(), pluginClassName)).collect(Collectors.toList()),
                            completionListener,
                            owner,
                            isUpgrade,
                            false
                    );
                    } catch(IOException e){
                        // A failure to fetch the plugin list is reported to the user in a dialog
                        // and is not rethrown, so completionListener is not called on this path.
                        Dialogs.showMessageDialog(
                                "<b>Couldn't get Plugin Information</b>\n\n" +
                                        "The installation information for the plugin could not be loaded:\n" + e.getMessage() + "\n" +
                                        "Please <i>contact support</i> if this issue persists.\n\n" +
                                        "This may be because you need to use a proxy server, you don't have an internet connection or the " +
                                        "server is temporarily unavailable. Proxy server settings are available in the preferences under \"General\"."
                        );
                    }
                }, "PrivateAPI plugin installation: com.nordedex.geneious.privateApi.PrivateApiUtilitiesImplementation.installPlugin"
        ).start();
    }

    @Override
    public void reinitializeDocumentHistory(AnnotatedPluginDocument document, ElementProvider historyProvider) throws IOException {
        // Only AnnotatedDocumentImplementation has a replaceable history factory, so other
        // document types are left unchanged without any error.
        if(!(document instanceof AnnotatedDocumentImplementation)) {
            return;
        }
        AnnotatedDocumentImplementation casted = (AnnotatedDocumentImplementation) document;
        // The factory reads historyProvider's element each time it builds a history, not once
        // here, so it always sees the provider's current element. It passes
        // ProgressListener.EMPTY, so no progress is reported.
        casted.setHistoryFactory((HistoryFactory) () -> new DocumentHistoryImplementation(casted, historyProvider.getElement(ProgressListener.EMPTY)));
    }

    @Override
    public boolean showDevOnlyTools() {
        return DeveloperTools.isDeveloperMode();
    }
}
