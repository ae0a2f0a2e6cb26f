package com.nordedex.geneious.privateApi;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.prefs.BackingStoreException;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * Services of the program that its own plugins and the layers below the application need but that are not part of
 * the public plugin API. The program installs its side ({@link Implementation}) at start-up
 * ({@code PrivateApiUtilitiesImplementation.setImplementation()}); the facts about the run itself (distribution,
 * server, command line) are answered here.
 */
public final class PrivateApiUtilities {

    /**
     * Ends a message that asks the user to report a problem, e.g. "If problems persist, " + this + " and send us...".
     */
    public static final String PLEASE_USE_SUPPORT_BUTTON = "please contact support using Help > Contact Support";

    /** The oldest Ubuntu release the program is tested and supported on. */
    private static final double OLDEST_SUPPORTED_UBUNTU_VERSION = 22.04;

    private static volatile Implementation implementation;
    private static volatile boolean runningFromGeneiousServerCommandLineInterface = false;
    private static volatile String isulOverrideEnvironment = null;

    private PrivateApiUtilities() {
    }

    /**
     * The program's side of the private API.
     */
    public interface Implementation {
        /**
         * @return the local databases, the primary one first
         */
        List<WritableDatabaseService> getLocalDatabaseServices();

        /**
         * Asks the main window to shut the program down, as the user closing it would.
         *
         * @return true if the program is shutting down
         */
        boolean shutdownGeneious();

        /**
         * @return a lock that is held while the documents shown in the main window are changed, or null if there
         * is none
         */
        Lock getCurrentlyViewedDocumentsReadBlockingLock();

        void registerSaasCertificate(String licenseeName, String certificate) throws LicenseException;

        void deleteSaasCertificate() throws BackingStoreException;

        /**
         * @return the registered software-as-a-service certificate, or null if there is none
         */
        SaasCertificateDetails getSaasCertificateDetails();

        /**
         * @return true if the stored value changed
         */
        @Deprecated
        boolean setUserLoggedInAtLeastOnceToCloud(boolean userHasLoggedIn);

        @Deprecated
        boolean hasUserLoggedInAtLeastOnceToCloud();

        /**
         * @return the configured address of the cloud server's manifest, or null if none is configured
         */
        @Nullable
        URL getCloudManifestUrlLocation() throws MalformedURLException;

        String getCloudFeatureLicenseId();

        String getIsulSessionToken();

        String getIsulActivationToken();

        @Nullable
        String getLicenseModality();

        String getLicenseStatusForReporting(boolean splitOutSubscription);

        String getLicenseSubtype();

        /**
         * @return when the licence expires, or null for a perpetual licence
         */
        Date getLicenseExpiryDate();

        String getIsulSubscriptionPlanCode();

        boolean isTrialLicense();

        boolean isRunningFromAReleaseDistribution();

        /**
         * @return the value of one of the program's web link properties
         */
        String getPropertyAsString(String key);

        /**
         * Reads the documents of a file in the program's own format, keeping their URNs.
         */
        List<AnnotatedPluginDocument> importDocumentsFromGeneiousFileWithoutUrnChanges(File file, ProgressListener progressListener) throws DocumentImportException;

        /**
         * Gives the document stored in the element a new URN.
         *
         * @return the URN it had
         */
        URN assignNewDocumentUrnAndGetOriginalUrn(Element element, URN newUrn);

        /**
         * Selects the service with the given unique id in the main window's service tree.
         */
        void selectService(String serviceUniqueId);

        /**
         * Downloads and installs a plugin from the plugin list, in the background.
         */
        void installPlugin(String pluginClassName, SimpleListener completionListener, Component owner, boolean isUpgrade);

        /**
         * Replaces a document's history with the one the provider gives.
         */
        void reinitializeDocumentHistory(AnnotatedPluginDocument document, ElementProvider historyProvider) throws IOException;

        boolean showDevOnlyTools();

        String getBuildDate();

        String getMemoryUsageSummary();
    }

