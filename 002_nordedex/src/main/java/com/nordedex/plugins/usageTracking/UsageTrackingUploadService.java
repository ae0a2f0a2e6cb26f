/*
 * A hidden background service that, when tracking is enabled at startup, begins usage logging,
 * logs program and license details, and schedules a timer that periodically uploads finished log
 * files. The static uploadRunning flag also serves as the monitor for starting and stopping the
 * timer, and the timer task rechecks it between files, so a stop takes effect after the current
 * file. Each file is uploaded while holding LogUploadLock and is deleted once sent, and any
 * failure starts a one-hour back-off kept inside the task. A license listener logs license details
 * whenever the license type changes.
 */
package com.nordedex.plugins.usageTracking;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.usage.logging.LogUploadLock;
import com.nordedex.geneious.common.usage.logging.UsageLogManager;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.UtilitiesAccessor;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.xml.ws.WebServiceException;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

@SuppressWarnings({"MethodMayBeStatic"})
public class UsageTrackingUploadService extends GeneiousService {
    // The first upload pass runs 2 minutes (120000 ms) after scheduling, then every 5 minutes
    // (300000 ms).
    private static final int INITIAL_DELAY_MS = 2 * 60 * 1000;
    private static final int UPLOAD_PERIOD_MS = 5 * 60 * 1000;

    private static Timer uploadTimer;
    @SuppressWarnings({"FieldCanBeLocal"})
    private SimpleListener licenseListener;
    // True while a timer is scheduled; it is also the lock object, so start and stop calls do not
    // interleave.
    private static final AtomicBoolean uploadRunning = new AtomicBoolean(false);

    @Override
    public String getUniqueID() {
        return "com.nordedex.plugins.usageTracking.UsageTrackingUploadService";
    }

    @Override
    public String getName() {
        return "UsageTrackingUploadService";
    }

