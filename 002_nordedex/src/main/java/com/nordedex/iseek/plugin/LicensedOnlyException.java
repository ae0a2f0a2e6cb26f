package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.License;

/**
 * Indicates that an importer or exporter is licensed only and the user doesn't have a license.
 */
@SuppressWarnings({"ThrowableInstanceNeverThrown"})
public class LicensedOnlyException extends DocumentImportException {
    /**
     * Creates a DocumentImportException that describes the importer as being licensed only. Creates an error message
     * described the type of data imported by <code>importer</code>.
     *
     * @param importer the importer that triggered this exception
     */
    public LicensedOnlyException(DocumentFileImporter importer) {
        super("The " + importer.getFileTypeDescription() + " importer is " + License.restrictedName(false) + " because you don't have an active license.");
    }

    /**
     * Creates a DocumentImportException that describes the exporter as being licensed only. Creates an error message
     * described the type of data exported by <code>exporter</code>.
     *
     * @param exporter the exporter that triggered this exception
     */
    public LicensedOnlyException(DocumentFileExporter exporter) {
        super("The " + exporter.getFileTypeDescription() + " exporter is " + License.restrictedName(false) + " because you don't have an active license.");
    }
}
