package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.KeyboardFocusManager;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import jebl.util.ProgressListener;

/**
 * Choosing files and folders (remembering the last folder used), describing file types for choosers, exporting
 * to files without damaging what was there, and recognising network and synchronized folders.
 */
public final class FileUtils {

    /** A filter for a file chooser: which files it accepts and how it is described. */
    public interface DescribedFileFilter extends FilenameFilter {
        String getDescription();
    }

    /** A filter for files of one type, with the extension a new file of that type gets. */
    public interface ExtensionFileFilter extends DescribedFileFilter {
        String getDefaultExtension();
    }

    /** What a file chooser lets the user choose. */
    public enum FileSelectionType {
        FILES_ONLY(JFileChooser.FILES_ONLY), DIRECTORIES_ONLY(JFileChooser.DIRECTORIES_ONLY);

        private final int chooserMode;

        FileSelectionType(int chooserMode) {
            this.chooserMode = chooserMode;
        }
    }

    /**
     * Files to import or export to: the files chosen, how deep folders among them are searched, and which of
     * the chooser's filters was selected.
     */
    public interface FileSelectionResult {
        File[] getFiles();

        /**
         * @return how many levels of sub-folders are searched, -1 for all
         */
        int getDepth();

        /**
         * @return the index of the filter selected in the chooser, or -1 if none was (or there was no chooser)
         */
        default int getSelectedFilterIndex() {
            return -1;
        }
    }

    /** Writes something to a file. */
    public interface Exporter {
        /**
         * @return true if the file was written completely
         */
        boolean exportify(File file);
    }

    private static final String LAST_DIRECTORY_KEY = "lastDirectory";
    private static final String[] SYNC_FOLDER_NAMES = {"Dropbox", "Google Drive", "OneDrive", "iCloud Drive", "Box", "Box Sync", "pCloud Drive", "Nextcloud", "ownCloud"};
    private static final List<String> NETWORK_FILE_STORE_TYPES = Arrays.asList("nfs", "nfs4", "cifs", "smb", "smbfs", "smb2", "afpfs", "webdav", "davfs", "fuse.sshfs", "9p", "lustre", "gpfs");

    private FileUtils() {
    }

    /**
     * @return the files as a selection whose folders are searched depth levels deep (-1 for all)
     */
    public static FileSelectionResult createSelectionResult(File[] files, int depth) {
        return new ChosenFiles(files, depth, -1);
    }

    private static class ChosenFiles implements FileSelectionResult {
        private final File[] files;
        private final int depth;
        private final int filterIndex;

        ChosenFiles(File[] files, int depth, int filterIndex) {
            this.files = files;
            this.depth = depth;
            this.filterIndex = filterIndex;
        }

        @Override
        public File[] getFiles() {
            return files;
        }

        @Override
        public int getDepth() {
            return depth;
        }

        @Override
        public int getSelectedFilterIndex() {
            return filterIndex;
        }
    }

    // ---------------------------------------------------------------- describing file types

    /**
     * @return e.g. "Geneious files (*.geneious, *.xml)" for the extensions ".geneious" and ".xml"
     */
    public static String describeFileTypes(String description, String[] extensions) {
        List<String> patterns = new ArrayList<>();
        for (String extension : extensions) {
            patterns.add("*" + (extension.startsWith(".") ? extension : "." + extension));
        }
        return description + " (" + String.join(", ", patterns) + ")";
    }

    /**
     * @param licensedOnly true if the type can only be used with a licence, which the description then says
     */
    public static String formatFilterDescription(boolean licensedOnly, String description, String[] extensions) {
        return describeFileTypes(description, extensions) + (licensedOnly ? " - requires a license" : "");
    }

    // ---------------------------------------------------------------- choosing files

    private static Preferences preferences() {
        return Preferences.userNodeForPackage(FileUtils.class);
    }

