package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * An action on the selected documents that runs at once (unlike a {@link DocumentOperation}, it has no options
 * and makes no new documents).
 */
public abstract class DocumentAction {

    /**
     * @return where and how the action is offered
     */
    public abstract GeneiousActionOptions getActionOptions();

    /**
     * Abstract, so every action gives its own help and there is no default.
     */
    public abstract String getHelp();

    /**
     * @return the selections the action can be run on
     */
    public abstract DocumentSelectionSignature[] getSelectionSignatures();

    /**
     * Runs the action on the selected documents.
     */
    public abstract void actionPerformed(AnnotatedPluginDocument[] documents);
}
