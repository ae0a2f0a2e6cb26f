package com.nordedex.utilities;

import java.awt.datatransfer.DataFlavor;

import com.nordedex.geneious.publicapi.utilities.Logs;

/**
 * Clipboard and drag-and-drop flavours that Java doesn't predefine.
 */
public final class DataFlavors {

    /** A text/uri-list, as Linux desktops drag files; null if the JVM can't make it. */
    public static final DataFlavor uriListFlavor = create("text/uri-list;class=java.lang.String");

    /** A URL, as browsers drag links; null if the JVM can't make it. */
    public static final DataFlavor urlFlavor = create("application/x-java-url;class=java.net.URL");

    private DataFlavors() {
    }

    private static DataFlavor create(String mimeType) {
        try {
            return new DataFlavor(mimeType);
        } catch (ClassNotFoundException | IllegalArgumentException e) {
            Logs.warning("Could not create the data flavor " + mimeType + ": " + e.getMessage());
            return null;
        }
    }
}
