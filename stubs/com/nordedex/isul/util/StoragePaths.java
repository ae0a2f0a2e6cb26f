// Stand-in for com.nordedex.isul.util.StoragePaths, part of ISUL, the online user licensing client library of the
// program's maker (not served by Maven Central or Debian). No licensing service is reached: this stand-in only names
// where the library keeps its files. Written from this program's callers only.
package com.nordedex.isul.util;

import java.io.File;

/**
 * Where the library keeps its files for a product on this computer: in ".isul/&lt;product&gt;" in the user's home
 * folder.
 */
public final class StoragePaths {
    private StoragePaths() {
    }

    private static File getProductFolder(String productId) {
        return new File(new File(System.getProperty("user.home"), ".isul"), productId);
    }

    /**
     * @return the file holding the licence data of the product
     */
    public static String getLicenseFile(String productId) {
        return new File(getProductFolder(productId), "license.dat").getPath();
    }

    /**
     * @return the file holding what identifies this computer to the licensing service
     */
    public static String getMachineFile(String productId) {
        return new File(getProductFolder(productId), "machine.dat").getPath();
    }
}
