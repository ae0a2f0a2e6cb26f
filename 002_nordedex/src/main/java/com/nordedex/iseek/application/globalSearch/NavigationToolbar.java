/*
 * Builds a toolbar with a button that hides or shows the sources split pane, followed by back and
 * forward buttons taken from the navigation history actions. It listens to the preferences node
 * for MainMenuManager's package. A change to the "largeIcons" key switches every button between 24
 * and 16 pixel icons. A change to "collapsableSplitPaneCollapsed" rebuilds the collapse button's
 * icon and tooltip from the split pane's current state. All icon swaps are handed to
 * ThreadUtilities.invokeNowOrLater instead of being set directly in the listener.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.components.CollapsableSplitPane;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.MainMenuManager;

import java.awt.Dimension;
import java.util.List;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JToolBar;

/**
 * The toolbar for the Global Search icon bar over the tabbed viewed.
 */
public class NavigationToolbar extends JToolBar implements PreferenceChangeListener {

    private final AbstractButton backDocumentAction;
    private final AbstractButton forwardsDocumentAction;
    private final GButton serviceTreeCollapseButton;
    private final CollapsableSplitPane serviceTreeSplit;
    /**
     * Preference key for icon size; every read here passes true as the default, so a missing entry
     * means large icons.
     */
    private static final String LARGE_ICONS = "largeIcons";
    /**
     * Same node that the "largeIcons" and "collapsableSplitPaneCollapsed" keys are read from; this
     * toolbar registers itself on it in the constructor.
     */
    private final Preferences prefs;

    public NavigationToolbar(MainMenuManager menuHelper, CollapsableSplitPane serviceTreeSplit) {
        this.serviceTreeSplit = serviceTreeSplit;
        setBackground(UI.General.getPanelDarkColor());
        prefs = Preferences.userNodeForPackage(MainMenuManager.class);
        prefs.addPreferenceChangeListener(this);
        add(new JToolBar.Separator(new Dimension(13, getHeight())));

        serviceTreeCollapseButton = new GButton("");
        // Seeds the icon and tooltip from the split pane's state at construction, so the button is
        // correct before any click or preference event.
        setServiceTreeCollapseButtonIcon(serviceTreeSplit.getCollapsedState(), prefs.getBoolean(LARGE_ICONS, true));
        serviceTreeCollapseButton.addActionListener(e -> {
            // The flag is read here and cleared on the next line, so this reset to the
            // normal-state icon must come before the clear. Otherwise the check would never see
            // true.
            if(serviceTreeSplit.skipSavingPrefsDueToExpandViewer) {
                setServiceTreeCollapseButtonIcon(CollapsableSplitPane.CollapseState.normal, prefs.getBoolean(LARGE_ICONS, true));
            }
            serviceTreeSplit.skipSavingPrefsDueToExpandViewer = false;// This might be true when the document view is expanded automatically and the button should go back to being collapse icon here
            serviceTreeSplit.performCollapseChange(false);
        });
        add(serviceTreeCollapseButton);

        // Raw list, read by position: entry 1 becomes the back button and entry 2 the forward
        // button. It needs at least three entries, and both must be GeneiousAction, or the casts
        // and gets throw.
        List navigationActions = NavigationHistory.getActions();
        backDocumentAction = ((GeneiousAction) navigationActions.get(1)).asToolbarButton();
        forwardsDocumentAction = ((GeneiousAction) navigationActions.get(2)).asToolbarButton();
        // The starting size comes from the main toolbar's current setting rather than from the
        // preference. Later changes arrive through preferenceChange.
        setIconSize(menuHelper.getToolBar().isLargeIcons());
        // Text is blanked so only the icons show.
        backDocumentAction.setText("");
        forwardsDocumentAction.setText("");
        add(backDocumentAction);
        add(forwardsDocumentAction);
    }

