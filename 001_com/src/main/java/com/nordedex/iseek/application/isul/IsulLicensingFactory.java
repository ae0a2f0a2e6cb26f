/*
 * Lazily creates one shared holder that builds the licensing objects once and hands them out.
 * Constructor order matters: the event listener goes into the config, the config into the license
 * client, and the manager built on that client into the grace-period store. Getters return these
 * shared objects, while the create methods return new wrappers each call around the same manager.
 * The config resolves each endpoint through EnvironmentUrlResolver, points the local UI at a
 * bundled index.html under the working directory, and gives staging endpoints separate machine and
 * license files.
 */
package com.nordedex.iseek.application.isul;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.application.a.HeartbeatTask;
import com.nordedex.iseek.license.IsulLicenseInformation;
import com.nordedex.iseek.license.registration.RegistrationManager.RegistrationFinishedListener;
import com.nordedex.isul.IsulConfiguration;
import com.nordedex.isul.LicenseClient;
import com.nordedex.isul.listeners.LicensingCallbacks;
import com.nordedex.isul.listeners.StatusListener;
import com.nordedex.isul.util.IdHasher;
import com.nordedex.isul.util.StoragePaths;

import java.io.File;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.swing.JComponent;

public class IsulLicensingFactory {

    /**
     * Created on the first getInstance call; synchronized so concurrent first calls build only one
     * instance.
     */
    private static IsulLicensingFactory instance;

    private IsulLicenseManager licenseHandler;
    private LicenseClient licensingClient;
    private IsulConfiguration isulConfig;
    private LicenseEventListener eventListener;
    private OfflineGracePeriodManager backend;
    private DialogSupport callbacks;

