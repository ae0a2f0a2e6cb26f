package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.license.registration.RegistrationManager;
import com.nordedex.iseek.license.registration.RegistrationTypeOptionValue;
import com.macrovision.flexlm.ConnectionDataAdapter;
import com.macrovision.flexlm.Feature;
import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.Heartbeat;
import com.macrovision.flexlm.HeartbeatAdapter;
import com.macrovision.flexlm.HeartbeatEvent;
import com.macrovision.flexlm.LicenseSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The licences that plugins need of their own ({@link License.PluginLicense}). A plugin licence is active while a
 * seat of its feature is checked out from the licence server, or during its trial ({@link PluginTrialManager}).
 */
public final class PluginLicenses {

    /** Held while plugin licences are checked. */
    public static final Object LOCK = new Object();

    /**
     * Where a plugin licence comes from.
     */
    public enum PluginLicenseType {
        /** Seats of the plugin's feature on the FlexNet licence server. */
        flexNetServer
    }

    private static final Map<String, License.PluginLicense> licenses = new LinkedHashMap<>();
    private static final Map<String, PluginLicenseType> licenseServers = new HashMap<>();
    private static final Map<String, com.macrovision.flexlm.License> seats = new HashMap<>();
    private static PluginTrialManager trialManager;

    private PluginLicenses() {
    }

    private static synchronized PluginTrialManager getTrialManager() {
        if (trialManager == null) {
            trialManager = new PluginTrialManager();
        }
        return trialManager;
    }

    /**
     * Adds a plugin's licence.
     *
     * @param notifyIfTrialExpired true to tell the user now if the licence's trial has expired
     */
    public static void addLicense(License.PluginLicense license, boolean notifyIfTrialExpired) {
        synchronized (LOCK) {
            licenses.put(license.getKey(), license);
        }
        if (notifyIfTrialExpired) {
            getTrialManager().getRemainingTrial(license, true);
        }
    }

    /**
     * @param promptUserToSetLicense true to offer a trial or the registration of a licence if it is not active
     * @return true if the plugin's licence is active
     */
    public static boolean isActive(GeneiousPlugin plugin, License.PluginLicense license, boolean promptUserToSetLicense) {
        boolean active;
        synchronized (LOCK) {
            active = seats.containsKey(license.getKey());
        }
        if (!active) {
            active = getTrialManager().getRemainingTrial(license, promptUserToSetLicense) > 0;
        }
        if (!active && promptUserToSetLicense) {
            active = promptForLicense(plugin, license);
        }
        return active;
    }

    private static boolean promptForLicense(GeneiousPlugin plugin, License.PluginLicense license) {
        PluginTrialManager manager = getTrialManager();
        if (manager.isEligibleForTrial(license)) {
            if (Dialogs.showYesNoDialog("<html><b>" + license.getName() + " needs a license.</b><br><br>Would you like to start a free " +
                    license.getTrialLength() + " day trial?</html>", "Start Trial", null, Dialogs.DialogIcon.QUESTION)) {
                manager.startTrial(license);
                return manager.getRemainingTrial(license, false) > 0;
            }
            return false;
        }
        if (Dialogs.showYesNoDialog("<html><b>" + license.getName() + " needs a license.</b><br><br>Would you like to activate a license for " +
                license.getName() + " (from the plugin " + plugin.getName() + ") now?</html>", "License Required", null, Dialogs.DialogIcon.QUESTION)) {
            RegistrationManager.showLicenseDialog(null, null, RegistrationTypeOptionValue.getAll(true),
                    result -> Logs.info("Registration of a license for " + license.getName() + ": " + result),
                    license.getKey(), license.getName());
        }
        return false;
    }

    /**
     * Records where the licence of a plugin feature comes from.
     */
    public static void setLicenseServer(String feature, PluginLicenseType type) {
        synchronized (LOCK) {
            licenseServers.put(feature, type);
        }
    }

