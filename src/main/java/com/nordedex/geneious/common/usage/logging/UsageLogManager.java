package com.nordedex.geneious.common.usage.logging;

import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.utilities.DataLocation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Supplier;

/**
 * The usage log: lines saying what the user does (menus used, operations run...), kept in files in the folder
 * {@value #FOLDER_NAME} of the data folder until they are uploaded and deleted.
 * <p>
 * Lines are only written while logging is on, which the usage tracking service turns on once the user has agreed to
 * usage tracking. A test never records usage and never offers a log for upload.
 * <p>
 * Each run writes its own files and starts a new one once a file holds {@value #MAXIMUM_FILE_BYTES} bytes; only the
 * file being written is {@link #isLogFileInUse(File) in use}, the others are complete and can be uploaded.
 */
public final class UsageLogManager {

    private static final String FOLDER_NAME = "usageLogs";
    private static final String FILE_PREFIX = "usage-";
    private static final String FILE_SUFFIX = ".log";
    private static final int MAXIMUM_FILE_BYTES = 256 * 1024;
    /** How long {@link #deleteLogs()} waits for an upload in progress. */
    private static final int DELETE_WAIT_MILLIS = 30 * 1000;

    private static boolean logging = false;
    private static File currentFile;
    private static Writer writer;
    private static long bytesWritten;
    private static int filesThisRun;
    private static volatile Supplier<String> fileHeader;

    private UsageLogManager() {
    }

    /**
     * @param header gives the line that starts every new log file (facts about the installation), so that each file
     *               can be read on its own; null for none
     */
    public static void setFileHeader(Supplier<String> header) {
        fileHeader = header;
    }

    /**
     * Turns logging on. Does nothing in a test.
     */
    public static synchronized void startLogging() {
        if (TestGeneious.isRunningTest()) {
            return;
        }
        logging = true;
    }

    /**
     * Turns logging off and closes the file being written, which is then complete.
     */
    public static synchronized void stopLogging() {
        logging = false;
        closeCurrentFile();
    }

    public static synchronized boolean isLogging() {
        return logging;
    }

    /**
     * Adds a line to the log if logging is on.
     *
     * @param entry usually "name=value", e.g. "menuBarActivated=Import"
     */
    public static synchronized void record(String entry) {
        if (!logging) {
            return;
        }
        try {
            if (writer == null) {
                openNewFile();
            }
            String line = System.currentTimeMillis() + "\t" + entry.replace('\n', ' ').replace('\r', ' ') + "\n";
            writer.write(line);
            writer.flush();
            bytesWritten += line.getBytes(StandardCharsets.UTF_8).length;
            if (bytesWritten >= MAXIMUM_FILE_BYTES) {
                closeCurrentFile();
            }
        } catch (IOException e) {
            Logs.fine("Could not write the usage log " + currentFile + ": " + e.getMessage());
            closeCurrentFile();
        }
    }

    private static void openNewFile() throws IOException {
        File folder = getFolder();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Could not create " + folder);
        }
        String name = FILE_PREFIX + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + "-"
                + ProcessHandle.current().pid() + "-" + (filesThisRun++) + FILE_SUFFIX;
        currentFile = new File(folder, name);
        writer = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(currentFile.toPath()), StandardCharsets.UTF_8));
        bytesWritten = 0;
        Supplier<String> header = fileHeader;
        if (header != null) {
            String line = System.currentTimeMillis() + "\t" + header.get() + "\n";
            writer.write(line);
            bytesWritten += line.getBytes(StandardCharsets.UTF_8).length;
        }
    }

    private static void closeCurrentFile() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                Logs.fine("Could not close the usage log " + currentFile + ": " + e.getMessage());
            }
        }
        writer = null;
        currentFile = null;
    }

    private static File getFolder() {
        return DataLocation.getFile(FOLDER_NAME);
    }

    /**
     * @return the usage log files in the data folder, complete ones and the one being written; none in a test
     */
    public static File[] getLogFiles() {
        if (TestGeneious.isRunningTest()) {
            return new File[0];
        }
        File[] files = getFolder().listFiles(file -> file.isFile() && file.getName().startsWith(FILE_PREFIX) && file.getName().endsWith(FILE_SUFFIX));
        return files == null ? new File[0] : files;
    }

    /**
     * @return true for the file being written, which must not be uploaded yet
     */
    public static synchronized boolean isLogFileInUse(File file) {
        return currentFile != null && currentFile.getAbsoluteFile().equals(file.getAbsoluteFile());
    }

    /**
     * Deletes every usage log file, waiting for an upload in progress to finish. Called when the user turns usage
     * tracking off.
     */
    public static void deleteLogs() {
        if (!LogUploadLock.tryAcquire(DELETE_WAIT_MILLIS)) {
            Logs.warning("Could not delete the usage logs: they are being uploaded");
            return;
        }
        try {
            synchronized (UsageLogManager.class) {
                closeCurrentFile();
                for (File file : getLogFiles()) {
                    if (!FileUtilities.deleteFileOrDirectory(file, true)) {
                        Logs.warning("Could not delete the usage log " + file);
                    }
                }
            }
        } finally {
            LogUploadLock.release();
        }
    }
}
