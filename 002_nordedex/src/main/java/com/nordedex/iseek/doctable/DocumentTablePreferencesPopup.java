/*
 * Builds and toggles a popup listing the table's column actions. The first show call creates the
 * window; a second call while it is open hides and disposes it. The content is a scrollable panel
 * of actions for the current table model, above a panel of general actions. Each action becomes a
 * PopupItem: a check box for a toggle, a button that opens a menu for a submenu, a plain button
 * otherwise, and nothing for a divider. refresh rebuilds both panels only while the window exists,
 * and all public entry points assert the event dispatch thread.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.components.GRichPopupWindow;
import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.components.BorderlessScrollPane;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.ScrollPaneLayoutThatCorrectlyAccountsForVerticalScrollbarWidth;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Objects;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.plaf.basic.BasicBorders;
import javax.swing.plaf.basic.BasicButtonUI;

import org.virion.jam.util.SimpleListener;

final class DocumentTablePreferencesPopup {

    /**
     * Non-null only while a popup exists; show and the closed listener reset it to null, and
     * SubMenuItem reads it to decide how to place its menu.
     */
    private GRichPopupWindow popupWindow;
    private final DocumentTable table;
    /**
     * The scroll pane and both panels are built once here and reused; each rebuild only clears and
     * refills their children.
     */
    private final JScrollPane scrollPane;
    private final JPanel tableModelPanel;
    private final JPanel generalPanel;

    DocumentTablePreferencesPopup(DocumentTable table) {
        this.table = table;
        tableModelPanel = new JPanel(new GridBagLayout());
        generalPanel = new JPanel(new GridBagLayout());
        scrollPane = new BorderlessScrollPane(tableModelPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    }

    /**
     * Shows the popup window at the specified location.
     * Hides the window if it was already showing.
     *
     * @param anchor Component the popup should be rooted from.
     * @param x x coordinate relative to {@code anchor} where the popup should be shown.
     * @param y y coordinate relative to {@code anchor} where the popup should be shown.
     */
    public void show(JComponent anchor, int x, int y) {
        assert SwingUtilities.isEventDispatchThread();
        if (popupWindow == null) {
            JComponent content = createContent();

            popupWindow = new GRichPopupWindow(content);

            // The hide delay is 2000 ms under the long-delay setting and 500 ms otherwise.
            popupWindow.setHideDelay(LookAndFeelUtilities.useLongPopupHideDelay() ? 2000 : 500);
            popupWindow.setDismissible(true);
            // Clearing the field on close makes the next show call build a fresh window instead of
            // taking the hide branch.
            popupWindow.addClosedListener((SimpleListener) () -> popupWindow = null);

            int xLocation = x;
            int yLocation = y;
            // For a button, the popup is moved so its right edge lines up with the button's right
            // edge and it sits just below. For example, a 100 px wide button and a 250 px popup
            // give an offset of -150, so x = 0 becomes -150.
            if (anchor instanceof JButton) {// this is not a context menu, it is a button press.
                int buttonRightOffset = anchor.getWidth() - popupWindow.getPopupSize().width;
                xLocation += buttonRightOffset;
                yLocation += anchor.getHeight();
                popupWindow.setClampOrientation(GRichPopupWindow.ClampOrientation.RIGHT);
            }
            popupWindow.show(anchor, xLocation, yLocation);
        } else {
            popupWindow.hidePopup();
            popupWindow.dispose();
            popupWindow = null;
        }
    }

    private JComponent createContent() {
        Color panelContentBackgroundColor = UI.General.getPanelContentBackgroundColor();
        tableModelPanel.setBackground(panelContentBackgroundColor);

        // The list is capped at 400 px high and scrolls beyond that, at 15 px per scroll unit.
        scrollPane.setLayout(new ScrollPaneLayoutThatCorrectlyAccountsForVerticalScrollbarWidth());
        scrollPane.setMaximumSize(new Dimension(Integer.MAX_VALUE, 400));
        scrollPane.getVerticalScrollBar().setUnitIncrement(15);

        // Both panels are refilled here from the table's current action lists, so each new window
        // reflects current preferences.
        populateTableModelActions();

        generalPanel.setBackground(panelContentBackgroundColor);
        // A 1 px line along the top separates the general actions from the table-model actions
        // above.
        generalPanel.setBorder(new MatteBorder(1, 0, 0, 0, (Color) GuiUtilities.getUIPropertyOrDefault("Separator.foreground", Color.GRAY)));
        generalPanel.setLayout(new GridBagLayout());
        populateGeneralActions();

        JPanel wrappedGeneralPanel = new JPanel(new BorderLayout());
        wrappedGeneralPanel.setBackground(panelContentBackgroundColor);
        wrappedGeneralPanel.add(generalPanel, BorderLayout.CENTER);

        // The scroll pane takes the centre and the general panel the south. The general actions
        // therefore stay visible while the model actions scroll.
        JPanel wrappedTableModelPanel = new JPanel(new BorderLayout());
        wrappedTableModelPanel.setBackground(panelContentBackgroundColor);
        wrappedTableModelPanel.add(scrollPane, BorderLayout.CENTER);
        wrappedTableModelPanel.add(wrappedGeneralPanel, BorderLayout.SOUTH);

        return wrappedTableModelPanel;
    }

    private void populateGeneralActions() {
        // Items go in a single column; gridy is advanced only when an item is added, so a skipped
        // divider leaves no empty row.
        GridBagConstraints layoutConstraints = new GridBagConstraints();
        layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
        layoutConstraints.weightx = 1;
        layoutConstraints.gridx = 0;
        layoutConstraints.gridy = 0;
        layoutConstraints.anchor = GridBagConstraints.WEST;

        // Old items are removed first so that a refresh does not add duplicates.
        GuiUtilities.removeContainerComponents(generalPanel);

        for (final GeneiousAction action : table.getTableColumnActionsApplicableInGeneral()) {
            Optional<PopupItem<?, ?>> compO = createItem(action, this);
            compO.ifPresent(component -> {
                JComponent comp = component.getComponent();
                generalPanel.add(comp, layoutConstraints);
                if (comp instanceof JCheckBox) {
                    // Check boxes get a standard-gap vertical margin and 5 px on the left, unlike
                    // the button-style items.
                    comp.setBorder(new EmptyBorder(LookAndFeelUtilities.getStandardGap(), 5, LookAndFeelUtilities.getStandardGap(), 0));
                }
                layoutConstraints.gridy++;
            });
        }

        generalPanel.revalidate();
        generalPanel.repaint();
    }

    private void populateTableModelActions() {
        GridBagConstraints layoutConstraints = new GridBagConstraints();
        layoutConstraints.gridx = 0;
        layoutConstraints.gridy = 0;
        layoutConstraints.weightx = 1;
        // Each row gets half the standard gap above and below and 2 px on each side.
        layoutConstraints.insets = new Insets(LookAndFeelUtilities.getStandardGap() / 2 , 2, LookAndFeelUtilities.getStandardGap() / 2, 2);
        layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
        layoutConstraints.anchor = GridBagConstraints.LINE_START;
        GuiUtilities.removeContainerComponents(tableModelPanel);

        for (final GeneiousAction action : table.getTableColumnActionsApplicableForThisTableModel()) {
            Optional<PopupItem<?, ?>> compO = createItem(action, this);
            compO.ifPresent(component -> {
                JComponent comp = component.getComponent();
                tableModelPanel.add(comp, layoutConstraints);
                layoutConstraints.gridy++;
            });
        }

        tableModelPanel.revalidate();
        tableModelPanel.repaint();
        // The scroll pane is revalidated too, so its viewport and scrollbar follow the new panel
        // size.
        scrollPane.revalidate();
        scrollPane.repaint();
    }

    /**
     * Refreshes the popup to be consistent with the table preferences.
     */
    public void refresh() {
        assert SwingUtilities.isEventDispatchThread();
        // While closed, nothing is rebuilt; the next show repopulates through createContent
        // anyway.
        if (popupWindow != null) {
            populateTableModelActions();
            populateGeneralActions();
        }
    }

    /**
     * Checks run in order: toggles first, then submenus. A divider yields an empty Optional, and
     * any other action becomes a plain ActionItem.
     */
    private static Optional<PopupItem<?,?>> createItem(GeneiousAction action, DocumentTablePreferencesPopup popup) {
        if (action instanceof GeneiousAction.ToggleAction) {
            return Optional.of(new ToggleItem((GeneiousAction.ToggleAction) action, popup));
        } else if (action instanceof GeneiousAction.SubMenu) {
            return Optional.of(new SubMenuItem((GeneiousAction.SubMenu) action, popup));
        } else if (action instanceof GeneiousAction.Divider) {
            return Optional.empty();
        }
        return Optional.of(new ActionItem(action, popup));
    }

    /**
     * Holds a reference to a single {@link GeneiousAction} and the {@link JComponent} supplied to interact with it.
     * @param <A> The type of the action to include in this item.
     * @param <C> The type of the component that will be used to display the action in the popup window.
     */
    private static abstract class PopupItem<A extends GeneiousAction, C extends JComponent> {

        protected final A action;
        protected final C component;

        /**
         * createComponent runs inside this constructor, before any subclass field initializer or
         * constructor body. SubMenuItem declares its fields without initializers, so the button
         * assigned in createButton survives. A null component throws here, and enabled state and
         * tooltip are copied only once; a refresh builds new items to pick up changes.
         */
        public PopupItem(A action, DocumentTablePreferencesPopup popup) {
            this.action = action;
            this.component = Objects.requireNonNull(createComponent(popup));
            component.setEnabled(action.isEnabled());
            component.setToolTipText(action.getDescription());
        }

        /**
         * @return A configured {@link JComponent} to be used to interact with the held action.
         */
        protected abstract C createComponent(DocumentTablePreferencesPopup popup);

        public C getComponent() {
            return this.component;
        }

    }

    private static final class ToggleItem extends PopupItem<GeneiousAction.ToggleAction, GCheckBox> {

        public ToggleItem(GeneiousAction.ToggleAction action, DocumentTablePreferencesPopup popup) {
            super(action, popup);
        }

        protected GCheckBox createCheckBox(DocumentTablePreferencesPopup popup) {
            GCheckBox checkBox = new GCheckBox(action.getName(), action.isSelected());
            if (LookAndFeelUtilities.needsCheckBoxMargin()) {
                checkBox.setMargin(new Insets(0, 3, 0, 3));
            }
            checkBox.setIcon(action.getIcon16());
            if (action.getDescription() != null && !action.getDescription().isEmpty()) {
                checkBox.setToolTipText(action.getDescription());
            }
            // After the action runs, the box is set back to the action's own state, so it reverts
            // if the action did not change its selection.
            checkBox.addActionListener(e -> {
                action.actionPerformed(e);
                checkBox.setSelected(action.isSelected());
            });
            checkBox.setHorizontalAlignment(SwingConstants.LEFT);
            return checkBox;
        }

        @Override
        protected GCheckBox createComponent(DocumentTablePreferencesPopup popup) { return createCheckBox(popup); }

    }

    private static final class SubMenuItem extends PopupItem<GeneiousAction.SubMenu, JButton> {

        /**
         * popupMenu is non-null only while this item's menu is open; a button click closes it if
         * open and opens it otherwise.
         */
        private JButton button;
        private JPopupMenu popupMenu;

        public SubMenuItem(GeneiousAction.SubMenu action, DocumentTablePreferencesPopup popup) {
            super(action, popup);
        }

        protected JButton createButton(DocumentTablePreferencesPopup popup) {
            button = new JButton(action.getName());
            button.setToolTipText(action.getDescription());
            button.setIcon(action.getIcon16());
            button.setUI(new ButtonThatMasqueradesAsPopupMenuItemUI());
            button.addActionListener(e -> {
                if (popupMenu != null) {
                    hideMenu();
                } else {
                    showMenu(button, action, popup);
                }
            });
            return button;
        }

        private void hideMenu() {
            if (popupMenu != null) {
                popupMenu.setVisible(false);
                popupMenu = null;
            }
        }

        private void showMenu(JButton button, GeneiousAction.SubMenu action, DocumentTablePreferencesPopup popup) {
            hideMenu();
            // The menu is first shown at the button's origin, and its screen position is then read
            // and adjusted.
            popupMenu = action.doPopup(button, 0, 0);
            Dimension menuSize = popupMenu.getSize();
            Point menuLocationOnScreen = popupMenu.getLocationOnScreen();
            int leftX = menuLocationOnScreen.x;
            int rightX = menuLocationOnScreen.x + menuSize.width;
            // When the window is clamped right, the menu moves left by the distance from the
            // window's left edge to the menu's right edge. For example, a menu at x = 500 that is
            // 200 wide ends at 700; a window at 450 gives a shift of 250, so the menu spans 250 to
            // 450 and ends at the window's left edge.
            if (popup.popupWindow.isRightClamped()) {
                int distanceToRight = rightX - popup.popupWindow.getLocationOnScreen().x;
                leftX -= distanceToRight;
            }
            popupMenu.setLocation(leftX, menuLocationOnScreen.y);
        }

        @Override
        protected JButton createComponent(DocumentTablePreferencesPopup popup) { return createButton(popup); }

    }

    private static final class ActionItem extends PopupItem<GeneiousAction, JButton> {

        public ActionItem(GeneiousAction action, DocumentTablePreferencesPopup popup) {
            super(action, popup);
        }

        protected JButton createButton(DocumentTablePreferencesPopup popup) {
            JButton button = new JButton(action.getName());
            button.setToolTipText(action.getDescription());
            button.setIcon(action.getIcon16());
            button.setUI(new ButtonThatMasqueradesAsPopupMenuItemUI());
            // The action itself is the listener, so a click calls its actionPerformed directly.
            button.addActionListener(action);
            return button;
        }

        @Override
        protected JButton createComponent(DocumentTablePreferencesPopup popup) { return createButton(popup); }

    }

    /**
     * Button UI that makes a button look like a popup menu item.
     */
    private static final class ButtonThatMasqueradesAsPopupMenuItemUI extends BasicButtonUI {

        /**
         * Each button gets its own instance of this UI through setUI, so these fields belong to
         * one button.
         */
        private MouseAdapter mouseListener;
        private Color background;
        private Color selectedBackground;

        @Override
        public void installUI(JComponent c) {
            super.installUI(c);
            background = (Color) GuiUtilities.getUIPropertyOrCrash("PopupMenu.background");
            selectedBackground = (Color) GuiUtilities.getUIPropertyOrCrash("MenuItem.selectionBackground");
            // Fully transparent border colours draw nothing visible, leaving only the padding from
            // getBorderInsets.
            Color emptyBorderColour = new Color(0f, 0f, 0f, 0f);
            c.setBorder(new SurreptitiouslyPaddedBorder(emptyBorderColour, emptyBorderColour, emptyBorderColour, emptyBorderColour));
            // Hovering swaps the background to the menu selection colour and back, mimicking a
            // highlighted menu item.
            mouseListener = new MouseAdapter() {

                @Override
                public void mouseEntered(MouseEvent e) {
                    super.mouseEntered(e);
                    c.setBackground(selectedBackground);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    super.mouseExited(e);
                    c.setBackground(background);
                }

            };
            c.addMouseListener(mouseListener);
            if (c instanceof JButton) {
                ((JButton) c).setHorizontalAlignment(SwingConstants.LEFT);
            }
        }

        @Override
        public void uninstallUI(JComponent c) {
            super.uninstallUI(c);
            // The hover listener is removed on uninstall so that a later UI change does not keep
            // the highlight behaviour.
            if (mouseListener != null) {
                c.removeMouseListener(mouseListener);
            }
            background = null;
            selectedBackground = null;
        }

        @Override
        public void paint(Graphics g, JComponent c) {
            super.paint(g, c);
        }

        private static final class SurreptitiouslyPaddedBorder extends BasicBorders.ButtonBorder {

            public SurreptitiouslyPaddedBorder(Color shadow, Color darkShadow, Color highlight, Color lightHighlight) {
                super(shadow, darkShadow, highlight, lightHighlight);
            }

            @Override
            public Insets getBorderInsets(Component c, Insets borderInsets) {
                // Buttons without an icon get 24 px of left padding instead of 8 px, which indents
                // their text by 16 px more.
                if (c instanceof JButton && ((JButton) c).getIcon() == null) {
                    return new Insets(4, 24, 4, 6);
                } else {
                    return new Insets(4, 8, 4, 6);
                }
            }

        }

    }

}
