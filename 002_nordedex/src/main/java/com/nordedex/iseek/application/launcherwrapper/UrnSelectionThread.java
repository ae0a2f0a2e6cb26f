/*
 * Resolves the listener's URN strings to documents away from the calling thread, reports any that
 * cannot be found, and selects the ones that were found. It relies on parsedUri.urns being
 * non-null, which holds only for a ParsedUri built from a URN list. GeneiousUriListener starts
 * this thread only when url is null.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.List;

class UrnSelectionThread extends Thread {

    final GeneiousUriListener listener;

    UrnSelectionThread(GeneiousUriListener listener, String s) {
        super(s);
        this.listener = listener;
    }
    @Override
    public void run() {
        // Both lists are sized to the URN count, which bounds how many entries either can hold.
        List<URN> foundUrns = new ArrayList<URN>(listener.parsedUri.urns.size());
        List<URN> missingUrns = new ArrayList<URN>(listener.parsedUri.urns.size());
        for (String urn1 : listener.parsedUri.urns) {
            try {
                URN urn = new URN(urn1);
                if(DocumentUtilities.getDocumentByURN(urn) != null)  {
                    foundUrns.add(urn);
                } else {
                    missingUrns.add(urn);
                }
            } catch (MalformedURNException e) {
                Dialogs.showMessageDialog(e.getMessage());
                // One malformed URN aborts the whole run, and nothing is selected, not even URNs
                // that were already found.
                return;
            }
        }
        // Missing documents do not block selection. For example, with URNs A and B where only A
        // resolves, the dialog lists B and A is still selected.
        if(missingUrns.size() > 0) {
            StringBuilder sb = new StringBuilder("<html><b>Some of the linked documents could not be found.</b><br><br>")
                    .append("If the documents may be on Geneious Cloud, or a shared database then make sure you are logged in.<br><br>")
                    .append("URNs:<br><br>");
            for (URN missingUrn : missingUrns) {
                sb.append(missingUrn).append("<br>");
            }
            sb.append("</html>");
            Dialogs.showMessageDialog(sb.toString(), "Unable to Locate Documents");
        }
        DocumentUtilities.selectDocuments(foundUrns);
    }


}
