package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

class UrlDownloader {

    private final File tempDir;

    UrlDownloader() throws IOException {
        tempDir = FileUtilities.createTempDir(true);
    }

    /**
     * Downloads a file from a URL to a new temp file
     *
     * @param url The URL of the file to download
     * @return The downloaded file, or null if the download was canceled
     * @throws IOException If the download fails
     */
    File download(URL url) throws IOException {
        String fileName = fileNameFromUrl(url);
        if (fileName.isEmpty()) {
            throw new IOException("That isn't a valid file to download (" + url + ")");
        }
        final File newFile = tempDir == null ? null : new File(tempDir, fileName) {
            private final File tempDirReferenceSoItDoesNotGetGarbageCollectedWhileThisFileIsReferenced = tempDir;
        };
        return newFile != null && downloadToFile(url, newFile) ? newFile : null;
    }

    private static boolean downloadToFile(URL url, File file) throws IOException {
        ProgressFrame frame = new ProgressFrame("Downloading", "", null);
        frame.setMessage("Opening URL to download...");
        URLConnection connection = url.openConnection();

        // Even if your browser shows something, you can still be being redirected, so just follow them
        final String locationHeader = connection.getHeaderField("Location");
        if (locationHeader != null) {
            //redirecting
            final URL url1 = new URL(locationHeader);
            connection = url1.openConnection();
        }
        try {
            Utils.downloadToFile(frame, file, connection, "Downloading " + file.getName());
            return !frame.isCanceled();
        } finally {
            frame.setComplete();
        }
    }

    private static String fileNameFromUrl(URL url) {
        String s = url.getFile();
        if(s.contains("/")) {
            s = s.substring(s.lastIndexOf("/") + 1);
        }
        if(s.contains("\\")) {
            s = s.substring(s.lastIndexOf("\\") + 1);
        }
        if (s.contains("?")) {
            s = s.substring(0, s.indexOf("?"));
        }
        try {
            s = URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            //ignore
        }
        s = s.substring(s.lastIndexOf('/') + 1);
        s = s.substring(s.lastIndexOf('\\') + 1);
        if (s.equals(".") || s.equals("..")) {
            return "";
        }
        return s;
    }

    public File getTempDir() {
        return tempDir;
    }
}
