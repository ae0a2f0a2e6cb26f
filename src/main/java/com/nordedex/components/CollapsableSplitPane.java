package com.nordedex.components;

import com.nordedex.geneious.publicapi.laf.UI;
import org.virion.jam.util.SimpleListenerManager;

import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.prefs.Preferences;

/**
 * A split pane whose left component (horizontal split) or bottom component (vertical split) can be collapsed out
 * of sight and expanded again, and whose other ("opposite") component can be collapsed too. The divider is a thin
 * line with a small collapse button. The divider location and the collapsed state are remembered in preferences,
 * optionally per state identifier (for example per viewer shown in one of the components).
 */
public class CollapsableSplitPane extends JSplitPane {

    /** Preference key of the collapsed state; others listen for changes to it. */
    private static final String COLLAPSED_KEY = "collapsableSplitPaneCollapsed";
    private static final String LOCATION_KEY = "collapsableSplitPaneLocation";

    /** Height of the collapse button on a horizontal split's divider (its width on a vertical split's). */
    private static final int BUTTON_LENGTH = 24;

    /**
     * Whether the collapsable component is shown.
     */
    public enum CollapseState {
        normal,
        collapsed
    }

    /** Told when the collapsable component is collapsed. */
    public final SimpleListenerManager collapseListeners = new SimpleListenerManager();
    /** Told when the collapsable component is expanded again. */
    public final SimpleListenerManager expansionListeners = new SimpleListenerManager();
    /** Told when the opposite component is collapsed. */
    public final SimpleListenerManager oppositeCollapseListeners = new SimpleListenerManager();
    /** Told when the opposite component is expanded again. */
    public final SimpleListenerManager oppositeExpansionListeners = new SimpleListenerManager();

    /**
     * While true, collapsing or expanding is not saved to the preferences: the collapse is temporary (for example
     * while a viewer is expanded to fill the window) and the saved state is restored afterwards.
     */
    public boolean skipSavingPrefsDueToExpandViewer = false;

    private final int defaultDividerLocation;
    private final int defaultDividerSize;
    private Preferences preferences;
    private Preferences globalDefaultPreferences;
    private String stateIdentifier;
    private CollapseState defaultState = CollapseState.normal;
    private boolean collapsed = false;
    private boolean oppositeCollapsed = false;
    /** The divider location before the last collapse, restored on expanding. */
    private int expandedLocation;
    /** True while this class moves the divider itself, so the move is not taken for the user's drag. */
    private boolean settingLocation = false;

