/*
 * Records usage statistics about the main window's size, the display it sits on, and the sizes of
 * the local and shared databases, each as an XML element passed to UsageStatistics.record. The
 * window and display loggers store the latest argument in an atomic field and schedule a delayed
 * task through CallSoon. When the task runs, it reads that stored value and records only if it
 * differs from the last one recorded. The database logger runs on its own thread, which waits for
 * Geneious services to finish initializing before counting folders and documents.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.usage.statistics.UsageStatistics;
import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.awt.DisplayMode;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jdom.Element;

final class UsageStatsLogger {
    private UsageStatsLogger(){}

    public static void logMainFrameDimensions(int width, int height) {
        MainFrameSizeLogger.scheduleLog(width, height);
    }

    private static final class MainFrameSizeLogger {

        /**
         * Hold the most recent size given to scheduleLog; the delayed task reads these instead of
         * capturing its own arguments, so it uses whatever values are current when it runs.
         */
        private static final AtomicInteger width = new AtomicInteger(0);
        private static final AtomicInteger height = new AtomicInteger(0);
        /**
         * Start at -1 so the first check always differs from any real size; only writeDimensions
         * updates them, after a successful record.
         */
        private static int lastWidth = -1;
        private static int lastHeight = -1;

        /**
         * A single Runnable instance is handed to CallSoon on every call rather than a new lambda
         * each time.
         */
        private static final Runnable logTask = MainFrameSizeLogger::logIfChanged;

        public static void scheduleLog(int newWidth, int newHeight) {
            width.set(newWidth);
            height.set(newHeight);
            CallSoon.add(logTask, 5 * 1000, true);
        }

        private static void logIfChanged() {
            int w = width.get();
            int h = height.get();
            // only log when either dimension differs from the last logged ones
            if (w != lastWidth || h != lastHeight) {
                writeDimensions(w, h);
            }
        }

        /**
         * Sizes must be positive when assertions are enabled. The last values are stored only
         * after recording, so if record throws they stay unchanged and the next check tries again.
         * For example, scheduling 800x600 twice records once, since the second check sees w ==
         * lastWidth and h == lastHeight.
         */
        private static synchronized void writeDimensions(int newWidth, int newHeight) {
            assert newWidth > 0;
            assert newHeight > 0;
            Element ele = new Element("mainFrameDimensions");
            ele.setAttribute("width", String.valueOf(newWidth));
            ele.setAttribute("height", String.valueOf(newHeight));
            UsageStatistics.record("mainFrameDimensionsXml=", ele);
            lastWidth = newWidth;
            lastHeight = newHeight;
        }
    }


    public static void logDisplayDimensions(ISeekFrame mainFrame) {
        DisplaySizeLogger.scheduleLog(mainFrame);
    }

    private static final class DisplaySizeLogger {

        /**
         * Holds the most recent frame; it stays null until scheduleLog is called, and logIfChanged
         * warns and returns on null.
         */
        private static final AtomicReference<ISeekFrame> frameRef = new AtomicReference<>(null);
        /**
         * Compared by reference, so staying on the same device object records nothing even if its
         * resolution changes.
         */
        private static GraphicsDevice lastDevice = null;

        private static final Runnable logTask = DisplaySizeLogger::logIfChanged;

        private DisplaySizeLogger() {
            throw new IllegalStateException("Utility class, no instantiation");
        }

        public static void scheduleLog(ISeekFrame mainFrame) {
            frameRef.set(mainFrame);
            CallSoon.add(logTask, 4 * 1000, true);
        }

        /**
         * Each link from frame to configuration to device may be null; any null logs a warning and
         * skips recording without updating lastDevice.
         */
        private static void logIfChanged() {
            ISeekFrame frame = frameRef.get();
            if (frame == null) {
                Logs.warning("ISeekFrame was null");
                return;
            }
            GraphicsConfiguration gc = frame.getGraphicsConfiguration();
            if (gc == null) {
                Logs.warning("Graphics Configuration was null");
                return;
            }
            GraphicsDevice device = gc.getDevice();
            if (device == null) {
                Logs.warning("Graphics Device was null");
                return;
            }
            if (lastDevice == device) {
                return;
            }
            writeDisplayDimensions(device);
        }

        /**
         * Records the device's current display mode width and height, then remembers the device so
         * later checks on it return early.
         */
        private static void writeDisplayDimensions(GraphicsDevice device) {
            DisplayMode displayMode = device.getDisplayMode();
            int width = displayMode.getWidth();
            int height = displayMode.getHeight();
            Element ele = new Element("displayDimensions");
            ele.setAttribute("width", String.valueOf(width));
            ele.setAttribute("height", String.valueOf(height));

            UsageStatistics.record("displayDimensionXml=", ele);
            lastDevice = device;
        }
    }

    public static void logDatabaseSize() {
        DatabaseSizeLogger.start();
    }

    private static final class DatabaseSizeLogger {
        private static final AtomicBoolean started = new AtomicBoolean(false);

        public static void start() {
            // Later calls that find the flag set return without starting another thread.
            if(started.get()) {
                return;
            }
            started.set(true);
            new Thread(DatabaseSizeLogger::logSize, "DatabaseSizeLogger").start();
        }

        private static void logSize() {
            // Blocks the background thread until services are ready, so the database roots queried
            // below exist; this wait is why the work is kept off the caller's thread.
            ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
            Element ele = new Element("databaseSize");
            // The resulting element holds a localDatabase child first, then one sharedDatabase
            // child for each non-local writable root.
            addLocalDatabase(ele);
            addSharedDatabases(ele);
            UsageStatistics.record("databaseSizeXml=", ele);
        }

        private static void addSharedDatabases(Element ele) {
            // Keeps only non-local roots; their number is stored as the sharedDbConnections
            // attribute even when it is zero.
            Set<WritableDatabaseService> sharedDbConnections = PluginUtilities.getWritableDatabaseServiceRoots().stream().filter(s -> !s.isLocal()).collect(Collectors.toSet());
            ele.setAttribute("sharedDbConnections", String.valueOf(sharedDbConnections.size()));
            for (WritableDatabaseService db : sharedDbConnections) {
                ele.addContent(createCountElement("sharedDatabase", countFolders(db), db.getDocumentCount(true)));
            }
        }

        private static void addLocalDatabase(Element ele) {
            WritableDatabaseService localDb = ListSearch.getLocalDatabase();
            int docCount = localDb.getDocumentCount(true);
            ele.addContent(createCountElement("localDatabase", countFolders(localDb), docCount));
        }

        /**
         * Counts the service and all of its descendants by walking the tree with an explicit
         * stack, popping one node and pushing its children. For example, a root with two children,
         * one of which has a child, gives 4.
         */
        private static int countFolders(WritableDatabaseService service) {
            int folderCount = 0;
            Stack<GeneiousService> stack = new Stack<>();
            stack.push(service);
            while (!stack.isEmpty()) {
                GeneiousService current = stack.pop();
                folderCount += 1;
                stack.addAll(current.getChildServices());
            }
            return folderCount;
        }

        private static Element createCountElement(String name, int folderCount, int docCount) {
            Element ele = new Element(name);
            ele.setAttribute("folderCount", String.valueOf(folderCount));
            ele.setAttribute("docCount", String.valueOf(docCount));
            return ele;
        }
    }
}