    /**
     * A licence could not be registered; the message says why, for the user.
     */
    public static class LicenseException extends Exception {
        public LicenseException(String message) {
            super(message);
        }

        /**
         * The licence is already registered with this installation.
         */
        public static class AlreadyRegistered extends LicenseException {
            public AlreadyRegistered() {
                super("This license is already registered");
            }
        }
    }

    /**
     * Installs the program's side of the private API; done once at start-up.
     */
    public static void setImplementation(Implementation newImplementation) {
        implementation = newImplementation;
    }

    private static Implementation getImplementation() {
        Implementation current = implementation;
        if (current == null) {
            throw new IllegalStateException("The private API implementation has not been installed yet");
        }
        return current;
    }

    /**
     * @return true if this runs from an installed distribution rather than from the source tree; a development run
     * shows developer messages and checks more strictly
     */
    public static boolean isRunningFromADistribution() {
        return ProductName.isRunningFromDistribution();
    }

    /**
     * @return true if this is the server edition, which runs inside a servlet container: the container, not a
     * shutdown hook or System.exit, ends it, and it logs to the container's log
     */
    public static boolean isRunningFromServlet() {
        return Geneious.isServer();
    }

    /**
     * Records whether this command line run performs an operation (for a server), set once the command line has been
     * read.
     */
    public static void setRunningFromGeneiousServerCommandLineInterface(boolean running) {
        runningFromGeneiousServerCommandLineInterface = running;
    }

    /**
     * @return true if this command line run performs an operation (for a server); such a run doesn't install plugins
     */
    public static boolean isRunningFromGeneiousServerCli() {
        return runningFromGeneiousServerCommandLineInterface;
    }

    /**
     * Records the licensing environment ("staging", "dev"...) the licensing addresses were pointed at.
     */
    public static void setIsulOverrideEnvironment(String environment) {
        isulOverrideEnvironment = environment;
    }

    /**
     * @return the licensing environment the licensing addresses were pointed at, or null if they weren't
     */
    public static String getIsulOverrideEnvironment() {
        return isulOverrideEnvironment;
    }

    /**
     * @return true off Linux, and on Linux if this is a distribution the program is tested on: Ubuntu 22.04 or
     * newer, read from /etc/os-release
     */
    public static boolean isLinuxDistroSupported() {
        if (!SystemUtilities.isLinux()) {
            return true;
        }
        File osRelease = new File("/etc/os-release");
        if (!osRelease.canRead()) {
            return false;
        }
        Properties release = new Properties();
        try (InputStream in = Files.newInputStream(osRelease.toPath())) {
            release.load(in);
        } catch (IOException e) {
            Logs.fine("Could not read " + osRelease + ": " + e.getMessage());
            return false;
        }
        String id = unquote(release.getProperty("ID", ""));
        String version = unquote(release.getProperty("VERSION_ID", ""));
        if (!id.equalsIgnoreCase("ubuntu")) {
            return false;
        }
        try {
            return Double.parseDouble(version) >= OLDEST_SUPPORTED_UBUNTU_VERSION;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String unquote(String value) {
        return value.replace("\"", "").trim();
    }

    /**
     * @return the local databases, the primary one first
     */
    public static List<WritableDatabaseService> getLocalDatabaseServices() {
        return getImplementation().getLocalDatabaseServices();
    }

    /**
     * @return how the licence is held (e.g. a named user or a floating licence), or null if unknown
     */
    @Nullable
    public static String getLicenseModality() {
        return getImplementation().getLicenseModality();
    }

    public static String getLicenseStatusForReporting(boolean splitOutSubscription) {
        return getImplementation().getLicenseStatusForReporting(splitOutSubscription);
    }

    public static String getLicenseSubtype() {
        return getImplementation().getLicenseSubtype();
    }

    /**
     * @return when the licence expires, or null for a perpetual licence
     */
    public static Date getLicenseExpiryDate() {
        return getImplementation().getLicenseExpiryDate();
    }

    public static String getIsulSubscriptionPlanCode() {
        return getImplementation().getIsulSubscriptionPlanCode();
    }
}
