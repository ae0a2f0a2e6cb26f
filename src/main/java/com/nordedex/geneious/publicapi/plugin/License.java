package com.nordedex.geneious.publicapi.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.virion.jam.util.SimpleListener;

/**
 * The licence as plugins and the rest of the program see it: whether this run is licensed (otherwise it runs in
 * restricted mode), which gated features are enabled, and whether a plugin's own licence is active.
 * <p>
 * License decides nothing itself: it asks the licence implementation installed by
 * {@code LicenseImplementationSetter.installLicenseImplementation}. Until one is installed, nothing is
 * licensed.
 */
public final class License {

    private static final Object LOCK = new Object();
    private static Object implementation = null;
    private static Method addLicenseTypeChangeListenerMethod;
    private static Method addWeakLicenseTypeChangeListenerMethod;
    private static Method removeWeakLicenseTypeChangeListenerMethod;
    private static Method isProVersionMethod;
    private static Method isPluginLicenseActiveMethod;
    private static Method isGatedFeatureEnabledMethod;

    /** Listeners added before an implementation was installed; they are handed to it when it is. */
    private static final List<SimpleListener> pendingListeners = new ArrayList<>();
    private static final List<SimpleListener> pendingWeakListeners = new ArrayList<>();

    private License() {
    }

    /**
     * Installs the licence implementation; called by reflection from
     * {@code LicenseImplementationSetter.installLicenseImplementation} with the implementation's methods.
     * The implementation's removeLicenseTypeChangeListener and isCommercialUser methods are passed too, though
     * nothing here asks them.
     */
    @SuppressWarnings("unused")
    private static void a(Object licenseImplementation, Method addLicenseTypeChangeListener, Method removeLicenseTypeChangeListener,
                          Method addWeakLicenseTypeChangeListener, Method removeWeakLicenseTypeChangeListener, Method isProVersion,
                          Method isPluginLicenseActive, Method isCommercialUser, Method isGatedFeatureEnabled) {
        List<SimpleListener> listeners;
        List<SimpleListener> weakListeners;
        synchronized (LOCK) {
            implementation = licenseImplementation;
            addLicenseTypeChangeListenerMethod = addLicenseTypeChangeListener;
            addWeakLicenseTypeChangeListenerMethod = addWeakLicenseTypeChangeListener;
            removeWeakLicenseTypeChangeListenerMethod = removeWeakLicenseTypeChangeListener;
            isProVersionMethod = isProVersion;
            isPluginLicenseActiveMethod = isPluginLicenseActive;
            isGatedFeatureEnabledMethod = isGatedFeatureEnabled;
            listeners = new ArrayList<>(pendingListeners);
            weakListeners = new ArrayList<>(pendingWeakListeners);
            pendingListeners.clear();
            pendingWeakListeners.clear();
        }
        for (SimpleListener listener : listeners) {
            invoke(addLicenseTypeChangeListenerMethod, listener);
        }
        for (SimpleListener listener : weakListeners) {
            invoke(addWeakLicenseTypeChangeListenerMethod, listener);
        }
    }

    private static Object invoke(Method method, Object... arguments) {
        Object target;
        synchronized (LOCK) {
            target = implementation;
        }
        try {
            return method.invoke(target, arguments);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("The licence implementation can't be called", e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException("The licence implementation failed", cause);
        }
    }

    /**
     * @return true once a licence implementation has been installed
     */
    public static boolean hasLicenseBeenSet() {
        synchronized (LOCK) {
            return implementation != null;
        }
    }

    /**
     * @return true if the installed licence implementation says this run is licensed; false (restricted mode)
     * if it says not or none is installed
     */
    public static boolean isProVersion() {
        if (!hasLicenseBeenSet()) {
            return false;
        }
        return Boolean.TRUE.equals(invoke(isProVersionMethod));
    }

    /**
     * Same as {@link #isProVersion()}.
     */
    public static boolean isLicensed() {
        return isProVersion();
    }

    /**
     * @param plugin             the plugin the licence belongs to
     * @param pluginLicense      the licence the plugin needs
     * @param showErrorDialogs   true to let the implementation tell the user about a missing licence
     * @return true if the plugin's licence is active; false if not or no licence implementation is installed
     */
    public static boolean isPluginLicenseActive(GeneiousPlugin plugin, PluginLicense pluginLicense, boolean showErrorDialogs) {
        if (!hasLicenseBeenSet()) {
            return false;
        }
        return Boolean.TRUE.equals(invoke(isPluginLicenseActiveMethod, plugin, pluginLicense, showErrorDialogs));
    }

    /**
     * @param listener told whenever the licence changes
     */
    public static void addLicenseTypeChangeListener(SimpleListener listener) {
        synchronized (LOCK) {
            if (implementation == null) {
                pendingListeners.add(listener);
                return;
            }
        }
        invoke(addLicenseTypeChangeListenerMethod, listener);
    }

    /**
     * Adds a licence change listener that is held only weakly, so it doesn't keep its owner alive.
     */
    public static void addWeakLicenseTypeChangeListener(SimpleListener listener) {
        synchronized (LOCK) {
            if (implementation == null) {
                pendingWeakListeners.add(listener);
                return;
            }
        }
        invoke(addWeakLicenseTypeChangeListenerMethod, listener);
    }

    public static void removeWeakLicenseTypeChangeListener(SimpleListener listener) {
        synchronized (LOCK) {
            if (implementation == null) {
                pendingWeakListeners.remove(listener);
                return;
            }
        }
        invoke(removeWeakLicenseTypeChangeListenerMethod, listener);
    }

    /**
     * @param capitalized true for the start of a sentence or a title
     * @return the word for what unlicensed features are: "Restricted" or "restricted"
     */
    public static String restrictedName(boolean capitalized) {
        return capitalized ? "Restricted" : "restricted";
    }

    /**
     * @return the name of a feature that needs a licence, marked as such, for example "Tree Builder (Restricted)"
     */
    public static String proOnlyName(String name) {
        return name + " (" + restrictedName(true) + ")";
    }

    /**
     * Features that a licence may or may not include.
     */
    public enum GatedFeature {
        Luma,
        MultiInsertionPointCloning,
        CircularAlignment,
        Spacers;

        /**
         * @return true if the installed licence implementation enables this feature; false if it doesn't or
         * none is installed
         */
        public boolean isEnabled() {
            if (!hasLicenseBeenSet()) {
                return false;
            }
            return Boolean.TRUE.equals(invoke(isGatedFeatureEnabledMethod, this));
        }
    }

    /**
     * A licence that a plugin needs of its own, with an optional trial.
     */
    public static class PluginLicense {
        private final String key;
        private final String name;
        private final int trialLength;
        private final int trialVersion;

        /**
         * @param key          identifies the licence
         * @param name         the name shown to the user
         * @param trialLength  the length of a trial in days, 0 for no trial
         * @param trialVersion raising this number lets users who had a trial of an earlier version have another
         */
        public PluginLicense(String key, String name, int trialLength, int trialVersion) {
            this.key = key;
            this.name = name;
            this.trialLength = trialLength;
            this.trialVersion = trialVersion;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public int getTrialLength() {
            return trialLength;
        }

        public int getTrialVersion() {
            return trialVersion;
        }
    }
}
