package com.nordedex.iseek.application;

import com.nordedex.core.documents.DocumentImporter;
import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.iseek.plugin.fileimport.FileDropHandler;
import com.nordedex.utilities.TransferUtils;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.TooManyListenersException;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * DropTarget class which can handle dropping {@link com.nordedex.geneious.publicapi.plugin.Plugin}s and other {@link File}s
 * into Geneious.
 *
 */
public class GeneiousDropTarget extends DropTarget {

    /**
     * Class of dragging or dropping that can be checked for.
     */
    public enum DragTypes {
        /**
         * Check for dragging or dropping {@link Plugin}s.
         */
        GPLUGIN_FILES,

        /**
         * Check for dragging or dropping {@link File}s.
         */
        GENEIOUS_FILES,

        /**
         * Check for dragging or dropping {@link AnnotatedPluginDocument}s.
         */
        INTERNAL_DOCUMENTS
    }

    /**
     * Constructor
     *
     * @param component         The component over which drop targets will be activated, and dropping will occur.
     * @param documentImporter  An {@link DocumentImporter} object used for importing documents from a
     *                          {@link DocumentListSelection}. Cannot be null if acceptableTypes contains
     *                          {@link DragTypes#INTERNAL_DOCUMENTS}
     * @param acceptableTypes   The types of dragging and dropping being checked for
     *
     */
    public GeneiousDropTarget(Component component, final DocumentImporter documentImporter, DragTypes... acceptableTypes) throws HeadlessException {
        super(component, DnDConstants.ACTION_COPY, null);
        List<DragTypes> dragTypes = Arrays.asList(acceptableTypes);
        final boolean acceptsInternalDocuments = dragTypes.contains(DragTypes.INTERNAL_DOCUMENTS);
        final boolean acceptsGPluginFiles = dragTypes.contains(DragTypes.GPLUGIN_FILES);
        final boolean acceptsGeneiousFiles = dragTypes.contains(DragTypes.GENEIOUS_FILES);

        if(acceptsInternalDocuments && documentImporter == null) {
            throw new IllegalArgumentException("The component must be a DocumentImporter if it is to accept AnnotatedDocuments");
        }
        final boolean acceptsFiles = acceptsGPluginFiles || acceptsGeneiousFiles;

        try {
            addDropTargetListener(new DropTargetListener() {
                private void updateDragAcceptance(DropTargetDragEvent dtde) {
                    if (dtde.isDataFlavorSupported(DocumentListSelection.FLAVOR)) {
                        if(acceptsInternalDocuments) {
                            // documents dragged from this same component are not dropped back onto it
                            if(getDocumentListSelection(dtde).getSourceComponent() == component) {
                                dtde.rejectDrag();
                                return;
                            }
                            dtde.acceptDrag(dtde.getDropAction());
                        } else {
                            dtde.rejectDrag();
                        }
                    } else if(TransferUtils.isSupportedTransferable(dtde.getTransferable()) && acceptsFiles) {
                        dtde.acceptDrag(DnDConstants.ACTION_COPY);
                    } else {
                        dtde.rejectDrag();
                    }
                }


                @Override
                public void dragEnter(DropTargetDragEvent dtde) {
                    updateDragAcceptance(dtde);
                }

                @Override
                public void dragOver(DropTargetDragEvent dtde) {
                    updateDragAcceptance(dtde);
                }

                @Override
                public void dropActionChanged(DropTargetDragEvent dtde) {
                    updateDragAcceptance(dtde);
                }

                @Override
                public void dragExit(DropTargetEvent dte) {

                }

                @Override
                public void drop(DropTargetDropEvent dtde) {
                    if(dtde.isDataFlavorSupported(DocumentListSelection.FLAVOR)) {
                        if(acceptsInternalDocuments) {
                            DocumentListSelection selection;
                            try {
                                selection = (DocumentListSelection) dtde.getTransferable().getTransferData(DocumentListSelection.FLAVOR);
                            } catch (UnsupportedFlavorException | IOException e) {
                                throw new RuntimeException(e);
                            }
                            documentImporter.importDocuments(selection, DocumentImporter.DuplicateNamePolicy.promptAndReplace);
                        }
                    } else if(TransferUtils.isSupportedTransferable(dtde.getTransferable()) && acceptsFiles) {
                        FileDropHandler.handleDrop(dtde, null, acceptsGeneiousFiles, acceptsGPluginFiles);
                    }
                    dropCompleteListeners.objectChanged();
                }
            });
        } catch (TooManyListenersException e) {
            throw new RuntimeException(e);
        }
    }

    private static DocumentListSelection getDocumentListSelection(DropTargetDragEvent dtde) {
        DocumentListSelection selection;
        try {
            selection = (DocumentListSelection) dtde.getTransferable().getTransferData(DocumentListSelection.FLAVOR);
        } catch (UnsupportedFlavorException | IOException e) {
            throw new RuntimeException(e);
        }
        return selection;
    }

    private final SimpleListenerManager dropCompleteListeners = new SimpleListenerManager();

    /**
     * Adds a {@link SimpleListener} which will inform listeners when drop complete on ths drop target.
     *
     * @param listener   The listener to add.
     */
    public void addDropCompleteListener(SimpleListener listener) {
        dropCompleteListeners.add(listener);
    }

    /**
     * Removes a {@link SimpleListener} added with {@link #addDropCompleteListener(SimpleListener)}.
     *
     * @param listener  The listener to remove.
     */
    public void removeDropCompleteListener(SimpleListener listener) {
        dropCompleteListeners.remove(listener);
    }
}
