/*
 * Extends the plain export so that it can also include documents linked to the selection through
 * operation records: the parents they were made from and the descendants made from them. The user
 * picks which links to follow in ExportOptions. performOperation gathers the URNs by recursive
 * walks in DocumentRelations and resolves them to documents. It then passes them to the inherited
 * export flow, which handles the dialogs, the format choice and the writing.
 */
package com.nordedex.iseek.plugin.fileexport;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class ExportDocumentsWithRelationsOperation extends ExportDocumentsOperation {
    @Override
    public String getUniqueId() {
        return "ExportDocumentsWithRelations";
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new ExportOptions(documents.length == 1 ? documents[0].getName() : null);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] adocuments, ProgressListener progressListener, Options operationOptions) throws DocumentOperationException {
        // The cast relies on the options passed in being the ExportOptions built by getOptions.
        ExportOptions options = (ExportOptions)operationOptions;
        boolean includeInactive = options.inactiveOption.getValue();
        Boolean includeDescendants = options.descendantsOption.getValue();
        Boolean includeParents = options.parentsOption.getValue();

        // A set of URNs, so a document reached from several selected documents, or from both
        // directions, is exported only once.
        Set<URN> documentsToExport = new HashSet<URN>();
        DocumentRelations relations = new DocumentRelations();
        for (AnnotatedPluginDocument document : adocuments) {
            URN urn = document.getURN();
            documentsToExport.add(urn);

            if(includeDescendants) {
                documentsToExport.addAll(relations.getDescendants(urn, includeInactive));
            }
            if(includeParents) {
                documentsToExport.addAll(relations.getParents(urn, includeInactive));
            }
        }

        List<AnnotatedPluginDocument> list = toDocuments(documentsToExport);
        // Passes null options, which the inherited performOperation does not read. It asks the
        // chosen exporter for its own options.
        return super.performOperation(list.toArray(new AnnotatedPluginDocument[list.size()]), progressListener, null);
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        String name = "With Parents/Descendants...";
        String description = "Exports the selected documents, optionally including all parents and/or descendants";
        if(Geneious.isHeadless()) {
            return new GeneiousActionOptions(name, description);
        }
        return new GeneiousActionOptions(name, description).setMainMenuLocations(
                Arrays.asList(
                        GeneiousActionOptions.MainMenu.Export,
                        GeneiousActionOptions.MainMenu.ToolBar_Export_Other), 0.11d).setToolbarPopupPosition(0.1)
           .setSearchName("Export With Parents/Descendants...");
   }

    /**
     * Resolves each URN to its document through a NullIgnoringList. The result is then copied into
     * a plain ArrayList before it is returned.
     */
    static List<AnnotatedPluginDocument> toDocuments(Collection<URN> filesToExport) {
        List<AnnotatedPluginDocument> filteredDocumentsList = new NullIgnoringList<AnnotatedPluginDocument>();
        for (URN document : filesToExport) {
            filteredDocumentsList.add(DocumentUtilities.getDocumentByURN(document));
        }
        return new ArrayList<AnnotatedPluginDocument>(filteredDocumentsList);
    }

    static class DocumentRelations {

        /**
         * The LinkedHashSet keeps ancestors in discovery order and also records visited URNs for
         * the recursion.
         */
        Set<URN> getParents(URN document, boolean includeInactive) {
            LinkedHashSet<URN> parents = new LinkedHashSet<URN>();
            collectParents(parents, document, includeInactive);
            return parents;
        }

        private void collectParents(Set<URN> parents, URN document, boolean includeInactive) {
            AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(document);
            // A URN that no longer resolves to a document adds nothing and ends this branch.
            if (doc == null) {
                return;
            }
            Logs.info("getting parents for " + document + ": " + doc.getName());
            URN parentOperationRecord = doc.getParentOperationRecord();
            if(parentOperationRecord == null) {
                return;
            }
            OperationRecordDocument opRecord = getOperationRecord(parentOperationRecord);
            if(opRecord == null) {
                return;
            }
            // The walk continues upward only if this document is still an active output of the
            // record that made it, unless inactive links are requested.
            boolean activelyLinked = opRecord.getActiveOutputDocuments().contains(doc.getURN());
            if(includeInactive || activelyLinked) {
                for (URN parent : opRecord.getParentDocuments()) {
                    // The parent is visited only if it was newly added, which stops cycles and
                    // repeated work on shared ancestors.
                    if(parents.add(parent)) {
                        collectParents(parents, parent, includeInactive);
                    }
                }
            }
        }

        Set<URN> getDescendants(URN document, boolean includeInactive) {
            LinkedHashSet<URN> descendants = new LinkedHashSet<URN>();
            collectDescendants(descendants, document, includeInactive);
            return descendants;
        }

        private void collectDescendants(Set<URN> descendants, URN document, boolean includeInactive) {
            AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(document);
            if(doc == null) {
                return;
            }
            List<URN> descendantOperationRecords = doc.getDescendantOperationRecords();
            if(descendantOperationRecords.isEmpty()) {
                return;
            }
            for (URN descRecord : descendantOperationRecords) {
                OperationRecordDocument recordDocument = getOperationRecord(descRecord);
                if(recordDocument == null) {
                    continue;
                }
                // Follows every output of each descendant record when inactive links are included,
                // and only the active outputs otherwise.
                List<URN> outs = includeInactive ? recordDocument.getOutputDocuments() : recordDocument.getActiveOutputDocuments();
                for (URN output : outs) {
                    // Null outputs are skipped. As with parents, recursion happens only on the
                    // first time a URN is seen.
                    if(output != null && descendants.add(output)) {
                        collectDescendants(descendants, output, includeInactive);
                    }
                }
            }
        }

        /**
         * Returns null if the URN does not resolve. The checked DocumentOperationException is
         * rethrown unchecked so that the recursive collectors need no throws clause.
         */
        OperationRecordDocument getOperationRecord(URN document) {
            try {
                AnnotatedPluginDocument opRecordAnnotated = DocumentUtilities.getDocumentByURN(document);
                return opRecordAnnotated != null ? (OperationRecordDocument)opRecordAnnotated.getDocument() : null;
            } catch (DocumentOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Holds the three include choices. The inactive choice only matters when at least one link
     * direction is selected.
     */
    private static class ExportOptions extends Options {
        private final BooleanOption descendantsOption;
        private final BooleanOption parentsOption;
        private final BooleanOption inactiveOption;

        ExportOptions(String documentName) {
            // With a single document its name appears in the label. With several, the label is
            // generic.
            addLabel(documentName == null ? "Include:" : "Exporting " + documentName + ". Also include:");

            descendantsOption = addBooleanOption("descendants", "Descendants", true);
            parentsOption = addBooleanOption("parents", "Parents", true);
            inactiveOption = addBooleanOption("inactive", "Inactively linked documents", true);
            // While the inactive option is disabled it reports false, so a disabled checkbox never
            // pulls in inactive links.
            inactiveOption.setDisabledValue(false);
            // Sets the initial enabled state here, and the listener below updates it on every
            // later change.
            updateInactiveEnabled();

            addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    updateInactiveEnabled();
                }
            });
        }

        private void updateInactiveEnabled() {
            inactiveOption.setEnabled(descendantsOption.getValue() || parentsOption.getValue());
        }
    }
}
