/*
 * Shows messages supplied through the application properties as dialogs. parseBroadcasts groups
 * every key that begins with BROADCAST_ by the text before its next underscore, making one
 * Broadcast per group. It also collects all EMERGENCY_BROADCAST_ keys into a single extra
 * Broadcast. Each Broadcast's show first runs isActive, which rejects it if it was already seen or
 * if any of its OS, architecture, Java, product version or time-window filters fails; otherwise it
 * opens a dialog. Seen markers live in one preferences node shared by all broadcasts, so a message
 * marked seen stays hidden on later runs.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.properties.ApplicationProperties;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.Dialogs.DialogIcon;
import com.nordedex.geneious.publicapi.components.Dialogs.DialogOptions;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.FilePreferencesFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

/**
 * Allows us to push messages out to everyone using the standard dialog window
 */
public class BroadcastManager {
    /**
     * EMERGENCY_PREFIX does not start with this text, so emergency keys are never picked up as
     * ordinary broadcasts.
     */
    public static final String BROADCAST_PREFIX = "BROADCAST_";
    public static final String EMERGENCY_PREFIX = "EMERGENCY_BROADCAST_";

    /**
     * Property names that follow a broadcast's prefix; for example, BROADCAST_NEWS_TITLE gives
     * prefix NEWS and property TITLE.
     */
    public static final String BODY_KEY = "BODY";
    public static final String TITLE_KEY = "TITLE";
    public static final String ICON_KEY = "ICON";
    public static final String SHOW_AGAIN_KEY = "SHOWAGAIN";
    public static final String SYSTEM_KEY = "SYSTEM";
    public static final String ARCH_KEY = "ARCH";
    public static final String GENEIOUS_ARCH_KEY = "GENEIOUS-ARCH";
    public static final String VERSIONS_KEY = "VERSIONS";
    public static final String JAVA_VERSIONS_KEY = "JAVA-VERSIONS";
    public static final String SHOW_AFTER_KEY = "SHOWAFTER";
    public static final String HIDE_AFTER_KEY = "HIDEAFTER";

    /**
     * Handles the showing and checking if a particular broadcast should be shown.
     */
    public static class Broadcast {

        /**
         * Maps property name to value and is filled by parseBroadcasts. equals and hashCode depend
         * on it and on prefix.
         */
        private HashMap<String, String> properties = new HashMap<String, String>();
        private String prefix;
        /**
         * Every Broadcast uses this same node. show stores true under the getKey value, and
         * isActive also honours an entry named by the body passed through trimToLength with a
         * limit of 80.
         */
        private Preferences seenPreferences = FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(ISeekFrame.class).node("emergencyBroadcastsSeen");

        public Broadcast(String prefix) {
            this.prefix = prefix;
        }

        public void addProperty(String key, String value) {
            properties.put(key, value);
        }

        public String getProperty(String key) {
            return properties.get(key);
        }

        public String getPrefix() {
            return prefix;
        }

