package com.nordedex.security.gui;

import jebl.util.ProgressListener;

/**
 * The progress shown while the program starts (normally on the splash window's progress bar), split into
 * two consecutive parts: the clean-up done first (deleting temporary files) and the rest of the start-up.
 */
public class StartupProgress {
    /**
     * The share of the whole bar taken by the clean-up part.
     */
    private static final double CLEANUP_FRACTION = 0.05;

    private final ProgressListener cleanupListener;
    private final ProgressListener progressListener;

    /**
     * @param parent receives the combined progress of both parts; messages are passed on unchanged.
     */
    public StartupProgress(ProgressListener parent) {
        cleanupListener = new SectionListener(parent, 0, CLEANUP_FRACTION);
        progressListener = new SectionListener(parent, CLEANUP_FRACTION, 1);
    }

    /**
     * @return the listener for the clean-up at the beginning of the start-up
     */
    public ProgressListener getCleanupListener() {
        return cleanupListener;
    }

    /**
     * @return the listener for the start-up after the clean-up
     */
    public ProgressListener getProgressListener() {
        return progressListener;
    }

    /**
     * Maps its progress onto the range [start, end] of the parent's progress.
     */
    private static final class SectionListener extends ProgressListener.Wrapper {
        private final double start;
        private final double end;

        private SectionListener(ProgressListener parent, double start, double end) {
            super(parent);
            this.start = start;
            this.end = end;
        }

        @Override
        protected void _setProgress(double fractionCompleted) {
            super._setProgress(start + (end - start) * Math.max(0, Math.min(1, fractionCompleted)));
        }
    }
}
