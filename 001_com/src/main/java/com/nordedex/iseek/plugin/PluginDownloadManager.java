/*
 * Keeps the catalogue of downloadable plugins and drives their download and install.
 * getAvailablePluginVersions fetches one or two XML plugin lists, caches the compatible entries
 * for an hour under a shared lock, and filters them by beta status and by announcement records
 * kept in user preferences. getNewPluginVersions, getAvailablePlugins and getUpdatedPluginVersions
 * build on that list by comparing it with the installed plugins. downloadAndInstall sends
 * web-page-only plugins to a browser dialog, downloads the rest to temp files on a background
 * thread, installs them, and shows the results on the event thread. Preference accessors at the
 * end store the update-check, beta and announcement settings.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.utilities.DataLocation;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionUtilities;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.virion.jam.util.SimpleListener;

/**
 * Only static members; the list URLs, cache, installed-plugin override and match flag are
 * process-wide state that every caller shares.
 */
public class PluginDownloadManager {
    /**
     * Null when the default list is turned off by preference; the fetch then skips it.
     */
    private static URL pluginListUrl;
    /**
     * Null when the preference is empty or could not be parsed as a URL.
     */
    private static URL customPluginListUrl;

    /**
     * When set, replaces the installed-plugin list normally taken from PluginManager in the new
     * and updated version checks.
     */
    private static List<PluginDescriptor> installedPlugins;
    /**
     * When true, a downloadable plugin also counts as installed if its display name equals that of
     * an installed plugin, not only its class name.
     */
    private static boolean matchByName = false;

    /**
     * Compatible plugins from both lists, rebuilt by getAvailablePluginVersions and cleared by
     * setPluginListUrls so the next call fetches again.
     */
    private static List<DownloadablePluginInformation> cachedPlugins;
    /**
     * Time of the last fetch in epoch milliseconds; -1 until the first fetch.
     */
    private static long cacheTime = -1;
    private static final long CACHE_DURATION_MILLIS = Duration.ofMinutes(60).toMillis();

    /**
     * Shared by every readPluginList call, which only runs while the class lock is held.
     */
    private static final FastSaxBuilder saxBuilder = new FastSaxBuilder();

    private static final String CHECK_FOR_PLUGIN_UPDATES_KEY = "checkForPluginUpdates";
    private static final String CHECK_FOR_BETA_PLUGINS_KEY = "checkForBetaPlugins";
    private static final String CHECK_FOR_NEW_PLUGINS_KEY = "checkForNewPlugins";
    private static final String SET_ALL_ANNOUNCED_KEY = "setAllPluginsAlreadyAnnounced";

    /**
     * Each setting below lives in the user preference node for this class's package.
     */
    static private Preferences prefs() {
        return Preferences.userNodeForPackage(PluginDownloadManager.class);
    }
    /**
     * Child node whose boolean keys record which plugins or plugin versions have already been
     * shown to the user.
     */
    static private Preferences announcedPrefs() {
        return prefs().node("pluginsAlreadyAnnounced");
    }

    /**
     * Serialises cache reads and refreshes in getAvailablePluginVersions.
     */
    private static final Object lock = new Object();

    /**
     * Class names of plugins queued for automatic download, added before the worker thread starts
     * and removed when it finishes.
     */
    private static Set<String> inProgress = new HashSet<String>();

    public static void markInProgress(String className) {
        inProgress.add(className);
    }

    public static void unmarkInProgress(String className) {
        inProgress.remove(className);
    }

    /**
     * Lets other code see whether a plugin is currently being downloaded or installed through
     * downloadAndInstall.
     */
    public static boolean isInProgress(String className) {
        return inProgress.contains(className);
    }

    /**
     * How widely new plugins are announced; toString gives the short name, and only the
     * exciting-only choice carries a description.
     */
    public enum AnnouncementType {
        CHECK_FOR_EXCITING_ONLY("exciting", "note-worthy plugins as chosen by the Helix team"),
        CHECK_FOR_ANY("any", null),
        CHECK_FOR_NONE("none", null);

        private final String niceName;
        private final String description;

        private AnnouncementType(String niceName, String description) {
            this.niceName = niceName;
            this.description = description;
        }

