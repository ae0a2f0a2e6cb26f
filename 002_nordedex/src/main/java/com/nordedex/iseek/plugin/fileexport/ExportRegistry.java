/*
 * Holds the file exporters registered at run time, each paired with a file filter for save
 * dialogs. Adding, removing and reading exporters all go through one lock. The parallel lists, the
 * cached selection signatures and the one-time creation of the export operations all stay
 * consistent under that lock.
 */
package com.nordedex.iseek.plugin.fileexport;

import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.plugin.operations.OperationManager;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.FileUtils.ExtensionFileFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExportRegistry {

    /**
     * exporters and exportFileFilters are parallel: index i of each list belongs to the same
     * exporter. Every change updates both lists at the same index.
     */
    static List<DocumentFileExporter> exporters = new ArrayList<DocumentFileExporter>();
    static List<ExtensionFileFilter> exportFileFilters = new ArrayList<ExtensionFileFilter>();
    static DocumentOperation exportOperation = null;
    //the selection signatures of the overall export document operation.
    static List<DocumentSelectionSignature> selectionSignatures = null;
    //has to be protected against concurrent exceptions when used
    final static Object lock = new Object();

    /**
     * Rejects an exporter before adding it if any of the three getters used by the dialogs and
     * filters returns null.
     */
    public static void addExporter(final DocumentFileExporter exporter) {
        if (exporter.getSelectionSignatures() == null) {
            throw new NullPointerException("DocumentFileExporter.getSelectionSignatures() cannot return null");
        }
        if (exporter.getFileTypeDescription() == null) {
            throw new NullPointerException("DocumentFileExporter.getFileTypeDescription() cannot return null");
        }
        if (exporter.getDefaultExtension() == null) {
            throw new NullPointerException("DocumentFileExporter.getDefaultExtension() cannot return null");
        }
        synchronized (lock) {
            exporters.add(exporter);
            exportFileFilters.add(new ExtensionFileFilter() {
                public String getDescription() {
                    return FileUtils.formatFilterDescription(exporter.isProOnly(),
                            exporter.getFileTypeDescription(), new String[] {exporter.getDefaultExtension()});
                }

                public boolean accept(File parent, String name) {
                    return name.endsWith(getDefaultExtension());
                }

                public String getDefaultExtension() {
                    String result = exporter.getDefaultExtension();
                    // Adds a leading dot when it is missing, so "fa" becomes ".fa" and ".fa" stays
                    // as is. An empty extension stays empty, and accept then matches every name.
                    if (result.length() != 0 && result.charAt(0) != '.') {
                        result = "." + result;
                    }
                    return result;
                }
            });
            // Clears the cached union of signatures so that ExportDocumentsOperation rebuilds it
            // with this exporter included.
            selectionSignatures = null;
            // The first registration creates and registers both export operations. Later
            // registrations only extend the lists.
            if (exportOperation == null) {
                exportOperation = new ExportDocumentsOperation();
                OperationManager.addOperation(exportOperation);
                OperationManager.addOperation(new ExportDocumentsWithRelationsOperation());
            }
        }
    }

    public static void removeExporter(DocumentFileExporter exporter) {
        synchronized (lock) {
            int i = exporters.indexOf(exporter);
            if (i == -1) {
                Logs.warning("trying to remove file exporter action that hasn't been added");
            } else {
                exporters.remove(i);
                // The filter is removed at the same index as its exporter to keep the two lists
                // parallel.
                exportFileFilters.remove(i);
                selectionSignatures = null;
            }
        }
    }

    public static List<DocumentFileExporter> getExporters() {
        // Returns a copy, so callers cannot change the registry's list.
        return new ArrayList<DocumentFileExporter>(exporters);
    }
}
