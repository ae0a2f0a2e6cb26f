package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.services.GeneiousServiceNode;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.operations.DocumentCopyUtilities;
import com.nordedex.geneious.common.operations.OperationTracker;
import com.nordedex.geneious.common.privateapi.ListSearch;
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

/**
* Saves generated documents and chooses the folder to save them to.
*
*/
public class ResultsManager {
private static final Object saveLock = new Object();
private static Preferences userPreferences(){
return Preferences.userNodeForPackage(ResultsManager.class);
}
/**
* Saves documents to a WritableDatabaseService, optionally validating them first.
*
* @param docs           documents to save
* @param annotatedPluginDocuments documents to save when docs is null
* @param service        the database to save the documents to
* @param selectResults  whether to select the results or not
* @param markUnread     whether to mark the docs as unread or not
* @param docsToSelect   documents that were not resulting from the operation that should be selected
* @param runSynchronously whether to run the saving operation on the current thread or a different thread
* @param validate       whether to validate the documents or not
* @param replaceExisting whether to replace any existing documents with the same URN
* @return the saved documents when run synchronously, otherwise null
*/
public static List<AnnotatedPluginDocument> saveNewDocuments(final List<PluginDocument> docs, List<AnnotatedPluginDocument> annotatedPluginDocuments, WritableDatabaseService service, final boolean selectResults, final boolean markUnread, final List<AnnotatedPluginDocument> docsToSelect, boolean runSynchronously, ProgressListener progressListener, final boolean validate, final boolean replaceExisting) {
final List<AnnotatedPluginDocument> saved = new ArrayList<AnnotatedPluginDocument>();
if (service == null) {
service = getResultsDestination(false, null, null, null, null, null);
}
// The original destination may have been removed, so a new one has to be chosen
if (service != null && service.isDeleted()) {
service = getResultsDestination(true, null, "Some new documents cannot be saved because their original destination folder is no longer available. Choose another folder to save to:", null, null, null);
}
if (service == null) {
if (runSynchronously) {
return saved;
} else {
return null;
}
}
final WritableDatabaseService destination = service;
Runnable runnable = () -> {
synchronized (saveLock) {
List<AnnotatedPluginDocument> theDocsToSave = new ArrayList<AnnotatedPluginDocument>();
if (docs != null) {
for (PluginDocument doc : docs) {
if (doc != null) {
theDocsToSave.add(new AnnotatedDocumentImplementation(doc));
}
}
} else {
for (AnnotatedPluginDocument doc : annotatedPluginDocuments) {
theDocsToSave.add(doc);
}
}
CompositeProgressListener saveProgressListener;
if (markUnread && (!selectResults || !ViewPreferences.isSelectGeneratedDocs())) {
saveProgressListener = new CompositeProgressListener(progressListener, 2 * Math.max(1, theDocsToSave.size()));
for (AnnotatedPluginDocument doc : theDocsToSave) {
saveProgressListener.beginSubtask("Updating document");
if (saveProgressListener.isCanceled()) {
return;
}
// mark as unread (if they're not saved to the local repository)
if (!doc.isInLocalRepository()) {
doc.setUnread(true);
}
}
} else {
saveProgressListener = new CompositeProgressListener(progressListener, Math.max(1, theDocsToSave.size()));
}
for (AnnotatedPluginDocument doc : theDocsToSave) {
saveProgressListener.beginSubtask();
if (saveProgressListener.isCanceled()) {
return;
}
try {
String invalidReason = validate ? doc.confirmDocumentValid() : null;
if (invalidReason != null) {
Dialogs.showMessageDialog("Invalid document: " + doc.getName() + " " + invalidReason);
} else {
boolean isCopyDoc = DocumentCopyUtilities.isCopy(doc);
boolean saveToDestinationDatabase = (isCopyDoc && DocumentCopyUtilities.isCopyIn(doc, destination)) || (!isCopyDoc && doc.isInLocalRepository());
if (saveToDestinationDatabase) {
saved.add(doc);
} else {
if (replaceExisting) {
OperationTracker.removeExistingDocuments(Collections.singletonList(doc), destination);
}
// Add a copy of doc to the database service
AnnotatedPluginDocument addedDoc = destination.addDocumentCopy(doc, saveProgressListener);
saved.add(addedDoc);
}
}
} catch (DatabaseServiceException dbe) {
// don't report if they cancelled
if (!(saveProgressListener.isCanceled() || dbe.isCanceled())) {
dbe.printStackTrace();
ErrorUtilities.reportError("Failed to save " + doc.getName(), dbe);
}
}
}
if (saveProgressListener.isCanceled()) {
return;
} else {
if (ViewPreferences.isSelectGeneratedDocs()) {
if (destination != null) {
List<URN> selectedUrns = new ArrayList<URN>();
// If user has chosen to select results, add those to the selection list
if (selectResults) {
for (AnnotatedPluginDocument doc : saved) {
selectedUrns.add(doc.getURN());
}
}
// Always select all forwarded docs
for (AnnotatedPluginDocument doc : docsToSelect) {
selectedUrns.add(doc.getURN());
}
DocumentUtilities.selectDocuments(selectedUrns);
}
}
}
}
};
if (!runSynchronously) {
Thread t = new Thread(runnable, "handle new documents");
t.setPriority(Thread.MIN_PRIORITY);
t.start();
return null;
} else {
runnable.run();
return saved;
}
}
public static WritableDatabaseService chooseDestination(AtomicBoolean alwaysSaveToSelectedFolder, String selectionConfirmationMessage, String lastSaveLocation) {
return showDestinationDialog(alwaysSaveToSelectedFolder, selectionConfirmationMessage, lastSaveLocation, null, null, null, null, null);
}
public static WritableDatabaseService showDestinationDialog(AtomicBoolean alwaysSaveToSelectedFolder, String selectionConfirmationMessage, String lastSaveLocation, Component component, WritableDatabaseService internalService, String message, Icon icon, String destinationFolderLabel) {
Utils.assertEventDispatchThread();
if (alwaysSaveToSelectedFolder != null) {
alwaysSaveToSelectedFolder.set(false);
}
Predicate<GeneiousService> writableRootFilter;
// When an internal service is given, only that service can be chosen
if (internalService != null) {
writableRootFilter = (service) -> service.equals(internalService) && service.showInServiceTree();
} else {
writableRootFilter = (service) ->
service.showInServiceTree() && !service.getUniqueID().equals("SearchResults");
}
WritableDatabaseService selectedService = null;
if (lastSaveLocation != null && !lastSaveLocation.equals("")) {
GeneiousServiceNode serviceNode = ServiceRegistry.getServiceNode(lastSaveLocation);
if (serviceNode != null && serviceNode.getService() instanceof WritableDatabaseService) {
selectedService = (WritableDatabaseService) serviceNode.getService();
}
}
// Fall back to the first matching writable root
if (selectedService == null) {
List<WritableDatabaseService> writableRoots = PluginUtilities.getWritableDatabaseServiceRoots();
Optional<WritableDatabaseService> firstRoot = writableRoots.stream().filter(writableRootFilter::test).findFirst();
if (firstRoot.isPresent()) {
selectedService = firstRoot.get();
} else {
Dialogs.showMessageDialog("<b>No folder to select</b><br><br>There are no local folders or<br>connected shared databases", "No Destination Available", component, Dialogs.DialogIcon.WARNING);
return null;
}
}
ResultsLocationOptions options = new ResultsLocationOptions(destinationFolderLabel, message, icon, alwaysSaveToSelectedFolder, selectedService, writableRootFilter);
boolean confirmed = Dialogs.showOptionsDialog(
options, "Select Destination", true, component instanceof JComponent ? (JComponent)component : null
);
if (options.isDontAskAgain() && alwaysSaveToSelectedFolder != null) {
alwaysSaveToSelectedFolder.set(true);
}
if (confirmed) {
return options.getSelectedDestination();
}
if(selectionConfirmationMessage == null || selectionConfirmationMessage.equals("")){
return null;
}
if(JOptionPane.showConfirmDialog(null, selectionConfirmationMessage, "Are you sure?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION){
return null;
}
return chooseDestination(alwaysSaveToSelectedFolder, selectionConfirmationMessage, "");
}
private static final String LAST_SAVE_DESTINATION_KEY = "lastSaveToDestination";
/**
* @param displayDialog          whether or not we should always display a dialog to get the user to confirm the
* location or not.
* @param internalDatabaseService an internalDatabaseService to use e.g. a hidden service.
* @param selectionDialogMessage the message to show in the dialog, null if no message.
* @param autoSelectLocationFlag set to true if the user chose not to be asked again, false otherwise.
* @param icon an icon to show in the options dialog.
* @param locationList label for list of locations
* @return WritableDatabaseService for saving to
*/
public static WritableDatabaseService getResultsDestination(boolean displayDialog, WritableDatabaseService internalDatabaseService, String selectionDialogMessage, AtomicBoolean autoSelectLocationFlag, Icon icon, String locationList) {
// Get the currently selected service if it exists
GeneiousServiceNode selectedService = ServiceRegistry.getInstance().getSelectedService();
GeneiousService service = selectedService == null ? null : selectedService.getService();
WritableDatabaseService selectedDatabaseService = null;
if (service != null && service instanceof WritableDatabaseService) {
selectedDatabaseService = (WritableDatabaseService) service;
}
// Store the result
AtomicReference<WritableDatabaseService> writerTask = new AtomicReference<WritableDatabaseService>();
// Get the preference for choosing the destination of generated documents
ViewPreferences.GeneratedDocumentsDestinationPolicy displayDialogPreference = ViewPreferences.getDestinationPolicy();
if (TestGeneious.isRunningTest()) {
if (selectedDatabaseService != null) {
return selectedDatabaseService;
} else {
return ListSearch.getLocalDatabase();
}
}
// Use the selected folder without asking when the policy allows it and the folder is writable
if (
displayDialogPreference == ViewPreferences.GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk &&
selectedDatabaseService != null && !displayDialog && !selectedDatabaseService.isReadOnly())
{
writerTask.set(selectedDatabaseService);
} else {
// Get the last save location
Preferences preferences = userPreferences();
String lastSavedID;
if (selectedDatabaseService != null) {
lastSavedID = selectedDatabaseService.getUniqueID();
} else {
lastSavedID = preferences.get(LAST_SAVE_DESTINATION_KEY, "");
}
// If we don't have a message and the selected DB is read only show a message
if (selectionDialogMessage == null && selectedDatabaseService != null && selectedDatabaseService.isReadOnly()) {
selectionDialogMessage = "<html><b>" + selectedDatabaseService.getFolderName() + "</b> is a read only folder.  Please choose another destination for your results.</html>";
}
// Get the destination from the user
String finalSelectionDialogMessage = selectionDialogMessage;
ThreadUtilities.invokeNowOrWait(() -> {
writerTask.set(showDestinationDialog(autoSelectLocationFlag, null, lastSavedID, null, internalDatabaseService, finalSelectionDialogMessage, icon, locationList));
});
//remember the selection for next time
if (writerTask.get() != null) {
preferences.put(LAST_SAVE_DESTINATION_KEY, writerTask.get().getUniqueID());
}
}
return writerTask.get();
}
private static class ResultsLocationOptions extends Options {
private final Option<WritableDatabaseService, JComponent> serviceOption;
private final BooleanOption dontAskAgain;
public ResultsLocationOptions(String destinationFolderLabel, String message, final Icon icon, AtomicBoolean alwaysSaveToSelectedFolder, WritableDatabaseService internalDatabaseService, Predicate<GeneiousService> writableRootFilter) {
super(ResultsManager.class);
if(destinationFolderLabel == null) {
destinationFolderLabel = "Select results location:";
}
if (message == null && icon == null) {
addLabel("<html><b>" + destinationFolderLabel + "</b></html>");
setHorizontallyCompact(true);
destinationFolderLabel = "";
} else {
Options messageOptions = new Options(ResultsManager.class){
@Override
protected JPanel createPanel() {
JPanel parentPanel = super.createPanel();
if(icon == null) {
return parentPanel;
}
JPanel newPanel = new GPanel();
newPanel.setLayout(new BoxLayout(newPanel, BoxLayout.LINE_AXIS));
newPanel.add(new GLabel(icon));
newPanel.add(parentPanel);
return newPanel;
}
};
messageOptions.addLabel(message == null ? "" : message);
addChildOptions("labelAndIconOptions", "", "", messageOptions);
}
serviceOption = addServiceOption("serviceOption", destinationFolderLabel, internalDatabaseService, writableRootFilter, message != null || icon != null, true, true, null, Collections.<String>emptyList());
dontAskAgain = addBooleanOption("dontAskAgain", "<html>Don't ask again <font color=\"gray\">(always save to selected folder)</font></html>", false);
if (alwaysSaveToSelectedFolder == null) {
dontAskAgain.setEnabled(false);
dontAskAgain.setVisible(false);
}
}
boolean isDontAskAgain() {
return this.dontAskAgain.getValue();
}
WritableDatabaseService getSelectedDestination() {
return (WritableDatabaseService) serviceOption.getValue().followAlias();
}
@Override
public String verifyOptionsAreValid() {
WritableDatabaseService dbService = getSelectedDestination();
if ((Object) dbService instanceof WritableDatabaseService.DummyService) {
return "<html><b>Please select a folder.</b><br><br>You must select a folder to continue.</html>";
}
if (dbService.isReadOnly()) {
return "<html><b>Please select a writable folder.</b><br><br>The selected folder is read-only. You must select a valid folder to continue.</html>";
}
return null;
}
}
}
