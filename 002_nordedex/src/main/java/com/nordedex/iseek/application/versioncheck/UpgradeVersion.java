package com.nordedex.iseek.application.versioncheck;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.utilities.VersionUtilities;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.DataLocation;
import com.nordedex.utilities.parsing.JavaVersionCheck;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import jebl.util.ProgressListener;

public class UpgradeVersion {

    private static final String LAST_VERSION_FOUND_KEY = "lastVersionFound2";
    private static final String LAST_VERSION_BETA_KEY = "lastVersionWasBeta";

    private static AtomicBoolean downloadInProgress = new AtomicBoolean(false);

    private final String productKey;
    private final String version;
    private final boolean isBeta;
    private final String name;
    private final String folder;

    private File installerFile;

    UpgradeVersion(String productKey, String version, String name, String folder, boolean isBeta) {
        this.productKey = productKey;
        this.version = version;
        this.isBeta = isBeta;
        this.name = name;
        this.folder = folder;
        updateInstallerFile();
    }

    void rememberVersion() {
        Preferences prefs = InstallerUpdateCheck.preferences();
        prefs.put(lastVersionFoundKey(), version);
        prefs.putBoolean(lastVersionBetaKey(), isBeta);
    }

    private String lastVersionFoundKey() {
        return productKey + "_" + LAST_VERSION_FOUND_KEY;
    }

    private String lastVersionBetaKey() {
        return productKey + "_" + LAST_VERSION_BETA_KEY;
    }

    /**
     * @return true if it has already been seen and should not be shown a second time
     */
    boolean isAlreadySeen(boolean checkPrefs) {
        if(isOlderThanInstalled()) {
            return true;
        }
        String lastSeen = "";
        if(checkPrefs) {
            Preferences prefs = InstallerUpdateCheck.preferences();
            lastSeen = prefs.get(lastVersionFoundKey(), "");
        }
        if (version.equals(lastSeen)) {
            return true;
        }
        Logs.info("Last version seen was: " + lastSeen + ". This version is: " + version);
        return false;
    }

    final boolean isOlderThanInstalled() {
        String installedVersion = ProductName.getVersion();
        int order = VersionUtilities.compare(version, installedVersion);
        return order < 0;
    }

    /**
     * Displays the update information to the user if it should be shown to the user.
     *
     * @return true iff the update information was shown to the user
     */
    public boolean showIfNew() {
        boolean shown = UpdatePrompt.isNotificationDue() && !UpdatePrompt.isUpdateSkipped(this);
        if(shown) {
            showUpdateDialog();
        }
        return shown;
    }

    public void showUpdateDialog() {
        new NewUpdateDialog(UpdatePrompt.createSoftwareUpdate(this)).show();
    }

    /**
     * @param silent true for an automatic check, which also respects the user's choice to skip this version
     *               or to be reminded later
     * @return true if this version should not be offered now
     */
    public boolean isSkipped(boolean silent) {
        if(isOlderThanInstalled()) {
            return true;
        }
        return silent && (UpdatePrompt.isUpdateSkipped(this) || !UpdatePrompt.isNotificationDue());
    }

    /**
     * @return true if this installer doesn't bring its own Java and the Java running now is older than the
     * program requires, so the update can't be installed on this machine as it is
     */
    public boolean isJavaVersionTooOld() {
        return !name.contains("_with_jre") && JavaVersionCheck.isOutdated();
    }

    /**
     * @return true if the program can't download and install this version itself: no address for installer
     * downloads is set in the program's settings, or the installation folder can't be written to
     */
    public boolean requiresManualDownload() {
        String prefix = InstallerUpdateCheck.fastInstallers;
        return prefix == null || prefix.trim().isEmpty() || !Files.isWritable(DataLocation.getInstallDirectory().toPath());
    }

    /**
     * Offers to install the downloaded installer of this version, unless the user skipped this version or
     * asked to be reminded later.
     *
     * @return true iff the offer was shown
     */
    public boolean promptInstall() {
        if(getInstallerIfReady() == null) {
            return false;
        }
        return showIfNew();
    }

