package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.ThreadDumps;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.prefs.BackingStoreException;

/**
 * Tells the user about errors and logs them.
 * <p>
 * Two kinds of error are told apart. An <i>expected</i> error is a failure the program anticipates and describes
 * for the user: a {@link DocumentOperationException}, {@link DocumentImportException} or
 * {@link DatabaseServiceException}; the user sees its message. Any other throwable is <i>unexpected</i>, a bug: it is
 * logged with its stack trace, and the user is told what happened, with the technical details a button away and,
 * when the stack trace runs through a plugin, which plugin to blame and whom to tell
 * ({@link #addCrashInfoProvider(CrashInfoProvider)}). A canceled operation is no error and is only logged.
 * <p>
 * Error dialogs asked for before the main window is initialised are kept and shown once it is
 * ({@link #onMainFrameInitialised()}), so that they don't go unseen behind the splash screen; without a user
 * interface every message is printed at once. An unexpected error that was already shown is not shown again in the
 * same run, so that an error repeating (in painting, say) doesn't flood the user with dialogs.
 */
public final class ErrorUtilities {

    /**
     * Says which plugin is behind a stack trace, so that an error report can name it.
     */
    public interface CrashInfoProvider {
        /**
         * @return the names and versions of the plugins whose code is in the stack trace, e.g. "BLAST 1.2 or Primers 2.0";
         * null if there are none
         */
        String getPluginVersions(StackTraceElement[] elements);

        /**
         * @return the address that the author of a plugin in the stack trace wants crash reports sent to; null if none
         */
        String getEmailAddress(StackTraceElement[] elements);

        /**
         * @return the name of a loaded plugin whose code is in the stack trace; null if none
         */
        String getPluginName(StackTraceElement[] elements);
    }

    private static final String DEFAULT_TITLE = "Error";
    private static final String UNEXPECTED_TITLE = "Unexpected Error";
    /** Messages that the operating system or Java give when a disk is full, lower case. */
    private static final String[] DISK_FULL_MESSAGES = {
            "no space left on device",
            "not enough space on the disk",
            "there is not enough space",
            "disk full",
            "disk quota exceeded",
            "insufficient disk space"
    };

    /** Dialogs kept for the main window beyond this many are only logged. */
    private static final int MAXIMUM_PENDING_DIALOGS = 20;

    private static final List<CrashInfoProvider> crashInfoProviders = new CopyOnWriteArrayList<>();
    /** Dialogs waiting for the main window; null once it is initialised. */
    private static List<Runnable> pendingDialogs = new ArrayList<>();
    /** Unexpected errors already shown, by their message and where they were thrown. */
    private static final Set<String> shownUnexpectedErrors = new HashSet<>();
    /** The hang being reported, or null. */
    private static String currentHang;

    private ErrorUtilities() {
    }

    // ---------------------------------------------------------------- set-up

    public static void addCrashInfoProvider(CrashInfoProvider provider) {
        crashInfoProviders.add(provider);
    }

    /**
     * Called once the main window is showing: the error dialogs kept until then are shown now, and later ones at once.
     */
    public static void onMainFrameInitialised() {
        List<Runnable> pending;
        synchronized (ErrorUtilities.class) {
            pending = pendingDialogs;
            pendingDialogs = null;
        }
        if (pending != null) {
            for (Runnable dialog : pending) {
                dialog.run();
            }
        }
    }

    // ---------------------------------------------------------------- showing errors

    /**
     * Tells the user that something failed.
     *
     * @param message what failed, e.g. "Failed to move folder"; the error's own message is added unless the message
     *                already has it
     * @param error   why; may be null
     */
    public static void showErrorDialog(String message, Throwable error) {
        show(message, error, null, null, null, true);
    }

    /**
     * Tells the user about an error, with its own message.
     *
     * @param title title of the dialog
     * @param icon  icon of the dialog
     */
    public static void showErrorDialog(Throwable error, String title, Dialogs.DialogIcon icon) {
        show(null, error, title, null, icon, true);
    }

    /**
     * Tells the user that something failed, with more information on request.
     *
     * @param message           what failed
     * @param error             why; may be null
     * @param title             title of the dialog; null or empty for a default one
     * @param details           more information shown with the technical details (html allowed); may be null
     * @param icon              icon of the dialog; null for the error icon
     * @param includeStackTrace whether the technical details include the error's stack trace
     */
    public static void showErrorDialog(String message, Throwable error, String title, String details, Dialogs.DialogIcon icon, boolean includeStackTrace) {
        show(message, error, title, details, icon, includeStackTrace);
    }

    /** Same as {@link #showErrorDialog(String, Throwable)}. */
    public static void showError(String message, Throwable error) {
        showErrorDialog(message, error);
    }

