/*
 * Models the on-disk files that hold JVM option lists, and reads and rewrites the options inside
 * them. At class load, static factories build each well-known location once. Each picks a
 * directory (a given one, or the per-user config directory from VmOptionsPaths), creates a missing
 * .vmoptions file and seeds it with a warning header, and falls back to a NONE location when that
 * fails. A ConfigFormat decides which span of a file holds the options and how to parse and
 * serialize them. Read and write strip '#' lines, ask the format for that span, then parse or
 * replace only it.
 */
package com.nordedex.iseek.application.vmoptions;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.parsers.TokenParser;
import com.nordedex.utilities.parsing.implementations.StringInput;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A location of a Geneious VM options file, together with the format used to read and write the options in it.
 */
public class VmOptionsConfigLocation {
    // The headers must be initialized before the static locations below, which write them to new files.
    private static final String FULL_HEADER =
          "######################################################################" + System.lineSeparator()
        + "# WARNING: SYSTEM CONFIGURATION FILE" + System.lineSeparator()
        + "######################################################################" + System.lineSeparator()
        + "# This file contains critical VM options for Geneious Prime." + System.lineSeparator()
        + "# DO NOT modify these settings." + System.lineSeparator()
        + "# Incorrect modifications may result in:" + System.lineSeparator()
        + "#     - Application crashes" + System.lineSeparator()
        + "#     - Performance issues" + System.lineSeparator()
        + "#     - Data corruption or loss" + System.lineSeparator();

    /**
     * Seeded into the custom and custom-admin files. Unlike FULL_HEADER it leaves out the
     * do-not-modify line and adds backup and support advice.
     */
    private static final String CUSTOM_HEADER =
          "######################################################################" + System.lineSeparator()
        + "# WARNING: SYSTEM CONFIGURATION FILE" + System.lineSeparator()
        + "######################################################################" + System.lineSeparator()
        + "# This file contains critical VM options for Geneious Prime." + System.lineSeparator()
        + "# Incorrect modifications may result in:" + System.lineSeparator()
        + "#     - Application crashes" + System.lineSeparator()
        + "#     - Performance issues" + System.lineSeparator()
        + "#     - Data corruption or loss" + System.lineSeparator()
        + "# Always backup this file before making any changes." + System.lineSeparator()
        + "# Consult documentation or contact support if modifications are needed" + System.lineSeparator();

    /**
     * NONE marks a location with no usable file; getCannotReadReason and getCannotWriteReason then
     * both return a reason, so read and write refuse.
     */
    final LocationType locationType;
    final ConfigFormat format;
    /**
     * Null for NONE locations: when the file could not be created, when no config directory is
     * available, or for platforms where the theme or custom-admin file is not used.
     */
    @Nullable final File file;
    /**
     * Each factory runs during class initialization, so first use of this class may create
     * directories and files on disk.
     */
    public static final VmOptionsConfigLocation MAX_MEMORY = createMaxMemoryLocation();
    public static final VmOptionsConfigLocation USE_SYSTEM_PROXIES = createSystemProxiesLocation();
    public static final VmOptionsConfigLocation THEME = createThemeLocation();
    public static final VmOptionsConfigLocation CUSTOM = createCustomLocation();
    public static final VmOptionsConfigLocation CUSTOM_ADMIN = createCustomAdminLocation();


    /**
     * On Windows and Linux a new file gets the header followed by -Xmx0M; other platforms get only
     * the header. A failed write is only logged, leaving an empty file that still counts as a
     * usable location.
     */
    static VmOptionsConfigLocation createMaxMemoryLocation() {
        Consumer<File> maxMemDefaultValue;
        if (SystemUtilities.isWindows() || SystemUtilities.isLinux()) {
            maxMemDefaultValue = (jvmArgumentsFile) -> {
                try {
                    FileUtilities.writeTextToFile(jvmArgumentsFile, FULL_HEADER + "-Xmx0M");
                } catch (IOException e) {
                    Logs.warning("Failed to write `-Xmx0M` to " + jvmArgumentsFile + ": " + e.getMessage());
                }
            };
        } else {
            maxMemDefaultValue = createTextWriter(FULL_HEADER);
        }
        return createLocation("Geneious.maxmemory", maxMemDefaultValue, Optional.empty());
    }

