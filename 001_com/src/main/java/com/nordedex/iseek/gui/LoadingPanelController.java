package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.components.AnimatedLoadingThrobber;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import jebl.util.ProgressListener;

final class LoadingPanelController {
    private final ViewersPanel viewer;
    private LoadingView currentView = null;
    private final Supplier<JPanel> contentSupplier;
    private final ValidityChecker validityChecker;

    private Timer delayTimer = null;
    private static final int DELAY_MS = 200;

    public LoadingPanelController(ViewersPanel viewer, Supplier<JPanel> contentSupplier,
                                  ValidityChecker validityChecker) {
        this.viewer = viewer;
        this.contentSupplier = contentSupplier;
        this.validityChecker = validityChecker;

        ThreadUtilities.invokeNowOrWait(() -> {
            viewer.setLayout(new BorderLayout());
            viewer.add(contentSupplier.get(), BorderLayout.CENTER);
        });
    }

    public synchronized ProgressListener startLoading(int generation) {
        assert (!SwingUtilities.isEventDispatchThread());
        return ThreadUtilities.invokeNowOrWait(() -> createLoadingView(generation));
    }

    private ProgressListener createLoadingView(int generation) {
        Utils.assertEventDispatchThread();
        // A superseded round leaves the viewer to the newer one, as finishLoading does.
        if (validityChecker.isInvalidated(generation)) {
            return ProgressListener.EMPTY;
        }
        if (currentView != null && currentView.generation < generation) {
            currentView.cancel();
            currentView = null;
        }

        if (delayTimer != null) {
            delayTimer.stop();
            delayTimer = null;
        }

        clearViewer();
        LoadingView currentView = new LoadingView(generation, validityChecker);
        JPanel loadingViewPanel = currentView.createView2();
        this.currentView = currentView;

        // The loading view is only shown after a short delay, and not at all once this generation
        // has been invalidated.
        delayTimer = new Timer(DELAY_MS, e -> {
            if (validityChecker.isInvalidated(generation)) {
                return;
            }

            delayTimer.stop();
            viewer.add(loadingViewPanel, BorderLayout.CENTER);
            currentView.setMessage("Loading");
        });

        delayTimer.start();
        return currentView;
    }

    public void finishLoading(int generation) {
        Utils.assertEventDispatchThread();
        // Don't clear the viewer if this generation was superseded or cancelled.
        if (validityChecker.isInvalidated(generation)) {
            return;
        }

        if(delayTimer != null) {
            delayTimer.stop();
            delayTimer = null;
        }

        clearViewer();
        viewer.add(contentSupplier.get(), BorderLayout.CENTER);
        currentView = null;
    }

    private void clearViewer() {
        GuiUtilities.traverseChildComponentsRecursive(viewer, viewer::remove);
        viewer.repaint();
    }

    @FunctionalInterface
    public interface ValidityChecker {
        /**
         * Returns true if the given loading-cycle {@code generation} is no longer valid.
         */
        boolean isInvalidated(int generation);
    }

    private final class LoadingView extends ProgressListener {
        private JPanel view;
        private JLabel messageLabel;
        private JProgressBar progressBar;

        private final AtomicBoolean cancelRequested = new AtomicBoolean(false);

        private boolean completed = false;
        private final int generation;
        private final ValidityChecker validity;

        // Throttles label/progress updates to this interval.
        private long lastUpdateTime = Long.MIN_VALUE;
        private boolean updatePending = false;
        // True while a posted EDT task has yet to complete. New updates are blocked until it does,
        // so at most one update block is ever in flight.
        private boolean updateRunning = false;

        // Accumulated state — written on any thread, always under `lock`.
        private String message = "";
        private int progressPercent = 0;
        private boolean indeterminate = false;

        private final Object lock = new Object();

        private static final int UPDATE_INTERVAL_MS = 100;

        private final Timer updateTimer = new Timer(UPDATE_INTERVAL_MS, e -> flushUpdate()) {
            @Override
            public String toString() {
                return "LoadingViewDelayedUpdater";
            }
        };

