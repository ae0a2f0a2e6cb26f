/*
 * Keeps the offline grace period in the activation's session settings. After each validation that
 * finds the activation offline, it starts a period or, on an app launch, counts one more launch.
 * It also answers whether either limit has been passed. Values are read through
 * IsulLicenseManager.getSessionProperty and written with saveSettings as two decimal strings, and
 * loadGracePeriodState returns null unless both are present.
 */
package com.nordedex.iseek.application.isul;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.isul.IsulActivation;
import com.nordedex.isul.listeners.ValidationListener;

import java.util.Map;

public class OfflineGracePeriodManager implements ValidationListener {
    private static final String START_TIME_KEY = "start_time";
    private static final String LAUNCH_TIMES_KEY = "launches_times";

    /**
     * The license manager through which both stored values are read and saved.
     */
    private final IsulLicenseManager preferences;

    OfflineGracePeriodManager(IsulLicenseManager preferences) {
        this.preferences = preferences;
    }

    @Override
    public void onValidationFinished(String reason, IsulActivation isulActivation) {
        // Logging only; the session token part is added when a non-empty token exists.
        String logMeta = "";
        if(isulActivation != null) {
            logMeta += "ValidationFinished: reason = " + reason + ", offline = " + isulActivation.isOffline() + ", status = " + isulActivation.getValidationResult();
            if(isulActivation.getSessionToken() != null && !isulActivation.getSessionToken().isEmpty()) {
                logMeta += ", sessionTokenExpired = " + isulActivation.getSessionToken().isExpired() + "(" + isulActivation.getSessionToken().getExpiry() + ")";
            }
            Logs.info(logMeta);
        }

        if (isulActivation.isOffline()) {
            // An existing period gains a launch only for the "App Launch" reason. With no stored
            // period, a new one starts now with zero launches. Either way the state is saved, so
            // background checks keep the same start and count.
            GracePeriodState gracePeriod = loadGracePeriodState();

            if (gracePeriod != null) {
                if ("App Launch".equals(reason)) {
                    gracePeriod.incrementLaunchCount();
                }
            } else {
                gracePeriod = new GracePeriodState();
            }
            saveGracePeriodState(gracePeriod);
        }
    }

    public boolean isGracePeriodExpired() {
        try {
            GracePeriodState state = loadGracePeriodState();
            if (state == null)
                return false;

            // With a limit of 20, a count of 21 expires while 20 does not. Days expire once 30
            // have elapsed, because that comparison is inclusive.
            boolean appLaunchesPassed = state.getLaunchCount() > GracePeriodState.maxAppLaunches;
            boolean gracePeriodDaysPassed = state.getDaysElapsed() >= GracePeriodState.maxGraceDays;

            return appLaunchesPassed || gracePeriodDaysPassed;
        } catch (Exception e) {
            Logs.warning("Checking offline grace period passed state error:" + e.getMessage());
            return false;
        }
    }

    public GracePeriodState loadGracePeriodState() {
        try {
            String startTime = preferences.getSessionProperty(START_TIME_KEY);
            String launchTimes = preferences.getSessionProperty(LAUNCH_TIMES_KEY);

            // Ensure both values exist
            if (startTime == null || launchTimes == null) {
                return null;
            }

            // Parse values
            long startTimeLong = Long.parseLong(startTime);
            int launchTimesInt = Integer.parseInt(launchTimes);

            return new GracePeriodState(startTimeLong, launchTimesInt);
        } catch (NumberFormatException e) {
            // A stored value that is not a number becomes an IllegalStateException.
            // isGracePeriodExpired catches it; showOfflineModeWarning does not.
            Logs.severe("Loading offline grace period state error:" + e.getMessage());
            throw new IllegalStateException("Could not load offline grace period state", e);
        }
    }

    private void saveGracePeriodState(GracePeriodState gracePeriodState) {
        // Numbers are stored as decimal strings that loadGracePeriodState parses back.
        preferences.saveSettings(Map.of(
                START_TIME_KEY, gracePeriodState.getStartTime() + "",
                LAUNCH_TIMES_KEY, gracePeriodState.getLaunchCount() + ""
        ));
    }

}
