package com.nordedex.geneious.publicapi.utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jebl.util.ProgressListener;

/**
 * Files and directories: reading and writing text, copying, deleting, zipping, temporary files, and asking the
 * user for a file.
 */
public final class FileUtilities {

    /**
     * What the program provides at start-up.
     */
    public interface Implementation {
        /**
         * @param fileSelectionType {@link java.awt.FileDialog#LOAD} or {@link java.awt.FileDialog#SAVE}
         * @return the file the user chose, or null if they cancelled
         */
        File getUserSelectedFile(String title, FilenameFilter filter, int fileSelectionType);

        /**
         * @return the file the user chose to save to, or null if they cancelled
         */
        File getUserSelectedSaveFile(String approveButtonText, String title, String defaultFileName, String defaultFilterExtension);

        /**
         * @return the folder for temporary files inside the program's data directory
         */
        File getGeneiousUserDataDirectoryTempFolder();

        /**
         * Reports an error that the program worked around, so that it can still be looked into.
         */
        void addMaskedError(String error);
    }

    /**
     * What {@link #copyFile} does when the target already exists.
     */
    public enum TargetExistsAction {
        /** Replace the target. */
        Overwrite,
        /** Leave the target as it is and copy nothing. */
        Skip,
        /** Throw an IOException. */
        Fail
    }

    /**
     * When to try again if a file can't be deleted at once (e.g. because another program has it open on Windows).
     */
    public enum RetryPolicy {
        /** Try a few more times now before returning. */
        Now,
        /** Return at once, and keep trying in the background. */
        Later
    }

    private static final int RETRY_ATTEMPTS = 10;
    private static final long RETRY_DELAY_MILLIS = 100;
    private static final long RETRY_LATER_DELAY_MILLIS = 5000;
    private static final int BUFFER_SIZE = 64 * 1024;

    private static volatile Implementation implementation;

    private static final Set<File> deleteOnExit = new LinkedHashSet<>();
    private static boolean deleteOnExitHookAdded = false;

    private FileUtilities() {
    }

    /**
     * Called once at start-up by the program.
     */
    public static void setImplementation(Implementation implementation) {
        FileUtilities.implementation = implementation;
    }

    private static Implementation getImplementation() {
        Implementation current = implementation;
        if (current == null) {
            throw new IllegalStateException("FileUtilities has no implementation yet: the program installs it at start-up");
        }
        return current;
    }

    /**
     * Asks the user to choose a file.
     *
     * @param fileSelectionType {@link java.awt.FileDialog#LOAD} or {@link java.awt.FileDialog#SAVE}
     * @return the chosen file, or null if the user cancelled
     */
    public static File getUserSelectedFile(String title, FilenameFilter filter, int fileSelectionType) {
        return getImplementation().getUserSelectedFile(title, filter, fileSelectionType);
    }

    /**
     * Asks the user for a file to save to.
     *
     * @return the chosen file, or null if the user cancelled
     */
    public static File getUserSelectedSaveFile(String approveButtonText, String title, String defaultFileName, String defaultFilterExtension) {
        return getImplementation().getUserSelectedSaveFile(approveButtonText, title, defaultFileName, defaultFilterExtension);
    }

    /**
     * @return true if the file is not null and exists
     */
    public static boolean exists(File file) {
        return file != null && file.exists();
    }

