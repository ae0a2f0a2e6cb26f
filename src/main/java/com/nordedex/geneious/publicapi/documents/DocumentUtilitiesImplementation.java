package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.InMemoryDocuments;
import com.nordedex.core.services.GeneiousServiceNode;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.MainMenuManager;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.plugin.ResultsManager;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The program's {@link DocumentUtilities}: documents are {@link AnnotatedDocumentImplementation}s, found in the
 * databases the program uses (or among the documents created this session), selected in the main window's
 * service tree and document table, and stored through the {@link ResultsManager}.
 */
public class DocumentUtilitiesImplementation implements DocumentUtilities.Implementation {
    private static volatile MainMenuManager menuHelper;

    /**
     * Associates this implementation with the public API.
     */
    public static void setImplementation() {
        DocumentUtilities.setImplementation(new DocumentUtilitiesImplementation());
    }

    /**
     * @param mainMenuManager the menus of the main window, which document panels are created with
     */
    public static void setMenuHelper(MainMenuManager mainMenuManager) {
        menuHelper = mainMenuManager;
    }

    /**
     * @return the menus of the main window, or null before the main window exists
     */
    public static MainMenuManager getMenuHelper() {
        return menuHelper;
    }

    @Override
    public AnnotatedPluginDocument createAnnotatedPluginDocument(PluginDocument document, ProgressListener progressListener) {
        return new AnnotatedDocumentImplementation(document);
    }

    /**
     * @return the stored document with the URN in any of the program's databases; else the document created this
     * session with the URN; else null
     */
    @Override
    public AnnotatedPluginDocument getDocumentByURN(URN urn) {
        for (WritableDatabaseService root : PluginUtilities.getWritableDatabaseServiceRoots()) {
            try {
                WritableDatabaseService folder = root.getDocumentLocation(urn);
                if (folder != null) {
                    List<AnnotatedPluginDocument> found = folder.getDocuments(Collections.singletonList(urn));
                    if (!found.isEmpty() && found.get(0) != null) {
                        return found.get(0);
                    }
                }
            } catch (DatabaseServiceException e) {
                Logs.fine("Could not look for " + urn + " in " + root.getName() + ": " + e.getMessage());
            }
        }
        return InMemoryDocuments.get(urn);
    }

    @Override
    public void selectDocuments(List<URN> urns) {
        if (urns.isEmpty()) {
            ThreadUtilities.invokeNowOrLater(() -> {
                DatabaseServicePanel panel = getSelectedDatabaseServicePanel();
                if (panel != null) {
                    panel.setSelectedDocumentsByURN(Collections.<AnnotatedPluginDocument>emptyList(), false, false, true);
                }
            });
            return;
        }
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        LinkedHashSet<DatabaseService> services = new LinkedHashSet<DatabaseService>();
        for (URN urn : urns) {
            AnnotatedPluginDocument document = getDocumentByURN(urn);
            if (document != null && document.getDatabase() != null) {
                documents.add(document);
                services.add(document.getDatabase());
            }
        }
        if (!documents.isEmpty()) {
            selectDocumentsInServices(services, documents, null);
        }
    }

    /**
     * Selects the folders in the service tree and then the documents in the document table.
     *
     * @param runAfterSelecting run once the documents are selected, or null
     * @return false if a folder isn't in the service tree
     */
    public static boolean selectDocumentsInServices(LinkedHashSet<DatabaseService> services, final List<AnnotatedPluginDocument> documents, final Runnable runAfterSelecting) {
        final List<GeneiousServiceNode> nodes = new ArrayList<GeneiousServiceNode>();
        for (DatabaseService service : services) {
            GeneiousServiceNode node = ServiceRegistry.getServiceNode(service.getUniqueID());
            if (node == null) {
                return false;
            }
            nodes.add(node);
        }
        ThreadUtilities.invokeNowOrLater(() -> ServiceRegistry.getInstance().setSelectedServices(nodes, () -> {
            DatabaseServicePanel panel = getSelectedDatabaseServicePanel();
            if (panel != null) {
                panel.setSelectedDocumentsByURN(documents, true, false, true);
            }
            if (runAfterSelecting != null) {
                runAfterSelecting.run();
            }
        }, false));
        return true;
    }

    private static DatabaseServicePanel getSelectedDatabaseServicePanel() {
        if (ServiceRegistry.getInstance() == null) {
            return null;
        }
        ServicePanel panel = ServiceRegistry.getInstance().getSelectedServicePanel();
        return panel instanceof DatabaseServicePanel ? (DatabaseServicePanel) panel : null;
    }

    @Override
    public List<AnnotatedPluginDocument> getSelectedDocuments() {
        return ThreadUtilities.invokeNowOrWait(() -> {
            DatabaseServicePanel panel = getSelectedDatabaseServicePanel();
            return panel != null ? panel.getSelectedDocuments() : Collections.<AnnotatedPluginDocument>emptyList();
        });
    }

