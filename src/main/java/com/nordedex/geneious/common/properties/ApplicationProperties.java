package com.nordedex.geneious.common.properties;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.utilities.OverrideProperties;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The program's own settings for the web addresses it names (terms of service, privacy policy, store, support,
 * update, licensing and feedback servers...) and for messages it shows to everybody (broadcasts), keyed by name,
 * e.g. "STORE".
 * <p>
 * The values come from {@value #RESOURCE}, a resource beside this class, read once. Any of them can be overridden
 * by the administrator's settings ({@link OverrideProperties}: a setting of the same name in the installation's
 * settings file, or a system property), so that a site, or a test, can point the program at its own servers.
 * Nothing here is fetched from the network.
 */
public final class ApplicationProperties {

    private static final String RESOURCE = "application.properties";

    private final Properties defaults;

    private ApplicationProperties(Properties defaults) {
        this.defaults = defaults;
    }

    /** Loaded when first asked for. */
    private static final class Holder {
        private static final ApplicationProperties INSTANCE = new ApplicationProperties(load());

        private static Properties load() {
            Properties properties = new Properties();
            try (InputStream in = ApplicationProperties.class.getResourceAsStream(RESOURCE)) {
                if (in == null) {
                    Logs.warning("The application settings " + RESOURCE + " are missing");
                } else {
                    properties.load(in);
                }
            } catch (IOException e) {
                Logs.warning("Could not read the application settings " + RESOURCE + ": " + e.getMessage());
            }
            return properties;
        }
    }

    public static ApplicationProperties getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * @param key the setting's name, e.g. "PRIVACY"
     * @return the administrator's value if there is one, else the program's; null if neither sets it
     */
    public String getProperty(String key) {
        String override = OverrideProperties.get(key);
        if (override != null) {
            return override;
        }
        String value = defaults.getProperty(key);
        return value == null ? null : value.trim();
    }

    /**
     * @return every setting the program has, each with the administrator's value where there is one
     */
    public Map<String, String> getProperties() {
        Map<String, String> properties = new TreeMap<>();
        for (String key : defaults.stringPropertyNames()) {
            properties.put(key, getProperty(key));
        }
        return Collections.unmodifiableMap(properties);
    }

    /**
     * Called at shutdown. The settings are read from the program itself and never fetched, so there is no thread
     * updating them and nothing to stop.
     */
    public void stopUpdateThread() {
        Logs.fine("The application settings are not updated from the network; nothing to stop");
    }
}