    /**
     * Checks out a seat of the feature from the licence server, if it has one.
     *
     * @return true if a seat is checked out
     */
    public static boolean hasLicenseOnServer(String feature) {
        synchronized (LOCK) {
            if (seats.containsKey(feature)) {
                return true;
            }
            if (licenseServers.get(feature) != PluginLicenseType.flexNetServer) {
                return false;
            }
        }
        try {
            LicenseSource source = LicenseServerApi.connect(ServerFlexnetLicenseLoader.getServerAddress(), new ConnectionDataAdapter() {
                @Override
                public void initHeartbeat(Heartbeat heartbeat) {
                    heartbeat.addHeartbeatListener(new HeartbeatAdapter() {
                        @Override
                        public void reconnectFailed(HeartbeatEvent heartbeatEvent) {
                            synchronized (LOCK) {
                                seats.remove(feature);
                            }
                        }
                    });
                }

                @Override
                public int getServerTimeout() {
                    return 10;
                }
            }, false);
            Feature[] features = LicenseServerApi.getLicenseDetails(source, feature, false);
            if (features == null || features.length == 0) {
                return false;
            }
            com.macrovision.flexlm.License seat = new com.macrovision.flexlm.License(new FeatureSpecifier(features[0]), source);
            if (!LicenseServerApi.checkOut(seat, false)) {
                return false;
            }
            synchronized (LOCK) {
                seats.put(feature, seat);
            }
            return true;
        } catch (FlexlmException | LicenseApiConnection.TimeoutException e) {
            Logs.info("No license for " + feature + " on the license server: " + e.getMessage());
            return false;
        }
    }

    /**
     * Forgets the licences of a plugin being uninstalled, returning their seats.
     */
    public static void pluginUninstalled(GeneiousPlugin plugin) {
        for (License.PluginLicense license : plugin.getPluginLicenses()) {
            synchronized (LOCK) {
                licenses.remove(license.getKey());
                licenseServers.remove(license.getKey());
            }
            checkIn(license.getKey(), false);
        }
    }

    /**
     * Returns every seat checked out, as the program shuts down.
     *
     * @param showErrors true to tell the user about seats that could not be returned
     */
    public static void shutdown(boolean showErrors) {
        List<String> features;
        synchronized (LOCK) {
            features = new ArrayList<>(seats.keySet());
        }
        for (String feature : features) {
            checkIn(feature, showErrors);
        }
    }

    private static void checkIn(String feature, boolean showErrors) {
        com.macrovision.flexlm.License seat;
        synchronized (LOCK) {
            seat = seats.remove(feature);
        }
        if (seat == null) {
            return;
        }
        try {
            seat.checkin();
        } catch (FlexlmException e) {
            Logs.warning("Could not return the license for " + feature + " to the license server: " + e.getMessage());
            if (showErrors) {
                Dialogs.showMessageDialog("Could not return the license for " + feature + " to the license server: " + e.getMessage(),
                        "License Not Returned", null, Dialogs.DialogIcon.WARNING);
            }
        }
    }

    /**
     * @return html describing the state of each plugin licence, for the About window; empty if there are none
     */
    public static String getPluginLicenseDescriptions() {
        List<License.PluginLicense> current;
        synchronized (LOCK) {
            current = new ArrayList<>(licenses.values());
        }
        StringBuilder description = new StringBuilder();
        for (License.PluginLicense license : current) {
            if (license.getKey().equals(GeneiousLicenseImplementation.FAKE_PLUGIN_NAME)) {
                continue;
            }
            String state;
            boolean onServer;
            synchronized (LOCK) {
                onServer = seats.containsKey(license.getKey());
            }
            long remainingTrial = getTrialManager().getRemainingTrial(license, false);
            if (onServer) {
                state = "licensed from the license server";
            } else if (remainingTrial > 0) {
                long days = Math.max(1, remainingTrial / (24L * 60 * 60 * 1000));
                state = "trial, " + days + " day" + (days == 1 ? "" : "s") + " left";
            } else {
                state = "not licensed";
            }
            description.append("<br>").append(license.getName()).append(": ").append(state);
        }
        return description.toString();
    }
}
