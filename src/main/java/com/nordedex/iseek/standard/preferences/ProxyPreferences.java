package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.awt.Component;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.util.Objects;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JDialog;

/**
 * Keeps the connection settings chosen in the general preferences (how to reach the internet, the proxy server and
 * its user, whether to look for new versions) and applies them to the program's connections.
 * <p>
 * The connection type is one of the {@link ProxySettings} USE_* texts; when it is
 * {@link ProxySettings#USE_AUTO_CONFIG_FILE} the location of the configuration (.pac) file is kept as the settings'
 * non-proxy hosts.
 */
public class ProxyPreferences {
    private static final String CONNECTION_TYPE_KEY = "connectionType";
    private static final String PROXY_HOST_KEY = "proxyHost";
    private static final String PROXY_PORT_KEY = "proxyPort";
    private static final String NON_PROXY_HOSTS_KEY = "nonProxyHosts";
    private static final String AUTO_DETECT_KEY = "autoDetect";
    private static final String SPEEDUP_BLAST_KEY = "speedupBlast";
    private static final String PROXY_USER_KEY = "proxyUser";
    private static final String PROXY_PASSWORD_KEY = "proxyPassword";
    private static final String SAVE_PASSWORD_KEY = "saveProxyPassword";

    /**
     * The proxy password the user last entered
     */
    private static String lastPassword;

    private ProxyPreferences() {
    }

    private static Preferences preferences() {
        return Preferences.userNodeForPackage(ProxyPreferences.class);
    }

    /**
     * @return the saved settings; a direct connection if none were saved
     */
    public static ProxySettings loadProxySettings() {
        Preferences preferences = preferences();
        ProxySettings settings = new ProxySettings();
        // The connection type is kept in the settings' auto config file field. With nothing saved
        // it is a direct connection.
        settings.setAutoConfigFile(preferences.get(CONNECTION_TYPE_KEY, ProxySettings.USE_DIRECT_CONNECTION));
        settings.setProxyHost(preferences.get(PROXY_HOST_KEY, ""));
        settings.setProxyPort(preferences.get(PROXY_PORT_KEY, ""));
        // For USE_AUTO_CONFIG_FILE this holds the .pac file's location, not host patterns.
        settings.setNonProxyHosts(preferences.get(NON_PROXY_HOSTS_KEY, ""));
        settings.setAutoDetect(preferences.getBoolean(AUTO_DETECT_KEY, true));
        settings.setSpeedupBlast(preferences.getBoolean(SPEEDUP_BLAST_KEY, false));
        // A null default keeps a missing user or password null rather than empty.
        settings.setProxyUser(preferences.get(PROXY_USER_KEY, null));
        settings.setProxyPassword(preferences.get(PROXY_PASSWORD_KEY, null));
        // The update checks are stored by UpgradePreferences, not in this node.
        settings.setCheckForUpdates(UpgradePreferences.getInstance().isCheckForNewVersions());
        settings.setCheckForBetaVersions(UpgradePreferences.getInstance().isCheckForBetaVersions());
        return settings;
    }

    /**
     * Saves the settings. The proxy password is only kept if the user chose to save it.
     *
     * @param parent the parent for an error message
     * @return true if the settings were saved
     */
    public static boolean save(ProxySettings settings, Component parent) {
        Preferences preferences = preferences();
        // Preferences.put throws on null values, so the connection type, host, port and non-proxy
        // hosts must be non-null. The user and password go through putOrRemove instead.
        preferences.put(CONNECTION_TYPE_KEY, settings.getAutoConfigFile());
        preferences.put(PROXY_HOST_KEY, settings.getProxyHost());
        preferences.put(PROXY_PORT_KEY, settings.getProxyPort());
        preferences.put(NON_PROXY_HOSTS_KEY, settings.getNonProxyHosts());
        preferences.putBoolean(AUTO_DETECT_KEY, settings.isAutoDetect());
        preferences.putBoolean(SPEEDUP_BLAST_KEY, settings.isSpeedupBlast());
        putOrRemove(preferences, PROXY_USER_KEY, settings.getProxyUser());
        // The password is written only if saving it was already turned on; otherwise any stored
        // password is removed.
        putOrRemove(preferences, PROXY_PASSWORD_KEY, preferences.getBoolean(SAVE_PASSWORD_KEY, false) ? settings.getProxyPassword() : null);
        UpgradePreferences.getInstance().setCheckForNewVersions(settings.isCheckForUpdates());
        UpgradePreferences.getInstance().setCheckForBetaVersions(settings.isCheckForBetaVersions());
        try {
            // If flush fails, false is returned, but the values put above stay in the in-memory
            // node.
            preferences.flush();
            return true;
        } catch (BackingStoreException e) {
            Dialogs.showMessageDialog("The connection settings could not be saved: " + e.getMessage(), "Could Not Save Settings", parent, Dialogs.DialogIcon.ERROR);
            return false;
        }
    }

    /**
     * A null or empty value removes the key, so a later load returns the null default.
     */
    private static void putOrRemove(Preferences preferences, String key, String value) {
        if (value == null || value.isEmpty()) {
            preferences.remove(key);
        } else {
            preferences.put(key, value);
        }
    }