    /**
     * Only the collapsed state counts as collapsed; any other state gives the "Hide" tooltip and
     * the collapse icon. For example, collapsed state, dark theme and large icons load
     * "expand_service_tree_dark.png" and "expand_service_tree_dark_hover.png" at 24 px. The style
     * flags make the button paint nothing but its icon, switching to the hover icon on rollover.
     */
    public void setServiceTreeCollapseButtonIcon(CollapsableSplitPane.CollapseState collapsedState, boolean isLargeIcons) {
        boolean isCollapsed = collapsedState == CollapsableSplitPane.CollapseState.collapsed;
        String tooltip = isCollapsed ? "Show Sources Panel" : "Hide Sources Panel";
        serviceTreeCollapseButton.setToolTipText(tooltip);
        serviceTreeCollapseButton.setRolloverEnabled(true);
        serviceTreeCollapseButton.setContentAreaFilled(false);
        serviceTreeCollapseButton.setBorderPainted(false);
        serviceTreeCollapseButton.setFocusPainted(false);
        serviceTreeCollapseButton.setOpaque(false);
        String defaultIconName = isCollapsed ? "expand_service_tree" : "collapse_service_tree";
        defaultIconName += GuiUtilities.isDarkThemedUI() ? "_dark" : "";
        // A separate final copy is needed because the lambda can only capture an effectively final
        // variable, and defaultIconName is reassigned above.
        String finalDefaultIconName = defaultIconName;
        ThreadUtilities.invokeNowOrLater(() -> {
            if (isLargeIcons) {
                serviceTreeCollapseButton.setIcon(IconUtilities.getIcons(finalDefaultIconName + ".png").getIcon24());
                serviceTreeCollapseButton.setRolloverIcon(IconUtilities.getIcons(finalDefaultIconName + "_hover.png").getIcon24());
            } else {
                serviceTreeCollapseButton.setIcon(IconUtilities.getIcons(finalDefaultIconName + ".png").getIcon16());
                serviceTreeCollapseButton.setRolloverIcon(IconUtilities.getIcons(finalDefaultIconName + "_hover.png").getIcon16());
            }
        });
    }

    @Override
    public void preferenceChange(PreferenceChangeEvent evt) {
        // Boolean.parseBoolean yields true only for "true", ignoring case, and yields false for
        // null. A removed key therefore gives small icons here, unlike the getBoolean default of
        // true used elsewhere.
        if (evt.getKey().equals(LARGE_ICONS)) {
            setIconSize(Boolean.parseBoolean(evt.getNewValue()));
        }
        // The event's new value is not used; the state is read back from the split pane itself.
        if (evt.getKey().equals("collapsableSplitPaneCollapsed")) {
            setServiceTreeCollapseButtonIcon(serviceTreeSplit.getCollapsedState(), prefs.getBoolean(LARGE_ICONS, true));
        }
    }

    /**
     * Icons for back and forward come from each button's GeneiousAction options, so those buttons
     * must still carry their actions. The collapse button is rebuilt through
     * setServiceTreeCollapseButtonIcon, which queues its own icon change.
     */
    private void setIconSize(boolean large) {
        ThreadUtilities.invokeNowOrLater(() -> {
            // Clearing the disabled icons lets Swing derive new ones from the icons set below,
            // rather than keep greyed copies at the old size.
            backDocumentAction.setDisabledIcon(null);
            forwardsDocumentAction.setDisabledIcon(null);
            serviceTreeCollapseButton.setDisabledIcon(null);
            Icons icons;
            if (large) {
                icons = ((GeneiousAction) backDocumentAction.getAction()).getOptions().getIcons();
                backDocumentAction.setIcon(icons.getIcon24());
                icons = ((GeneiousAction) forwardsDocumentAction.getAction()).getOptions().getIcons();
                forwardsDocumentAction.setIcon(icons.getIcon24());
                setServiceTreeCollapseButtonIcon(serviceTreeSplit.getCollapsedState(), true);
            } else {
                icons = ((GeneiousAction) backDocumentAction.getAction()).getOptions().getIcons();
                backDocumentAction.setIcon(icons.getIcon16());
                icons = ((GeneiousAction) forwardsDocumentAction.getAction()).getOptions().getIcons();
                forwardsDocumentAction.setIcon(icons.getIcon16());
                setServiceTreeCollapseButtonIcon(serviceTreeSplit.getCollapsedState(), false);
            }
            // Repainting makes the new icons show without waiting for another paint.
            backDocumentAction.repaint();
            forwardsDocumentAction.repaint();
            serviceTreeCollapseButton.repaint();
        });
    }
}
