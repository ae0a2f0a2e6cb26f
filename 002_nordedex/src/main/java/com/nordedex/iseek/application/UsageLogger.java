/*
 * Records usage statistics for main frame size, display resolution and database sizes, each
 * through a nested helper. The frame-size and display loggers store the latest value in an atomic
 * holder. They then register a repeating CallSoon task that records a value only when it differs
 * from the last one recorded. Callers can therefore report as often as they like. Database sizes
 * are gathered on their own thread after service initialization, guarded by a started flag.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.usage.statistics.UsageStatistics;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.awt.DisplayMode;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jdom.Element;

final class UsageLogger {

    private UsageLogger() { }

    /**
     * This method can be called with any amount of frequency, it is buffered and ensures only changed values are logged.
     * @param width the new width of the main frame
     * @param height the new height of the main frame
     */
    public static void recordMainFrameDimensions(int width, int height) {
        MainFrameDimensionsLogger.schedule(width, height);
    }

    private static final class MainFrameDimensionsLogger {

        /**
         * The latest size from any caller thread. The scheduled task reads it later.
         */
        private static final AtomicInteger pendingWidth = new AtomicInteger(0);
        private static final AtomicInteger pendingHeight = new AtomicInteger(0);

        /**
         * Starts at -1 so the first real size always counts as a change.
         */
        private static int lastWidth = -1;
        private static int lastHeight = -1;

        private static final Runnable task = MainFrameDimensionsLogger::logIfChanged;

        public static void schedule(int width, int height) {
            pendingWidth.set(width);
            pendingHeight.set(height);
            // Passes a 5000 ms delay and the repeat flag to CallSoon.
            long time = 5 * 1000;
            boolean shouldExecuteRepeatedly = true;
            CallSoon.add(task, time, shouldExecuteRepeatedly);
        }

        /**
         * If schedule(800, 600) is followed by schedule(1024, 768) before the task runs, only
         * 1024x768 is compared. Nothing is recorded if that size was the last one recorded.
         */
        private static void logIfChanged() {
            int width = pendingWidth.get();
            int height = pendingHeight.get();

            if (width != lastWidth || height != lastHeight) {
                logDimensions(width, height);
            }
        }

        /**
         * The asserts run only with assertions enabled. Without them a zero size is still
         * recorded.
         */
        private static synchronized void logDimensions(int width, int height) {
            assert width > 0;
            assert height > 0;
            Element mainFrameDimensionsXml = new Element("mainFrameDimensions");
            mainFrameDimensionsXml.setAttribute("width", String.valueOf(width));
            mainFrameDimensionsXml.setAttribute("height", String.valueOf(height));
            UsageStatistics.record("mainFrameDimensionsXml=", mainFrameDimensionsXml);

            lastWidth = width;
            lastHeight = height;
        }

    }


    /**
     * This logger will log the displays resolution used by the application.
     */
    public static void recordDisplayDimensions(ISeekFrame frame) {
        DisplayDimensionsLogger.schedule(frame);
    }

    private static final class DisplayDimensionsLogger {

        private static final AtomicReference<ISeekFrame> pendingFrame = new AtomicReference<>(null);
        /**
         * Compared by reference. A new record is made only when the frame's device object differs
         * from the last one recorded.
         */
        private static GraphicsDevice lastDevice = null;

        private static final Runnable task = DisplayDimensionsLogger::logIfChanged;

        private DisplayDimensionsLogger() {
            throw new IllegalStateException("Utility class, no instantiation");
        }

        public static void schedule(ISeekFrame frame) {
            pendingFrame.set(frame);
            long time = 4 * 1000;
            boolean shouldExecuteRepeatedly = true;
            CallSoon.add(task, time, shouldExecuteRepeatedly);
        }

        /**
         * Each missing step logs a warning and returns without recording. lastDevice then stays
         * unchanged, so a later run tries again.
         */
        private static void logIfChanged() {
            ISeekFrame frame = pendingFrame.get();
            if (frame == null) {
                Logs.warning("ISeekFrame was null");
                return;
            }
            GraphicsConfiguration graphicsConfiguration = frame.getGraphicsConfiguration();
            if (graphicsConfiguration == null) {
                Logs.warning("Graphics Configuration was null");
                return;
            }
            GraphicsDevice graphicsDevice = graphicsConfiguration.getDevice();
            if (graphicsDevice == null) {
                Logs.warning("Graphics Device was null");
                return;
            }
            if (lastDevice != graphicsDevice) {
                logDisplayDimensions(graphicsDevice);
            }
        }

        private static void logDisplayDimensions(GraphicsDevice graphicsDevice) {
            DisplayMode displayMode = graphicsDevice.getDisplayMode();
            int width = displayMode.getWidth();
            int height = displayMode.getHeight();

            Element displayDimensionXml = new Element("displayDimensions");
            displayDimensionXml.setAttribute("width", String.valueOf(width));
            displayDimensionXml.setAttribute("height", String.valueOf(height));

            UsageStatistics.record("displayDimensionXml=", displayDimensionXml);

            lastDevice = graphicsDevice;
        }

    }

    public static void logDatabaseSize() {
        DatabaseSizeLogger.start();
    }

    private static final class DatabaseSizeLogger {

        private static final AtomicBoolean started = new AtomicBoolean(false);

        public static void start() {
            // After the first call sets the flag, later calls return without starting another
            // thread.
            if (started.get()) {
                return;
            }
            started.set(true);
            Thread t = new Thread(DatabaseSizeLogger::logSize, DatabaseSizeLogger.class.getSimpleName());
            t.start();
        }

        private static void logSize() {
            // Blocks this worker thread until service initialization finishes, so the database
            // lists and counts read below come after it.
            ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
            Element result = new Element("databaseSize");

            addLocalDatabase(result);
            addSharedDatabases(result);
            UsageStatistics.record("databaseSizeXml=", result);
        }

        private static void addSharedDatabases(Element result) {
            List<WritableDatabaseService> services = PluginUtilities.getWritableDatabaseServiceRoots();
            // Keeps only non-local roots. A set counts duplicate roots once in
            // sharedDbConnections.
            Set<WritableDatabaseService> sharedDatabases = services.stream()
                    .filter(service -> !service.isLocal())
                    .collect(Collectors.toSet());

            result.setAttribute("sharedDbConnections", String.valueOf(sharedDatabases.size()));
            for (WritableDatabaseService sharedDatabase : sharedDatabases) {
                int folders = countFolders(sharedDatabase);
                int documentCount = sharedDatabase.getDocumentCount(true);
                Element rootElement = createDatabaseElement("sharedDatabase", folders, documentCount);
                result.addContent(rootElement);
            }
        }

        private static void addLocalDatabase(Element result) {
            WritableDatabaseService localDb = ServiceUtilities.getLocalDatabaseService();
            int documentCount = localDb.getDocumentCount(true);
            int folderCount = countFolders(localDb);
            Element element = createDatabaseElement("localDatabase", folderCount, documentCount);
            result.addContent(element);
        }

        /**
         * Walks depth-first with an explicit stack and counts the root itself. A database without
         * subfolders gives 1. A root with two children, one of which has a child, gives 4.
         */
        private static int countFolders(WritableDatabaseService db) {
            int result = 0;
            Stack<GeneiousService> servicesToCount = new Stack<>();
            servicesToCount.push(db);
            while(!servicesToCount.isEmpty()) {
                GeneiousService next = servicesToCount.pop();
                result++;
                servicesToCount.addAll(next.getChildServices());
            }
            return result;
        }

        /**
         * Builds one element named after the database kind, with folderCount and docCount
         * attributes.
         */
        private static Element createDatabaseElement(String name, int folderCount, int docCount) {
            Element rootElement = new Element(name);
            rootElement.setAttribute("folderCount", String.valueOf(folderCount));
            rootElement.setAttribute("docCount", String.valueOf(docCount));
            return rootElement;
        }

    }

}
