package com.nordedex.geneious.publicapi.plugin;

import org.jdom.Element;

/**
 * Passes messages between viewers showing the same documents, such as the sequence selection.
 */
public interface DocumentViewerMessageHandler {
    /**
     * @param message        the message
     * @param senderName     identifies the sender
     * @param focusReceiver  true if the message is meant for the focused viewer only
     * @return true if the message was handled
     */
    boolean handleMessage(Element message, String senderName, boolean focusReceiver);

    /**
     * @param selection  the sequences and residues selected in the sender
     * @param senderName identifies the sender
     * @return true if the selection was taken up
     */
    boolean setSequenceSelection(SequenceSelection selection, String senderName);
}
