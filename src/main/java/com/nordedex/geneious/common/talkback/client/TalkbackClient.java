package com.nordedex.geneious.common.talkback.client;

import com.nordedex.geneious.common.properties.ApplicationProperties;
import com.nordedex.geneious.common.talkback.shared.TalkbackReport;
import com.nordedex.geneious.common.usage.logging.UsageLogManager;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends reports of problems to the maker, to the address in the program's settings ({@value #ADDRESS_SETTING},
 * {@link ApplicationProperties}).
 * <p>
 * A report is sent only with the user's consent to anonymous usage information (usage tracking is on), never from a
 * test, and not when the setting is empty; otherwise it is only logged. Reports are sent in the background, and a
 * failure to send is logged, never shown.
 */
public final class TalkbackClient {

    /** The setting that holds the address reports are posted to. */
    public static final String ADDRESS_SETTING = "TALKBACK_URL";
    private static final int TIMEOUT_MILLIS = 20 * 1000;

    private TalkbackClient() {
    }

    /**
     * Reports that something happened which the maker should know about, e.g. "ClockStuckOnTheHour".
     */
    public static void reportEvent(String event) {
        send(TalkbackReporter.createBasicReport("Event: " + event));
    }

    /**
     * Sends a report in the background, if the user agreed and this is not a test.
     */
    public static void send(TalkbackReport report) {
        String address = ApplicationProperties.getInstance().getProperty(ADDRESS_SETTING);
        String reason = null;
        if (TestGeneious.isRunningTest()) {
            reason = "running a test";
        } else if (!UsageLogManager.isLogging()) {
            reason = "the user has not agreed to send usage information";
        } else if (address == null || address.isEmpty()) {
            reason = "no address is set in " + ADDRESS_SETTING;
        }
        if (reason != null) {
            Logs.fine("Report not sent (" + reason + "):\n" + report.text);
            return;
        }
        Thread thread = new Thread(() -> post(address, report), "Talkback");
        thread.setDaemon(true);
        thread.start();
    }

    private static void post(String address, TalkbackReport report) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(report.text.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                Logs.fine("The report was refused by " + address + ": HTTP " + status);
            }
            connection.disconnect();
        } catch (IOException | RuntimeException e) {
            Logs.fine("Could not send a report to " + address + ": " + e.getMessage());
        }
    }
}
