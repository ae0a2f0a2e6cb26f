package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.geneious.publicapi.documents.types.PublicationDocument;
import com.nordedex.geneious.publicapi.documents.types.TaxonomyDocument;
import com.nordedex.geneious.publicapi.documents.types.TreeDocument;
import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

public class DocumentUtilities2 {

    private static final int MAX_NAME_LENGTH = 80;

    private DocumentUtilities2() {
    }


    /**
     * for one document this is the document name suffixed with the type of document and its folder. <br>
     * for two or more documents this is a comma separated list of document names followed by the number of documents
     * @param selectedDocuments the documents to describe
     * @return a human readable string describing the documents.
     */
    public static String describeDocuments(List<AnnotatedPluginDocument> selectedDocuments) {
        int size = selectedDocuments.size();
        if (size == 1) {
            AnnotatedPluginDocument doc = AliasDocument.followAlias(selectedDocuments.get(0));
            String name = doc.getName();
            if (name == null) {
                name = "Untitled";
            }
            if (name.length() > MAX_NAME_LENGTH) {
                name = name.substring(0, MAX_NAME_LENGTH) + "...";
            }

            Class<?> documentClass = doc.getDocumentClass();
            String documentType = null;
            if (PublicationDocument.class.isAssignableFrom(documentClass)) {
                documentType = "Publication";
            } else if (MolecularStructureDocument.class.isAssignableFrom(documentClass)) {
                documentType = "Structure";
            } else if (SequenceDocument.class.isAssignableFrom(documentClass)) {
                documentType = "Sequence";
            } else if(TaxonomyDocument.class.isAssignableFrom(documentClass)) {
                documentType = "Taxonomy";
            } else if(TreeDocument.class.isAssignableFrom(documentClass)) {
                documentType = "Tree";
            } else if (SequenceAlignmentDocument.class.isAssignableFrom(documentClass)) {
                SequenceAlignmentDocument document = (SequenceAlignmentDocument) doc.getDocumentOrNull();
                if (document != null && document.isContig()) {
                    documentType = "Contig";
                } else {
                    documentType = "Alignment";
                }
            } else if (SequenceListDocument.class.isAssignableFrom(documentClass)) {
                documentType = "Sequence List";
            }
            if (documentType != null && !name.trim().equalsIgnoreCase(documentType)) {
                name += " (" + documentType + ")";
            }
            DatabaseService database = selectedDocuments.get(0).getDatabase();
            if (database != null) {
                name += " - ";
                String s = database.getServiceTreeLabel(false, false);
                if (s == null) {
                    name += database.getName();
                } else {
                    name += s;
                }
            }
            return name;
        } else if (size > 1) {
            StringBuilder nameBuilder = new StringBuilder();
            DatabaseService database = selectedDocuments.get(0).getDatabase();
            for (AnnotatedPluginDocument doc : selectedDocuments) {
                if (doc.getDatabase() != database) {
                    database = null;
                }
                doc = AliasDocument.followAlias(doc);
                nameBuilder.append(doc.getName()).append(", ");
            }
            String name = nameBuilder.toString().substring(0, nameBuilder.length() - 2);
            if (name.length() > MAX_NAME_LENGTH) {
                name = name.substring(0, MAX_NAME_LENGTH) + "...";
            }
            name += " (" + size + " Documents)";
            if (database != null) {
                name += " - " + database.getServiceTreeLabel(false, false);
            }
            return name;
        } else {
            return "Untitled";
        }
    }

    public static boolean sameDocuments(List<? extends AnnotatedPluginDocument> list1, List<? extends AnnotatedPluginDocument> list2) {
        List<URN> urns1 = new ArrayList<URN>();
        if (list1 != null) {
            for (AnnotatedPluginDocument doc : list1) {
                urns1.add(doc.getURN());
            }
        }

        List<URN> urns2 = new ArrayList<URN>();
        if (list2 != null) {
            for (AnnotatedPluginDocument doc : list2) {
                urns2.add(doc.getURN());
            }

        }
        return urns1.equals(urns2);
    }

    public static ReadStatus getDocumentsReadStatus(Collection<AnnotatedPluginDocument> docs) {
        ReadStatus status = new ReadStatus();
        Iterator<AnnotatedPluginDocument> iter = Iterators.filter(docs.iterator(),
                doc -> doc.getDatabase() != null && doc.getDatabase().isDocumentUnreadStatusEnabled());
        if (iter.hasNext()) {
            Runnable action;
            Predicate<AnnotatedPluginDocument> predicate;
            if (iter.next().isUnread()) {
                status.unread = true;
                action = status::markRead;
                predicate = doc -> !doc.isUnread();
            } else {
                status.read = true;
                action = status::markUnread;
                predicate = AnnotatedPluginDocument::isUnread;
            }
            while (iter.hasNext()) {
                if (predicate.test(iter.next())) {
                    action.run();
                    break;
                }
            }
        }
        return status;
    }

    public static class ReadStatus {
        private boolean read;
        private boolean unread;


        public boolean isRead() {
            return read;
        }

        private void markRead() {
            read = true;
        }

        public boolean isUnread2() {
            return unread;
        }

        private void markUnread() {
            unread = true;
        }

    }
}