    /**
     * A new file is seeded with FULL_HEADER only.
     */
    static VmOptionsConfigLocation createSystemProxiesLocation() {
        return createLocation("Geneious.useSystemProxies", createTextWriter(FULL_HEADER), Optional.empty());
    }

    /**
     * The theme file is used only on macOS; elsewhere the location is NONE with a null format and
     * file, so canRead and canWrite return false.
     */
    static VmOptionsConfigLocation createThemeLocation() {
        if (SystemUtilities.isMac()) {
            return createLocation("Geneious.theme", createTextWriter(FULL_HEADER), Optional.empty());
        }
        return new VmOptionsConfigLocation(LocationType.NONE, null, null);
    }

    /**
     * A new file is seeded with CUSTOM_HEADER, the variant that leaves out the do-not-modify line.
     */
    static VmOptionsConfigLocation createCustomLocation() {
        return createLocation("Geneious.custom", createTextWriter(CUSTOM_HEADER), Optional.empty());
    }

    /**
     * The reverse of the theme rule: every platform except macOS gets this file. "." resolves
     * against the working directory, so the file is ./Geneious.customAdmin.vmoptions rather than
     * one in the user config directory.
     */
    static VmOptionsConfigLocation createCustomAdminLocation() {
        if (SystemUtilities.isMac()) {
            return new VmOptionsConfigLocation(LocationType.NONE, null, null);
        }
        return createLocation("Geneious.customAdmin", createTextWriter(CUSTOM_HEADER), Optional.of(Path.of(".")));
    }


    /**
     * Creates a location for the given file name in the given directory, or in the user config directory if none is
     * given. If the file doesn't exist yet it is created and the default value is written to it.
     */
    private static VmOptionsConfigLocation createLocation(String fileBaseName, Consumer<File> defaultValueIfFileDoesnt, Optional<Path> targetDirectoryPreSetIfPossible) {
        // Every location built here uses the whole-file format, serializing with CRLF on Windows
        // and LF elsewhere.
        ConfigFormat format = new WholeFileFormat(SystemUtilities.isWindows());
        if (targetDirectoryPreSetIfPossible.isEmpty()) {
            targetDirectoryPreSetIfPossible = VmOptionsPaths.getUserConfigDirectory();
            if (targetDirectoryPreSetIfPossible.isEmpty()) {
                // Unlike the NONE locations built directly, this one keeps its format even though
                // it has no file.
                return new VmOptionsConfigLocation(LocationType.NONE, format, null);
            }
        }
        String fileName = fileBaseName + ".vmoptions";
        File file = VmOptionsPaths.resolveFile(targetDirectoryPreSetIfPossible.get(), fileName);
        LocationType locationType = LocationType.USER_CONFIG_FILE;
        // An existing file is left untouched; only a newly created one receives default content.
        if (!FileUtilities.exists(file)) {
            try {
                // Opening and closing the stream creates an empty file. If this throws, the
                // location degrades to NONE with a null file. The default writer runs only after
                // creation succeeded.
                new FileOutputStream(file).close();
                if (defaultValueIfFileDoesnt != null) {
                    defaultValueIfFileDoesnt.accept(file);
                }
            } catch (IOException e) {
                Logs.severe("Cannot create jvm arguments file " + file + ": " + e.getMessage());
                locationType = LocationType.NONE;
                file = null;
            }
        }
        return new VmOptionsConfigLocation(locationType, format, file);
    }

    /**
     * Static helpers that choose and resolve the directories where VM options files live.
     */
    public static class VmOptionsPaths {

