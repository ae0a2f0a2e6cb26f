package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakSimpleListenerManager;

import org.virion.jam.util.SimpleListener;

import javax.swing.Action;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.util.List;

/**
 * Keeps the program's paste actions in step with the system clipboard: tells listeners when what the clipboard
 * holds changes, and enables the document paste actions only while it holds documents.
 */
public final class ClipboardSupport {

    /**
     * What part of the copied documents a copy to the clipboard stands for; passed through from the viewer that
     * copies to the clipboard contents it makes. No caller names a kind yet.
     */
    public enum SelectionType {
    }

    private static final WeakSimpleListenerManager listeners = new WeakSimpleListenerManager();
    private static boolean listeningToClipboard = false;

    private ClipboardSupport() {
    }

    /**
     * @param listener told (on the event dispatch thread) when the kinds of data on the system clipboard change. It
     *                 is held weakly: the caller keeps it for as long as it should be told.
     */
    public static synchronized void addClipboardListener(SimpleListener listener) {
        listeners.add(listener);
        if (!listeningToClipboard && !GraphicsEnvironment.isHeadless()) {
            try {
                Toolkit.getDefaultToolkit().getSystemClipboard().addFlavorListener(e -> ThreadUtilities.invokeNowOrLater(ClipboardSupport::fireClipboardChanged));
                listeningToClipboard = true;
            } catch (HeadlessException | SecurityException e) {
                Logs.fine("Can't listen to the system clipboard: " + e.getMessage());
            }
        }
    }

    private static synchronized void fireClipboardChanged() {
        listeners.fire();
    }

    /**
     * Enables the actions that paste copied documents in a transformed form (without annotations, reverse
     * complemented) if the place they paste into can be changed and the clipboard holds documents.
     *
     * @param pasteWithoutAnnotationsAction the action that pastes documents without their annotations
     * @param pasteReverseComplementAction  the action that pastes the reverse complement of documents
     * @param editable                      true if documents can be added where the actions paste
     */
    public static void updatePasteActions(Action pasteWithoutAnnotationsAction, Action pasteReverseComplementAction, boolean editable) {
        boolean enabled = editable && holdsDocuments();
        pasteWithoutAnnotationsAction.setEnabled(enabled);
        pasteReverseComplementAction.setEnabled(enabled);
    }

    private static boolean holdsDocuments() {
        if (!ListSearch.hasApplicationServices()) {
            return false;
        }
        List<AnnotatedPluginDocument> documents = ListSearch.getCopiedDocuments();
        return documents != null && !documents.isEmpty();
    }
}
