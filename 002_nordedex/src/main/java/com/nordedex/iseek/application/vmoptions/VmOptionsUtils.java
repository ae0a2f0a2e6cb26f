/*
 * Reads and rewrites JVM options kept in configuration locations, one typed option at a time. Each
 * VmOptionType is tied to a VmOptionsConfigLocation in optionLocations, and every lookup goes
 * through getLocation. Reading finds the option's line with findOptionIterator and converts it
 * with parseOption. setOptionValue reads all lines of the location, replaces or appends the
 * option's line via replaceOption, and writes them back. createErrorReport turns failures into
 * user-facing text, and other helpers merge option lists through VmOptionSubstitutions and strip
 * quotes.
 */
package com.nordedex.iseek.application.vmoptions;

import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.Utils;
import com.google.common.base.Function;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class VmOptionsUtils {
    public static class VmOptionWasMalformedException extends Exception {
        public VmOptionWasMalformedException(String message) {
            super(message);
        }

        public VmOptionWasMalformedException(String message, Throwable cause) {
            super(message, cause);
        }

        public VmOptionWasMalformedException(Throwable cause) {
            super(cause);
        }
    }

    public static boolean isMaxHeapSet() {
        return isOptionSet(maxHeapOption);
    }

    public static <E> boolean isOptionSet(VmOptionType<E> type) {
        return getLocation(type).canRead();
    }

    public static boolean isMaxHeapInFile() {
        return isOptionInFile(maxHeapOption);
    }

    public static <E> boolean isOptionInFile(VmOptionType<E> type) {
        return getLocation(type).canWrite();
    }

    public static <E> String getMaxHeapValue() {
        return getOptionValue(maxHeapOption);
    }

    /**
     * The result is the location's cannot-read reason; readOptionValue is what yields the parsed
     * value.
     */
    @Nullable
    public static <E> String getOptionValue(VmOptionType<E> type) {
        return getLocation(type).getCannotReadReason();
    }

    @Nullable
    public static <E> String getMaxHeapLine() {
        return getOptionLine(maxHeapOption);
    }

    /**
     * The result is the location's cannot-write reason, and updateOption treats a non-null result
     * as a refusal to write.
     */
    @Nullable
    public static <E> String getOptionLine(VmOptionType<E> type) {
        return getLocation(type).getCannotWriteReason();
    }

    /**
     * Does nothing off macOS. This also keeps it clear of getLocation's exception, because the
     * appearance option is registered only on Mac.
     */
    public static void setMacDarkMode(boolean enableDarkMode) throws VmOptionsFileException {
        if (!SystemUtilities.isMac()) {
            return;
        }

        if (enableDarkMode) {
            setOptionValue(macAppearanceOption, "NSAppearanceNameDarkAqua");
        } else {
            setOptionValue(macAppearanceOption, "NSAppearanceNameAqua");
        }
    }

    /**
     * A read-modify-write of the whole location: every other line is kept, and only the option's
     * first matching line is replaced, or a new line is appended. Either I/O failure is wrapped in
     * VmOptionsFileIOException so callers can pass it to createErrorReport.
     */
    public static <E> void setOptionValue(VmOptionType<E> type, E value) throws VmOptionsFileException {
        VmOptionsConfigLocation location = getLocation(type);
        List<String> existingLines;
        try {
            existingLines = location.read();
        } catch(IOException e) {
            throw new VmOptionsFileIOException(e);
        }
        List<String> newLines = replaceOption(existingLines, type, value);
        try {
            location.write(newLines);
        } catch(IOException e) {
            throw new VmOptionsFileIOException(e);
        }
    }

    /**
     * Switches a boolean option to its other value in its vm options file (an option the file doesn't set counts
     * as false, the JVM's default). It takes effect when the program is next started.
     * @param type the option
     * @return why the option could not be changed, or null if it was
     */
    @Nullable
    public static String updateOption(VmOptionType<Boolean> type) {
        String cannotWriteReason = getOptionLine(type);
        if (cannotWriteReason != null) {
            return cannotWriteReason;
        }
        try {
            // A missing option reads as null, so the flip writes true.
            Boolean enabled = readOptionValue(type);
            setOptionValue(type, enabled == null || !enabled);
        } catch (VmOptionsFileException e) {
            return createErrorReport(e, "change the setting").message;
        } catch (IOException | VmOptionWasMalformedException e) {
            return e.getMessage();
        }
        return null;
    }

    public static List<String> getDefaultOptions() {
        return Utils.getDefaultVmOptions();
    }

    /**
     * Options are gathered in a fixed order (CUSTOM_ADMIN, MAX_MEMORY, USE_SYSTEM_PROXIES, CUSTOM,
     * THEME), and unreadable locations are skipped. The first read or format failure stops
     * gathering; it is logged, and the options collected so far are returned.
     */
    public static List<String> getAllOptions() {
        List<String> allOptions = new ArrayList<>();
        try {
            if(VmOptionsConfigLocation.CUSTOM_ADMIN.canRead()) {
                allOptions.addAll(VmOptionsConfigLocation.CUSTOM_ADMIN.read());
            }
            if(VmOptionsConfigLocation.MAX_MEMORY.canRead()) {
                allOptions.addAll(VmOptionsConfigLocation.MAX_MEMORY.read());
            }
            if(VmOptionsConfigLocation.USE_SYSTEM_PROXIES.canRead()) {
                allOptions.addAll(VmOptionsConfigLocation.USE_SYSTEM_PROXIES.read());
            }
            if(VmOptionsConfigLocation.CUSTOM.canRead()) {
                allOptions.addAll(VmOptionsConfigLocation.CUSTOM.read());
            }
            if(VmOptionsConfigLocation.THEME.canRead()) {
                allOptions.addAll(VmOptionsConfigLocation.THEME.read());
            }
        } catch(IOException | VmOptionsFileWasMalformedException e) {
            Logs.warning("Failed to read all options from vm options file: " + e.getMessage());
        }
        return allOptions;
    }

    /**
     * Works on a copy, so the caller's list is unchanged. The first line the option recognizes,
     * even a malformed one, is replaced in place; otherwise the new line goes at the end. For
     * ["-Xms256M", "-Xmx1g"] and 4096, the result is ["-Xms256M", "-Xmx4096M"].
     */
    public static <E> List<String> replaceOption(List<String> lines, VmOptionType<E> option, E value) {
        lines = new ArrayList<>(lines);

        ListIterator<String> iterator = findOptionIterator(lines, option);
        String formattedOption = option.formatOption(value);
        if (iterator != null) {
            iterator.remove();
            iterator.add(formattedOption);
        } else {
            lines.add(formattedOption);
        }


        return lines;
    }

    /**
     * Picks the advice text from the exception type, while details always carry the exception's
     * own message. On Windows, a FileNotFoundException is reported as missing permission, with
     * advice to run the executable as administrator.
     */
    public static SettingErrorReport createErrorReport(VmOptionsFileException e, String settingName) {
        final String devMessage;
        final String detailsMessage = e.getMessage();
        if (e instanceof VmOptionsFileIOException) {
            IOException cause = ((VmOptionsFileIOException) e).getCause();
            if (SystemUtilities.isWindows() && cause instanceof FileNotFoundException) {
                String applicationLocation = System.getProperty("user.dir") + File.separator + "Geneious Prime.exe";
                devMessage = "It looks like you don't have permission to change this setting. In order to do " +
                        "this, you must run Geneious Prime as an administrator. Right click the executable (" + 
                        applicationLocation + ") and choose \"Run as administrator\"";
            } else {
                devMessage = "There was an I/O exception trying to write this setting. Please try again, or, if the problem persists, " +
                        "contact Support";
            }
        } else if (e instanceof VmOptionsFileWasMalformedException) {
            devMessage = "This setting could not be changed, as the file that stores these settings is malformed. " +
                         "Please contact Support.";
        } else {
            devMessage = "This setting could not be changed. An unspecified type of error occurred. Please contact Support";
        }

        return new SettingErrorReport(settingName, devMessage, detailsMessage);
    }

    /**
     * Text for a failed setting change. title completes the dialog's "Could not ..." heading,
     * message is shown to the user, and details go to the log.
     */
    public static class SettingErrorReport {
        public final String title;
        public final String message;
        public final String details;

        public SettingErrorReport(String title, String message, String details) {
            this.title = title;
            this.message = message;
            this.details = details;
        }

        public void showErrorDialog() {
            // No dialog is shown while tests run.
            if(!TestGeneious.isRunningTest()) {
                Dialogs.showMessageDialog(message, "Could not " + title, null, Dialogs.DialogIcon.WARNING);
            }
        }

        public void logError() {
            Logs.warning(details);
        }
    }


    @Nullable
    public static <E> E readOptionValue(VmOptionType<E> type) throws IOException, VmOptionsFileWasMalformedException, VmOptionWasMalformedException {
        // getLocation throws IllegalArgumentException for an option type with no registered
        // location.
        return parseOptionValue(getLocation(type).read(), type);
    }

    /**
     * The maximum memory (MB) set in the user's custom vm options file. That file is read after the max memory
     * file, so its -Xmx wins over the one the program writes.
     * @return the maximum memory in MB, or null if the custom vm options don't set it
     */
    @Nullable
    public static Integer getMaxMemoryOverride() throws IOException, VmOptionsFileWasMalformedException, VmOptionWasMalformedException {
        if (!VmOptionsConfigLocation.CUSTOM.canRead()) {
            return null;
        }
        return parseOptionValue(VmOptionsConfigLocation.CUSTOM.read(), maxHeapOption);
    }

    /**
     * Null when no line belongs to the option. A line the option recognizes but cannot parse, such
     * as -Xmxm, throws VmOptionWasMalformedException here.
     */
    @Nullable
    public static <E> E parseOptionValue(List<String> existingLines, VmOptionType<E> type) throws VmOptionWasMalformedException {
        ListIterator<String> listIterator = findOptionIterator(existingLines, type);
        if (listIterator == null) {
            return null;
        } else {
            // previous() is how the matching line is taken from the iterator that
            // findOptionIterator returns.
            String line = listIterator.previous();
            return type.parseOption(line);
        }
    }

    /**
     * A line matches when parseOption gives a value or throws VmOptionWasMalformedException. A
     * malformed line of this option therefore still counts as its line, and it is the line
     * replaceOption overwrites.
     */
    @Nullable
    static <E> ListIterator<String> findOptionIterator(List<String> fileLines, final VmOptionType<E> option) {
        return ListSearch.findFirst(fileLines, new Function<String, Boolean>() {
            @Override
            public Boolean apply(@Nullable String input) {
                try {
                    return option.parseOption(input) != null;
                } catch (VmOptionWasMalformedException e) {
                    return true;
                }
            }
        });
    }

    /**
     * The options in substitutions are merged into vmOptions using every generator in
     * VmOptionSubstitutions.allSubstitutions, and the resulting list is returned.
     */
    public static List<String> applySubstitutions(List<String> vmOptions, List<String> substitutions) {
        Substitution.ListSubstituter substituter = new Substitution(VmOptionSubstitutions.allSubstitutions).newSubstituter(vmOptions);
        substituter.addStrings(substitutions);
        return substituter.getItems();
    }

    public static class HeapSizeOption implements VmOptionType<Integer> {
        private final String prefix;
        public final Pattern pattern;

        public HeapSizeOption(String prefix) {
            this.prefix = prefix;
            // Anchored at both ends, so a line must be exactly the prefix, optional digits and one
            // unit letter, e.g. -Xmx4g. The prefix goes into the regex unquoted.
            this.pattern = Pattern.compile("^" + prefix + "([0-9]*)([kKmMgG])$");
        }

        /**
         * Returns megabytes, or null when the line is another option. A k size is divided by 1024
         * with integer division, so -Xmx512k gives 0. A g size is multiplied by 1024, so -Xmx2g
         * gives 2048, and m is kept. Empty or too-long digits, as in -Xmxg, throw
         * VmOptionWasMalformedException.
         */
        public Integer parseHeapSize(String line) throws VmOptionWasMalformedException {
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                String heapSizeStr = matcher.group(1);
                String postFix = matcher.group(2);
                int heapSize;
                try {
                    heapSize = Integer.parseInt(heapSizeStr);
                } catch (NumberFormatException e) {
                    throw new VmOptionWasMalformedException(e);
                }
                if (postFix.equalsIgnoreCase("k")) {
                    heapSize /= 1024;
                } else if (postFix.equalsIgnoreCase("g")) {
                    heapSize *= 1024;
                }
                return heapSize;
            } else {
                return null;
            }
        }

        /**
         * Always writes megabytes, so a value read as 2048 from -Xmx2g is written back as
         * -Xmx2048M.
         */
        public String formatHeapSize(Integer value) {
            return prefix + value + "M";
        }

        @Override
        public String formatOption(Integer value) {
            return formatHeapSize(value);
        }

        @Override
        public Integer parseOption(String input) throws VmOptionWasMalformedException {
            return parseHeapSize(input);
        }
    }


    /**
     * softMaxHeapOption and MIN_MEMORY_OPTION share the max-memory location with maxHeapOption,
     * and each recognizes only its own prefix.
     */
    public static final HeapSizeOption maxHeapOption = new HeapSizeOption("-Xmx");
    public static final HeapSizeOption softMaxHeapOption = new HeapSizeOption("-XX:SoftMaxHeapSize=");
    public static final HeapSizeOption MIN_MEMORY_OPTION = new HeapSizeOption("-Xms");

    public static final VmOptionType<Boolean> useSystemProxiesOption = new VmOptionType<Boolean>() {
        public final String optionName = "-Djava.net.useSystemProxies";
        public final Pattern optionPattern = Pattern.compile("^" + Pattern.quote(optionName) + "=(.*)$");

        @Override
        public String formatOption(Boolean value) {
            return formatEnabled(value);
        }

        @Override
        public Boolean parseOption(String input) throws VmOptionWasMalformedException {
            return parseEnabled(input);
        }

        // Boolean.valueOf makes "true" in any case true and any other value, even an empty one,
        // false. The result is null only when the line is a different option.
        public Boolean parseEnabled(String line) throws VmOptionWasMalformedException {
            Matcher matcher = this.optionPattern.matcher(line);
            if (matcher.find()) {
                String valueStr = matcher.group(1);
                return Boolean.valueOf(valueStr);
            } else {
                return null;
            }
        }

        // Written in lower case, e.g. -Djava.net.useSystemProxies=true.
        public String formatEnabled(Boolean enabled) {
            return optionName + "=" + Boolean.toString(enabled).toLowerCase();
        }
    };

    /**
     * An option that exists only as a bare flag. A line equal to the flag reads as true and
     * anything else reads as null, so it never reads as false.
     */
    public static class FlagOption implements VmOptionType<Boolean> {
        private final String flag;

        protected FlagOption(String flag) {
            this.flag = flag;
        }

        public Boolean parseFlag(String line) throws VmOptionWasMalformedException {
            return line.equals(flag) ? true : null;
        }

        /**
         * The flag is written whatever the value.
         */
        public String formatFlag(Boolean existingOption) {
            return flag;
        }

        @Override
        public String formatOption(Boolean value) {
            return formatFlag(value);
        }

        @Override
        public Boolean parseOption(String input) throws VmOptionWasMalformedException {
            return parseFlag(input);
        }
    }

    public static final VmOptionType<Boolean> concMarkSweepOption = new FlagOption("-XX:+UseConcMarkSweepGC");

    public static final VmOptionType<String> macAppearanceOption = new VmOptionType<String>() {
        public final String optionName = "-Dapple.awt.application.appearance";
        public final Pattern optionPattern = Pattern.compile("^" + Pattern.quote(optionName) + "=(.*)$");

        @Override
        public String formatOption(String value) {
            return formatAppearance(value);
        }

        @Override
        public String parseOption(String input) throws VmOptionWasMalformedException {
            return parseAppearance(input);
        }

        // Returns the text after '=' as it stands, e.g. NSAppearanceNameDarkAqua.
        public String parseAppearance(String line) throws VmOptionWasMalformedException {
            Matcher matcher = this.optionPattern.matcher(line);
            if (matcher.find()) {
                return matcher.group(1);
            } else {
                return null;
            }
        }

        public String formatAppearance(String appearance) {
            return optionName + "=" + appearance;
        }
    };

    /**
     * Filled by the static block below. That block must stay after the option fields it uses, or
     * it would register null keys, because static initializers run in textual order.
     * macAppearanceOption is added only on Mac.
     */
    private static final Map<VmOptionType<?>, VmOptionsConfigLocation> optionLocations = new HashMap<>();
    static {
        optionLocations.put(maxHeapOption, VmOptionsConfigLocation.MAX_MEMORY);
        optionLocations.put(softMaxHeapOption, VmOptionsConfigLocation.MAX_MEMORY);
        optionLocations.put(MIN_MEMORY_OPTION, VmOptionsConfigLocation.MAX_MEMORY);
        optionLocations.put(useSystemProxiesOption, VmOptionsConfigLocation.USE_SYSTEM_PROXIES);
        if (SystemUtilities.isMac()) {
            optionLocations.put(macAppearanceOption, VmOptionsConfigLocation.THEME);
        }
    }

    /**
     * An unregistered type throws IllegalArgumentException, and a registered type mapped to null
     * throws IllegalStateException.
     */
    private static <E> VmOptionsConfigLocation getLocation(VmOptionType<E> type) {
        if (!optionLocations.containsKey(type)) {
            throw new IllegalArgumentException("Unknown vm option: " + type);
        }
        final VmOptionsConfigLocation location = optionLocations.get(type);
        if (location != null) {
            return location;
        }
        throw new IllegalStateException("Cannot find the vm option location: " + type);
    }

    /**
     * Changes the map's values in place and returns the same map.
     */
    public static <K, Z extends Map<K, String>> Z unquoteMapValues(Z map) {
        for (Map.Entry<K, String> kvEntry : map.entrySet()) {
            kvEntry.setValue(unquote(kvEntry.getValue()));
        }
        return map;
    }

    /**
     * Changes the list's elements in place and returns the same list.
     */
    public static <Z extends List<String>> Z unquoteListValues(Z list) {
        for (int i = 0; i < list.size(); i++) {
            list.set(i, unquote(list.get(i)));
        }
        return list;
    }

    /**
     * Only strings holding a space or tab are changed. Such a string quoted at both ends is kept;
     * otherwise every double quote is removed, so a "b becomes a b. Without whitespace, "ab" stays
     * as it is.
     */
    public static String unquote(String input) {
        if (input.contains("\t") || input.contains(" ")) {
            if (input.startsWith("\"") && input.endsWith("\"")) {
                return input;
            } else {
                return input.replace("\"", "");
            }
        }
        return input;
    }
}
