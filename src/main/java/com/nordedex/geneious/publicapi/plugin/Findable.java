package com.nordedex.geneious.publicapi.plugin;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;

import jebl.util.ProgressListener;

/**
 * Something a viewer offers to search in: it finds the next match, and may also list every match.
 */
public abstract class Findable {

    /**
     * Selects the next (or previous) match.
     *
     * @return true if a match was found
     */
    public abstract boolean find(FindOptions options, ProgressListener progressListener);

    /**
     * Passes every match to the callback. Findables that can list their matches override this (and then
     * {@link #canFindAll()} is true).
     */
    public void findAllResults(FindOptions options, FindAllCallback callback, ProgressListener progressListener) {
        throw new UnsupportedOperationException(getClass().getName() + " can't list all matches");
    }

    /**
     * @return true if this findable lists all matches, that is overrides {@link #findAllResults}
     */
    public boolean canFindAll() {
        try {
            Method method = getClass().getMethod("findAllResults", FindOptions.class, FindAllCallback.class, ProgressListener.class);
            return method.getDeclaringClass() != Findable.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * @param searchText gives the text being searched for, when asked
     * @return further options for searching in this findable, or null for none
     */
    public Options getAdditionalOptions(Callable<String> searchText) {
        return null;
    }

    /**
     * What to search for and how.
     */
    public static class FindOptions {
        private final String text;
        private final boolean caseSensitive;
        private final boolean fromStart;
        private final boolean forwards;
        private final Options additionalOptions;
        private boolean findAll = false;

        /**
         * @param fromStart         true to search from the start (or end, going backwards) rather than from the current selection
         * @param forwards          the direction of the search
         * @param additionalOptions the options from {@link Findable#getAdditionalOptions}, or null
         */
        public FindOptions(String text, boolean caseSensitive, boolean fromStart, boolean forwards, Options additionalOptions) {
            this.text = text;
            this.caseSensitive = caseSensitive;
            this.fromStart = fromStart;
            this.forwards = forwards;
            this.additionalOptions = additionalOptions;
        }

        public String getText() {
            return text;
        }

        public boolean isCaseSensitive() {
            return caseSensitive;
        }

        public boolean isFromStart() {
            return fromStart;
        }

        public boolean isForwards() {
            return forwards;
        }

        public Options getAdditionalOptions() {
            return additionalOptions;
        }

        /**
         * @param findAll true when every match is wanted rather than the next one
         */
        public void setFindAll(boolean findAll) {
            this.findAll = findAll;
        }

        public boolean isFindAll() {
            return findAll;
        }
    }

    /**
     * Receives matches as they are found.
     */
    public abstract static class FindAllCallback {
        public abstract void add(List<FindResult> results);
    }

    /**
     * One match: it is shown in a list of matches and selected in the viewer when chosen.
     */
    public abstract static class FindResult {

        public abstract String getName();

        /**
         * Selects the match in the viewer.
         *
         * @param recordStateForUndoExecuteSelection true to remember the viewer's state so {@link #undoExecuteSelection()} can restore it
         */
        public abstract void executeSelection(boolean recordStateForUndoExecuteSelection);

        /**
         * Restores the viewer's state from before {@link #executeSelection(boolean)}. Results that record no state
         * have nothing to restore, so by default this does nothing.
         */
        public void undoExecuteSelection() {
            // nothing was recorded, so there is nothing to restore
        }

        /**
         * @param visible whether the viewer should show the selected match. Results whose selection can't be
         *                hidden ignore this.
         */
        public void setSelectionVisible(boolean visible) {
            // the selection of a result that doesn't override this can't be hidden
        }

        public String getDescription() {
            return null;
        }

        public Icons getIcons() {
            return null;
        }

        /**
         * @return where or when the match is, shown beside its name, or null
         */
        public String getTimeStampOrLocationText() {
            return null;
        }

        public boolean isEnabled() {
            return true;
        }

        /**
         * @return why the result can't be chosen, when it isn't enabled
         */
        public String getReasonIfNotEnabled() {
            return null;
        }

        /**
         * @return how many matches this result stands for but doesn't show (for a "too many results" entry)
         */
        public int getNumberOfExcludedResults() {
            return 0;
        }
    }
}