    public synchronized static IsulLicensingFactory getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new IsulLicensingFactory();
        return instance;
    }

    private IsulLicensingFactory() {
        long t1 = Logs.start();
        // Fixed order: the config registers the listener, the client is built from isulConfig, and
        // the backend needs the manager.
        initEventListener();
        initConfig();
        initLicenseHandler();
        initBackend();
        // A plain DialogSupport is what getCallbacks returns.
        callbacks = new DialogSupport();
        Logs.duration(t1, 0, "Initialize ISULLicensingObjectFactory");
    }

    private void initEventListener() {
        eventListener = new LicenseEventListener();
    }

    private void initBackend() {
        backend = new OfflineGracePeriodManager(licenseHandler);
    }

    private void initConfig() {
        String baseKey = "USER_LICENSING_";
        String apiUrl = EnvironmentUrlResolver.resolveUrl("USER_LICENSING_API_URL");
        String onlineUiUrl = EnvironmentUrlResolver.resolveUrl("USER_LICENSING_ONLINE_UI_URL");
        String webUiDomain = EnvironmentUrlResolver.resolveUrl("USER_LICENSING_WEB_UI_DOMAIN");
        String webUiHelpUrl = EnvironmentUrlResolver.resolveUrl("USER_LICENSING_WEB_UI_HELP_URL");
        String webUiODT = EnvironmentUrlResolver.resolveUrl("USER_LICENSING_WEB_UI_ODT");

        // Endpoints are logged only when not running from a distribution.
        if (!PrivateApiUtilities.isRunningFromADistribution()) {
            Logs.info("ISUL licensing enabled");
            Logs.info("\tAPI:\t" + apiUrl);
            Logs.info("\tURL:\t" + onlineUiUrl);
            Logs.info("\tDomain:\t" + webUiDomain);
            Logs.info("\tHelp:\t" + webUiHelpUrl);
            Logs.info("\tODT:\t" + webUiODT);
        }

        String indexHtmlName = "index.html";
        // Web UI bundle served from the local resources directory
        String fileProtocol = "file://";
        String pathToFile = System.getProperty("user.dir") + "/" + "resources" + "/isul/bundle/";
        File indexFile = new File(pathToFile);
        String pathToIndexFile = fileProtocol + indexFile.toPath().resolve(indexHtmlName);

        // The session id is a fresh random UUID per factory, and because the factory is a
        // singleton this means one per process; debug mode is off, and beta builds get the " Beta"
        // suffix.
        IsulConfiguration.Builder configBuilder = IsulConfiguration.builder()
                .listeners(new StatusListener[]{eventListener})
                .apiUrl(apiUrl)
                .onlineUiUrl(onlineUiUrl)
                .localUiUrl(pathToIndexFile)
                .webUiDomain(webUiDomain)
                .helpUrl(webUiHelpUrl)
                .odtUrl(webUiODT)
                .productId("gn-prime")
                .productName(com.nordedex.geneious.common.ProductName.getProductName())
                .versionSuffix(ProductName.isBeta() ? " Beta" : "")
                .version(com.nordedex.geneious.common.ProductName.getVersion())
                .machineId(computeMachineId())
                .sessionId(UUID.randomUUID().toString())
                .debugMode(false)
                .callbacks(new DefaultIsulCallbacks());
        // Detected by substring in the resolved API URL, so staging keeps machine and license
        // files apart from production; otherwise those builder values are left unset here.
        if(apiUrl.contains("staging")) {
            configBuilder.machineFile(withEnvironmentSuffix(StoragePaths.getMachineFile("gn-prime"), "staging"));
            configBuilder.licenseFile(withEnvironmentSuffix(StoragePaths.getLicenseFile("gn-prime"), "staging"));
        }
        this.isulConfig = configBuilder.build();
    }

    @Nonnull
    public static String withEnvironmentSuffix(@Nonnull String originalMachineUrl, @Nonnull String environmentIdentifier) {
        // Empty inputs throw instead of producing names such as "file.".
        if (originalMachineUrl.isEmpty() || environmentIdentifier.isEmpty()) {
            throw new IllegalArgumentException("Both path and identifier must be non-empty");
        }
        // Inserts before the last dot: "license.dat" with "staging" gives "license.staging.dat",
        // no dot gives "license.staging", and "/a.b/file" gives "/a.staging.b/file".
        int lastDotIndex = originalMachineUrl.lastIndexOf(".");
        if (lastDotIndex == -1) {
            return originalMachineUrl + "." + environmentIdentifier;
        }
        String before = originalMachineUrl.substring(0, lastDotIndex);
        String after = originalMachineUrl.substring(lastDotIndex); // includes the dot
        return before + "." + environmentIdentifier + after;
    }

    private void initLicenseHandler() {
        // Needs isulConfig, so it must run after initConfig.
        licensingClient = new LicenseClient(isulConfig);
        licenseHandler = new IsulLicenseManager(licensingClient);
    }

    public IsulLicenseManager getLicenseManager() {
        return licenseHandler;
    }

    public LicenseClient getLicensingClient() {
        return licensingClient;
    }

    /**
     * @return the background check of the online activation, run by the licence update scheduler
     */
    public HeartbeatTask createLicenseQuery() {
        return new BackgroundPhoneHomeAction(licenseHandler);
    }

    public IsulConfiguration getIsulConfig() {
        return isulConfig;
    }

    public OfflineGracePeriodManager getLicenseDataStore() {
        return backend;
    }

    /**
     * Each call builds a new helper around the shared manager.
     */
    public LicenseHelper createLicenseHelper() {
        return new LicenseHelper(licenseHandler);
    }

    /**
     * Each call builds new license information around the shared manager and grace-period store.
     */
    public IsulLicenseInformation createLicenseManager() {
        return new IsulLicenseInformation(licenseHandler, backend);
    }

    public ActivationDialog createActivationDialog(JComponent parentComponent, RegistrationFinishedListener registrationListener) {
        return new ActivationDialog(licenseHandler, parentComponent, registrationListener);
    }

    public LicensingCallbacks getCallbacks() {
        return callbacks;
    }

    private static String computeMachineId() {
        // Only the hash of the machine identifiers goes into the configuration.
        return IdHasher.hash(IsulUtilities.getMachineIdentifiers());
    }
}