    /**
     * Tells the user that the installer has been downloaded, offering to install it.
     */
    public void notifyDownloadComplete() {
        showUpdateDialog();
    }

    /**
     * @return a one line description of this update, e.g. for a status message
     */
    public String getMessage() {
        return ProductName.getName() + " " + version + " " + (isBeta ? "Beta " : "") + "is now available";
    }

    /**
     * @return Whether we are currently downloading an installer.
     */
    public boolean isDownloading() {
        return downloadInProgress.get();
    }

    /**
     * @return a File if an installer is already stored on the computer, otherwise null if none can be found.  If the installer still downloading or downloading has failed, null is returned.
     */
    public File getInstallerIfReady() {
        updateInstallerFile();
        return Files.exists(installerFile.toPath()) && !isDownloading() ? installerFile : null;
    }

    /**
     * Make a HTTP connection to the specified URL and download the installer.  Preforms HTTP redirection of 301, 302 and 303 and will attempt to follow the redirection location URL.
     * @param url a URL to download the installer from.
     * @return a File pointing to the downloaded installer.  Will return the existing installer file if one already exists.  Returns null if a download is already in progress.
     * @throws IOException
     */
    public File downloadInstaller(String url) throws IOException {
        if(isDownloading()) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            downloadInProgress.set(true);
            updateInstallerFile();

            if (Files.exists(installerFile.toPath())) {
                return installerFile; //should already have been downloaded.
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            final int responseCode = connection.getResponseCode();
            boolean needToRedirect = responseCode != 200 && (responseCode == 302 || // moved temporarily
                    responseCode == 301 || // moved permanently
                    responseCode == 303); //SEE_OTHER
            if (needToRedirect) {
                String location = connection.getHeaderField("Location");
                Logs.info("Geneious Update: Redirecting to " + location);
                connection = (HttpURLConnection) new URL(location).openConnection();
            }

            Logs.info("Geneious Update: Making Directories if needed.");
            installerFile.getParentFile().mkdirs();

            Logs.info("Geneious Update: Downloading Update...");
            Utils.downloadToFile(ProgressListener.EMPTY, installerFile, connection, "Downloading Update");
            Logs.info("Geneious Update: Downloading Complete");

            return installerFile;
        }finally {
            if(connection != null) {
                connection.disconnect();
            }
            downloadInProgress.set(false);
        }
    }

    public String getDownloadUrl() {
        String fileNameetc = name.replace("-", "_");
        return InstallerUpdateCheck.fastInstallers + (folder.equals(".") ? "" : folder + "/") + fileNameetc + InstallerUpdateCheck.buildQueryString();
    }

    private void updateInstallerFile() {
        String filePath = DataLocation.getDataDirectory().getAbsolutePath() +
                File.separator + "resources" +
                File.separator + "installers" +
                File.separator + name;

        if (installerFile == null || !installerFile.getAbsolutePath().equals(filePath)) {
            installerFile = new File(filePath);
        }
    }

    public String getName() {
        return name;
    }

    public String getProductKey() {
        return productKey;
    }

    public String getVersion() {
        return version;
    }

    public boolean isBeta() {
        return isBeta;
    }

    public String getInstallerPath() {
        return installerFile.getAbsolutePath();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UpgradeVersion that = (UpgradeVersion) o;

        if (isBeta != that.isBeta) return false;
        if (!productKey.equals(that.productKey)) return false;
        if (folder != null ? !folder.equals(that.folder) : that.folder != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (version != null ? !version.equals(that.version) : that.version != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = productKey.hashCode();
        result = 31 * result +(version != null ? version.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (folder != null ? folder.hashCode() : 0);
        result = 31 * result + (isBeta ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "UpgradeVersion{" +
                "mostMajorOfVersions=" + productKey +
                ", version='" + version + '\'' +
                ", name='" + name + '\'' +
                ", folder='" + folder + '\'' +
                ", isBeta=" + isBeta +
                '}';
    }
}