        /**
         * @return the per-user Geneious preferences directory, created if needed, or empty if it cannot be used.
         * When not running an installed build, ./DevVmOptions is used instead.
         */
        public static Optional<Path> getUserConfigDirectory() {


            // Non-release builds use a DevVmOptions folder relative to the working directory, with
            // no existence or directory checks.
            if (!ProductName.isReleaseBuild()) {
                return Optional.of(Path.of("./DevVmOptions"));
            }
            // Windows bases the path on the APPDATA environment variable, other systems on
            // user.home; if either is missing there is no directory.
            String preferencesDirectory = SystemUtilities.isWindows() ? System.getenv("APPDATA") : System.getProperty("user.home");
            if (preferencesDirectory == null) {
                return Optional.empty();
            }

            // With user.home /home/a this gives /home/a/.Geneious on Linux, and
            // /home/a/Library/Preferences/Geneious on macOS.
            File result;
            if (SystemUtilities.isWindows()) {
                result = new File(preferencesDirectory, "Geneious");
            } else if (SystemUtilities.isMac()) {
                result = new File(preferencesDirectory, "Library/Preferences/Geneious");
            } else {
                result = new File(preferencesDirectory, ".Geneious");
            }

            // A missing directory is created with its parents; if creation fails, or the path
            // exists but is not a directory, the result is empty.
            if (!FileUtilities.exists(result)) {
                // The directory doesn't exist yet.
                if (!result.mkdirs()) {
                    return Optional.empty();
                }
            } else if (!result.isDirectory()) {
                return Optional.empty();
            }
            return Optional.of(result.toPath());
        }

        public static File resolveFile(@Nonnull Path path, @Nonnull String fileName) {
            return path.resolve(fileName).toFile();
        }
    }

    /**
     * A location uses a format in three steps on comment-stripped text: findContentInterval
     * locates the options, parse reads that substring, and serialize produces the replacement for
     * that same span.
     */
    public interface ConfigFormat {
        /**
         *
         * @param originalVmArgsFileContent has no comments
         * @return the interval of the options within the content.
         * @throws IOException if the options cannot be found
         */
        Interval findContentInterval(String originalVmArgsFileContent) throws IOException;

        String serialize(List<String> jvmOption);

        List<String> parse(String vmArgsFileContent) throws ParsingFailedException;
    }

    /**
     * Supplies separator-based serializing and token-based parsing; subclasses give only the
     * separator and the TokenParser.
     */
    public static abstract class AbstractConfigFormat implements ConfigFormat {

        abstract String getSeparator();

        @Override
        public String serialize(List<String> jvmOption) {
            // For example, ["-Xmx4G", "-Dx=1"] with "\n" gives "-Xmx4G\n-Dx=1".
            return StringUtilities.join(getSeparator(), jvmOption);
        }

        abstract TokenParser<String> getParsingFormat();

        @Override
        public List<String> parse(String vmArgsFileContent) throws ParsingFailedException {
            // A parse error propagates as ParsingFailedException, which read wraps as a
            // malformed-file error.
            StringInput input = new StringInput(vmArgsFileContent);
            VmOptionListParser vmOptionListParser = new VmOptionListParser(getParsingFormat());
            return vmOptionListParser.parse(input);
        }
    }

    /**
     * Treats all of the comment-stripped content as the option list, one option per line.
     */
    public static class WholeFileFormat extends AbstractConfigFormat {
        private final boolean windows;
        public WholeFileFormat(boolean windows) {
            this.windows = windows;
        }

        @Override
        public Interval findContentInterval(String originalVmArgsFileContent) {
            // Because the span is the whole string, a write replaces all non-comment text.
            return new Interval(0, originalVmArgsFileContent.length());
        }

        @Override
        public TokenParser<String> getParsingFormat() {
            return VmOptionListParser.newlineSeparatorParser;
        }

        @Override
        public String getSeparator() {
            // The flag affects only serializing; parsing always uses the newline parser.
            return windows ? "\r\n" : "\n";
        }
    }

    /**
     * Holds the options as one space-separated string inside the <string> element that follows an
     * architecture-specific key.
     */
    public static class ArchitectureKeyFormat extends AbstractConfigFormat {
        private final boolean is64Bit;

        public ArchitectureKeyFormat(boolean is64Bit) {
            this.is64Bit = is64Bit;
        }

        @Override
        public Interval findContentInterval(String originalVmArgsFileContent) throws IOException {
            String arch = is64Bit ? "VMOptions.x86_64" : "VMOptions.i386";
            String archKey = "<key>"+arch+"</key>";
            String stringStart = "<string>";

            // Example: for "<key>VMOptions.x86_64</key><string>-Xmx1g</string>" the key starts at
            // 0, <string> is found at 27, from is 35, and "</string>" is at 41, giving the span
            // [35, 41) = "-Xmx1g".
            int archNameStart = originalVmArgsFileContent.indexOf(archKey);
            int stringIndex = archNameStart < 0 ? -1 : originalVmArgsFileContent.indexOf(stringStart, archNameStart);
            // When stringIndex is -1, from is still computed, but to is then -1 and the method
            // throws, so that from is never returned.
            int from = stringIndex + stringStart.length();

            int to = stringIndex < 0 ? -1 : originalVmArgsFileContent.indexOf("</string>", from);
            if (to < 0) {
                throw new IOException("Could not find " + arch + " in the VM options file");
            }
            return new Interval(from, to);
        }

