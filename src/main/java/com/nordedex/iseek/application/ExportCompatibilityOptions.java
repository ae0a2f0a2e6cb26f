package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.Geneious;

/**
 * Which versions of the program a Geneious format file written by {@link LocalDatabaseExporterImporter} is made
 * for. By default the documents are written in their current formats only; with a version range each document
 * is also written in the format of the oldest version of the range that can read it, so that older versions
 * can read the file too.
 */
public class ExportCompatibilityOptions {
    private Geneious.MajorVersion oldestVersion = null;
    private Geneious.MajorVersion newestVersion = null;
    private Geneious.MajorVersion minimumVersionToNotWarnAboutDataLoss = null;

    /**
     * The same as {@link #setVersionRange(Geneious.MajorVersion, Geneious.MajorVersion)}.
     */
    public void setVersions(Geneious.MajorVersion oldestVersion, Geneious.MajorVersion newestVersion) {
        setVersionRange(oldestVersion, newestVersion);
    }

    /**
     * @param oldestVersion the oldest version that should be able to read the file
     * @param newestVersion the newest version the file is written for, normally this version
     */
    public void setVersionRange(Geneious.MajorVersion oldestVersion, Geneious.MajorVersion newestVersion) {
        if (oldestVersion != null && newestVersion != null && oldestVersion.compareTo(newestVersion) > 0) {
            throw new IllegalArgumentException("The oldest version " + oldestVersion + " is newer than " + newestVersion);
        }
        this.oldestVersion = oldestVersion;
        this.newestVersion = newestVersion;
    }

    /**
     * @param version versions older than this are warned, when they import the file, that they may lose some of
     *                the information in it
     */
    public void setMinimumVersionToNotWarnAboutDataLoss(Geneious.MajorVersion version) {
        this.minimumVersionToNotWarnAboutDataLoss = version;
    }

    /**
     * @return the oldest version that should be able to read the file, or null to write only current formats
     */
    Geneious.MajorVersion getOldestVersion() {
        return oldestVersion;
    }

    /**
     * @return the newest version the file is written for, or null for this version
     */
    Geneious.MajorVersion getNewestVersion() {
        return newestVersion;
    }

    /**
     * @return the version from which on importing the file loses nothing, or null if not set
     */
    Geneious.MajorVersion getMinimumVersionToNotWarnAboutDataLoss() {
        return minimumVersionToNotWarnAboutDataLoss;
    }
}
