/*
 * Runs the export of selected documents: on the UI thread via ThreadUtilities.invokeNowOrWait it
 * asks the user to save pending changes, offers only the formats whose exporters accept the
 * selection, and maps the chosen format back to its exporter, warning about possible data loss.
 * Back on the calling thread it raises any stored error, shows the exporter's own options dialog,
 * records usage, and writes the file through FileUtils.exportToFile with split progress.
 * Exporters, filters and the selection-signature cache come from FileExporterRegistry, read under
 * its lock, and rely on its exporter and filter lists being kept index-aligned.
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
import com.nordedex.iseek.plugin.ProOnlyException;
import com.nordedex.iseek.plugin.operations.OperationManager;
import com.nordedex.utilities.FileUtils;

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
    public List<AnnotatedPluginDocument> performOperation(final AnnotatedPluginDocument[] documents,
                                           final ProgressListener progressListener, Options options) throws DocumentOperationException {
        // The dialogs run inside an anonymous Runnable, which can only capture final locals, so
        // these holders carry the user's answers and any error back out; confirmed stays false on
        // every early return, which later means "export nothing".
        final AtomicBoolean confirmed = new AtomicBoolean(false);
        final AtomicReference<DocumentFileExporter> documentFileExporter = new AtomicReference<DocumentFileExporter>();
        final AtomicReference<File> selectedFile = new AtomicReference<File>();
        final AtomicReference<DocumentOperationException> pluginException = new AtomicReference<DocumentOperationException>();

        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                if(!ViewersPanelUtilities.confirmSaveChanges(OperationManager.getSelectionSourceAction(), "To include the changes in the exported file they must be saved.",
                        "Changes could not be saved. Do you want to continue and export without the changes?", null)) {
                    return;
                }
                List<DocumentFileExporter> exporters_;
                List<FileUtils.ExtensionFilter> filters;
                // Both lists are copied in one synchronized block so they stay index-aligned even
                // if the registry changes while the dialogs are open.
                synchronized(FileExporterRegistry.lock) {
                    exporters_ = new ArrayList<DocumentFileExporter>(FileExporterRegistry.exporters);
                    filters = new ArrayList<FileUtils.ExtensionFilter>(FileExporterRegistry.exporterFilters);
                }
                final List<FileUtils.ExtensionFilter> matchingFilters = new ArrayList<FileUtils.ExtensionFilter>();
                // Exporter i pairs with filter i, so only the filters of exporters whose
                // signatures accept this selection are offered.
                for (int i = 0; i < exporters_.size(); i++) {
                    DocumentFileExporter exporter = exporters_.get(i);
                    if(DocumentSelectionSignature.matches(exporter.getSelectionSignatures(), Arrays.asList(documents))) {
                        matchingFilters.add(filters.get(i));
                    }
                }
                FileUtils.FileSelection file = FileUtils.chooseSaveLocation(matchingFilters, FileUtils.getDefaultLocation(), "Export", "Select Export Location", FileUtils.getDefaultFileName(documents), "");
                if(file != null) {
                    // Only the first chosen file is used as the export target.
                    selectedFile.set(file.getFiles()[0]);
                    int selectedFilterIndex = file.getSelectedFilterIndex();
                    // A negative index means no format was picked; the error is stored and thrown
                    // after the Runnable returns, because throwing here would not reach the
                    // caller.
                    if (selectedFilterIndex < 0) {
                        pluginException.set(new DocumentOperationException("You didn't specify what format the file " + file.getFiles()[0] + " should be exported as"));
                        return;
                    }
                    FileUtils.ExtensionFilter filter = matchingFilters.get(selectedFilterIndex);
                    // Converts a position in matchingFilters back to the registry position: with
                    // exporters A, B, C where B doesn't match, matchingFilters is [fA, fC], so
                    // selected index 1 gives fC, whose indexOf in filters is 2, giving C.
                    int index = filters.indexOf(filter);
                    String fileType = filter.getDescription();
                    DocumentFileExporter exporter = exporters_.get(index);
                    documentFileExporter.set(exporter);
                    // Leaving without setting confirmed makes the operation return without
                    // exporting.
                    if (!License.isProVersion() && documentFileExporter.get().isProOnly()) {
                        return;
                    }
                    if(exporter.mayDiscardInformation()) {
                        String message = "You have chosen to export " + (documents.length == 1 ? "this document" : "these documents") + " in " + fileType
                                + " format. Information  such as meta-data (and annotations for some exporters) may be lost.";
                        String buttonCancel = "Cancel";
                        String buttonProceed = "Proceed";
                        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{buttonProceed, buttonCancel}, "Potential Data Loss", null, Dialogs.DialogIcon.INFORMATION);
                        // The key includes the format description, so a "Don't show this again"
                        // choice is stored separately for each format.
                        String dontShowAgainKey = "potentialDataLossWarningOnExport:" + fileType;
                        String buttonPressed = Dialogs.showDialogWithDontShowAgain(dialogOptions, message, dontShowAgainKey, "Don't show this again");
                        if(buttonCancel.equals(buttonPressed)) {
                            // Clears the stored preference for this format so a Cancel, even with
                            // the box ticked, is not remembered as a standing answer.
                            Dialogs.resetDialogPreference(dontShowAgainKey);
                            return;
                        }
                    }
                    confirmed.set(true);
                }
            }
        });

        // Rethrown on the calling thread so the caller sees the format error as a normal
        // DocumentOperationException.
        DocumentOperationException docOpException = pluginException.get();

        if (docOpException != null) {
            throw docOpException;
        }

        if (confirmed.get() && !License.isProVersion() && documentFileExporter.get().isProOnly()) {
            // Wraps a ProOnlyException so its message reaches the caller as a
            // DocumentOperationException with the original as cause.
            ProOnlyException proOnlyException = new ProOnlyException(documentFileExporter.get());
            throw new DocumentOperationException(proOnlyException.getMessage(), proOnlyException);
        }

        // Any cancellation or early return in the dialogs ends here with nothing written.
        if(!confirmed.get()) {
            return Collections.emptyList();
        }

        // A null result means the exporter has no options, so the dialog is skipped and null is
        // passed to export.
        final Options exporterOptions = documentFileExporter.get().getOptions(documents);
        if (exporterOptions != null ) {
            final AtomicBoolean optionsOk = new AtomicBoolean(false);
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                @Override
                public void run() {
                    boolean result = Dialogs.showOptionsDialog(exporterOptions, documentFileExporter.get().getFileTypeDescription() + " Export", true);
                    optionsOk.set(result);
                }
            });
            // Declining the options dialog abandons the export before usage is recorded or any
            // file is written.
            if (!optionsOk.get()) {
                return Collections.emptyList();
            }
        }
        // Recorded before the export starts, so it is logged even if the export later fails or is
        // cancelled.
        recordExportUsage(documentFileExporter, selectedFile);
        progressListener.setTitle("Exporting " + (documents.length == 1 ? documents[0].getName() : "documents"));
        progressListener.setMessage("Exporting Documents");
        // The export itself gets 95% of the progress bar and the remaining 5% is the second
        // subtask begun after it finishes.
        final CompositeProgressListener listener = new CompositeProgressListener(progressListener, new double[] {0.95, 0.05});

        // Starts the first (95%) subtask; the finally block in exportify starts the second.
        listener.beginSubtask();
        try {
            FileUtils.exportToFile(new FileUtils.FileExporter() {
                @Override
                public boolean exportify(File file) {
                    try {
                        long start = Logs.start();
                        documentFileExporter.get().export(file, documents, listener, exporterOptions);
                        Logs.duration(start, 1000, "Export using " + documentFileExporter.get().getUniqueId());
                        // A cancelled export reports false even if export returned without error.
                        if(!listener.isCanceled()) {
                            return true;
                        }
                    } catch (IOException e) {
                        // Errors raised while cancelling are not shown to the user.
                        if(!listener.isCanceled()) {
                            ErrorUtilities.handleException(e);
                        }
                    } finally {
                        // Runs whether the export succeeds, fails or throws, so the progress
                        // always moves on to the final 5% subtask.
                        listener.beginSubtask();
                    }
                    return false;
                }
            }, selectedFile.get(), listener, true);
        } finally {
            // Forces the progress to full whatever the outcome, including an exception from
            // exportToFile.
            progressListener.setProgress(1.0);
        }
        // Export produces no new documents, matching isDocumentGenerator returning false.
        return Collections.emptyList();
    }

    /**
     * Sends a small XML record naming the exporter and the file's extension; for "reads.fasta" the
     * last dot is at 5 and the extension is "fasta", for "archive.tar.gz" it is "gz", and with no
     * dot it is empty.
     */
    private void recordExportUsage(AtomicReference<DocumentFileExporter> documentFileExporter, AtomicReference<File> selectedFile) {
        Element root = new Element("root");
        root.setAttribute("fileExporterUniqueId", documentFileExporter.get().getUniqueId());
        String fileExtension = "";
        int posOfLastDot = selectedFile.get().getName().lastIndexOf(".");
        if(posOfLastDot != -1){
            fileExtension = selectedFile.get().getName().substring(posOfLastDot+1); // only the extension is recorded, not the file name
        }
        Element e = new Element("fileExtension");
        e.addContent(fileExtension);
        root.addContent(e);

        UsageTrackingConstants.trackUsage("fileExportXml=" + StringUtilities.formatElement(root));
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Headless runs get only a label; the menu, toolbar, icons and the menu-mask plus Shift+E
        // shortcut apply only with a GUI.
        if(Geneious.isHeadless()) {
            return new GeneiousActionOptions("Select Documents...");
        } else {
            return new GeneiousActionOptions (
                    "Documents...",
                    "Export the selected documents",
                    IconUtilities.getIcons(new String[]{"export16.png", "export24.png", "export32.png", "export48.png", "export64.png"}))
                    .setMainMenuLocations(Arrays.asList(GeneiousActionOptions.MainMenu.Export, GeneiousActionOptions.MainMenu.ToolBar_Export), 0.095)
                    .setToolbarPopupPosition(0.1)
                    .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_E, GuiUtilities.MENU_MASK | KeyEvent.SHIFT_MASK))
                    .setToolbarPopupName("Export Documents...")
                    .setToolbarName("Export Documents")
                    .setInMainToolbar(false, 0.095)
                    .setSearchName("Export Documents...");
        }
    }

    @Override
    public String getHelp() {
        return null;
    }
    /**
     * Returns the union of all registered exporters' signatures without duplicates (as judged by
     * indexOf, so by equals), building it once and reusing it until the registry sets the cache
     * back to null on add or remove.
     */
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        synchronized (FileExporterRegistry.lock) {
            if (FileExporterRegistry.selectionSignatures == null) {
                FileExporterRegistry.selectionSignatures = new ArrayList<DocumentSelectionSignature>();
                for (DocumentFileExporter exporter : FileExporterRegistry.exporters) {
                    for (DocumentSelectionSignature signature : exporter.getSelectionSignatures()) {
                        if (FileExporterRegistry.selectionSignatures.indexOf(signature) < 0) {
                            FileExporterRegistry.selectionSignatures.add(signature);
                        }
                    }
                }
            }
            // Returns a new array so callers cannot alter the shared cache.
            return FileExporterRegistry.selectionSignatures.toArray(new DocumentSelectionSignature[FileExporterRegistry.selectionSignatures.size()]);
        }
    }

    @Override
    public boolean isDocumentGenerator() {
        return false;
    }

    @Override
    public boolean loadDocumentsBeforeRunningOperation() {
        return false;
    }

    @Override
    public String getUniqueId() {
        return "ExportDocuments";
    }
}
