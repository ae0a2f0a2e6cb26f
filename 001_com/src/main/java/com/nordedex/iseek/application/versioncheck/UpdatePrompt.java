/*
 * Holds everything an update dialog needs as public fields: text, a primary action, notes,
 * optional release-notes data, and two callbacks for skipping and reminding later.
 * createPluginUpdate fills it for a cloud plugin update, and createSoftwareUpdate fills it for an
 * installer release. The static checks isUpdateSkipped and isNotificationDue read the preference
 * keys that the software prompt's callbacks write, so a caller can suppress prompts the user
 * skipped or postponed.
 */
package com.nordedex.iseek.application.versioncheck;

import com.nordedex.geneious.common.properties.ApplicationProperties;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.GeneiousUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.application.DataDirectoryLock;
import com.nordedex.iseek.plugin.DownloadablePluginInformation;
import com.nordedex.iseek.plugin.PluginDownloadManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.annotation.Nullable;

public class UpdatePrompt {

    static final String RELEASE_NOTES_URL = "https://links.vendor.example/assets/documentation/release_notes.html";

    /**
     * Stored reminder times have minute precision, so seconds are lost when written and parsed
     * back.
     */
    private static final DateTimeFormatter NOTIFICATION_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    static final String NEXT_UPDATE_DATE_KEY = "DateForNextUpdateNotification";
    static final String UPDATE_SKIPPED_KEY = "updateToBeSkipped";

    public String title;
    public Dialogs.DialogAction primaryAction;
    public boolean beta;
    public boolean bugFixRelease;
    public String message;
    public String detail;
    public @Nullable String releaseNotesError;
    public @Nullable URL releaseNotesUrl;
    public List<String> notes = new ArrayList<>();
    public @Nullable String betaExpiryMessage;
    public Runnable skipAction;
    public Consumer<LocalDateTime> remindLater;

    /**
     * The title and message are fixed text, the detail is empty, and Install downloads just this
     * one version with a no-op completion callback.
     */
    public static UpdatePrompt createPluginUpdate(DownloadablePluginInformation.PluginVersion update) {
        UpdatePrompt prompt = new UpdatePrompt();
        prompt.title = "Geneious Cloud Update Available";
        prompt.message = "A new version of the Geneious Cloud Plugin is ready to be installed.";
        prompt.detail = "";
        prompt.primaryAction = new Dialogs.DialogAction("Install") {
            @Override
            public boolean performed(GDialog dialog) {
                PluginDownloadManager.downloadAndInstall(List.of(update), () -> {
                }, null, true);
                return true;
            }
        };
        prompt.beta = update.isBeta();
        // The release counts as a bug fix when the major.minor part of the plugin version equals
        // the running product's release version.
        prompt.bugFixRelease = DataDirectoryLock.getMajorMinorVersion(update.getPluginVersion()).equals(ProductName.getReleaseVersion());
        // Newlines in the change text become line breaks so the notes render as HTML.
        prompt.notes.add(update.getChanges().replaceAll("\n", "<br>"));
        prompt.skipAction = () -> PluginDownloadManager.markAnnounced(update);
        // The plugin reminder time is written to the preferences node of UpdatePreferences'
        // package, not to InstallerUpdateCheck.preferences().
        prompt.remindLater = future ->
                Preferences.userNodeForPackage(UpdatePreferences.class).put(
                        NEXT_UPDATE_DATE_KEY, future.format(NOTIFICATION_DATE_FORMAT));
        return prompt;
    }

