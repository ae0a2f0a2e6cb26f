package com.nordedex.core.documents;

import com.nordedex.geneious.common.privateapi.ClipboardSupport;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.Logs;

import jebl.util.CompositeProgressListener;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Documents being copied, cut or dragged, as clipboard or drag and drop contents. Other programs get them as
 * text. Importing them into a folder ({@link #importTo(WritableDatabaseService, DocumentImporter.DuplicateNamePolicy)})
 * copies them, moves them or makes aliases of them, as {@link #setMoveAndAlias(boolean, boolean)} said.
 */
public class DocumentListSelection implements Transferable {
    /** the flavor of the documents themselves, within this program */
    public static final DataFlavor FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + DocumentListSelection.class.getName(), "Documents");

    private final List<AnnotatedPluginDocument> documents;
    private final DocumentCollection sourceList;
    private final String sourceIdentifier;
    private final Component sourceComponent;
    private final SequenceDocument selectedPart;
    private final boolean copyMultipleSequences;
    private volatile boolean move;
    private volatile boolean alias = false;

    /**
     * Documents selected in a list, e.g. a document table, which they can be moved out of.
     *
     * @param sourceList       the list the documents are in
     * @param documents        the documents selected
     * @param sourceIdentifier identifies where the documents come from
     * @param sourceComponent  the component they are dragged from, or null
     */
    public DocumentListSelection(DocumentCollection sourceList, List<AnnotatedPluginDocument> documents, String sourceIdentifier, Component sourceComponent) {
        this(sourceList, documents, sourceIdentifier, sourceComponent, null, false, false);
    }

    /**
     * @param sourceIdentifier      identifies where the documents come from
     * @param sourceComponent       the component they are dragged from, or null
     * @param selectionType         what part of the documents the copy stands for, or null
     * @param move                  true to move the documents when they are imported rather than copy them
     * @param copyMultipleSequences true to give other programs all the sequences copied, not only their names
     */
    public DocumentListSelection(List<AnnotatedPluginDocument> documents, String sourceIdentifier, Component sourceComponent, ClipboardSupport.SelectionType selectionType,
                                 boolean move, boolean copyMultipleSequences) {
        this(null, documents, sourceIdentifier, sourceComponent, null, move, copyMultipleSequences);
    }

    /**
     * @param selectedPart the part of a sequence that is selected, which other programs get as text
     * @see #DocumentListSelection(List, String, Component, ClipboardSupport.SelectionType, boolean, boolean)
     */
    public DocumentListSelection(List<AnnotatedPluginDocument> documents, String sourceIdentifier, Component sourceComponent, ClipboardSupport.SelectionType selectionType,
                                 SequenceDocument selectedPart, boolean move, boolean copyMultipleSequences) {
        this(null, documents, sourceIdentifier, sourceComponent, selectedPart, move, copyMultipleSequences);
    }

    private DocumentListSelection(DocumentCollection sourceList, List<AnnotatedPluginDocument> documents, String sourceIdentifier, Component sourceComponent,
                                  SequenceDocument selectedPart, boolean move, boolean copyMultipleSequences) {
        this.sourceList = sourceList;
        this.documents = Collections.unmodifiableList(new ArrayList<AnnotatedPluginDocument>(documents));
        this.sourceIdentifier = sourceIdentifier;
        this.sourceComponent = sourceComponent;
        this.selectedPart = selectedPart;
        this.move = move;
        this.copyMultipleSequences = copyMultipleSequences;
    }

    /**
     * @return true if documents can be moved from one folder to the other rather than copied: both are writable
     * folders of the same database
     */
    public static boolean canMove(WritableDatabaseService source, WritableDatabaseService destination) {
        return source != null && destination != null && !source.isReadOnly() && !destination.isReadOnly() && source.isSameRootService(destination);
    }

    public List<AnnotatedPluginDocument> getDocuments() {
        return documents;
    }

    /**
     * @return the component the documents are dragged from, or null
     */
    public Component getSourceComponent() {
        return sourceComponent;
    }

    /**
     * @return true if the documents can be moved to the folder rather than copied
     */
    public boolean canMoveTo(WritableDatabaseService destination) {
        return sourceList != null && sourceList.supportsMovingTo(destination);
    }

    /**
     * @param move  true to move the documents when they are imported (only if {@link #canMoveTo(WritableDatabaseService)})
     * @param alias true to import aliases of the documents
     */
    public void setMoveAndAlias(boolean move, boolean alias) {
        this.move = move;
        this.alias = alias;
    }

    /**
     * Copies, moves or makes aliases of the documents in the folder, in the background, showing the progress.
     * Problems are reported to the user.
     */
    public void importTo(final WritableDatabaseService destination, final DocumentImporter.DuplicateNamePolicy duplicateNamePolicy) {
        final boolean moving = move && canMoveTo(destination);
        final boolean aliasing = alias;
        String action = moving ? "Moving" : aliasing ? "Creating aliases of" : "Copying";
        final String title = action + " " + documents.size() + " document" + (documents.size() == 1 ? "" : "s");
        Thread thread = new Thread(() -> {
            ProgressFrame progressFrame = new ProgressFrame(title, title + " to " + destination.getName());
            try {
                importDocuments(destination, duplicateNamePolicy, moving, aliasing, progressFrame);
            } catch (DatabaseServiceException e) {
                if (!progressFrame.isCanceled()) {
                    Dialogs.showMessageDialog(e.getMessage(), title + " failed", sourceComponent, Dialogs.DialogIcon.WARNING);
                }
            } finally {
                progressFrame.setComplete();
            }
        }, title);
        thread.start();
    }

    private void importDocuments(WritableDatabaseService destination, DocumentImporter.DuplicateNamePolicy duplicateNamePolicy, boolean moving, boolean aliasing,
                                 ProgressFrame progressFrame) throws DatabaseServiceException {
        List<AnnotatedPluginDocument> toImport = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument document : documents) {
            if (!moving || document.getDatabase() != destination) {
                toImport.add(document);
            }
        }
        if (toImport.isEmpty()) {
            return;
        }
        CompositeProgressListener progress = new CompositeProgressListener(progressFrame, 2);
        progress.beginSubtask("Checking names");
        List<AnnotatedPluginDocument> toReplace = getDocumentsWithSameNames(destination, toImport, duplicateNamePolicy);
        progress.beginSubtask();
        if (moving) {
            sourceList.moveDocuments(toImport, destination, progress);
        } else {
            destination.addDocumentCopies(aliasing ? AliasDocument.createAliases(toImport) : toImport, progress);
        }
        if (!toReplace.isEmpty()) {
            destination.removeDocuments(toReplace, progress);
        }
    }

    /**
     * @return the documents in the folder that the user agreed to replace with imported documents of the same name
     */
    private List<AnnotatedPluginDocument> getDocumentsWithSameNames(WritableDatabaseService destination, List<AnnotatedPluginDocument> toImport,
                                                                  DocumentImporter.DuplicateNamePolicy duplicateNamePolicy) {
        if (duplicateNamePolicy != DocumentImporter.DuplicateNamePolicy.promptAndReplace) {
            return Collections.emptyList();
        }
        Set<String> names = new HashSet<String>();
        for (AnnotatedPluginDocument document : toImport) {
            names.add(document.getName());
        }
        List<AnnotatedPluginDocument> existingDocuments;
        try {
            existingDocuments = destination.retrieve("");
        } catch (IllegalStateException e) {
            Logs.warning("Not checking for documents with the same names: " + e.getMessage());
            return Collections.emptyList();
        }
        List<AnnotatedPluginDocument> sameNames = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument existing : existingDocuments) {
            if (names.contains(existing.getName()) && !toImport.contains(existing)) {
                sameNames.add(existing);
            }
        }
        if (sameNames.isEmpty()) {
            return sameNames;
        }
        String message = sameNames.size() == 1 ? "The folder already has a document called \"" + sameNames.get(0).getName() + "\"."
                : "The folder already has " + sameNames.size() + " documents with the names of documents being added.";
        boolean replace = Dialogs.showYesNoDialog(message + "\n\nReplace " + (sameNames.size() == 1 ? "it" : "them") + "? (No keeps both.)",
                "Replace Documents?", sourceComponent, Dialogs.DialogIcon.QUESTION);
        return replace ? sameNames : Collections.<AnnotatedPluginDocument>emptyList();
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{FLAVOR, DataFlavor.stringFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return FLAVOR.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
    }

    /**
     * @return this for {@link #FLAVOR}; as text, the selected part of a sequence, or the sequences copied in FASTA
     * format if all are to be copied, or else the documents' names, one a line
     */
    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (FLAVOR.equals(flavor)) {
            return this;
        } else if (!DataFlavor.stringFlavor.equals(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        if (selectedPart != null) {
            return selectedPart.getSequenceString();
        }
        StringBuilder text = new StringBuilder();
        for (AnnotatedPluginDocument document : documents) {
            PluginDocument pluginDocument = copyMultipleSequences ? document.getDocumentOrNull() : null;
            if (pluginDocument instanceof SequenceDocument) {
                text.append('>').append(document.getName()).append('\n').append(((SequenceDocument) pluginDocument).getSequenceString()).append('\n');
            } else {
                text.append(document.getName()).append('\n');
            }
        }
        return text.toString();
    }

    @Override
    public String toString() {
        return documents.size() + " documents from " + sourceIdentifier;
    }
}
