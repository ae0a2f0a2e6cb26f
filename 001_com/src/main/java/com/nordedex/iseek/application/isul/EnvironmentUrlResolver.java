/*
 * Chooses the URL for a licensing resource key from a JVM system property, an environment override
 * or the application properties. The override environment comes from the user preference, or, only
 * in command-line mode, from the value given to setCommandLineEnvironment. Acceptable property
 * values are returned unchanged. Otherwise the environment rewrites the URL host between staging
 * and production.
 */
package com.nordedex.iseek.application.isul;

import com.nordedex.geneious.common.properties.ApplicationProperties;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.utilities.Utils;

public class EnvironmentUrlResolver {
    public static String resolveUrl(String resourceKey) {
        // True only when running from a distribution with a blank licensing override.
        boolean filterNonProductionUrls = PrivateApiUtilities.isRunningFromADistribution() && Utils.getLicensingOverride().isBlank();

        String overrideEnvironment = UserEditablePreferences.getStringSettingIfNotPresent("UserLicensing.overrideEnvironment", "");
        // The preference wins, and the command-line value fills in only when the preference is
        // empty.
        if(overrideEnvironment.isEmpty() && commandLineEnvironment != null && Geneious.isCommandLine() ) {
            overrideEnvironment = commandLineEnvironment;
        }

        return resolveWithOverride(resourceKey, filterNonProductionUrls, overrideEnvironment);
    }

    private static String resolveWithOverride(String resourceKey, boolean filterNonProductionUrls, String overrideEnvironment) {
        String propertyOverride = null;
        // Any exception while reading system properties leaves propertyOverride null.
        try {
            propertyOverride = System.getProperties().getProperty(resourceKey);
        } catch (Exception e) {
            // fall back to the configured value
        }
        // An accepted property value is returned unchanged and the environment override is not
        // applied.
        if (propertyOverride != null && isAcceptableUrl(propertyOverride, filterNonProductionUrls)) {
            return propertyOverride;
        }

        // A rejected property value is still used as the base here, otherwise the configured
        // value; the environment is also recorded through setIsulOverrideEnvironment.
        if(!overrideEnvironment.isEmpty()) {
            String baseUrl = propertyOverride;
            if (baseUrl == null) {
                baseUrl = ApplicationProperties.getInstance().getProperty(resourceKey);
            }
            PrivateApiUtilities.setIsulOverrideEnvironment(overrideEnvironment);
            return applyEnvironment(baseUrl, overrideEnvironment);
        }

        // Without an environment override, even a rejected property value is returned, so the
        // filter only decides whether the environment may rewrite it.
        if(propertyOverride != null) {
            return propertyOverride;
        }

        return ApplicationProperties.getInstance().getProperty(resourceKey);
    }

    private static boolean isAcceptableUrl(String url, boolean filterNonProductionUrls) {
        // Otherwise the filter flag must match the staging marker: with the flag false, a staging
        // URL is rejected.
        if (url.contains("help")) {
            return true;
        }
        return (filterNonProductionUrls && url.contains("staging"))
                || (!filterNonProductionUrls && !url.contains("staging"));
    }

    private static String applyEnvironment(String url, String environment) {
        if (url.contains("help")) { //never change help
            return url;
        }
        // Both staging and dev insert "-staging" before the domain, and replace rewrites every
        // occurrence; URLs already on staging are left alone.
        if(environment.equalsIgnoreCase("staging") || environment.equalsIgnoreCase("dev")) {
            if(!url.contains("staging")) {
                return url.replace(".geneious", "-staging.geneious");
            }
        } else if(environment.equalsIgnoreCase("prod") || environment.equalsIgnoreCase("production")) {
            if(url.contains("staging")) {
                return url.replace("-staging.geneious", ".geneious");
            }
        }
        return url;
    }

    /**
     * Static value, read on each resolveUrl call.
     */
    private static String commandLineEnvironment = null;

    public static void setCommandLineEnvironment(String commandLineEnvironment) {
        EnvironmentUrlResolver.commandLineEnvironment = commandLineEnvironment;
    }
}
