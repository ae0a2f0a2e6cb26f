package com.nordedex.geneious.usagetracking.upload;

import java.io.File;

/**
 * A complete usage log file, as uploaded: its content and the name it is sent under.
 */
public final class UsageLogFile {

    private final File file;

    public UsageLogFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /**
     * @return the name the log is sent under: its file name, which is unique to the run and time that wrote it
     */
    public String getName() {
        return file.getName();
    }
}
