/*
 * Reads broadcast messages out of the application properties and shows each one as a dialog when
 * it applies to this installation. showBroadcasts passes the property map to parseBroadcasts. That
 * method groups BROADCAST_ keys into Broadcast objects by the identifier before the next
 * underscore, and gathers all EMERGENCY_BROADCAST_ keys into one further broadcast. Each Broadcast
 * then filters itself in shouldShow against its seen flags, the operating system, both
 * architectures, the Java and application versions, and a time window. show displays it and writes
 * a seen flag that later shouldShow calls read.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.properties.ApplicationProperties;
import com.nordedex.geneious.publicapi.components.Dialogs;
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
 * Takes a Map of key value pairs representing messages to display to the user.
 */
public class Broadcasts {

    /**
     * Ordinary broadcast keys have the form BROADCAST_<id>_<field>, so BROADCAST_A7_BODY gives
     * broadcast A7 its BODY field. The emergency prefix does not begin with this text, so the
     * first filter in parseBroadcasts never picks up emergency keys.
     */
    public static final String BROADCAST_PREFIX = "BROADCAST_";
    public static final String EMERGENCY_BROADCAST_PREFIX = "EMERGENCY_BROADCAST_";
    /**
     * BODY is required, and shouldShow returns false without it. Its text cut to 80 characters is
     * also looked up as a seen flag.
     */
    public static final String BODY_KEY = "BODY";
    public static final String TITLE_KEY = "TITLE";


    /**
     * WARNING or NONE, in any letter case, change the dialog icon. Any other value, or no value,
     * keeps the information icon.
     */
    public static final String ICON_KEY = "ICON";


    /**
     * Text for the "don't show again" option; if absent the broadcast is only shown once.
     */
    public static final String SHOW_AGAIN_KEY = "SHOWAGAIN";

    /**
     * optional:  specifies which systems to show it on.
     *
     * Matched against LINUX, MAC and WIN
     */
    public static final String SYSTEM_KEY = "SYSTEM";
    /**
     * optional:  specifies which operating system architecture to target.
     * 64, 32
     */
    public static final String ARCH_KEY = "ARCH";

    /**
     * optional:  specifies which virtual machine architecture to target (64 or 32).
     * <p>
     * will get matched against {@link SystemUtilities#is64BitVM()}
     */
    public static final String GENEIOUS_ARCH_KEY = "GENEIOUS-ARCH";

    /**
     * optional:  comma separated versions to show it for.
     * The number of parts in the first version decides whether the major version number, the major version
     * or the full version is matched.
     */
    public static final String VERSIONS_KEY = "VERSIONS";
    /**
     * optional - "21" matches Java 21 and later, "11" matches Java 11 to 20.
     */
    public static final String JAVA_VERSIONS_KEY = "JAVA-VERSIONS";
    /**
     * optional - integer value of milliseconds since the epoch
     */
    public static final String SHOW_AFTER_KEY = "SHOWAFTER";
    /**
     * Same format as SHOWAFTER; once this time has passed the broadcast is hidden. A value that
     * does not parse as a long is ignored, and the broadcast still shows.
     */
    public static final String HIDE_AFTER_KEY = "HIDEAFTER";

    public static void showBroadcasts() {
        Set<Broadcast> broadcasts = parseBroadcasts(ApplicationProperties.getInstance().getProperties());
        for (Broadcast broadcast : broadcasts) {
            broadcast.show();
        }
    }

