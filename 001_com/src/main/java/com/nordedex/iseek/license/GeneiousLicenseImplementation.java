/*
 * Keeps one process-wide LicenseState, loaded when the class initialises, and answers license
 * questions from it through static methods and through the single LicenseImplementation instance.
 * Every change copies a new state into that same object through its copier, mostly under the
 * copier's lock. Examples are applied keys, reloads, switching licensing method and server
 * checkouts. Most changes end in fireLicenseChanged, which refreshes the cached key hash, notifies
 * listeners and runs the checker. constructAndGetGeneiousLicenseImplementation must be called once
 * to register the listener that persists changes. A timer started by the constructor refreshes the
 * state and, after initAfterBeingSet, compares this implementation's answers with the public
 * License API.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.application.LicenseImplementationSetter;
import com.nordedex.iseek.application.isul.IsulLicensingFactory;
import com.nordedex.iseek.license.checker.LicenseChecker;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationType;
import com.nordedex.iseek.license.registration.RegistrationManager;
import com.nordedex.utilities.Utils;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.BackingStoreException;

import javax.annotation.Nullable;

import org.virion.jam.util.SimpleListener;

/**
 * A class to retrieve information on the user's license.
 */
public final class GeneiousLicenseImplementation implements LicenseImplementationSetter.LicenseImplementation {

    private static final LicenseState license = LicenseLoader.loadLicense(false, true);
    private static final LicenseChecker licenseChecker = LicenseChecker.create(license);

    static {
        // Unless checking is disabled, tells the checker which licensing method the freshly loaded
        // license starts with, so its first check has that context.
        if (!Utils.isLicenseCheckingDisabled()) {
            licenseChecker.createListener().methodChanged(license.getLicensingMethod(), license);
        }

        // Keys and license files applied through registration change the shared license in place,
        // then fire the change so listeners and the checker see it.
        RegistrationManager.setValidator(new RegistrationManager.RegistrationValidator() {
            @Override
            public void applyLicenseKey(String licenseKey, boolean displayErrors) throws InvalidLicenseException {
                license.applyKey(licenseKey, displayErrors);
                fireLicenseChanged();
            }

            @Override
            public void validateLicense(LicenseToken licenseFile) throws InvalidLicenseException {
                license.applyLicenseFile(licenseFile);
                fireLicenseChanged();
            }
        });

        // The ISUL license manager is started only when the loaded license already uses that
        // method.
        if (currentLicensingMethod() == LicensingMethod.ISUL) {
            IsulLicensingFactory.getInstance().getLicenseManager().start();
        }
    }

    private static final AtomicBoolean isShutdown = new AtomicBoolean(false);

    static final String FAKE_PLUGIN_NAME = "fake";

    /**
     * Gated features switched off through toggleGatedFeature; isGatedFeatureEnabled reports them
     * disabled whatever the license says. The synchronized wrapper lets single add, remove and
     * contains calls come from different threads.
     */
    private static final Set<License.GatedFeature> switchedOffGatedFeatures = Collections.synchronizedSet(new HashSet<License.GatedFeature>());

    /**
     * Static initialisers run in textual order, so this instance, and the timer its constructor
     * starts, is built after license, licenseChecker, isShutdown and the gated-feature set exist.
     */
    private static final GeneiousLicenseImplementation implementation = new GeneiousLicenseImplementation();
    private static boolean initialised = false;

    /**
     * 30 * 1000 = 30000, passed to TimerThread as the interval between tamper and state checks.
     */
    public static final long TIMER_INTERVAL = 30 * 1000;
    /**
     * Cached result of LicenseKeyHasher; recomputed on every fireLicenseChanged and null when the
     * license has no key.
     */
    private static String licenseKeyHash = null;
    /**
     * Becomes true in initAfterBeingSet; until then the timer skips checkForOriginalLicenseClass.
     */
    private static final AtomicBoolean isSet = new AtomicBoolean(false);
    /**
     * Ensures the fake plugin license is registered with PluginLicenses only on the first
     * comparison.
     */
    private static boolean loadedFakePluginLicense = false;
    /**
     * Limits the tamper warning and the shutdown request to one per run.
     */
    private static boolean showedDisabledBecauseOfLicenseHackMessage = false;

