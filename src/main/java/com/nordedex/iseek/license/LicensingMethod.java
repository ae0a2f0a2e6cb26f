package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.utilities.FilePreferences;
import com.nordedex.utilities.FilePreferencesFactory;

import java.util.prefs.Preferences;

/**
 * Where the licence in use comes from. The user's preferred method is kept with the other licence settings (they
 * don't move with the data directory); the method of the licence actually in use is
 * {@link LicenseState#getLicensingMethod()}.
 */
public enum LicensingMethod {
    /** A licence key or licence token stored on this computer. */
    Geneious,
    /** A floating licence from a Zalravio KeyServer. */
    Zalravio,
    /** A floating licence from a FlexNet licence server. */
    Flexnet_server,
    /** A licence activated into FlexNet trusted storage on this computer. */
    Flexnet_local,
    /** A floating FlexNet licence borrowed onto this computer. */
    Flexnet_borrowed,
    /** An online (ISUL) activation. */
    ISUL,
    /** No licence while the FlexNet licence server can't be reached; it is tried again. */
    Geneious_waiting_for_flexnet,
    /** No licence while waiting in the FlexNet licence server's queue for a free seat. */
    Geneious_queueing_for_flexnet,
    /** No licence while the Zalravio KeyServer can't give one; it is tried again. */
    Geneious_waiting_for_zalravio;

    /**
     * Told when the licensing method of a licence changes.
     */
    public interface ChangeListener {
        void methodChanged(LicensingMethod method, LicenseState license);
    }

    /** The node (under this package) and key of the preferred method; administrators can override them. */
    private static final String NODE_NAME = "licensingMethod";
    private static final String PREFERRED_METHOD_KEY = "licensingMethod";
    private static final String EVER_TRIED_ZALRAVIO_KEY = "everTriedZalravio";

    private static Preferences getPreferences() {
        return FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(LicensingMethod.class).node(NODE_NAME);
    }

    /**
     * @return the licensing method the user chose last; {@link #Geneious} if none was chosen or the stored name is
     * not a method
     */
    public static LicensingMethod getPreferredLicensingMethod() {
        String name = getPreferences().get(PREFERRED_METHOD_KEY, Geneious.name());
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            Logs.warning("Unknown preferred licensing method " + name + "; using " + Geneious);
            return Geneious;
        }
    }

    /**
     * Records the user's choice. Once a method has been chosen, problems with a KeyServer are reported to the user
     * like on any other start (see {@link #hasNeverTriedZalravio()}).
     */
    public static void setPreferredLicensingMethod(LicensingMethod method) {
        setPreferredLicensingMethodDoNotSetEverSet(method);
        setEverTriedZalravio();
    }

    /**
     * Records a method without counting it as the user's choice, e.g. when a KeyServer licence is released.
     */
    public static void setPreferredLicensingMethodDoNotSetEverSet(LicensingMethod method) {
        getPreferences().put(PREFERRED_METHOD_KEY, method.name());
    }

    /**
     * @return true until a licence has been asked of a Zalravio KeyServer on this computer, or a licensing method
     * chosen: until then KeyServer problems are not reported to the user
     */
    public static boolean hasNeverTriedZalravio() {
        return !getPreferences().getBoolean(EVER_TRIED_ZALRAVIO_KEY, false);
    }

    public static void setEverTriedZalravio() {
        getPreferences().putBoolean(EVER_TRIED_ZALRAVIO_KEY, true);
    }

    /**
     * Versions before 2021.2.0 kept these settings in the preferences of the data directory. Copies them from
     * there to where they are kept now, unless they are set there already.
     */
    public static void migratePreferencesToJavaPreferencesFromLocalDataFolder() {
        String oldNodePath = FilePreferences.userNodeForPackage(LicensingMethod.class).absolutePath() + "/" + NODE_NAME;
        Preferences preferences = getPreferences();
        for (String key : new String[]{PREFERRED_METHOD_KEY, EVER_TRIED_ZALRAVIO_KEY}) {
            String oldValue = FilePreferences.getStoredValue(oldNodePath, key);
            if (oldValue != null && preferences.get(key, null) == null) {
                preferences.put(key, oldValue);
            }
        }
    }
}