    public static Set<Broadcast> parseBroadcasts(Map<String, String> applicationPropertiesMap) {
        // Strips BROADCAST_, so BROADCAST_A7_TITLE becomes A7_TITLE. Every kept key loses the same
        // prefix, so two source keys cannot collide in toMap.
        Map<String, String> filteredPropertiesMap = applicationPropertiesMap.entrySet()
                                                                      .stream()
                                                                      .filter(e -> e.getKey().startsWith(BROADCAST_PREFIX))
                                                                      .collect(Collectors.toMap(e -> e.getKey().substring(BROADCAST_PREFIX.length()), Map.Entry::getValue));
        Set<String> broadcastIdentifiers = new HashSet<>();
        Set<Broadcast> results = new HashSet<>();
        // The identifier is the text before the first underscore, so A7_TITLE gives A7.
        filteredPropertiesMap.keySet().forEach(k -> broadcastIdentifiers.add(k.split("_")[0]));
        broadcastIdentifiers.forEach(identifier -> {
            Broadcast broadcast = new Broadcast(identifier);
            filteredPropertiesMap.entrySet().stream().filter(e -> e.getKey().startsWith(identifier)).forEach(entry -> {
                // The field name is whatever follows the identifier and one separator character,
                // so A7_TITLE gives TITLE.
                broadcast.putValue(entry.getKey().substring(identifier.length()+1), entry.getValue());
            });
            // Added only after all its values are in, because equals and hashCode read the values
            // map and a later change would misplace it in the HashSet.
            results.add(broadcast);
        });
        // Every EMERGENCY_BROADCAST_ key feeds this single broadcast under a fixed identifier, so
        // EMERGENCY_BROADCAST_BODY becomes its BODY. It is kept only if at least one such key
        // exists.
        Broadcast emergencyBroadcast = new Broadcast("RENAMED-GENEIOUS-PRIME");
        applicationPropertiesMap.entrySet().stream().filter(e -> e.getKey().startsWith(EMERGENCY_BROADCAST_PREFIX)).forEach(e -> {
            emergencyBroadcast.putValue(e.getKey().substring(EMERGENCY_BROADCAST_PREFIX.length()), e.getValue());
        });
        if(!emergencyBroadcast.values.isEmpty()) {
            results.add(emergencyBroadcast);
        }
        return results;
    }

    public static class Broadcast {
        private HashMap<String, String> values = new HashMap<>();
        private String prefix;
        private Preferences seenPreferences;

        public Broadcast(String prefix) {
            // Every broadcast uses this same node for seen flags, keyed by the trimmed identifier
            // or the trimmed body text.
            seenPreferences = FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(ISeekFrame.class).node("emergencyBroadcastsSeen");
            this.prefix = prefix;
        }

        public void putValue(String key, String value) {
            values.put(key, value);
        }

        public String getValue(String key) {
            return values.get(key);
        }

        public String getPrefix() {
            return prefix;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Broadcast broadcast = (Broadcast)o;

            // Equal only when the identifier and every field match, which lets the result set drop
            // exact duplicates.
            return values.equals(broadcast.values) && prefix.equals(broadcast.prefix);
        }

        @Override
        public int hashCode() {
            return Objects.hash(values, prefix);
        }