        /**
         * Equality ignores seenPreferences, so the HashSet in parseBroadcasts merges two
         * broadcasts only when both prefix and properties match.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Broadcast broadcast = (Broadcast) o;
            return properties.equals(broadcast.properties) &&
                    prefix.equals(broadcast.prefix);
        }

        @Override
        public int hashCode() {
            return Objects.hash(properties, prefix);
        }

        /**
         * Each filter below is skipped when its property is absent. A filter that is present must
         * match the running system, or the broadcast is inactive. A missing BODY always makes it
         * inactive.
         */
        public boolean isActive() {
            if (properties.isEmpty()) {
                return false;
            }

            // See if this broadcast has already been shown
            String body = getProperty(BODY_KEY);
            if (body == null) {
                return false;
            }
            String broadcastHash = StringUtilities.trimToLength(body, 80, false);
            String key = getKey();
            if (seenPreferences.getBoolean(broadcastHash, false) || seenPreferences.getBoolean(key, false)) {
                return false;
            }

            // Check operating system
            String system = properties.get(SYSTEM_KEY);
            // SYSTEM is matched by substring; for example, "MAC,WIN" passes on Mac or Windows and
            // fails on Linux.
            if (system != null && !(SystemUtilities.isLinux() && system.contains("LINUX"))
                    && !(SystemUtilities.isMac() && system.contains("MAC"))
                    && !(SystemUtilities.isWindows() && system.contains("WIN"))) {
                return false;
            }

            // Check operating system architecture
            String arch = properties.get(ARCH_KEY);
            // ARCH needs "64" on a 64-bit OS and "32" otherwise. GENEIOUS-ARCH below applies the
            // same rule to the JVM.
            if (arch != null && !(SystemUtilities.is64BitOS() && arch.contains("64"))
                    && !(!SystemUtilities.is64BitOS() && arch.contains("32"))) {
                return false;
            }

            // Check VM architecture
            String geneiousArch = properties.get(GENEIOUS_ARCH_KEY);
            if (geneiousArch != null && !(SystemUtilities.is64BitVM() && geneiousArch.contains("64"))
                    && !(!SystemUtilities.is64BitVM() && geneiousArch.contains("32"))) {
                return false;
            }

            // Check Java version
            String javaVersions = properties.get(JAVA_VERSIONS_KEY);
            // Java 21 or later needs "21" in the list and Java 11 to 20 needs "11". Any older Java
            // never matches once JAVA-VERSIONS is set.
            if (javaVersions != null && !(SystemUtilities.isJava21OrLater() && javaVersions.contains("21"))
                    && !(SystemUtilities.isJava11OrLater() && !SystemUtilities.isJava21OrLater() && javaVersions.contains("11"))) {
                return false;
            }

            // Check version, at the precision of the first listed version
            String versions = properties.get(VERSIONS_KEY);
            int versionParts = 0;
            if (versions != null) {
                // The number of dot-separated parts in the first comma-separated entry sets the
                // precision. For example, "5.1,5.2" has two parts, so Geneious.getMajorVersion()
                // is searched for as a substring. Four or more parts leave versionMatches true.
                versionParts = versions.split(",")[0].split("\\.").length;
            }
            boolean versionMatches = true;
            switch (versionParts) {
                case 0:
                    versionMatches = true;
                    break;
                case 1:
                    versionMatches = versions.contains(String.valueOf(ProductName.getMajorVersionNumber()));
                    break;
                case 2:
                    versionMatches = versions.contains(Geneious.getMajorVersion().toString());
                    break;
                case 3:
                    versionMatches = versions.contains(Geneious.getVersion());
                    break;
                default:
                    break;
            }
            if (!versionMatches) {
                return false;
            }

            // Check time/date
            long currentTime = SystemUtilities.currentTimeMillis();
            // Both time values are compared with currentTimeMillis, so they hold epoch
            // milliseconds. A value that is not a number is ignored and leaves the broadcast
            // visible.
            String hideAfterTime = properties.get(HIDE_AFTER_KEY);
            boolean after = false;
            try {
                // Hidden only when the hide time is strictly earlier than now, so an equal time
                // still shows it.
                after = hideAfterTime != null && Long.valueOf(hideAfterTime) < currentTime;
            } catch (NumberFormatException e) {
                //if it's not a number ignore it.
            }
            if (after) {
                return false;
            }
            // Check time/date
            String showForVersion = properties.get(SHOW_AFTER_KEY);
            boolean before = true;
            try {
                // Shown only once the show time is strictly earlier than now, so a SHOWAFTER equal
                // to the current time still hides it.
                before = showForVersion == null || Long.valueOf(showForVersion) < currentTime;
            } catch (NumberFormatException e) {
                //if it's not a number ignore it.
            }
            if (!before) {
                return false;
            }
            return true;
        }

