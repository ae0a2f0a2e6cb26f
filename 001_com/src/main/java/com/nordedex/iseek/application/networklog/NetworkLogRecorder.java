/*
 * Keeps a shared Swing table of network activity. A request adds a pending row, and a later
 * response fills in status, duration and the response object on the row with the matching request
 * id. A websocket message adds a complete row at once. The recording methods queue their table
 * changes through ThreadUtilities.invokeLater and drop them when the model is null, so
 * initTableModel must run on the event dispatch thread before any rows appear. Columns 4 and 5
 * hold the request and response objects themselves: export reads them back into LogEntry lists,
 * and import replays them through recordRequest and recordResponse.
 */
package com.nordedex.iseek.application.networklog;

import com.nordedex.geneious.privateApi.NetworkLogRequest;
import com.nordedex.geneious.privateApi.NetworkLogResponse;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.common.base.Throwables;

import java.awt.FileDialog;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Class for recording network calls.
 * Implementation is thread safe inasmuch as the table model is only modified on the UI thread.
 */
public class NetworkLogRecorder {
    /**
     * Null until initTableModel runs, and null again after resetTableModel. The queued recording
     * tasks check it when they run, so work queued before a reset is dropped instead of touching a
     * discarded model.
     */
    private static DefaultTableModel tableModel;

    /**
     * Shared settings that every recording method checks first; with the log not visible, nothing
     * is queued at all.
     */
    private static final NetworkLogOptions options = new NetworkLogOptions();

    private NetworkLogRecorder() {
    }

    /**
     * Initializes the table model so that it can be populated.
     * This method should be called before anything is added to the model
     */
    public static void initTableModel() {
        // Repeated calls do nothing, so an existing log keeps its rows.
        if (tableModel != null) return;
        assert (SwingUtilities.isEventDispatchThread()) : "NetworkLogRecorder must be initialized on the UI thread";
        // The last two columns carry the raw request and response objects. recordResponse and
        // collectEntries read them at indexes 4 and 5, so reordering these names breaks both.
        String[] columnNames = new String[]{"URL", "Method", "Status", "Duration", "_request", "_response"};
        // Checks that a NetworkLogRow supplies exactly one value per column.
        assert columnNames.length == new NetworkLogRow().toRowData().length;
        // The anonymous subclass makes every cell read-only.
        tableModel = new DefaultTableModel(columnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
    }

    /**
     * Resets the table model so that it can be recreated when network calls are recorded next.
     */
    public static void resetTableModel() {
        if (tableModel == null) return;
        assert (SwingUtilities.isEventDispatchThread()) : "NetworkLogRecorder must be initialized on the UI thread";
        // Turning visibility off first stops new recordings from queuing work against a model that
        // is about to be dropped.
        options.setNetworkLogVisible(false);
        // Clearing the rows before dropping the reference notifies any table still showing this
        // model.
        tableModel.setRowCount(0);
        tableModel = null;
    }

    /**
     * Adds a row with "(pending)" status and "-" duration, which recordResponse later completes.
     * Periodic polling requests are skipped unless the polling option is on.
     */
    public static void recordRequest(NetworkLogRequest request) {
        if (!options.getNetworkLogVisible()) return;
        if (request.isPeriodicPollingRequest() && !options.getRecordPeriodicPollingOption().getValue()) return;
        ThreadUtilities.invokeLater(() -> {
            if (tableModel == null) return;
            String url = request.getUrl();
            // Show only the last part of the URL
            if (url.lastIndexOf("/") != -1) {
                url = url.substring(url.lastIndexOf("/") + 1);
            }
            NetworkLogRow row = new NetworkLogRow(url, request.getMethod(), "(pending)", "-", request, null);
            tableModel.addRow(row.toRowData());
        });
    }

    /**
     * Builds a finished row immediately, since a websocket message gets no matched response. The
     * URL column shows the direction, as "ws:>>> endpoint" for outgoing and "ws:<<< endpoint" for
     * incoming messages.
     */
    public static void recordWebsocketMessage(String message, String endpoint, boolean isRequest) {
        if (!options.getRecordWebsocketEvents() || !options.getNetworkLogVisible()) return;

        long startTime = System.currentTimeMillis();
        // The caller's stack trace, captured through a fresh Throwable, is stored on the request.
        String stackTrace = Throwables.getStackTraceAsString(new Throwable());
        final String method = "ws";
        final String url = method + ":" + (isRequest ? ">>>" : "<<<") + " " + endpoint;

        final DefaultPrettyPrinter pp = new DefaultPrettyPrinter();
        // Indents both objects and arrays by eight spaces, with system line feeds.
        final DefaultIndenter indenter = new DefaultIndenter("        ", DefaultIndenter.SYS_LF);
        pp.indentObjectsWith(indenter);
        pp.indentArraysWith(indenter);
        String prettyMessage;
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode tree = mapper.readTree(message);
            prettyMessage = mapper.writer(pp).writeValueAsString(tree);
        } catch (JsonProcessingException e) {
            // Payloads that are not JSON are kept as they are.
            prettyMessage = message;
        }
        // The payload goes on the request for outgoing messages and on the response for incoming
        // ones.
        final NetworkLogRequest request = new NetworkLogRequest(-1, url, method, stackTrace, startTime, isRequest ? prettyMessage : null, false, null);
        final NetworkLogResponse response = new NetworkLogResponse(-1, isRequest ? null : prettyMessage, 0, "OK", startTime, null);
        ThreadUtilities.invokeLater(() -> {
            if (tableModel == null) return;
            NetworkLogRow row = new NetworkLogRow(url, method, "-", "-", request, response);
            tableModel.addRow(row.toRowData());
        });
    }

