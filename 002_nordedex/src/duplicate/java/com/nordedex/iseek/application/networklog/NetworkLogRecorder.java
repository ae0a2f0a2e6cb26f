/*
 * Keeps a log of HTTP requests, responses and websocket messages as rows of one shared Swing table
 * model, and saves and loads that log as JSON files. recordRequest adds a pending row.
 * recordResponse later finds the row whose request id matches and fills in its status, duration
 * and response object. Every row change is deferred through ThreadUtilities.invokeLater. Each
 * deferred task first checks that the model still exists, because initialize must run before rows
 * can appear and dispose drops the model. Importing rebuilds the table by replaying the stored
 * requests and responses through the same two recording methods.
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
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.common.base.Throwables;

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

public class NetworkLogRecorder {
    /**
     * Null until initialize and again after dispose. Columns 5 and 6 hold the raw request and
     * response objects, which export and response matching read back by position.
     */
    private static DefaultTableModel tableModel;
    private static final NetworkLogOptions options = new NetworkLogOptions();

    private NetworkLogRecorder() {}

    public static void initialize() {
        if(tableModel != null) {
            return;
        }
        assert SwingUtilities.isEventDispatchThread() : "NetworkLogRecorder must be initialized on the UI thread";
        // The order must match NetworkLogEntry.toRowData. The code below relies on index 1 being
        // URL, 3 Status, 4 Duration, 5 the request and 6 the response.
        Object[] columnNames = new Object[]{
                "Start Time",
                "URL",
                "Method",
                "Status",
                "Duration",
                "_request",
                "_response"
        };
        // The column count and the row-data length must agree, or the positional indexes used
        // elsewhere would point at the wrong cells.
        assert (columnNames.length == new NetworkLogEntry().toRowData().length);
        // Cells are read-only, so the table view cannot overwrite the stored request and response
        // objects.
        tableModel = new DefaultTableModel(columnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
    }

    public static void dispose() {
        if(tableModel == null) {
            return;
        }
        assert SwingUtilities.isEventDispatchThread() : "NetworkLogRecorder must be initialized on the UI thread";
        // Clearing visibility makes every later record call return early before it queues any
        // work.
        options.setNetworkLogVisible(false);
        tableModel.setRowCount(0);
        tableModel = null;
    }

    public static void recordRequest(NetworkLogRequest request) {
        if(!options.isNetworkLogVisible()){
            return;
        }
        // A periodic polling request is logged only when the polling option's value, cast to
        // boolean, is true.
        if(request.isPeriodicPollingRequest() && !((boolean)options.getPeriodicPollingOption().getValue())){
            return;
        }
        ThreadUtilities.invokeLater(() -> {
            if(tableModel == null) {
                return;
            }
            String url = request.getUrl();
            if(url.lastIndexOf("/") != -1) {
                url = url.substring(url.lastIndexOf("/") + 1);
            }
            // The "(pending)" status and "-" duration stay until recordResponse finds this row by
            // request id.
            NetworkLogEntry entry = new NetworkLogEntry(
                    url,
                    request.getMethod(),
                    "(pending)",
                    "-",
                    request,
                    null
            );
            tableModel.addRow(entry.toRowData());
        });
    }

    public static void recordWebSocketMessage(String message, String type, boolean isSend) {
        // Websocket messages are logged only when both the websocket debug option and log
        // visibility are on.
        if(!options.isDebugWebsocket()){
            return;
        }
        if(!options.isNetworkLogVisible()){
            return;
        }
        long milliTime = System.currentTimeMillis();
        // Records the caller's stack at the moment the message is logged and stores it in the
        // request.
        String stackTrace = Throwables.getStackTraceAsString(new Throwable());
        String urlDisplayString = "ws:" + (isSend ? ">>>" : "<<<") + " " + type;
        DefaultPrettyPrinter printer = new DefaultPrettyPrinter();
        DefaultIndenter indenter = new DefaultIndenter("        ", DefaultIndenter.SYS_LF);
        printer.indentObjectsWith(indenter);
        printer.indentArraysWith(indenter);
        String jsonBody;
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // Pretty-print the message if it is JSON
            jsonBody = objectMapper.writer(printer).writeValueAsString(objectMapper.readTree(message));
        } catch (JsonProcessingException e) {
            jsonBody = message;
        }
        // Sent messages carry their body on the request and received messages carry it on the
        // response. The row is therefore complete at once and never waits for recordResponse.
        NetworkLogRequest request = new NetworkLogRequest(
                -1,
                urlDisplayString,
                "ws",
                stackTrace,
                milliTime,
                isSend ? jsonBody : null,
                false,
                null
        );
        NetworkLogResponse response = new NetworkLogResponse(
                -1,
                isSend ? null : jsonBody,
                0,
                "OK",
                milliTime,
                null
        );
        ThreadUtilities.invokeLater(() -> {
            if(tableModel == null) {
                return;
            }
            NetworkLogEntry entry = new NetworkLogEntry(
                urlDisplayString,
                "ws",
                "-",
                "-",
                request,
                response
            );
            tableModel.addRow(entry.toRowData());
        });
    }

    public static void recordResponse(NetworkLogResponse response) {
        if(!options.isNetworkLogVisible()){
            return;
        }
        ThreadUtilities.invokeLater(() -> {
            if(tableModel == null) {
                return;
            }
            // Scans from the newest row back and stops at the first id match, so the most recent
            // request with that id is the one updated. Rows with no request object are skipped.
            for(int i = tableModel.getRowCount() - 1; i >= 0; i--) {
                NetworkLogRequest currentRequest = (NetworkLogRequest)tableModel.getValueAt(i, 5);
                if(currentRequest == null) {
                    continue;
                }
                if(Objects.equals(response.getRequestId(), currentRequest.getRequestId())) {
                    tableModel.setValueAt(String.valueOf(response.getStatus()), i, 3);
                    tableModel.setValueAt(response, i, 6);
                    long duration = response.getEndTime() - currentRequest.getStartTime();
                    // Durations under a second stay in milliseconds, and longer ones become
                    // seconds. For example, 250 gives "250 ms" and 1534 gives "1.53 s".
                    String durationString = duration < 1000 ? String.format("%d ms", duration) : String.format("%.2f s", duration / 1000.0);
                    tableModel.setValueAt(durationString, i, 4);
                    if(response.getStatus() >= 400) {
                        // Wraps the URL cell in HTML so Swing draws error responses in red.
                        String displayRedText = "<html><font color=\"red\">" + tableModel.getValueAt(i, 1) + "</font></html>";
                        tableModel.setValueAt(displayRedText, i, 1);
                    }
                    break;
                }
            }
        });
    }

    public static void importLog() {
        String message = "<html><strong>Importing a network log will override the current log</strong><br/>" +
                "<br/>" +
                "Importing a network log will delete all current log entries and replace them with entries from the log file.<br/>" +
                "<br/>" +
                "Are you sure you want to continue?</html>";
        // The dialog's "don't show again" choice is stored under the given key. Cancelling leaves
        // the current log untouched.
        if(!Dialogs.showContinueCancelDialogWithDontShowAgain(
                message,
                "Are you sure you want to continue?",
                null,
                Dialogs.DialogIcon.INFORMATION,
                "networkLogImportAreYouSure"
        )) {
            return;
        }
        File file = FileUtilities.getUserSelectedFile("Import Network Log", (dir, name) -> name.toLowerCase().endsWith(".json"), 0);
        if(file == null) {
            return;
        }
        try(FileReader fileReader = new FileReader(file)) {
            ObjectMapper objectMapper = new ObjectMapper();
            SimpleModule simpleModule = new SimpleModule();
            // Custom deserializers are needed to rebuild the request and response types from the
            // exported JSON.
            simpleModule.addDeserializer(NetworkLogRequest.class, new LogEntry.NetworkLogRequestDeserializer());
            simpleModule.addDeserializer(NetworkLogResponse.class, new LogEntry.NetworkLogResponseDeserializer());
            objectMapper.registerModule(simpleModule);
            List<LogEntry> entries = objectMapper.readValue(fileReader, new TypeReference<List<LogEntry>>() {});
            // Rows are cleared only after the whole file has parsed, so a malformed file leaves
            // the current log in place.
            tableModel.setRowCount(0);
            for(LogEntry entry : entries) {
                NetworkLogRequest request = entry.getRequest();
                NetworkLogResponse response = entry.getResponse();
                if(request != null) {
                    // Replaying goes through the normal recording path. Entries are therefore
                    // dropped while the log is hidden or polling is filtered out, and the rows are
                    // added later by queued tasks rather than before this method returns.
                    recordRequest(request);
                }
                if(response != null) {
                    // The response finds its row by request id once the request queued just before
                    // it has been added.
                    recordResponse(response);
                }
            }
        } catch (IOException e) {
            Dialogs.showMoreOptionsDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Import error", null, Dialogs.DialogIcon.INFORMATION), "Error importing log: " + e.getMessage(), StringUtilities.formatStackTrace(e));
        }
    }

    static void exportLog() {
        File outFile = FileUtilities.getUserSelectedSaveFile("Export", "Export Network Log", "networkLog.json", ".json");
        if (outFile == null) {
            return;
        }
        // Appends the extension when the chosen name lacks it. For example, "log" becomes
        // "log.json".
        if(!outFile.getName().endsWith(".json")){
            outFile = new File(outFile.getAbsolutePath() + ".json");
        }
        try(FileWriter fileWriter = new FileWriter(outFile)) {
            ObjectMapper objectMapper = new ObjectMapper();
            List<LogEntry> entries = createLogEntries();
            // Entries are written in table order. A row still pending is written with a null
            // response.
            objectMapper.writeValue(fileWriter, entries);
            JOptionPane.showMessageDialog(null, "Log exported successfully");
        } catch (IOException e) {
            Dialogs.showMoreOptionsDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Export error", null, Dialogs.DialogIcon.INFORMATION), "Error exporting log: " + e.getMessage(), StringUtilities.formatStackTrace(e));
        }
    }

    @Nonnull
    private static List<LogEntry> createLogEntries() {
        List<LogEntry> entries = new ArrayList<>();
        // Builds one entry per row from the stored objects, not from the displayed text, so
        // red-marked URLs and formatted durations are not exported.
        for(int i = 0; i < tableModel.getRowCount(); i++) {
            NetworkLogRequest request = (NetworkLogRequest)tableModel.getValueAt(i, 5);
            NetworkLogResponse response = (NetworkLogResponse)tableModel.getValueAt(i, 6);
            LogEntry logEntry = new LogEntry();
            logEntry.setRequest(request);
            logEntry.setResponse(response);
            entries.add(logEntry);
        }
        return entries;
    }

    public static DefaultTableModel getTableModel() {
        return tableModel;
    }

    /**
     * "Enabled" here is exactly the visibility flag that every record method checks first.
     */
    public static boolean isLoggingEnabled() {
        return options.isNetworkLogVisible();
    }

    public static NetworkLogOptions getOptions() {
        return options;
    }

}
