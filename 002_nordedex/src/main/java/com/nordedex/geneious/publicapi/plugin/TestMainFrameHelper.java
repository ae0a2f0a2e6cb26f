/*
 * A MainFrameHelperBase whose UI callbacks are nearly all empty; it tracks a single selected
 * service node and builds its panel on request. The first panel request installs a minimal main
 * frame through GuiUtilities and creates a MainMenuManager with empty help and menu refresh. That
 * manager is then reused for every later panel. setSelectedServices keeps only the first node of
 * the list, notifies that node's panel through ThreadUtilities.invokeAndWait, and then runs the
 * supplied callback on the calling thread.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.MainFrameHelperBase;
import com.nordedex.core.services.GeneiousServiceNode;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.StandardActions;
import com.nordedex.iseek.application.MainMenuManager;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.virion.jam.framework.AbstractFrame;

public class TestMainFrameHelper extends MainFrameHelperBase {
    /**
     * This stays null until the first getSelectedServicePanel call and is then reused for later
     * panels.
     */
    MainMenuManager mainFrameActions;

    @Override
    public void setViewerExpanded(boolean isExpanded) {

    }

    @Override
    public ServicePanel getSelectedServicePanel() {
        // The main frame is set before the MainMenuManager is constructed. The frame never accepts
        // a close request and exports no component.
        if(mainFrameActions == null) {
            GuiUtilities.setMainFrame(new AbstractFrame() {
                @Override
                protected void initializeComponents() {

                }

                @Override
                public boolean requestClose() {
                    return false;
                }

                @Override
                public JComponent getExportableComponent() {
                    return null;
                }
            });
            mainFrameActions = new MainMenuManager(this, new StandardActions.HelpProvider() {

                @Override
                public void showHelp() {

                }

                @Override
                public void hideHelp() {

                }

                @Override
                public void showTutorial() {

                }
            }) {
                @Override
                public void refreshMenu() {

                }
            };
        }
        // This returns null while no service is selected; otherwise it asks the node for its
        // panel, passing the shared menu manager and this helper.
        return selectedService == null ? null : selectedService.getPanel2(mainFrameActions, this);
    }
    /**
     * This is written only by setSelectedServices.
     */
    GeneiousServiceNode selectedService = null;

    @Override
    public GeneiousServiceNode getSelectedService() {
        return selectedService;
    }

    @Override
    public void setSelectedServices(List<GeneiousServiceNode> selectedServices, Runnable runAfterServiceSelected, boolean runRunnableIfCouldntSelectService) {
        // Only the first node is kept, and an empty list clears the selection.
        this.selectedService = selectedServices.isEmpty() ? null : selectedServices.get(0);
        try {
            // The panel lookup and servicePanelSelected run through invokeAndWait, and this call
            // waits for them. Both checked exceptions are rethrown wrapped in RuntimeException.
            ThreadUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    ServicePanel panel = getSelectedServicePanel();
                    if (panel != null) {
                        panel.servicePanelSelected();
                    }
                }
            });
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        // The callback runs whenever it is non-null, after the panel has been notified, whether or
        // not a service was selected; the runRunnableIfCouldntSelectService flag is not consulted.
        if(runAfterServiceSelected != null) {
            runAfterServiceSelected.run();
        }
    }

    @Override
    public void helpPanelViewerSelected(String title, Icon icon, JComponent comp, AnnotatedPluginDocument[] document, DocumentViewer viewer) {

    }

    @Override
    public void documentTableSelectionChanged() {

    }

    @Override
    public void documentTabelModelChanged() {

    }

    @Override
    public boolean isTutorialShowing() {
        return false;
    }

    public void showHelp() {

    }

    @Override
    public void setTutorialVisible(boolean isVisible) {

    }

    @Override
    public void setHelpText(String heading, String viewerHelp) {

    }

    @Override
    public void resetHelpTextToDefault() {

    }

    @Override
    public void focusDocumentFilter(char firstLetterTyped) {

    }


}
