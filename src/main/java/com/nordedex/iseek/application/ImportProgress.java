package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import jebl.util.ProgressListener;

/**
 * How an import of a Geneious format file by {@link LocalDatabaseExporterImporter} reports to the user.
 */
public class ImportProgress {
    private boolean quiet = false;
    private boolean showProgress = false;
    private String title = "Importing";
    private boolean optionEnabled = false;

    /**
     * @param quiet true to show no messages: problems only end up in the result and the log
     */
    public ImportProgress setQuiet(boolean quiet) {
        this.quiet = quiet;
        return this;
    }

    /**
     * @param showProgress true to show the progress in a window of its own
     */
    public ImportProgress setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
        return this;
    }

    /**
     * @param title the title of the progress window
     */
    public ImportProgress setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * @param optionEnabled true to go ahead without asking where the user would otherwise be asked whether to
     *                      continue, e.g. for a file written by a newer version (as for an import in the background)
     */
    public ImportProgress setOptionEnabled(boolean optionEnabled) {
        this.optionEnabled = optionEnabled;
        return this;
    }

    boolean isQuiet() {
        return quiet;
    }

    boolean isOptionEnabled() {
        return optionEnabled;
    }

    /**
     * @return a progress window if the progress is to be shown, else null
     */
    ProgressFrame createProgressFrame() {
        return showProgress ? new ProgressFrame(title, "", GuiUtilities.getMainFrame()) : null;
    }

    /**
     * @param given the progress listener of the caller, or null
     * @param frame the window from {@link #createProgressFrame()}, or null
     * @return the listener to report the import's progress to
     */
    static ProgressListener choose(ProgressListener given, ProgressFrame frame) {
        if (frame != null) {
            return frame;
        }
        return given != null ? given : ProgressListener.EMPTY;
    }
}