    @Override
    public String getDescription() {
        return "Uploads data about usage of functions in Geneious if the user has opted in";
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public Icons getIcons() {
        return null;    //this is a 'silent' service
    }

    @Override
    public boolean showInServiceTree() {
        return false;   //this is a 'silent' service
    }

    @Override
    protected void initialize(GeneiousServiceListener listener) {
        // The setting is read through UsageTrackingSettings, and logging starts before the program
        // data record is written.
        if(UsageTrackingSettings.isUsageTrackingEnabled()) {
            UsageLogManager.startLogging();
            addProgramData();
            startUploadTimer();
        }

        // The null check makes each service instance register the listener only once, even if
        // initialize runs again.
        if(licenseListener == null) {
            licenseListener = () -> {
                UsageTrackingConstants.log("licenseTypeChangedIsProVersion=" + License.isProVersion());
                Element element = new Element("licenseTypeChanged");
                addLicenseDetails(element);

                UsageTrackingConstants.log("licenseTypeChangedXml=" +
                        StringUtilities.formatElement(element));
            };
            License.addWeakLicenseTypeChangeListener(licenseListener);
        }
    }

    private static void addLicenseDetails(Element element) {
        // Test runs skip the license lookups and leave the element without license children.
        if(TestGeneious.isRunningTest()) {
            return;
        }
        element.addContent(new Element("status").addContent(GeneiousLicenseImplementation.getLicenseStatusForReporting(true)));
        element.addContent(new Element("subtype").addContent(GeneiousLicenseImplementation.getLicenseSubtype()));
        element.addContent(new Element("cloud").addContent(Boolean.toString(GeneiousLicenseImplementation.isCloudLicense())));
        String licenseModality = GeneiousLicenseImplementation.getLicenseModality();
        element.addContent(new Element("type").addContent(licenseModality == null ? "" : licenseModality));
        // A null expiry date is reported as "Perpetual", and any expiry date as "Subscription".
        element.addContent(new Element("period").addContent(GeneiousLicenseImplementation.getExpiryDate() == null ? "Perpetual" : "Subscription"));
    }

    private static void addProgramData() {
        String geneiousVersion = Geneious.getVersion();
        String geneiousBuildDate = ProductName.getBuildDate();
        boolean runningFromADistribution = ProductName.isRunningFromDistribution();
        // For example "17.0.2 (64 bit)"; missing system properties give "unknown (? bit)".
        String javaVersion = System.getProperty("java.version", "unknown") + " (" + System.getProperty("sun.arch.data.model", "?") + " bit)";
        long maxMemory = Runtime.getRuntime().maxMemory();

        Element element = new Element("programDataXml");

        element.addContent(new Element("geneiousVersion").addContent(geneiousVersion));
        element.addContent(new Element("programBuildDate").addContent(geneiousBuildDate));
        element.addContent(new Element("runningFromADistribution").addContent(runningFromADistribution + ""));
        element.addContent(new Element("isProVersion").addContent(License.isProVersion() + ""));
        addLicenseDetails(element);
        element.addContent(new Element("javaVersion").addContent(javaVersion));
        element.addContent(new Element("osPlatformString").addContent(Utils.getOsName()));
        element.addContent(new Element("osName").addContent(System.getProperty("os.name")));
        element.addContent(new Element("osVersionNum").addContent(System.getProperty("os.version")));
        element.addContent(new Element("osArch").addContent(UtilitiesAccessor.getInstalledOSArchitecture()));
        // Uses grouped digits, so 4294967296 bytes becomes "4,294,967,296".
        element.addContent(new Element("maxMemory").addContent(new DecimalFormat("#,###").format(maxMemory)));

        UsageTrackingConstants.log("programDataXml=" + StringUtilities.formatElement(element));
    }

    static void startUploadTimer() {
        synchronized (uploadRunning) {
            // Makes the call idempotent: starting again while running schedules no extra timer.
            if(uploadRunning.get()) {
                return;
            }
            uploadRunning.set(true);

            final TimerTask task = new TimerTask() {
                // Zero means no failure yet; otherwise it holds the milliTime value before which
                // uploads are skipped.
                long backoffUntilMs = 0;
                @Override
                public void run() {
                    if(!uploadRunning.get()) {
                        return;
                    }
                    // The timer keeps firing during a back-off, and each run returns here until
                    // the deadline passes.
                    if(isBackingOff()) {
                        return;
                    }
                    //we make sure to only send 'complete' log files
                    List<File> completeLogFiles = Arrays.stream(UsageLogManager.getLogFiles())
                            .filter(f -> !UsageLogManager.isLogFileInUse(f))
                            .sorted((o1, o2) -> com.text.ordering.StringComparison.compare(o2.getName(), o1.getName()))    //in reverse name order
                            .collect(Collectors.toList());
                    // Files the logger still has in use are excluded, and the rest are sorted by
                    // descending name using StringComparison, so "b" comes before "a"; the running
                    // flag is checked before each file, so a stop ends the pass between uploads.
                    for(File logFile : completeLogFiles) {
                        if(!uploadRunning.get()) {
                            return;
                        }
                        // A failure sets the back-off one hour (3,600,000 ms) ahead; because
                        // isBackingOff is then true, every remaining file in this pass also enters
                        // this branch and stays on disk.
                        if(isBackingOff() || !uploadLogFile(logFile)) {
                            //if we fail to upload ANY log files we back off, which also skips the remaining files
                            backoffUntilMs = SystemUtilities.milliTime() + 60 * 60 * 1000;
                            UsageTrackingConstants.logWarning("Failed to upload usage tracking logs. Waiting for an hour before trying again");
                        }
                    }
                }

                boolean isBackingOff() {
                    // Returns false before any failure, and again once milliTime reaches the
                    // stored deadline.
                    return backoffUntilMs > 0 &&
                            SystemUtilities.milliTime() < backoffUntilMs;
                }
            };
            int preUploadInitialDelayMs = INITIAL_DELAY_MS;
            int preUploadPeriodMs = UPLOAD_PERIOD_MS;

            uploadTimer = new Timer("UsageTrackingUploadServiceTimer");
            uploadTimer.schedule(task, preUploadInitialDelayMs, preUploadPeriodMs);
            UsageTrackingConstants.log("usageTrackingServiceTimer scheduled to start in " + preUploadInitialDelayMs + "ms with period " + preUploadPeriodMs);
        }
    }

    private static boolean uploadLogFile(File logFile) {
        UsageTrackingConstants.log("sending log file to server. name=" + logFile.getName());
        boolean uploadResult = true;
        boolean didUpload = false;
        //we wait until the upload lock is available
        int maxAttempts = 10;
        try {
            // There are up to 10 attempts, each waiting 500 ms for the lock and then sleeping 1 s,
            // so a busy lock holds this file for about 15 seconds before it counts as failed.
            for(int i=0; i<maxAttempts; i++) {
                if(LogUploadLock.tryAcquire(500)) {
                    didUpload = true;
                    break;
                }
                if(!ThreadUtilities.sleep(1000)) {
                    break;  //we stop waiting if the thread is interrupted
                }
            }
            if(didUpload) {
                try {
                    // Empty files are not sent, but they are still deleted below.
                    if (logFile.length() != 0) {
                        UsageTrackingLogUploader.uploadLog(new com.nordedex.geneious.usagetracking.upload.UsageLogFile(logFile));
                    }
                }
                finally {
                    // The lock is released even when the upload throws, so a failed send does not
                    // block later attempts.
                    LogUploadLock.release();
                }
                UsageTrackingConstants.log("deleting log file. name=" + logFile.getName());
                if(!FileUtilities.deleteFileOrDirectory(logFile, true)) {
                    // Unlike WebServiceException, this exception is not caught here, so it
                    // propagates out of the timer task's run.
                    throw new IllegalStateException("couldn't delete file after sending to server");
                }
            }
            else {
                //the logs will remain on disk until the lock becomes available again
                uploadResult = false;
            }
        } catch (WebServiceException e) {
            //leave the log file on disk so we can try again later
            UsageTrackingConstants.logWarning("error sending log file: " + logFile.getName() + ", not deleting log file");
            // Returning false makes the caller start the one-hour back-off.
            uploadResult = false;
        }
        return uploadResult;
    }

    @Override
    protected void _shutdown() {
        UsageTrackingConstants.log("shuttingDownUsageTrackingService");
        stopUploadTimer();
        UsageLogManager.stopLogging();
    }

    static void stopUploadTimer() {
        synchronized (uploadRunning) {
            uploadRunning.set(false);
            // Guards against stop being called before any timer exists; a cancelled timer stays in
            // the field and is replaced by the next start.
            if(uploadTimer != null) {
                uploadTimer.cancel();
            }
        }
    }
}
