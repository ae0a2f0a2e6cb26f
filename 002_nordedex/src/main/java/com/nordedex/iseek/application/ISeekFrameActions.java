/*
 * Frame-level actions for the ISeekFrame. They select services by ID, run basic searches, rebuild
 * document table columns and collect the documents of the current database panel. Selection goes
 * through the frame's main frame helper. Searches run on their own thread, which first waits for
 * the selection to take effect and then queues the search on the Swing thread.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.DocumentArrays;
import com.nordedex.core.services.GeneiousServiceNode;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.FrameActions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.doctable.DocumentTablePanel;

import java.awt.EventQueue;

class ISeekFrameActions
        extends FrameActions {
    final ISeekFrame frame;

    ISeekFrameActions(ISeekFrame iSeekFrame) {
        this.frame = iSeekFrame;
    }

    /**
     * An unknown ID returns silently. On the Swing thread the method returns right after
     * requesting the selection. On other threads it polls every 100 ms, with no time limit, until
     * both the selected service and the panel match the ID.
     */
    protected void selectServiceAndWait(final String serviceId) {
        GeneiousServiceNode geneiousServiceNode = ServiceRegistry.getServiceNode(serviceId);
        if (geneiousServiceNode == null) {
            return;
        }
        this.frame.mainFrameHelper.setSelectedService(geneiousServiceNode, null, false);
        if (!EventQueue.isDispatchThread()) {
            // wait until the service and its panel are actually shown
            ServicePanel servicePanel = this.frame.mainFrameHelper.getSelectedServicePanel();
            GeneiousServiceNode selectedService = this.frame.mainFrameHelper.getSelectedService();
            // Keeps waiting while the panel or service is null, while the selected service has a
            // different ID, or while a database panel still shows another service.
            while (servicePanel == null || selectedService == null || !selectedService.getService().getUniqueID().equals(serviceId) || servicePanel instanceof DatabaseServicePanel && !((DatabaseServicePanel)servicePanel).getService().getUniqueID().equals(serviceId)) {
                ThreadUtilities.sleep(100L);
                servicePanel = this.frame.mainFrameHelper.getSelectedServicePanel();
                selectedService = this.frame.mainFrameHelper.getSelectedService();
            }
        }
    }

    /**
     * Only a database panel whose table panel and table both exist gets its column model rebuilt;
     * other panels are left as they are.
     */
    protected void refreshDocumentColumns() {
        ServicePanel servicePanel = this.frame.getSelectedServicePanel();
        if (servicePanel instanceof DatabaseServicePanel) {
            DocumentTablePanel documentTablePanel = ((DatabaseServicePanel)servicePanel).getDocumentTablePanel();
            if (documentTablePanel != null) {
                DocumentTable documentTable = documentTablePanel.getDocumentTable();
                if (documentTable != null) {
                    documentTable.recreateColumnModel();
                }
            }
        }
    }

    /**
     * A separate thread is used because selectServiceAndWait only waits when called off the Swing
     * thread. An IllegalArgumentException for a non-database service is thrown on that thread, not
     * to the caller.
     */
    protected void runBasicSearch(final String serviceId, final String query) {
        Runnable searchTask = new Runnable() {
            @Override
            public void run() {
                selectServiceAndWait(serviceId);
                ServicePanel servicePanel = frame.mainFrameHelper.getSelectedServicePanel();
                if (!(servicePanel instanceof DatabaseServicePanel databaseServicePanel)) {
                    throw new IllegalArgumentException("Service is not a database service!");
                }
                // This check only runs when assertions are enabled.
                assert databaseServicePanel.getService().getUniqueID().equals(serviceId) : "Sources panel not selected!";
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    @Override
                    public void run() {
                        databaseServicePanel.doBasicSearch(query, true);
                    }
                });
            }
        };
        Thread thread = new Thread(searchTask, "Run basic search");
        thread.start();
    }

    /**
     * The result is built from the table panel's getDocumentsCopy. Any panel other than a database
     * panel yields an empty array.
     */
    protected AnnotatedPluginDocument[] getSelectedDocuments() {
        ServicePanel servicePanel = this.frame.getSelectedServicePanel();
        if (servicePanel instanceof DatabaseServicePanel) {
            return DocumentArrays.INSTANCE.toArray(((DatabaseServicePanel)servicePanel).getDocumentTablePanel().getDocumentsCopy());
        }
        return new AnnotatedPluginDocument[0];
    }
}