    /** Same as {@link #showErrorDialog(Throwable, String, Dialogs.DialogIcon)}. */
    public static void showError(Throwable error, String title, Dialogs.DialogIcon icon) {
        showErrorDialog(error, title, icon);
    }

    /**
     * Tells the user that an operation failed, with the operation's message; a canceled operation is only logged.
     */
    public static void showOperationError(DocumentOperationException error) {
        show(null, error, "Operation Failed", null, Dialogs.DialogIcon.INFORMATION, true);
    }

    /** Same as {@link #showErrorDialog(String, Throwable, String, String, Dialogs.DialogIcon, boolean)}. */
    public static void reportError(String message, Throwable error, String title, String details, Dialogs.DialogIcon icon, boolean includeStackTrace) {
        showErrorDialog(message, error, title, details, icon, includeStackTrace);
    }

    /** Same as {@link #showErrorDialog(String, Throwable)}: unexpected errors come with their technical details. */
    public static void reportError(String message, Throwable error) {
        showErrorDialog(message, error);
    }

    /**
     * Reports an error that has no message of its own for the user: logs it and tells the user what went wrong.
     */
    public static void reportError(Throwable error) {
        show(null, error, null, null, null, true);
    }

    /** Same as {@link #reportError(Throwable)}. */
    public static void reportException(Throwable error) {
        reportError(error);
    }

    /** Same as {@link #reportError(Throwable)}. */
    public static void handleUnexpectedError(Throwable error) {
        reportError(error);
    }

    /** Same as {@link #reportError(Throwable)}. */
    public static void handleUnexpectedException(Throwable error) {
        reportError(error);
    }

    /**
     * Deals with an exception that was caught: a canceled operation is logged, an expected error is shown to the user
     * and an unexpected one reported. Failures to store preferences are only logged in a release
     * ({@link ProductName#ignoresBackingStoreErrors()}).
     */
    public static void handleException(Throwable error) {
        handleException(null, error);
    }