    /**
     * @return the folder the user last chose files in (their home folder at first)
     */
    public static File getLastDirectory() {
        File directory = new File(preferences().get(LAST_DIRECTORY_KEY, System.getProperty("user.home")));
        return directory.isDirectory() ? directory : new File(System.getProperty("user.home"));
    }

    private static void rememberDirectory(File chosen) {
        File directory = chosen.isDirectory() ? chosen : chosen.getAbsoluteFile().getParentFile();
        if (directory != null) {
            preferences().put(LAST_DIRECTORY_KEY, directory.getAbsolutePath());
        }
    }

    private static Component dialogParent() {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    }

    private static FileFilter toChooserFilter(DescribedFileFilter filter) {
        return new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() || filter.accept(file.getParentFile(), file.getName());
            }

            @Override
            public String getDescription() {
                return filter.getDescription();
            }
        };
    }

    /**
     * Asks the user for files (or folders) to open.
     *
     * @param filters             the filters the user can choose between
     * @param selectedFilter      the index of the filter selected at first, -1 for all files
     * @param multipleSelection   whether several files may be chosen
     * @param allowAllFiles       whether the user may also choose to see all files
     * @param startDirectory      where to start, null for the last folder used
     * @return the chosen files (folders among them searched at all depths), or null if the user cancelled
     */
    public static FileSelectionResult chooseFiles(List<? extends DescribedFileFilter> filters, int selectedFilter, boolean multipleSelection,
                                                  boolean allowAllFiles, FileSelectionType selectionType, String title,
                                                  String approveButtonText, File startDirectory) {
        return ThreadUtilities.invokeNowOrWait(() -> {
            JFileChooser chooser = new JFileChooser(startDirectory != null ? startDirectory : getLastDirectory());
            chooser.setDialogTitle(title);
            chooser.setFileSelectionMode(selectionType.chooserMode);
            chooser.setMultiSelectionEnabled(multipleSelection);
            chooser.setAcceptAllFileFilterUsed(allowAllFiles || filters.isEmpty());
            List<FileFilter> chooserFilters = new ArrayList<>();
            for (DescribedFileFilter filter : filters) {
                FileFilter chooserFilter = toChooserFilter(filter);
                chooserFilters.add(chooserFilter);
                chooser.addChoosableFileFilter(chooserFilter);
            }
            if (selectedFilter >= 0 && selectedFilter < chooserFilters.size()) {
                chooser.setFileFilter(chooserFilters.get(selectedFilter));
            } else if (chooser.isAcceptAllFileFilterUsed()) {
                chooser.setFileFilter(chooser.getAcceptAllFileFilter());
            }
            if (chooser.showDialog(dialogParent(), approveButtonText) != JFileChooser.APPROVE_OPTION) {
                return null;
            }
            File[] files = multipleSelection ? chooser.getSelectedFiles() : new File[]{chooser.getSelectedFile()};
            if (files.length == 0 || files[0] == null) {
                return null;
            }
            rememberDirectory(files[0]);
            return new ChosenFiles(files, -1, chooserFilters.indexOf(chooser.getFileFilter()));
        });
    }

    /**
     * Asks the user for a folder.
     *
     * @return the folder, or null if the user cancelled
     */
    public static File chooseDirectory(String startDirectory, String title) {
        FileSelectionResult result = chooseFiles(new ArrayList<DescribedFileFilter>(), -1, false, true, FileSelectionType.DIRECTORIES_ONLY,
                title, "Choose", startDirectory == null ? null : new File(startDirectory));
        return result == null ? null : result.getFiles()[0];
    }

    /**
     * Asks the user for one file.
     *
     * @param fileSelectionType {@link FileDialog#LOAD} to open an existing file, {@link FileDialog#SAVE} to save
     * @return the file, or null if the user cancelled
     */
    public static File chooseFile(String title, FilenameFilter filter, int fileSelectionType) {
        if (fileSelectionType == FileDialog.SAVE) {
            FileSelectionResult result = chooseSaveFile(new ArrayList<ExtensionFileFilter>(), "", "Save", title, "", "");
            return result == null ? null : result.getFiles()[0];
        }
        List<DescribedFileFilter> filters = new ArrayList<>();
        if (filter != null) {
            filters.add(new DescribedFileFilter() {
                @Override
                public String getDescription() {
                    return title;
                }

                @Override
                public boolean accept(File directory, String name) {
                    return filter.accept(directory, name);
                }
            });
        }
        FileSelectionResult result = chooseFiles(filters, filters.isEmpty() ? -1 : 0, false, true, FileSelectionType.FILES_ONLY, title, "Open", null);
        return result == null ? null : result.getFiles()[0];
    }

    /**
     * Asks the user for a file to save to, in the last folder used (or the given folder).
     *
     * @param filters          the file types the user can choose between
     * @param defaultExtension added to the name if the chosen type (or none) gives no extension
     * @param directory        the folder to start in, empty or null for the last folder used
     * @return the file and the index of the type chosen, or null if the user cancelled (or declined to replace
     * an existing file)
     */
    public static FileSelectionResult chooseSaveFile(List<? extends ExtensionFileFilter> filters, String defaultExtension, String approveButtonText,
                                                     String title, String defaultFileName, String directory) {
        File start = directory == null || directory.isEmpty() ? getLastDirectory() : new File(directory);
        return showSaveDialog(filters, start, approveButtonText, title, defaultFileName, defaultExtension);
    }

    /**
     * Asks the user for a file to save to, starting in directory.
     *
     * @return the file and the index of the type chosen, or null if the user cancelled (or declined to replace
     * an existing file)
     */
    public static FileSelectionResult showSaveDialog(List<? extends ExtensionFileFilter> filters, File directory, String approveButtonText,
                                                     String title, String defaultFileName, String defaultExtension) {
        return ThreadUtilities.invokeNowOrWait(() -> {
            JFileChooser chooser = new JFileChooser(directory != null ? directory : getLastDirectory());
            chooser.setDialogTitle(title);
            chooser.setDialogType(JFileChooser.SAVE_DIALOG);
            chooser.setAcceptAllFileFilterUsed(filters.isEmpty());
            List<FileFilter> chooserFilters = new ArrayList<>();
            for (ExtensionFileFilter filter : filters) {
                FileFilter chooserFilter = toChooserFilter(filter);
                chooserFilters.add(chooserFilter);
                chooser.addChoosableFileFilter(chooserFilter);
            }
            if (!chooserFilters.isEmpty()) {
                chooser.setFileFilter(chooserFilters.get(0));
            }
            if (defaultFileName != null && !defaultFileName.isEmpty()) {
                chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), defaultFileName));
            }
            while (chooser.showDialog(dialogParent(), approveButtonText) == JFileChooser.APPROVE_OPTION) {
                int filterIndex = chooserFilters.indexOf(chooser.getFileFilter());
                String extension = filterIndex >= 0 ? filters.get(filterIndex).getDefaultExtension() : defaultExtension;
                File file = withExtension(chooser.getSelectedFile(), extension);
                if (file.exists() && !Dialogs.showYesNoDialog("<html><b>" + file.getName() + " already exists.</b><br><br>Do you want to replace it?</html>",
                        "Replace File?", chooser, Dialogs.DialogIcon.WARNING)) {
                    continue;
                }
                rememberDirectory(file);
                return new ChosenFiles(new File[]{file}, 0, filterIndex);
            }
            return null;
        });
    }

    private static File withExtension(File file, String extension) {
        if (extension == null || extension.isEmpty()) {
            return file;
        }
        String dotted = extension.startsWith(".") ? extension : "." + extension;
        return file.getName().toLowerCase(Locale.ROOT).endsWith(dotted.toLowerCase(Locale.ROOT)) ? file : new File(file.getPath() + dotted);
    }

    /**
     * @return a file name (without extension) for exporting the documents: the document's name for one document
     */
    public static String getDefaultFileName(AnnotatedPluginDocument[] documents) {
        String name = documents.length == 1 ? documents[0].getName() : documents.length + " documents";
        String safe = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        return safe.isEmpty() ? "untitled" : safe;
    }

    /**
     * @param ignoreCase true if names differing only in case count as the same
     * @return the name, or the name with the lowest number " (2)", " (3)"... that no sub folder of the folder has
     */
    public static String getUniqueFolderName(String name, WritableDatabaseService folder, boolean ignoreCase) {
        List<String> existing = new ArrayList<>();
        for (GeneiousService child : folder.getChildServices()) {
            if (child instanceof WritableDatabaseService) {
                String childName = ((WritableDatabaseService) child).getFolderName();
                existing.add(ignoreCase ? childName.toLowerCase(Locale.ROOT) : childName);
            }
        }
        String candidate = name;
        for (int number = 2; existing.contains(ignoreCase ? candidate.toLowerCase(Locale.ROOT) : candidate); number++) {
            candidate = name + " (" + number + ")";
        }
        return candidate;
    }

    /**
     * Creates the folder (and its parents) if it doesn't exist yet.
     */
    public static void preparePath(String path) {
        File folder = new File(path);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Logs.warning("Could not create the folder " + folder);
        }
    }

    // ---------------------------------------------------------------- exporting

    /**
     * Exports to a temporary file beside the target and only then replaces the target with it, so a failed or
     * canceled export leaves an existing file as it was.
     *
     * @param rememberDirectory true to make the target's folder the one {@link #getLastDirectory()} offers next
     * @return the target, or null if the export failed or was canceled
     */
    public static File exportSafely(Exporter exporter, File target, ProgressListener progress, boolean rememberDirectory) {
        File directory = target.getAbsoluteFile().getParentFile();
        File temporary;
        try {
            if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Could not create " + directory);
            }
            temporary = File.createTempFile("export", ".partial", directory);
        } catch (IOException e) {
            Logs.warning("Could not export to " + target + ": " + e.getMessage());
            return null;
        }
        boolean success = false;
        try {
            if (exporter.exportify(temporary) && !progress.isCanceled()) {
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                success = true;
            }
        } catch (IOException e) {
            Logs.warning("Could not replace " + target + " with the exported file: " + e.getMessage());
        } finally {
            if (!success && temporary.exists() && !temporary.delete()) {
                Logs.warning("Could not delete " + temporary);
            }
        }
        if (success && rememberDirectory) {
            rememberDirectory(target);
        }
        return success ? target : null;
    }

    // ---------------------------------------------------------------- kinds of folders

    /**
     * @return true if the file is on a network drive (a Windows UNC path, or a network file system)
     */
    public static boolean isNetworkLocation(File file) {
        String path = file.getAbsolutePath();
        if (SystemUtilities.isWindows() && (path.startsWith("\\\\") || path.startsWith("//"))) {
            return true;
        }
        Path existing = file.getAbsoluteFile().toPath();
        while (existing != null && !Files.exists(existing)) {
            existing = existing.getParent();
        }
        if (existing == null) {
            return false;
        }
        try {
            FileStore store = Files.getFileStore(existing);
            return NETWORK_FILE_STORE_TYPES.contains(store.type().toLowerCase(Locale.ROOT));
        } catch (IOException e) {
            Logs.fine("Could not tell the file system of " + existing + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * @return the name of the file synchronization service whose folder holds the file (e.g. "Dropbox"), or null
     */
    public static String getSyncFolderType(File file) {
        for (File folder = file.getAbsoluteFile(); folder != null; folder = folder.getParentFile()) {
            String name = folder.getName();
            for (String syncName : SYNC_FOLDER_NAMES) {
                if (name.equals(syncName) || name.startsWith(syncName + " ") || name.startsWith(syncName + "-")) {
                    return syncName;
                }
            }
            if (name.equals("CloudStorage") || name.equals("Mobile Documents")) {
                return "cloud storage";
            }
        }
        return null;
    }
}
