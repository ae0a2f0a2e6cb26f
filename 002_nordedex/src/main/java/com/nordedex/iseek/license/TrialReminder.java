/*
 * Tracks trial progress as a marker string, the prefix followed by a number, written to each of a
 * set of preference entries. markChanged only raises the stored number, getMaxChangedValue reads
 * the highest one back, and isWithinTrial compares it with the trial limit.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.TrialLimits;
import com.nordedex.iseek.application.b.MachineIdSources;

/**
 * Keeps track of how far into the trial period the user is.
 *
 */
public class TrialReminder {
    private static final String changedValuePrefix = "changedValue";
    
    private static PreferenceEntry[] loadSerializedEntries() {
        return LicenseSerializer.createPreferenceEntries("processid", "properties", "elements");
    }

    public static void markChanged(int value) {
        // A lower value never replaces a higher stored one, but an equal value is written again.
        if(getMaxChangedValue() > value) {
            return;
        }
        PreferenceEntry[] entries = loadSerializedEntries();

        for (PreferenceEntry entry : entries) {
            entry.store(changedValuePrefix + value);
        }
    }

    public static String getTrialUrl() {
        return "https://desktop-links.example/request_trial?id=" + MachineIdSources.getMachineId();
    }

    /*
    Returns the highest changed value found in the stores, or the trial limit if any store holds a value
    that is not a changed value marker
     */
    private static int getMaxChangedValue() {
        String result = "";
        // 5 is the floor, so stored markers below it do not count; for example, "changedValue3"
        // and "changedValue7" give 7, and empty entries are skipped.
        int maxChangedValue = 5;
        PreferenceEntry[] entries = loadSerializedEntries();
        for (PreferenceEntry entry : entries) {
            result = entry.load("");
            if (!"".equals(result)) {
                try {
                    if (result.startsWith(changedValuePrefix) ) {
                        maxChangedValue = Math.max(maxChangedValue, Integer.parseInt(result.substring(changedValuePrefix.length())));
                    }
                    else {
                        // Returning the limit makes isWithinTrial false.
                        return TrialLimits.getTrialLimit();
                    }
                } catch (NumberFormatException e) {
                    return TrialLimits.getTrialLimit();
                }
            }
        }
        return maxChangedValue;
    }

    public static boolean isWithinTrial() {
        int maxChangedValue = getMaxChangedValue();
        int daysLimit = TrialLimits.getTrialLimit();
        // The user is within the trial only while the highest marker is strictly below the limit.
        return maxChangedValue < daysLimit;
    }
}
