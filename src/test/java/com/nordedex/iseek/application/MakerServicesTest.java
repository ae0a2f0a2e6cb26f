package com.nordedex.iseek.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.usagetracking.upload.UsageLogFile;
import com.nordedex.iseek.application.versioncheck.InstallerUpdateCheck;
import com.nordedex.iseek.plugin.DownloadablePluginInformation;
import com.nordedex.iseek.plugin.PluginDownloadManager;
import com.nordedex.iseek.plugin.PluginTable;
import com.nordedex.plugins.feedback.SendFeedbackOperation;
import com.nordedex.plugins.feedback.SendFeedbackOptions;
import com.nordedex.plugins.usageTracking.UsageTrackingLogUploader;
import com.nordedex.standin.WebServicesStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javax.swing.JTable;

import jebl.util.ProgressListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs that talk to the maker's web services, run through the program's own clients against the stand-in,
 * which the program's settings point at.
 */
public class MakerServicesTest {

    /**
     * Shared by every test in the class; started once below and stopped after the last test.
     */
    private static WebServicesStandIn standIn;

    @BeforeClass
    public static void pointTheSettingsAtTheStandIn() throws IOException {
        // 0 is passed as the port, so the actual address is known only from getAddress afterwards.
        standIn = new WebServicesStandIn(Files.createTempDirectory("services").toFile(), 0);
        String address = standIn.getAddress();
        // All addresses and preferences are set before initialise runs, so the clients it prepares
        // read these values.
        System.setProperty("SUPPORT_DISPATCHER_PROD", address);
        System.setProperty("USAGE_TRACKING_UPLOAD_URL", address + WebServicesStandIn.USAGE_PATH + "?wsdl");
        System.setProperty("NEW_UPDATE_URL", address + "/");
        System.setProperty("WHATS_NEW_FILE", address + "/whats_new.html");
        Preferences preferences = UserEditablePreferences.getUserEditablePreferences();
        // Selects the "prod" environment, whose address is the SUPPORT_DISPATCHER_PROD property
        // set above.
        preferences.put("SupportDispatcher.env", "prod");
        preferences.put("DisableCheckForNordedexPluginUpdates", "true");
        // The plugin list is fetched from this served file.
        preferences.put("CustomPluginXmlUrl", address + "/DownloadablePlugins.xml");
        ISeekBootstrap.initialise();
    }

    @AfterClass
    public static void stopTheStandIn() {
        standIn.stop();
    }

    /**
     * Files.write truncates an existing file, so a second call with the same name replaces what
     * was served, as checkForUpdates relies on.
     */
    private static Path serve(String name, String text) throws IOException {
        return Files.write(standIn.getServedFolder().resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Takes the first file with that name anywhere under the folder for that kind; if there is
     * none, orElseThrow fails the test. The try block closes the stream Files.walk opens.
     */
    private static String received(String kind, String name) throws IOException {
        try (Stream<Path> files = Files.walk(standIn.getReceivedFolder().resolve(kind))) {
            Path file = files.filter(p -> p.getFileName().toString().equals(name)).findFirst().orElseThrow();
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void contactSupportSendsTheMessageWithItsAttachments() throws Exception {
        File attachment = File.createTempFile("sample", ".fasta");
        Files.write(attachment.toPath(), ">s1\nACGT\n".getBytes(StandardCharsets.UTF_8));
        SendFeedbackOptions options = new SendFeedbackOptions(new AnnotatedPluginDocument[0]);
        options.setValue("subject", "Alignment fails");
        options.setValue("messageBody", "It stops at 50%");
        options.setValue("attachFiles", true);
        options.setValue("filesToAttach", attachment.getAbsolutePath());

        new SendFeedbackOperation(Files.createTempDirectory("feedback").toFile())
                .performOperation(new AnnotatedPluginDocument[0], ProgressListener.EMPTY, options);

        String message = received("feedback", "message.xml");
        assertTrue(message, message.contains("<subject>Alignment fails</subject>"));
        assertTrue(message, message.contains("<body>It stops at 50%</body>"));
        // The attachment must arrive under its own file name with its bytes unchanged.
        assertEquals(">s1\nACGT\n", received("feedback", attachment.getName()));
    }

    @Test
    public void usageLogIsUploaded() throws Exception {
        File log = new File(Files.createTempDirectory("usage").toFile(), "usage-2025-01-10.log");
        Files.write(log.toPath(), "operation=Align\n".getBytes(StandardCharsets.UTF_8));
        UsageTrackingLogUploader.uploadLog(new UsageLogFile(log), 5000);
        assertEquals("operation=Align\n", received("usage", log.getName()));
    }

    @Test
    public void checkForUpdatesOffersOnlyANewerVersion() throws Exception {
        // Example: a version "7.2.5" splits into ["7", "2", "5"], one part for each %s. A version
        // with fewer than three parts makes String.format throw.
        String[] version = ProductName.getVersion().split("\\.");
        String installer = "Geneious_Prime_linux64_%s_%s_%s_with_jre.sh";
        // The only installer listed matches the running version, so no update is offered.
        serve("GeneiousVersions.txt", version[0] + " release linux64 " + String.format(installer, (Object[]) version) + "\n");
        assertFalse("today's version is up to date", new InstallerUpdateCheck(false).checkForUpdates());

        // Same major and minor version with patch 99; this counts as newer only while the running
        // patch is below 99.
        serve("GeneiousVersions.txt", version[0] + " release linux64 " + String.format(installer, version[0], version[1], 99) + "\n");
        assertTrue("a newer version is offered", new InstallerUpdateCheck(false).checkForUpdates());
    }

    @Test
    public void pluginsOfTheServedListAreOffered() throws Exception {
        serve("DownloadablePlugins.xml", "<plugins><plugin isNoteWorthy=\"true\" isProOnly=\"false\" releaseDate=\"2025-01-10\">"
                + "<name>Primer Finder</name><className>org.example.PrimerFinder</className>"
                + "<description>Finds primers</description><authors>A. Author</authors>"
                + "<version pluginVersion=\"1.2\" releaseDate=\"2025-01-10\" minimumApiVersion=\"4.0\" maximumApiVersion=\"99\" isBeta=\"false\">"
                + "<changes>First release</changes><file><platform>All</platform><url>" + standIn.getAddress()
                + "/PrimerFinder.gplugin</url></file></version></plugin></plugins>");
        // With no plugins installed, the served plugin counts as new.
        PluginDownloadManager.setInstalledPlugins(Collections.emptyList());

        List<DownloadablePluginInformation.PluginVersion> offered =
                PluginDownloadManager.getNewPluginVersions(false, PluginDownloadManager.AnnouncementType.CHECK_FOR_ANY, true);

        assertEquals(1, offered.size());
        // The download URL must come through exactly as served.
        assertEquals(standIn.getAddress() + "/PrimerFinder.gplugin", offered.get(0).getUrl().toString());

        // as the Plugins dialog's table of available plugins shows them
        PluginTable table = new PluginTable(true, PluginTable.PluginControl.INSTALL_BUTTON, true, false,
                PluginDownloadManager.AnnouncementType.CHECK_FOR_ANY, true);
        table.setDownloadablePluginsData(offered, Collections.emptySet());
        // The table sits in a viewport, whose view is the JTable.
        JTable rows = (JTable) table.getViewport().getView();
        assertEquals(1, rows.getRowCount());
        // Column 1 is expected to show the plugin's name.
        assertTrue(String.valueOf(rows.getValueAt(0, 1)).contains("Primer Finder"));
    }
}