        @Override
        public TokenParser<String> getParsingFormat() {
            return VmOptionListParser.spaceSeparatorParser;
        }

        @Override
        public String getSeparator() {
            return " ";
        }
    }

    /**
     * Holds the options as <string> entries in the <array> that follows a JVMOptions key.
     */
    public static class PlistFormat implements ConfigFormat {
        /**
         * The array pattern needs at least one non-empty <string> entry, so an empty array is not
         * found. The trailing \s* pulls whitespace after </array> into the span.
         */
        private static final String PLIST_ARRAY_PATTERN = "<key>JVMOptions</key>\\s*<array>\\s*(<string>[^<]+</string>\\s*)+</array>\\s*";
        private static final String PLIST_STRING_PATTERN = "<string>([^<]+)</string>";

        @Override
        public Interval findContentInterval(String originalVmArgsFileContent) throws IOException {
            Pattern pattern = Pattern.compile(PLIST_ARRAY_PATTERN);
            Matcher matcher = pattern.matcher(originalVmArgsFileContent);

            if (matcher.find()) {
                // The span runs from <key> to after the array, so serialize's output, which
                // includes the key, replaces both together.
                return new Interval(matcher.start(), matcher.end());
            }
            throw new IOException("Could not find JVMOPtions in Info.plist");
        }

        @Override
        public List<String> parse(String vmArgsFileContentWithoutComments) {
            List<String> extractedStrings = new ArrayList<>();
            Pattern pattern = Pattern.compile(PLIST_STRING_PATTERN);
            Matcher matcher = pattern.matcher(vmArgsFileContentWithoutComments);

            while (matcher.find()) {
                extractedStrings.add(matcher.group(1));
            }

            return extractedStrings;
        }

        @Override
        public String serialize(List<String> jvmOption) {
            StringBuilder formatted = new StringBuilder();
            // Example: ["-Xmx1g"] becomes
            // "<key>JVMOptions</key>\n<array>\n<string>-Xmx1g</string>\n</array>\n", always with
            // LF separators.
            formatted.append("<key>JVMOptions</key>\n");
            formatted.append("<array>\n");

            formatted.append(StringUtilities.join("\n", Collections2.transform(jvmOption, new Function<String, String>() {
                @Nonnull
                @Override
                public String apply(@Nullable String input) {
                    return "<string>" + input + "</string>";
                }
            })));
            formatted.append("\n</array>\n");

            return formatted.toString();
        }
    }

    /**
     * Writes the header as the whole file content; an IOException is logged as a warning and not
     * passed on.
     */
    private static Consumer<File> createTextWriter(String header) {
        return (jvmArgumentsFile) -> {
            try {
                FileUtilities.writeTextToFile(jvmArgumentsFile, header);
            } catch (IOException e) {
                Logs.warning("Failed to write comments to " + jvmArgumentsFile + ": " + e.getMessage());
            }
        };
    }

    public VmOptionsConfigLocation(LocationType locationType, ConfigFormat format, File file) {
        this.locationType = locationType;
        this.format = format;
        this.file = file;
    }

    /**
     * @param directory the directory where the search starts, or null for the current working directory. It is
     *                  included in the search, followed by its parent directories.
     * @return the file if found, otherwise null
     */
    static File findFileUpwards(File directory, String name) {
        // A null directory means the working directory. A missing user.dir property, or a working
        // directory that does not exist, raises IllegalStateException.
        if (directory == null) {
            String userDir = System.getProperty("user.dir");
            if (userDir == null) {
                throw new IllegalStateException("user.dir is null but should point to the current working directory");
            }
            directory = new File(userDir);
            if (!FileUtilities.exists(directory)) {
                throw new IllegalStateException("Current working directory does not exist");
            }
        }

        File maybeFile = new File(directory, name);
        // Checks the start directory first, then each parent up to the root. For /a/b and name x
        // it tries /a/b/x, /a/x, then /x.
        while (directory.getParentFile() != null && !FileUtilities.exists(maybeFile)) {
            directory = directory.getParentFile();
            maybeFile = new File(directory, name);
        }

        // The loop also stops at the root without a match, so the last candidate must be checked
        // again.
        if (!FileUtilities.exists(maybeFile)) {
            return null;
        }
        return maybeFile;
    }