        /**
         * Checks run in order and the first failing one returns false. The broadcast shows only
         * when every targeting field it sets matches this machine and the current time.
         */
        public boolean shouldShow() {
            if (values.isEmpty()) {
                return false;
            }
            String message = getValue(BODY_KEY);
            if(message == null) {
                return false;
            }
            String trimmedMessage = StringUtilities.trimToLength(message, 80, false);
            String trimmedPrefix = getTrimmedPrefix();
            // A true flag under either the trimmed body or the trimmed identifier counts as
            // already seen.
            boolean contentSeen = seenPreferences.getBoolean(trimmedMessage, false);
            boolean prefixSeen = seenPreferences.getBoolean(trimmedPrefix, false);

            if (contentSeen || prefixSeen)
                return false;
            String system = values.get(SYSTEM_KEY);
            if (system != null) {
                // Substring match, so a value such as LINUX,MAC targets both systems.
                if (!((SystemUtilities.isLinux() && system.contains("LINUX"))
                        || (SystemUtilities.isMac() && system.contains("MAC"))
                        || (SystemUtilities.isWindows() && system.contains("WIN")))) {
                    return false;
                }
            }
            String arch = values.get(ARCH_KEY);
            if (arch != null) {
                // The empty branches mean a match and the else rejects. For example, ARCH=64 on a
                // 32-bit OS falls through to the else and returns false.
                if(SystemUtilities.is64BitOS() && arch.contains("64")) {
                } else if(!SystemUtilities.is64BitOS() && arch.contains("32")) {
                } else {
                    return false;
                }
            }
            String geneiousArch = values.get(GENEIOUS_ARCH_KEY);
            if (geneiousArch != null) {
                if(SystemUtilities.is64BitVM() && geneiousArch.contains("64")) {
                } else if(!SystemUtilities.is64BitVM() && geneiousArch.contains("32")) {
                } else {
                    return false;
                }
            }

            String javaVersions = values.get(JAVA_VERSIONS_KEY);
            if (javaVersions != null) {
                // On Java 21 or later, only a value containing 21 matches. On 11 through 20, only
                // a value containing 11 matches. Below 11, any set value rejects the broadcast.
                if (!((SystemUtilities.isJava21OrLater() && javaVersions.contains("21")) || (SystemUtilities.isJava11OrLater() && !SystemUtilities.isJava21OrLater() && javaVersions.contains("11")))) {
                    return false;
                }
            }

            String versions = values.get(VERSIONS_KEY);
            boolean versionsOk = true;
            int numberOfVersionParts = 0;
            if (versions != null) {
                // Only the first comma entry is counted, so 5.2,5.3 gives 2 and the whole string
                // is searched for the major version text. Four or more parts leave versionsOk
                // true.
                numberOfVersionParts = versions.split(",")[0].split("\\.").length;
            }
            switch (numberOfVersionParts) {
                case 0:
                    break;
                case 1:
                    versionsOk = versions.contains(String.valueOf(ProductName.getMajorVersionNumber()));
                    break;
                case 2:
                    versionsOk = versions.contains(Geneious.getMajorVersion().toString());
                    break;
                case 3:
                    versionsOk = versions.contains(Geneious.getVersion());
                    break;
            }
            if (!versionsOk) {
                return false;
            }

            long now = SystemUtilities.currentTimeMillis();
            String showAfter = values.get(SHOW_AFTER_KEY);
            boolean showAfterOk = true;
            try {
                // An unparseable value throws before the assignment, so showAfterOk stays true and
                // the broadcast is not held back.
                showAfterOk = showAfter == null || Long.valueOf(showAfter) < now;
            } catch (NumberFormatException e) {
                //ignore
            }
            if (!showAfterOk) {
                return false;
            }

            String hideAfter = values.get(HIDE_AFTER_KEY);
            boolean afterInRange = false;
            try {
                afterInRange = hideAfter != null && Long.valueOf(hideAfter) < now;
            } catch (NumberFormatException e) {
                //ignore
            }
            if (afterInRange) {
                return false;
            }

            return true;

        }

        public void show() {
            if (shouldShow()) {
                String title = getValue(TITLE_KEY);
                if (title == null) {
                    title = "";
                }
                Dialogs.DialogIcon fromIcon = Dialogs.DialogIcon.INFORMATION;


                String icon = getValue(ICON_KEY);
                if (icon != null) {
                    switch (icon.toUpperCase()) {
                        case "WARNING":
                            fromIcon = Dialogs.DialogIcon.WARNING;
                            break;
                        case "NONE":
                            fromIcon = Dialogs.DialogIcon.NO_ICON;
                            break;
                    }
                }

                String showAgainKey = getValue(SHOW_AGAIN_KEY);
                String trimmedPrefix = getTrimmedPrefix();
                // With non-empty SHOWAGAIN text, the dialog offers a don't-show-again option
                // labelled with that text. The identifier is marked seen only if the Dialogs
                // preference node holds an entry under the same BROADCAST_ key afterwards.
                if (showAgainKey != null && !showAgainKey.isEmpty()) {
                    Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_ONLY, title, null, fromIcon), getValue(BODY_KEY), BROADCAST_PREFIX + trimmedPrefix, showAgainKey);
                    Preferences dialogPreferences = Preferences.userNodeForPackage(Dialogs.class).node("Dialogs");
                    if (dialogPreferences.get(BROADCAST_PREFIX + trimmedPrefix, null) != null) {
                        seenPreferences.putBoolean(trimmedPrefix, true);
                    }
                } else {
                    // Without that text, the broadcast is marked seen right after it is shown, so
                    // it appears once.
                    Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, title, null, fromIcon), getValue(BODY_KEY));
                    seenPreferences.putBoolean(trimmedPrefix, true);
                }
            }

        }

        /**
         * The identifier cut to 80 characters. It is used both as the seen-flag key and inside the
         * dialog preference key.
         */
        private String getTrimmedPrefix() {
            return StringUtilities.trimToLength(getPrefix(), 80, false);
        }
    }


}