        private void flushUpdate() {
            final String msg;
            final int pct;
            final boolean indet;
            synchronized (lock) {
                long now = SystemUtilities.milliTime();
                // Skip if a prior update block is already running, or if the throttle interval
                // hasn't elapsed yet.
                if (updateRunning || now <= lastUpdateTime + UPDATE_INTERVAL_MS) {
                    if (!updatePending) {
                        updatePending = true;
                        updateTimer.start();
                    }
                    return;
                }
                updatePending = false;
                updateTimer.stop();
                // Set these before posting so that concurrent _setProgress()/_setMessage() calls
                // arriving before the EDT runs don't schedule redundant updates.
                lastUpdateTime = now;
                updateRunning = true;
                // Snapshot so EDT reads a consistent state even if source fields change before
                // the EDT task runs.
                msg = message;
                pct = progressPercent;
                indet = indeterminate;
            }
            ThreadUtilities.invokeNowOrLater(() -> {
                messageLabel.setText(msg.isEmpty() ? "Loading" : msg);
                progressBar.setValue(pct);
                progressBar.setIndeterminate(indet);
                synchronized (lock) {
                    updateRunning = false;
                    // Reset the quiet-period clock to the end of the update so there's a full
                    // interval of silence between the end of one block and the next.
                    lastUpdateTime = SystemUtilities.milliTime();
                }
            });
        }

        public LoadingView(int generation, ValidityChecker validity) {
            this.generation = generation;
            this.validity = validity;
        }

        public JPanel createView2() {
            Utils.assertEventDispatchThread();
            if (view != null) {
                throw new IllegalStateException("createView() is already called!");
            }

            messageLabel = new JLabel("");
            messageLabel.setForeground(UI.General.getTextSecondaryColor());
            messageLabel.setFont(UI.General.getDefaultFont().deriveFont(Font.BOLD));
            messageLabel.setHorizontalAlignment(SwingConstants.CENTER);

            final JLabel iconLabel = new AnimatedLoadingThrobber(16).createComponent();
            progressBar = new JProgressBar(0, 100);
            progressBar.setStringPainted(true);
            progressBar.setString("");
            progressBar.setPreferredSize(new Dimension(200, 5));

            final JButton cancelButton = new JButton("Cancel");
            cancelButton.addActionListener(e -> cancelRequested.set(true));

            view = new JPanel();
            view.setLayout(new BorderLayout());
            view.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UI.General.getBorderDarkColor()));

            JPanel panel = new JPanel(new GridBagLayout());
            panel.setMinimumSize(new Dimension(300, 120));

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = 1;
            messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
            messageLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0));
            panel.add(messageLabel, gbc);

            JPanel progressPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
            progressPanel.add(iconLabel);
            progressPanel.add(progressBar);
            gbc.gridy++;
            panel.add(progressPanel, gbc);

            gbc.gridy++;
            gbc.gridx = 0;
            gbc.gridwidth = 2;
            gbc.insets = new Insets(40, 0, 0, 0);
            panel.add(cancelButton, gbc);
            view.add(panel, BorderLayout.CENTER);
            return view;
        }

        private void onComplete() {
            Utils.assertEventDispatchThread();
            updateTimer.stop();
            messageLabel.setText("Loading complete!");
            progressBar.setValue(100);
            finishLoading(generation);
        }

        @Override
        protected void _setProgress(double fractionComplete) {
            // Accumulate state under `lock` and let flushUpdate() decide whether to post
            // an update (at most once per UPDATE_INTERVAL_MS).
            synchronized (lock) {
                indeterminate = false;
                progressPercent = (int) Math.round(100 * fractionComplete);
            }
            if (fractionComplete >= 0.9999999 && !completed) {
                // Completion is handled on the EDT. onComplete() calls finishLoading()
                // which resets the whole view.
                ThreadUtilities.invokeNowOrWait(() -> {
                    completed = true;
                    onComplete();
                });
            }
            else if (!isCanceled()) {
                flushUpdate();
            }
        }

        @Override
        protected void _setIndeterminateProgress() {
            synchronized (lock) {
                indeterminate = true;
            }
            if (!isCanceled()) {
                flushUpdate();
            }
        }

        @Override
        protected void _setMessage(String message) {
            synchronized (lock) {
                this.message = message;
            }
            if (!isCanceled()) {
                flushUpdate();
            }
        }

        @Override
        public boolean isCanceled() {
            return cancelRequested.get() || validity.isInvalidated(generation);
        }

        public void cancel() {
            cancelRequested.set(true);
        }
    }
}
