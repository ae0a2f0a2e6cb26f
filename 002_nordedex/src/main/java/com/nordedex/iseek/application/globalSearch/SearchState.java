/*
 * Holds a read-only snapshot of a search's status: a message, an aborted flag, database errors,
 * and flags and task names copied from a SearchProgress. Instances are made only through the
 * static factories. Each factory sets the message, errors or aborted flag, then calls
 * applyProgress to copy the progress fields.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class SearchState {

    private boolean aborted = false;
    private String message = "";
    /**
     * Defaults to a shared empty list. Factories store the passed list itself, and getErrors wraps
     * it read-only.
     */
    private List<DatabaseServiceException> errors = Collections.emptyList();
    private List<String> names = new ArrayList<>();
    private boolean specialSymbolsMatched = false;
    private boolean indexingIncomplete = false;
    private boolean indexCorrupt = false;

    private SearchState() {
    }

    public String getMessage() {
        return message;
    }

    public boolean isEmpty() {
        // Looks only at aborted, message and errors; progress flags and names do not make a state
        // non-empty.
        return !aborted && message.equals("") && errors.size() == 0;
    }

    public boolean isAborted() {
        return aborted;
    }

    public List<DatabaseServiceException> getErrors() {
        return Collections.unmodifiableList(errors);
    }

    public boolean isIndexingIncomplete() {
        return indexingIncomplete;
    }

    public boolean isSpecialSymbolsMatched() {
        return specialSymbolsMatched;
    }

    public List<String> getNames() {
        // Returns the held list directly, unlike getErrors.
        return names;
    }

    public boolean isIndexCorrupt() {
        return indexCorrupt;
    }

    public static SearchState copyOf(SearchProgress searchProgress, SearchState source) {
        SearchState state = new SearchState();
        state.aborted = source.aborted; // Abort progress remains unchanged
        state.message = source.message; // Message remains unchanged
        state.errors = source.errors; // Errors remain unchanged

        // Progress fields are not taken from source. With a null progress they fall back to
        // defaults (false flags and an empty names list), even if source had them set.
        applyProgress(searchProgress, state);
        return state;
    }

    private static void applyProgress(SearchProgress progress, SearchState state) {
        // A null progress leaves every progress field at its default.
        if (progress != null) {
            state.indexingIncomplete = progress.isIndexingIncomplete();
            state.specialSymbolsMatched = progress.isSpecialSymbolsMatched();
            state.names = progress.getTaskNames();
            state.indexCorrupt = progress.isIndexCorrupt();
        }
    }

    public static SearchState fromProgress(SearchProgress progress) {
        return SearchState.withMessage(progress, "");
    }

    public static SearchState withMessage(SearchProgress progress, String message) {
        SearchState state = new SearchState();
        state.message = message;

        applyProgress(progress, state);

        return state;
    }

    public static SearchState withMessageNoErrors(SearchProgress progress, String message) {
        return SearchState.withMessageAndErrors(progress, message, Collections.emptyList());
    }

    public static SearchState withErrors(SearchProgress progress, List<DatabaseServiceException> errors) {
        return SearchState.withMessageAndErrors(progress, "", errors);
    }

    public static SearchState withMessageAndErrors(SearchProgress progress, String message, List<DatabaseServiceException> errors) {
        SearchState state = new SearchState();
        state.message = message;
        state.errors = errors;

        applyProgress(progress, state);

        return state;
    }

    public static SearchState abortedWithMessage(SearchProgress progress, String message) {
        SearchState state = new SearchState();
        state.message = message;
        // Only this factory sets aborted, which makes isEmpty false even when the message is
        // empty.
        state.aborted = true;

        applyProgress(progress, state);

        return state;
    }
}
