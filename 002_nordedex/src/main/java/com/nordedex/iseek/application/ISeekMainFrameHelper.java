/*
 * Adapter that forwards the MainFrameHelperBase callbacks to the ISeekFrame's parts: the service
 * tree for selection, the help panel for help text and tutorials, the filter panel, and the menu
 * helper's standard actions. Most methods delegate in a single step. The selection-change handler
 * also refreshes document frames, updates the viewer actions and starts a background check on the
 * help panel's documents.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.GeneiousServiceNode;
import com.nordedex.core.services.MainFrameHelperBase;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.gui.ServiceTree;
import com.nordedex.utilities.Utils;

import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

class ISeekMainFrameHelper
        extends MainFrameHelperBase {
    final ISeekFrame frame;

    ISeekMainFrameHelper(ISeekFrame iSeekFrame) {
        this.frame = iSeekFrame;
    }

    @Override
    public ServicePanel getSelectedServicePanel() {
        return this.frame.getSelectedServicePanel();
    }

    @Override
    public GeneiousServiceNode getSelectedService() {
        return this.frame.getSelectedService();
    }

    @Override
    public List<WritableDatabaseService> getSelectedWritableDatabaseServices(boolean excludeFoldersThatAreChildFoldersOfOthers, boolean followAlias) {
        // The tree is cast to ServiceTree, so any other tree type would throw ClassCastException;
        // the same holds for getSelectedServices.
        return ((ServiceTree)this.frame.serviceTree.getTree()).getSelectedWritableDatabaseServices(excludeFoldersThatAreChildFoldersOfOthers, followAlias);
    }

    @Override
    public List<GeneiousService> getSelectedServices(boolean excludeFoldersThatAreChildFoldersOfOthers) {
        return ((ServiceTree)this.frame.serviceTree.getTree()).getSelectedServices(excludeFoldersThatAreChildFoldersOfOthers);
    }

    @Override
    public void setSelectedServices(List<GeneiousServiceNode> serviceWrappers, Runnable runAfterServiceSelected, boolean runRunnableIfCouldntSelectService) {
        this.frame.setSelectedServices(serviceWrappers, runAfterServiceSelected, runRunnableIfCouldntSelectService);
    }

    @Override
    public void helpPanelViewerSelected(String name, Icon icon, JComponent viewerComponent, AnnotatedPluginDocument[] documents, DocumentViewer documentViewer) {
        this.frame.helpPanel.helpPanelViewerSelected(name, icon, viewerComponent, documents, documentViewer);
    }

    @Override
    public void documentTableSelectionChanged() {
        // Viewer actions are enabled only when a database panel has at least one selected
        // document. For other panels their state is left unchanged.
        DocumentFrameRegistry.scheduleRefresh();
        ServicePanel servicePanel = this.getSelectedServicePanel();
        if (servicePanel instanceof DatabaseServicePanel) {
            DatabaseServicePanel databaseServicePanel = (DatabaseServicePanel)servicePanel;
            this.frame.setViewerActionsEnabled(databaseServicePanel.getSelectedDocuments().size() > 0);
        }
        // The help panel's document check runs on a new thread rather than on the caller's.
        new Thread() {
            @Override
            public void run() {
                frame.helpPanel.checkViewerDocumentsExist();
            }
        }.start();
    }

    @Override
    public void documentTabelModelChanged() {
        this.frame.menuHelper.getStandardActions().updateActionsForSelection();
    }

    @Override
    public boolean isTutorialShowing() {
        // Returns false before the help panel exists.
        return this.frame.helpPanel != null && this.frame.helpPanel.isTutorialShowing();
    }

    @Override
    public void setTutorialVisible(boolean isVisible) {
        // Showing always calls showTutorial. Hiding only hides the help panel, and only when a
        // tutorial is currently showing.
        if (isVisible) {
            this.frame.helpPanel.showTutorial();
        } else if (this.isTutorialShowing()) {
            this.frame.helpPanel.setVisible(false);
        }
    }

    @Override
    public void setViewerExpanded(boolean isExpanded) {
        // Always passes false as the second argument.
        this.frame.setViewerExpanded(isExpanded, false);
    }

    @Override
    public void setHelpText(String heading, String helpText) {
        Utils.ensureInitialized();
        // The frame's ignoreNextSetHelpText flag swallows exactly one call and then resets.
        // ensureInitialized still runs for the skipped call.
        if (this.frame.ignoreNextSetHelpText) {
            this.frame.ignoreNextSetHelpText = false;
            return;
        }
        this.frame.helpPanel.setHelpText(heading, helpText);
    }

    public void showHelp() {
        this.frame.helpPanel.showHelp();
    }

    @Override
    public void resetHelpTextToDefault() {
        this.frame.setHelpTextToServiceHelp();
    }

    @Override
    public void focusDocumentFilter(char firstCharacter) {
        // The filter is expanded and focused, then its text is replaced by the typed character, so
        // typing 'a' leaves the filter as "a".
        this.frame.filterPanel.setCollapsed(false);
        this.frame.filterPanel.requestFocus();
        this.frame.filterPanel.setText(String.valueOf(firstCharacter));
    }
}
