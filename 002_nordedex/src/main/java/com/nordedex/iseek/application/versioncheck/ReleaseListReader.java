/*
 * Reads a text release list and keeps, for each product key, the best installer for the current
 * platform that is newer than the running version. readEntries() parses each line into key, kind
 * (release or beta), platform and installer file name, and skips anything it cannot use.
 * shouldReplace() picks which entry survives per key. load() caches one shared instance under the
 * class lock and reads again only when there is none or a reload is forced. The reader is owned by
 * the instance and released by close().
 */
package com.nordedex.iseek.application.versioncheck;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReleaseListReader implements AutoCloseable {

    private final Map<String, UpgradeVersion> releases = new HashMap<>();

    private final BufferedReader reader;
    private final boolean includeBeta;
    private static ReleaseListReader instance;

    /**
     * If an instance already exists and no reload is forced, the reader and includeBeta arguments
     * are ignored and the cached instance is returned. Parsing runs outside the lock, so two
     * concurrent loads both parse, and the last one to finish becomes the instance.
     */
    public static ReleaseListReader load(BufferedReader reader, boolean includeBeta, boolean forceReload) throws IOException {
        boolean needToLoad;
        synchronized (ReleaseListReader.class) {
            needToLoad = (instance == null || forceReload);
        }

        if(needToLoad) {
            ReleaseListReader releaseListReader = new ReleaseListReader(reader, includeBeta);
            releaseListReader.readEntries();
            synchronized (ReleaseListReader.class) {
                instance = releaseListReader;
            }
        }

        synchronized (ReleaseListReader.class) {
            return instance;
        }
    }

    public static ReleaseListReader getInstance() {
        synchronized (ReleaseListReader.class) {
            return instance;
        }
    }

    ReleaseListReader(BufferedReader reader, boolean includeBeta) {
        this.reader = reader;
        this.includeBeta = includeBeta;
    }

    void readEntries() throws IOException {
            String currentLine;
            while ((currentLine = reader.readLine()) != null) {
                // Each line holds the product key, "release" or "beta", the platform and then the installer file name

                boolean isBeta = false;

                // Only lines starting with a digit are entries; blank lines and any line starting
                // with another character are skipped.
                if(currentLine.isEmpty() || !Character.isDigit(currentLine.charAt(0))) {
                    continue;
                }
                int productEndIndex = currentLine.indexOf(" ");

                String productKey = currentLine.substring(0, productEndIndex);
                currentLine = currentLine.substring(productEndIndex + 1);
                // "landing" entries are always skipped; beta entries are kept only when
                // includeBeta is set. The kind prefix is removed so the next token is the
                // platform.
                if(currentLine.startsWith("landing ")) {
                    continue;
                }
                if(currentLine.startsWith("beta ")) {
                    if(!includeBeta) {
                        continue;
                    }
                    isBeta = true;
                    currentLine = currentLine.substring(5);
                } else if(currentLine.startsWith("release ")) {
                    currentLine = currentLine.substring(8);
                } else {
                    assert false;
                    continue;
                }

                int platformEnd = currentLine.indexOf(" ");
                if(platformEnd == -1) {
                    continue;
                }
                String platform = currentLine.substring(0, platformEnd);
                currentLine = currentLine.substring(platformEnd + 1);

                // The file name must contain the current platform key and "jre", and must start
                // with the expected installer prefix.
                if(!currentLine.contains(currentPlatformKey()) || !currentLine.startsWith("Geneious_") || !currentLine.contains("jre")) {
                    continue;
                }
                // For a name like "..._win64_2_1_with_jre.exe", versionEnd is the underscore after
                // "win64", and the version runs from there to where Utils.indexOfAny finds "." or
                // "_with_jre", giving "2_1" and then "2.1".
                int versionEnd = currentLine.indexOf("_", currentLine.indexOf(currentPlatformKey()));
                int platformFileEnd = Utils.indexOfAny(currentLine, new String[]{".", "_with_jre"});
                if(platformFileEnd == -1 || versionEnd == -1) {
                    continue;
                }
                String installerFileName = currentLine;
                if(currentPlatform() == Utils.Platform.Windows && ProductName.isBeta() && InstallerUpdateCheck.isPreviousInstallerMsi()) {
                    // The swap from ".exe" to ".msi" keeps the name the same length, so the
                    // indices found above still point at the version.
                    installerFileName = installerFileName.replace(".exe", ".msi");
                }
                String fileVersion = installerFileName.substring(versionEnd + 1, platformFileEnd).replaceAll("_", ".");
                // Versions equal to or older than the running one are dropped, so only real
                // upgrades are stored.
                if(VersionUtilities.compare(ProductName.getVersion(), fileVersion) >= 0) {
                    continue;
                }
                if(shouldReplace(fileVersion, releases.get(productKey))) {
                    releases.put(productKey, new UpgradeVersion(productKey, fileVersion, installerFileName, platform, isBeta));
                }
            }
    }

    /**
     * Any platform other than Linux, macOS or Windows throws, so reading entries fails there once
     * a line reaches the file-name check.
     */
    static String currentPlatformKey() {
        Utils.Platform platform = currentPlatform();
        if (platform == Utils.Platform.Linux) {
            return "linux64";
        } else if (platform == Utils.Platform.MacOS) {
            return "mac64";
        } else if (platform == Utils.Platform.Windows) {
            return "win64";
        } else {
            throw new IllegalStateException("Unsupported platform");
        }
    }

    private static boolean shouldReplace(String newVersion, UpgradeVersion existingRelease) {
        if(existingRelease == null) {
            return true;
        }

        int compare = VersionUtilities.compare(existingRelease.getVersion(), newVersion);
        // A strictly newer version wins. At equal versions a beta entry is replaced: an existing
        // beta 2.1 gives way to a release 2.1.
        return compare < 0 || (compare == 0 && existingRelease.isBeta());
    }

    private static Utils.Platform currentPlatform() {
        return Utils.getPlatform();
    }

    /**
     * Returns a new list each call, so callers can change it without touching the stored map.
     */
    List<UpgradeVersion> getEntries() {
        //noinspection CollectionWithoutInitialCapacity
        return new ArrayList<>(releases.values());
    }

    boolean isEmpty() {
        return releases.isEmpty();
    }

    public UpgradeVersion getRelease(String productCode) {
        return releases.get(productCode);
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
