package com.nordedex.components;

import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import jebl.util.ProgressListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A modal "please wait" window with a message and a progress bar, shown while a task runs. The static
 * executeTask methods run a task in the background and wait for it, showing the window only if the task takes
 * more than a moment; meanwhile the rest of the user interface is blocked but still repaints.
 */
public class DelayDialog extends JDialog {

    /** How long a task may run before the window appears. */
    private static final int SHOW_DELAY_MILLISECONDS = 400;
    private static final int PROGRESS_STEPS = 1000;

    private final JProgressBar progressBar = new JProgressBar(0, PROGRESS_STEPS);
    private final GLabel messageLabel;
    private final JButton cancelButton = new GButton("Cancel");
    private final AtomicBoolean canceled = new AtomicBoolean(false);

    /**
     * A window showing a message; the caller shows and hides it.
     *
     * @param owner   window it belongs to; may be null
     * @param message what is happening
     */
    public DelayDialog(Window owner, String message) {
        super(owner, ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Please Wait");
        progressBar.setIndeterminate(true);
        messageLabel = new GLabel(message.contains("\n") ? "<html>" + message.replace("\n", "<br>") + "</html>" : message);
        cancelButton.addActionListener(e -> {
            canceled.set(true);
            cancelButton.setEnabled(false);
        });
        cancelButton.setVisible(false);
        int padding = LookAndFeelUtilities.getPadding();
        GPanel content = new GPanel(new BorderLayout(0, padding));
        content.setBorder(BorderFactory.createEmptyBorder(2 * padding, 2 * padding, 2 * padding, 2 * padding));
        content.add(messageLabel, BorderLayout.NORTH);
        content.add(progressBar, BorderLayout.CENTER);
        GPanel buttons = new GPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        buttons.add(cancelButton);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        pack();
        setResizable(false);
        setLocationRelativeTo(owner);
    }

    /**
     * Runs a task in the background, showing a window with a message while it runs.
     *
     * @param owner          window the message belongs to; may be null
     * @param task           the task
     * @param message        what is happening
     * @param waitUntilDone  true to return only when the task has finished, false to return at once
     */
    public DelayDialog(Window owner, Runnable task, String message, boolean waitUntilDone) {
        this(owner, message);
        if (waitUntilDone) {
            runAndWait(this, progress -> {
                task.run();
                return null;
            });
        } else {
            Thread thread = new Thread(() -> {
                try {
                    task.run();
                } finally {
                    SwingUtilities.invokeLater(this::dispose);
                }
            }, "DelayDialog: " + message);
            thread.start();
            Timer timer = new Timer(SHOW_DELAY_MILLISECONDS, e -> {
                if (thread.isAlive()) {
                    setModalityType(ModalityType.MODELESS);
                    setVisible(true);
                }
            });
            timer.setRepeats(false);
            timer.start();
        }
    }

    /**
     * A task that gives a result and may throw a checked exception.
     *
     * @param <T> type of the result
     * @param <E> type of the exception
     */
    public interface TaskWithProgress<T, E extends Exception> {
        T run(ProgressListener progressListener) throws E;
    }

    /**
     * Runs a task in the background and waits for it.
     *
     * @param parent  component the message shows over; may be null
     * @param message what is happening
     */
    public static void executeTask(JComponent parent, String message, Runnable task) {
        executeTask(parent, task, message, true);
    }

    /**
     * Runs a task in the background.
     *
     * @param parent        component the message shows over; may be null
     * @param waitUntilDone true to return only when the task has finished, false to return at once
     */
    public static void executeTask(JComponent parent, Runnable task, String message, boolean waitUntilDone) {
        if (!canShow()) {
            task.run();
            return;
        }
        new DelayDialog(ownerOf(parent), task, message, waitUntilDone);
    }

    /**
     * Runs a task in the background and waits for it.
     *
     * @param parent     component the message shows over; may be null
     * @param cancelable true to offer a Cancel button; the task sees it through its progress listener
     * @return the task's result
     */
    public static Object executeTask(JComponent parent, String message, RunnableWithProgress task, boolean cancelable) {
        return executeTaskOrThrow(parent, message, task::run, cancelable);
    }

    /**
     * Runs a task in the background and waits for it, passing on the exception it throws.
     *
     * @param parent     component the message shows over; may be null
     * @param cancelable true to offer a Cancel button; the task sees it through its progress listener
     * @return the task's result
     */
    public static <T, E extends Exception> T executeTaskOrThrow(JComponent parent, String message, TaskWithProgress<T, E> task, boolean cancelable) throws E {
        if (!canShow()) {
            return task.run(ProgressListener.EMPTY);
        }
        DelayDialog dialog = new DelayDialog(ownerOf(parent), message);
        dialog.cancelButton.setVisible(cancelable);
        dialog.pack();
        return runAndWait(dialog, task);
    }

    private static boolean canShow() {
        return !(Geneious.isHeadless() || Geneious.isCommandLine() || GraphicsEnvironment.isHeadless());
    }

    private static Window ownerOf(JComponent parent) {
        return parent == null ? null : SwingUtilities.getWindowAncestor(parent);
    }

    /**
     * Runs the task on another thread (or on this one if this is not the event dispatch thread) and waits for it,
     * showing the dialog if it takes more than a moment.
     */
    @SuppressWarnings("unchecked")
    private static <T, E extends Exception> T runAndWait(DelayDialog dialog, TaskWithProgress<T, E> task) throws E {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean(false);
        ProgressListener progress = dialog.new DialogProgressListener();
        List<Window> windowsBefore = Arrays.asList(Window.getWindows());
        Timer timer = new Timer(SHOW_DELAY_MILLISECONDS, e -> {
            if (!done.get() && isDialogOfTaskShowing(windowsBefore)) {
                // the window would block the dialog the task waits for (an error, say): wait until it is closed
                ((Timer) e.getSource()).restart();
            } else if (!done.get()) {
                dialog.setVisible(true);
            }
        });
        timer.setRepeats(false);

        if (SwingUtilities.isEventDispatchThread()) {
            SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
            Thread worker = new Thread(() -> {
                try {
                    result.set(task.run(progress));
                } catch (Throwable t) {
                    failure.set(t);
                } finally {
                    done.set(true);
                    SwingUtilities.invokeLater(dialog::dispose);
                    loop.exit();
                }
            }, "DelayDialog: " + dialog.messageLabel.getText());
            timer.start();
            worker.start();
            loop.enter();
            timer.stop();
        } else {
            SwingUtilities.invokeLater(timer::start);
            try {
                result.set(task.run(progress));
            } catch (Throwable t) {
                failure.set(t);
            } finally {
                done.set(true);
                SwingUtilities.invokeLater(() -> {
                    timer.stop();
                    dialog.dispose();
                });
            }
        }
        Throwable thrown = failure.get();
        if (thrown instanceof RuntimeException) {
            throw (RuntimeException) thrown;
        }
        if (thrown instanceof Error) {
            throw (Error) thrown;
        }
        if (thrown != null) {
            throw (E) thrown;
        }
        return result.get();
    }

    /**
     * @return true if a modal dialog that was not there before the task started is showing
     */
    private static boolean isDialogOfTaskShowing(List<Window> windowsBefore) {
        for (Window window : Window.getWindows()) {
            if (window instanceof Dialog && ((Dialog) window).isModal() && window.isShowing() && !windowsBefore.contains(window)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports a task's progress on the dialog's bar and its Cancel button to the task.
     */
    private final class DialogProgressListener extends ProgressListener {
        @Override
        protected void _setProgress(double fractionCompleted) {
            SwingUtilities.invokeLater(() -> {
                progressBar.setIndeterminate(false);
                progressBar.setValue((int) Math.round(Math.max(0, Math.min(1, fractionCompleted)) * PROGRESS_STEPS));
            });
        }

        @Override
        protected void _setIndeterminateProgress() {
            SwingUtilities.invokeLater(() -> progressBar.setIndeterminate(true));
        }

        @Override
        protected void _setMessage(String message) {
            SwingUtilities.invokeLater(() -> messageLabel.setText(message));
        }

        @Override
        public boolean isCanceled() {
            return canceled.get();
        }
    }
}
