/*
 * Parses one plugin element of a downloadable-plugin listing, a JDOM tree, into immutable metadata
 * plus a list of PluginVersion entries usable on the current platform. Each version or
 * upOnlyVersion child becomes a PluginVersion only if one of its file children targets All or this
 * platform; the rest are dropped. If none survive, create returns null. Queries such as
 * getLatestCompatibleVersion then filter versions by beta and up-only flags and by LoadPlugins API
 * checks, and buildHtml renders a version for display.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionUtilities;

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
    private final List<PluginVersion> versions;
    private final Date releaseDate;
    private final URL downloadUrl;

    /**
     * SimpleDateFormat is not thread safe, so every parse through this shared instance happens
     * inside synchronized(dateFormat).
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Versions are parsed first, so an element with no usable version is rejected before anything
     * else is read. A missing required child or attribute makes JDOM return null and the following
     * call throw NullPointerException. A bad date or URL becomes a RuntimeException.
     */
    private DownloadablePluginInformation(Element pluginElement, boolean isCustom) throws UnsupportedPlatfromException {
        List versionElements = pluginElement.getChildren("version");
        versions = new ArrayList<PluginVersion>();
        for(Object versionObject : versionElements) {
            Element versionElement = (Element) versionObject;
            try {
                // The PluginVersion receives this before any outer field is assigned, so its
                // constructor must not call the plugin's accessors; only later calls such as
                // buildHtml read them.
                PluginVersion pluginVersion = new PluginVersion(versionElement, this);
                versions.add(pluginVersion);
            } catch(UnsupportedPlatfromException e) {
                // versions for other platforms are skipped
            }
        }

        // upOnlyVersion children become versions flagged upOnly; they are appended after the
        // regular versions, and getLatestCompatibleVersion can exclude them.
        List upOnlyElements = pluginElement.getChildren("upOnlyVersion");
        for(Object versionObject : upOnlyElements) {
            Element upOnlyElement = (Element) versionObject;
            try {
                PluginVersion pluginVersion = new PluginVersion(upOnlyElement, this, true);
                versions.add(pluginVersion);
            } catch(UnsupportedPlatfromException e) {
                //don't fail
            }
        }

        // With no version for this platform the whole plugin is rejected, and create turns this
        // into a null result.
        if(versions.isEmpty()) {
            throw new UnsupportedPlatfromException();
        }
        name = pluginElement.getChild("name").getText();
        className = pluginElement.getChild("className").getText();
        description = pluginElement.getChild("description").getText();
        authors = pluginElement.getChild("authors").getText();
        categories = new ArrayList<String>();
        for(Object categoryObject : pluginElement.getChildren("category")) {
            Element categoryElement = (Element) categoryObject;
            categories.add(categoryElement.getText());
        }
        screenshotUrl = getUrlChild("screenshotUrl", pluginElement);
        downloadUrl = getUrlChild("downloadUrl", pluginElement);
        isNoteWorthy = Boolean.parseBoolean(pluginElement.getAttribute("isNoteWorthy").getValue());

        isProOnly = Boolean.parseBoolean(pluginElement.getAttribute("isProOnly").getValue());
        this.isCustom = isCustom;
        // isPayFor is optional and defaults to false, whereas a missing isNoteWorthy or isProOnly
        // attribute throws NullPointerException.
        Attribute payForAttribute = pluginElement.getAttribute("isPayFor");
        if(payForAttribute != null) {
            isPayFor = Boolean.parseBoolean(payForAttribute.getValue());
        } else {
            isPayFor = false;
        }
        try {
            synchronized(dateFormat) {
                releaseDate = dateFormat.parse(pluginElement.getAttribute("releaseDate").getValue());
            }
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null when the child is absent, so screenshotUrl and downloadUrl may be null; a child
     * that is present but malformed throws RuntimeException.
     */
    private static URL getUrlChild(String name, Element pluginElement) {
        Element big = pluginElement.getChild(name);
        if(big != null) {
            try {
                return new URL(big.getText());
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }

        return null;
    }

    /**
     * Callers must handle null, which means no version of the plugin can run on this platform.
     */
    public static DownloadablePluginInformation create(Element pluginElement, boolean isCustom) {
        try {
            return new DownloadablePluginInformation(pluginElement, isCustom);
        } catch (UnsupportedPlatfromException e) {
            return null;
        }
    }

    /**
     * One release of a plugin, bound to the download file for the current platform. Equality uses
     * toString, that is, the plugin's name, authors and description plus this version string.
     */
    public static class PluginVersion {
        private final String pluginVersion;
        private final String changes;
        private final Date releaseDate;
        private final boolean isBeta;
        private final URL url;
        private final String minimumApiVersion;
        private final int maximumApiVersion;
        private final DownloadablePluginInformation plugin;
        private final boolean upOnly;

        private PluginVersion(Element versionElement, DownloadablePluginInformation plugin) throws UnsupportedPlatfromException {
            this(versionElement, plugin, false);
        }

        private PluginVersion(Element versionElement, DownloadablePluginInformation plugin, boolean upOnly) throws UnsupportedPlatfromException {
            this.upOnly = upOnly;
            this.plugin = plugin;
            pluginVersion = versionElement.getAttribute("pluginVersion").getValue();
            try {
                synchronized(dateFormat) {
                    releaseDate = dateFormat.parse(versionElement.getAttribute("releaseDate").getValue());
                }
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
            minimumApiVersion = versionElement.getAttribute("minimumApiVersion").getValue();
            // maximumApiVersion is parsed as an integer while minimumApiVersion stays a string; a
            // non-numeric maximum throws NumberFormatException.
            maximumApiVersion = Integer.parseInt(versionElement.getAttribute("maximumApiVersion").getValue());
            isBeta = Boolean.parseBoolean(versionElement.getAttribute("isBeta").getValue());
            changes = versionElement.getChild("changes").getText();
            // Scans the file children in order and takes the first whose platform list contains
            // All or the current platform's name, compared ignoring case; later matching files are
            // ignored.
            List fileElements = versionElement.getChildren("file");
            URL downloadUrl = null;
            for(Object fileObject : fileElements) {
                Element fileElement = (Element) fileObject;
                List platforms = fileElement.getChildren("platform");
                boolean hasCorrectPlatform = false;
                for(Object platformObject : platforms) {
                    Element platformElement = (Element) platformObject;
                    String platform = platformElement.getText();
                    if(platform.equalsIgnoreCase("All") || platform.equalsIgnoreCase(Utils.getPlatform().toString())) {
                        hasCorrectPlatform = true;
                        break;
                    }
                }
                if(hasCorrectPlatform) {
                    try {
                        // An http link on the asset host is rewritten to https before parsing;
                        // other URLs pass through unchanged.
                        String url = fileElement.getChild("url").getText().replace("http://assets.vendor.example", "https://assets.vendor.example");
                        downloadUrl = new URL(url);
                    } catch (MalformedURLException e) {
                        throw new RuntimeException(e);
                    }
                    break;
                }
            }
            // A version without a file for this platform throws UnsupportedPlatfromException,
            // which the outer constructor catches in order to skip that version.
            if(downloadUrl != null) {
                url = downloadUrl;
            } else {
                throw new UnsupportedPlatfromException();
            }
        }

        public boolean isUpOnly() {
            return upOnly;
        }

        public String getPluginVersion() {
            return pluginVersion;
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

        public String getDescriptionHtml() {
            return buildHtml(false);
        }

        public String getDetailedHtml() { return buildHtml(true); }

        /**
         * Both layouts share a header and a footer. The header holds the bold plugin name, a
         * pay-for note and a red Beta tag, and the footer holds the version and release date. The
         * summary form adds authors, description, categories, a pro-license notice and a 200x140
         * screenshot column. The detailed form shows only the change notes, and only if they are
         * non-empty.
         */
        private String buildHtml(boolean detailed) {
            String image = "";
            if(getPlugin().getScreenshotUrl() != null) {
                image = "<img src=\"" + getPlugin().getScreenshotUrl() + "\" width=\"200\" height=\"140\">";
            }

            String license = "";
            if(getPlugin().isPayFor()) {
                license += " (requires plugin license)";
            }

            if(isBeta) {
                license += " <font color=\"red\">Beta</font>";
            }
            String categoriesString = getPlugin().getCategoriesString();
            String topPart = "<html><table><tr><td><b>" + getPlugin().getName() + "</b>" + license;
            String html;
            if(!detailed) {
                html = topPart +
                                "<br>Authors: " + getPlugin().getAuthors() + "<br>" +
                        "<br></td></tr><tr>" +
                        "<td valign=top>" +
                        getPlugin().getDescription() + "<br>" +
                                (categoriesString.length() > 0 ? "Categories: " + categoriesString + "<br>" : "");
                // The notice appears only when the plugin is pro-only and License reports that
                // this is not a pro version.
                if(getPlugin().isProOnly() && !License.isProVersion()) {
                    html += "<br><b>This plugin will be " + License.restrictedName(false) + " because you don't have an active license.</b><br>";
                }
            } else {
                html = topPart + "</td></tr><tr><td valign=top>" +
                        (getChanges().length() > 0 ? "<b>Changes</b>:<br>" + getChanges() + "<br>" : "");
            }

            // A new SimpleDateFormat is created on each call, so this formatting needs no lock; it
            // prints day, abbreviated month and year.
            html += "<br>Version: " + getPluginVersion() + "<br>" +
                    "Release date: " + new SimpleDateFormat("dd MMM yyyy").format(getReleaseDate()) + "<br>" +
                    "</td>";

            if(!detailed) {
                html += "<td valign=top>" + image + "</td>";
            }

            html += "</tr></table></html>";
            return html;
        }

        /**
         * Both LoadPlugins checks must pass, so a supported minimum with an unsupported maximum
         * still counts as incompatible.
         */
        public boolean isCompatible() {
            return LoadPlugins.isMinimumApiVersionSupported(getMinimumApiVersion()) &&
                   LoadPlugins.isMaximumApiVersionSupported(getMaximumApiVersion());
        }

        @Override
        public String toString() {
            return getPlugin().toString() + " version " + pluginVersion;
        }

        @Override
        public boolean equals(Object obj) {
            if(!(obj instanceof PluginVersion)) {
                return false;
            }
            return toString().equals(obj.toString());
        }

        @Override
        public int hashCode() {
            return toString().hashCode();
        }
    }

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

    public String getCategoriesString() {
        // The empty case returns early, because trimming two characters from an empty builder
        // would call substring(0, -2) and throw. For categories A and B, the builder holds "A, B,
        // " and cutting the last two characters gives "A, B".
        if(categories.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String category : categories) {
            builder.append(category).append(", ");
        }
        return builder.toString().substring(0, builder.length() - 2);
    }

    public URL getScreenshotUrl() {
        return screenshotUrl;
    }

    public URL getDownloadUrl() {
        return downloadUrl;
    }

    public boolean isNoteWorthy() {
        return isNoteWorthy;
    }

    public boolean isProOnly() {
        return isProOnly;
    }

    public boolean isPayFor() {
        return isPayFor;
    }

    public boolean isCustom() {
        return isCustom;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public List<PluginVersion> getVersions() {
        return new ArrayList<PluginVersion>(versions);
    }

    /**
     * Unlike getLatestCompatibleVersion, this method always counts up-only versions; betas are
     * skipped unless includeBeta is true.
     */
    public boolean hasCompatibleVersion(boolean includeBeta) {
        for(PluginVersion pluginVersion : versions) {
            boolean ignoreBeta = pluginVersion.isBeta() && !includeBeta;
            if(!ignoreBeta && pluginVersion.isCompatible()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the candidate that VersionUtilities.compare ranks highest, and on a tie the earlier
     * entry in versions stays. Null means no version passes the beta, up-only and compatibility
     * filters.
     */
    public PluginVersion getLatestCompatibleVersion(boolean includeBeta, boolean includeUpOnly) {
        PluginVersion latest = null;
        for(PluginVersion pluginVersion : versions) {
            boolean ignoreBeta = pluginVersion.isBeta() && !includeBeta;
            boolean ignoreUpOnly = pluginVersion.isUpOnly() && !includeUpOnly;
            if(!ignoreBeta && !ignoreUpOnly && pluginVersion.isCompatible() && (latest == null || VersionUtilities.compare(pluginVersion.getPluginVersion(), latest.getPluginVersion()) > 0)) {
                latest = pluginVersion;
            }
        }
        return latest;
    }

    @Override
    public String toString() {
        return name + " by " + authors + ": " + description;
    }

    /**
     * Identity rests on name, class name, description and authors only; versions, URLs, flags and
     * dates are ignored. hashCode combines the same four fields, so equal objects hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownloadablePluginInformation that = (DownloadablePluginInformation) o;

        if (!authors.equals(that.authors)) return false;
        if (!className.equals(that.className)) return false;
        if (!description.equals(that.description)) return false;
        if (!name.equals(that.name)) return false;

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
