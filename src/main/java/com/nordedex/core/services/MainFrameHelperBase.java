package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * What service panels and viewers may ask of the main window: the selected service and panel, the help panel,
 * the tutorial, the expanded viewer and the document filter. The main window's helper overrides all of it;
 * as it stands this class answers for a program without a main window, where nothing is selected and there is
 * no help panel, tutorial or filter to change.
 */
public abstract class MainFrameHelperBase {

    /**
     * @return the panel shown for the selected service, or null
     */
    public ServicePanel getSelectedServicePanel() {
        return null;
    }

    /**
     * @return the node selected in the service tree, or null
     */
    public GeneiousServiceNode getSelectedService() {
        return null;
    }

    /**
     * @param excludeFoldersThatAreChildFoldersOfOthers leave out folders whose parent folder is also selected
     * @param followAlias                               give the destination of a selected alias instead of the alias
     * @return the selected writable database folders
     */
    public List<WritableDatabaseService> getSelectedWritableDatabaseServices(boolean excludeFoldersThatAreChildFoldersOfOthers, boolean followAlias) {
        return Collections.emptyList();
    }

    /**
     * @param excludeFoldersThatAreChildFoldersOfOthers leave out folders whose parent folder is also selected
     * @return the selected services
     */
    public List<GeneiousService> getSelectedServices(boolean excludeFoldersThatAreChildFoldersOfOthers) {
        return Collections.emptyList();
    }

    /**
     * Selects services in the service tree. Without a main window there is nothing to select.
     *
     * @param services                          the nodes to select
     * @param runAfterServiceSelected           run once they are selected, or null
     * @param runRunnableIfCouldntSelectService whether to run it also if they could not be selected
     */
    public void setSelectedServices(List<GeneiousServiceNode> services, Runnable runAfterServiceSelected, boolean runRunnableIfCouldntSelectService) {
        if (runAfterServiceSelected != null && runRunnableIfCouldntSelectService) {
            runAfterServiceSelected.run();
        }
    }

    /**
     * Selects one service in the service tree; see {@link #setSelectedServices(List, Runnable, boolean)}.
     */
    public void setSelectedService(GeneiousServiceNode service, Runnable runAfterServiceSelected, boolean runRunnableIfCouldntSelectService) {
        setSelectedServices(Collections.singletonList(service), runAfterServiceSelected, runRunnableIfCouldntSelectService);
    }

    /**
     * Tells the help panel that a document viewer was selected (nothing to tell without a main window).
     */
    public void helpPanelViewerSelected(String name, Icon icon, JComponent viewerComponent, AnnotatedPluginDocument[] documents, DocumentViewer documentViewer) {
        // no help panel without a main window
    }

    /**
     * The selection in the document table changed (nothing to update without a main window).
     */
    public void documentTableSelectionChanged() {
        // no main window actions to update
    }

    /**
     * The contents of the document table changed (nothing to update without a main window).
     */
    public void documentTabelModelChanged() {
        // no main window actions to update
    }

    /**
     * @return true if the tutorial is showing in the help panel
     */
    public boolean isTutorialShowing() {
        return false;
    }

    public void setTutorialVisible(boolean isVisible) {
        // no help panel to show the tutorial in without a main window
    }

    /**
     * @param isExpanded true to let the document viewer take the whole main window
     */
    public void setViewerExpanded(boolean isExpanded) {
        // no main window to expand the viewer in
    }

    public void setHelpText(String heading, String helpText) {
        // no help panel without a main window
    }

    /**
     * Shows the selected service's help again in the help panel.
     */
    public void resetHelpTextToDefault() {
        // no help panel without a main window
    }

    /**
     * Opens the document filter and starts it with the character typed.
     */
    public void focusDocumentFilter(char firstCharacter) {
        // no document filter without a main window
    }
}
