package com.nordedex.geneious.common;

import com.nordedex.geneious.common.properties.ApplicationProperties;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.DataLocation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

/**
 * The product's name, version and build: what the user is told the program is, which release it belongs to and
 * what kind of build is running.
 * <p>
 * The facts come from {@value #RESOURCE}, a resource beside this class that is read once. Whether this is a
 * development run is seen from where the classes are loaded: a run from the source tree loads them from a folder
 * of compiled classes (e.g. target/classes), an installed distribution from a jar.
 */
public final class ProductName {

    private static final String RESOURCE = "product.properties";
    /** Format of the build date in {@value #RESOURCE} (Maven's build timestamp, in UTC). */
    private static final String BUILD_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /** The product's web pages (store, manual, support...), from the program's settings. */
    public static final WebLinks links = new WebLinks();
    /** Same as {@link #links}. */
    public static final WebLinks Links = links;
    /** Same as {@link #links}. */
    public static final WebLinks webLinks = links;
    /** Same as {@link #links}. */
    public static final WebLinks urls = links;
    /** Same as {@link #links}. */
    public static final WebLinks html = links;
    /** Same as {@link #links}. */
    public static final WebLinks current = links;
    /** Same as {@link #links}. */
    public static final WebLinks CURRENT = links;

    private ProductName() {
    }

    /** Loaded when first asked for. */
    private static final class Facts {
        private static final Properties PROPERTIES = load();
        private static final boolean RUNNING_FROM_DISTRIBUTION = !isLoadedFromClassesFolder();

        private static Properties load() {
            Properties properties = new Properties();
            try (InputStream in = ProductName.class.getResourceAsStream(RESOURCE)) {
                if (in == null) {
                    Logs.warning("The product information " + RESOURCE + " is missing");
                } else {
                    properties.load(in);
                }
            } catch (IOException e) {
                Logs.warning("Could not read the product information " + RESOURCE + ": " + e.getMessage());
            }
            return properties;
        }

        private static boolean isLoadedFromClassesFolder() {
            CodeSource codeSource = ProductName.class.getProtectionDomain().getCodeSource();
            if (codeSource == null || codeSource.getLocation() == null) {
                return false;
            }
            try {
                return new File(codeSource.getLocation().toURI()).isDirectory();
            } catch (URISyntaxException | IllegalArgumentException e) {
                return false;
            }
        }
    }

    /**
     * @return the value in {@value #RESOURCE}, or an empty string if it isn't there or the build didn't fill it in
     */
    private static String fact(String key) {
        String value = Facts.PROPERTIES.getProperty(key, "").trim();
        return value.startsWith("${") ? "" : value;
    }

    // ---------------------------------------------------------------- names

    /**
     * @return the product's name as the user sees it, e.g. in "Welcome to ..."
     */
    public static String getName() {
        return fact("name");
    }

    /** Same as {@link #getName()}. */
    public static String getProductName() {
        return getName();
    }

    /** Same as {@link #getName()}. */
    public static String getDisplayName() {
        return getName();
    }

    /** Same as {@link #getName()}. */
    public static String getShortName() {
        return getName();
    }

    /**
     * @return the product a licence is bought for, e.g. in "No License for ..."
     */
    public static String getLicensedProductName() {
        return getName();
    }

    /** Same as {@link #getLicensedProductName()}. */
    public static String getEditionName() {
        return getLicensedProductName();
    }

    /**
     * @return the name of the major release this build belongs to, e.g. "Geneious Prime 2025"
     */
    public static String getMajorReleaseName() {
        return getName() + " " + getMajorVersion();
    }

    /** Same as {@link #getMajorReleaseName()}. */
    public static String getFullName() {
        return getMajorReleaseName();
    }

    /**
     * @return the name and the full version, e.g. "Geneious Prime 2025.1.0"
     */
    public static String getNameAndVersion() {
        return getName() + " " + getVersion();
    }

    /**
     * @param includeName true to put the product's name before the version
     * @return this build's version for display
     */
    public static String getVersionName(boolean includeName) {
        return formatVersionName(getVersion(), includeName);
    }

    /**
     * @param version     a version of the product, e.g. "7.1"
     * @param includeName true to put the product's name before it
     * @return the version for display, e.g. "Geneious Prime 7.1"
     */
    public static String formatVersionName(String version, boolean includeName) {
        return includeName ? getName() + " " + version : version;
    }

    /**
     * @return the folder name (without the leading dot) that a hidden data folder gets by default, as on Linux
     */
    public static String getDataFolderName() {
        String hiddenName = DataLocation.getDataFolderName(true);
        return hiddenName.startsWith(".") ? hiddenName.substring(1) : hiddenName;
    }

