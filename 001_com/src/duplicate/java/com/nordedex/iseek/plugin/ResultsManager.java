/*
 * Works out which writable folder newly produced documents should go to, asking the user with a
 * destination dialog when preferences or the current tree selection don't decide it, and then
 * saves the documents there. saveDocuments is the entry point: it resolves the destination through
 * resolveResultsDestination, which may call showDestinationDialog on the event dispatch thread. It
 * then copies documents into the folder under a class-wide lock, either on the caller's thread or
 * on a background thread. ResultsLocationOptions builds the dialog's content and rejects
 * placeholder or read-only choices. The last folder picked is kept in user preferences to seed the
 * next dialog.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.core.services.ServiceReference;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.operations.OperationTracker;
import com.nordedex.geneious.common.operations.DocumentDestinations;
import com.nordedex.geneious.common.privateapi.LocalDatabaseServices;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.standard.preferences.ViewPreferences;
import com.nordedex.utilities.Utils;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class ResultsManager {
    /**
     * Shared by every save run, whether it runs on the caller's thread or on a background thread,
     * so two saves never interleave their copies or their tree selection.
     */
    private static final Object saveLock = new Object();
    /**
     * Preference key holding the unique id of the last folder chosen in the dialog; it seeds the
     * dialog only when no writable folder is selected in the tree.
     */
    private static final String lastSaveToDestinationKey = "lastSaveToDestination";

    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(ResultsManager.class);
    }

    /**
     * Saves either the raw results, wrapping each one, or, when results is null, the already
     * annotated processedResults. With blockUntilSaved it returns the stored documents: copies for
     * moved documents, the originals otherwise, and an empty list when no destination is chosen.
     * Without it, saving runs on a background thread and the method returns null.
     */
    public static List<AnnotatedPluginDocument> saveDocuments(List<PluginDocument> results,
                                                              final List<AnnotatedPluginDocument> processedResults,
                                                              WritableDatabaseService selectedFolder,
                                                              final boolean setSelectionInTree,
                                                              final boolean setAsUnread,
                                                              final List<AnnotatedPluginDocument> additionalDocumentsToSelectInTree,
                                                              boolean blockUntilSaved,
                                                              ProgressListener progress,final boolean validate, final boolean removeExistingFromOriginal){
        final List<AnnotatedPluginDocument> generatedDocuments = new ArrayList<AnnotatedPluginDocument>();

        // A null folder means the destination still has to be resolved, which may open the dialog
        // unless the preferences or the tree selection decide it.
        if(selectedFolder == null) {
            selectedFolder = resolveResultsDestination(false, null, null, null, null, null);
        }

        // A deleted folder forces the dialog (chooseAlways is true) and passes a message
        // explaining why it appeared.
        if(selectedFolder != null && selectedFolder.isDeleted()) {
            selectedFolder = resolveResultsDestination(true, null, "Some new documents cannot be saved because their original destination folder is no longer available. Choose another folder to save to:", null, null, null);
        }

        if(selectedFolder == null) {
            // No destination was chosen, so no results are saved
            return blockUntilSaved ? generatedDocuments : null;
        }

        // The Runnable can only capture an effectively final variable, so the possibly reassigned
        // parameter is copied here.
        final WritableDatabaseService finalSelectedFolder = selectedFolder;
        Runnable addToFolder = new Runnable() {
            public void run() {
                synchronized (saveLock) {
                    final List<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>();
                    if (results != null) {
                        for(PluginDocument doc : results) {
                            // Null entries in results are skipped, so fewer documents may be saved
                            // than were passed in.
                            if(doc != null) {
                                docs.add(new AnnotatedDocumentImplementation(doc));
                            }
                        }
                    }
                    else {
                        for (AnnotatedPluginDocument resultsDocument : processedResults) {
                            docs.add(resultsDocument);
                        }
                    }
                    final CompositeProgressListener saveAsFile;
                    // The unread pass is skipped when unread isn't wanted, or when the documents
                    // will be selected anyway. Otherwise every document gets two subtasks. For
                    // example, 3 documents with setAsUnread true and setSelectionInTree false give
                    // 6 subtasks: 3 "Updating document" steps, then 3 saves. Math.max keeps at
                    // least one subtask for an empty list.
                    if(! setAsUnread || (setSelectionInTree && ViewPreferences.isSelectGeneratedDocuments())) {
                        saveAsFile = new CompositeProgressListener(progress, Math.max(1, docs.size()));
                    } else {
                        saveAsFile = new CompositeProgressListener(progress, 2 * Math.max(1, docs.size()));
                        for(AnnotatedPluginDocument doc : docs) {
                            saveAsFile.beginSubtask("Updating document");
                            // A cancel at any subtask returns at once: nothing after it is saved
                            // and no selection is made.
                            if(saveAsFile.isCanceled()) {
                                return;
                            }
                            // Only documents outside the local repository are marked unread.
                            if (!doc.isInLocalRepository()) {
                                doc.setUnread(true);
                            }
                        }
                    }

                    // Second pass: one subtask per document, and the copy itself reports progress
                    // through that subtask.
                    for (AnnotatedPluginDocument doc : docs) {
                        saveAsFile.beginSubtask();
                        if (saveAsFile.isCanceled()) {
                            return;
                        }
                        try {
                            // An invalid document gets a message and is left out of the returned
                            // list, but the loop carries on with the rest.
                            if (validate) {
                                String errorMessage = doc.confirmDocumentValid();
                                if (errorMessage != null) {
                                    Dialogs.showMessageDialog("Invalid document: " + doc.getName() + " " + errorMessage);
                                    continue;
                                }
                            }
                            boolean shouldMove;
                            // A document with a destination folder is copied only if that folder
                            // isn't the chosen one. A document without one is copied only if it
                            // isn't already in the local repository.
                            boolean docInSelectedFolder = DocumentDestinations.hasFolder(doc);
                            if (docInSelectedFolder) {
                                shouldMove = !DocumentDestinations.isInFolder(doc, finalSelectedFolder);
                            } else {
                                shouldMove = !doc.isInLocalRepository();
                            }
                            if (shouldMove) {
                                // Removes the document from its original folders before the copy
                                // is added to the destination.
                                if (removeExistingFromOriginal) {
                                    OperationTracker.removeFromOriginalFolders(Collections.singletonList(doc), finalSelectedFolder);
                                }
                                // The copy, not the input document, goes into the returned list
                                // and later into the tree selection.
                                generatedDocuments.add(finalSelectedFolder.addDocumentCopy(doc, saveAsFile));
                            } else{
                                generatedDocuments.add(doc);
                            }
                        } catch (DatabaseServiceException e) {
                            // Failures caused by cancelling are dropped silently. Other failures
                            // are reported for that document and the loop moves on.
                            boolean canceled = saveAsFile.isCanceled() || e.isCanceled();
                            if(!canceled) {
                                e.printStackTrace();
                                ErrorUtilities.showError("Failed to save " + doc.getName(), e);
                            }
                        }
                    }
                    if(saveAsFile.isCanceled()) {
                        return;
                    }
                    // Selection happens only when the user preference asks for generated documents
                    // to be selected. additionalDocumentsToSelectInTree is iterated here, so it
                    // must not be null when the preference is on.
                    if (ViewPreferences.isSelectGeneratedDocuments() && finalSelectedFolder != null) {
                        List<URN> urns = new ArrayList<URN>();
                        if(setSelectionInTree) {
                            for(AnnotatedPluginDocument doc : generatedDocuments) {
                                urns.add(doc.getURN());
                            }
                        }
                        for(AnnotatedPluginDocument doc : additionalDocumentsToSelectInTree) {
                            urns.add(doc.getURN());
                        }
                        DocumentUtilities.selectDocuments(urns);
                    }
                }
            }
        };

        // In the non-blocking case the caller gets null at once, and saving continues on a
        // minimum-priority thread under saveLock.
        if(! blockUntilSaved) {
            Thread saveToFolderThread = new Thread(addToFolder, "handle new documents");
            saveToFolderThread.setPriority(Thread.MIN_PRIORITY);
            saveToFolderThread.start();
        }
        else {
            addToFolder.run();
            return generatedDocuments;
        }

        return null;
    }


    /**
     * Brings up a dialog asking the user what folder to save to.
     *
     * @param dontAskAgain An out parameter that is set to whether the "don't ask again" checkbox was ticked when the dialog
     *                     was closed. If null, the checkbox is hidden.
     * @param dontAskAgainCheckBoxLabel A message asking the user to confirm cancelling. If the user declines, the dialog is
     *                                  shown again. May be null or empty to cancel without asking.
     * @param initialService the unique id of the service to initially select
     * @return The folder to use, or null if the user cancelled the dialog.
     */
    public static WritableDatabaseService chooseDestinationFolder(AtomicBoolean dontAskAgain, String dontAskAgainCheckBoxLabel, String initialService){
        // Passes null for the parent, filter, label, icon and option label, so the dialog uses its
        // defaults and lists every allowed service.
        return ResultsManager.showDestinationDialog(dontAskAgain, dontAskAgainCheckBoxLabel, initialService, null, null, null, null, null);
    }


    /**
     * @return The folder selected, or null if the user cancelled the dialog.
     */
    public static WritableDatabaseService showDestinationDialog(AtomicBoolean dontAskAgain,
                                                                String dontAskAgainCheckBoxLabel,
                                                                final String initialFolderId, final Component parentComponent, final WritableDatabaseService filterService,
                                                                String labelText, Icon icon, String serviceSelectionOptionLabel) {
        // Must run on the event dispatch thread; resolveResultsDestination gets there through
        // ThreadUtilities.invokeNowOrWait.
        Utils.assertEventDispatchThread();
        // Resets the out flag first, so a stale true can't survive a cancelled dialog.
        if(dontAskAgain != null) {
            dontAskAgain.set(false);
        }

        // With a filter service, only that service is selectable, and only if it appears in the
        // service tree. Without one, any tree service is selectable except the one with id
        // "SearchResults".
        Predicate<GeneiousService> isAllowed = new Predicate<GeneiousService>() {
            public boolean test(GeneiousService service) {
                return filterService != null ?
                        service.equals(filterService) && service.showInServiceTree() :
                        service.showInServiceTree() && ! service.getUniqueID().equals("SearchResults");
            }
        };

        WritableDatabaseService initialService = null;
        // The initial id is used only if it resolves to a writable database service; otherwise it
        // is ignored.
        if(initialFolderId != null && ! initialFolderId.equals("")) {
            ServiceReference serviceReference = ServiceManager.findServiceReference(initialFolderId);
            if(serviceReference != null && serviceReference.getService() instanceof WritableDatabaseService){
                initialService = (WritableDatabaseService) serviceReference.getService();
            }
        }
        if(initialService == null) {
            // Falls back to the first allowed writable root. If there is none, a warning is shown
            // and the dialog never opens.
            Optional<WritableDatabaseService> first = PluginUtilities.getWritableDatabaseServiceRoots().stream().filter(isAllowed::test).findFirst();
            if(first.isPresent()) {
                initialService = first.get();
            } else {
                Dialogs.showMessageDialog("<b>No folder to select</b><br><br>There are no local folders or<br>connected shared databases", "No Destination Available", parentComponent, Dialogs.DialogIcon.WARNING);
                return null;
            }
        }

        ResultsLocationOptions options = new ResultsLocationOptions(serviceSelectionOptionLabel, labelText, icon, dontAskAgain, initialService, isAllowed);

        // The parent is passed only when it is a JComponent; any other Component gives a null
        // parent.
        boolean ok = Dialogs.showOptionsDialog(options, "Select Destination", true, parentComponent instanceof JComponent ? (JComponent)parentComponent : null);
        // Checked before the OK test, so a ticked checkbox is reported even when the dialog is
        // cancelled.
        if(options.isDontAskAgain() && dontAskAgain != null) {
            dontAskAgain.set(true);
        }

        if(ok)  {
            return options.getSelectedFolder();
        }
        else if(dontAskAgainCheckBoxLabel != null && !dontAskAgainCheckBoxLabel.equals("")) { // the user cancelled: confirm, otherwise ask again
            if(JOptionPane.showConfirmDialog(null, dontAskAgainCheckBoxLabel, "Are you sure?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
                return null;
            }
            else{
                // Reopening goes through chooseDestinationFolder with an empty id, so the earlier
                // filter, parent, label and icon are not carried over, and the first allowed root
                // is selected.
                return chooseDestinationFolder(dontAskAgain, dontAskAgainCheckBoxLabel, "");
            }
        }

        return null;
    }

    public static WritableDatabaseService resolveResultsDestination(boolean chooseAlways, WritableDatabaseService optionsService, String message, final AtomicBoolean dontAskAgain, Icon icon, String serviceSelectionOptionLabel) {
        // The folder currently selected in the service tree counts only when it is a writable
        // database service.
        final GeneiousService serviceSelected = ServiceManager.getInstance().getSelectedService() == null ? null : ServiceManager.getInstance().getSelectedService().getService();
        final WritableDatabaseService localService = serviceSelected != null && serviceSelected instanceof WritableDatabaseService ? (WritableDatabaseService)serviceSelected : null;
        final AtomicReference<WritableDatabaseService> folder = new AtomicReference<WritableDatabaseService>();

        ViewPreferences.GeneratedDocumentsDestinationPolicy policy = ViewPreferences.getGeneratedDocumentsDestinationPolicy();
        // Under tests no dialog is shown: the selected writable folder is used, or else the
        // default local folder.
        if(TestGeneious.isRunningTest()) {
            folder.set(localService != null ? localService : LocalDatabaseServices.getDefaultFolder());
        }
        else if(policy == ViewPreferences.GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk &&
                localService != null && (!chooseAlways) && (!localService.isReadOnly())) {
            // With the policy that prefers the selected local folder, a writable selection is used
            // directly, unless chooseAlways forces the dialog.
            folder.set(localService);
        }
        else {
            String initialSelection;
            Preferences preferences = getPreferences();
            // The dialog starts on the tree selection if there is one, else on the last saved
            // choice, whose default is the empty string.
            if (localService != null) {
                initialSelection = localService.getUniqueID();
            } else {
                initialSelection = preferences.get(lastSaveToDestinationKey, "");
            }
            // Explain why the selected folder can't be used when it is read only
            final String finalMessage;
            // A caller's message always wins. The read-only explanation appears only when no
            // message was given and the selected folder is read-only.
            if(message == null && localService != null && localService.isReadOnly()) {
                finalMessage = "<html><b>" + localService.getFolderName() + "</b> is a read only folder.  Please choose another destination for your results.</html>";
            } else{
                finalMessage = message;
            }


            // The dialog has to run on the event dispatch thread, and the AtomicReference carries
            // its result back to this thread.
            ThreadUtilities.invokeNowOrWait(() -> {
                folder.set(showDestinationDialog(dontAskAgain, (String) null, initialSelection, (Component)null, optionsService, finalMessage, icon, serviceSelectionOptionLabel));
            });
            // Only a real choice is remembered; a cancel leaves the stored id unchanged.
            if(folder.get() != null) {
                preferences.put(lastSaveToDestinationKey, folder.get().getUniqueID());
            }
        }
        return folder.get();
    }

    /**
     * Dialog content: an optional heading, or a label with an icon, then the folder picker and a
     * "don't ask again" checkbox.
     */
    private static class ResultsLocationOptions extends Options {
        private final Option<WritableDatabaseService, JComponent> serviceOption;
        private final Options.BooleanOption dontAskAgain;

        public ResultsLocationOptions(
                String serviceSelectionOptionLabel,
                String labelText, Icon icon,
                AtomicBoolean dontAskAgain,
                WritableDatabaseService initialFolder,
                Predicate<GeneiousService> canSelect) {
            super(ResultsManager.class);
            final String optionLabel;
            if(serviceSelectionOptionLabel == null) {
                serviceSelectionOptionLabel = "Select results location:";
            }
            // With neither text nor icon, the option label becomes a bold heading and the picker's
            // own label is empty. Otherwise the text and icon go in a child panel and the picker
            // keeps the label.
            if(labelText == null && icon == null) {
                optionLabel = "";
                addLabel("<html><b>" + serviceSelectionOptionLabel + "</b></html>");
                setHorizontallyCompact(true);
            }
            else {
                Options description = new Options(ResultsManager.class) {
                    @Override
                    protected JPanel createPanel() {
                        JPanel panel = super.createPanel();

                        // The icon, when present, sits to the left of the description panel in a
                        // horizontal box.
                        if(icon == null) {
                            return panel;
                        }

                        JPanel returnPanel = new GPanel();
                        returnPanel.setLayout(new BoxLayout(returnPanel, BoxLayout.LINE_AXIS));
                        returnPanel.add(new GLabel(icon));
                        returnPanel.add(panel);
                        return returnPanel;
                    }
                };
                description.addLabel(labelText == null ? "" : labelText);
                optionLabel = serviceSelectionOptionLabel;
                addChildOptions("labelAndIconOptions", "", "", description);
            }
            
            this.serviceOption = addServiceOption("serviceOption", optionLabel, initialFolder, canSelect, labelText != null || icon != null, true, true, null, Collections.emptyList());

            this.dontAskAgain = addBooleanOption("dontAskAgain", "<html>Don't ask again <font color=\"gray\">(always save to selected folder)</font></html>", false);

            // Without an out parameter the checkbox is disabled and hidden, so isDontAskAgain
            // stays false.
            if(dontAskAgain == null) {
                this.dontAskAgain.setEnabled(false);
                this.dontAskAgain.setVisible(false);                
            }
        }
        boolean isDontAskAgain() {
            return dontAskAgain.getValue();
        }

        /**
         * The chosen service is resolved through its alias before it is returned.
         */
        WritableDatabaseService getSelectedFolder() {
            return (WritableDatabaseService)serviceOption.getValue().followAlias();
        }

        @Override
        public String verifyOptionsAreValid() {
            WritableDatabaseService service = getSelectedFolder();
            // A placeholder choice or a read-only folder blocks OK with an explanation; null means
            // the choice is valid.
            if((Object) service instanceof WritableDatabaseService.DummyService) {
                return "<html><b>Please select a folder.</b><br><br>You must select a folder to continue.</html>";
            }
            if(service.isReadOnly()) {
                return "<html><b>Please select a writable folder.</b><br><br>The selected folder is read-only. You must select a valid folder to continue.</html>";
            }
            return null;
        }
    }

}