    /**
     * Whether a location may be written to at all, before any file permission check.
     */
    public enum LocationType {
        NONE(false),
        USER_CONFIG_FILE(true);

        public final boolean canTryAndWriteTo;
        LocationType(boolean canTryAndWriteTo) {
            this.canTryAndWriteTo = canTryAndWriteTo;
        }
    }

    private static final String NOT_RUNNING_MESSAGE = "This instance of Geneious isn't currently running with a VM options file";

    /**
     * @return the reason the file can't be read, or null if it can be read.
     */
    @Nullable
    public String getCannotReadReason() {
        // Checks only that a file is set and the type is not NONE; whether the file exists or is
        // readable is left to the actual read.
        if (file == null || locationType == LocationType.NONE) {
            return NOT_RUNNING_MESSAGE + ", so it cannot be read from.";
        } else  {
            return null;
        }
    }

    /**
     * @return the reason the file can't be written, or null if it can be written.
     */
    @Nullable
    public String getCannotWriteReason() {
        // Checked in order: a missing file or NONE type, then the type's write flag, then the file
        // system's write permission for this process.
        if (file == null || locationType == LocationType.NONE) {
            return NOT_RUNNING_MESSAGE + ", so it cannot be written to.";
        } else if (!locationType.canTryAndWriteTo) {
            return "Cannot write to the VM options file, as it is in a read-only state." +
                    (ProductName.isReleaseBuild()? "" : "\n\nSince you're running from dev, Geneious probably can't write to it.");
        } else if (!file.canWrite()) {
            // On Windows the message adds a hint about running as administrator.
            String possibleWinMessage = SystemUtilities.isWindows() ? "\nIf you are using Windows Vista or later you must run Geneious as an administrator (right click on Geneious and choose \"Run as administrator\")." : "";
            return "You do not have permission to modify the file " + file.getAbsolutePath() + possibleWinMessage;
        } else {
            return null;
        }
    }

    @Nullable
    public File getFile() {
        return file;
    }

    /**
     * @return the jvm arguments in the jvm arguments (config) file.
     */
    public List<String> read() throws IOException, VmOptionsFileWasMalformedException {
        // Calling this while a reason exists throws an unchecked exception. Parse errors are
        // wrapped as VmOptionsFileWasMalformedException, while IOExceptions from reading or
        // locating the span pass through.
        if (getCannotReadReason() != null) {
            throw new BadAttemptToReadVmOptionsException("Please check getCannotReadReasonIfAny() before you call this. " + getCannotReadReason());
        }
        try {
            return readFromFile(file, format);
        } catch (ParsingFailedException e) {
            throw new VmOptionsFileWasMalformedException(e);
        }
    }

    public static List<String> readFromFile(File file, ConfigFormat format) throws IOException, ParsingFailedException {
        String content = FileUtilities.getTextFromFile(file);
        return parseContent(content, format);
    }

    public static List<String> parseContent(String content, ConfigFormat format) throws IOException, ParsingFailedException {
        // Drops lines whose trimmed text starts with '#' and joins the rest with the platform
        // separator. The format's interval refers to this stripped text, not to the raw file.
        String vmArgsFileContentWithoutComments = content.lines()
                                                  .filter(line -> !line.trim().startsWith("#"))
                                                  .collect(Collectors.joining(System.lineSeparator()));

        Interval imMiddle = format.findContentInterval(vmArgsFileContentWithoutComments);
        return format.parse(vmArgsFileContentWithoutComments.substring(imMiddle.getFrom(), imMiddle.getToExclusive()));
    }

