package com.nordedex.core.documents;

import java.awt.Image;

/**
 * A component that documents can be dragged or copied from.
 */
public interface DocumentDragSource {
    /**
     * @return the selected documents
     */
    DocumentListSelection exportDocuments();

    /**
     * @return the image shown under the pointer while the documents are dragged
     */
    Image getDragImage();
}
