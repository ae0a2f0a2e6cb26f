/*
 * Builds and shows the update dialog for one UpdatePrompt. createPanel stacks the message,
 * optional release notes, a beta notice, extra HTML notes and a beta-expiry warning in a single
 * column. The buttons are the prompt's primary action and a remind-later action, plus a separate
 * "Skip This Version" button. show prepares the options and button panel on the calling thread,
 * then builds the panel and displays it through invokeNowOrLater. The prompt's remindLater and
 * skipAction callbacks carry the user's choice back to whoever built the UpdatePrompt.
 */
package com.nordedex.iseek.application.versioncheck;

import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.DialogButtonPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDateTime;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

public class NewUpdateDialog extends Options {
    private static final int PREFERRED_WIDTH = 500;

    /**
     * Every part of the dialog is read from this prompt's fields, so the prompt decides which
     * sections appear.
     */
    private final UpdatePrompt updateData;
    /**
     * Set by show just before display and read by the queued UI task.
     */
    private Dialogs.DialogOptions dialogOptions;

    public NewUpdateDialog(UpdatePrompt newUpdateData) {
        this.updateData = newUpdateData;
    }

    /**
     * The primary action comes first and remind-later second. No icon is used, so the HTML title
     * carries the message.
     */
    public Dialogs.DialogOptions getDialogOptions() {
        String title = updateData.title;
        Dialogs.DialogAction[] buttonLabels = new Dialogs.DialogAction[]{updateData.primaryAction, remindLaterAction(updateData)};
        return new Dialogs.DialogOptions(buttonLabels, title, null, Dialogs.DialogIcon.NO_ICON);
    }

    @Override
    protected JPanel createPanel() {
        OptionsPanel panel = new OptionsPanel();
        panel.setVerticalSpacing(0, 2);
        addTitledHtml(panel, updateData.message, updateData.detail);
        // Release notes are skipped for bug-fix releases and when neither a URL nor error text
        // exists. When there is no URL, the error text fills the notes body.
        if (!updateData.bugFixRelease && (updateData.releaseNotesError != null || updateData.releaseNotesUrl != null)) {
            addReleaseNotes(panel, updateData.releaseNotesError, updateData.releaseNotesUrl);
        }
        if (updateData.beta) {
            addBetaWarning(panel);
        }
        // Each note becomes its own HTML pane with a gap after it, so notes must be non-null.
        for (String html : updateData.notes) {
            addHtml(panel, html);
        }
        if (updateData.betaExpiryMessage != null) {
            addWarning(panel, updateData.betaExpiryMessage);
        }
        return panel;
    }

    private static void addTitledHtml(OptionsPanel panel, String title, String html) {
        // Title and body are joined into markup without escaping, so both are rendered as HTML.
        GTextPane messageLabel = GTextPane.createHtmlPane("<h3>" + title + "</h3>" + html);
        panel.addSpanningComponent(messageLabel);
    }

    private static void addWarning(OptionsPanel panel, String warningMessage) {
        GLabel warning = new GLabel(warningMessage, IconUtilities.getIconsFromPrefix("warning").getIcon16(), SwingConstants.LEFT);
        panel.addSpanningComponent(warning);
        panel.addGap();
    }

    private static void addBetaWarning(OptionsPanel panel) {
        GTextPane betaLabel = GTextPane.createHtmlPane("<b>What is a beta?</b> A version that has been made available for testing purposes prior to the official release. The level " +
                "of quality may not be as high as an official release so we recommend backing up all data before upgrading.");
        // A fixed 500 by 50 size keeps the wrapped beta text from stretching the dialog.
        betaLabel.setPreferredSize(new Dimension(PREFERRED_WIDTH, 50));
        panel.addSpanningComponent(betaLabel);
        panel.addGap();
    }

    private static void addReleaseNotes(OptionsPanel panel, String html, URL url) {
        panel.addSpanningComponent(GTextPane.createHtmlPane("<h3>Release Notes:</h3>"));

        // Shows the "Loading..." placeholder until setPage or setText below replaces it.
        final GEditorPane whatsNewEditor = new GEditorPane("text/html", "<html>" + GuiUtilities.getHtmlHead() + "Loading...</html>");
        whatsNewEditor.setEditable(false);
        GuiUtilities.addPopupEditMenu(whatsNewEditor);

        whatsNewEditor.addHyperlinkListener(new DefaultHyperlinkListener());
        JScrollPane comp = new JScrollPane(whatsNewEditor, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        comp.setPreferredSize(new Dimension(500, 200));

        panel.addSpanningComponent(comp, true, GridBagConstraints.WEST, 1.0);
        panel.addGap();

        // A URL takes priority over inline HTML. If loading it fails, the exception's class and
        // message are shown in grey text instead.
        if (url != null) {
            try {
                whatsNewEditor.setPage(url);
            } catch (IOException ex) {
                whatsNewEditor.setText("<html>" + GuiUtilities.getHtmlHead() + "<b>Release Notes couldn't be loaded</b><br><br><font color=#888888>" + ex.getClass().getSimpleName() + " - " + ex.getMessage() + "</font></html>");
            }
        } else if (html != null) {
            whatsNewEditor.setText(html);

        } else {
            assert false : "One of whatsNewHtml or whatsNewUrl should be supplied";
        }

        // Queued to run later so the scroll happens after the new content is laid out, leaving the
        // notes at the top.
        ThreadUtilities.invokeLater(() -> whatsNewEditor.scrollRectToVisible(new Rectangle(0, 0, 0, 0)));
    }

    private static void addHtml(OptionsPanel panel, String html) {
        GTextPane label = GTextPane.createHtmlPane(html);

        panel.addSpanningComponent(label);
        panel.addGap();
    }


    /**
     * Passes the current time plus 7 days to the prompt's remindLater consumer, which matches the
     * one-week tooltip.
     */
    static Dialogs.DialogAction remindLaterAction(UpdatePrompt prompt) {
        Dialogs.DialogAction remindLaterAction = new Dialogs.DialogAction("Remind Me Later") {
            @Override
            public boolean performed(GDialog dialog) {
                prompt.remindLater.accept(LocalDateTime.now().plus(Duration.ofDays(7)));
                return true;
            }
        };
        remindLaterAction.setTooltip("This will remind you 1 week from now");
        return remindLaterAction;
    }

    @SuppressWarnings("serial")
    private static AbstractAction skipVersionAction(UpdatePrompt prompt) {
        return new AbstractAction("Skip This Version") {
            @Override
            public void actionPerformed(ActionEvent e) {
                prompt.skipAction.run();
                Dialog dialog = Dialogs.getCurrentModalDialog();
                if (dialog != null) {
                    dialog.dispose();
                }
            }
        };
    }

    public void show() {
        DialogButtonPanel ext = new DialogButtonPanel(NewUpdateDialog.skipVersionAction(updateData), null, new Action[]{});

        dialogOptions = getDialogOptions();
        // createPanel runs inside the queued task, so the Swing components are built on the UI
        // thread.
        ThreadUtilities.invokeNowOrLater(() -> Dialogs.showDialog(dialogOptions, createPanel(), ext));
    }
}
