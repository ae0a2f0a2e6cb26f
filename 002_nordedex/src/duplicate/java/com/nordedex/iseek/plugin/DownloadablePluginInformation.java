/*
 * Parses one plugin entry of a repository XML listing, read through JDOM, into immutable fields
 * and a list of per-version records, dropping any entry that offers no file for the current
 * platform. The static create method runs the private constructor and turns its
 * UnsupportedPlatfromException into a null result. Each nested PluginVersion keeps a back
 * reference to its owning plugin and uses it for the short or full HTML description and in
 * toString, and so in equality. The query methods filter the version list by beta, up-only and
 * API-compatibility flags, and one shared date format is locked around every parse.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.utilities.VersionComparator;
import com.nordedex.utilities.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Represents a plugin available from a plugin repository.
 */
public class DownloadablePluginInformation {
    private final String name;
    private final String className;
    private final String description;
    private final String authors;
    private final List<String> categories;
    private final URL screenshotUrl;
    private final boolean isNoteWorthy;
    private final boolean isPayFor;
    private final boolean isProOnly;
    private final boolean isCustom;
    /**
     * Holds the 'version' entries first, then the 'upOnlyVersion' entries, each in document order,
     * and is never empty once construction succeeds.
     */
    private final List<PluginVersion> versions;
    private final Date releaseDate;
    private final URL downloadUrl;


    /**
     * Shared by every instance and by PluginVersion; SimpleDateFormat is not thread-safe, so each
     * parse of a year-month-day string happens inside synchronized (dateFormat).
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * @param pluginElement The XML element representing the <code>plugin</code>
     * @param isCustom Whether or not this is a custom site plugin
     * @throws UnsupportedPlatfromException if this plugin is not available on the current platform
     */
    private DownloadablePluginInformation(Element pluginElement, boolean isCustom) throws UnsupportedPlatfromException {
        //noinspection unchecked
        List<Element> versions = (List<Element>) pluginElement.getChildren("version");
        // Versions are parsed before any other field, so an entry with no platform match fails
        // before its other required children are read; the PluginVersion constructor receives this
        // while the fields are still unset, and it only stores the reference without reading from
        // it.
        this.versions = new ArrayList<PluginVersion>();
        for (Element version : versions) {
            // A version with no matching file throws and is skipped, so only installable versions
            // enter the list.
            try {
                this.versions.add(new PluginVersion(version, this));
            } catch (UnsupportedPlatfromException e) {
                //no file available for this version on this platform.  continue
            }
        }
       //noinspection unchecked
        for(Element version : (List<Element>) pluginElement.getChildren("upOnlyVersion")) {
            try {
                // Same as above, but the version is marked up-only, which getLatestVersion can
                // exclude.
                this.versions.add(new PluginVersion(version, this, true));
            } catch (UnsupportedPlatfromException e) {
                //no file available for this version on this platform.  continue
            }
        }
        // With no installable version at all the whole plugin is rejected; create turns this into
        // null.
        if (this.versions.isEmpty()) {
            throw new UnsupportedPlatfromException();
        }
        // The name, className, description and authors children, like the isNoteWorthy, isProOnly
        // and releaseDate attributes below, must be present: a missing one makes getChild or
        // getAttribute return null, and the chained call then throws NullPointerException.
        this.name = pluginElement.getChild("name").getText();
        this.className = pluginElement.getChild("className").getText();
        this.description = pluginElement.getChild("description").getText();
        this.authors = pluginElement.getChild("authors").getText();
        this.categories = new ArrayList<String>();
        //noinspection unchecked
        for (Element category : (List<Element>) pluginElement.getChildren("category")) {
            categories.add(category.getText());
        }
        // These two children are optional and yield null when absent, but malformed URL text
        // aborts parsing with a RuntimeException.
        this.screenshotUrl = parseUrl("screenshotUrl", pluginElement);
        this.downloadUrl = parseUrl("downloadUrl", pluginElement);
        this.isNoteWorthy = Boolean.parseBoolean(pluginElement.getAttribute("isNoteWorthy").getValue());
        this.isProOnly = Boolean.parseBoolean(pluginElement.getAttribute("isProOnly").getValue());
        this.isCustom = isCustom;
        // isPayFor is the only optional attribute read here and defaults to false.
        Attribute attribute = pluginElement.getAttribute("isPayFor");

        if(attribute != null) {
            this.isPayFor = Boolean.parseBoolean(attribute.getValue());
        } else {
            this.isPayFor = false;
        }


        try {
            synchronized (dateFormat) {
                // A release date that does not fit the year-month-day pattern is wrapped in a
                // RuntimeException rather than causing the plugin to be skipped.
                this.releaseDate = dateFormat.parse(pluginElement.getAttribute("releaseDate").getValue());
            }
        } catch (ParseException e) {
            //Date Should be in known format.
            throw new RuntimeException(e);
        }
    }