        /**
         * Shows a broadcast dialog depending on whether it should be shown.
         */
        public void show() {
            if (!isActive()) {
                return;
            }

            String title = getProperty(TITLE_KEY);
            if (title == null) {
                title = "";
            }
            DialogIcon icon = DialogIcon.INFORMATION;
            String customIcon = getProperty(ICON_KEY);
            if (customIcon != null) {
                // Only WARNING and NONE, in any letter case, change the icon; any other value
                // keeps INFORMATION.
                switch (customIcon.toUpperCase()) {
                    case "WARNING":
                        icon = DialogIcon.WARNING;
                        break;
                    case "NONE":
                        icon = DialogIcon.NO_ICON;
                        break;
                }
            }

            String checkboxText = getProperty(SHOW_AGAIN_KEY);
            String key = getKey();
            // With no checkbox text, the broadcast is marked seen as soon as its dialog returns,
            // so it appears once.
            if (checkboxText == null || checkboxText.isEmpty()) {
                Dialogs.showDialog(new DialogOptions(Dialogs.OK_ONLY, title, null, icon), getProperty(BODY_KEY));
                seenPreferences.putBoolean(key, true);
            } else {
                // The checkbox preference is stored under BROADCAST_ plus getKey. The broadcast is
                // marked seen only if Dialogs recorded a value there.
                Dialogs.showDialogWithDontShowAgain(new DialogOptions(Dialogs.OK_ONLY, title, null, icon),  getProperty(BODY_KEY), BROADCAST_PREFIX + key, checkboxText);
                if (Preferences.userNodeForPackage(Dialogs.class).node("Dialogs").get(BROADCAST_PREFIX + key, null) != null) {
                    // A "Don't show again" preference was made for this dialog
                    seenPreferences.putBoolean(key, true);
                }
            }
        }

        private String getKey() {
            // The prefix passed through trimToLength with a limit of 80, so every emergency
            // broadcast shares one marker: RENAMED-GENEIOUS-PRIME.
            return StringUtilities.trimToLength(getPrefix(), 80, false);
        }
    }

    /**
     * Show all the broadcasts.
     */
    public static void showBroadcasts() {
        Map<String, String> geneiousInfo = ApplicationProperties.getInstance().getProperties();
        Set<Broadcast> broadcasts = parseBroadcasts(geneiousInfo);
        for (Broadcast broadcast : broadcasts) {
            broadcast.show();
        }
    }

    public static Set<Broadcast> parseBroadcasts(Map<String, String> geneiousInfo) {
        // Strips BROADCAST_ from matching keys, so BROADCAST_NEWS_BODY becomes NEWS_BODY. Every
        // other key, including emergency ones, is dropped here.
        Map<String, String> broadcastProperties = geneiousInfo.entrySet().stream().filter(e -> e.getKey().startsWith(BROADCAST_PREFIX)).collect(Collectors.toMap(e -> e.getKey().substring(BROADCAST_PREFIX.length()), Map.Entry::getValue));

        Set<String> prefixes = new HashSet<>();
        Set<Broadcast> broadcasts = new HashSet<>();

        // The prefix is the text before the first underscore, so NEWS_BODY and NEWS_TITLE both
        // yield NEWS and end up in one Broadcast.
        broadcastProperties.keySet().forEach(s -> prefixes.add(s.split("_")[0]));

        prefixes.forEach(prefix -> {
            Broadcast broadcast = new Broadcast(prefix);
            broadcastProperties.entrySet().stream()
                    .filter(e -> e.getKey().startsWith(prefix))
                    .forEach(e -> broadcast.addProperty(e.getKey().substring(prefix.length() + 1), e.getValue()));
            broadcasts.add(broadcast);
        });

        // All EMERGENCY_BROADCAST_ keys form one broadcast with a fixed prefix, so its getKey
        // marker is the same whatever its properties hold.
        Broadcast emergency = new Broadcast("RENAMED-GENEIOUS-PRIME");
        geneiousInfo.entrySet().stream()
                .filter(e -> e.getKey().startsWith(EMERGENCY_PREFIX))
                .forEach(e -> emergency.addProperty(e.getKey().substring(EMERGENCY_PREFIX.length()), e.getValue()));

        // Added only when at least one emergency key exists. Reading properties directly works
        // because Broadcast is nested in this class.
        if(!emergency.properties.isEmpty()) {
            broadcasts.add(emergency);
        }

        return broadcasts;
    }
}
