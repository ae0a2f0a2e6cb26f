/*
 * Stores the user's opt-in choice for usage tracking in the Java Preferences node for this
 * package, along with whether the opt-in prompt has been shown. Changing the setting starts or
 * stops usage logging and the periodic upload timer in UsageTrackingUploadService, and opting out
 * also deletes existing logs. A value already held in file preferences hides the opt-in checkbox
 * and counts as the prompt having been displayed.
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

public class UsageTrackingPreferences {
    static final String ENABLED_KEY = "usageTrackingEnabled";
    static final String DISPLAYED_KEY = "usageTrackingDisplayed";

    private static Preferences preferences() {
        return Preferences.userNodeForPackage(UsageTrackingPreferences.class);
    }

    public static AtomicBoolean enabledState = new AtomicBoolean(false);

    public static JCheckBox createOptInCheckBox() {
        // Returns null whenever a value is already stored, so callers must handle a missing
        // checkbox; this lookup also marks the prompt as displayed.
        if (UsageTrackingPreferences.getStoredSetting() != null) {
            return null;
        }
        GCheckBox checkBox = new GCheckBox("<html>Help us improve Geneious by sending anonymous usage information</html>");
        checkBox.setSmall(true);
        // With nothing stored, the box is normally pre-selected, because the enabled preference
        // defaults to true.
        checkBox.setSelected(UsageTrackingPreferences.isUsageTrackingEnabled());
        checkBox.setToolTipText(getOptInTooltip(false));
        return checkBox;
    }

    public static String getOptInTooltip(boolean login) {
        return "<html>" +
                "If selected, Geneious will log and send to Examplesoft your actions and some system information." +
                "<br>All information is anonymous and will only be used by Examplesoft for improvement of the software." +
                (!login ? "<br>This setting can also be changed in Preferences." : "") +
                "</html>";
    }

    public static boolean isUsageTrackingEnabled() {
        if (Geneious.isHeadless()) {
            return false;
        }
        // A missing key means enabled, but headless runs always report disabled whatever value is
        // stored.
        return preferences().getBoolean(ENABLED_KEY, true);
    }

    public static void setUsageTrackingEnabled(boolean enabled) {
        boolean wasEnabled = isUsageTrackingEnabled();
        boolean changed = wasEnabled != enabled;
        UsageTrackingConstants.log("setUsageTrackingEnabled to " + enabled +
                ", wasUsageTrackingEnabled? " + wasEnabled);
        // Calls with an unchanged value return here, so they neither write the preference nor
        // restart logging or the timer.
        if(!changed) {
            return;
        }
        preferences().putBoolean(ENABLED_KEY, enabled);
        if(enabled) {
            enabledState.set(true);
            UsageLogManager.startLogging();
            UsageTrackingUploadService.startUploadTimer();
            UsageTrackingConstants.log("usageTrackingEnabled");
        }
        else {
            // Stopping the timer first clears the running flag, so the upload task stops taking
            // new files before the logs are deleted.
            UsageTrackingUploadService.stopUploadTimer();
            UsageLogManager.stopLogging();
            UsageLogManager.deleteLogs();
        }
    }

    public static boolean hasBeenDisplayed() {
        // also counts as displayed when the setting is present in the file preferences
        return preferences().getBoolean(DISPLAYED_KEY, false) || getStoredSetting() != null;
    }

    public static Boolean getStoredSetting() {
        String value = FilePreferences.getStoredValue(preferences().absolutePath(), ENABLED_KEY);
        // Reading a stored value has the side effect of recording the prompt as displayed.
        if (value != null) {
            markDisplayed();
        }
        // For example, a stored "true" gives TRUE, "false" or any other text gives FALSE, and
        // nothing stored gives null.
        return value == null ? null : Boolean.valueOf(value);
    }

    public static void markDisplayed() {
        preferences().putBoolean(DISPLAYED_KEY, true);
    }
}
