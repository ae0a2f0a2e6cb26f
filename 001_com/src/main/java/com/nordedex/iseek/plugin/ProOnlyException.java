/*
 * Exception raised when a file importer or exporter is restricted because no active license is
 * present, with a message naming its file type.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.License;

public class ProOnlyException extends DocumentImportException {
    /**
     * The message is built from the importer's file type description and the restricted-feature
     * wording supplied by License.
     */
    public ProOnlyException(DocumentFileImporter importer) {
        super("The " + importer.getFileTypeDescription() + " importer is " + License.restrictedName(false) + " because you don't have an active license.");
    }
    public ProOnlyException(DocumentFileExporter exporter) {
        super("The " + exporter.getFileTypeDescription() + " exporter is " + License.restrictedName(false) + " because you don't have an active license.");
    }
}
