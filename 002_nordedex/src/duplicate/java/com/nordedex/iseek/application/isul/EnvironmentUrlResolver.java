/*
 * Chooses the base URL for a named web link. A JVM system property keyed by the link name wins
 * when it fits the expected environment. Otherwise the user's environment override rewrites the
 * URL between production and staging hosts. getServerUrl gathers the inputs and resolveUrl applies
 * them. The cached override, set through setCachedEnvironmentOverride, is used only on the command
 * line and only when the preference is empty.
 */
package com.nordedex.iseek.application.isul;

import com.nordedex.geneious.common.web.WebLinks;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.utilities.Utils;

public class EnvironmentUrlResolver {
    private static String cachedEnvironmentOverride = null;

    public static String getServerUrl(String weblink) {
        // Staging is the expected environment only for a distribution build whose release tag is
        // blank.
        boolean defaultEnvironmentStaging = PrivateApiUtilities.isRunningFromADistribution() && Utils.getReleaseTag().isBlank();
        String userEnvironment = UserEditablePreferences.getStringSettingIfNotPresent("UserLicensing.overrideEnvironment", "");

        if (userEnvironment.isEmpty() && cachedEnvironmentOverride != null && Geneious.isCommandLine()) {
            userEnvironment = cachedEnvironmentOverride;
        }

        return resolveUrl(weblink, defaultEnvironmentStaging, userEnvironment);
    }

    private static String resolveUrl(String weblink, boolean defaultEnvironmentStaging, String userEnvironment) {
        String baseUrl = null;
        try {
            // If reading the property throws, baseUrl stays null, so the link falls back to
            // WebLinks.
            baseUrl = System.getProperties().getProperty(weblink);
        } catch (Exception e) {}

        // If property exists and matches the environment, return it
        if (baseUrl != null && matchesEnvironment(baseUrl, defaultEnvironmentStaging)) {
            return baseUrl;
        }

        // With no override, a system property is still returned even when it did not match the
        // environment; only a missing property falls back to WebLinks.
        if (!userEnvironment.isEmpty()) {
            if (baseUrl == null) {
                baseUrl = WebLinks.getInstance().getUrl(weblink);
            }
            // The override is recorded through PrivateApiUtilities before the URL is rewritten.
            PrivateApiUtilities.setIsulOverrideEnvironment(userEnvironment);
            return applyEnvironmentOverride(baseUrl, userEnvironment);
        }

        return baseUrl != null ? baseUrl : WebLinks.getInstance().getUrl(weblink);
    }

    // Help URLs match every environment
    private static boolean matchesEnvironment(String baseUrl, boolean isStaging) {
        if(baseUrl.contains("help")) return true;

        return (isStaging && baseUrl.contains("staging")) || (!isStaging && !baseUrl.contains("staging"));
    }

    private static String applyEnvironmentOverride(String baseUrl, String userEnvironment) {
        if(baseUrl.contains("help")) return baseUrl;

        // For staging or dev, every ".vendor" becomes "-staging.vendor" unless the URL already
        // contains "staging". For prod or production the reverse swap applies only to URLs
        // containing "staging". Any other override value leaves the URL unchanged.
        if (userEnvironment.equalsIgnoreCase("staging") || userEnvironment.equalsIgnoreCase("dev")) {
            if (!baseUrl.contains("staging")) {
                return baseUrl.replace(".vendor", "-staging.vendor");
            }
        } else if (userEnvironment.equalsIgnoreCase("prod") || userEnvironment.equalsIgnoreCase("production")) {
            if (baseUrl.contains("staging")) {
                return baseUrl.replace("-staging.vendor", ".vendor");
            }
        }
        return baseUrl;
    }

    public static void setCachedEnvironmentOverride(String override) {
        EnvironmentUrlResolver.cachedEnvironmentOverride = override;
    }

}