    private GeneiousLicenseImplementation() {
        // With license checking disabled no timer is started, so state refreshes and tamper
        // comparisons never run.
        if (Utils.isLicenseCheckingDisabled()) {
            return;
        }
        //start a timer to check tampering
        new TimerThread(TIMER_INTERVAL, new Runnable() {
            @Override
            public void run() {
                // After shutdown each tick returns at once instead of touching the persisted
                // state.
                if (isShutdown.get()) return;
                if (isSet.get()) {
                    checkForOriginalLicenseClass();
                }
                // refreshState returns true when the state changed; only then are listeners
                // notified.
                if (license.refreshState()) {
                    fireLicenseChanged();
                }
                // The check runs under the copier lock so it never observes a state half-way
                // through a copyFrom done elsewhere under the same lock.
                synchronized (license.getCopier()) {
                    licenseChecker.check();
                }
            }
        }).start();
    }

    private static final Object constructAndGetGeneiousLicenseImplementationLock = new Object();

    /**
     * Must be called exactly once; a second call trips the assertion when assertions are enabled,
     * but still returns the same instance.
     */
    public static GeneiousLicenseImplementation constructAndGetGeneiousLicenseImplementation() {
        synchronized (constructAndGetGeneiousLicenseImplementationLock) {
            if (initialised) {
                // This should never happen.
                assert false : "Constructing the license implementation more than once!";
            } else {
                initialised = true;
                // Each license change starts a new thread that updates the key hash and saves the
                // license, keeping the save off the thread that fired.
                LicenseListeners.add(new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        new Thread() {
                            @Override
                            public void run() {
                                updateLicenseKeyHash();
                                if (!TestGeneious.isRunningTest()) {
                                    //don't want to do this if we are running a test
                                    license.persistLicense();
                                }
                            }
                        }.start();
                    }
                });
            }