    @Override
    public AnnotatedPluginDocument duplicateDocument(AnnotatedPluginDocument document, boolean copyOperationRecords) throws DocumentOperationException {
        return duplicateDocumentThrowingDocumentOperationExceptionOnFailure(document, true, copyOperationRecords, true);
    }

    /**
     * @param includeUnsavedChanges true to copy the document as loaded, with changes not saved yet; false to copy it
     *                              as stored
     * @param copyOperationRecords  true if the copy should belong to the same operation records as the original
     * @param markUnread            true to mark the copy unread
     * @return an unstored copy of the document with a new URN
     * @throws DocumentOperationException if the document can't be read
     */
    public static AnnotatedPluginDocument duplicateDocumentThrowingDocumentOperationExceptionOnFailure(AnnotatedPluginDocument document, boolean includeUnsavedChanges,
                                                                                                      boolean copyOperationRecords, boolean markUnread) throws DocumentOperationException {
        AnnotatedDocumentImplementation copy;
        if (document instanceof AnnotatedDocumentImplementation) {
            copy = ((AnnotatedDocumentImplementation) document).duplicate(includeUnsavedChanges, copyOperationRecords);
        } else {
            try {
                Element xml = XMLSerializer.classToXML("document", document.getDocument());
                copy = new AnnotatedDocumentImplementation(XMLSerializer.classFromXML(xml, PluginDocument.class));
            } catch (XMLSerializationException e) {
                throw new DocumentOperationException("Could not copy " + document.getName() + ": " + e.getMessage(), e);
            }
            copy.setName(document.getName());
        }
        copy.setUnread(markUnread);
        return copy;
    }

    /**
     * Makes the document no longer refer to the operation records of operations that used it as input, e.g. after
     * those records were moved to a copy of it; stores that.
     */
    public static void removeDescendandOperationRecordReferences(AnnotatedDocumentImplementation document) {
        document.removeDescendantOperationRecords();
        document.save(false);
    }

    @Override
    public List<AnnotatedPluginDocument> addAndReturnGeneratedDocuments(List<AnnotatedPluginDocument> documents, boolean selectDocuments, List<AnnotatedPluginDocument> inputDocuments,
                                                                        WritableDatabaseService destination) {
        List<AnnotatedPluginDocument> saved = ResultsManager.saveNewDocuments(null, documents, destination, selectDocuments, true,
                Collections.<AnnotatedPluginDocument>emptyList(), true, ProgressListener.EMPTY, true, false);
        return saved != null ? saved : Collections.<AnnotatedPluginDocument>emptyList();
    }

    @Override
    public List<AnnotatedPluginDocument> addGeneratedDocumentsWithLineage(List<AnnotatedPluginDocument> documents, boolean selectDocuments, Options operationOptions,
                                                                          String operationUniqueId, List<AnnotatedPluginDocument> parentDocuments,
                                                                          boolean inSameFolderAsParents, ProgressListener progressListener) {
        WritableDatabaseService destination = null;
        if (inSameFolderAsParents && !parentDocuments.isEmpty() && parentDocuments.get(0).getDatabase() instanceof WritableDatabaseService) {
            destination = (WritableDatabaseService) parentDocuments.get(0).getDatabase();
        }
        List<URN> parentUrns = new ArrayList<URN>();
        for (AnnotatedPluginDocument parent : parentDocuments) {
            parentUrns.add(parent.getURN());
        }
        OperationRecordDocument record = new OperationRecordDocument(parentUrns, Collections.<URN>emptyList(), operationUniqueId, null, System.currentTimeMillis(),
                operationOptions != null ? operationOptions.valuesToXML("options") : null);
        AnnotatedPluginDocument recordDocument = new AnnotatedDocumentImplementation(record);
        for (AnnotatedPluginDocument document : documents) {
            document.setParentOperationRecord(recordDocument.getURN());
        }
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);
        progress.beginSubtask("Saving documents");
        List<AnnotatedPluginDocument> saved = ResultsManager.saveNewDocuments(null, documents, destination, selectDocuments, true,
                Collections.<AnnotatedPluginDocument>emptyList(), true, progress, true, false);
        if (saved == null || saved.isEmpty()) {
            return Collections.emptyList();
        }
        progress.beginSubtask("Saving operation record");
        for (AnnotatedPluginDocument document : saved) {
            record.addOutputDocument(document.getURN());
        }
        record.setFinishedAddingOutputDocuments();
        WritableDatabaseService recordDestination = saved.get(0).getDatabase() instanceof WritableDatabaseService ? (WritableDatabaseService) saved.get(0).getDatabase() : null;
        if (recordDestination != null) {
            try {
                AnnotatedPluginDocument storedRecord = recordDestination.addDocumentCopy(recordDocument, progress);
                for (AnnotatedPluginDocument parent : parentDocuments) {
                    parent.addDescendantOperationRecord(storedRecord.getURN());
                    parent.save(false);
                }
            } catch (DatabaseServiceException e) {
                Logs.warning("Could not store the operation record of " + operationUniqueId + ": " + e.getMessage());
            }
        }
        return saved;
    }
}
