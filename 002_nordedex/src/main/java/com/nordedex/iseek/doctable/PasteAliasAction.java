/*
 * Pastes the copied documents as aliases into the component the action was built for, after
 * checking that every copied document can be aliased at that destination. actionPerformed works
 * out the destination database root from the component type, asks getReasonCannotCreateAlias for
 * the first refusal, and either shows it in a dialog or imports newly created aliases through the
 * transfer handler.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.core.services.GeneiousServiceNode;
import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.iseek.gui.ServiceTree;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class PasteAliasAction extends AbstractAction {

    private final TransferHandler transferHandler;
    private final JComponent importingComponent;
    public static final String LABEL = "Paste Alias";

    public PasteAliasAction(TransferHandler transferHandler, JComponent importingComponent) {
        super(LABEL);
        this.transferHandler = transferHandler;
        this.importingComponent = importingComponent;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        List<AnnotatedPluginDocument> docs = ListSearch.getCopiedDocuments();
        // With nothing on the clipboard the action returns without any message.
        if(docs == null) {
            return;
        }

        // The checks below run in order and a later match overwrites an earlier one; if none
        // applies newRoot stays null and the destination comparison is skipped.
        WritableDatabaseService newRoot = null;
         if(importingComponent instanceof DocumentTable) {
            newRoot = ((DocumentTable)importingComponent).getImporter();
            if(newRoot != null) {
                newRoot = newRoot.getDatabaseRoot();
            }
        }
        if(importingComponent instanceof DocumentTable.DocumentTableLeftTable) {
            newRoot = ((DocumentTable.DocumentTableLeftTable)importingComponent).getDocumentTable().getImporter();
            if(newRoot != null) {
                newRoot = newRoot.getDatabaseRoot();
            }
        }
        if(importingComponent instanceof ServiceTree) {
            // A service tree uses its selected node after following aliases, and only a writable
            // service supplies a root.
            GeneiousServiceNode selectedNode = ((ServiceTree)importingComponent).getSelectedServiceFollowingAlias();
            if(selectedNode != null) {
                GeneiousService root = selectedNode.getService();
                if(root instanceof WritableDatabaseService) {
                    newRoot = ((WritableDatabaseService)root).getDatabaseRoot();
                }
            }
        }


        // Every document is checked before any alias is made, so one refused document blocks the
        // whole paste.
        String reason = getReasonCannotCreateAlias(docs, newRoot);
        if(reason != null) {
            Dialogs.showMessageDialog(reason, "Cannot Create Alias", null, Dialogs.DialogIcon.INFORMATION);
            return;
        }
        List<AnnotatedPluginDocument> aliases = AliasDocument.createAliases(docs);
        // The aliases are copied into a fresh ArrayList before being wrapped in the selection that
        // importData receives.
        DocumentListSelection transferable = new DocumentListSelection(new ArrayList<AnnotatedPluginDocument>(aliases), "", null, null, false, false);
        transferHandler.importData(importingComponent, transferable);
    }

    private static String getReasonCannotCreateAlias(List<AnnotatedPluginDocument> documents, WritableDatabaseService newRoot) {
        // Returns the first non-null reason in list order, or null when all documents pass, which
        // includes an empty list.
        for(AnnotatedPluginDocument document : documents) {
            String reason = getReasonCannotCreateAlias(document, newRoot);
            if(reason != null) {
                return reason;
            }
        }
        return null;
    }

        private static String getReasonCannotCreateAlias(AnnotatedPluginDocument document, WritableDatabaseService newRoot) {
            // Summary documents are refused before the database check.
            if(SummaryDocument.class.isAssignableFrom(document.getDocumentClass())) {
                return "<html><b>Cannot create an Alias of a summary document.</b><br><br>" +
                    "You have copied one or more summary documents. Please download the full documents and try again.</html>";
            }
            else if(!(document.getDatabase() instanceof WritableDatabaseService)) {
                return "<html>Aliases may only be created to a document that has been saved in your local or shared database.</html>";
            }
            WritableDatabaseService serviceRoot = (WritableDatabaseService)document.getDatabase();
            // The same database root, or an unknown destination, allows the alias; roots are
            // compared by identity.
            if(newRoot == null || serviceRoot.getDatabaseRoot() == newRoot) {
                return null;
            }

            // Otherwise the message depends on locality: two non-local databases get the
            // shared-to-shared message, any other pair gets the local-and-shared message.
            if(!serviceRoot.isLocal() && !newRoot.isLocal()) {
                return "You cannot create an alias between two different shared databases.";
            }
            return "You cannot create an alias between a local and shared database.";
        }

}