    /**
     * Same as {@link #handleException(Throwable)}, saying what failed.
     *
     * @param message what failed, e.g. "Failed to remove document(s)"
     */
    public static void handleException(String message, Throwable error) {
        if (error instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        Throwable cause = unwrapException(error);
        if (cause instanceof BackingStoreException && ProductName.ignoresBackingStoreErrors()) {
            Logs.warning("Failed to store preferences: " + StringUtilities.formatStackTrace(cause));
            return;
        }
        show(message, cause, null, null, null, true);
    }

    /**
     * Same as {@link #handleException(Throwable)}, in a dialog with the given title and icon.
     */
    public static void handleException(Throwable error, String title, Dialogs.DialogIcon icon) {
        show(null, unwrapException(error), title, null, icon, true);
    }

    /** Same as {@link #handleException(Throwable)}. */
    public static void handleError(Throwable error) {
        handleException(error);
    }

    /** Same as {@link #handleException(String, Throwable)}. */
    public static void handleError(String message, Throwable error) {
        handleException(message, error);
    }

    // ---------------------------------------------------------------- uncaught errors and hangs

    /**
     * Reports an exception that no code caught.
     *
     * @param thread     the thread it ended
     * @param onComplete run once the user has seen the report (e.g. to exit); may be null
     */
    public static void reportUncaughtException(Thread thread, Throwable error, Runnable onComplete) {
        reportSevere("An unexpected error occurred in " + ProductName.getName() + " (thread \"" + thread.getName() + "\").", error, onComplete);
    }

    /**
     * Reports an error the program can't recover from.
     *
     * @param onComplete run once the user has seen the report (e.g. to exit); may be null
     */
    public static void reportFatalException(Throwable error, Runnable onComplete) {
        reportSevere("A serious error occurred in " + ProductName.getName() + ".", error, onComplete);
    }

    private static void reportSevere(String message, Throwable error, Runnable onComplete) {
        try {
            String text = message + (onComplete != null && !Geneious.isHeadless() ? "\n\n" + ProductName.getName() + " must close." : "");
            // shown at once, even during start-up: the program may not get further
            display(text, error, UNEXPECTED_TITLE, null, Dialogs.DialogIcon.ERROR, true, false);
        } finally {
            if (onComplete != null) {
                onComplete.run();
            }
        }
    }

    /**
     * Logs, once for each hang, that the user interface has stopped responding, with what every thread is doing.
     *
     * @param hangTimeMessage how long it has hung
     */
    public static void reportHang(String hangTimeMessage) {
        synchronized (ErrorUtilities.class) {
            if (currentHang != null) {
                return;
            }
            currentHang = hangTimeMessage;
        }
        Logs.warning("The user interface is not responding (" + hangTimeMessage + "). Threads:\n" + ThreadDumps.getAllStackTraces());
    }

    /**
     * Called when the user interface responds again after {@link #reportHang(String)}.
     */
    public static void clearHangReport() {
        String hang;
        synchronized (ErrorUtilities.class) {
            hang = currentHang;
            currentHang = null;
        }
        if (hang != null) {
            Logs.info("The user interface is responding again after a hang (" + hang + ")");
        }
    }

    // ---------------------------------------------------------------- describing errors

    /**
     * @return the error's message for the user (a database error's user message); its class name if it has none;
     * null for null
     */
    public static String getErrorMessage(Throwable error) {
        if (error == null) {
            return null;
        }
        Throwable cause = unwrapException(error);
        String message = cause instanceof DatabaseServiceException ? ((DatabaseServiceException) cause).getUserMessage() : cause.getMessage();
        if (message == null || message.trim().isEmpty()) {
            Throwable inner = cause.getCause();
            return inner != null && inner != cause ? getErrorMessage(inner) : cause.getClass().getSimpleName();
        }
        return message;
    }

    /**
     * @return the error's stack trace, with its causes
     */
    public static String getStackTraceText(Throwable error) {
        return StringUtilities.formatStackTrace(error);
    }

    /**
     * @return the technical details of an error for the user to pass on: the program's version and the stack trace;
     * null for null
     */
    public static String getDetails(Throwable error) {
        if (error == null) {
            return null;
        }
        return ProductName.getNameAndVersion() + " " + ProductName.getBuildInfo() + "\n\n" + getStackTraceText(error);
    }

    /** Same as {@link #getDetails(Throwable)}. */
    public static String getErrorDetails(Throwable error) {
        return getDetails(error);
    }

    /** Same as {@link #getDetails(Throwable)}. */
    public static String getExceptionDetails(Throwable error) {
        return getDetails(error);
    }

    /** Same as {@link #getDetails(Throwable)}. */
    public static String getTechnicalDetails(Throwable error) {
        return getDetails(error);
    }

    /** Same as {@link #getDetails(Throwable)}. */
    public static String toDetailString(Throwable error) {
        return getDetails(error);
    }

    /**
     * @return the error's message followed by its technical details
     */
    public static String getDetailedMessage(Throwable error) {
        return getErrorMessage(error) + "\n\n" + getDetails(error);
    }

    /**
     * @return the innermost cause of the error
     */
    public static Throwable getRootCause(Throwable error) {
        Throwable root = error;
        Set<Throwable> seen = new HashSet<>();
        while (root.getCause() != null && seen.add(root)) {
            root = root.getCause();
        }
        return root;
    }

    /**
     * @return the error without the exceptions that only wrap it: reflection and concurrency wrappers, and exceptions
     * that add no message of their own to their cause; null for null
     */
    public static Throwable unwrapException(Throwable error) {
        Throwable current = error;
        Set<Throwable> seen = new HashSet<>();
        while (current != null && current.getCause() != null && seen.add(current)) {
            Throwable cause = current.getCause();
            boolean wrapper = current instanceof InvocationTargetException || current instanceof ExecutionException
                    || current instanceof UndeclaredThrowableException;
            boolean noMessageOfItsOwn = current.getMessage() == null || current.getMessage().equals(cause.toString());
            if (!wrapper && !noMessageOfItsOwn) {
                break;
            }
            current = cause;
        }
        return current;
    }

    /**
     * @return true if the error, or one that caused it, says that a disk is full
     */
    public static boolean isOutOfDiskSpace(Throwable error) {
        Set<Throwable> seen = new HashSet<>();
        for (Throwable t = error; t != null && seen.add(t); t = t.getCause()) {
            String message = t.getMessage();
            if (message == null) {
                continue;
            }
            String lowerCase = message.toLowerCase(Locale.ROOT);
            for (String diskFull : DISK_FULL_MESSAGES) {
                if (lowerCase.contains(diskFull)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Same as {@link #isOutOfDiskSpace(Throwable)}. */
    public static boolean isDiskFullError(Throwable error) {
        return isOutOfDiskSpace(error);
    }

    /**
     * @return true if the message is a complete html message of its own, which must reach the user unchanged rather
     * than be escaped into a longer message
     */
    public static boolean isSelfContainedErrorMessage(String message) {
        return message != null && message.trim().toLowerCase(Locale.ROOT).startsWith("<html>");
    }

    /** Same as {@link #isSelfContainedErrorMessage(String)}. */
    public static boolean shouldRethrowUnchanged(String message) {
        return isSelfContainedErrorMessage(message);
    }

    // ---------------------------------------------------------------- the dialog

    private static boolean isCanceled(Throwable error) {
        for (Throwable t = error; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof DocumentOperationException.Canceled || t instanceof DocumentImportException.Canceled
                    || t instanceof DatabaseServiceException.Canceled) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true for the errors whose messages are written for the user
     */
    private static boolean isExpected(Throwable error) {
        return error instanceof DocumentOperationException || error instanceof DocumentImportException
                || error instanceof DatabaseServiceException;
    }

    private static void show(String message, Throwable error, String title, String details, Dialogs.DialogIcon icon, boolean includeStackTrace) {
        display(message, error, title, details, icon, includeStackTrace, true);
    }

    /**
     * Logs the error and shows it to the user.
     *
     * @param waitForMainFrame true to keep the dialog until the main window is initialised
     */
    private static void display(String message, Throwable reported, String title, String details, Dialogs.DialogIcon icon,
                                boolean includeStackTrace, boolean waitForMainFrame) {
        Throwable error = unwrapException(reported);
        if (isCanceled(error)) {
            Logs.info("Canceled: " + (message != null ? message : getErrorMessage(error)));
            return;
        }
        boolean unexpected = error != null && !isExpected(error);
        String errorMessage = getErrorMessage(error);
        String text = message == null || message.trim().isEmpty() ? errorMessage : message;
        if (text == null) {
            text = "An error occurred.";
        }
        if (message != null && errorMessage != null && !message.contains(errorMessage) && !isSelfContainedErrorMessage(message)) {
            text = message + "\n\n" + errorMessage;
        }
        if (unexpected) {
            Logs.severe(text + "\n" + getStackTraceText(error));
            if (!markShown(error)) {
                return;
            }
            String culprit = describeCulprit(error);
            if (culprit != null && !isSelfContainedErrorMessage(text)) {
                text = text + "\n\n" + culprit;
            }
        } else {
            Logs.warning(text + (error != null && error.getCause() != null ? "\n" + getStackTraceText(error) : ""));
        }

        StringBuilder moreInformation = new StringBuilder();
        if (details != null && !details.trim().isEmpty()) {
            moreInformation.append(details);
        }
        if (includeStackTrace && error != null && (unexpected || error.getCause() != null)) {
            if (moreInformation.length() > 0) {
                moreInformation.append("\n\n");
            }
            moreInformation.append(getDetails(error));
        }

        String dialogTitle = title == null || title.trim().isEmpty() ? (unexpected ? UNEXPECTED_TITLE : DEFAULT_TITLE) : title;
        Dialogs.DialogIcon dialogIcon = icon == null ? Dialogs.DialogIcon.ERROR : icon;
        String dialogText = text;
        String dialogDetails = moreInformation.toString();
        Runnable dialog = () -> {
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, dialogTitle, null, dialogIcon);
            if (dialogDetails.isEmpty()) {
                Dialogs.showDialog(options, dialogText);
            } else {
                options.setMoreOptionsButtonText("Show Details", "Hide Details");
                Dialogs.showMoreOptionsDialog(options, dialogText, dialogDetails);
            }
        };
        if (waitForMainFrame && !Geneious.isHeadless()) {
            synchronized (ErrorUtilities.class) {
                if (pendingDialogs != null) {
                    if (pendingDialogs.size() < MAXIMUM_PENDING_DIALOGS) {
                        pendingDialogs.add(dialog);
                    }
                    return;
                }
            }
        }
        dialog.run();
    }

    /**
     * @return true the first time an unexpected error with this message and origin is shown in this run
     */
    private static boolean markShown(Throwable error) {
        StackTraceElement[] trace = error.getStackTrace();
        String key = error.getClass().getName() + ": " + error.getMessage() + " at " + (trace.length > 0 ? trace[0] : "?");
        synchronized (shownUnexpectedErrors) {
            return shownUnexpectedErrors.add(key);
        }
    }

    /**
     * @return a sentence naming the plugin behind the error and whom to tell, or null if no plugin is involved
     */
    private static String describeCulprit(Throwable error) {
        List<StackTraceElement> elements = new ArrayList<>();
        Set<Throwable> seen = new HashSet<>();
        for (Throwable t = error; t != null && seen.add(t); t = t.getCause()) {
            elements.addAll(java.util.Arrays.asList(t.getStackTrace()));
        }
        StackTraceElement[] trace = elements.toArray(new StackTraceElement[0]);
        for (CrashInfoProvider provider : crashInfoProviders) {
            String plugin = provider.getPluginName(trace);
            String versions = provider.getPluginVersions(trace);
            if (plugin == null && versions == null) {
                continue;
            }
            String sentence = "This error may have been caused by the plugin " + (versions != null ? versions : plugin) + ".";
            String email = provider.getEmailAddress(trace);
            if (email != null) {
                sentence += " Please report it to the plugin's author at " + email + ".";
            }
            return sentence;
        }
        return null;
    }
}
