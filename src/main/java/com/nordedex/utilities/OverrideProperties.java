package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.utilities.Logs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Settings an administrator gives the installation in {@value #FILE_NAME} in the installation folder
 * ({@link DataLocation#getInstallDirectory()}): features to switch off, a licence key, licensing overrides,
 * plugins to disable... A system property of the same name overrides the file.
 */
public final class OverrideProperties {

    /** The administrator's settings file in the installation folder. */
    public static final String FILE_NAME = "geneious.properties";
    /** Features ("enable-...") are on unless the administrator switches them off. */
    private static final String FEATURE_PREFIX = "enable-";
    private static final String DISABLED_PLUGINS_KEY = "disabled-plugins";

    private static Properties properties;

    private OverrideProperties() {
    }

    private static synchronized Properties properties() {
        if (properties == null) {
            Properties loaded = new Properties();
            File file = new File(DataLocation.getInstallDirectory(), FILE_NAME);
            if (file.isFile()) {
                try (InputStream in = Files.newInputStream(file.toPath())) {
                    loaded.load(in);
                } catch (IOException e) {
                    Logs.warning("Could not read the administrator settings in " + file + ": " + e.getMessage());
                }
            }
            properties = loaded;
        }
        return properties;
    }

    /**
     * @return the setting, or null if it isn't set
     */
    public static String get(String key) {
        String value = System.getProperty(key);
        if (value == null) {
            value = properties().getProperty(key);
        }
        return value == null ? null : value.trim();
    }

    /**
     * @return the setting, or defaultValue if it isn't set
     */
    public static String getString(String key, String defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * @return the setting as a boolean; when not set, true for features ("enable-...") and false otherwise
     */
    public static boolean getBoolean(String key) {
        String value = get(key);
        if (value == null || value.isEmpty()) {
            return key.startsWith(FEATURE_PREFIX);
        }
        return Boolean.parseBoolean(value);
    }

    /**
     * @return the class names of the plugins the administrator disabled (a comma-separated setting)
     */
    public static String[] getDisabledPlugins() {
        String value = get(DISABLED_PLUGINS_KEY);
        List<String> names = new ArrayList<>();
        if (value != null) {
            for (String name : value.split(",")) {
                if (!name.trim().isEmpty()) {
                    names.add(name.trim());
                }
            }
        }
        return names.toArray(new String[0]);
    }
}
