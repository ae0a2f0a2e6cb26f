/*
 * Imports a file whose first text starts with "<OptionsWrapper>" as an options profile rather than
 * as documents. Auto-detection accepts only that prefix, and importDocuments passes the file to
 * the options-profile import.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.geneious.publicapi.components.PublicApiComponentsAccessor;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

public class OptionProfileImporter extends DocumentFileImporter {
    public String[] getPermissibleExtensions() {
        return new String[] {PublicApiComponentsAccessor.getOptionsProfileExtension() };
    }

    public String getFileTypeDescription() {
        return "Geneious options profile";
    }

    public AutoDetectStatus tentativeAutoDetect(File f, String isoLatinFirstKB) {
        return isoLatinFirstKB.startsWith("<OptionsWrapper>") ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    public void importDocuments(File file, ImportCallback callback, ProgressListener progress) throws IOException,
            DocumentImportException {
        PublicApiComponentsAccessor.importOptionsProfile(file);
        // Thrown after the profile is loaded, so the import ends without adding any documents.
        throw new DocumentImportException.Canceled();
    }
}
