package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.util.ArrayList;
import java.util.List;

/**
 * Summary documents are the short results of a search of a remote database. Each remembers (in a hidden field)
 * the service it was found in, so its full document can be downloaded from there later.
 */
public final class SummaryDocumentUtilities {

    /**
     * Holds the unique id of the service a summary document was found in.
     */
    private static final DocumentField SOURCE_SERVICE_FIELD = DocumentField.createStringField("Source Service",
            "The service the summary document was found in", "summarySourceServiceId", false, false);

    private SummaryDocumentUtilities() {
    }

    /**
     * Why the full documents of some summaries can't be downloaded.
     */
    public enum SourceNotFoundReason {
        /** the summaries come from more than one service */
        DifferentSourceServices,
        /** a summary doesn't record its service (it was saved by an older version) */
        NoSourceService,
        /** the service is not in the service tree or not available now */
        SourceServiceNotAvailable
    }

    /**
     * The service the full documents of some summaries can be downloaded from, or why there is none.
     */
    public static final class SourceResult {
        private final DatabaseService service;
        private final SourceNotFoundReason notFoundReason;

        private SourceResult(DatabaseService service, SourceNotFoundReason notFoundReason) {
            this.service = service;
            this.notFoundReason = notFoundReason;
        }

        /**
         * @return the service to download the full documents from, or null if there is none
         */
        public DatabaseService getService() {
            return service;
        }

        /**
         * @return why there is no service, or null if there is one or there were no summaries
         */
        public SourceNotFoundReason getNotFoundReason() {
            return notFoundReason;
        }
    }

    /**
     * @return true if the document is a summary document
     */
    private static boolean isSummary(AnnotatedPluginDocument document) {
        return SummaryDocument.class.isAssignableFrom(document.getDocumentClass());
    }

    /**
     * @param documents any documents
     * @return the summary documents among them, in the same order
     */
    public static List<AnnotatedPluginDocument> getSummaryDocuments(List<AnnotatedPluginDocument> documents) {
        List<AnnotatedPluginDocument> summaries = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument document : documents) {
            if (isSummary(document)) {
                summaries.add(document);
            }
        }
        return summaries;
    }

    /**
     * Records the service a summary document was found in; other documents are left as they are.
     *
     * @param document a document found in the service
     * @param service  the service
     */
    public static void associateWithService(AnnotatedPluginDocument document, DatabaseService service) {
        if (isSummary(document) && service != null) {
            document.setHiddenFieldValue(SOURCE_SERVICE_FIELD, service.getUniqueID());
        }
    }

    /**
     * @param documents any documents; only the summary documents among them count
     * @return the one available service all the summaries come from, or why there is none.
     * With no summaries among the documents, neither a service nor a reason.
     */
    public static SourceResult findSource(List<AnnotatedPluginDocument> documents) {
        String sourceId = null;
        for (AnnotatedPluginDocument summary : getSummaryDocuments(documents)) {
            Object id = summary.getFieldValue(SOURCE_SERVICE_FIELD);
            if (id == null) {
                return new SourceResult(null, SourceNotFoundReason.NoSourceService);
            }
            if (sourceId == null) {
                sourceId = id.toString();
            } else if (!sourceId.equals(id.toString())) {
                return new SourceResult(null, SourceNotFoundReason.DifferentSourceServices);
            }
        }
        if (sourceId == null) {
            return new SourceResult(null, null);
        }
        GeneiousServiceNode node = ServiceRegistry.getServiceNode(sourceId);
        if (node == null || !(node.getService() instanceof DatabaseService) || node.getStatus() == GeneiousService.ServiceStatus.UNAVAILABLE) {
            return new SourceResult(null, SourceNotFoundReason.SourceServiceNotAvailable);
        }
        return new SourceResult((DatabaseService) node.getService(), null);
    }

    /**
     * @return why the full documents of the summaries among the documents can't be downloaded, or null if they can
     */
    public static SourceNotFoundReason getSourceNotFoundReason(List<AnnotatedPluginDocument> documents) {
        return findSource(documents).getNotFoundReason();
    }
}
