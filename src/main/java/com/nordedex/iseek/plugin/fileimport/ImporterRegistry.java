package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.geneious.publicapi.plugin.DatabaseFolderImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.CompressionUtilities;
import com.nordedex.utilities.FileUtils.FileSelectionResult;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import jebl.util.ProgressListener;

/**
 * The registered file and folder importers: finds the importer for a file and groups the files of an import by
 * importer ({@link FileImporterManager}).
 */
class ImporterRegistry {
    /** How much of a file's start importers get to see to recognise its format. */
    private static final int FIRST_CHARACTERS_LENGTH = 10000;

    private final List<DocumentFileImporter> fileImporters = new CopyOnWriteArrayList<DocumentFileImporter>();
    private final List<DatabaseFolderImporter> databaseFolderImporters = new CopyOnWriteArrayList<DatabaseFolderImporter>();
    private volatile int importDepth = -1;

    void registerFileImporter(DocumentFileImporter importer) {
        fileImporters.add(importer);
    }

    void unregisterFileImporter(DocumentFileImporter importer) {
        fileImporters.remove(importer);
    }

    void registerDatabaseFolderImporter(DatabaseFolderImporter importer) {
        databaseFolderImporters.add(importer);
    }

    void unregisterDatabaseFolderImporter(DatabaseFolderImporter importer) {
        databaseFolderImporters.remove(importer);
    }

    /**
     * @return the file importers in the order they were registered
     */
    List<DocumentFileImporter> getFileImporters() {
        return new ArrayList<DocumentFileImporter>(fileImporters);
    }

    /**
     * @return the folder importers in the order they were registered
     */
    List<DatabaseFolderImporter> getDatabaseFolderImporters() {
        return new ArrayList<DatabaseFolderImporter>(databaseFolderImporters);
    }

    /**
     * @param depth how many levels of sub-folders of a chosen folder the grouping methods search, -1 for all
     */
    void setImportDepth(int depth) {
        importDepth = depth;
    }

    /**
     * Finds the importer for a file: among the importers for the file's extension (the extension of the compressed
     * file, for a gzip or single-file zip file that the importer doesn't read compressed), the one that accepts the
     * file's contents, or the only one that doesn't reject them; for an extension no importer claims, the only
     * importer that accepts the contents.
     *
     * @return the importer, or null if no importer, or more than one, fits the file
     * @throws DocumentImportException if the file can't be read
     */
    DocumentFileImporter getFileImporter(File file) throws DocumentImportException {
        if (file.isDirectory()) {
            return null;
        }
        FileStart start;
        try {
            start = new FileStart(file);
        } catch (IOException e) {
            throw new DocumentImportException("Could not read " + file.getName() + ": " + e.getMessage(), e);
        }
        List<DocumentFileImporter> byExtension = new ArrayList<DocumentFileImporter>();
        for (DocumentFileImporter importer : fileImporters) {
            if (hasExtensionOf(importer, start.nameFor(importer))) {
                byExtension.add(importer);
            }
        }
        List<DocumentFileImporter> accepting = new ArrayList<DocumentFileImporter>();
        List<DocumentFileImporter> notRejecting = new ArrayList<DocumentFileImporter>();
        for (DocumentFileImporter importer : byExtension.isEmpty() ? fileImporters : byExtension) {
            DocumentFileImporter.AutoDetectStatus status = importer.tentativeAutoDetect(file, start.charactersFor(importer));
            if (status == DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE) {
                accepting.add(importer);
            } else if (status == DocumentFileImporter.AutoDetectStatus.MAYBE) {
                notRejecting.add(importer);
            }
        }
        if (accepting.size() == 1) {
            return accepting.get(0);
        }
        if (accepting.isEmpty() && !byExtension.isEmpty() && notRejecting.size() == 1) {
            return notRejecting.get(0);
        }
        return null;
    }