    /**
     * Scans from the newest row backwards and updates only the first row whose request id equals
     * the response's, so the latest request wins when ids repeat. A response with no matching row
     * changes nothing.
     */
    public static void recordResponse(NetworkLogResponse response) {
        if (!options.getNetworkLogVisible()) return;
        ThreadUtilities.invokeLater(() -> {
            if (tableModel == null) return;
            for (int i = tableModel.getRowCount() - 1; i >= 0; i--) {
                NetworkLogRequest request = (NetworkLogRequest) tableModel.getValueAt(i, 4);
                if (request != null && Objects.equals(response.getRequestId(), request.getRequestId())) {
                    tableModel.setValueAt(String.valueOf(response.getStatus()), i, 2);
                    tableModel.setValueAt(response, i, 5);
                    // Milliseconds are turned into seconds with three decimals; for example, start
                    // 1000 and end 2345 give "1.345".
                    long duration = response.getEndTime() - request.getStartTime();
                    tableModel.setValueAt(String.format("%.3f", duration / 1000.0), i, 3);
                    // For status 400 and above, the URL cell is wrapped in red HTML.
                    if (response.getStatus() >= 400) {
                        String originalText = "<html><font color=\"red\">" + tableModel.getValueAt(i, 0) + "</font></html>";
                        tableModel.setValueAt(originalText, i, 0);
                    }
                    break;
                }
            }
        });
    }

    public static void importLog() {
        Dialogs.showContinueCancelDialogWithDontShowAgain(
                "<html><strong>Importing a network log will override the current log</strong><br/><br/>" +
                        "Importing a network log will delete all current log entries and replace them with entries from the log file.<br/><br/>" +
                        "Are you sure you want to continue?</html>", "Are you sure you want to continue?",
                null, Dialogs.DialogIcon.INFORMATION, "networkLogImportAreYouSure");
        File fileToImport = FileUtilities.getUserSelectedFile("Import Network Log", (dir, name) -> name.toLowerCase().endsWith(".json"), FileDialog.LOAD);
        if(fileToImport == null) return;
        try (FileReader fileReader = new FileReader(fileToImport)) {
            // Import the log
            ObjectMapper mapper = new ObjectMapper();
            SimpleModule module = new SimpleModule();
            // The LogEntry deserializers rebuild request and response objects from the JSON.
            module.addDeserializer(NetworkLogRequest.class, new LogEntry.NetworkLogRequestDeserializer());
            module.addDeserializer(NetworkLogResponse.class, new LogEntry.NetworkLogResponseDeserializer());
            mapper.registerModule(module);

            // Go through each entry and record each request and response
            List<LogEntry> entries = mapper.readValue(fileReader, new TypeReference<List<LogEntry>>() {});
            // Existing rows are cleared before the entries are replayed.
            tableModel.setRowCount(0);
            for (LogEntry entry : entries) {
                NetworkLogRequest request = entry.getRequest();
                NetworkLogResponse response = entry.getResponse();
                // Replay goes through the normal recording path, so the visibility and polling
                // checks apply and rows are added later through invokeLater. Each response finds
                // its request's row only if the queued tasks run in the order they were submitted.
                if (request != null) recordRequest(request);
                if (response != null) recordResponse(response);
            }
        } catch (IOException e) {
            Dialogs.showMoreOptionsDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Import error", null, Dialogs.DialogIcon.INFORMATION),
                    "Error importing log: " + e.getMessage(), StringUtilities.formatStackTrace(e));
        }
    }

    static void exportLog() {
        File selectedFile = FileUtilities.getUserSelectedSaveFile("Export", "Export Network Log", "networkLog.json", ".json");
        if(selectedFile == null) return;
        // Adds the extension when it is missing, so "log" becomes "log.json".
        if(!selectedFile.getName().endsWith(".json")) selectedFile = new File(selectedFile.getAbsolutePath() + ".json");
        try(FileWriter fileWriter = new FileWriter(selectedFile)) {
            // Collect all the entries in the log
            List<LogEntry> entries = collectEntries();

            // Export the log
            ObjectMapper mapper = new ObjectMapper();
            mapper.writeValue(fileWriter, entries);
            JOptionPane.showMessageDialog(null, "Log exported successfully");
        } catch (IOException e) {
            Dialogs.showMoreOptionsDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Export error", null, Dialogs.DialogIcon.INFORMATION),
                    "Error exporting log: " + e.getMessage(), StringUtilities.formatStackTrace(e));
        }
    }

    @Nonnull
    private static List<LogEntry> collectEntries() {
        List<LogEntry> entries = new ArrayList<LogEntry>();
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            NetworkLogRequest request = (NetworkLogRequest) tableModel.getValueAt(i, 4);
            NetworkLogResponse response = (NetworkLogResponse) tableModel.getValueAt(i, 5);
            LogEntry entry = new LogEntry();
            entry.setRequest(request);
            entry.setResponse(response);
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Get the recorder's table model.
     * The model can be null before {@link #initTableModel()} is called.
     */
    public static DefaultTableModel getTableModel() {
        return tableModel;
    }

    /**
     * Check to see whether the network log is visible
     * @return whether the Network Log is visible
     */
    public static boolean isNetworkLogVisible() {
        return options.getNetworkLogVisible();
    }

    /**
     * Returns the single shared options instance that gates all recording.
     */
    public static NetworkLogOptions getOptions() { return options; }
}