    /**
     * @return true if a file exists at the path
     */
    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * @return the canonical path of the file, or its absolute path if the canonical one can't be found
     */
    public static String getCanonicalOrAbsolutePath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    /**
     * @return the part of the file's name after the last dot, without the dot; "" if there is none
     */
    public static String getFileNameExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot + 1) : "";
    }

    /**
     * @return the file's name without the part from the last dot on
     */
    public static String getFileNameWithoutExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * @param replacement what to put in place of each character that is not allowed in file names
     * @return the name with the characters that Windows, macOS or Linux don't allow in file names replaced
     */
    public static String getLegalFileName(String name, String replacement) {
        StringBuilder legal = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 32 || "\\/:*?\"<>|".indexOf(c) >= 0) {
                legal.append(replacement);
            } else {
                legal.append(c);
            }
        }
        String result = legal.toString().trim();
        // Windows doesn't allow names ending with a dot or space
        while (result.endsWith(".") || result.endsWith(" ")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * @return the file's text, read as UTF-8
     */
    public static String getTextFromFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Writes the text to the file as UTF-8, replacing what it held.
     */
    public static void writeTextToFile(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Opens the file for reading, trying again for a short while if it can't be opened at once (as happens on
     * Windows while another program, e.g. a virus scanner, holds it).
     */
    public static FileInputStream newFileInputStreamWithRetry(File file) throws FileNotFoundException {
        FileNotFoundException failure = null;
        for (int attempt = 0; attempt < RETRY_ATTEMPTS; attempt++) {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                failure = e;
                if (!file.exists() || !ThreadUtilities.sleep(RETRY_DELAY_MILLIS)) {
                    break;
                }
            }
        }
        throw failure;
    }

    /**
     * Renames the file, trying again for a short while if it fails at once (as happens on Windows while another
     * program holds the file).
     *
     * @return true if the file was renamed
     */
    public static boolean renameToWithRetry(File source, File target) {
        for (int attempt = 0; attempt < RETRY_ATTEMPTS; attempt++) {
            if (source.renameTo(target)) {
                return true;
            }
            if (!source.exists() || !ThreadUtilities.sleep(RETRY_DELAY_MILLIS)) {
                break;
            }
        }
        Logs.info("Failed to rename " + source + " to " + target);
        return false;
    }

    /**
     * Deletes a file, or a directory with everything in it.
     *
     * @param retry true to try a few more times if it can't be deleted at once
     * @return true if nothing is left at that path
     */
    public static boolean deleteFileOrDirectory(File file, boolean retry) {
        if (retry) {
            return deleteFileOrDirectory(file, RetryPolicy.Now);
        }
        deleteRecursively(file);
        return !file.exists();
    }

    /**
     * Deletes a file, or a directory with everything in it, trying again as the policy says if it can't be
     * deleted at once.
     *
     * @return true if nothing is left at that path now
     */
    public static boolean deleteFileOrDirectory(File file, RetryPolicy retryPolicy) {
        deleteRecursively(file);
        if (!file.exists()) {
            return true;
        }
        if (retryPolicy == RetryPolicy.Now) {
            retryDeleting(file, RETRY_DELAY_MILLIS);
        } else {
            Thread retryThread = new Thread(() -> {
                retryDeleting(file, RETRY_LATER_DELAY_MILLIS);
                if (file.exists()) {
                    Logs.info("Gave up deleting " + file);
                }
            }, "delete " + file.getName());
            retryThread.setDaemon(true);
            retryThread.start();
        }
        return !file.exists();
    }

    private static void retryDeleting(File file, long delayMillis) {
        for (int attempt = 1; attempt < RETRY_ATTEMPTS && file.exists(); attempt++) {
            if (!ThreadUtilities.sleep(delayMillis)) {
                return;
            }
            deleteRecursively(file);
        }
    }

    /**
     * Deletes a directory with everything in it, reporting progress by the number of files deleted.
     * Stops when the progress listener is canceled.
     */
    public static void deleteDirectory(File directory, ProgressListener progressListener) {
        List<File> files = new ArrayList<>();
        listDepthFirst(directory, files);
        for (int i = 0; i < files.size(); i++) {
            if (progressListener.isCanceled()) {
                return;
            }
            File file = files.get(i);
            if (!file.delete() && file.exists()) {
                Logs.fine("Failed to delete " + file);
            }
            progressListener.setProgress(i + 1, files.size());
        }
    }

    private static void deleteRecursively(File file) {
        List<File> files = new ArrayList<>();
        listDepthFirst(file, files);
        for (File each : files) {
            each.delete();
        }
    }

    /**
     * Adds the contents of the file (if it is a directory, not following symbolic links) and then the file itself.
     */
    private static void listDepthFirst(File file, List<File> result) {
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    listDepthFirst(child, result);
                }
            }
        }
        if (file.exists() || Files.isSymbolicLink(file.toPath())) {
            result.add(file);
        }
    }

    /**
     * @return the size in bytes of the file, or of all files in the directory and its subdirectories
     */
    public static long getFileOrFolderSize(File file, ProgressListener progressListener) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length && !progressListener.isCanceled(); i++) {
                size += getFileOrFolderSize(children[i], ProgressListener.EMPTY);
                progressListener.setProgress(i + 1, children.length);
            }
        }
        return size;
    }

    /**
     * Copies a file, reporting progress by bytes. Stops (leaving a partial copy) when the progress listener is canceled.
     *
     * @param targetExistsAction what to do when the target exists already
     */
    public static void copyFile(File source, File target, TargetExistsAction targetExistsAction, ProgressListener progressListener) throws IOException {
        if (target.exists()) {
            switch (targetExistsAction) {
                case Skip:
                    return;
                case Fail:
                    throw new IOException("Can't copy " + source + " to " + target + ": it exists already");
                case Overwrite:
                    break;
            }
        }
        long total = source.length();
        long copied = 0;
        try (InputStream in = new BufferedInputStream(new FileInputStream(source));
             OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (progressListener.isCanceled()) {
                    return;
                }
                out.write(buffer, 0, read);
                copied += read;
                progressListener.setProgress(copied, Math.max(total, copied));
            }
        }
        target.setLastModified(source.lastModified());
    }

    /**
     * Copies a directory with everything in it, reporting progress by bytes. Stops when the progress listener is canceled.
     *
     * @param overwriteExisting true to replace files that exist already in the target, false to keep them
     */
    public static void copyDirectory(File source, File target, boolean overwriteExisting, ProgressListener progressListener) throws IOException {
        long total = getFileOrFolderSize(source, ProgressListener.EMPTY);
        copyDirectory(source, target, overwriteExisting ? TargetExistsAction.Overwrite : TargetExistsAction.Skip,
                progressListener, new long[]{0}, Math.max(1, total));
    }

    private static void copyDirectory(File source, File target, TargetExistsAction targetExistsAction, ProgressListener progressListener,
                                      long[] copied, long total) throws IOException {
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("Can't create directory " + target);
        }
        File[] children = source.listFiles();
        if (children == null) {
            throw new IOException("Can't read directory " + source);
        }
        for (File child : children) {
            if (progressListener.isCanceled()) {
                return;
            }
            File childTarget = new File(target, child.getName());
            if (child.isDirectory()) {
                copyDirectory(child, childTarget, targetExistsAction, progressListener, copied, total);
            } else {
                copyFile(child, childTarget, targetExistsAction, ProgressListener.EMPTY);
                copied[0] += child.length();
                progressListener.setProgress(Math.min(copied[0], total), total);
            }
        }
    }

    /**
     * Creates a new empty file with a unique name in the program's temporary folder.
     *
     * @param deleteOnExit true to delete it when the program exits
     */
    public static File createTempFile(String prefix, String suffix, boolean deleteOnExit) throws IOException {
        File folder = getTempFolder();
        File file = File.createTempFile(prefix.length() < 3 ? prefix + "___".substring(prefix.length()) : prefix, suffix, folder);
        if (deleteOnExit) {
            deleteOnExit(file);
        }
        return file;
    }

    /**
     * Gives a path with exactly the given file name that nothing else uses: the name inside a new unique directory in
     * the program's temporary folder. The file itself is not created, so the caller may make it a file or a directory.
     *
     * @param deleteOnExit true to delete it (and its directory) when the program exits
     */
    public static File createTempFile(String fileName, boolean deleteOnExit) throws IOException {
        File directory = createTempDir(deleteOnExit);
        return new File(directory, fileName);
    }

    /**
     * Creates a new empty directory with a unique name in the program's temporary folder.
     *
     * @param deleteOnExit true to delete it, with everything in it, when the program exits
     */
    public static File createTempDir(boolean deleteOnExit) throws IOException {
        File directory = Files.createTempDirectory(getTempFolder().toPath(), "tmp").toFile();
        if (deleteOnExit) {
            deleteOnExit(directory);
        }
        return directory;
    }

    private static File getTempFolder() throws IOException {
        Implementation current = implementation;
        File folder = current != null ? current.getGeneiousUserDataDirectoryTempFolder() : new File(System.getProperty("java.io.tmpdir"));
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Can't create temporary folder " + folder);
        }
        return folder;
    }

    private static void deleteOnExit(File file) {
        synchronized (deleteOnExit) {
            deleteOnExit.add(file);
            if (!deleteOnExitHookAdded) {
                deleteOnExitHookAdded = true;
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    List<File> files;
                    synchronized (deleteOnExit) {
                        files = new ArrayList<>(deleteOnExit);
                    }
                    for (File each : files) {
                        deleteRecursively(each);
                    }
                }, "FileUtilities.deleteOnExit"));
            }
        }
    }

    /**
     * Finds a resource next to a class (as {@link Class#getResource(String)}) as a file. A resource inside a jar is
     * copied to a temporary file first.
     */
    public static File getResourceForClass(Class<?> aClass, String resourceName) throws IOException {
        URL url = aClass.getResource(resourceName);
        if (url == null) {
            throw new FileNotFoundException("No resource " + resourceName + " for " + aClass.getName());
        }
        if ("file".equals(url.getProtocol())) {
            try {
                return new File(url.toURI());
            } catch (URISyntaxException e) {
                throw new IOException("Bad resource location " + url, e);
            }
        }
        String name = resourceName.substring(resourceName.lastIndexOf('/') + 1);
        File copy = createTempFile(name, true);
        try (InputStream in = url.openStream()) {
            Files.copy(in, copy.toPath());
        }
        return copy;
    }

    /**
     * Makes the file, or all files in the directory and its subdirectories, executable. Windows has no such flag, so
     * there this does nothing.
     */
    public static void setExecutableFlags(File file) throws IOException, InterruptedException {
        if (SystemUtilities.isWindows()) {
            return;
        }
        Process process = new ProcessBuilder("chmod", "-R", "a+x", file.getAbsolutePath()).redirectErrorStream(true).start();
        String output = StringUtilities.getTextFromInputStream(process.getInputStream(), true);
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException("Failed to make " + file + " executable: " + output.trim());
        }
    }

    /**
     * Zips a file or directory into a zip file, compressed.
     *
     * @param includeTopLevelName true to put everything under the name of the file or directory itself, false to
     *                            put the contents of the directory at the top of the archive
     */
    public static void zip(File fileOrDirectory, File zipFile, boolean includeTopLevelName, ProgressListener progressListener) throws IOException {
        zip(fileOrDirectory, zipFile, includeTopLevelName, progressListener, true);
    }

    /**
     * As {@link #zip(File, File, boolean, ProgressListener)}, but the entries are stored, not compressed.
     */
    public static void zipWithoutCompression(File fileOrDirectory, File zipFile, boolean includeTopLevelName, ProgressListener progressListener) throws IOException {
        zip(fileOrDirectory, zipFile, includeTopLevelName, progressListener, false);
    }

    private static void zip(File fileOrDirectory, File zipFile, boolean includeTopLevelName, ProgressListener progressListener, boolean compress) throws IOException {
        long total = Math.max(1, getFileOrFolderSize(fileOrDirectory, ProgressListener.EMPTY));
        long[] done = {0};
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
            out.setMethod(compress ? ZipOutputStream.DEFLATED : ZipOutputStream.STORED);
            if (fileOrDirectory.isDirectory() && !includeTopLevelName) {
                File[] children = fileOrDirectory.listFiles();
                if (children == null) {
                    throw new IOException("Can't read directory " + fileOrDirectory);
                }
                for (File child : children) {
                    addToZip(out, child, child.getName(), compress, progressListener, done, total);
                }
            } else {
                addToZip(out, fileOrDirectory, fileOrDirectory.getName(), compress, progressListener, done, total);
            }
        }
    }

    private static void addToZip(ZipOutputStream out, File file, String entryName, boolean compress, ProgressListener progressListener,
                                 long[] done, long total) throws IOException {
        if (progressListener.isCanceled()) {
            return;
        }
        if (file.isDirectory()) {
            ZipEntry entry = new ZipEntry(entryName + "/");
            if (!compress) {
                entry.setSize(0);
                entry.setCompressedSize(0);
                entry.setCrc(new CRC32().getValue());
            }
            out.putNextEntry(entry);
            out.closeEntry();
            File[] children = file.listFiles();
            if (children == null) {
                throw new IOException("Can't read directory " + file);
            }
            for (File child : children) {
                addToZip(out, child, entryName + "/" + child.getName(), compress, progressListener, done, total);
            }
            return;
        }
        ZipEntry entry = new ZipEntry(entryName);
        entry.setTime(file.lastModified());
        if (!compress) {
            // a stored entry needs its size and checksum before its data
            CRC32 crc = new CRC32();
            try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    crc.update(buffer, 0, read);
                }
            }
            entry.setSize(file.length());
            entry.setCompressedSize(file.length());
            entry.setCrc(crc.getValue());
        }
        out.putNextEntry(entry);
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done[0] += read;
                progressListener.setProgress(Math.min(done[0], total), total);
            }
        }
        out.closeEntry();
    }

    /**
     * Extracts a zip file into a directory, reporting progress by entries. Stops when the progress listener is canceled.
     *
     * @throws InvalidZipEntryException if an entry would be extracted outside the directory
     */
    public static void unzip(File zipFile, File destination, ProgressListener progressListener) throws IOException {
        File destinationCanonical = destination.getCanonicalFile();
        if (!destinationCanonical.isDirectory() && !destinationCanonical.mkdirs()) {
            throw new IOException("Can't create directory " + destination);
        }
        try (ZipFile zip = new ZipFile(zipFile)) {
            int count = zip.size();
            int index = 0;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                if (progressListener.isCanceled()) {
                    return;
                }
                ZipEntry entry = entries.nextElement();
                File target = new File(destinationCanonical, entry.getName()).getCanonicalFile();
                if (!target.toPath().startsWith(destinationCanonical.toPath())) {
                    throw new InvalidZipEntryException("The archive " + zipFile.getName() + " contains an entry outside its folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    if (!target.isDirectory() && !target.mkdirs()) {
                        throw new IOException("Can't create directory " + target);
                    }
                } else {
                    File parent = target.getParentFile();
                    if (!parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Can't create directory " + parent);
                    }
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                    if (entry.getTime() != -1) {
                        target.setLastModified(entry.getTime());
                    }
                }
                progressListener.setProgress(++index, count);
            }
        }
    }
}
