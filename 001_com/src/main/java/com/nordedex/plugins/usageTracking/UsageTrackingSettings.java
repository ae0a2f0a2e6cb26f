/*
 * Keeps the usage-tracking opt-in in Java Preferences, builds the opt-in checkbox shown before a
 * choice exists, and turns logging and uploading on or off when the choice changes. A missing
 * preference counts as enabled, and headless mode as disabled. readStoredEnabledSetting tells an
 * explicitly stored choice from the default, and it marks the prompt as displayed once a choice is
 * found.
 */
package com.nordedex.plugins.usageTracking;

import com.nordedex.geneious.common.usage.logging.UsageLogManager;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.utilities.FilePreferences;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;

public class UsageTrackingSettings {

    static final String PREF_USAGE_TRACKING_ENABLED = "usageTrackingEnabled";
    static final String PREF_USAGE_TRACKING_DISPLAYED = "usageTrackingDisplayed";

    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(UsageTrackingSettings.class);
    }

    /**
     * Set true when tracking is switched on through setUsageTrackingEnabled; nothing in this class
     * resets it.
     */
    public static AtomicBoolean trackingEnabledFlag = new AtomicBoolean(false);

    public static JCheckBox createOptInCheckBox() {
        // The user already stored a choice, so there is no checkbox to show and the caller gets
        // null.
        if(readStoredEnabledSetting() != null) {
            return null;
        }
        GCheckBox usageCheckBox = new GCheckBox("<html>Help us improve Geneious by sending anonymous usage information</html>");
        usageCheckBox.setSmall(true);
        usageCheckBox.setSelected(UsageTrackingSettings.isUsageTrackingEnabled());
        usageCheckBox.setToolTipText(getOptInTooltip(false));
        return usageCheckBox;
    }

    public static String getOptInTooltip(boolean omitPreferencesNote) {
        String toolTip = "<html>If selected, Geneious will log and send to Acme Software your actions and some system information.<br>" +
            "All information is anonymous and will only be used by Acme Software for improvement of the software.";
        if(!omitPreferencesNote) {
            toolTip += "<br>This setting can also be changed in Preferences.";
        }
        return toolTip + "</html>";
    }

    public static boolean isUsageTrackingEnabled() {
        if(Geneious.isHeadless()) {
            return false;
        }
        // The default is true, so a user who never chose counts as opted in.
        return getPreferences().getBoolean(PREF_USAGE_TRACKING_ENABLED, true);
    }
    
    public static void setUsageTrackingEnabled(boolean enabled) {
        
        boolean wasUsageTrackingEnabled = isUsageTrackingEnabled();
        // An unchanged value returns early, so the timer and logging are not restarted or torn
        // down.
        boolean alreadySet = (wasUsageTrackingEnabled == enabled);
        UsageTrackingConstants.log("setUsageTrackingEnabled to " + enabled + ", wasUsageTrackingEnabled? " + wasUsageTrackingEnabled);
        if(alreadySet) {
            return;
        }

        Preferences prefs = getPreferences();
        prefs.putBoolean(PREF_USAGE_TRACKING_ENABLED, enabled);

        if(enabled) {
            trackingEnabledFlag.set(true);
            UsageLogManager.startLogging();
            UsageTrackingUploadService.startUploadTimer();
            UsageTrackingConstants.log("usageTrackingEnabled");
        } else {
            // Disabling stops uploads, stops logging and then deletes the remaining logs, so
            // unsent data is discarded.
            UsageTrackingUploadService.stopUploadTimer();
            UsageLogManager.stopLogging();
            UsageLogManager.deleteLogs();
        }
    }

    public static boolean hasBeenDisplayed() {
        return getPreferences().getBoolean(PREF_USAGE_TRACKING_DISPLAYED, false) || readStoredEnabledSetting() != null;
    }

    public static Boolean readStoredEnabledSetting() {
        // The raw stored string is read because getBoolean cannot tell a stored value from its
        // default; null means the user never chose.
        String enabledStored = FilePreferences.getStoredValue(getPreferences().absolutePath(), PREF_USAGE_TRACKING_ENABLED);
        if(enabledStored != null) {
            markDisplayed();
        }
        // "true" in any letter case gives TRUE, and any other stored text gives FALSE.
        return enabledStored == null ? null : Boolean.valueOf(enabledStored);
    }

    public static void markDisplayed() {
        getPreferences().putBoolean(PREF_USAGE_TRACKING_DISPLAYED, true);
    }
}