    public void write(List<String> jvmOption) throws IOException {
        // As with read, callers must check canWrite first, or an unchecked exception is thrown.
        if (getCannotWriteReason() != null) {
            throw new BadAttemptToWriteVmOptionsException("Please check getCannotWriteReasonIfAny() before you call this. " + getCannotWriteReason());
        }
        writeToFile(jvmOption, file, format);
    }

    static void writeToFile(List<String> jvmOption, File file, ConfigFormat format) throws IOException {
        // The current file is read first because only the format's span is replaced; the rest of
        // the content is kept.
        String fileContents = FileUtilities.getTextFromFile(file);


        // Remove existing comments for processing
        String fileContentsWithoutComments = fileContents.lines()
                                                        .filter(line -> !line.trim().startsWith("#"))
                                                        .collect(Collectors.joining(System.lineSeparator()));

        // Find start and end of the config section in the file (given there aren't comments)
        Interval configSectionInterval = format.findContentInterval(fileContentsWithoutComments);

        // Everything outside the interval in the stripped text is kept unchanged around this new
        // text.
        String modifiedContent = format.serialize(jvmOption);

        // Replace the config section in the file (comments excluded)
        String finalContent = fileContentsWithoutComments.substring(0, configSectionInterval.getFrom())
                + modifiedContent
                + fileContentsWithoutComments.substring(configSectionInterval.getToExclusive());

        // Insert comments and blank lines at their original line numbers.
        Map<Integer, String> commentLines = new LinkedHashMap<>();
        // Records every comment line and every blank line of the original file under its original
        // zero-based line number, in ascending order.
        AtomicInteger index = new AtomicInteger();
        fileContents.lines().forEach(line -> {
            int lineNumber = index.getAndIncrement();
            if (line.trim().startsWith("#") || line.trim().isEmpty()) {
                commentLines.put(lineNumber, line);
            }
        });

        // Inserting in ascending order places each recorded line at its original index, counted
        // after the earlier insertions. An index past the end is appended. Example: "# a" then
        // "-Xmx1g", written with ["-Xmx2g"], gives lines ["-Xmx2g"], then ["# a", "-Xmx2g"].
        List<String> finalContentLines = finalContent.lines().collect(Collectors.toList());
        for (Map.Entry<Integer, String> entry : commentLines.entrySet()) {
            int lineNumber = entry.getKey();
            String comment = entry.getValue();

            if (lineNumber > finalContentLines.size()) {
                finalContentLines.add(comment);
            } else {
                finalContentLines.add(lineNumber, comment);
            }
        }

        // Lines are joined with the platform separator, with no trailing separator.
        String result = finalContentLines.stream().collect(Collectors.joining(System.lineSeparator()));

        // Write back to the file
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(result);
        }
    }


    /**
     * True exactly when getCannotReadReason returns null.
     */
    public boolean canRead() {
        return getCannotReadReason() == null;
    }

    /**
     * True exactly when getCannotWriteReason returns null.
     */
    public boolean canWrite() {
        return getCannotWriteReason() == null;
    }

    /**
     * Unchecked base for calling read or write while the matching reason method reports a reason.
     */
    public static class BadAttemptToAccessVmOptionsFileException extends RuntimeException {
        public BadAttemptToAccessVmOptionsFileException(String message) {
            super(message);
        }

        public BadAttemptToAccessVmOptionsFileException(String message, Throwable cause) {
            super(message, cause);
        }

        public BadAttemptToAccessVmOptionsFileException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Thrown by read when getCannotReadReason is non-null.
     */
    public static class BadAttemptToReadVmOptionsException extends BadAttemptToAccessVmOptionsFileException {

        public BadAttemptToReadVmOptionsException(String message) {
            super(message);
        }

        public BadAttemptToReadVmOptionsException(String message, Throwable cause) {
            super(message, cause);
        }

        public BadAttemptToReadVmOptionsException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Thrown by write when getCannotWriteReason is non-null.
     */
    public static class BadAttemptToWriteVmOptionsException extends BadAttemptToAccessVmOptionsFileException {

        public BadAttemptToWriteVmOptionsException(String message) {
            super(message);
        }

        public BadAttemptToWriteVmOptionsException(String message, Throwable cause) {
            super(message, cause);
        }

        public BadAttemptToWriteVmOptionsException(Throwable cause) {
            super(cause);
        }
    }
}