    private static boolean hasExtensionOf(DocumentFileImporter importer, String fileName) {
        String lowerCaseName = fileName.toLowerCase(Locale.ROOT);
        for (String extension : importer.getPermissibleExtensions()) {
            String lowerCaseExtension = extension.toLowerCase(Locale.ROOT);
            if (!lowerCaseExtension.isEmpty() && lowerCaseName.endsWith(lowerCaseExtension.startsWith(".") ? lowerCaseExtension : "." + lowerCaseExtension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Groups the files to import by importer, each file imported on its own.
     *
     * @see #group
     */
    ListMultimap<DocumentFileImporter, ImportUsageTracker> groupByExtension(FileSelectionResult selection, boolean createNewFolders, ProgressListener progressListener,
                                                                           List<File> failedFiles, Predicate<String> extensionFilter) throws DocumentImportException {
        return group(selection, createNewFolders, progressListener, failedFiles, extensionFilter, false);
    }

    /**
     * Groups the files to import by importer, the files of each importer imported together (the first, by path, is
     * the primary file), e.g. annotation files that refer to each other.
     *
     * @see #group
     */
    ListMultimap<DocumentFileImporter, ImportUsageTracker> groupByImporter(FileSelectionResult selection, boolean createNewFolders, ProgressListener progressListener,
                                                                          List<File> failedFiles, Predicate<String> extensionFilter) throws DocumentImportException {
        return group(selection, createNewFolders, progressListener, failedFiles, extensionFilter, true);
    }

    /**
     * @param createNewFolders true if the caller imports sub-folders itself, into new database folders: the files
     *                         directly in the selection are grouped; false to take the files of chosen folders down to
     *                         the {@link #setImportDepth import depth}
     * @param failedFiles      gets the files no importer fits; null to fail instead
     * @param extensionFilter  which files to group, by lower case extension (of the compressed file, for a compressed
     *                         file); the others are left for another group
     * @param together         true for a single import of all the files of an importer, false for an import per file
     * @throws DocumentImportException if no importer fits a file and failedFiles is null, a file can't be read, or the
     *                                 progress listener was canceled
     */
    private ListMultimap<DocumentFileImporter, ImportUsageTracker> group(FileSelectionResult selection, boolean createNewFolders, ProgressListener progressListener,
                                                                         List<File> failedFiles, Predicate<String> extensionFilter, boolean together) throws DocumentImportException {
        List<File> files = new ArrayList<File>();
        File[] selectedFiles = selection.getFiles();
        if (selectedFiles != null) {
            for (File file : selectedFiles) {
                collectFiles(file, createNewFolders ? 0 : importDepth, files);
            }
        }
        Map<DocumentFileImporter, List<File>> filesByImporter = new LinkedHashMap<DocumentFileImporter, List<File>>();
        List<File> unknown = new ArrayList<File>();
        for (int i = 0; i < files.size(); i++) {
            if (progressListener.setProgress(i, files.size())) {
                throw new DocumentImportException.Canceled();
            }
            File file = files.get(i);
            if (!extensionFilter.test(uncompressedExtension(file))) {
                continue;
            }
            DocumentFileImporter importer = getFileImporter(file);
            if (importer == null) {
                unknown.add(file);
            } else {
                filesByImporter.computeIfAbsent(importer, key -> new ArrayList<File>()).add(file);
            }
        }
        if (!unknown.isEmpty()) {
            if (failedFiles == null) {
                StringBuilder message = new StringBuilder("<html>The import format of these files is unknown or ambiguous:");
                for (File file : unknown) {
                    message.append("<br/>").append(file.getName());
                }
                throw new DocumentImportException(message.append("</html>").toString());
            }
            failedFiles.addAll(unknown);
        }
        ListMultimap<DocumentFileImporter, ImportUsageTracker> groups = ArrayListMultimap.create();
        for (Map.Entry<DocumentFileImporter, List<File>> entry : filesByImporter.entrySet()) {
            DocumentFileImporter importer = entry.getKey();
            List<File> importerFiles = entry.getValue();
            if (together) {
                importerFiles.sort(Comparator.comparing(File::getPath, String.CASE_INSENSITIVE_ORDER));
                groups.put(importer, new ImportUsageTracker(importer, importerFiles, importerFiles.get(0)));
            } else {
                for (File file : importerFiles) {
                    groups.put(importer, new ImportUsageTracker(importer, file));
                }
            }
        }
        return groups;
    }

    /**
     * Adds the file, or the files in the folder down to depth levels of sub-folders (-1 for all); hidden files are
     * left out.
     */
    private static void collectFiles(File file, int depth, List<File> files) {
        if (!file.isDirectory()) {
            files.add(file);
            return;
        }
        File[] children = file.listFiles(child -> !child.getName().startsWith("."));
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (!child.isDirectory()) {
                files.add(child);
            } else if (depth != 0) {
                collectFiles(child, depth - 1, files);
            }
        }
    }

    /**
     * @return the lower case extension of the file, or of the file compressed in it: "fasta" for "seqs.fasta.gz"
     */
    private static String uncompressedExtension(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".gz") || name.endsWith(".zip")) {
            name = name.substring(0, name.lastIndexOf('.'));
        }
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot + 1) : "";
    }

    /**
     * The start of a file as importers see it: as it is, or decompressed for importers that don't read its
     * compression themselves.
     */
    private static final class FileStart {
        private final File file;
        private final CompressionUtilities.CompressedFileWrapper compressed;
        private final String characters;
        private final String uncompressedCharacters;

        FileStart(File file) throws IOException {
            this.file = file;
            compressed = CompressionUtilities.getCompressedFile(file);
            try (InputStream in = new FileInputStream(file)) {
                characters = read(in);
            }
            if (compressed == null) {
                uncompressedCharacters = characters;
            } else {
                try (InputStream in = compressed.getUncompressedInputStream(ProgressListener.EMPTY)) {
                    uncompressedCharacters = read(in);
                }
            }
        }

        private static String read(InputStream in) throws IOException {
            byte[] buffer = new byte[FIRST_CHARACTERS_LENGTH];
            int length = 0;
            int read;
            while (length < buffer.length && (read = in.read(buffer, length, buffer.length - length)) > 0) {
                length += read;
            }
            return new String(buffer, 0, length, StandardCharsets.ISO_8859_1);
        }

        private boolean decompressedFor(DocumentFileImporter importer) {
            return compressed != null && !importer.supportsCompression(compressed.getMethod());
        }

        /**
         * @return the file's name, without the compression's extension if the importer sees the file decompressed
         */
        String nameFor(DocumentFileImporter importer) {
            String name = file.getName();
            String lowerCaseName = name.toLowerCase(Locale.ROOT);
            if (decompressedFor(importer) && (lowerCaseName.endsWith(".gz") || lowerCaseName.endsWith(".zip"))) {
                return name.substring(0, name.lastIndexOf('.'));
            }
            return name;
        }

        String charactersFor(DocumentFileImporter importer) {
            return decompressedFor(importer) ? uncompressedCharacters : characters;
        }
    }
}
