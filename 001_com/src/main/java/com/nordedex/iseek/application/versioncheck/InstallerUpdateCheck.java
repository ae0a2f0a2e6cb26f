/*
 * Checks a remote release list for a newer installer, then prompts, shows a dialog or downloads in
 * the background. checkForUpdates builds the list URL with a query string of version, machine id,
 * license and platform details, and hands it to runCheck. runCheck calls checkVersions, which
 * first prunes the local installers folder and then reads the list. It then either honours a
 * one-shot forced version stored in the user preferences, or takes the highest listed version, and
 * passes the result to handleVersion. The per-instance silent flag decides whether failures and
 * updates open dialogs or are handled quietly. The Windows MSI check is cached in a static field
 * after its first registry query.
 */
package com.nordedex.iseek.application.versioncheck;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.properties.ApplicationProperties;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.UtilitiesAccessor;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.standard.preferences.UpgradePreferences;
import com.nordedex.utilities.DataLocation;
import com.nordedex.iseek.application.b.MachineIdSources;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.InputMismatchException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class InstallerUpdateCheck {
    /**
     * Absolute folder that cleanInstallers lists and prunes, so downloaded installers accumulate
     * here between checks.
     */
    public static final String installersDirectory = DataLocation.getInstallDirectory().getAbsolutePath() + File.separator + "resources/installers";

    /**
     * UpdateCheckThread is in this package, so this returns the preferences node for the package;
     * checkAndRecord writes its last-check date here.
     */
    static Preferences preferences() {
        return Preferences.userNodeForPackage(UpdateCheckThread.class);
    }

    static final String fastInstallers = ApplicationProperties.getInstance().getProperty("FAST_INSTALLERS");

    /**
     * Base address for the release list; buildVersionUrl appends the file name directly, so the
     * property must already end with a path separator.
     */
    static final String newUpdateUrl = ApplicationProperties.getInstance().getProperty("NEW_UPDATE_URL");

    private static final String lastUpgradeCheckKey = "lastUpgradeCheck";

    /**
     * SimpleDateFormat is not thread-safe, so checkAndRecord formats with it only while holding
     * its lock.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Null means the registry has not been queried yet; after the first call to
     * isPreviousInstallerMsi it holds the cached answer.
     */
    private static Boolean previousInstallerIsMsi;

    /**
     * When true, errors return false without a dialog, and a ready update goes to promptInstall
     * instead of the full update dialog.
     */
    private final boolean silent;

    public InstallerUpdateCheck(boolean silent) {
        this.silent = silent;
    }

    /**
     * Headless runs return false without any network access. The beta-version preference is passed
     * as the force flag, and guiThread is true so error dialogs block until shown.
     */
    public boolean checkForUpdates() {
        if (Geneious.isHeadless()) {
            return false;
        }
        URL url = buildVersionUrl();
        Logs.fine("Geneious Update: Checking for updates: " + url);
        return runCheck(UpgradePreferences.getInstance().isCheckForBetaVersions(), url, true);
    }

    /**
     * The URL comes from configuration rather than user input, so a malformed value is rethrown
     * unchecked instead of being reported as a failed check.
     */
    private static URL buildVersionUrl() {
        String queryString = buildQueryString();
        try {
            return new URL(newUpdateUrl + "GeneiousVersions.txt" + queryString);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Malformed URL for GeneiousVersions.txt", e);
        }
    }

    /**
     * Returns true when an update was handled or a non-silent failure dialog was shown, and false
     * when nothing newer was found or a silent failure occurred. UpdatePreferences.recordCheck
     * runs only on the no-update path; it is skipped when checkVersions returns true.
     */
    public boolean runCheck(boolean force, URL url, boolean guiThread) {
        Utils.ensureInitialized();
        try {
            if (checkVersions(force, url)) return true;
            UpdatePreferences.recordCheck(force);
            return false;
        } catch (NoSuchElementException ex) {
            if (silent) {
                return false;
            }
            String message = ex.getMessage();
            runOnUiThread(guiThread, () -> Dialogs.showMessageDialog("Could not check for upgrades: " + message,
                    "Could Not Check For Upgrades"));
        } catch (IOException ex) {
            if (silent) {
                return false;
            }
            final String message = ex.getMessage();
            runOnUiThread(guiThread, () -> Dialogs.showMessageDialog("Could not check for upgrades: " + message,
                    "Could Not Check For Upgrades"));
        }
        // Reached only after a non-silent failure dialog, so callers see true even though no
        // update was found.
        return true;
    }

    /**
     * cleanInstallers runs before the enable check, so stale installers are pruned even when
     * internet checks are disabled.
     */
    private boolean checkVersions(boolean force, URL url) throws IOException {
        cleanInstallers();
        if (!UpdateCheckThread.isInternetCheckEnabled()) {
            Logs.info("Geneious Update: Checking For Updates has been disabled.");
            return false;
        }

        URLConnection urlConnection = url.openConnection();
        // Caching is turned off so every check reads the current list rather than a stored copy.
        urlConnection.setUseCaches(false);
        ReleaseListReader parser = ReleaseListReader.load(new BufferedReader(new InputStreamReader(urlConnection.getInputStream())), force, true);
        // The forced-version setting is read only after the list has been fetched, so a forced
        // update still needs the download to succeed.
        String versionToForceUpdate = getForceUpdateSetting();

        if (!versionToForceUpdate.isEmpty()) {
            // Only values shaped like digits, dot, digits, dot, digits (for example 2024.1.0)
            // build an installer. Any other non-empty value is cleared below and still returns
            // true.
            if (versionToForceUpdate.matches("\\d*\\.\\d*\\.\\d*")) {
                UpgradeVersion geneiousVersion = buildInstallerFor(versionToForceUpdate);
                handleVersion(geneiousVersion, silent);
            }
            // Cleared whether or not the value matched, so a forced update is attempted at most
            // once.
            UserEditablePreferences.getUserEditablePreferences().put("NewGeneiousVersionCheck.forceUpdate", "");// make sure that what was set to update, only updates once
            return true;
        }

        List<UpgradeVersion> versions = parser.getEntries();
        if (versions.size() == 0) {
            return false;
        }
        // Sorted newest first by swapping the arguments: with 2024.0.5 and 2024.1.0 listed,
        // 2024.1.0 ends up at index 0.
        Collections.sort(versions, (version1, version2) -> VersionUtilities.compare(version2.getVersion(), version1.getVersion()));
        UpgradeVersion javaVersionTooOld = versions.get(0);
        // Only the newest entry is considered. If it is skipped or rejected, the method returns
        // false rather than falling back to an older entry.
        if (javaVersionTooOld.isSkipped(silent) || javaVersionTooOld.isJavaVersionTooOld()) {
            return false;
        }
        return handleVersion(javaVersionTooOld, silent);
    }

    private String getForceUpdateSetting() {
        return UserEditablePreferences.getStringSettingIfNotPresent("NewGeneiousVersionCheck.forceUpdate", "");
    }

    /**
     * Chooses among three cases: the installer is already on disk, the update needs a manual
     * download, or it can be downloaded here. Only a silent call with a ready installer returns
     * promptInstall's result; every other path returns true.
     */
    private boolean handleVersion(UpgradeVersion version, boolean silent) {
        if (version.getInstallerIfReady() != null) {
            if (silent) {
                return version.promptInstall();
            } else {
                version.showUpdateDialog();
            }
        } else {
            if (version.requiresManualDownload()) {
                if (!silent) {
                    version.showUpdateDialog();
                }
            } else {
                if (!silent) {
                    version.showUpdateDialog();
                } else {
                    // download in the background, then offer to install
                    new Thread(() -> {
                        try {
                            String downloadPath = version.getDownloadUrl();
                            File file = version.downloadInstaller(downloadPath);
                            if (file != null) {
                                version.promptInstall();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }).start();
                }
            }
        }
        return true;
    }

    /**
     * Builds the installer name from the version parts: 2024.1.0 gives fileVersion 2024_1_0, and a
     * patch of 0 marks it as a beta. On Windows the .msi name is chosen only when the previous
     * install used MSI and the running product is a beta; otherwise .exe is used.
     */
    private UpgradeVersion buildInstallerFor(String versionToForceUpdate) {
        String[] parts = versionToForceUpdate.split("\\.");
        String fileVersion = parts[0] + "_" + parts[1] + "_" + parts[2];
        boolean isBeta = parts[2].equals("0");
        String type = isBeta ? "beta" : "release";

        if (SystemUtilities.isWindows()) {
            if (isPreviousInstallerMsi() && ProductName.isBeta()) {
                return new UpgradeVersion(parts[0], versionToForceUpdate, "Geneious_Prime_win64_" + fileVersion + "_with_jre.msi", type, isBeta);
            } else {
                return new UpgradeVersion(parts[0], versionToForceUpdate, "Geneious_Prime_win64_" + fileVersion + "_with_jre.exe", type, isBeta);
            }
        } else if (SystemUtilities.isMac()) {
            return new UpgradeVersion(parts[0], versionToForceUpdate, "Geneious_Prime_mac64_" + fileVersion + "_with_jre.dmg", type, isBeta);
        } else {
            return new UpgradeVersion(parts[0], versionToForceUpdate, "Geneious_Prime_linux64_" + fileVersion + "_with_jre.sh", type, isBeta);
        }
    }


    /**
     * With guiThread true, invokeNowOrWait blocks the caller until the runnable has run. Otherwise
     * the runnable is queued with invokeNowOrLater.
     */
    static void runOnUiThread(boolean guiThread, Runnable runnable) {
        if (guiThread) {
            ThreadUtilities.invokeNowOrWait(runnable);
        } else {
            ThreadUtilities.invokeNowOrLater(runnable);
        }
    }

    /**
     * Returns an empty string outside a distribution, so the plain list URL is requested. Spaces
     * in system values become underscores: os.name "Windows 10" with os.version "10.0" gives
     * OS=Windows_10_10.0. Only the email is URL-encoded, and Modality is left out when the license
     * has none.
     */
    static String buildQueryString() {
        if (!PrivateApiUtilities.isRunningFromADistribution()) {
            return "";
        }
        String parameters = "?Version=" + ProductName.getVersion();

        String installationId = MachineIdSources.getMachineId();
        parameters = parameters + "&id=" + installationId;

        parameters = parameters + "&VersionType=" + GeneiousLicenseImplementation.getLicenseStatusForReporting(true);

        parameters = parameters + "&Subtype=" + GeneiousLicenseImplementation.getLicenseSubtype();

        parameters = parameters + "&Cloud=" + GeneiousLicenseImplementation.isCloudLicense();

        parameters = parameters + (GeneiousLicenseImplementation.getLicenseModality() == null ? "" : "&Modality=" + GeneiousLicenseImplementation.getLicenseModality());

        parameters = parameters + "&OS=" + System.getProperty("os.name").replace(" ", "_") + "_" + System.getProperty("os.version", "").replace(" ", "_");
        parameters = parameters + "&OSArch=" + UtilitiesAccessor.getInstalledOSArchitecture().replace(" ", "_");

        parameters = parameters + "&JavaVersion=" + System.getProperty("java.version").replace(" ", "_");
        parameters += getEmailParam();

        return parameters;
    }

    /**
     * An empty user email adds no parameter. Otherwise the address is UTF-8 URL-encoded so
     * characters such as @ and + survive in the query.
     */
    private static String getEmailParam() {
        String email = Utils.getUserEmail();
        if (email.equals("")) {
            return "";
        }
        try {
            String enc = URLEncoder.encode(email, StandardCharsets.UTF_8.toString());
            return "&email=" + enc;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Always runs a fresh silent check, whatever this instance's flag is. The date is stored
     * afterwards, even when silent failures made the check return false.
     */
    public boolean checkAndRecord() {
        Preferences preferences = preferences();

        boolean hasNewVersion;
        InstallerUpdateCheck updateCheck = new InstallerUpdateCheck(true);
        hasNewVersion = updateCheck.checkForUpdates();

        synchronized (dateFormat) {
            preferences.put(lastUpgradeCheckKey, dateFormat.format(new Date()));
        }
        return hasNewVersion;
    }

    /**
     * Keeps at most one installer: the newest one whose version is above the running version. Any
     * file without a recognisable version is deleted.
     */
    public static void cleanInstallers() {

        File[] installers = new File(installersDirectory).listFiles();

        if (installers == null || installers.length == 0){
            return; //exit clean as there are no installers
        }

        // Group 2 captures a four-digit major followed by one- or two-digit minor and patch parts,
        // so a name containing 2024_1_0 yields "2024_1_0".
        Pattern pattern = Pattern.compile("(.*)(\\d\\d\\d\\d_\\d(?:\\d?)_\\d(?:\\d?))(.*)");
        // Starts as the running version with dots turned into underscores, and rises to each kept
        // installer's version so later files must beat it.
        String versionString = Geneious.getVersion().replace('.','_');

        File latestInstaller = null;

        // keep only the newest installer that is newer than the running version
        for (File installer : installers) {
            Matcher matcher = pattern.matcher(installer.getName());
            String foundVersion = null;

            if (matcher.find()) {
                foundVersion = matcher.group(2);
            }

            // Example: running 2024_0_5 with files 2024_0_7 then 2024_1_0. The first is kept, then
            // deleted when the second beats it. In the reverse order, 2024_0_7 is not newer than
            // 2024_1_0 and is deleted. A file equal to the running version is also deleted.
            if (foundVersion != null && !isVersionOlder(foundVersion, versionString)) {
                if (latestInstaller != null) {
                    latestInstaller.delete();
                }
                latestInstaller = installer;
                versionString = foundVersion;
            } else {
                installer.delete();
            }
        }
    }

    /**
     * Synchronized so concurrent callers trigger a single query. Any exception is cached as false,
     * so the registry is queried only once per run.
     */
    static synchronized boolean isPreviousInstallerMsi(){
        if(previousInstallerIsMsi == null){
            try{
                previousInstallerIsMsi = queryMsiInstallerFromRegistry();
            }
            catch (Exception e){
                previousInstallerIsMsi = false;
                Logs.warning("Unable to determine previous installer type\n" + e);
            }
        }
        return previousInstallerIsMsi;
    }

    /**
     * Compares the registry's recorded install location with the working directory, after
     * stripping a trailing iSeek folder. The answer is taken from the file extension at the end of
     * the PowerShell output.
     */
    private static synchronized boolean queryMsiInstallerFromRegistry(){
        String workingDirectory = System.getProperty("user.dir");
        Path currentDirectory = Paths.get(workingDirectory);

        if(currentDirectory.getFileName().toString().equals("iSeek")){
            currentDirectory = currentDirectory.getParent();
        }

        String currentDirectoryPath = currentDirectory.toString();

        // A working directory that cannot be listed returns false before any PowerShell command
        // runs.
        if(new File(workingDirectory).listFiles() == null){
            return false;
        }

        try{
            // Test-Path prints True or False, so anything other than True is treated as a missing
            // registry key.
            String geneiousRegPathCheck = Utils.runCommand(new String[]{"PowerShell.exe", "/c", "Test-Path HKLM:\\Software\\geneious"}).trim();
            if(geneiousRegPathCheck.equalsIgnoreCase("True")){
                String[] geneiousRegInstallerValue = new String[]{"PowerShell.exe", "/c", "Get-ItemProperty -Path HKLM:\\Software\\geneious | Select-Object installLocation,installer"};
                String pathCheckResults = Utils.runCommand(geneiousRegInstallerValue).trim();

                // The recorded installLocation must contain the current install path; otherwise a
                // different installation's entry could decide the installer type.
                if(pathCheckResults.contains(currentDirectoryPath)){
                    if(pathCheckResults.endsWith(".msi")){
                        return true;
                    }
                    else if(pathCheckResults.endsWith(".exe")){
                        return false;
                    }
                    Logs.warning("Unrecognised previous installer type");
                    // With assertions enabled this stops here on an unknown extension; otherwise
                    // it falls back to the .exe answer.
                    assert false;
                    return false;
                }
                else{
                    Logs.warning("Unable to load installer type, recorded install directory doesn't match current working directory");
                    return false;
                }
            }
            else{
                Logs.warning("Failed to execute PowerShell registry query for determining if install was done via MSI");
                return false;
            }
        }
        catch (Utils.CommandLineNonZeroExitCodeException e){
            Logs.warning("Failed to execute PowerShell registry query for determining if install was done via MSI"
                                   + System.lineSeparator() + e);
            assert false;
            return false;
        }
    }

    /**
     * Despite the name, this also returns true when the versions are equal, because the patch
     * comparison uses <=. For example 2024_1_0 against 2024_1_0 gives true, while 2024_2_0 against
     * 2024_1_9 gives false. Input without exactly three underscore parts throws
     * InputMismatchException, and non-numeric parts throw NumberFormatException.
     */
    private static boolean isVersionOlder(String found, String compareTo) {
        String[] foundArr = found.split("_");
        String[] compareArr = compareTo.split("_");
        if (foundArr.length != 3 || compareArr.length != 3) {
            throw new InputMismatchException(String.format("The strings were not correctly formatted correctly: v1={%s}, v2={%s}", found, compareTo));
        }
        List<Integer> foundVer = Arrays.stream(foundArr).map(Integer::parseInt).collect(Collectors.toList());
        List<Integer> compareVer = Arrays.stream(compareArr).map(Integer::parseInt).collect(Collectors.toList());

        boolean isOlder1 = foundVer.get(0) < compareVer.get(0);
        boolean isOlder2 = foundVer.get(0).equals(compareVer.get(0)) && foundVer.get(1) < compareVer.get(1);
        boolean isOlder3 = foundVer.get(0).equals(compareVer.get(0))
                && foundVer.get(1).equals(compareVer.get(1))
                && foundVer.get(2) <= compareVer.get(2);

        return (isOlder1 || isOlder2 || isOlder3);
    }
}
