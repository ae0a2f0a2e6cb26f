/*
 * Lets the user export the selected documents to a file through one of the registered exporters.
 * performOperation first runs a dialog step, through ThreadUtilities.invokeNowOrWait, that offers
 * to save pending changes, shows a save dialog listing only the formats whose exporter accepts the
 * selection, and may warn about data loss. It then shows the chosen exporter's own options dialog,
 * if it has one, and records usage. Finally it runs the export with progress reporting. It reads
 * the exporter and file-filter lists that ExportRegistry keeps in step with each other, and it
 * locks on ExportRegistry.lock while it reads them.
 */
package com.nordedex.iseek.plugin.fileexport;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.iseek.gui.ViewersPanelUtilities;
import com.nordedex.iseek.plugin.LicensedOnlyException;
import com.nordedex.iseek.plugin.operations.OperationManager;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.FileUtils.ExtensionFileFilter;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.KeyStroke;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

class ExportDocumentsOperation extends DocumentOperation {
    @Override
    public List<AnnotatedPluginDocument> performOperation(final AnnotatedPluginDocument[] adocuments, final ProgressListener progressListener, Options operationOptions) throws DocumentOperationException {
        // An anonymous Runnable can only capture final locals, so these atomic holders carry the
        // dialog step's results (chosen flag, exporter, file, error) back to this method.
        final AtomicBoolean exportChosen = new AtomicBoolean(false);
        final AtomicReference<DocumentFileExporter> exporterRef = new AtomicReference<DocumentFileExporter>();
        final AtomicReference<File> fileRef = new AtomicReference<File>();

        final AtomicReference<DocumentOperationException> errorRef = new AtomicReference<DocumentOperationException>();
        Runnable runner = new Runnable() {
            public void run() {
                // If the user declines to continue after the save prompt, the method returns
                // early, exportChosen stays false and the operation ends as cancelled.
                if (!ViewersPanelUtilities.confirmSaveChanges(OperationManager.getSelectionSourceAction(),
                        "To include the changes in the exported file they must be saved.",
                        "Changes could not be saved. Do you want to continue and export without the changes?",
                        null)) {
                    return;
                }

                List<DocumentFileExporter> exporters;
                List<ExtensionFileFilter> fileFilters;

                // Copies both registry lists under the lock so that later registrations or
                // removals cannot shift indexes while the dialogs are open. The two copies stay
                // parallel: entry i of each belongs to the same exporter.
                synchronized (ExportRegistry.lock) {
                    exporters = new ArrayList<DocumentFileExporter>(ExportRegistry.exporters);
                    fileFilters = new ArrayList<ExtensionFileFilter>(ExportRegistry.exportFileFilters);
                }

                List<ExtensionFileFilter> fileFilters2 = new ArrayList<ExtensionFileFilter>();
                // Keeps the filter of each exporter whose selection signatures match the chosen
                // documents. For example, with three exporters where only 0 and 2 match,
                // fileFilters2 is [filter0, filter2].
                for (int i = 0; i < exporters.size(); i++) {
                    if (DocumentSelectionSignature.matches(exporters.get(i).getSelectionSignatures(), Arrays.asList(adocuments))) {
                        fileFilters2.add(fileFilters.get(i));
                    }
                }

                FileUtils.FileSelectionResult result = FileUtils.showSaveDialog(fileFilters2, FileUtils.getLastDirectory(), "Export", "Select Export Location", FileUtils.getDefaultFileName(adocuments), "");
                // A null result means the save dialog was dismissed, so nothing is exported.
                if (result == null) {
                    return;
                }
                fileRef.set(result.getFiles()[0]);
                //which exporter is chosen is the index of the selected file type
                int index = result.getSelectedFilterIndex();

                // A negative index means no file type was picked, so the error is stored and
                // rethrown on the calling thread after invokeNowOrWait returns.
                if (index < 0) {
                    errorRef.set(new DocumentOperationException("You didn't specify what format the file " + result.getFiles()[0] + " should be exported as"));
                    return;
                }

                ExtensionFileFilter filter = fileFilters2.get(index);
                // Maps the chosen filter back to its position in the full registry copy. In the
                // example, picking index 1 gives filter2, whose position in fileFilters is 2, so
                // exporters.get(2) is used.
                index = fileFilters.indexOf(filter);
                String fileTypeDescription = filter.getDescription();

                exporterRef.set(exporters.get(index));
                // Stops without marking the export as chosen, so the method returns an empty list.
                if (!License.isProVersion() && exporterRef.get().isProOnly()) {
                    return;
                }

                if (exporterRef.get().mayDiscardInformation()) {
                    String plural = (adocuments.length == 1 ? "this document" : "these documents");
                    String message = "You have chosen to export " + plural + " in " + fileTypeDescription + " format. Information " +
                            " such as meta-data (and annotations for some exporters) may be lost.";

                    String main = "Proceed";
                    String secondary = "Cancel";
                    Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{main, secondary}, "Potential Data Loss", null, Dialogs.DialogIcon.INFORMATION);
                    // The preference key includes the format description, so "Don't show this
                    // again" applies to one format at a time.
                    String preferencesKey = "potentialDataLossWarningOnExport" +':' + fileTypeDescription;
                    String result1 = Dialogs.showDialogWithDontShowAgain(options, message, preferencesKey, "Don't show this again");
                    if (secondary.equals(result1)) {
                        // Cancelling clears the stored preference, so the warning appears again on
                        // the next export in this format even if the box was ticked.
                        Dialogs.resetDialogPreference(preferencesKey);
                        return;
                    }
                }
                exportChosen.set(true);
            }
        };
        // Blocks until the dialog step has finished, so every atomic holder is settled before it
        // is read below.
        ThreadUtilities.invokeNowOrWait(runner);
        DocumentOperationException error = errorRef.get();
        if (error != null) {
            throw error;
        }
        if (exportChosen.get() && !License.isProVersion() && exporterRef.get().isProOnly()) {
            LicensedOnlyException licensedOnly = new LicensedOnlyException(exporterRef.get());
            throw new DocumentOperationException(licensedOnly.getMessage(), licensedOnly);
        }
        if (!exportChosen.get()) {
            return Collections.emptyList(); //cancelled
        }

