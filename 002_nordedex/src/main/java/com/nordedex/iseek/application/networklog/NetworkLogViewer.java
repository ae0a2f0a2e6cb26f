/*
 * Opens a non-modal dialog that shows the application's log history for a chosen level and keeps
 * it current. buildUi() wires a level selector, a line-wrap toggle and a text filter to
 * refreshLog(), which re-renders through getLogText(). A background thread also re-reads the log
 * every three seconds and replaces the text only when it changed. The Close action stops that
 * thread through a shared AtomicBoolean. getLogText() is the single place where the level is
 * mapped to a history and the filter is applied, so the display, the polling thread and the copy
 * button all share its trimming and matching rules.
 */
package com.nordedex.iseek.application.networklog;

import com.nordedex.geneious.privateApi.FlatLineBorder;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GScrollPane;
import com.nordedex.geneious.publicapi.components.GTextArea;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.LogsAccessor;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultCaret;

public class NetworkLogViewer {
    /**
     * Written by refreshLog and the polling thread; both route setText through ThreadUtilities so
     * the update happens on the UI thread.
     */
    private GTextArea textArea;
    private NetworkLogViewerOptions options;
    private JTextField filterField;

    public NetworkLogViewer() {
        buildUi();
    }

    private void buildUi() {
        GPanel mainPanel = new GPanel();
        mainPanel.setOpaque(true);
        mainPanel.setMinimumSize(new Dimension(600, 600));
        mainPanel.setLayout(new BorderLayout());

        options = new NetworkLogViewerOptions();

        GPanel topPanel = new GPanel();
        topPanel.setLayout(new BorderLayout());
        GPanel leftPanel = new GPanel();
        GPanel rightPanel = new GPanel();
        leftPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        rightPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        topPanel.add(leftPanel, BorderLayout.WEST);
        topPanel.add(rightPanel, BorderLayout.EAST);

        textArea = new GTextArea();
        textArea.setOpaque(true);
        textArea.setEditable(false);
        ((DefaultCaret) textArea.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        GScrollPane scrollPane = new GScrollPane(textArea);
        scrollPane.setBorder(new FlatLineBorder());

        leftPanel.add(options.getLevelOption().getComponent());
        // A level change re-reads the log at once rather than waiting for the next poll.
        options.getLevelOption().addChangeListener(() -> refreshLog());

        Options.BooleanOption wrapLogsOption = options.getWrapLogsOption();
        leftPanel.add(wrapLogsOption.getComponent());
        wrapLogsOption.addChangeListener(() -> textArea.setLineWrap(wrapLogsOption.getValue()));

        filterField = new JTextField(12);
        filterField.putClientProperty("JTextField.placeholderText", "Filter logs");
        filterField.putClientProperty("JTextField.leadingIcon", StandardIcons.filter.getIcons().getIcon16());
        // All three document events refresh, so each typed or deleted character re-filters
        // immediately.
        filterField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                onChange();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                onChange();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                onChange();
            }

            private void onChange() {
                refreshLog();
            }
        });
        filterField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Escape clears the filter, which fires removeUpdate and shows the unfiltered log.
                // Enter is consumed so it goes no further than this field.
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    filterField.setText("");
                    e.consume();
                } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    e.consume();
                }
            }
        });
        rightPanel.add(filterField);

        mainPanel.add(topPanel, BorderLayout.NORTH);
        mainPanel.add(scrollPane, BorderLayout.CENTER);

        // Seeds the polling comparison with the first render, so the first poll only writes to the
        // text area if the log changed meanwhile.
        AtomicReference<String> lastText = new AtomicReference<>(getLogText(options.getSelectedLevel(), filterField.getText()));
        textArea.setText(lastText.get());
        AtomicBoolean polling = new AtomicBoolean(true);
        // Polls the log every 3 seconds and updates the text area when it has changed
        Thread pollingThread = new Thread(() -> {
            while (polling.get()) {
                String newText = getLogText(options.getSelectedLevel(), filterField.getText());
                // refreshLog does not update lastText, so after a filter or level change the next
                // poll may compare against older text and set the text area again.
                if (!lastText.get().equals(newText)) {
                    ThreadUtilities.invokeNowOrWait(() -> textArea.setText(newText));
                    lastText.set(newText);
                }
                // The loop checks the flag only between sleeps, so after Close the thread can run
                // for up to three more seconds before it ends.
                ThreadUtilities.sleep(3000L);
            }
        });
        pollingThread.setName("NetworkLogViewerLogPollingThread");
        pollingThread.start();

        GPanel bottomPanel = new GPanel();
        GButton copyButton = new GButton("Copy to clipboard",
                StandardIcons.copy.getIcons().getIcon(16));
        // Passing a null filter copies the whole log at the selected level, ignoring whatever is
        // typed in the filter field.
        copyButton.addActionListener(event -> Utils.copyToClipboard(getLogText(options.getSelectedLevel(), null)));
        copyButton.setPreferredSize(new Dimension(160, 22));
        copyButton.setIconTextGap(8);
        bottomPanel.add(copyButton);

        final Dialogs.DialogAction[] actions = new Dialogs.DialogAction[] {
                new Dialogs.DialogAction("Close") {
                    @Override
                    public boolean performed(GDialog dialog) {
                        // Clearing the shared flag is the only thing that ends the polling loop;
                        // closing the dialog any other way leaves the thread running.
                        polling.set(false);
                        return true;
                    }
                }
        };

        // This local shadows the options field; the lambdas declared earlier still read the field
        // because the local was not yet in scope there.
        final Dialogs.DialogOptions options = new Dialogs.DialogOptions(actions, "Geneious Log Viewer");
        // Non-modal, so the rest of the application stays usable while the log is watched.
        options.setModal(false);
        Dialogs.showDialog(options, mainPanel, bottomPanel);
    }

    private void refreshLog() {
        ThreadUtilities.invokeNowOrWait(() -> textArea.setText(getLogText(options.getSelectedLevel(), filterField.getText())));
    }

    private String getLogText(Options.OptionValue level, String filter) {
        String logText;
        // Warning and debug map to their own histories; any other value, including null, falls
        // back to the info history.
        if (NetworkLogViewerOptions.LEVEL_WARNING.equals(level)) {
            logText = LogsAccessor.getWarningHistory();
        } else if (NetworkLogViewerOptions.LEVEL_DEBUG.equals(level)) {
            logText = LogsAccessor.getDebugHistory();
        } else {
            logText = LogsAccessor.getInfoHistory();
        }
        // Drops the last newline and everything after it. For example "a\nb\nc" becomes "a\nb",
        // and "a\nb\n" also becomes "a\nb", so a partly written final line is never shown.
        if (logText.lastIndexOf("\n") != -1) { // Cut off everything from the last newline on
            logText = logText.substring(0, logText.lastIndexOf("\n"));
        }

        // A null or blank filter returns the text as is. Otherwise the filter is trimmed and
        // matched without regard to case: " Err " keeps a line "ERROR x" and drops "info y", and
        // each kept line ends with "\n".
        if (filter != null && !filter.trim().isEmpty()) {
            String[] lines = logText.split("\n");
            StringBuilder filteredText = new StringBuilder();
            String trimmedFilter = filter.trim().toLowerCase();
            for (String line : lines) {
                if (line.toLowerCase().contains(trimmedFilter)) {
                    filteredText.append(line).append("\n");
                }
            }
            logText = filteredText.toString();
        }
        return logText;
    }
}
