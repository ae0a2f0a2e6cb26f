/*
 * Adds a feedback action that reads a message from the web-links table under "SPECIAL_FEEDBACK"
 * and shows it in an information dialog with one Close button. getActionOptions puts the action in
 * the Help menu and the main toolbar only when that message is non-empty, so the action has no
 * visible entry otherwise. The operation consumes no documents and produces none.
 */
package com.nordedex.plugins.feedback;

import com.nordedex.geneious.common.links.WebLinks;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public class SpecialFeedbackOperation extends DocumentOperation {
    /**
     * Read once when the operation is constructed, then shared by getActionOptions, which decides
     * visibility from it, and performOperation, which displays it.
     */
    private final String feedbackMessage = WebLinks.getInstance().getValue("SPECIAL_FEEDBACK");

    @Override
    public String getUniqueId() {
        return "SpecialFeedback";
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // The operation is only shown in the menu and toolbar when a feedback message is configured
        boolean hasMessage = feedbackMessage != null && feedbackMessage.length() > 0;
        // When hasMessage is false, the menu location becomes NotPresent and the toolbar flag
        // false; setAvailableToWorkflows(false) keeps the action out of workflows in either case.
        return new GeneiousActionOptions("Give Feedback", "Give Feedback about new features or your overall experience with Geneious", StandardIcons.info.getIcons(), GeneiousActionOptions.Category.None)
                .setMainMenuLocation(hasMessage ? GeneiousActionOptions.MainMenu.Help : GeneiousActionOptions.MainMenu.NotPresent, 0.01)
                .setInMainToolbar(hasMessage, 0.983)
                .setToolbarName("Feedback")
                .setAvailableToWorkflows(false);
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[0];
    }

    @Override
    public boolean isDocumentGenerator() {
        return false;
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // The message is wrapped in html and body tags so that any markup in the configured text
        // is rendered by the dialog.
        Dialogs.showDialog(new Dialogs.DialogOptions(new String[] {"Close"}, "Give Feedback", null, Dialogs.DialogIcon.INFORMATION), "<html><body>"+feedbackMessage+"</body></html>");
        // Nothing is generated, which matches isDocumentGenerator returning false.
        return Collections.emptyList();
    }
}
