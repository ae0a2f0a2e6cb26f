/*
 * Starts usage logging for opted-in users, writes program and license details as log entries, and
 * runs a background timer that uploads finished usage log files. The timer task takes each log
 * file not in use, in reverse name order, sends it under a shared upload lock and deletes it
 * afterwards. After a failed file it pauses uploads for an hour. startUploadTimer and
 * stopUploadTimer share the static timer and the uploadInProgress flag, and both lock on that
 * flag, so a second start schedules nothing and a stop makes a running task quit before its next
 * file. A license-type listener logs fresh license details whenever the license type changes.
 */
package com.nordedex.plugins.usageTracking;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.common.usage.logging.UploadLock;
import com.nordedex.geneious.common.usage.logging.UsageLog;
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
import com.nordedex.geneious.usagetracking.upload.LogFileUpload;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.utilities.Utils;
import com.util.text.StringComparison;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.ws.WebServiceException;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public class UsageTrackingUploadService extends GeneiousService {
    /**
     * The first upload run waits 120000 ms, which is two minutes, after scheduling.
     */
    private static final int INITIAL_DELAY_MS = 120000;
    /**
     * Later runs repeat 300000 ms (five minutes) apart; Timer.schedule measures this delay from
     * the previous run.
     */
    private static final int PERIOD_MS = 300000;

    /**
     * Replaced by each start that is not rejected; stopUploadTimer cancels it but does not clear
     * the field.
     */
    private static Timer uploadTimer = null;
    /**
     * True while a timer is scheduled. The object is also the monitor that guards creating and
     * cancelling the timer.
     */
    private static final AtomicBoolean uploadInProgress = new AtomicBoolean(false);
    /**
     * Kept in a field so the service holds its own reference to the lambda it registers through
     * the weak-listener method.
     */
    private SimpleListener licenseTypeListener;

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
        return null;
    }

    @Override
    public boolean showInServiceTree() {
        return false;
    }

    @Override
    protected void initialize(GeneiousServiceListener listener) {
        // Headless runs read as disabled in UsageTrackingSettings, so they neither log nor upload.
        if(UsageTrackingSettings.isUsageTrackingEnabled()) {
            UsageLog.start();

            addProgramData();

            startUploadTimer();
        }

        // The listener is registered once per instance and whether or not tracking is enabled.
        if(licenseTypeListener == null) {
            licenseTypeListener = () -> {
                UsageTrackingConstants.log("licenseTypeChangedIsProVersion=" + License.isProVersion());
                Element el = new Element("licenseTypeChanged");
                addLicenseInfo(el);
                UsageTrackingConstants.log("licenseTypeChangedXml=" + StringUtilities.formatElement(el));
            };
            License.addWeakLicenseTypeChangeListener(licenseTypeListener);
        }
    }

    private static void addLicenseInfo(Element el) {
        // Under tests nothing is added, so the element carries no license children and the license
        // implementation is not queried.
        if(!TestGeneious.isRunningTest()) {
            el.addContent(new Element("status").addContent(GeneiousLicenseImplementation.getLicenseStatusForReporting(true)));
            el.addContent(new Element("subtype").addContent(GeneiousLicenseImplementation.getLicenseSubtype()));
            el.addContent(new Element("cloud").addContent(Boolean.toString(GeneiousLicenseImplementation.isCloudLicense())));
            String licenseModality = GeneiousLicenseImplementation.getLicenseModality();
            // A null modality is written as empty text.
            el.addContent(new Element("type").addContent(licenseModality == null ? "" : licenseModality));
            // Any expiry date gives "Subscription"; no expiry date gives "Perpetual".
            el.addContent(new Element("period").addContent(GeneiousLicenseImplementation.getExpiryDate() == null ? "Perpetual" : "Subscription"));
        }
    }

    private static void addProgramData() {
        String versionNum = Geneious.getVersion();
        String buildDate = BuildInfo.getBuildDate();
        boolean programRunningFromADistribution = BuildInfo.isRunningFromADistribution();
        // For example, java.version 17.0.2 on a 64-bit VM gives "17.0.2 (64 bit)"; missing
        // properties become "unknown" and "?".
        String javaVersion = System.getProperty("java.version", "unknown") + " (" + System.getProperty("sun.arch.data.model", "?") + " bit)";
        long maxMemory = Runtime.getRuntime().maxMemory();

        Element el = new Element("programDataXml");
        el.addContent(new Element("geneiousVersion").addContent(versionNum));
        el.addContent(new Element("programBuildDate").addContent(buildDate));
        el.addContent(new Element("runningFromADistribution").addContent(programRunningFromADistribution + ""));
        el.addContent(new Element("isProVersion").addContent(License.isProVersion() + ""));
        addLicenseInfo(el);
        el.addContent(new Element("javaVersion").addContent(javaVersion));
        el.addContent(new Element("osPlatformString").addContent(Utils.getOsPlatformString()));
        el.addContent(new Element("osName").addContent(System.getProperty("os.name")));
        el.addContent(new Element("osVersionNum").addContent(System.getProperty("os.version")));
        el.addContent(new Element("osArch").addContent(UtilitiesAccessor.getInstalledOSArchitecture()));
        // Digits are grouped with the default locale's separator, e.g. 4294967296 bytes becomes
        // "4,294,967,296".
        el.addContent(new Element("maxMemory").addContent(new DecimalFormat("#,###").format(maxMemory)));

        UsageTrackingConstants.log("programDataXml=" + StringUtilities.formatElement(el));
    }

    /**
     * Package-private so that UsageTrackingSettings can start uploads when the user opts in.
     */
    static void startUploadTimer() {
        synchronized(uploadInProgress) {
            // A timer is already scheduled, so returning here prevents a second timer from
            // uploading the same files.
            if(uploadInProgress.get()) {
                return;
            }
            uploadInProgress.set(true);
            TimerTask uploadTask = new TimerTask() {

                // Per-task state, touched only from the timer thread; 0 means no backoff has ever
                // been set.
                long backoffUntil = 0;

                @Override
                public void run() {
                    // Cancelling the timer does not stop a run that is already executing, so the
                    // run checks the flag itself.
                    if (!uploadInProgress.get() || isInBackoff()) {
                        return;
                    }
                    Arrays.stream(UsageLog.getLogFiles())
                            .filter(f -> !UsageLog.isInUse(f))
                            .sorted((o1, o2) -> StringComparison.compare(o2.getName(), o1.getName())) // reverse order of file names
                            .forEach(file -> {
                                // Returning from the lambda skips only this file; each remaining
                                // file makes the same check and is skipped too.
                                if (!uploadInProgress.get()) {
                                    return;
                                }
                                // Once in backoff, the remaining files are not sent, but each one
                                // sets the hour again and logs another warning. If the first of
                                // three files fails, the other two each restart the hour.
                                if (isInBackoff() || !uploadLogFile(file)) {
                                    // 1000 * 60 * 60 is 3,600,000 ms, one hour from the current
                                    // time.
                                    backoffUntil = SystemUtilities.milliTime() + 1000 * 60 * 60; //Back off for an hour if we get an error
                                    UsageTrackingConstants.logWarning("Failed to upload usage tracking logs. Waiting for an hour before trying again");
                                }
                            });
                }

                boolean isInBackoff() {
                    return (backoffUntil > 0 && SystemUtilities.milliTime() < backoffUntil);
                }
            };

            int initialDelay = INITIAL_DELAY_MS;
            int period = PERIOD_MS;
            uploadTimer = new Timer("UsageTrackingUploadServiceTimer");
            uploadTimer.schedule(uploadTask, initialDelay, period);

            UsageTrackingConstants.log("usageTrackingServiceTimer scheduled to start in " + initialDelay + "ms with period " + period);
        }
    }

    /**
     * @param logFile The log file to upload
     * @return True if the upload was successful, false otherwise
     */
    private static boolean uploadLogFile(File logFile) {
        // Returns false when the lock is never obtained or the server call fails with
        // WebServiceException, and true only after the file is deleted.
        UsageTrackingConstants.log("sending log file to server. name=" + logFile.getName());
        boolean canUpload = false;
        try {
            // Up to 10 tries, each waiting up to 500 ms for the lock and then sleeping 1 s, so
            // about 15 s at most before giving up.
            for(int i = 0; i < 10; i++) {
                if(UploadLock.tryLock(500)) {
                    canUpload = true;
                    break;
                }
                // A false result from the sleep stops retrying early and leaves canUpload false.
                if(!ThreadUtilities.sleep(1000)) {
                    break;
                }
            }
            if(canUpload) {
                try {
                    // An empty file is not sent but is still deleted below.
                    if (logFile.length() != 0) {
                        UsageLogUploader.upload(new LogFileUpload(logFile));
                    }
                } finally {
                    // The lock is released even when the upload throws.
                    UploadLock.unlock();
                }

                // Reached only when the upload returned normally; a WebServiceException skips
                // deletion, so a later run sends the file again.
                UsageTrackingConstants.log("deleting log file. name=" + logFile.getName());
                if(FileUtilities.deleteFileOrDirectory(logFile, true)) {
                    return true;
                } else {
                    // This exception is not caught here; only WebServiceException is turned into a
                    // false result.
                    throw new IllegalStateException("couldn't delete file after sending to server");
                }
            }
            // The lock was not obtained; the caller treats false as a failure and starts the
            // one-hour backoff.
            return false;
        } catch (WebServiceException e) {
            UsageTrackingConstants.logWarning("error sending log file: " + logFile.getName() + ", not deleting log file");
            return false;
        }
    }


    @Override
    protected void _shutdown() {
        UsageTrackingConstants.log("shuttingDownUsageTrackingService");
        // Uploads are stopped first, then logging is stopped.
        stopUploadTimer();
        UsageLog.stop();
    }

    static void stopUploadTimer() {
        synchronized (uploadInProgress) {
            // The flag is cleared before the timer is cancelled, so a run already in progress
            // skips its remaining files.
            uploadInProgress.set(false);
            if (uploadTimer != null) {
                uploadTimer.cancel();
            }
        }
    }

}
