/*
 * Packs a set of files into one zip archive, and asks the bitly shortening service for a short
 * form of a URL. The two static helpers share no state and may be called in any order.
 */
package com.nordedex.plugins.socialnetworking;

import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

class ShareUtilities {

    public static void zipFiles(File[] files, File zipFile) throws IOException {
        // Data is copied through a 1 KB buffer, so a 2500-byte file is written in chunks of 1024,
        // 1024 and 452 bytes.
        byte[] buf = new byte[1024];

        FileInputStream in = null;
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {

            for (File file : files) {
                in = FileUtilities.newFileInputStreamWithRetry(file);
                // Each entry is named by the file's bare name without its directory, so the
                // archive is flat.
                out.putNextEntry(new ZipEntry(file.getName()));
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.closeEntry();
                in.close();
            }

        } finally {
            // If a copy throws, in still holds the file being read, so it is closed here together
            // with the zip stream.
            GeneralUtilities.attemptClose(in);
            GeneralUtilities.attemptClose(out);
        }
    }

    /**
     * Shorten a given URL
     *
     * @param longURL URL to shorten
     * @return shortened URL
     * @throws java.io.IOException if there was a problem
     */
    static String shortenUrl(String longURL) throws IOException {
        // The long URL is percent-encoded as UTF-8 so its own query characters do not merge into
        // this request's parameters, and format=txt asks for the short URL as plain text.
        String url = "http://api.bitly.com/v3/shorten?login=example-user" +
                "&apiKey=YOUR_BITLY_API_KEY&longUrl=" +
                URLEncoder.encode(longURL, "UTF-8") + "&format=txt";

        // The whole response body is read as text and trimmed of surrounding whitespace.
        return StringUtilities.getTextFromInputStream(new URL(url).openConnection().getInputStream(), true).trim();
    }


}