        // Export options come from the chosen exporter and are built for these documents. A null
        // result means the exporter has none, so no options dialog is shown.
        final Options exportOptions = exporterRef.get().getOptions(adocuments);
        if (exportOptions != null) {
            final AtomicBoolean optionsAccepted = new AtomicBoolean(false);
            runner = new Runnable() {
                public void run() {
                    // The dialog's return value decides whether the export goes ahead. A false
                    // result ends the operation as cancelled.
                    boolean result = Dialogs.showOptionsDialog(exportOptions,
                            exporterRef.get().getFileTypeDescription() + " Export", true);
                    optionsAccepted.set(result);
                }
            };
            ThreadUtilities.invokeNowOrWait(runner);
            if (!optionsAccepted.get()) {
                return Collections.emptyList(); //cancelled at the options screen
            }
        }
        trackExportUsage(exporterRef, fileRef);


        progressListener.setTitle("Exporting " + (adocuments.length == 1 ? adocuments[0].getName() : "documents"));
        progressListener.setMessage("Exporting Documents");
        // Splits progress 95% / 5% between two subtasks. The first covers the exporter's work, and
        // the beginSubtask call in exportify's finally block moves on to the second.
        final CompositeProgressListener listener = new CompositeProgressListener(progressListener, new double[]{.95, .05});
        listener.beginSubtask();