    /**
     * @return the message shown in place of a feature that needs a licence when there is none
     */
    public static String getUnlicensedMessage() {
        return "This feature is " + License.restrictedName(false) + " because you don't have an active license.";
    }

    // ---------------------------------------------------------------- version

    /**
     * @return this build's version as major.minor.patch, e.g. "2025.1.0"; empty if the product information is missing
     */
    public static String getVersion() {
        return fact("version");
    }

    /**
     * Same as {@link #getVersion()}: the version options saved by this program are recorded with.
     */
    public static String current() {
        return getVersion();
    }

    /**
     * @return the release this build belongs to, as major.minor, e.g. "2025.1"
     */
    public static String getReleaseVersion() {
        String[] numbers = getVersion().split("\\.");
        return numbers.length < 2 ? getVersion() : numbers[0] + "." + numbers[1];
    }

    /**
     * @return the first number of the version, e.g. 2025 for "2025.1.0": the release a licence must cover
     * (its "ultra version"); -1 if the version is missing
     */
    public static int getMajorVersion() {
        try {
            return Integer.parseInt(getVersion().split("\\.")[0]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Same as {@link #getMajorVersion()}. */
    public static int getMajorVersionNumber() {
        return getMajorVersion();
    }

    /** Same as {@link #getMajorVersion()}: a licence without an expiry date must be for at least this version. */
    public static int getCurrentUltraVersion() {
        return getMajorVersion();
    }

    /** Same as {@link #getMajorVersion()}. */
    public static int getCurrentVersion() {
        return getMajorVersion();
    }

    /**
     * @return a suffix for preference keys whose setting (e.g. "don't show again") lasts for one major release
     */
    public static String getPreferenceKeySuffix() {
        return "_" + getMajorVersion();
    }

    // ---------------------------------------------------------------- build

    public static String getBuildNumber() {
        return fact("build.number");
    }

    /**
     * @return when this build was made, as written in the product information; empty if unknown
     */
    public static String getBuildDate() {
        return fact("build.date");
    }

    /**
     * @return when this build was made
     * @throws ParseException if the build date is unknown or not in the expected form
     */
    public static Date parseBuildDate() throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(BUILD_DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(getBuildDate());
    }

    /**
     * @return the year this build was made, or this year if that is unknown (a run from the source tree that the
     * Maven build didn't prepare)
     */
    public static int getBuildYear() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        try {
            calendar.setTime(parseBuildDate());
        } catch (ParseException e) {
            calendar.setTime(new Date());
        }
        return calendar.get(Calendar.YEAR);
    }

    /**
     * @return the build number and date for messages, e.g. "build 1 (2025-05-02T10:00:00Z)"
     */
    public static String getBuildInfo() {
        return "build " + getBuildNumber() + " (" + getBuildDate() + ")";
    }

    // ---------------------------------------------------------------- kind of build

    /**
     * @return true for a beta build, made for pre-release testing
     */
    public static boolean isBeta() {
        return Boolean.parseBoolean(fact("beta"));
    }

    /**
     * @return true for a release: an installed distribution that the product information marks as a release
     */
    public static boolean isReleaseBuild() {
        return isRunningFromDistribution() && Boolean.parseBoolean(fact("release"));
    }

    /** Same as {@link #isReleaseBuild()}. */
    public static boolean isRelease() {
        return isReleaseBuild();
    }

    /**
     * @return true for a build that is not a release: a development run or an internal distribution
     */
    public static boolean isInternalBuild() {
        return !isReleaseBuild();
    }

    /**
     * @return true for a release, which doesn't offer tools meant for developers
     */
    public static boolean isRestrictedBuild() {
        return isReleaseBuild();
    }

    /**
     * @return true if failures to store view settings are ignored, as in a release; a developer sees them
     */
    public static boolean ignoresBackingStoreErrors() {
        return isReleaseBuild();
    }

    /**
     * @return true if this runs from an installed distribution (its classes come from a jar), false for a run
     * from the source tree
     */
    public static boolean isRunningFromDistribution() {
        return Facts.RUNNING_FROM_DISTRIBUTION;
    }

    /** Same as {@link #isRunningFromDistribution()}. */
    public static boolean isInstalledBuild() {
        return isRunningFromDistribution();
    }

    /**
     * @return true for a run from the source tree (its classes come from a folder of compiled classes)
     */
    public static boolean isDevelopmentBuild() {
        return !isRunningFromDistribution();
    }

    /**
     * @return true if tools only developers need are offered (all viewers, licence toggles...): in a development run
     */
    public static boolean isDevOnlyToolsEnabled() {
        return isDevelopmentBuild();
    }

    /**
     * @return true if wrapper plugins can't be developed beside the source tree: in an installed distribution
     */
    public static boolean disallowsPluginDevelopment() {
        return isRunningFromDistribution();
    }

    /**
     * @return true if documents stored by a very old version can be upgraded: an installed distribution can; a
     * development run reports it instead, since developers never meet such data
     */
    public static boolean isDocumentUpgradeSupported() {
        return isRunningFromDistribution();
    }

    /**
     * @return true if a beta may offer to copy the data of the previous version: an installed distribution can
     */
    public static boolean shouldOfferDataCopy() {
        return isRunningFromDistribution();
    }

    /**
     * @return true if the product information lets this build show the team's faces on its splash screen
     */
    public static boolean areFacesEnabled() {
        return Boolean.parseBoolean(fact("splash.faces"));
    }

    public static boolean isMacOS() {
        return SystemUtilities.isMac();
    }

    // ---------------------------------------------------------------- memory

    /**
     * @return how much of the Java heap is in use now and how large it may grow
     */
    public static MemoryUsage getMemoryUsage() {
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
    }

    // ---------------------------------------------------------------- web pages

    /**
     * The product's web pages. Their addresses are the program's settings ({@link ApplicationProperties}), so a
     * site can point them elsewhere; nothing is fetched to find them.
     */
    public static final class WebLinks {

        private WebLinks() {
        }

        /**
         * @return the address the setting holds, or null (with a warning) if it is missing or not a web address
         */
        private static URL url(String key) {
            String address = ApplicationProperties.getInstance().getProperty(key);
            if (address == null || address.isEmpty()) {
                Logs.warning("The web address setting " + key + " is missing");
                return null;
            }
            try {
                return new URL(address);
            } catch (MalformedURLException e) {
                Logs.warning("The setting " + key + " is not a web address: " + address);
                return null;
            }
        }

        /**
         * @return the page where a licence is bought or renewed, with prices; null if the setting is missing
         */
        public URL getPricingPageUrl() {
            return url("STORE");
        }

        /** Same as {@link #getPricingPageUrl()}. */
        public URL getPricingUrl() {
            return getPricingPageUrl();
        }

        /** Same as {@link #getPricingPageUrl()}. */
        public URL getPurchaseUrl() {
            return getPricingPageUrl();
        }

        /** Same as {@link #getPricingPageUrl()}: an upgrade is bought there too. */
        public URL getUpgradeUrl() {
            return getPricingPageUrl();
        }

        /** Same as {@link #getPricingPageUrl()}. */
        public URL getBuyOnlineUrl() {
            return getPricingPageUrl();
        }

        public URL getQuickstartVideoUrl() {
            return url("QUICKSTART_VIDEO");
        }

        public URL getTutorialsUrl() {
            return url("TUTORIALS");
        }

        public URL getPluginDevelopmentUrl() {
            return url("PLUGIN_DEVELOPMENT");
        }

        public URL getReleaseNotesUrl() {
            return url("RELEASE_NOTES");
        }

        public URL getUserManualUrl() {
            return url("USER_MANUAL");
        }

        /** Same as {@link #getUserManualUrl()}. */
        public URL getManualUrl() {
            return getUserManualUrl();
        }

        public URL getAcademyUrl() {
            return url("ACADEMY");
        }

        public URL getSupportUrl() {
            return url("SUPPORT");
        }

        public URL getKnowledgeBaseUrl() {
            return url("KNOWLEDGE_BASE");
        }

        /**
         * @return the site where users manage their account and licences
         */
        public URL getAccountSiteUrl() {
            return url("ACCOUNT_SITE");
        }

        /**
         * @param url  the page; null gives the text alone
         * @param text the link's text (html)
         * @return an html link to the page, to put inside an html message
         */
        public String createLink(String url, String text) {
            if (url == null) {
                return text;
            }
            return "<a href=\"" + url.replace("\"", "%22") + "\">" + text + "</a>";
        }

        /** Same as {@link #createLink(String, String)}. */
        public String createLink(URL url, String text) {
            return createLink(url == null ? null : url.toString(), text);
        }

        /** Same as {@link #createLink(String, String)}. */
        public String createHtmlLink(String url, String text) {
            return createLink(url, text);
        }

        /** Same as {@link #createLink(String, String)}. */
        public String createHtmlLink(URL url, String text) {
            return createLink(url, text);
        }
    }
}
