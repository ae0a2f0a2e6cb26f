package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import jebl.util.ProgressListener;
import jebl.util.SimpleListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A window that shows the progress of a task and lets the user cancel it. It is a jebl {@link ProgressListener}
 * that the task reports to; {@link #isCanceled()} (and the answer of the setProgress and setMessage methods)
 * tells the task that the user cancelled. The window appears only if the task takes longer than a moment, and
 * closes on {@link #setComplete()} or once its progress is complete (1.0). In a headless or command line run no window is shown.
 */
public class ProgressFrame extends ProgressListener {

    /** How long a task may run before its progress window appears. */
    private static final int SHOW_DELAY_MILLISECONDS = 500;
    private static final int PROGRESS_STEPS = 1000;

    private final String title;
    private final String initialMessage;
    private final Window owner;

    private volatile boolean canceled = false;
    private volatile boolean complete = false;
    private volatile boolean cancelable = true;
    private volatile String cancelButtonLabel = "Cancel";
    private volatile String windowTitle;
    private final Map<String, SimpleListener> feedbackActions = new LinkedHashMap<>();

    // Swing state, touched on the event dispatch thread only
    private JDialog window;
    private JLabel messageLabel;
    private JProgressBar progressBar;
    private JButton cancelButton;
    private GPanel buttonPanel;

    /**
     * @param title   title of the window
     * @param message what is being done
     */
    public ProgressFrame(String title, String message) {
        this(title, message, null);
    }

    /**
     * @param title   title of the window
     * @param message what is being done
     * @param owner   window the progress window belongs to; may be null
     */
    public ProgressFrame(String title, String message, Window owner) {
        this.title = title;
        this.windowTitle = title;
        this.initialMessage = message;
        this.owner = owner;
        if (canShow()) {
            ThreadUtilities.invokeLater(() -> {
                Timer timer = new Timer(SHOW_DELAY_MILLISECONDS, e -> {
                    if (!complete) {
                        getWindow().setVisible(true);
                    }
                });
                timer.setRepeats(false);
                timer.start();
            });
        }
    }

    private static boolean canShow() {
        return !(Geneious.isHeadless() || Geneious.isCommandLine() || GraphicsEnvironment.isHeadless());
    }

    /**
     * @return the progress window, created if need be (it may not be showing yet)
     */
    public Window getWindow() {
        return ThreadUtilities.invokeNowOrWait(this::createWindowIfNeeded);
    }

    private JDialog createWindowIfNeeded() {
        if (window != null) {
            return window;
        }
        window = new JDialog(owner, windowTitle);
        window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (cancelable) {
                    cancel();
                }
            }
        });
        int padding = LookAndFeelUtilities.getPadding();
        GPanel content = new GPanel(new BorderLayout(0, padding));
        content.setBorder(BorderFactory.createEmptyBorder(2 * padding, 2 * padding, 2 * padding, 2 * padding));
        messageLabel = new GLabel(initialMessage == null || initialMessage.isEmpty() ? title : initialMessage);
        progressBar = new JProgressBar(0, PROGRESS_STEPS);
        progressBar.setIndeterminate(true);
        progressBar.setPreferredSize(new Dimension(40 * LookAndFeelUtilities.getDefaultFont().getSize(), progressBar.getPreferredSize().height));
        buttonPanel = new GPanel(new FlowLayout(FlowLayout.RIGHT, padding, 0));
        synchronized (feedbackActions) {
            for (Map.Entry<String, SimpleListener> action : feedbackActions.entrySet()) {
                buttonPanel.add(createFeedbackButton(action.getKey(), action.getValue()));
            }
        }
        cancelButton = new GButton(cancelButtonLabel);
        cancelButton.addActionListener(e -> cancel());
        cancelButton.setEnabled(cancelable);
        buttonPanel.add(cancelButton);
        content.add(messageLabel, BorderLayout.NORTH);
        content.add(progressBar, BorderLayout.CENTER);
        content.add(buttonPanel, BorderLayout.SOUTH);
        window.setContentPane(content);
        window.pack();
        window.setLocationRelativeTo(owner);
        return window;
    }

    private JButton createFeedbackButton(String label, SimpleListener listener) {
        JButton button = new GButton(label);
        button.addActionListener(e -> listener.objectChanged());
        return button;
    }

    /**
     * Runs something on the event dispatch thread once the window exists, if a window can be shown at all.
     */
    private void updateWindow(Runnable update) {
        if (!canShow()) {
            return;
        }
        ThreadUtilities.invokeNowOrLater(() -> {
            if (window != null) {
                update.run();
            }
        });
    }

    @Override
    protected void _setProgress(double fractionCompleted) {
        if (fractionCompleted >= 1) {
            setComplete();
            return;
        }
        updateWindow(() -> {
            progressBar.setIndeterminate(false);
            progressBar.setValue((int) Math.round(Math.max(0, Math.min(1, fractionCompleted)) * PROGRESS_STEPS));
        });
    }

    @Override
    protected void _setIndeterminateProgress() {
        updateWindow(() -> progressBar.setIndeterminate(true));
    }

    @Override
    protected void _setMessage(String message) {
        updateWindow(() -> {
            messageLabel.setText(message);
            if (messageLabel.getPreferredSize().width > messageLabel.getWidth()) {
                window.pack();
            }
        });
    }

    @Override
    public void setTitle(String title) {
        windowTitle = title;
        updateWindow(() -> window.setTitle(title));
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Cancels the task, as the cancel button does.
     */
    public void cancel() {
        canceled = true;
        updateWindow(() -> {
            cancelButton.setEnabled(false);
            messageLabel.setText("Cancelling...");
        });
    }

    /**
     * @param cancelable false to disable the cancel button (for tasks that can't be stopped)
     */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        updateWindow(() -> cancelButton.setEnabled(cancelable && !canceled));
    }

    /**
     * @param label text of the cancel button, such as "Stop" or "Hide"
     */
    public void setCancelButtonLabel(String label) {
        this.cancelButtonLabel = label;
        updateWindow(() -> cancelButton.setText(label));
    }

    /**
     * Adds a button beside the cancel button.
     *
     * @param label    text of the button
     * @param listener told when the button is pressed
     */
    @Override
    public void addFeedbackAction(String label, SimpleListener listener) {
        synchronized (feedbackActions) {
            feedbackActions.put(label, listener);
        }
        updateWindow(() -> {
            buttonPanel.add(createFeedbackButton(label, listener), buttonPanel.getComponentCount() - 1);
            buttonPanel.revalidate();
        });
    }

    /**
     * Marks the task finished and closes the window.
     */
    public void setComplete() {
        complete = true;
        updateWindow(() -> window.dispose());
    }
}
