package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.utilities.Logs;

/**
 * Shows error messages to the user in the way the application sets ({@link #setHandler(Handler)}); before that
 * (or without a user interface) they are logged.
 */
public final class ErrorDisplay {

    /** Shows an error message. */
    public interface Handler {
        void showError(String message);
    }

    private static volatile Handler handler;

    private ErrorDisplay() {
    }

    public static void setHandler(Handler newHandler) {
        handler = newHandler;
    }

    public static void showError(String message) {
        Handler current = handler;
        if (current != null && !Utils.isHeadless()) {
            current.showError(message);
        } else {
            Logs.warning(message);
        }
    }
}
