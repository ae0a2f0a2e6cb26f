/*
 * Reads dropped or pasted data from an AWT Transferable and turns it into either a list of files
 * or a URL. getFiles prefers the Java file-list flavor and falls back to a text URI list, which
 * parseUriList splits into File objects. getUrl prefers a URL flavor and falls back to trimming
 * plain text into a URL. Every read goes through getTransferData, which turns failures into null,
 * so callers get null rather than an exception.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.utilities.DataFlavors;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.InvalidDnDOperationException;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class DropDataReader {
    private final Transferable transferable;

    DropDataReader(Transferable transferable) {
        this.transferable = transferable;
    }

    /**
     * Returns null instead of throwing when the flavor is unsupported, the data can't be read or
     * the drop operation is no longer valid, after printing the stack trace.
     */
    Object getTransferData(DataFlavor dataFlavor) {
        try {
            return transferable.getTransferData(dataFlavor);
        } catch (UnsupportedFlavorException e) {
            e.printStackTrace();
            return null;    // TODO: handle this exception
        } catch (IOException e) {
            e.printStackTrace();
            return null;    // TODO: handle this exception
        } catch (InvalidDnDOperationException e) {
            e.printStackTrace();
            return null;    // TODO: handle this exception
        }
    }

    /**
     * Get all files that were dragged in
     * @return A list of files or {@code null} if there is a problem
     */
    public List<File> getFiles() {
        if(transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            //noinspection unchecked
            return (List<File>)getTransferData(DataFlavor.javaFileListFlavor);
        }
        // The URI-list flavor may be null, so it is checked before the transferable is asked about
        // it.
        if (DataFlavors.uriListFlavor != null && transferable.isDataFlavorSupported(DataFlavors.uriListFlavor)) {
            String data = (String)getTransferData(DataFlavors.uriListFlavor);
            return data == null ? null : parseUriList(data);
        }
        return null;
    }

    // Tries to parse a list of file URIs, returning null if it can't
    @SuppressWarnings("StatementWithEmptyBody")
    private static List<File> parseUriList(String data) {
        List<File> result = new ArrayList<File>();
        // Splitting on both CR and LF handles either line ending, and StringTokenizer skips runs
        // of delimiters, so "file:/a\r\nfile:/b" gives exactly two tokens and no empty ones.
        StringTokenizer st = new StringTokenizer(data, "\r\n");
        while(st.hasMoreTokens()) {
            String s = st.nextToken();
            if(s.startsWith("#")) {
                // the line is a comment
            } else {
                // Try to parse the URI
                try {
                    URI uri = new URI(s);
                    result.add(new File(uri));
                } catch (URISyntaxException e) {
                    // One bad line discards the whole list: a malformed URI, or one that File(URI)
                    // rejects, such as a non-file scheme, makes the method return null.
                    return null;
                } catch (IllegalArgumentException e) {
                    return null;
                }
            }
        }
        return result;
    }

    public URL getUrl() {
        if (transferable.isDataFlavorSupported(DataFlavors.urlFlavor)) {
            URL url = (URL)getTransferData(DataFlavors.urlFlavor);
            if (url != null) {
                return url;
            }
        }
        // Fallback for text drops: surrounding whitespace is trimmed, and text that is not a valid
        // URL gives null.
        if(transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            String urlString = (String)getTransferData(DataFlavor.stringFlavor);
            if(urlString != null) {
                try {
                    return new URL(urlString.trim());
                } catch (MalformedURLException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
