/*
 * Keeps the process-wide list of file exporters, each paired with a save-dialog file filter at the
 * same index, plus a cached union of their selection signatures, all guarded by one lock. Adding
 * an exporter validates it, appends to both lists, drops the cache, and on the first call
 * registers the export operations; removing deletes the same index from both lists and drops the
 * cache. ExportDocumentsOperation reads these fields directly under the lock.
 */
package com.nordedex.iseek.plugin.fileexport;

import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.plugin.operations.OperationManager;
import com.nordedex.utilities.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileExporterRegistry {
    /**
     * Parallel to exporterFilters: entry i of each list belongs to the same exporter, which every
     * add and remove keeps true.
     */
    static List<DocumentFileExporter> exporters = new ArrayList<DocumentFileExporter>();
    static List<FileUtils.ExtensionFileFilter> exporterFilters = new ArrayList<FileUtils.ExtensionFileFilter>();
    static DocumentOperation exportOperation = null;
    /**
     * Lazily filled by ExportDocumentsOperation.getSelectionSignatures; null means it must be
     * rebuilt.
     */
    static List<DocumentSelectionSignature> selectionSignatures = null;
    static final Object lock = new Object();
    
    /**
     * Adds the supplied DocumentFileExporter to the registry of file exporters.
     * The first call also registers the document export operations.
     *
     * @param exporter the file exporter to add to the registry.
     */
    public static void addExporter(final DocumentFileExporter exporter) {
        // Checked before taking the lock so an exporter with a null signature list, description or
        // extension never enters the lists.
        if(exporter.getSelectionSignatures() == null) {
            throw new NullPointerException("DocumentFileExporter.getSelectionSignatures() cannot return null");
        }
        if(exporter.getFileTypeDescription() == null) {
            throw new NullPointerException("DocumentFileExporter.getFileTypeDescription() cannot return null");
        }
        if(exporter.getDefaultExtension() == null) {
            throw new NullPointerException("DocumentFileExporter.getDefaultExtension() cannot return null");
        }

        synchronized (lock) {
            exporters.add(exporter);
            exporterFilters.add(new FileUtils.ExtensionFileFilter() {
                @Override
                public String getDescription() {
                    // Computed on each call, so it follows the exporter's current description and
                    // pro-only status.
                    return FileUtils.formatFilterDescription(exporter.isProOnly(), exporter.getFileTypeDescription(),
                            new String[]{exporter.getDefaultExtension()});
                }

                public boolean accept(File dir, String name) {
                    return name.endsWith(getDefaultExtension());
                }
                
                public String getDefaultExtension() {
                    String ext = exporter.getDefaultExtension();
                    // Adds a leading dot when missing: "fasta" becomes ".fasta", ".gb" stays as
                    // is, and an empty extension stays empty.
                    return ext.length() == 0 || ext.charAt(0) == '.' ? ext : "." + ext;
                }
            });
            // The new exporter may add signatures, so the cached union must be rebuilt.
            selectionSignatures = null;

            // Only the first added exporter registers the two export operations; later calls skip
            // this.
            if (exportOperation == null) {
                exportOperation = new ExportDocumentsOperation();
                OperationManager.addOperation(exportOperation);
                OperationManager.addOperation(new ExportDocumentsWithRelationsOperation());
            }
        }

    }

    public static void removeExporter(DocumentFileExporter exporter) {
        synchronized (lock) {
            // Removing at one index from both lists keeps them aligned.
            int index = exporters.indexOf(exporter);
            if(index == -1) {
                Logs.warning("trying to remove file exporter action that hasn't been added");
                return;
            }
            exporters.remove(index);
            exporterFilters.remove(index);
            selectionSignatures = null;
        }
    }

    public static List<DocumentFileExporter> getExporters() {
        // Returns a new list, so callers cannot change the registry through it.
        return new ArrayList<DocumentFileExporter>(exporters);
    }
    
}
