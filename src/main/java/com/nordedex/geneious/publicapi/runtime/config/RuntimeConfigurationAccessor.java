package com.nordedex.geneious.publicapi.runtime.config;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.io.File;

/**
 * Where the runtime configuration of the program is kept: the environment variables that the launcher sets for
 * the program, in Java properties files in the user's configuration directory (on Windows %APPDATA%\Geneious, on
 * macOS ~/Library/Preferences/Geneious, elsewhere ~/.Geneious).
 */
public final class RuntimeConfigurationAccessor {

    private static final String ENV_VARS_TO_SET_FILE_NAME = "envVarsToSet.properties";
    private static final String ENV_VARS_TO_APPEND_FILE_NAME = "envVarsToAppend.properties";

    private RuntimeConfigurationAccessor() {
    }

    /**
     * @return the directory the runtime configuration is kept in, or null if there is none
     */
    public static File getPersistency() {
        String base = SystemUtilities.isWindows() ? System.getenv("APPDATA") : System.getProperty("user.home");
        if (base == null) {
            return null;
        }
        File directory;
        if (SystemUtilities.isWindows()) {
            directory = new File(base, "Geneious");
        } else if (SystemUtilities.isMac()) {
            directory = new File(base, "Library/Preferences/Geneious");
        } else {
            directory = new File(base, ".Geneious");
        }
        return directory.isDirectory() ? directory : null;
    }

    /**
     * @return the properties file of environment variables to set (replacing any value they have);
     * call only when {@link #getPersistency()} is not null
     */
    public static File getEnvVarsToSetFile() {
        return new File(getPersistency(), ENV_VARS_TO_SET_FILE_NAME);
    }

    /**
     * @return the properties file of values to append (with the path separator) to environment variables;
     * call only when {@link #getPersistency()} is not null
     */
    public static File getEnvVarsToAppendFile() {
        return new File(getPersistency(), ENV_VARS_TO_APPEND_FILE_NAME);
    }
}