        @Override
        public String toString() {
            return niceName;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * How the announcement records affect isAlreadyAnnounced: ignore them, hide a plugin once any
     * version or that exact version was shown, or hide only that exact version.
     */
    public enum AlreadyAnnouncedPolicy {
        INCLUDE_ALREADY_ANNOUNCED_VERSIONS,
        EXCLUDE_ALREADY_ANNOUNCED_PLUGINS_REGARDLESS_OF_VERSION_NUMBER,
        EXCLUDE_ALREADY_ANNOUNCED_VERSIONS_WITH_THE_SAME_VERSION_NUMBER
    }

    private static final String DISABLE_DEFAULT_UPDATES_PREF = "DisableCheckForNordedexPluginUpdates";
    private static final String CUSTOM_PLUGIN_URL_PREF = "CustomPluginXmlUrl";
    /**
     * Returns the empty string when the disable preference is true, which the static initialiser
     * turns into a null URL.
     */
    @Nonnull
    private static String getDefaultPluginListUrlString() {
        // A missing preference reads as false, so the default list is used unless the user turns
        // it off.
        final Boolean defaultUpdatesNotEnabled = UserEditablePreferences.getBooleanSettingIfNotPresent(DISABLE_DEFAULT_UPDATES_PREF, false);
        if(defaultUpdatesNotEnabled) {
            return "";
        } else {
            return "https://desktop-links.example/assets/plugins/DownloadablePlugins.xml";
        }
    }
    @Nonnull
    private static String getCustomPluginListUrlString() {
        return UserEditablePreferences.getStringSettingIfNotPresent(CUSTOM_PLUGIN_URL_PREF, "");
    }

    /**
     * Set nowhere in the shown code.
     */
    private static boolean initialized = false;

    static {
        // A malformed default URL stops class loading with a RuntimeException, while a bad custom
        // URL below only produces a warning.
        String defaultUrl = getDefaultPluginListUrlString();
        try {
            pluginListUrl = defaultUrl.isEmpty() ? null : new URL(defaultUrl);
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }

        String customUrlText = getCustomPluginListUrlString();
        try {
            // On a parse failure the field keeps its null default, so only the default list is
            // fetched.
            customPluginListUrl = customUrlText.isEmpty() ? null : new URL(customUrlText);
        } catch (MalformedURLException ex) {
            // The message embeds the URL text and the parser's message and tells the user where to
            // change the preference.
            Dialogs.showMessageDialog(
                    "<b>Failed to parse custom plugin url.</b><br><br>" +
                            "Given URL '" + customUrlText + "' caused the following problem:<br>" +
                            StringUtilities.capitalize(ex.getMessage()) +
                            "Check your " + CUSTOM_PLUGIN_URL_PREF + " preference under Preferences → General → Advanced",
                    "Failed to parse custom plugin URL",
                    null,
                    Dialogs.DialogIcon.WARNING
            );
            Logs.warning(StringUtilities.formatStackTrace(ex));
        }
    }

    /**
     * Sets the default list URL and removes any custom list.
     */
    public static void setPluginListUrl(URL pluginListUrl) {
        setPluginListUrls(pluginListUrl, null);
    }

    /**
     * Dropping the cache makes the next query fetch from the new URLs instead of returning plugins
     * from the old ones.
     */
    public static void setPluginListUrls(URL pluginListUrl, URL customUrl) {
        PluginDownloadManager.pluginListUrl = pluginListUrl;
        PluginDownloadManager.customPluginListUrl = customUrl;
        PluginDownloadManager.cachedPlugins = null;
    }

    /**
     * Pass null to go back to asking PluginManager for the installed plugins.
     */
    public static void setInstalledPlugins(List<PluginDescriptor> installedPlugins) {
        PluginDownloadManager.installedPlugins = installedPlugins;
    }

    public static void setMatchByName(boolean matchByName) {
        PluginDownloadManager.matchByName = matchByName;
    }

    /**
     * Returns, for each cached plugin, the latest compatible stable version and, with includeBeta,
     * also the latest version that may be a beta, leaving out any that the policy reports as
     * already announced. includeUpOnly allows versions that are only offered as upgrades. Network
     * and parse errors from a refresh propagate as IOException.
     */
    public static List<DownloadablePluginInformation.PluginVersion> getAvailablePluginVersions(boolean includeBeta, boolean includeUpOnly, AlreadyAnnouncedPolicy alreadyAnnouncedPolicy) throws IOException  {
        synchronized(lock) {
            // Fetching may block on the network, so calling from the event dispatch thread is
            // refused.
            Utils.assertNotEventDispatchThread();
            Element defaultElement = null;
            Element customElement = null;
            Preferences prefs = prefs();

            // Refetch when there is no cache, when it is older than the duration (fetched at
            // 10:00, it is reused until 11:00 and refetched after), or when markAllAnnounced has
            // left its flag set, so the marking below sees fresh data.
            if(cachedPlugins == null || cacheTime < (System.currentTimeMillis() - CACHE_DURATION_MILLIS) || prefs.getBoolean(SET_ALL_ANNOUNCED_KEY, false)) {
                // Both lists are read before the cache is replaced, so a failure on either leaves
                // the old cache and time untouched.
                defaultElement = PluginDownloadManager.pluginListUrl == null ? null : readPluginList(PluginDownloadManager.pluginListUrl);
                customElement = PluginDownloadManager.customPluginListUrl == null ? null : readPluginList(PluginDownloadManager.customPluginListUrl);
                cachedPlugins = new ArrayList<DownloadablePluginInformation>();
                // The time is taken before parsing, so the next refetch is due one duration after
                // this point.
                cacheTime = System.currentTimeMillis();
                if(defaultElement != null) {
                    for (Element element : (List<Element>) defaultElement.getChildren()) {
                        DownloadablePluginInformation download = DownloadablePluginInformation.create(element, false);
                        if (download != null) {
                            // Entries that create rejected (null) or that offer no version
                            // compatible with this application are dropped.
                            if (download.hasCompatibleVersion(true)) {
                                cachedPlugins.add(download);
                            }
                        }
                    }
                }
                if(customElement != null) {
                    for (Element element : (List<Element>) customElement.getChildren()) {
                        // Same filtering as the default list; the true argument tells create that
                        // the entry came from the custom list.
                        DownloadablePluginInformation download = DownloadablePluginInformation.create(element, true);
                        if (download != null) {
                            if (download.hasCompatibleVersion(true)) {
                                cachedPlugins.add(download);
                            }
                        }
                    }
                }
                // Marks the latest version of each plugin under all four combinations of the two
                // flags, so later checks under any policy treat them as announced, then clears the
                // request flag so this runs once.
                if(prefs.getBoolean(SET_ALL_ANNOUNCED_KEY, false)) {
                    for (DownloadablePluginInformation cachedPlugin : cachedPlugins) {
                        markLatestAnnounced(cachedPlugin, true, true);
                        markLatestAnnounced(cachedPlugin, true, false);
                        markLatestAnnounced(cachedPlugin, false, true);
                        markLatestAnnounced(cachedPlugin, false, false);
                    }
                    prefs.putBoolean(SET_ALL_ANNOUNCED_KEY, false);
                }
            }

            List<DownloadablePluginInformation.PluginVersion> versions = new ArrayList<DownloadablePluginInformation.PluginVersion>();
            for (DownloadablePluginInformation cachedPlugin : cachedPlugins) {
                // False asks for the newest non-beta version; a null result means the plugin has
                // none compatible.
                DownloadablePluginInformation.PluginVersion latest = cachedPlugin.getLatestCompatibleVersion(false, includeUpOnly);
                if (latest != null && !isAlreadyAnnounced(latest, alreadyAnnouncedPolicy)) {
                    versions.add(latest);
                }
                if (includeBeta) {
                    DownloadablePluginInformation.PluginVersion beta = cachedPlugin.getLatestCompatibleVersion(true, includeUpOnly);
                    // The beta is added only when it is a different object from the stable
                    // version, so a plugin whose newest version is stable is not listed twice.
                    if (beta != latest && !isAlreadyAnnounced(beta, alreadyAnnouncedPolicy)) {
                        versions.add(beta);
                    }
                }
            }
            return versions;
        }
    }

    /**
     * Fetches the whole document as text with caching off, then parses it, returning the root
     * element whose children are the plugin entries.
     */
    private static Element readPluginList(URL url) throws IOException {
        URLConnection urlConnection = url.openConnection();
        urlConnection.setUseCaches(false);
        InputStream stream = urlConnection.getInputStream();
        String pluginData = StringUtilities.getTextFromInputStream(stream, true);
        try {
            Document doc = saxBuilder.build(new StringReader(pluginData));
            return doc.getRootElement();
        } catch (JDOMException e) {
            // On a parse failure the raw text is saved under the data location so it can be sent
            // to support, and an IOException with an HTML message naming the file is thrown; a
            // failure to write the file is only printed.
            File file = DataLocation.getFile("failedPluginDownload.xml").getCanonicalFile();
            try {
                file.createNewFile();
                FileUtilities.writeTextToFile(file, pluginData);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            throw new IOException("Unexpected plugin list file. Make sure you are logged in to your institution network." +
                    "<br>If problems persist, " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + " and send us the following file:" +
                    "<br>" + file.getAbsolutePath());
        }
    }

    /**
     * Looks up the latest compatible version for the given beta flag, passing alsoExclude as the
     * second argument to getLatestCompatibleVersion, and records it as announced under both key
     * forms; a null result is skipped.
     */
    private static void markLatestAnnounced(DownloadablePluginInformation cachedPlugin, boolean includeBeta, boolean alsoExclude) {
        DownloadablePluginInformation.PluginVersion latest = cachedPlugin.getLatestCompatibleVersion(includeBeta, alsoExclude);
        if(latest != null) {
            markAnnounced(latest);
        }
    }

    /**
     * Returns versions of plugins that are not installed, for announcing to the user. Unless force
     * is set, a plugin drops out once any of its versions has been announced. The exciting-only
     * type keeps only note-worthy plugins, and none returns an empty list at once without touching
     * the network.
     */
    public static List<DownloadablePluginInformation.PluginVersion> getNewPluginVersions(boolean includeBetaVersions, AnnouncementType announcementType, final boolean force) throws IOException {
        if(announcementType == AnnouncementType.CHECK_FOR_NONE) {
            return Collections.emptyList();
        }

        // false excludes versions that are only offered as upgrades, since these plugins are not
        // installed yet.
        List<DownloadablePluginInformation.PluginVersion> availablePluginVersions = getAvailablePluginVersions(includeBetaVersions, false, force ? AlreadyAnnouncedPolicy.INCLUDE_ALREADY_ANNOUNCED_VERSIONS : AlreadyAnnouncedPolicy.EXCLUDE_ALREADY_ANNOUNCED_PLUGINS_REGARDLESS_OF_VERSION_NUMBER);
        Collection<PluginDescriptor> installedPlugins;
        // Plugin holders and installed plugins are combined so a plugin known in either form
        // counts as installed.
        if(PluginDownloadManager.installedPlugins == null) {
            installedPlugins = new ArrayList<PluginDescriptor>();
            installedPlugins.addAll(PluginManager.getAllPluginHolders());
            installedPlugins.addAll(PluginManager.getInstalledPlugins());
        } else {
            installedPlugins = PluginDownloadManager.installedPlugins;
        }

        final List<DownloadablePluginInformation.PluginVersion> newPluginVersions = new ArrayList<DownloadablePluginInformation.PluginVersion>();

        for (DownloadablePluginInformation.PluginVersion version : availablePluginVersions) {
            if(announcementType == AnnouncementType.CHECK_FOR_EXCITING_ONLY && !version.getPlugin().isNoteWorthy()) {
                continue;
            }
            boolean isInstalled = false;
            for (PluginDescriptor installedPlugin : installedPlugins) {
                // Matches on class name, or on display name as well when matchByName is set.
                if (installedPlugin.getClassName().equals(version.getPlugin().getClassName()) || matchByName && installedPlugin.getPlugin().getName().equals(version.getPlugin().getName())) {
                    isInstalled = true;
                    break;
                }
            }
            // Up-only versions are dropped again in case they came through as betas.
            if (!isInstalled && !version.isUpOnly()) {
                newPluginVersions.add(version);
            }
        }
        return newPluginVersions;
    }

    /**
     * @param includeBeta      true to include plugins that only have beta versions
     * @param announcementType which plugins to include: any, only note-worthy ones, or none
     * @param force            true to include plugins that were already announced to the user
     * @return the plugins available for download that are compatible with this version, installed or not
     */
    public static List<DownloadablePluginInformation> getAvailablePlugins(boolean includeBeta, AnnouncementType announcementType, boolean force) throws IOException {
        // Skips the fetch entirely when announcements are off.
        if(announcementType == AnnouncementType.CHECK_FOR_NONE) {
            return Collections.emptyList();
        }
        List<DownloadablePluginInformation> plugins = new ArrayList<DownloadablePluginInformation>();
        // Up-only versions are included here and several versions of one plugin can appear, so
        // plugins are reduced to distinct entries below.
        for (DownloadablePluginInformation.PluginVersion version : getAvailablePluginVersions(includeBeta, true, force ? AlreadyAnnouncedPolicy.INCLUDE_ALREADY_ANNOUNCED_VERSIONS : AlreadyAnnouncedPolicy.EXCLUDE_ALREADY_ANNOUNCED_PLUGINS_REGARDLESS_OF_VERSION_NUMBER)) {
            DownloadablePluginInformation plugin = version.getPlugin();
            if(announcementType == AnnouncementType.CHECK_FOR_EXCITING_ONLY && !plugin.isNoteWorthy()) {
                continue;
            }
            // Keeps the first position of each plugin; a plugin with both a stable and a beta
            // version would otherwise appear twice.
            if(!plugins.contains(plugin)) {
                plugins.add(plugin);
            }
        }
        return plugins;
    }

    /**
     * Downloads and installs the latest compatible version of each plugin; plugins that are only offered from a web
     * page are shown to the user to download manually.
     *
     * @param isUpgrade       true if the plugins replace installed ones (versions only offered as upgrades are then allowed)
     * @param restartRequired true to tell the user they may keep working while the plugins are downloaded
     */
    public static void installPlugins(List<DownloadablePluginInformation> plugins, SimpleListener callback, Component component, boolean isUpgrade, boolean restartRequired) {
        List<DownloadablePluginInformation.PluginVersion> versions = new ArrayList<DownloadablePluginInformation.PluginVersion>();
        for (DownloadablePluginInformation plugin : plugins) {
            // Uses the stored beta preference; isUpgrade allows versions only offered as upgrades.
            DownloadablePluginInformation.PluginVersion version = plugin.getLatestCompatibleVersion(isCheckForBeta(), isUpgrade);
            if(version != null) {
                versions.add(version);
            }
        }
        // With nothing compatible the callback is still fired, so the caller is told the request
        // finished.
        if(versions.isEmpty()) {
            if(callback != null) {
                callback.objectChanged();
            }
            return;
        }
        // restartSafe is false here, so any version whose plugin lists a download URL goes to the
        // manual browser dialog.
        downloadAndInstall(versions, callback, component, false, restartRequired);
    }

    /**
     * Returns versions newer than the installed copy of each plugin, with up-only versions
     * allowed. Unless includeAlreadyAnnounced is set, a version drops out once that exact version
     * has been announced, so a newer release of an announced plugin still shows up.
     */
    public static List<DownloadablePluginInformation.PluginVersion> getUpdatedPluginVersions(boolean includeBetaPlugins, boolean includeAlreadyAnnounced) throws IOException {
        // Under tests with no installed-plugin list set, no updates are reported and the network
        // is not touched.
        if(TestGeneious.isRunningTest() && installedPlugins == null) {
            return Collections.emptyList();
        }

        List<DownloadablePluginInformation.PluginVersion> availablePluginVersions = getAvailablePluginVersions(includeBetaPlugins, true, includeAlreadyAnnounced ? AlreadyAnnouncedPolicy.INCLUDE_ALREADY_ANNOUNCED_VERSIONS : AlreadyAnnouncedPolicy.EXCLUDE_ALREADY_ANNOUNCED_VERSIONS_WITH_THE_SAME_VERSION_NUMBER);
        // Unlike the new-plugin check, only PluginManager's installed plugins are used here, not
        // the plugin holders.
        Iterable<PluginDescriptor> installedPlugins = PluginDownloadManager.installedPlugins == null ? PluginManager.getInstalledPlugins() : PluginDownloadManager.installedPlugins;

        final List<DownloadablePluginInformation.PluginVersion> updatedVersions = new ArrayList<DownloadablePluginInformation.PluginVersion>();
        for (DownloadablePluginInformation.PluginVersion googlePluginVersion: availablePluginVersions) {
            boolean isInstalled = false;
            String installedPluginVersion = null;
            for (PluginDescriptor installedPlugin : installedPlugins) {
                if (installedPlugin.getClassName().equals(googlePluginVersion.getPlugin().getClassName()) || matchByName && installedPlugin.getPlugin().getName().equals(googlePluginVersion.getPlugin().getName())) {
                    isInstalled = true;
                    installedPluginVersion = installedPlugin.getPlugin().getVersion();
                    break;
                }
            }
            // Kept only if installed and strictly newer; for example an available 2.1 against an
            // installed 2.0 compares greater than zero and is kept, while an equal 2.0 is not.
            if (isInstalled && VersionUtilities.compare(googlePluginVersion.getPluginVersion(), installedPluginVersion) > 0) {
                updatedVersions.add(googlePluginVersion);
            }
        }
        return updatedVersions;
    }

    /**
     * Forwards showPluginNotes as the restartSafe flag of the five-argument form, with
     * restartRequired set to true.
     */
    public static void downloadAndInstall(List<DownloadablePluginInformation.PluginVersion> versions, SimpleListener callback, final Component component, boolean showPluginNotes) {
        downloadAndInstall(versions, callback, component, showPluginNotes, true);
    }

    /**
     * Splits the versions into ones opened in a browser and ones fetched automatically, shows the
     * browser dialog synchronously, then downloads and installs the rest on a new thread. The
     * callback fires exactly once: immediately when nothing is fetched automatically, otherwise on
     * the event thread after the worker finishes. Throws IllegalArgumentException on an empty
     * list.
     */
    public static void downloadAndInstall(List<DownloadablePluginInformation.PluginVersion> versions, final SimpleListener callback, final Component component, boolean restartSafe, boolean restartRequired) {
        if(versions.size() == 0) {
            throw new IllegalArgumentException("versions to download cannot be empty");
        }
        
        List<DownloadablePluginInformation.PluginVersion> autoVersions = new ArrayList<DownloadablePluginInformation.PluginVersion>();
        List<DownloadablePluginInformation> manualVersions = new ArrayList<DownloadablePluginInformation>();
        //versions that list a download url go to the browser unless restartSafe is set
        for (DownloadablePluginInformation.PluginVersion pluginVersion : versions) {
            if(pluginVersion.getPlugin().getDownloadUrl() != null && !restartSafe) {
                manualVersions.add(pluginVersion.getPlugin());
            } else {
                // Marked before the thread starts so isInProgress already reports true while the
                // manual dialog is open.
                markInProgress(pluginVersion.getPlugin().getClassName());
                autoVersions.add(pluginVersion);
            }
        }

        // Does nothing for an empty list, shows a single-plugin prompt for one, and a link list
        // for several.
        showManualDownloadDialog(manualVersions, component);

        if(autoVersions.size() == 0) {
            if(callback != null) {
                callback.objectChanged();
            }
            return;
        }
        final List<DownloadablePluginInformation.PluginVersion> pluginsToDownload = autoVersions;
        new Thread("Download and install plugins") {
            @Override
            public void run() {
                // Each download gets an equal share of 95% of the progress bar and installation
                // the last 5%; with two plugins the shares are 0.475, 0.475 and 0.05.
                double[] progressFractions = new double[pluginsToDownload.size() + 1];
                Arrays.fill(progressFractions, 0.95 / pluginsToDownload.size());
                progressFractions[progressFractions.length - 1] = 0.05;
                
                final String title = "Download and Install Plugin" + (pluginsToDownload.size() > 1 ? "s" : "");
                // The dialog is owned by the given component only when it is a window.
                final ProgressFrame progressFrame = new ProgressFrame(title, title, (component instanceof Window ? (Window)component : null));
                CompositeProgressListener progressListener = new CompositeProgressListener(progressFrame, progressFractions);

                final Map<DownloadablePluginInformation.PluginVersion, Exception> downloadFailures = new HashMap<DownloadablePluginInformation.PluginVersion, Exception>();
                final Map<DownloadablePluginInformation.PluginVersion, PluginInstaller.InstallResult> failedInstalls = new HashMap<DownloadablePluginInformation.PluginVersion, PluginInstaller.InstallResult>();
                final Map<DownloadablePluginInformation.PluginVersion, PluginInstaller.InstallResult> successfulInstalls = new HashMap<DownloadablePluginInformation.PluginVersion, PluginInstaller.InstallResult>();
                boolean restartNeeded = false;

                // Only successful downloads land here, so installation skips the ones that failed.
                Map<DownloadablePluginInformation.PluginVersion, File> downloadedFiles = new HashMap<DownloadablePluginInformation.PluginVersion, File>();

                for (DownloadablePluginInformation.PluginVersion pluginVersion : pluginsToDownload) {
                    if(restartRequired) {
                        progressListener.beginSubtask("You may continue using " + Geneious.getName() + " while this is happening\nDownloading " + pluginVersion.getPlugin().getName());
                    } else {
                        progressListener.beginSubtask("Please wait while " + pluginVersion.getPlugin().getName() + " is downloaded");
                    }
                    try {
                        downloadedFiles.put(pluginVersion, downloadToTempFile(pluginVersion.getUrl(), progressListener));
                    } catch (IOException e) {
                        // A failure caused by the user cancelling stops all remaining downloads;
                        // any other failure is recorded and the next plugin is tried.
                        if(!progressListener.isCanceled()) {
                            downloadFailures.put(pluginVersion, e);
                            continue;
                        }
                        break;
                    }
                }

                // Nothing is installed after a cancel, and the result dialog is then skipped as
                // well.
                progressListener.beginNextSubtask("Installing plugin" + (pluginsToDownload.size() > 1 ? "s" : ""));
                if(!progressListener.isCanceled()) {
                    for (Map.Entry<DownloadablePluginInformation.PluginVersion, File> entry : downloadedFiles.entrySet()) {
                        // Results are sorted by their succeeded flag; one successful install
                        // needing a restart makes the whole batch need one.
                        PluginInstaller.InstallResult installResult = PluginInstaller.installWithoutTrustCheck(entry.getValue());
                        if(installResult.succeeded) {
                            successfulInstalls.put(entry.getKey(), installResult);
                            restartNeeded = restartNeeded || installResult.restartRequired;
                        } else {
                            failedInstalls.put(entry.getKey(), installResult);
                        }
                    }
                }

                progressListener.setComplete();

                final boolean finalRestartNeeded = restartNeeded;
                // The result dialog must be built on the event dispatch thread, which
                // showInstallResults asserts.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // The callback below runs even after a cancel, so the caller always hears
                        // back.
                        if(!progressListener.isCanceled()) {
                            showInstallResults(downloadFailures, failedInstalls, successfulInstalls, finalRestartNeeded, pluginsToDownload, component);
                        }
                        if(callback != null) {
                            callback.objectChanged();
                        }
                    }
                });

                // Cleared on the worker thread after the results are queued, whether or not
                // anything failed or was cancelled.
                for (DownloadablePluginInformation.PluginVersion version : pluginsToDownload) {
                    unmarkInProgress(version.getPlugin().getClassName());
                }
            }
        }.start();
    }

