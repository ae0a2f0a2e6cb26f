/*
 * Shows an update-available dialog built from one UpdateInfo record. show() creates the
 * skip-version button panel, stores the dialog settings from getDialogOptions() and hands both,
 * with the body from createPanel(), to Dialogs.showDialog through
 * ThreadUtilities.invokeNowOrLater. The body is a vertical stack: a heading and message, optional
 * release notes, a beta notice, free paragraphs and a warning, in that order. The buttons call
 * back into UpdateInfo: the remind-later action passes a time seven days ahead to onRemindLater,
 * and skip-version runs onSkipVersion and then disposes the current modal dialog.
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
import javax.swing.SwingConstants;

public class NewUpdateDialog extends Options {
   /**
    * Preferred width shared by the beta notice and the release-notes scroll pane, so the two line
    * up in the stack.
    */
   private static final int PANEL_WIDTH = 500;

    private final UpdateInfo updateData;
    /**
     * Set by show() just before the dialog is queued, so it holds the options of the most recent
     * show() call.
     */
    private Dialogs.DialogOptions dialogOptions;

    public NewUpdateDialog(UpdateInfo updateData) {
        this.updateData = updateData;
    }

    public Dialogs.DialogOptions getDialogOptions() {
        String title = updateData.title;
        // The order fixes the button order: the UpdateInfo primary action first, then
        // remind-later. Skip-version is not here; show() adds it through the separate button
        // panel.
        Dialogs.DialogAction[] actions = new Dialogs.DialogAction[] {
                updateData.primaryAction,
                remindLaterAction(updateData)
        };
        return new Dialogs.DialogOptions(actions, title, null, Dialogs.DialogIcon.NO_ICON);
    }

    @Override
    protected JPanel createPanel() {
        OptionsPanel panel = new OptionsPanel();

        // Sets the spacing before items are added, so it applies to every row that follows.
        panel.setVerticalSpacing(0, 2);
        addHtmlSection(panel, updateData.heading, updateData.message);

        // Both conditions must hold: release notes are not hidden, and at least one source (inline
        // HTML or a URL) exists. Otherwise addReleaseNotes would reach its assert branch with
        // nothing to show.
        if (!updateData.hideReleaseNotes && (updateData.whatsNewHtml != null || updateData.whatsNewUrl != null)) {
            addReleaseNotes(panel, updateData.whatsNewHtml, updateData.whatsNewUrl);
        }
        if (updateData.isBeta) {
            addBetaNotice(panel);
        }
        for (String paragraph : updateData.paragraphs) {
            addHtmlParagraph(panel, paragraph);
        }
        if (updateData.warning != null) {
            addWarning(panel, updateData.warning);
        }

        return panel;
    }

    private static void addHtmlSection(OptionsPanel panel, String heading, String html) {
        // Heading and html are joined as raw markup with no escaping, so any tags in UpdateInfo
        // text are rendered.
        panel.addSpanningComponent(GTextPane.createHtmlPane("<h3>" + heading + "</h3>" + html));
    }

    private static void addWarning(OptionsPanel panel, String warning) {
        panel.addSpanningComponent(new GLabel(warning, IconUtilities.getIconsFromPrefix("warning").getIcon16(), SwingConstants.LEFT));
        panel.addGap();
    }

    private static void addBetaNotice(OptionsPanel panel) {
        GTextPane betaNotice = GTextPane.createHtmlPane("<b>What is a beta?</b> A version that has been made available for testing purposes prior to the official release. The level of quality may not be as high as an official release so we recommend backing up all data before upgrading.");
        betaNotice.setPreferredSize(new Dimension(PANEL_WIDTH, 50));
        panel.addSpanningComponent(betaNotice);
        panel.addGap();
    }

    private static void addReleaseNotes(OptionsPanel panel, String notes, URL releaseNotesUrl) {
        panel.addSpanningComponent(GTextPane.createHtmlPane("<h3>Release Notes:</h3>"));

        // Starts with a "Loading..." placeholder that stays until setPage or setText below
        // replaces it.
        GEditorPane releaseNotesTextPanel = new GEditorPane("text/html", "<html>" + GuiUtilities.getHtmlHead() + "Loading...</html>");
        releaseNotesTextPanel.setEditable(false);
        GuiUtilities.addPopupEditMenu(releaseNotesTextPanel);
        releaseNotesTextPanel.addHyperlinkListener(new DefaultHyperlinkListener());
        // Vertical scrolling only; horizontal scrolling is turned off, so the HTML wraps to the
        // 500-pixel width.
        JScrollPane scrollPane = new JScrollPane(releaseNotesTextPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        scrollPane.setPreferredSize(new Dimension(PANEL_WIDTH, 200));
        panel.addSpanningComponent(scrollPane, true, GridBagConstraints.WEST, 1.0);
        panel.addGap();

        // A URL takes priority over inline notes when both are set. A failed load replaces the
        // placeholder with an error line that shows the exception's simple class name and message.
        if (releaseNotesUrl != null) {
            try {
                releaseNotesTextPanel.setPage(releaseNotesUrl);
            } catch (IOException e) {
                releaseNotesTextPanel.setText("<html>" + GuiUtilities.getHtmlHead() + "<b>Release Notes couldn't be loaded</b><br><br><font color=#888888>" + e.getClass().getSimpleName() + " - " + e.getMessage() + "</font></html>");
            }
        } else if(notes != null) {
            releaseNotesTextPanel.setText(notes);
        } else {
            assert false : "One of whatsNewHtml or whatsNewUrl should be supplied";
        }
        // Queued for later so it runs after the new content is laid out, leaving the notes
        // scrolled to the top rather than wherever loading left them.
        ThreadUtilities.invokeLater(() -> releaseNotesTextPanel.scrollRectToVisible(new Rectangle(0, 0, 0, 0)));
    }


    private static void addHtmlParagraph(OptionsPanel panel, String paragraph) {
        panel.addSpanningComponent(GTextPane.createHtmlPane(paragraph));
        panel.addGap();
    }

    static Dialogs.DialogAction remindLaterAction(UpdateInfo data) {
        Dialogs.DialogAction remindLater = new Dialogs.DialogAction("Remind Me Later") {
            @Override
            public boolean performed(GDialog dialog) {
                // Passes a reminder time of exactly seven days (one week, matching the tooltip)
                // after the moment the button is pressed. The UpdateInfo callback decides what to
                // do with it.
                data.onRemindLater.accept(LocalDateTime.now().plus(Duration.ofDays(7)));
                return true;
            }
        };
        remindLater.setTooltip("This will remind you 1 week from now");
        return remindLater;
    }

    private static AbstractAction skipVersionAction(UpdateInfo data) {
        return new AbstractAction("Skip This Version") {
            @Override
            public void actionPerformed(ActionEvent e) {
                data.onSkipVersion.run();
                // Closes whichever modal dialog is current when the button fires. Nothing is
                // disposed if none is open.
                Dialog currentModalDialog = Dialogs.getCurrentModalDialog();
                if (currentModalDialog != null) {
                    currentModalDialog.dispose();
                }
            }
        };
    }

    public void show() {
        // The skip action goes into a DialogButtonPanel with no extra actions, kept apart from the
        // DialogOptions buttons.
        DialogButtonPanel optionsPanel = new DialogButtonPanel(skipVersionAction(updateData), null, new Action[0]);
        dialogOptions = getDialogOptions();
        // createPanel() runs inside the queued task, so the body is built on the same thread that
        // shows the dialog.
        ThreadUtilities.invokeNowOrLater(() -> Dialogs.showDialog(dialogOptions, createPanel(), optionsPanel));
    }
}