            return implementation;
        }
    }

    public static GeneiousLicenseImplementation getGeneiousLicenseImplementation() {
        // Fails under assertions if constructAndGetGeneiousLicenseImplementation has not run yet.
        assert initialised;
        return implementation;
    }

    public static boolean isCurrentPurchasedLicense() {
        return license.isValid();
    }

    public static LicenseStatus getCurrentProStatus() {
        return license.getActivationStatus();
    }

    /**
     * Returns the license's isLicenseAvailable result directly.
     */
    public static boolean licenseUnavailablePurelyBecauseOfTheUltraVersion() {
        return license.isLicenseAvailable();
    }

    public static String getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(boolean highlightEntitlement) {
        return license.getLicenseInformation().getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(highlightEntitlement);
    }

    @Override
    public boolean isProVersion() {
        return license.isActive();
    }

    @Override
    public boolean isCommercialUser() {
        return license.getLicenseInformation().getLicenseType().isForCommercialUse();
    }

    public static boolean isQueueing() {
        // True when the license manager is enabled or the FlexNet loader is in any queuing state
        // other than NotQueuing.
        return LicenseManager.isEnabled() || ServerFlexnetLicenseLoader.getQueuingState() != ServerFlexnetLicenseLoader.QueuingState.NotQueuing;
    }

    public static void reload(boolean notifyIfExpired) {
        reload(notifyIfExpired, true);
    }

    /**
     * Loads a fresh state and copies it into the existing object rather than replacing it, so
     * every holder of the shared license sees the new data; saveCurrentLicenseFirst is passed
     * straight to copyFrom.
     */
    public static void reload(boolean notifyIfExpired, boolean saveCurrentLicenseFirst) {
        LicenseState newLicense = LicenseLoader.loadLicense(notifyIfExpired, false);
        license.getCopier().copyFrom(newLicense, saveCurrentLicenseFirst);
        fireLicenseChanged();
    }

    public static void setPreferredLicensingMethod(final LicensingMethod newMethod) {
        LicensingMethod currentLicensingMethod = license.getLicensingMethod();
        // Asking for the method already in use does nothing.
        if (newMethod != currentLicensingMethod) {
            if (newMethod == LicensingMethod.Geneious) {
                LicensingMethod.setPreferredLicensingMethod(newMethod);
                // Leaving Zalravio goes through the disconnect path, which also clears the license
                // manager's license and may copy in the default license; from any other method
                // only the method field changes.
                if (license.getLicensingMethod() == LicensingMethod.Zalravio) {
                    switchToRestrictedLicenseDueToDisconnect();
                } else {
                    synchronized (license.getCopier()) {
                        license.setLicensingMethod(LicensingMethod.Geneious);
                    }
                }
            } else {
                // Only Geneious and Zalravio are accepted here; any other value trips the
                // assertion.
                assert newMethod == LicensingMethod.Zalravio;
                // Fetching a Zalravio license may show a progress frame and wait on the fetch, so
                // it runs on its own thread and this method returns at once.
                new Thread("Switch to Zalravio license") {
                    @Override
                    public void run() {
                        LicensingMethod.setPreferredLicensingMethod(newMethod);
                        switchToZalravioLicenseIfPossible(ZalravioLicenseGetter.NotificationLevel.UserInitiatedOrOnStartup);
                    }
                }.start();
            }
        }
    }

    static void applyLicense(LicensingMethod licensingMethod, LicenseState pluginLicense) {
        // licenseChecker is null only if this runs during class initialisation before that field
        // has been assigned; such calls are ignored.
        if (licenseChecker != null) {
            licenseChecker.createListener().methodChanged(licensingMethod, pluginLicense);
            fireLicenseChanged();
        }
    }

    /**
     * Picks the waiting state from the preferred method: Flexnet_server gives
     * Geneious_waiting_for_flexnet, otherwise Zalravio is expected, the manager's license is
     * cleared and Geneious_waiting_for_zalravio is used.
     */
    public static void switchToRestrictedLicenseDueToDisconnect() {
        synchronized (license.getCopier()) {
            LicensingMethod preferred = LicensingMethod.getPreferredLicensingMethod();
            final LicensingMethod currentLicensingMethod;
            if (preferred == LicensingMethod.Flexnet_server) {
                currentLicensingMethod = LicensingMethod.Geneious_waiting_for_flexnet;
            } else {
                assert preferred == LicensingMethod.Zalravio : "Should only switch to Geneious license when preferred is a server type";
                currentLicensingMethod = LicensingMethod.Geneious_waiting_for_zalravio;
                LicenseManager.setLicense(null);
            }

            switchToRestrictedLicense(currentLicensingMethod);
        }
    }


    /**
     * Sets the method first; if the license is already FREE nothing more is copied, otherwise the
     * default license replaces the current one without saving it first.
     */
    private static void switchToRestrictedLicense(LicensingMethod currentLicensingMethod) {
        license.setLicensingMethod(currentLicensingMethod);

        if (license.getLicenseInformation().getLicenseType() == FreeLicenseType.FREE) {
            return;
        }
        LicenseState freeLicense = LicenseLoader.loadDefaultLicense();

        license.getCopier().copyFrom(freeLicense, false);
    }

    public static boolean switchToZalravioLicenseIfPossible(ZalravioLicenseGetter.NotificationLevel notificationLevel) {
        // FirstTimeEver is not accepted. Polling runs silently with a listener that does nothing;
        // every other level shows an indeterminate progress frame.
        assert notificationLevel != ZalravioLicenseGetter.NotificationLevel.FirstTimeEver;
        if (notificationLevel == ZalravioLicenseGetter.NotificationLevel.Polling) {
            return switchToZalravioLicenseIfPossible(ZalravioLicenseGetter.NotificationLevel.Polling, new SimpleListener() {
                @Override
                public void objectChanged() {
                }
            });
        } else {
            ProgressFrame frame = new ProgressFrame("Switching to Zalravio K2 License", "");
            frame.setIndeterminateProgress();
            SimpleListener simpleListener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    // Closes the frame as soon as the getter signals, which can be before the
                    // fetch returns.
                    frame.setComplete();
                }
            };

            boolean success = switchToZalravioLicenseIfPossible(ZalravioLicenseGetter.NotificationLevel.UserInitiatedOrOnStartup, simpleListener);
            // Also completed here, so the frame closes even if the listener was never called.
            frame.setComplete();
            return success;
        }
    }

    private static boolean switchToZalravioLicenseIfPossible(ZalravioLicenseGetter.NotificationLevel notificationLevel, SimpleListener simpleListener) {
        ZalravioLicenseGetter zalravioLicenseGetter = new ZalravioLicenseGetter();
        LicenseState newLicense = zalravioLicenseGetter.fetchLicenseWithListener(notificationLevel, simpleListener);
        if (newLicense != null) {
            synchronized (license.getCopier()) {
                // If another thread already switched to Zalravio, the fetched license is discarded
                // but true is still returned.
                if (license.getLicensingMethod() != LicensingMethod.Zalravio) {
                    LicenseManager.setLicense(zalravioLicenseGetter.getLicense());
                    license.getCopier().copyFrom(newLicense, true);
                    license.setLicensingMethod(LicensingMethod.Zalravio);
                    LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Zalravio);

                }
            }
        } else {
            // No license was fetched; if the manager is enabled, a Zalravio license is queued, so
            // the preference stays Zalravio while a restricted license is used.
            if (LicenseManager.isEnabled()) {
                //currently using a Geneious license when a Zalravio one is queueing for
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Zalravio);
                switchToRestrictedLicense(LicensingMethod.Geneious_waiting_for_zalravio);
            }
        }
        // Reports only whether the fetch produced a license, not whether this call switched to it.
        return newLicense != null;
    }

    public static boolean switchToQueuedFlexNetLicense() {
        LicenseState newLicense = ServerFlexnetLicenseLoader.fetchQueuedLicense();
        if (newLicense != null) {
            synchronized (license.getCopier()) {
                license.getCopier().copyFrom(newLicense, true);
                license.setLicensingMethod(LicensingMethod.Flexnet_server);
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_server);
            }
            // The dialog is shown after the copier lock is released.
            Dialogs.showMessageDialog("You have obtained a floating license from the server", "Obtained License", null, Dialogs.DialogIcon.INFORMATION);
        } else {
            synchronized (license.getCopier()) {
                // we want to keep the current preferred license type
                license.setLicensingMethod(LicensingMethod.Geneious_waiting_for_flexnet);
            }
        }
        return newLicense != null;
    }

    /**
     * Try to obtain a floating license from the license server
     *
     * @param silent If true, will not show a progress bar
     * @return NotQueuing if no license was obtained, Queuing if the request is queued, CheckedOut if a license was obtained.
     */
    public static ServerFlexnetLicenseLoader.QueuingState tryToGetFlexNetServerLicense(boolean silent) throws InvalidLicenseException {
        // progressFrame is null when silent; every use below is guarded by the same flag.
        ProgressFrame progressFrame = silent ? null : new ProgressFrame("Connecting to License Server", "Attempting to get license from license server");
        try {
            if (!silent) {
                progressFrame.setProgress(0);
                progressFrame.setIndeterminateProgress();
            }
            LicenseState newLicenseState = new ServerFlexnetLicenseLoader().loadLicense(true, ApplicationActivationType.servedFloating, true);
            // A null state means the server gave no license and did not queue the request; the
            // current license is left alone.
            if (newLicenseState == null) {
                return ServerFlexnetLicenseLoader.QueuingState.NotQueuing;
            }
            synchronized (license.getCopier()) {
                license.getCopier().copyFrom(newLicenseState, true);
                license.setLicensingMethod(LicensingMethod.Flexnet_server);
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_server);
            }
            return ServerFlexnetLicenseLoader.QueuingState.CheckedOut;
        } catch (ActiveFlexNetLicenseInformation.QueuingException e) {
            LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_server);
            switchToRestrictedLicense(LicensingMethod.Geneious_queueing_for_flexnet);
            return ServerFlexnetLicenseLoader.QueuingState.Queuing;
        } finally {
            if (!silent) {
                progressFrame.setComplete();
            }
        }

    }

    public static void shutdown() {
        // The flag is set first so a timer tick starting now returns before the license is saved
        // and the checker stopped.
        isShutdown.set(true);
        license.persistLicense();
        licenseChecker.stop();
        license.clearTamperingHistory();
        PluginLicenses.shutdown(false);
    }

    public static void setActive(boolean isActive) {
        // setFeaturesEnabled reports whether anything changed; listeners are only fired on a real
        // change.
        boolean changed = license.setFeaturesEnabled(isActive);
        if (changed) {
            fireLicenseChanged();
        }
    }

    public static void toggleGatedFeature(License.GatedFeature gatedFeature, boolean isDeactivated) {
        // Ignored unless dev-only tools are enabled.
        if (ProductName.isDevOnlyToolsEnabled()) {
            if (isDeactivated) {
                switchedOffGatedFeatures.add(gatedFeature);
            } else {
                switchedOffGatedFeatures.remove(gatedFeature);
            }
            fireLicenseChanged();
        }
    }

    public static LicenseDetails getLicenseType() {
        return license.getLicenseInformation().getLicenseType();
    }

    @Override
    public void addLicenseTypeChangeListener(SimpleListener listener) {
        LicenseListeners.add(listener);
    }

    @Override
    public void removeLicenseTypeChangeListener(SimpleListener listener) {
        LicenseListeners.remove(listener);
    }

    @Override
    public void addWeakLicenseTypeChangeListener(SimpleListener listener) {
        LicenseListeners.addWeak(listener);
    }

    @Override
    public void removeWeakLicenseTypeChangeListener(SimpleListener listener) {
        LicenseListeners.removeWeak(listener);
    }

    /**
     * The hash is updated before listeners run, so a listener calling getLicenseKeyHash gets the
     * new value; the checker runs last.
     */
    public static void fireLicenseChanged() {
        updateLicenseKeyHash();
        LicenseListeners.fire();
        licenseChecker.check();
    }


    /**
     * Compares this implementation's answers with those given through the public License API: the
     * Pro flag under the license monitor, then, outside tests, a fake plugin license under
     * PluginLicenses.LOCK.
     */
    public static void checkForOriginalLicenseClass() {
        try {

            boolean oldLicense;
            boolean oldPluginLicense;
            boolean newLicense;
            boolean newPluginLicense;

            synchronized (license) {
                oldLicense = implementation.isProVersion();

                newLicense = com.nordedex.geneious.publicapi.plugin.License.isProVersion();

            }
            if (!TestGeneious.isRunningTest()) {
                synchronized (PluginLicenses.LOCK) {
                    // A throwaway plugin with one license named FAKE_PLUGIN_NAME; each call builds
                    // new objects, but the license is registered with PluginLicenses only on the
                    // first call.
                    com.nordedex.geneious.publicapi.plugin.License.PluginLicense pluginLicense = new com.nordedex.geneious.publicapi.plugin.License.PluginLicense(FAKE_PLUGIN_NAME, "Fake", 0, 0);
                    com.nordedex.geneious.publicapi.plugin.GeneiousPlugin plugin = new com.nordedex.geneious.publicapi.plugin.GeneiousPlugin() {
                        public String getName() {
                            return FAKE_PLUGIN_NAME;
                        }

                        public String getDescription() {
                            return null;
                        }

                        public String getHelp() {
                            return null;
                        }

                        public String getAuthors() {
                            return null;
                        }

                        public String getVersion() {
                            return "1.0";
                        }

                        public String getMinimumApiVersion() {
                            return null;
                        }

                        public int getMaximumApiVersion() {
                            return 0;
                        }

                        @Override
                        public List<com.nordedex.geneious.publicapi.plugin.License.PluginLicense> getPluginLicenses() {
                            return Collections.singletonList(pluginLicense);
                        }
                    };
                    if (!loadedFakePluginLicense) {
                        loadedFakePluginLicense = true;
                        PluginLicenses.addLicense(pluginLicense, false);

                    }

                    oldPluginLicense = implementation.isPluginLicenseActive(plugin, pluginLicense, false);

                    newPluginLicense = com.nordedex.geneious.publicapi.plugin.License.isPluginLicenseActive(plugin, pluginLicense, false);
                }

                // Any mismatch in either pair triggers the warning and a shutdown request, at most
                // once per run.
                if (((newLicense != oldLicense) || (newPluginLicense != oldPluginLicense)) && !showedDisabledBecauseOfLicenseHackMessage) {
                    showedDisabledBecauseOfLicenseHackMessage = true;
                    // Each flag adds one bit: old Pro 2, new Pro 1, old plugin 4, new plugin 8;
                    // for example old Pro true, new Pro false and both plugin answers false give
                    // 2.
                    int warnCode = (oldLicense ? 2 : 0) + (newLicense ? 1 : 0) + (oldPluginLicense ? 4 : 0) + (newPluginLicense ? 8 : 0);
                    LicenseDialogs.showTamperWarning(warnCode);
                    ((ISeekFrame) GuiUtilities.getMainFrame()).tryShutdown(true, true, null, null);
                }
            }
        } catch (OutOfMemoryError ex) {
            // the check is skipped when memory runs out
        }
    }

    @Override
    public void initAfterBeingSet() {
        isSet.set(true);
    }

    public static String getFrameTitle() {
        return license.getShortMessage();
    }

    public static String getLicenseDescription() {
        return license.getLongMessage();
    }

    @Override
    public boolean isPluginLicenseActive(GeneiousPlugin plugin, License.PluginLicense pluginLicense, boolean promptUserToSetLicense) {
        return PluginLicenses.isActive(plugin, pluginLicense, promptUserToSetLicense);
    }

    @Override
    public boolean isGatedFeatureEnabled(License.GatedFeature gatedFeature) {
        // Disabled if switched off through toggleGatedFeature, even when the license enables it.
        return !switchedOffGatedFeatures.contains(gatedFeature) && license.getLicenseInformation().isGatedFeatureEnabled(gatedFeature);
    }

    public static int getUltraVersion() {
        return license.getLicenseInformation().getUltraVersion();
    }

    public static Date getUpgradeEligibilityExpiryIfOldPerpetual() {
        return license.getLicenseInformation().getUpgradeEligibilityExpiryIfOldPerpetual();
    }

    /**
     * Tri-state result: null when no old-style concurrent license is registered, true once
     * cleared, false when clearing failed.
     */
    public static Boolean clearOldStyleConcurrent() {
        if (!oldStyleConcurrentRegistered()) {
            return null;
        }
        try {
            clearPerComputerLicense();
            return true;
        } catch (SecurityException e) {
            // A SecurityException gets a dialog naming administrator or root rights; a
            // BackingStoreException returns false without telling the user.
            Dialogs.showMessageDialog("Could not release license certificate. This is probably because " +
                    "you do not have permission to modify system locations.\n\n" + Geneious.getName() +
                    " must be run as " + (SystemUtilities.isWindows() ? "administator" : " root") +
                    " to release this license.", "Could Not Release License");
            return false;
        } catch (BackingStoreException e1) {
            return false;
        }
    }

    private static void clearPerComputerLicense() throws BackingStoreException {
        //clear the cached license
        PreferencesLicenseSerializer.create(true).clearAll();
    }


    public static void clearPerUserLicense() throws BackingStoreException {
        UserLicenseSerializer.getInstance().clearAll();
    }

    public static LicenseInformation getOldStyleConcurrentInfoEvenIfNotInUse() {
        return LicenseLoader.loadPrimaryLicense();
    }

    public static boolean isOldStyleConcurrent() {
        // Requires both a computer-bound license and the Geneious licensing method.
        return license.getLicenseInformation().isLicensedToAComputerNotAUser() && currentLicensingMethod() == LicensingMethod.Geneious;
    }

    public static boolean oldStyleConcurrentRegistered() {
        return getOldStyleConcurrentInfoEvenIfNotInUse() != null;
    }

    @Deprecated
    public static boolean isCloudLicense() {
        return false;
    }

    @Deprecated
    public static void clearCloudLicense() throws BackingStoreException {
        clearPerUserLicense();
    }

    public static boolean releaseFlexNetServerLicense() {
        LicenseInformation licenseInformation = license.getLicenseInformation();
        // Only a FlexNet license served from a license server can be checked in; anything else
        // returns false.
        if (licenseInformation instanceof ActiveFlexNetLicenseInformation && licenseInformation.isUsingLicenseServer()) {
            return ((ActiveFlexNetLicenseInformation) licenseInformation).checkIn();
        }
        return false;
    }

    public static String getLicenseStatusForReporting(boolean splitOutSubscription) {
        // Active and both deactivated statuses report as Pro, Expired as Basic_Expired followed
        // directly by the type, for example an expired purchase gives Basic_ExpiredPurchased and
        // an active trial gives Pro_Trial.
        switch (license.getStatus()) {
            case Active:
            case UserDeactivated:
            case ForcedDeactivated:
                return "Pro_" + getLicenseTypeForReporting(splitOutSubscription);
            case Expired:
                return "Basic_Expired" + getLicenseTypeForReporting(splitOutSubscription);
            case NoLicense:
                return "Basic_BeforeTrial";
            default:
                return "Unknown";
        }
    }

    public static LicenseStatus getLicenseStatus() {
        return license.getStatus();
    }

    private static String getLicenseTypeForReporting(boolean splitOutSubscription) {
        // Trial wins over everything; Subscription needs both the flag and an expiry date,
        // otherwise Purchased.
        if (getLicenseType().isTrialLicense()) {
            return "Trial";
        } else if (splitOutSubscription && getExpiryDate() != null) {
            return "Subscription";
        } else {
            return "Purchased";
        }
    }

    public static String getLicenseSubtype() {
        return getLicenseType().getSubtype();
    }

    public static long getLicenseRemainDays() {
        Date expiryDate = getExpiryDate();
        Date systemDate = new Date();
        // Returns -1 when there is no expiry, when start-to-expiry spans under 60 whole days or
        // when the expiry has passed.
        if (expiryDate == null || daysdiff(getStartDate(), expiryDate) < 60 || expiryDate.getTime() < systemDate.getTime()) {
            return -1;
        }
        // Whole days only: an expiry 10.5 days away gives 10.
        return daysdiff(systemDate, expiryDate);
    }

    private static long daysdiff(Date beginDate, Date endDate) {
        // Milliseconds between the dates divided by 24 * 60 * 60 * 1000 = 86,400,000; integer
        // division drops partial days.
        long t = endDate.getTime() - beginDate.getTime();
        return t / (24 * 60 * 60 * 1000);
    }

    public static Date getIssueDate() {
        return license.getLicenseInformation().getIssueDate();
    }

    public static Date getStartDate() {
        return license.getLicenseInformation().getStartDate();
    }

    public static Date getExpiryDate() {
        return license.getLicenseInformation().getExpiryDate();
    }

    public static boolean shouldDisplayExpiringSoonWarning() {
        return license.getLicenseInformation().shouldDisplayExpiringSoonWarning();
    }

    public static boolean isLks2Token() {
        return Objects.nonNull(getLksToken());
    }

    @Nullable
    public static String getLicenseKey() {
        return license.getLicenseInformation().getKey();
    }

    public static String getActivationId() {
        return license.getLicenseInformation().getActivationId();
    }

    public static void makeSureInitialized() {
        Utils.ensureInitialized();
    }

    public static LicensingMethod currentLicensingMethod() {
        // license is null only while class initialisation is still assigning it; callers then get
        // null.
        return license == null ? null : license.getLicensingMethod();
    }

    private static boolean hasLicensee() {
        return license.getLicenseInformation().hasLicensee();
    }

    private static void updateLicenseKeyHash() {
        licenseKeyHash = license.getLicenseInformation().hasKey() ? LicenseKeyHasher.hash(license.getLicenseInformation()) : null;
    }

    public static String getLicenseKeyHash() {
        assert hasLicensee();
        // Filled on demand when the cache is empty, for example after an update found no key.
        if (licenseKeyHash == null) {
            licenseKeyHash = LicenseKeyHasher.hash(license.getLicenseInformation());
        }
        return licenseKeyHash;
    }

    @Nullable
    public static String getLicenseeName() {
        return license.getLicenseInformation().hasLicensee() ? license.getLicenseInformation().getLicenseeName() : null;
    }

    public static OffsetDateTime getLksTokenExpirationDate() {
        if (!isLks2Token()) {
            return null;
        }
        OffsetDateTime lksTokenExpiryDate = license.getLicenseInformation().getLksTokenExpiryDate();
        // A token without an expiry date is reported as expiring now.
        return lksTokenExpiryDate == null ? OffsetDateTime.now() : lksTokenExpiryDate;
    }

    @Nullable
    public static String getIsulActivationToken() {
        // Returns the licensee organisation of ISUL license information; any other information
        // gives null.
        if (license.getLicenseInformation() instanceof IsulLicenseInformation) {
            return ((IsulLicenseInformation) license.getLicenseInformation()).getLicenseeOrganisation();
        }
        return null;
    }

    @Nullable
    public static String getIsulSessionToken() {
        // Returns the entitlement name of ISUL license information, or null for other kinds.
        if (license.getLicenseInformation() instanceof IsulLicenseInformation) {
            return ((IsulLicenseInformation) license.getLicenseInformation()).getEntitlementName();
        }
        return null;
    }

    public static String getIsulSubscriptionPlanCode() {
        LicenseInformation information = license.getLicenseInformation();
        if (!(information instanceof IsulLicenseInformation)) {
            // Non-ISUL licenses give an empty string rather than null.
            return "";
        }
        IsulLicenseInformation isulInformation = (IsulLicenseInformation) information;
        return isulInformation.getActivationType();
    }

    public static String getLicenseModality() {
        LicenseInformation.Modality licenseModality = null;
        // Null-safe on both the license and its information; the modality's toString is returned,
        // or null.
        if (license != null && license.getLicenseInformation() != null) {
            licenseModality = license.getLicenseInformation().getLicenseModality();
        }
        return licenseModality == null ? null : licenseModality.toString();
    }

    public static String getLksToken() {
        return license.getLicenseInformation().getLksToken();
    }

}
