package com.nordedex.fileimportexport.annotationimporter;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;

import javax.annotation.Nullable;

/**
 * Options saying where the documents that imported annotations are attached to come from: a sequence file to
 * import them from, or none.
 */
public class SourceOptions extends Options {

    /**
     * The file holding the sequences the annotations are attached to; empty for none.
     */
    public final FileSelectionOption inputFile;

    public SourceOptions() {
        super(SourceOptions.class);
        inputFile = addFileSelectionOption("inputFile", "Sequence file:", "");
    }

    /**
     * Sets a file option of these options.
     *
     * @param option one of these options' file options
     * @param file   the file, or null for none
     */
    public void setInputFile(FileSelectionOption option, @Nullable File file) {
        option.setValue(file == null ? "" : file.getAbsolutePath());
    }

    /**
     * @return the file chosen in {@link #inputFile}, or null if none was
     */
    @Nullable
    File getInputFile() {
        String path = inputFile.getValue();
        return path == null || path.trim().isEmpty() ? null : new File(path);
    }
}
