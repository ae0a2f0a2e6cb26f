/*
 * Runs time-limited plugin trials. It starts trials, reports the remaining trial time in
 * milliseconds, and checks each running trial against a date-tampering manager. Trial data lives
 * in a PreferencesPluginLicenseStore, while tampering managers are cached in dateManagers, loaded
 * lazily by getRemainingTrial and, outside headless mode, refreshed every 30 seconds by a timer
 * thread. getRemainingTrial may restart a trial whose stored version is older, computes the time
 * left, updates the tampering check and may show a one-time expiry dialog. A negative result means
 * either no trial (Long.MIN_VALUE) or detected tampering (-1).
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.utilities.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class PluginTrialManager {

    private static final Logger LOGGER = Logger.getLogger(PluginTrialManager.class.getName());

    private final PluginLicenseStore store;
    /**
     * Filled by startTrial and by getRemainingTrial, and iterated by the timer thread.
     */
    private final Map<License.PluginLicense, DateTamperingManager> dateManagers = new HashMap<License.PluginLicense, DateTamperingManager>();

    public PluginTrialManager() {
        // Headless runs get the same store but no timer, so their managers are refreshed only when
        // getRemainingTrial runs.
        if (Utils.isHeadless()) {
            store = new PreferencesPluginLicenseStore();
            return;
        }
        store = new PreferencesPluginLicenseStore();
        // Every 30000 ms, re-checks the clock for each plugin that already has a cached manager.
        new TimerThread(30000L, new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<License.PluginLicense, DateTamperingManager> entry : dateManagers.entrySet()) {
                    final License.PluginLicense pluginLicense = entry.getKey();
                    final DateTamperingManager manager = entry.getValue();
                    updateDateManager(pluginLicense, manager);
                }
            }
        }).start();
    }

    private void updateDateManager(final License.PluginLicense pluginLicense, DateTamperingManager manager) {
        // The context reports the license as active while getRemainingTrial without a notification
        // is positive, and allows up to 5 date tampers.
        DateTamperingManager.DateChange reversalWasTooSmall = manager.checkDate(new DateTamperingManager.LicenseContext() {
            @Override
            public boolean isActive() {
                return getRemainingTrial(pluginLicense, false) > 0;
            }

            @Override
            public int getMaxDateTampers() {
                return 5;
            }
        });
        // The manager is written to the store for every result except WentForwardUnderAMinute.
        boolean hasDateChange = reversalWasTooSmall != DateTamperingManager.DateChange.WentForwardUnderAMinute;
        LOGGER.info("==date tampering manager updated: " + pluginLicense.getKey());
        LOGGER.info("perm disabled=" + manager.isPermanentlyDisabled());
        LOGGER.info("disabled=" + !manager.isClockValid());
        LOGGER.info("reversals=" + manager.getNumReversals());
        LOGGER.info("last date=" + manager.getLastSeenDate());
        LOGGER.info("latest ever date=" + manager.getLatestEverDate());

        if (hasDateChange) {
            LOGGER.info("saving plugin DateTamperingManager: " + pluginLicense.getKey());
            getStore().setDateTamperingManager(pluginLicense, manager);
        }
    }

    /**
     * Never eligible while a trial is running. Otherwise eligible only if the plugin offers a
     * trial and the stored version is older than the plugin's. A plugin with no stored version
     * reads as Integer.MIN_VALUE, which is lower than any version, so it qualifies.
     */
    boolean isEligibleForTrial(License.PluginLicense pluginLicense) {
        if (getRemainingTrial(pluginLicense, false) > 0) {
            return false;
        }
        int trialVersion = getStore().getTrialVersion(pluginLicense);
        return pluginLicense.getTrialLength() > 0 && trialVersion < pluginLicense.getTrialVersion();
    }

    void startTrial(License.PluginLicense pluginLicense) {
        if (!isEligibleForTrial(pluginLicense)) {
            throw new IllegalStateException(pluginLicense.getKey() + " is not eligible for a trial");
        }
        if (getRemainingTrial(pluginLicense, false) > 0) {
            throw new IllegalStateException(pluginLicense.getKey() + " trial is already active");
        }
        // setTrialStart also stores the current trial version, which makes isEligibleForTrial
        // false for this version from now on.
        getStore().setTrialStart(pluginLicense, now());
        // reset the notification
        getStore().setNotified(pluginLicense, false);
        // clear out any existing tampering
        DateTamperingManager tamperingManager = new DateTamperingManager();
        // The fresh manager replaces both the cached and the stored one, so tampering history from
        // an earlier trial does not carry over.
        dateManagers.put(pluginLicense, tamperingManager);
        getStore().setDateTamperingManager(pluginLicense, tamperingManager);
    }

    long getRemainingTrial(final License.PluginLicense pluginLicense, boolean showNotification) {
        long trialStartTime = getStore().getTrialStart(pluginLicense);
        if (trialStartTime == 0) {
            // A stored start of zero means the trial was never started; Long.MIN_VALUE makes
            // callers see no trial at all.
            return Long.MIN_VALUE;
        } else {
            int trialVersion = getStore().getTrialVersion(pluginLicense);
            // auto-renew trials for plugins that are already in trial but have a newer trial version
            if (trialStartTime > 0 && trialVersion < pluginLicense.getTrialVersion() && !getStore().isNotified(pluginLicense)) {
                LOGGER.info("Auto starting new plugin trial: " + pluginLicense.getKey());
                getStore().setTrialStart(pluginLicense, now());
                getStore().setNotified(pluginLicense, false);
                trialStartTime = getStore().getTrialStart(pluginLicense);
            }

            // Time left is start plus trialLength days in milliseconds, minus now, floored at
            // zero. For a 14-day trial started one day ago, that is 13 × 86,400,000 =
            // 1,123,200,000 ms.
            long inPluginTrial = Math.max(0, (trialStartTime + (pluginLicense.getTrialLength() * 24 * 60 * 60 * 1000)) - now());
            boolean tamperingDetected = false;
            // The tampering check runs only while time remains, so an expired trial never reports
            // -1.
            if (inPluginTrial > 0) {
                DateTamperingManager manager = dateManagers.get(pluginLicense);
                if (manager == null) {
                    LOGGER.info("Creating plugin DateTamperingManager: " + pluginLicense.getKey());
                    // The store returns the saved manager, or a fresh one that it also saves.
                    manager = getStore().getDateTamperingManager(pluginLicense);
                    dateManagers.put(pluginLicense, manager);
                }
                updateDateManager(pluginLicense, manager);
                if (!manager.isClockValid()) {
                    tamperingDetected = true;
                    LOGGER.info("Plugin disabled due to date tampering: " + pluginLicense.getKey());
                }
            }
            // The dialog appears once per expiry: the caller must ask for it, there must be no
            // tampering and no time left, and the plugin must not be marked as notified.
            // setNotified(true) then suppresses it until startTrial resets the flag.
            if (showNotification && !tamperingDetected && (inPluginTrial <= 0) && !getStore().isNotified(pluginLicense)) {
                String message = "<html><b>Your trial for " + pluginLicense.getName() + " has expired</b><br><br>" +
                        "To continue using this feature you must purchase a license from our " + ProductName.Links.createLink(ProductName.Links.getPricingPageUrl(), "pricing page");
                        Dialogs.showMessageDialog(
                                message, "Trial Expired", null, Dialogs.DialogIcon.INFORMATION);
                getStore().setNotified(pluginLicense, true);
            }
            LOGGER.info("remainingTrial " + pluginLicense.getKey() + " = " + inPluginTrial);
            // Tampering overrides any positive time left.
            return tamperingDetected ? -1 : inPluginTrial;
        }
    }

    /**
     * All clock reads and store lookups in this class go through these two package-private
     * methods.
     */
    long now() {
        return System.currentTimeMillis();
    }

    PluginLicenseStore getStore() {
        return store;
    }
}
