/*
 * Pairs an icon set with the document it stands for, so table entries can be sorted by the icon
 * set's name and asked for the document's type name and greyed-out state.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

public class DocumentIconEntry implements Comparable {

    private Icons icons;

    private AnnotatedPluginDocument document;

    public DocumentIconEntry(final Icons icons, final AnnotatedPluginDocument docRef) {
        this.icons = icons;
        this.document = docRef;
    }

    public Icons getIcons() {
        return icons;
    }

    public boolean isNotCompleted() {
        // The document must be an AnnotatedDocumentImplementation or the cast throws; the result
        // is true exactly when that document is not greyed out.
        return !((AnnotatedDocumentImplementation)document).isGreyedOut();
    }
    
    public int compareByIconsName(final DocumentIconEntry entry) {
        return IconUtilities.getIconsName(icons).compareTo(IconUtilities.getIconsName(entry.getIcons()));
    }

    public String getHumanReadableName() {
        return document.getDocumentType().humanReadableName;
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException unless o is a DocumentIconEntry; ordering uses the icon set
        // name only.
        DocumentIconEntry entry = (DocumentIconEntry) o;
        return compareByIconsName(entry);
    }
}
