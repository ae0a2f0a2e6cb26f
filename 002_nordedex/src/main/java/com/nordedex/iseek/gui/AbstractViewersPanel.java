/*
 * Base class for the Swing panels that show documents in viewers. Subclasses supply document
 * handling, selection and saving, while this class owns a single toggle action that asks the
 * shared main frame helper to expand or restore the viewer area. A static lookup climbs a
 * component's parent chain to find the enclosing panel. It tries the splittable kind first, then
 * the plain kind, and it only accepts a panel whose selected viewer wrapper actually holds a
 * viewer.
 */
package com.nordedex.iseek.gui;

import com.nordedex.core.services.MainFrameHelperBase;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class AbstractViewersPanel extends JPanel {
    /**
     * One icon set, loaded once and shared by every panel, for the expand toggle.
     */
    private static final Icons EXPAND_ICONS = IconUtilities.getIcons(new String[]{
            "expandViewer16.png",
            "expandViewer24.png",
            "expandViewer32.png",
            "expandViewer48.png",
            "expandViewer64.png",
    });

    private GeneiousAction.ToggleAction expandViewerAction;
    
    private final MainFrameHelperBase mainFrameHelper;

    public abstract boolean isAnyViewerCurrentlySaving();

    public AbstractViewersPanel(MainFrameHelperBase mainFrameHelper) {
        this.mainFrameHelper = mainFrameHelper;
        // The toggle has an empty label and carries only a tooltip and icons; it is placed in the
        // main toolbar.
        expandViewerAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("", "Expand the viewer panel so it fills the whole window, click again to return to normal.", EXPAND_ICONS).setInMainToolbar(true, 0.33)) {
            @Override
            public void actionToggled(ActionEvent event, boolean isNowSelected) {
                // Sends the action's current selected state to the main frame helper, which does
                // the actual expanding.
                AbstractViewersPanel.this.mainFrameHelper.setViewerExpanded(isSelected());
            }
        };
    }

    public JComponent getExpandViewerButton() {
        // The button is backed by expandViewerAction, so setViewerExpanded changes what it shows.
        return expandViewerAction.asToolbarButton();
    }

    public abstract void removeDocumentRestriction(Runnable documentListener);

    public abstract GeneiousAction getSaveAction();

    /**
     * Reports unsaved changes only through the save action's enabled state, so subclasses must
     * keep that action enabled exactly while changes are unsaved.
     */
    public boolean hasUnsavedChanges() {
        return getSaveAction().isEnabled();
    }

    public abstract void setSelectedViewer(DocumentViewerWrapper viewer);

    public abstract JComponent setSelectedViewer(String viewerToLookFor);

    public abstract boolean isAnyDocumentDeleted();

    public void setViewerExpanded(boolean expanded) {
        // Brings the toggle in line with an expansion state that was set elsewhere.
        expandViewerAction.setSelected(expanded);
    }

    public abstract DocumentViewerWrapper getSelectedViewerWrapper();

    public abstract List<DocumentViewerWrapper> getViewerWrappersWithSelectedFirst();

    public abstract String getNameForDocuments();

    public abstract List<AnnotatedPluginDocument> getDocuments();

    public abstract List<AnnotatedPluginDocument> getDocumentsWithoutFollowingAliases();

    /**
     * Callers can close without choosing a reason; this passes NO_SPECIFIC_REASON to the abstract
     * overload.
     */
    public final boolean clear() {
        return clear(NoLongerViewedReason.NO_SPECIFIC_REASON);
    }

    /**
     * @param reason Reason for closing documents.
     */
    public abstract boolean clear(NoLongerViewedReason reason);

    /**
     * @param documents        The documents to view
     * @return true if the documents were successfully set.
     */
    public abstract boolean setDocuments(List<AnnotatedPluginDocument> documents, Runnable annotationSource);

    public abstract void dispose();

    public abstract boolean isViewingDocument(AnnotatedPluginDocument document);

    /**
     * Does nothing by default; subclasses may override it.
     */
    public void refreshFocusOwner() {
    }

    public static AbstractViewersPanel getDocumentPanelParent(Component c) {
        // Searches for the nearest SplittableViewersPanel first. If that search returns null,
        // including when the panel it found has no viewer, it searches again for a ViewersPanel.
        AbstractViewersPanel panel = getDocumentPanelParent(c, SplittableViewersPanel.class);
        if(panel != null) {
            return panel;
        }
        return getDocumentPanelParent(c, ViewersPanel.class);
    }
    
    public static AbstractViewersPanel getDocumentPanelParent(Component c, Class<? extends AbstractViewersPanel> classToLookFor) {
        if (c == null) {
            return null;
        }
        // Because this uses isAssignableFrom, subclasses of the requested class also match.
        if (classToLookFor.isAssignableFrom(c.getClass())) {
            AbstractViewersPanel viewerPanel = (AbstractViewersPanel) c;
            List<DocumentViewerWrapper> viewerWrappers = viewerPanel.getViewerWrappersWithSelectedFirst();
            // The selected wrapper comes first in the list. A matching panel with no wrappers, or
            // whose selected wrapper has no viewer, ends the search with null rather than climbing
            // further.
            if (viewerWrappers.size() == 0 || viewerWrappers.get(0).getDocumentViewer() == null) {
                return null;
            }
            return viewerPanel;
        } else {
            // Climbs one level per call and stops with null once getParent reaches the top of the
            // hierarchy.
            return getDocumentPanelParent(c.getParent(), classToLookFor);
        }
    }

    abstract void clearStuffForTesting();
    
    static boolean isSeparatePrefsForWindows() {
        // Reads this preference and uses false when it has not been set.
        return UserEditablePreferences.getBooleanSettingIfNotPresent("ViewersPanel.separatePreferencesForNewWindows", false);
    }

}