    public static UpdatePrompt createSoftwareUpdate(UpgradeVersion version) {
        UpdatePrompt prompt = new UpdatePrompt();
        prompt.title = "Software Update";
        prompt.message = ProductName.getName() + " " + version.getVersion() + " " + (version.isBeta() ? "Beta " : "") +
                "is now available";
        prompt.detail = "You currently have " + ProductName.getName() + " " + ProductName.getVersion() + "<br>";
        // Download is offered until an installer is ready locally, and Install after that.
        prompt.primaryAction = version.getInstallerIfReady() == null ? downloadAction(version) : installAction(version);

        prompt.beta = version.isBeta();
        prompt.bugFixRelease = DataDirectoryLock.getMajorMinorVersion(version.getVersion()).equals(ProductName.getReleaseVersion());

        // The WHATS_NEW_FILE property is a template whose "[major-version]" placeholder is
        // replaced with the release's major.minor version.
        String releaseNotes = ApplicationProperties.getInstance().getProperty("WHATS_NEW_FILE").replace("[major-version]",
                DataDirectoryLock.getMajorMinorVersion(version.getVersion()));
        InputStream in = null;
        try {
            URL url = new URL(releaseNotes);
            // The connection is opened only to confirm the notes can be fetched. Any returned
            // stream is closed in finally, and releaseNotesUrl is set only if no IOException
            // occurred.
            Object content = url.openConnection().getContent();
            if (content instanceof InputStream) in = (InputStream) content;
            prompt.releaseNotesUrl = url;
        } catch (IOException e) {
            // A malformed address also lands here, because MalformedURLException is an
            // IOException. The HTML then shows the exception's simple class name and message.
            prompt.releaseNotesError = "<html>" + GuiUtilities.getHtmlHead() +
                    "<b>Release Notes couldn't be loaded</b>" + "<br><br>" +
                    "<font color=#888888>" + e.getClass().getSimpleName() + " - " + e.getMessage() + "</font></html>";
        } finally {
            GeneralUtilities.attemptClose(in);
        }

        // Notes are appended in this order: the bug-fix recommendation, the restart reminder for
        // .msi installers, then the release-notes link.
        boolean bugFixRelease = DataDirectoryLock.getMajorMinorVersion(version.getVersion()).equals(ProductName.getReleaseVersion());
        if (bugFixRelease) {
            prompt.notes.add("<b>This is a bug fix release, we strongly recommend upgrading.</b>");
        }
        if (version.getName().endsWith(".msi")) {
            prompt.notes.add("<b>Please restart " + ProductName.getName() + " when the installation is complete</b>");
        }
        if (bugFixRelease) {
            prompt.notes.add("<a href=\"" + RELEASE_NOTES_URL + "\">Release Notes<a>");
        }
        if (ProductName.isBeta()) {
            UpdateChecker checker = new UpdateChecker();
            Date expiryDate = checker.getExpiryDate();
            // A missing expiry date makes the message say "soon" instead of naming a day.
            String dateString = expiryDate == null ? "soon" : "on " + new SimpleDateFormat("dd MMM yyyy").format(expiryDate);
            prompt.betaExpiryMessage = "<html><b>Your current beta version of " + ProductName.getName() +
                    " will expire " + dateString + "</b></html>";
        }
        Preferences preferences = InstallerUpdateCheck.preferences();
        // The skip key stores the version string joined with the beta flag, for example "5.0true",
        // which isUpdateSkipped rebuilds the same way.
        prompt.skipAction = () -> preferences.put(UPDATE_SKIPPED_KEY, version.getVersion() + version.isBeta());
        prompt.remindLater = future ->
                preferences.put(NEXT_UPDATE_DATE_KEY, future.format(NOTIFICATION_DATE_FORMAT));
        return prompt;
    }

    private static Dialogs.DialogAction installAction(final UpgradeVersion version) {
        Dialogs.DialogAction action = new Dialogs.DialogAction("Install Update") {
            @Override
            public boolean performed(GDialog dialog) {
                // The dialog's result is whatever installUpdate returns for the downloaded
                // installer path.
                return GeneiousUtilities.installUpdate(version.getInstallerPath());
            }
        };
        action.setTooltip("This will close Geneious and install the update");
        return action;
    }

    private static Dialogs.DialogAction downloadAction(final UpgradeVersion version) {
        Dialogs.DialogAction action = new Dialogs.DialogAction("Download") {
            @Override
            public boolean performed(GDialog dialog) {
                // The download runs on a new thread so the dialog can close immediately.
                // Completion is announced only when downloadInstaller returns non-null, and an
                // IOException shows an error dialog instead.
                new Thread(() -> {
                    try {
                        if (version.downloadInstaller(version.getDownloadUrl()) != null) {
                            version.notifyDownloadComplete();
                        }
                    } catch (IOException e) {
                        ErrorUtilities.showErrorDialog("An error occurred while trying to check for the latest " +
                                "Geneious Update. Please Try Again.", e, "Geneious Update Check Failed",
                                "If this error persists you can download the latest update by going to the " +
                                        "Geneious Website: <a href=\"https://www.vendor.example/download/\">https://www" +
                                        ".vendor.example/download/</a>", Dialogs.DialogIcon.INFORMATION, true);
                    }
                }).start();
                return true;
            }
        };
        action.setTooltip("You will be notified again once the update is complete.");
        return action;
    }

    public static boolean isUpdateSkipped(UpgradeVersion version) {
        String skipped = InstallerUpdateCheck.preferences().get(UPDATE_SKIPPED_KEY, null);
        // The check matches only when both the version and the beta flag equal what was skipped,
        // so a beta and a final release of the same version are told apart.
        String currentVersion = version.getVersion() + version.isBeta();
        return currentVersion.equals(skipped);
    }

    /**
     * A notification is due when no time is stored, when the stored text fails to parse, or when
     * now is strictly after it. For example, a stored 10:00 and a current 10:00:30 give true.
     */
    public static boolean isNotificationDue() {
        String nextDateString = InstallerUpdateCheck.preferences().get(NEXT_UPDATE_DATE_KEY, null);
        if (nextDateString == null) {
            return true;
        }
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime nextUpdate;
        try {
            nextUpdate = LocalDateTime.parse(nextDateString, NOTIFICATION_DATE_FORMAT);
        } catch (DateTimeParseException e) {
            return true;
        }
        return now.isAfter(nextUpdate);
    }
}
