package com.nordedex.utilities;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

/**
 * What can be imported from a drop or the clipboard.
 */
public final class TransferUtils {

    private TransferUtils() {
    }

    /**
     * @return true if the transferable holds files (as a file list or a URI list), a URL or text (a URL as
     * text), which the file import can read
     */
    public static boolean isSupportedTransferable(Transferable transferable) {
        return transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                || (DataFlavors.uriListFlavor != null && transferable.isDataFlavorSupported(DataFlavors.uriListFlavor))
                || (DataFlavors.urlFlavor != null && transferable.isDataFlavorSupported(DataFlavors.urlFlavor))
                || transferable.isDataFlavorSupported(DataFlavor.stringFlavor);
    }
}