    private static URL parseUrl(String elementName, Element parent) {
        Element urlElement = parent.getChild(elementName);
        if (urlElement != null) {
            try {
                return new URL(urlElement.getText());
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /**
     * Callers get null rather than an exception for entries unavailable on this platform and must
     * check for it; other parse errors still propagate as runtime exceptions.
     */
    public static DownloadablePluginInformation create(Element pluginElement, boolean isCustom) {
        try {
            return new DownloadablePluginInformation(pluginElement, isCustom);
        } catch (UnsupportedPlatfromException e) {
            return null;
        }
    }

    /**
     * One downloadable release of the plugin, resolved at construction to a single file URL for
     * the current platform.
     */
    public static class PluginVersion {
        private final String versionString;
        private final String changes;
        private final Date releaseDate;
        private final boolean isBeta;
        private final URL url;
        private final String minimumApiVersion;
        /**
         * The minimum API version is kept as text while the maximum is parsed as an int, so a
         * non-numeric maximumApiVersion attribute throws NumberFormatException.
         */
        private final int maximumApiVersion;
        private final DownloadablePluginInformation plugin;
        private final boolean isUpOnly;

        private PluginVersion(Element pluginVersionElement, DownloadablePluginInformation plugin) throws UnsupportedPlatfromException {
            this(pluginVersionElement, plugin, false);
        }

        private PluginVersion(Element pluginVersionElement, DownloadablePluginInformation plugin, boolean isUpOnly) throws UnsupportedPlatfromException {
            this.isUpOnly = isUpOnly;
            this.plugin = plugin;
            this.versionString = pluginVersionElement.getAttribute("pluginVersion").getValue();
            try {
                synchronized (dateFormat) {
                    this.releaseDate = dateFormat.parse(pluginVersionElement.getAttribute("releaseDate").getValue());
                }
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
            this.minimumApiVersion = pluginVersionElement.getAttribute("minimumApiVersion").getValue();
            this.maximumApiVersion = Integer.parseInt(pluginVersionElement.getAttribute("maximumApiVersion").getValue());
            this.isBeta = Boolean.parseBoolean(pluginVersionElement.getAttribute("isBeta").getValue());
            this.changes = pluginVersionElement.getChild("changes").getText();
            //noinspection unchecked
            List<Element> fileElements = (List<Element>) pluginVersionElement.getChildren("file");
            URL url = null;
            // Takes the url of the first file element, in document order, that has a matching
            // platform child; any later matching files are ignored.
            fileElementLoop: for (Element fileElement : fileElements) {
                //noinspection unchecked
                List<Element> platformElements = (List<Element>) fileElement.getChildren("platform");
                boolean platformFound = false;
                for (Element platformElement : platformElements) {
                    //We match the current platform or the artificial platform "All", ignoring case.
                    String text = platformElement.getText();
                    // The XML platform text must equal Utils.getPlatform().toString() apart from
                    // case.
                    if (!text.equalsIgnoreCase("All") && !text.equalsIgnoreCase(Utils.getPlatform().toString())) {
                        continue;
                    }
                    platformFound = true;
                    break;
                }
                if (!platformFound) {
                    continue;
                }

                try {
                    String downloadUrl = fileElement.getChild("url").getText();
                    // Only the exact plain-http prefix of the assets host is rewritten; every
                    // other URL is kept as given.
                    downloadUrl = downloadUrl.replace("http://assets.geneious.com", "https://assets.geneious.com");//always download from the assets server over https
                    url = new URL(downloadUrl);
                } catch (MalformedURLException e) {
                    throw new RuntimeException(e);
                }
                break fileElementLoop;
            }
            // No file matched this platform, so the constructor throws and the enclosing plugin
            // constructor skips this version.
            if (url == null) {
                throw new UnsupportedPlatfromException();
            }
            this.url = url;
        }

        public boolean isUpOnly() {
            return isUpOnly;
        }

        public String getVersionString() {
            return versionString;
        }

        public String getChanges() {
            return changes;
        }

        public Date getReleaseDate() {
            return releaseDate;
        }

        public boolean isBeta() {
            return isBeta;
        }

        public URL getUrl() {
            return url;
        }

        public String getMinimumApiVersion() {
            return minimumApiVersion;
        }

        public int getMaximumApiVersion() {
            return maximumApiVersion;
        }

        public DownloadablePluginInformation getPlugin() {
            return plugin;
        }

        public String getShortHtml() {
            return buildHtml(false);
        }

        public String getFullHtml() {
            return buildHtml(true);
        }

        /**
         * Builds a two-row HTML table. The short form shows authors, description, any categories,
         * a licence notice for pro-only plugins when unlicensed, and the screenshot in a
         * right-hand cell. The full form shows only the change notes. Both forms end with the
         * version and release date.
         */
        private String buildHtml(boolean long1) {
            String image = "";
            if (plugin.getScreenshotUrl() != null) {
                // The screenshot is forced to 200 by 140 pixels and appears only in the short
                // form.
                image = "<img src=\"" + plugin.getScreenshotUrl() + "\" width=\"200\" height=\"140\">";
            }

            String attributes = "";
            if (getPlugin().isPayFor()) {
                attributes += " (requires plugin license)";
            }
            if (isBeta) {
                attributes += " <font color=\"red\">Beta</font>";
            }
            String categoryString = plugin.getCategoriesString();
            String head = "<html><table><tr><td><b>" + plugin.getName() + "</b>" + attributes;
            String toShow = "";
            if (!long1) {
                toShow += head + "<br>Authors: " + plugin.getAuthors() + "<br>" +
                        "<br></td></tr><tr>";
                toShow += "<td valign=top>";
                toShow += plugin.getDescription() + "<br>" +
                        (categoryString.length() > 0 ? "Categories: " + categoryString + "<br>" : "") ;
                // License.isLicensed is checked on every call, so the notice follows the current
                // licence state rather than the state at parse time.
                if(getPlugin().isProOnly() && !License.isLicensed()) {
                    toShow += "<br><b>This plugin will be " + License.restrictedName(false) + " because you don't have an active license.</b><br>";
                }
            } else {
                toShow += head + "</td></tr><tr><td valign=top>";
                toShow += getChanges().length() > 0 ? "<b>Changes</b>:<br>" + getChanges() + "<br>" : "";
            }
            toShow += "<br>Version: " + getVersionString() + "<br>" +
                    "Release date: " + new SimpleDateFormat("dd MMM yyyy").format(getReleaseDate()) + "<br>" +
                    "</td>";
            if (!long1) {
                toShow += "<td valign=top>" + image + "</td>";
            }
            toShow +="</tr></table></html>";


            return toShow;
        }


        /**
         * hasCompatibleVersion and getLatestVersion use this to skip any version that fails either
         * API bound.
         */
        public boolean isCompatible() {
            return LoadPlugins.isMinimumApiVersionCompatible(getMinimumApiVersion()) && LoadPlugins.isMaximumApiVersionCompatible(getMaximumApiVersion());
        }

        @Override
        public String toString() {
            return getPlugin().toString() + " version " + versionString;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality and hashCode both go through toString, so two versions are equal when the
            // plugin name, authors, description and version string all match, regardless of URL,
            // dates or flags.
            return obj instanceof PluginVersion && toString().equals(obj.toString());
        }

        @Override
        public int hashCode() {
            return toString().hashCode();
        }
    }

    /**
     * Should be thrown whenever a plugin is not available on the current platform.
     */
    private static class UnsupportedPlatfromException extends Exception {
    }

    public String getName() {
        return name;
    }

    public String getClassName() {
        return className;
    }

    public String getDescription() {
        return description;
    }

    public String getAuthors() {
        return authors;
    }

    /**
     * Returns a copy, so callers cannot change the stored categories.
     */
    public List<String> getCategories() {
        return new ArrayList<String>(categories);
    }

    /**
     * @return A list of the plugin's categories or blank if there are no cateogories, delimited by a comma and space.
     */
    public String getCategoriesString() {
        // The early return is needed because the trim below would call substring(0, -2) on an
        // empty builder.
        if (categories.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String category : categories) {
            builder.append(category).append(", ");
        }
        // Each category is followed by a comma and a space, and the last two characters are cut
        // off: categories a and b give "a, b, ", which is trimmed to "a, b".
        return builder.toString().substring(0, builder.length() - 2);
    }

    public URL getScreenshotUrl() {
        return screenshotUrl;
    }

    public URL getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * @return Whether this plugin is a note worthy plugin
     */
    public boolean isNoteWorthy() {
        return isNoteWorthy;
    }

    /**
     * @return Whether or not an active license is required for this plugin.
     */
    public boolean isProOnly() {
        return isProOnly;
    }

    /**
     * @return whether or not this plugin requires a plugin license
     */
    public boolean isPayFor() {
        return isPayFor;
    }

    /**
     * @return Whether or not this plugin is from a custom site (i.e. not the main repository)
     */
    public boolean isCustom() {
        return isCustom;
    }

    /**
     * @return The date this plugin was released
     */
    public Date getReleaseDate() {
        return releaseDate;
    }

    /**
     * A copy in parse order: the 'version' entries, then the 'upOnlyVersion' entries.
     */
    public List<PluginVersion> getVersions() {
        return new ArrayList<PluginVersion>(versions);
    }

    /**
     * @param betaVersionsEnabled Whether beta plugins should be considered
     * @return <code>true</code> if there is a version of this plugin that is compatible with this version of Geneious
     */
    public boolean hasCompatibleVersion(boolean betaVersionsEnabled) {
        // Up-only versions are not filtered here, unlike in getLatestVersion, so an up-only
        // version alone can make this return true.
        for (PluginVersion version : versions) {
            if (version.isBeta() && !betaVersionsEnabled) {
                continue;
            }

            if (!version.isCompatible()) {
                continue;
            }
            return true;
        }
        return false;
    }

    public PluginVersion getLatestVersion(boolean betaVersionsEnabled, boolean includeUpOnly) {
        PluginVersion latestVersion = null;
        for (PluginVersion version : versions) {
            if (version.isBeta() && !betaVersionsEnabled) {
                continue;
            }
            if(version.isUpOnly() && !includeUpOnly) {
                continue;
            }

            if (!version.isCompatible()) {
                continue;
            }
            // Keeps the version that VersionComparator orders highest; on a tie the compare result
            // is 0, so the version earlier in the list stays. Returns null when no version passes
            // all three filters.
            if (latestVersion != null && VersionComparator.compare(version.getVersionString(), latestVersion.getVersionString()) <= 0) {
                continue;
            }
            latestVersion = version;
        }
        return latestVersion;
    }

    @Override
    public String toString() {
        return getName() + " by " + getAuthors() + ": " + getDescription();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DownloadablePluginInformation that = (DownloadablePluginInformation) o;

        // Plugins are equal by authors, className, description and name only; versions, URLs,
        // flags and dates are ignored, and hashCode combines the same four fields so the two stay
        // consistent.
        if (!authors.equals(that.authors)) {
            return false;
        }
        if (!className.equals(that.className)) {
            return false;
        }
        if (!description.equals(that.description)) {
            return false;
        }
        //noinspection RedundantIfStatement
        if (!name.equals(that.name)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + className.hashCode();
        result = 31 * result + description.hashCode();
        result = 31 * result + authors.hashCode();
        return result;
    }
}
