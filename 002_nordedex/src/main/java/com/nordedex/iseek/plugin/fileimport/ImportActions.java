/*
 * Builds the four Import actions (files, primers, folder and clipboard) and registers them with
 * ExtensionRegistry each time an instance is constructed. Subclasses supply only the file pickers
 * through the three abstract methods. File and folder selections go straight to
 * FileImporterManager with no target database, and primer import runs on its own thread. Clipboard
 * import tries a file list first, then a single URL fetched by a UrlDownloadThread, then plain
 * text written to a temp file. All three kinds of clipboard content go through a FileDropHandler
 * with import and plugin installation enabled. The same clipboard routine is also installed as
 * DocumentTransferHandler's import-from-clipboard action.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.core.documents.DocumentTransferHandler;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions.MainMenu;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.ExtensionRegistry;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.TransferUtils;
import com.nordedex.utilities.Utils;

import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.KeyStroke;

abstract class ImportActions {

    /**
     * Called on each Import Files action. The result is passed directly to importFilesInBackground
     * with a null database.
     */
    protected abstract FileUtils.FileSelectionResult getFilesToImport();
    protected abstract FileUtils.FileSelectionResult getPrimerFiles();
    /**
     * A null result means no folder was chosen, and the action then does nothing. Otherwise the
     * first file is the directory and getDepth gives the depth.
     */
    protected abstract FileUtils.FileSelectionResult getFolder();

    /**
     * Constructing an instance has side effects: it registers a new set of actions and replaces
     * the clipboard runnable held by DocumentTransferHandler.
     */
    ImportActions() {

        final Icons icon = IconUtilities.getIconsFromPrefix("import");

        KeyStroke importFilesStroke = KeyStroke.getKeyStroke(KeyEvent.VK_I, GuiUtilities.MENU_MASK);
        // The icon is dropped on Mac, and the shortcut is menu mask plus I. The folder action uses
        // Alt and the clipboard action uses Shift on the same key.
        final GeneiousAction importFilesAction = new GeneiousAction(new GeneiousActionOptions("Files...", "Import documents into Geneious from files on your computer", SystemUtilities.isMac() ? null : icon).
                setMainMenuLocations(Arrays.asList(MainMenu.Import, MainMenu.ToolBar_Add), 0.11).setShortcutKey(importFilesStroke).setToolbarName("Import Files").setInMainToolbar(false, 0.09).setSearchName("Import Files...").setToolbarPopupPosition(0.6).setToolbarPopupName("Import Files...")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                FileImporterManager.importFilesInBackground(getFilesToImport(), null);
            }
        };

        final GeneiousAction importPrimersAction = new GeneiousAction(GeneiousActionOptions.createSubmenuActionOptions(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS, new GeneiousActionOptions("Import Primers...", "Import primers into Geneious from files on your computer", SystemUtilities.isMac() ? null : icon).setToolbarName("Import Primers").setSearchName("Import Primers...").setToolbarPopupName("Import Primers...")
        )) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // getPrimerFiles is called inside the new thread, so the picker and the import
                // both run off the thread that fired the action.
                new Thread(new Runnable() {
                    public void run() {
                        FileImporterManager.importPrimerFiles(getPrimerFiles(), null);
                    }
                }, ".import primer files").start();
            }
        };

        final GeneiousAction importFolderAction = new GeneiousAction(new GeneiousActionOptions("Folder...", "Import documents into Geneious from a folder on your computer (Previously called From Directory)", SystemUtilities.isMac() ? null : icon)
                .setMainMenuLocations(Arrays.asList(MainMenu.Import, MainMenu.ToolBar_Add), 0.12).setToolbarName("Import Folder").setToolbarPopupName("Import Folder...").setToolbarPopupPosition(0.7).
                        setInMainToolbar(false, 0.09).setSearchName("Import Folder...").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_I, GuiUtilities.MENU_MASK | KeyEvent.ALT_DOWN_MASK))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                FileUtils.FileSelectionResult directorySelection = getFolder();
                if (directorySelection != null) {
                    // Only the first selected file is imported as the directory, together with the
                    // depth the picker returned.
                    FileImporterManager.importDirectoryInBackground(directorySelection.getFiles()[0], null, directorySelection.getDepth());
                }
            }
        };

        final GeneiousAction clipboardAction = new GeneiousAction(new GeneiousActionOptions("From Clipboard", "Import documents into Geneious from the system clipboard (copy/paste system)").setMainMenuLocations(Arrays.asList(MainMenu.Import, MainMenu.ToolBar_Add), 0.12).
                setSearchName("Import From Clipboard").setToolbarPopupName("Import From Clipboard").setToolbarPopupPosition(0.8).setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_I, GuiUtilities.MENU_MASK | KeyEvent.SHIFT_DOWN_MASK))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                importFromClipboard();
            }
        };

        ExtensionRegistry.notifyActionAdded(importFilesAction);
        ExtensionRegistry.notifyActionAdded(importPrimersAction);
        ExtensionRegistry.notifyActionAdded(clipboardAction);
        ExtensionRegistry.notifyActionAdded(importFolderAction);

        // Pasting through DocumentTransferHandler runs the same fallback chain as the From
        // Clipboard action.
        DocumentTransferHandler.setImportFromClipboardAction(new Runnable() {
            public void run() {
                importFromClipboard();
            }
        });
    }

    /**
     * Static and atomic, so the number rises across all instances and threads, starting at 1.
     */
    private final static AtomicInteger clipboardCounter = new AtomicInteger(1);
    /**
     * The fallback order is a file list, then a URL, then text. Only the first kind found is
     * imported.
     */
    private void importFromClipboard() {

        final List<File> files = getClipboardFiles();
        if(FileDropHandler.isImportableFileList(files)) {
            importFiles(files);
        }
        else {
            final URL url = getClipboardUrl();
            if(url != null) {
                // No drop event exists for a clipboard import, so null is passed in its place.
                new UrlDownloadThread(null, url) {
                    @Override
                    protected void onDownloaded(File downloadedFile) {
                        importFiles(Collections.singletonList(downloadedFile));
                    }
                }.start();
            }
            else {
                String data = Utils.getClipboardText();
                try {
                    // Clipboard content with no text and no files or URL is silently ignored.
                    if(data != null) {
                        // For example, the first text paste becomes "Clipboard Contents" and the
                        // third becomes "Clipboard Contents 3". The counter still advances if
                        // writing the file fails.
                        int count = clipboardCounter.getAndAdd(1);
                        String filename = "Clipboard Contents";
                        if(count > 1){
                            filename += " " + count;
                        }
                        List<File> file = Collections.singletonList(FileUtilities.createTempFile(filename, true));
                        FileUtilities.writeTextToFile(file.get(0), data);
                        importFiles(file);
                    }
                } catch (IOException e) {
                    ErrorUtilities.handleException(e);
                }

            }
        }
    }

    private void importFiles(List<File> files) {
        // No target database, import and plugin installation both enabled, and background
        // execution, matching the behaviour of a drop.
        new FileDropHandler(null, true, true).importFiles(files, false);
    }

    /**
     * Reads the clipboard afresh and returns null when it is empty or holds an unsupported
     * transferable.
     */
    private static List<File> getClipboardFiles() {
        Transferable clipboard = GuiUtilities.getClipboardTransferable();
        if(clipboard != null && TransferUtils.isSupportedTransferable(clipboard)) {
            DropDataReader clipboardReader = new DropDataReader(clipboard);
            return clipboardReader.getFiles();
        }
        return null;
    }

    /**
     * Reads the clipboard separately from getClipboardFiles, with the same null result for empty
     * or unsupported content.
     */
    private static URL getClipboardUrl() {
        Transferable clipboard = GuiUtilities.getClipboardTransferable();
        if(clipboard != null && TransferUtils.isSupportedTransferable(clipboard)) {
            DropDataReader clipboardReader = new DropDataReader(clipboard);
            return clipboardReader.getUrl();
        }
        return null;
    }
}