        try {
            FileUtils.exportSafely(new FileUtils.Exporter() {
                // Returns true only when the export finished without being cancelled. An
                // IOException gives false and is reported only if the user had not cancelled, so a
                // cancelled export shows no error.
                public boolean exportify(File file) {
                    try {
                        long start = Logs.start();
                        exporterRef.get().export(file, adocuments, listener, exportOptions);
                        Logs.duration(start, 1000L, "Export using " + exporterRef.get().getUniqueId());
                        return !listener.isCanceled();
                    } catch (IOException e) {
                        if (!listener.isCanceled()) {
                            ErrorUtilities.reportError(e);
                        }
                        return false;
                    } finally {
                        listener.beginSubtask();
                    }
                }
            }, fileRef.get(), listener, true);
        } finally {
          // Always marks progress complete, even if the export throws.
          progressListener.setProgress(1);
        }

        // The export writes a file and creates no new documents, so the list is always empty.
        return Collections.emptyList();
    }

    /**
     * Records the exporter id and the target file's extension as a small XML element in the usage
     * log.
     */
    private void trackExportUsage(AtomicReference<DocumentFileExporter> exporterRef, AtomicReference<File> fileReference) {
        Element root = new Element("root");
        root.setAttribute("fileExporterUniqueId", exporterRef.get().getUniqueId());
        String extension = "";
        // Takes the text after the last dot: "reads.tar.gz" gives "gz". A name with no dot gives
        // an empty extension.
        int lastIndexOf = fileReference.get().getName().lastIndexOf(".");
        if (lastIndexOf != -1) {
            extension = fileReference.get().getName().substring(lastIndexOf + 1);
        }
        Element extElem = new Element("fileExtension");
        extElem.addContent(extension);
        root.addContent(extElem);
        //usage tracking:
        UsageTrackingConstants.recordUsage("fileExportXml=" + StringUtilities.formatElement(root));
    }


    @Override
    public GeneiousActionOptions getActionOptions() {
        // Without a GUI, the action carries only a label. Otherwise it also gets icons, menu and
        // toolbar placement and the Ctrl/Cmd+Shift+E shortcut.
        if (Geneious.isHeadless()) {
            return new GeneiousActionOptions("Select Documents...");
        }
        return new GeneiousActionOptions("Documents...", "Export the selected documents", IconUtilities.getIcons(new String[]{"export16.png", "export24.png", "export32.png", "export48.png", "export64.png"})).
                setMainMenuLocations(
                        Arrays.asList(
                                GeneiousActionOptions.MainMenu.Export,
                                GeneiousActionOptions.MainMenu.ToolBar_Export), 0.095).setToolbarPopupPosition(0.1
                ).setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_E, GuiUtilities.MENU_MASK | KeyEvent.SHIFT_MASK)).
                        setToolbarPopupName("Export Documents...").setToolbarName("Export Documents").setInMainToolbar(false, 0.095)
                .setSearchName("Export Documents...");
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Builds the union of every exporter's selection signatures once and caches it in the
        // registry. ExportRegistry resets the cache to null whenever an exporter is added or
        // removed.
        synchronized (ExportRegistry.lock) {
            if (ExportRegistry.selectionSignatures == null) {
                ExportRegistry.selectionSignatures = new ArrayList<DocumentSelectionSignature>();
                for (DocumentFileExporter foo : ExportRegistry.exporters) {
                    for (DocumentSelectionSignature bar : foo.getSelectionSignatures()) {
                        // indexOf keeps duplicate signatures, as judged by equals, out of the
                        // cached list.
                        if (ExportRegistry.selectionSignatures.indexOf(bar) < 0) {
                            ExportRegistry.selectionSignatures.add(bar);
                        }
                    }
                }
            }
            // Returns a fresh array under the lock, so callers never hold the shared cached list.
            return ExportRegistry.selectionSignatures.toArray(new DocumentSelectionSignature[ExportRegistry.selectionSignatures.size()]);
        }
    }

    @Override
    public String getUniqueId() {
        return "ExportDocuments";
    }

    @Override
    public boolean isDocumentGenerator() {
        return false;
    }

    /**
     * Returning false means the operation receives documents without loading them first. Exporters
     * must handle this themselves.
     */
    @Override
    public boolean loadDocumentsBeforeRunningOperation() {
        return false;
    }
}