    /**
     * Applies the new settings if the way the program connects changed.
     */
    public static void notifyChanged(ProxySettings oldSettings, ProxySettings newSettings) {
        // Only fields that change how connections are made are compared. Auto detect, the BLAST
        // speedup and the update checks never cause settings to be reapplied. Objects.equals
        // treats two nulls as equal.
        boolean changed = !Objects.equals(oldSettings.getAutoConfigFile(), newSettings.getAutoConfigFile())
                || !Objects.equals(oldSettings.getProxyHost(), newSettings.getProxyHost())
                || !Objects.equals(oldSettings.getProxyPort(), newSettings.getProxyPort())
                || !Objects.equals(oldSettings.getNonProxyHosts(), newSettings.getNonProxyHosts())
                || !Objects.equals(oldSettings.getProxyUser(), newSettings.getProxyUser())
                || !Objects.equals(oldSettings.getProxyPassword(), newSettings.getProxyPassword());
        if (changed) {
            applyProxySettings(newSettings, null);
            // With an auto config file, the proxy itself is read from the .pac file.
            if (ProxySettings.USE_AUTO_CONFIG_FILE.equals(newSettings.getAutoConfigFile())) {
                applyAutoConfig(newSettings);
            }
        }
    }

    /**
     * Makes the program's connections go the way the settings say: directly, through the HTTP or SOCKS proxy server
     * (with the proxy user, if any), or as the operating system's settings say (which takes effect after a
     * restart). With an auto config file, see {@link #applyAutoConfig(ProxySettings)}.
     *
     * @param parent the parent for messages while a proxy server's type is being detected; may be null
     */
    public static void applyProxySettings(ProxySettings settings, JDialog parent) {
        // Credentials are installed only for a non-empty user. A null password is sent as an empty
        // one.
        if (settings.getProxyUser() != null && !settings.getProxyUser().isEmpty()) {
            String password = settings.getProxyPassword() == null ? "" : settings.getProxyPassword();
            ProxyUtilities.setProxyCredentials(new PasswordAuthentication(settings.getProxyUser(), password.toCharArray()));
            Authenticator.setDefault(ProxyUtilities.getAuthenticator());
        }
        String connectionType = settings.getAutoConfigFile();
        // A missing or unparsable port becomes 0.
        int port = parsePort(settings.getProxyPort());
        if (ProxySettings.USE_HTTP_PROXY.equals(connectionType)) {
            ProxyUtilities.applyProxySettings(Proxy.Type.HTTP, settings.getProxyHost(), port);
        } else if (ProxySettings.USE_SOCKS_PROXY.equals(connectionType)) {
            ProxyUtilities.applyProxySettings(Proxy.Type.SOCKS, settings.getProxyHost(), port);
        } else if (ProxySettings.USE_PROXY_AUTODETECT.equals(connectionType) || ProxySettings.USE_PROXY_SERVER.equals(connectionType)) {
            // Both of these types try to find which proxy type works with the host and port.
            // Messages go to parent, which may be null.
            ProxyUtilities.detectWorkingProxyType(settings.getProxyHost(), port, parent);
        } else if (ProxySettings.USE_DIRECT_CONNECTION.equals(connectionType)) {
            // A direct connection has no host and uses port 0.
            ProxyUtilities.applyProxySettings(Proxy.Type.DIRECT, null, 0);
        }
    }

    /**
     * Reads the proxy server from the settings' auto config (.pac) file and makes the program's connections use it.
     */
    public static void applyAutoConfig(ProxySettings settings) {
        // The .pac file's location is kept in the non-proxy hosts field.
        ProxyUtilities.ProxyEntry proxy = ProxyUtilities.readProxyFromPacFile(settings.getNonProxyHosts(), null);
        if (proxy == null) {
            Logs.warning("Could not read a proxy server from the auto config file " + settings.getNonProxyHosts());
            return;
        }
        // Any type other than exactly "SOCKS" is treated as HTTP.
        Proxy.Type type = "SOCKS".equals(proxy.getType()) ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
        ProxyUtilities.applyProxySettings(type, proxy.getHost(), parsePort(proxy.getPort()));
    }

    /**
     * Keeps the proxy user the user entered, and the password too if {@link #setSavePassword(boolean)} allows.
     */
    public static void setProxyCredentials(PasswordAuthentication credentials) {
        Preferences preferences = preferences();
        putOrRemove(preferences, PROXY_USER_KEY, credentials == null ? null : credentials.getUserName());
        // The password is kept in memory for this run even when it isn't saved, so turning saving
        // on later can still store it.
        lastPassword = credentials == null ? null : new String(credentials.getPassword());
        savePassword(preferences.getBoolean(SAVE_PASSWORD_KEY, false));
    }

    /**
     * @param savePassword true to keep the proxy password the user entered between runs of the program
     */
    public static void setSavePassword(boolean savePassword) {
        // Turning saving off removes a stored password at once; turning it on stores the last
        // entered one.
        preferences().putBoolean(SAVE_PASSWORD_KEY, savePassword);
        savePassword(savePassword);
    }

    private static void savePassword(boolean savePassword) {
        putOrRemove(preferences(), PROXY_PASSWORD_KEY, savePassword ? lastPassword : null);
    }

    private static int parsePort(String port) {
        try {
            // The port is trimmed first, so " 8080 " gives 8080; null, "" or "abc" give 0.
            return port == null ? 0 : Integer.parseInt(port.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
