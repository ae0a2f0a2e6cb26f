package com.nordedex.geneious.publicapi.utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jebl.util.ProgressListener;

/**
 * Recognises files that are a single compressed file (gzip, or a zip archive holding one file) and reads them.
 */
public final class CompressionUtilities {

    /**
     * How a file is compressed.
     */
    public enum CompressionMethod {
        GZIP,
        ZIP
    }

    /**
     * A file that holds one compressed file.
     */
    public static class CompressedFileWrapper {
        private final File file;
        private final CompressionMethod method;

        private CompressedFileWrapper(File file, CompressionMethod method) {
            this.file = file;
            this.method = method;
        }

        public CompressionMethod getMethod() {
            return method;
        }

        /**
         * Opens the uncompressed contents. The progress listener follows how much of the compressed file has been
         * read; when it is canceled, reading fails with {@link ProgressInputStream.ProgressInterruptedIOException}.
         */
        public InputStream getUncompressedInputStream(ProgressListener progressListener) throws IOException {
            if (method == CompressionMethod.GZIP) {
                InputStream compressed = new ProgressInputStream(progressListener, new BufferedInputStream(new FileInputStream(file)), file.length());
                return new GZIPInputStream(compressed);
            }
            ZipFile zip = new ZipFile(file);
            ZipEntry entry = findSingleFileEntry(zip);
            if (entry == null) {
                zip.close();
                throw new IOException(file.getName() + " no longer holds a single file");
            }
            InputStream entryStream = new ProgressInputStream(progressListener, zip.getInputStream(entry), entry.getSize());
            return new FilterInputStream(entryStream) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        zip.close();
                    }
                }
            };
        }
    }

    private static final int GZIP_MAGIC_FIRST_BYTE = 0x1f;
    private static final int GZIP_MAGIC_SECOND_BYTE = 0x8b;

    private CompressionUtilities() {
    }

    /**
     * @return the file as a compressed file if it is gzip data or a zip archive holding exactly one file, else null
     * (also when it can't be read)
     */
    public static CompressedFileWrapper getCompressedFile(File file) {
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            int first = in.read();
            int second = in.read();
            if (first == GZIP_MAGIC_FIRST_BYTE && second == GZIP_MAGIC_SECOND_BYTE) {
                return new CompressedFileWrapper(file, CompressionMethod.GZIP);
            }
            if (first != 'P' || second != 'K') {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        try (ZipFile zip = new ZipFile(file)) {
            return findSingleFileEntry(zip) != null ? new CompressedFileWrapper(file, CompressionMethod.ZIP) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * @return the only file entry of the archive (directory entries aside), or null if it has none or several
     */
    private static ZipEntry findSingleFileEntry(ZipFile zip) {
        ZipEntry found = null;
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory() || isMetadataEntry(entry.getName())) {
                continue;
            }
            if (found != null) {
                return null;
            }
            found = entry;
        }
        return found;
    }

    /**
     * Entries that macOS adds to archives it makes.
     */
    private static boolean isMetadataEntry(String name) {
        return name.startsWith("__MACOSX/") || name.endsWith("/.DS_Store") || name.equals(".DS_Store");
    }
}