    /**
     * Called from downloadAndInstall on the caller's thread and blocks until the dialog closes.
     */
    private static void showManualDownloadDialog(List<DownloadablePluginInformation> needManualDownload, Component component) {
        if(needManualDownload.size() == 1) {
            final DownloadablePluginInformation manualDownload = needManualDownload.get(0);
            String openBrowser = "Open Browser";
            // Only the Open Browser choice opens the plugin's download URL; Cancel or closing the
            // dialog does nothing.
            if(openBrowser.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{openBrowser, "Cancel"}, "Proceed to Download",
                    component, Dialogs.DialogIcon.INFORMATION),
                    "<html><b>" + manualDownload.getName() + " must be downloaded using your web browser.</b><br><br>Once the plugin is downloaded, double-click or drag it in to " + Geneious.getName() + " to install.</html>"))) {
                SystemUtilities.openUrl(manualDownload.getDownloadUrl(), component);
            }
        } else if(needManualDownload.size() > 1) {
            StringBuilder message = new StringBuilder("<html><b>Some plugins must be downloaded using your web browser.</b><br><br>");
            for (DownloadablePluginInformation download : needManualDownload) {
                // Each plugin becomes a name followed by an HTML link to its download URL.
                message.append(download.getName()).append(" - <a href=\"").append(download.getDownloadUrl()).append("\">Download</a><br>");
            }
            message.append("<br>" + "Once downloaded, double-click or drag plugins in to " + Geneious.getName() + " to install.</html>");
            Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"Close"}, "Download Plugins",
                    component, Dialogs.DialogIcon.INFORMATION), message.toString());
        }
    }

    /**
     * Lists download failures, install failures and successes with a Details or Plugin Notes
     * button each. With several versions a summary line and a bordered Details group are added and
     * buttons sit beside each entry; with a single version the button goes next to the dialog's OK
     * button and the entry gets an empty label. The dialog blocks until closed.
     */
    static void showInstallResults(final Map<DownloadablePluginInformation.PluginVersion, Exception> downloadFailures, Map<DownloadablePluginInformation.PluginVersion, PluginInstaller.InstallResult> failedInstalls, final Map<DownloadablePluginInformation.PluginVersion, PluginInstaller.InstallResult> successfullyInstalled, boolean restartNeeded, List<DownloadablePluginInformation.PluginVersion> versions, Component component) {
        Utils.assertEventDispatchThread();

        final OptionsPanel optionsPanel = new OptionsPanel(true, true);

        JPanel extraButtonsPanel = new GPanel();
        final OptionsPanel detailsPanel = optionsPanel;

        // Download and install failures count alike; for example one failed download, one failed
        // install and three successes give 2 failed and 3 successful.
        int numFailed = downloadFailures.size() + failedInstalls.size();
        int numSuccess = successfullyInstalled.size();

        // versions holds every plugin that was to be downloaded, so a cancelled or partly failed
        // batch is still laid out by its planned size.
        if(versions.size() > 1) {
            String statusString = "<html>";
            if(numSuccess == 0) {
                statusString += "All plugins failed to install.";
            } else if(numFailed != 0) {
                statusString += numFailed + " plugins failed to install, " + numSuccess + " were successfully installed.";
            } else {
                statusString += "All plugins installed successfully.";
            }
            if(restartNeeded) {
                //noinspection HardCodedStringLiteral
                statusString += "<br>" + ProductName.getProductName() + " must be restarted before you can start using the plugins.";
            }
            statusString += "</html>";
            optionsPanel.addGap();
            optionsPanel.addSpanningComponent(new JLabel(statusString));
            optionsPanel.addGap();
            optionsPanel.beginBorderedGroup("Details", false);
        }

        for (final Map.Entry<DownloadablePluginInformation.PluginVersion, Exception> failure : downloadFailures.entrySet()) {
            String name = failure.getKey().getPlugin().getName();
            GButton button = new GButton(new AbstractAction("Details") {
                public void actionPerformed(ActionEvent e) {
                    // Shows the detailed error message built from the exception that stopped the
                    // download.
                    Dialogs.showMessageDialog(ErrorUtilities.getDetailedMessage(failure.getValue()), "Details", detailsPanel, Dialogs.DialogIcon.INFORMATION);
                }
            });
            JComponent extraButton;
            if (versions.size() > 1) {
                extraButton = button;
            } else {
                extraButton = new JLabel();
                extraButtonsPanel.add(button);
            }
            optionsPanel.addComponentWithLabel("Failed to download " + name, extraButton, false);
        }

        for (final Map.Entry<DownloadablePluginInformation.PluginVersion, PluginInstaller.InstallResult> failedInstall : failedInstalls.entrySet()) {
            String name = failedInstall.getKey().getPlugin().getName();
            GButton button = new GButton(new AbstractAction("Details") {
                public void actionPerformed(ActionEvent e) {
                    // Combines the installer's message and details, separated by a blank line.
                    Dialogs.showMessageDialog(failedInstall.getValue().message + "<br><br>" + failedInstall.getValue().details, "Details",
                            detailsPanel, Dialogs.DialogIcon.INFORMATION);
                }
            });
            JComponent extraButton;
            if(versions.size() > 1) {
                extraButton = button;
            } else {
                extraButton = new JLabel();
                extraButtonsPanel.add(button);
            }
            optionsPanel.addComponentWithLabel("Failed to install " + name, extraButton, false);
        }

        for (final Map.Entry<DownloadablePluginInformation.PluginVersion, PluginInstaller.InstallResult> successfulInstall : successfullyInstalled.entrySet()) {
            String name = successfulInstall.getKey().getPlugin().getName();
            GButton button = new GButton(new AbstractAction("Plugin Notes") {
                public void actionPerformed(ActionEvent e) {
                    PluginInstaller.showNotesDialog(successfulInstall.getValue(), "", detailsPanel);
                }
            });
            JComponent extraButton;
            // The notes button is shown only when the install returned non-empty notes; otherwise
            // the entry has just an empty label.
            if (successfulInstall.getValue().notes != null && successfulInstall.getValue().notes.length() > 0) {
                if (versions.size() > 1) {
                    extraButton = button;
                } else {
                    extraButton = new JLabel();
                    extraButtonsPanel.add(button);
                }
            } else {
                extraButton = new JLabel();
            }
            optionsPanel.addComponentWithLabel("Successfully installed " + name, extraButton, false);
        }

        if(versions.size() == 1) {
            // In the single-plugin layout the restart notice is shown only when that plugin
            // installed and needs a restart.
            if (numSuccess == 1 && restartNeeded) {
                //noinspection HardCodedStringLiteral
                String statusString = "<html>" + ProductName.getProductName() + " must be restarted before you can start using the plugin.</html>";
                optionsPanel.addGap();
                optionsPanel.addSpanningComponent(new JLabel(statusString));
            }
        } else {
            optionsPanel.endBorderedGroup();
        }

        // extraButtonsPanel is empty in the multi-plugin layout, since the buttons went into the
        // rows.
        Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Install Results", component, Dialogs.DialogIcon.NO_ICON), detailsPanel, extraButtonsPanel);
    }

    /**
     * Opens the URL, reports the size or indeterminate progress, checks the HTTP status, then
     * copies the body through a progress-reporting stream into a temp file named after the last
     * part of the URL path. Throws IOException on a non-OK status, using the response body as the
     * message when there is one. The caller deletes nothing; the file is left for the installer.
     */
    private static File downloadToTempFile(URL url, ProgressListener progressListener) throws IOException {
        assert !EventQueue.isDispatchThread();
        URLConnection connection = url.openConnection();
        // The read timeout is in milliseconds, so a stalled read fails after ten seconds; no
        // connect timeout is set.
        connection.setReadTimeout(10000);
        int contentLength = connection.getContentLength();
        // -1 means the server sent no length; progress then cannot be a fraction, and zero is
        // passed on to the progress stream.
        if(contentLength == -1) {
            progressListener.setIndeterminateProgress();
            contentLength = 0;
        } else {
            progressListener.setMessage("Size: " + StringUtilities.bytesToString(contentLength));
        }

        InputStream inputStream = connection.getInputStream();
        // Wrapping before the status check means an error body read below is also counted as
        // progress.
        InputStream urlStream = new ProgressInputStream(progressListener, inputStream, contentLength);

        if (connection instanceof HttpURLConnection) {
            int responseCode = ((HttpURLConnection)connection).getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // the response body, if any, is reported as the error
                String content = StringUtilities.getTextFromInputStream(urlStream, true);
                if(!content.isEmpty()) {
                    throw new IOException(content);
                }
                throw new IOException("Unable to download from " + url.toString()
                        + ".  Server returned HTTP response code: " + responseCode);
            }
        }

        String name = "download";
        String extension = "";
        // For a path such as /plugins/Foo.zip the temp file is named from "Foo" with extension
        // ".zip"; without a dot the extension is empty, and the base name stays "download" only
        // when the path has no slash.
        String urlFile = url.getPath();
        int slashIndex = urlFile.lastIndexOf('/');
        if(slashIndex >= 0) {
            name = urlFile.substring(slashIndex + 1);
            int dotIndex = name.lastIndexOf('.');
            if(dotIndex >= 0) {
                extension = name.substring(dotIndex);
                name = name.substring(0, dotIndex);
            }
        }

        File tempFile = FileUtilities.createTempFile(name, extension, false);

        OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(tempFile));
        // Copies one byte at a time; the buffered output stream keeps this from writing to disk
        // per byte.
        int b = urlStream.read();
        while (b != -1) {
            outputStream.write(b);
            b = urlStream.read();
        }
        outputStream.close();
        urlStream.close();

        return tempFile;
    }

    public static AnnouncementType getAnnouncementType() {
        // Defaults to exciting-only when nothing is stored; a stored name that is not a constant
        // makes valueOf throw IllegalArgumentException.
        return AnnouncementType.valueOf(prefs().get(CHECK_FOR_NEW_PLUGINS_KEY, AnnouncementType.CHECK_FOR_EXCITING_ONLY.name()));
    }

    public static void setAnnouncementType(AnnouncementType announcementType) {
        Preferences prefs = prefs();
        prefs.put(CHECK_FOR_NEW_PLUGINS_KEY, announcementType.name());
    }

    public static boolean isCheckForUpdates() {
        Preferences prefs = prefs();
        return prefs.getBoolean(CHECK_FOR_PLUGIN_UPDATES_KEY, true);
    }

    public static void setCheckForUpdates(boolean checkForUpdates) {
        Preferences prefs = prefs();
        prefs.putBoolean(CHECK_FOR_PLUGIN_UPDATES_KEY, checkForUpdates);
    }

    /**
     * Off by default; installPlugins reads this to decide whether betas may be installed.
     */
    public static boolean isCheckForBeta() {
        Preferences prefs = prefs();
        return prefs.getBoolean(CHECK_FOR_BETA_PLUGINS_KEY, false);
    }

    public static void setCheckForBeta(boolean checkForBeta) {
        Preferences prefs = prefs();
        prefs.putBoolean(CHECK_FOR_BETA_PLUGINS_KEY, checkForBeta);
    }

    /**
     * Records the version under both its versioned and its plain key, so every policy then treats
     * it as announced.
     */
    public static void markAnnounced(DownloadablePluginInformation.PluginVersion version) {
        markAnnounced(version, true);
        markAnnounced(version, false);
    }

    private static void markAnnounced(DownloadablePluginInformation.PluginVersion version, boolean includeVersion) {
        String key = announcementKey(version, includeVersion);
        Preferences prefs = announcedPrefs();
        prefs.putBoolean(key, true);
    }

    private static String announcementKey(DownloadablePluginInformation.PluginVersion version, boolean includeVersion) {
        final String versionNumber = version.getPluginVersion();
        String betaSuffix = version.isBeta() ? "B" : "";
        // The plain key is the class name alone, and the versioned key adds the version and a B
        // for betas; for example class a.Foo at 1.2 beta gives a.Foo1.2B, and the stable 1.2 gives
        // a.Foo1.2.
        return version.getPlugin().getClassName() + (includeVersion ? versionNumber + betaSuffix : "");
    }

    /**
     * Reads the announcement records for one version according to the policy; with the include
     * policy the records are not consulted at all.
     */
    public static boolean isAlreadyAnnounced(DownloadablePluginInformation.PluginVersion version, AlreadyAnnouncedPolicy policy) {
        Preferences prefs = announcedPrefs();

        String withVersion = announcementKey(version, true);
        String noVersion = announcementKey(version, false);

        switch (policy) {
            case INCLUDE_ALREADY_ANNOUNCED_VERSIONS:
                return false;
            case EXCLUDE_ALREADY_ANNOUNCED_PLUGINS_REGARDLESS_OF_VERSION_NUMBER:
                // True if either this exact version or the plugin as a whole has been recorded;
                // markAnnounced writes both, so any announced version hides the plugin.
                return prefs.getBoolean(withVersion, false) || prefs.getBoolean(noVersion, false);
            case EXCLUDE_ALREADY_ANNOUNCED_VERSIONS_WITH_THE_SAME_VERSION_NUMBER:
                // Only the exact version and beta flag count, so a newer version of an announced
                // plugin is not hidden.
                return prefs.getBoolean(withVersion, false);
        }
        throw new IllegalArgumentException("Unrecognized AlreadyAnnouncedPolicy");
    }

    /**
     * Only sets a flag; the marking happens on the next getAvailablePluginVersions call, which
     * forces a fresh fetch and then clears the flag.
     */
    public static void markAllAnnounced() {
        prefs().putBoolean(SET_ALL_ANNOUNCED_KEY, true);
    }
}