    /**
     * @param orientation            {@link JSplitPane#HORIZONTAL_SPLIT} (the left component collapses) or
     *                               {@link JSplitPane#VERTICAL_SPLIT} (the bottom component collapses)
     * @param topOrLeft              the first component
     * @param bottomOrRight          the second component
     * @param defaultDividerLocation divider location when the preferences have none; negative for the components'
     *                               preferred sizes
     * @param dividerSize            width of the divider in pixels, the area where the mouse grabs it
     */
    public CollapsableSplitPane(int orientation, Component topOrLeft, Component bottomOrRight, int defaultDividerLocation, int dividerSize) {
        super(orientation, true, topOrLeft, bottomOrRight);
        this.defaultDividerLocation = defaultDividerLocation;
        this.defaultDividerSize = dividerSize;
        setOneTouchExpandable(false);
        setUI(new CollapsableSplitPaneUI());
        setDividerSize(dividerSize);
        if (orientation == HORIZONTAL_SPLIT) {
            setResizeWeight(0);
        } else {
            setResizeWeight(1);
        }
        expandedLocation = defaultDividerLocation;
        if (defaultDividerLocation >= 0) {
            setDividerLocation(defaultDividerLocation);
        }
        addPropertyChangeListener(DIVIDER_LOCATION_PROPERTY, evt -> dividerMoved());
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                applyCollapsedLocation();
            }
        });
    }

    @Override
    public void updateUI() {
        if (getUI() instanceof CollapsableSplitPaneUI) {
            super.updateUI();
            setUI(new CollapsableSplitPaneUI());
            setDividerSize(defaultDividerSize);
        } else {
            super.updateUI();
        }
    }

    /**
     * @return the divider: a {@link ZeroSizeDivider}
     */
    public BasicSplitPaneDivider getDivider() {
        return ((BasicSplitPaneUI) getUI()).getDivider();
    }

    /**
     * @return whether the collapsable component is collapsed
     */
    public CollapseState getCollapsedState() {
        return collapsed ? CollapseState.collapsed : CollapseState.normal;
    }

    /**
     * Sets where the divider location and collapsed state are kept, and applies what is kept there.
     *
     * @param preferences the node to keep them in
     */
    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;
        int location = loadLocationFromPreferences();
        if (location >= 0) {
            expandedLocation = location;
            if (!collapsed && !oppositeCollapsed) {
                moveDivider(location);
            }
        }
        applyState(loadStateFromPreferences());
    }

    /**
     * Sets the node that supplies the divider location and collapsed state wherever the node given to
     * {@link #setPreferences} has none, and that is updated along with it, so a new split pane of the same kind
     * starts as the user last left one.
     *
     * @param owner class whose package node is used
     */
    public void setGlobalDefaultPreferences(Class<?> owner) {
        globalDefaultPreferences = Preferences.userNodeForPackage(owner);
    }

    /**
     * Chooses under which name the collapsed state is kept from now on, and applies the state kept under that name.
     *
     * @param identifier   name the state is kept under; null for the plain state
     * @param defaultState state to use when none is kept under that name
     */
    public void setStateIdentifier(String identifier, CollapseState defaultState) {
        this.stateIdentifier = identifier;
        this.defaultState = defaultState;
        applyState(loadStateFromPreferences());
    }

    /**
     * @return the divider location kept in the preferences, else the default one
     */
    public int loadLocationFromPreferences() {
        return getInt(LOCATION_KEY, defaultDividerLocation);
    }

    /**
     * @return the collapsed state kept in the preferences under the current state identifier, else its default
     */
    public CollapseState loadStateFromPreferences() {
        String key = collapsedKey();
        boolean defaultCollapsed = defaultState == CollapseState.collapsed;
        boolean value = defaultCollapsed;
        if (preferences != null && preferences.get(key, null) != null) {
            value = preferences.getBoolean(key, defaultCollapsed);
        } else if (globalDefaultPreferences != null) {
            value = globalDefaultPreferences.getBoolean(key, defaultCollapsed);
        }
        return value ? CollapseState.collapsed : CollapseState.normal;
    }

    /**
     * Collapses or expands the collapsable component, telling the listeners and (unless
     * {@link #skipSavingPrefsDueToExpandViewer}) saving the state.
     */
    public void setCollapsed(boolean collapse) {
        if (collapse == collapsed) {
            return;
        }
        if (collapse && oppositeCollapsed) {
            setOppositeCollapsed(false);
        }
        changeCollapsed(collapse);
        if (!skipSavingPrefsDueToExpandViewer) {
            putBoolean(collapsedKey(), collapse);
        }
    }

    /**
     * Collapses or expands the opposite component (the one that does not normally collapse). This is not saved.
     */
    public void setOppositeCollapsed(boolean collapse) {
        if (collapse == oppositeCollapsed) {
            return;
        }
        if (collapse && collapsed) {
            changeCollapsed(false);
        }
        if (!collapse) {
            oppositeCollapsed = false;
            moveDivider(expandedLocation);
            oppositeExpansionListeners.fire();
        } else {
            rememberExpandedLocation();
            oppositeCollapsed = true;
            applyCollapsedLocation();
            oppositeCollapseListeners.fire();
        }
    }

    /**
     * Makes sure the bottom or right component is shown: expands it if it is the collapsed one.
     */
    public void setBottomOrRightComponentNotCollapsed() {
        if (collapsesBottomOrRight()) {
            setCollapsed(false);
        } else {
            setOppositeCollapsed(false);
        }
    }

    /**
     * Toggles the collapsed state of one of the components, as a click on a collapse button does.
     *
     * @param opposite false for the collapsable component, true for the opposite one
     */
    public void performCollapseChange(boolean opposite) {
        if (opposite) {
            setOppositeCollapsed(!oppositeCollapsed);
        } else {
            setCollapsed(!collapsed);
        }
    }

    private boolean collapsesBottomOrRight() {
        return getOrientation() == VERTICAL_SPLIT;
    }

    private void applyState(CollapseState state) {
        boolean collapse = state == CollapseState.collapsed;
        if (collapse != collapsed) {
            if (collapse && oppositeCollapsed) {
                setOppositeCollapsed(false);
            }
            changeCollapsed(collapse);
        }
    }

    private void changeCollapsed(boolean collapse) {
        if (collapse) {
            rememberExpandedLocation();
            collapsed = true;
            applyCollapsedLocation();
            collapseListeners.fire();
        } else {
            collapsed = false;
            moveDivider(expandedLocation);
            expansionListeners.fire();
        }
        getDivider().repaint();
    }

    private void rememberExpandedLocation() {
        if (!collapsed && !oppositeCollapsed && getDividerLocation() > 0) {
            expandedLocation = getDividerLocation();
        }
    }

    /**
     * Moves the divider to the edge that hides the collapsed component (after a resize too).
     */
    private void applyCollapsedLocation() {
        if (!collapsed && !oppositeCollapsed) {
            return;
        }
        boolean hideFirst = collapsed != collapsesBottomOrRight();
        if (hideFirst) {
            moveDivider(0);
        } else {
            int length = getOrientation() == HORIZONTAL_SPLIT ? getWidth() : getHeight();
            moveDivider(Math.max(0, length - getDividerSize()));
        }
    }

    private void moveDivider(int location) {
        settingLocation = true;
        try {
            if (location < 0) {
                resetToPreferredSizes();
            } else {
                setDividerLocation(location);
            }
        } finally {
            settingLocation = false;
        }
    }

    /**
     * The user has moved the divider: keep the new location, or expand if a collapsed divider was dragged out.
     */
    private void dividerMoved() {
        BasicSplitPaneDivider divider = getDivider();
        if (settingLocation || !(divider instanceof ZeroSizeDivider) || !((ZeroSizeDivider) divider).dragging) {
            return;
        }
        int location = getDividerLocation();
        if (collapsed || oppositeCollapsed) {
            int length = getOrientation() == HORIZONTAL_SPLIT ? getWidth() : getHeight();
            boolean draggedOut = location > getDividerSize() && location < length - 2 * getDividerSize();
            if (draggedOut) {
                expandedLocation = location;
                if (collapsed) {
                    setCollapsed(false);
                } else {
                    setOppositeCollapsed(false);
                }
            }
            return;
        }
        if (location > 0) {
            expandedLocation = location;
            if (!skipSavingPrefsDueToExpandViewer) {
                putInt(LOCATION_KEY, location);
            }
        }
    }

    private String collapsedKey() {
        return stateIdentifier == null ? COLLAPSED_KEY : COLLAPSED_KEY + "." + stateIdentifier;
    }

    private int getInt(String key, int defaultValue) {
        if (preferences != null && preferences.get(key, null) != null) {
            return preferences.getInt(key, defaultValue);
        }
        if (globalDefaultPreferences != null) {
            return globalDefaultPreferences.getInt(key, defaultValue);
        }
        return defaultValue;
    }

    private void putInt(String key, int value) {
        if (preferences != null) {
            preferences.putInt(key, value);
        }
        if (globalDefaultPreferences != null) {
            globalDefaultPreferences.putInt(key, value);
        }
    }

    private void putBoolean(String key, boolean value) {
        if (preferences != null) {
            preferences.putBoolean(key, value);
        }
        if (globalDefaultPreferences != null) {
            globalDefaultPreferences.putBoolean(key, value);
        }
    }

    private class CollapsableSplitPaneUI extends BasicSplitPaneUI {
        @Override
        public BasicSplitPaneDivider createDefaultDivider() {
            return new ZeroSizeDivider(this);
        }
    }

    /**
     * The divider: a thin line across the split pane, highlighted while something is dragged over it, with a
     * small button in the middle that collapses or expands the collapsable component.
     */
    public class ZeroSizeDivider extends BasicSplitPaneDivider {

        /** True while something is dragged over the divider; it is then highlighted. */
        public boolean isDragEnter = false;
        private boolean buttonVisible = false;
        private boolean mouseOver = false;
        /** True while the user holds the mouse button down on the divider, so moves of it are the user's. */
        private boolean dragging = false;

        ZeroSizeDivider(BasicSplitPaneUI ui) {
            super(ui);
            setBorder(null);
            MouseAdapter mouseAdapter = new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    mouseOver = true;
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    mouseOver = false;
                    setCursor(getDividerCursor());
                    repaint();
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    dragging = true;
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    dragging = false;
                }

                @Override
                public void mouseMoved(MouseEvent e) {
                    setCursor(showsButton() && getButtonBounds().contains(e.getPoint())
                            ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : getDividerCursor());
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    if (showsButton() && getButtonBounds().contains(e.getPoint())) {
                        performCollapseChange(false);
                    }
                }
            };
            addMouseListener(mouseAdapter);
            addMouseMotionListener(mouseAdapter);
        }

        /**
         * Shows or hides the collapse button (it shows anyway while the mouse is over the divider).
         */
        public void setButtonVisible(boolean visible) {
            buttonVisible = visible;
        }

        private boolean showsButton() {
            return buttonVisible || mouseOver;
        }

        private Cursor getDividerCursor() {
            return Cursor.getPredefinedCursor(getOrientation() == HORIZONTAL_SPLIT ? Cursor.E_RESIZE_CURSOR : Cursor.N_RESIZE_CURSOR);
        }

        private Rectangle getButtonBounds() {
            if (getOrientation() == HORIZONTAL_SPLIT) {
                return new Rectangle(0, (getHeight() - BUTTON_LENGTH) / 2, getWidth(), BUTTON_LENGTH);
            }
            return new Rectangle((getWidth() - BUTTON_LENGTH) / 2, 0, BUTTON_LENGTH, getHeight());
        }

        @Override
        public void paint(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setColor(isDragEnter ? UI.General.getAccentColor() : UI.General.getPanelLightColor());
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.setColor(UI.General.getBorderDarkColor());
                if (getOrientation() == HORIZONTAL_SPLIT) {
                    g2.drawLine(getWidth() / 2, 0, getWidth() / 2, getHeight());
                } else {
                    g2.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2);
                }
                if (showsButton()) {
                    paintButton(g2);
                }
            } finally {
                g2.dispose();
            }
        }

        /**
         * Paints the button: an arrow pointing the way the collapsable component moves when it is clicked.
         */
        private void paintButton(Graphics2D g2) {
            Rectangle bounds = getButtonBounds();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(UI.General.getBorderLightColor());
            g2.fill(bounds);
            Color arrow = UI.General.getTextSecondaryColor();
            g2.setColor(arrow);
            int centerX = bounds.x + bounds.width / 2;
            int centerY = bounds.y + bounds.height / 2;
            int half = Math.max(2, Math.min(bounds.width, bounds.height) / 2 - 1);
            // direction the divider moves on a click: towards the collapsable component's edge when collapsing
            boolean towardsStart = collapsed == collapsesBottomOrRight();
            Polygon triangle = new Polygon();
            if (getOrientation() == HORIZONTAL_SPLIT) {
                int tip = towardsStart ? centerX - half : centerX + half;
                int base = towardsStart ? centerX + half : centerX - half;
                triangle.addPoint(tip, centerY);
                triangle.addPoint(base, centerY - half * 2);
                triangle.addPoint(base, centerY + half * 2);
            } else {
                int tip = towardsStart ? centerY - half : centerY + half;
                int base = towardsStart ? centerY + half : centerY - half;
                triangle.addPoint(centerX, tip);
                triangle.addPoint(centerX - half * 2, base);
                triangle.addPoint(centerX + half * 2, base);
            }
            g2.fill(triangle);
        }
    }
}
