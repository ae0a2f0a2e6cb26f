/*
 * Records which importer handled an import and the file extensions involved. It builds a small
 * JDOM element and sends it as one string to UsageTrackingConstants.recordUsage. The one-file
 * constructor lists only the primary file, while the other takes a separate file list.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

class ImportUsageTracker {
    final List<File> files;
    final DocumentFileImporter importer;
    final File primaryFile;

    ImportUsageTracker(DocumentFileImporter importer, File primaryFile) {
        this.importer = importer;
        this.primaryFile = primaryFile;
        this.files = Collections.singletonList(primaryFile);
    }

    ImportUsageTracker(DocumentFileImporter importer, List<File> files, File primaryFile) {
        this.files = files;
        this.importer = importer;
        this.primaryFile = primaryFile;
    }

    void logImportUsage() {
        Element root = new Element("root");

        root.setAttribute("fileImporterUniqueId", importer.getUniqueId());

        Element TypeElement = new Element("primaryFileExtension");
        TypeElement.addContent(getExtension(primaryFile.getName()));
        root.addContent(TypeElement);

        // Lists every file, so with the one-file constructor the primary file's extension appears
        // twice: once as primaryFileExtension and once as fileExtension.
        for (File file : files) {
            TypeElement = new Element("fileExtension");
            TypeElement.addContent(getExtension(file.getName()));
            root.addContent(TypeElement);
        }
        UsageTrackingConstants.recordUsage("fileImportXml=" + StringUtilities.formatElement(root));
    }

    /**
     * Takes the text after the last dot. For example, "reads.fastq.gz" gives "gz", while "README"
     * and "data." both give "".
     */
    static String getExtension(String fileName) {
        int index = fileName.lastIndexOf(".");
        if (index == -1) {
            return "";
        }
        return fileName.substring(index + 1, fileName.length());
    }
}
