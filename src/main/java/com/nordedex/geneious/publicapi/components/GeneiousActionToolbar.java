package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Icons;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * A toolbar of {@link GeneiousAction} buttons that the user can customise: a right click offers to hide or show
 * each button, to show or hide the labels and to use small or large icons; the choices are kept in preferences.
 * Buttons that don't fit can go into a "more" menu at the end of the toolbar.
 */
public class GeneiousActionToolbar extends GPanel {

    /**
     * A component (other than an action's button) placed on a toolbar, such as a zoom control.
     */
    public interface CustomToolbarComponent {
        /**
         * @return the component to place on the toolbar
         */
        JComponent getComponent();
    }

    private static final String SHOW_LABELS_KEY = "showLabels";
    private static final String LARGE_ICONS_KEY = "largeIcons";
    private static final String HIDDEN_PREFIX = "hidden.";
    private static final String ONE_TIME_REMOVAL_PREFIX = "oneTimeRemoval.";

    private final Preferences preferences;
    private final boolean overflowIntoMenu;
    private final List<Item> items = new ArrayList<>();
    private final JButton overflowButton = new GButton("\u00bb");
    private boolean showLabels;
    private boolean largeIcons;
    private boolean largeIconLabelHorizontal = false;
    private boolean popupEnabled = true;
    private boolean iconSizeOptionEnabled = true;
    private JComponent focusComponent;

    /**
     * An action's button or a custom component, and whether the user has hidden it.
     */
    private static final class Item {
        final Component component;
        final GeneiousAction action;
        final String key;

        Item(Component component, GeneiousAction action, String key) {
            this.component = component;
            this.action = action;
            this.key = key;
        }
    }

    /**
     * A toolbar whose buttons that don't fit go into a "more" menu.
     *
     * @param preferences          where the user's choices are kept
     * @param showLabelsByDefault  whether labels show until the user chooses
     * @param largeIconsByDefault  whether icons are large until the user chooses
     */
    public GeneiousActionToolbar(Preferences preferences, boolean showLabelsByDefault, boolean largeIconsByDefault) {
        this(preferences, showLabelsByDefault, largeIconsByDefault, true);
    }

    /**
     * @param preferences          where the user's choices are kept
     * @param showLabelsByDefault  whether labels show until the user chooses
     * @param largeIconsByDefault  whether icons are large until the user chooses
     * @param overflowIntoMenu     true to put buttons that don't fit into a "more" menu
     */
    public GeneiousActionToolbar(Preferences preferences, boolean showLabelsByDefault, boolean largeIconsByDefault, boolean overflowIntoMenu) {
        super(null);
        this.preferences = preferences;
        this.overflowIntoMenu = overflowIntoMenu;
        this.showLabels = preferences.getBoolean(SHOW_LABELS_KEY, showLabelsByDefault);
        this.largeIcons = preferences.getBoolean(LARGE_ICONS_KEY, largeIconsByDefault);
        overflowButton.setToolTipText("More");
        overflowButton.setFocusable(false);
        overflowButton.addActionListener(e -> showOverflowMenu());
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }
        });
    }

    /**
     * Adds a button for an action (a {@link GeneiousAction.Divider} adds a separator).
     */
    public void addAction(GeneiousAction action) {
        AbstractButton button = action.asToolbarButton();
        addItem(new Item(button, action, action.getName()), true);
    }

    /**
     * Adds a ready made button.
     *
     * @param visibleByDefault whether it shows until the user hides it
     */
    public void addButton(AbstractButton button, boolean visibleByDefault) {
        Action action = button.getAction();
        String key = button.getText() != null && !button.getText().isEmpty() ? button.getText()
                : action != null ? String.valueOf(action.getValue(Action.NAME)) : String.valueOf(items.size());
        addItem(new Item(button, action instanceof GeneiousAction ? (GeneiousAction) action : null, key), visibleByDefault);
    }

    /**
     * Adds a custom component after the buttons so far.
     */
    public void addCustomComponent(CustomToolbarComponent customComponent) {
        JComponent component = customComponent.getComponent();
        items.add(new Item(component, null, null));
        super.add(component);
        revalidate();
    }

    private void addItem(Item item, boolean visibleByDefault) {
        if (item.component instanceof AbstractButton) {
            AbstractButton button = (AbstractButton) item.component;
            button.addActionListener(e -> returnFocus());
            button.setFocusable(false);
            button.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    maybeShowPopup(SwingUtilities.convertMouseEvent(button, e, GeneiousActionToolbar.this));
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    maybeShowPopup(SwingUtilities.convertMouseEvent(button, e, GeneiousActionToolbar.this));
                }
            });
            styleButton(button, item.action);
        }
        item.component.setVisible(!preferences.getBoolean(HIDDEN_PREFIX + item.key, !visibleByDefault));
        items.add(item);
        super.add(item.component);
        revalidate();
    }

    private boolean isDivider(Item item) {
        return item.action instanceof GeneiousAction.Divider;
    }

    private void styleButton(AbstractButton button, GeneiousAction action) {
        if (action != null && !(action instanceof GeneiousAction.Divider)) {
            Icons icons = action.getOptions().getIcons();
            if (icons != null) {
                Icon icon = largeIcons ? icons.getIcon24() : icons.getIcon16();
                if (icon != null) {
                    button.setIcon(icon);
                }
            }
        }
        button.setHideActionText(!showLabels && button.getIcon() != null);
        boolean labelBeside = !largeIcons || largeIconLabelHorizontal;
        button.setHorizontalTextPosition(labelBeside ? SwingConstants.RIGHT : SwingConstants.CENTER);
        button.setVerticalTextPosition(labelBeside ? SwingConstants.CENTER : SwingConstants.BOTTOM);
    }

    private void restyleButtons() {
        for (Item item : items) {
            if (item.component instanceof AbstractButton) {
                styleButton((AbstractButton) item.component, item.action);
            }
        }
        revalidate();
        repaint();
    }

    /**
     * Removes the button of an action.
     */
    public void removeAction(GeneiousAction action) {
        for (Item item : new ArrayList<>(items)) {
            if (item.action == action || (item.component instanceof AbstractButton && ((AbstractButton) item.component).getAction() == action)) {
                items.remove(item);
                super.remove(item.component);
            }
        }
        revalidate();
        repaint();
    }

    /**
     * Removes every button and component.
     */
    @Override
    public void removeAll() {
        items.clear();
        super.removeAll();
        revalidate();
    }

    /**
     * Forgets, once, whether the user hid an action's button, so that it shows as by default. Later choices of
     * the user are kept.
     */
    public void applyOneTimeRemovalFromToolbarPreferences(GeneiousAction action) {
        String markerKey = ONE_TIME_REMOVAL_PREFIX + action.getName();
        if (!preferences.getBoolean(markerKey, false)) {
            preferences.remove(HIDDEN_PREFIX + action.getName());
            preferences.putBoolean(markerKey, true);
        }
    }

    /**
     * @param enabled false to stop a right click offering to customise the toolbar
     */
    public void setPopupEnabled(boolean enabled) {
        this.popupEnabled = enabled;
    }

    /**
     * @param enabled false to leave the choice between small and large icons out of the customise menu
     */
    public void setIconSizeOptionEnabled(boolean enabled) {
        this.iconSizeOptionEnabled = enabled;
    }

    /**
     * @param showLabels true to show the text of the buttons beside or below their icons
     */
    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
        restyleButtons();
    }

    /**
     * @return true if the buttons show large icons (the default or the user's choice)
     */
    public boolean isLargeIcons() {
        return largeIcons;
    }

    /**
     * @param horizontal true to put labels beside large icons rather than below them
     */
    public void setLargeIconLabelHorizontal(boolean horizontal) {
        this.largeIconLabelHorizontal = horizontal;
        restyleButtons();
    }

    /**
     * @param component the component that gets the keyboard focus back after a button is pressed (the viewer a
     *                  toolbar belongs to, say), so that its keyboard shortcuts keep working
     */
    public void setFocusComponent(JComponent component) {
        this.focusComponent = component;
    }

    private void returnFocus() {
        if (focusComponent != null) {
            focusComponent.requestFocusInWindow();
        }
    }

    // ------------------------------------------------------------------------------------------------- popup

    private void maybeShowPopup(MouseEvent e) {
        if (!popupEnabled || !e.isPopupTrigger()) {
            return;
        }
        JPopupMenu menu = new GPopupMenu();
        for (Item item : items) {
            if (item.key == null || isDivider(item)) {
                continue;
            }
            JCheckBoxMenuItem show = new JCheckBoxMenuItem(item.key, item.component.isVisible());
            show.addActionListener(event -> {
                item.component.setVisible(show.isSelected());
                preferences.putBoolean(HIDDEN_PREFIX + item.key, !show.isSelected());
                revalidate();
                repaint();
            });
            menu.add(show);
        }
        if (menu.getComponentCount() > 0) {
            menu.addSeparator();
        }
        JCheckBoxMenuItem labels = new JCheckBoxMenuItem("Show Labels", showLabels);
        labels.addActionListener(event -> {
            preferences.putBoolean(SHOW_LABELS_KEY, labels.isSelected());
            setShowLabels(labels.isSelected());
        });
        menu.add(labels);
        if (iconSizeOptionEnabled) {
            JCheckBoxMenuItem large = new JCheckBoxMenuItem("Large Icons", largeIcons);
            large.addActionListener(event -> {
                largeIcons = large.isSelected();
                preferences.putBoolean(LARGE_ICONS_KEY, largeIcons);
                restyleButtons();
            });
            menu.add(large);
        }
        menu.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * Shows the actions of the buttons that don't fit.
     */
    private void showOverflowMenu() {
        JPopupMenu menu = new GPopupMenu();
        for (Item item : overflowed) {
            if (isDivider(item)) {
                menu.addSeparator();
            } else if (item.action != null) {
                menu.add(item.action.asMenuItem());
            } else if (item.component instanceof AbstractButton) {
                AbstractButton button = (AbstractButton) item.component;
                JMenuItem menuItem = new JMenuItem(button.getText(), button.getIcon());
                menuItem.addActionListener(e -> button.doClick(0));
                menu.add(menuItem);
            }
        }
        menu.show(overflowButton, 0, overflowButton.getHeight());
    }

    /** Items that are showing but don't fit, so are laid out with no size and offered in the "more" menu. */
    private final List<Item> overflowed = new ArrayList<>();

    // ------------------------------------------------------------------------------------------------ layout

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        Insets insets = getInsets();
        int gap = LookAndFeelUtilities.getStandardGap();
        int width = 0;
        int height = 0;
        for (Item item : items) {
            if (item.component.isVisible()) {
                Dimension size = item.component.getPreferredSize();
                width += size.width + gap;
                height = Math.max(height, size.height);
            }
        }
        return new Dimension(insets.left + width + insets.right, insets.top + height + insets.bottom);
    }

    @Override
    public Dimension getMinimumSize() {
        if (!overflowIntoMenu) {
            return getPreferredSize();
        }
        Insets insets = getInsets();
        Dimension overflow = overflowButton.getPreferredSize();
        return new Dimension(insets.left + overflow.width + insets.right, getPreferredSize().height);
    }

    /**
     * Lays the buttons out from the left; with the overflow menu, those that don't fit hide behind the "more"
     * button at the right.
     */
    @Override
    public void doLayout() {
        overflowed.clear();
        Insets insets = getInsets();
        int gap = LookAndFeelUtilities.getStandardGap();
        int available = getWidth() - insets.left - insets.right;
        int height = getHeight() - insets.top - insets.bottom;
        int needed = 0;
        for (Item item : items) {
            if (item.component.isVisible()) {
                needed += item.component.getPreferredSize().width + gap;
            }
        }
        boolean overflow = overflowIntoMenu && needed > available;
        if (overflow) {
            if (overflowButton.getParent() != this) {
                super.add(overflowButton);
            }
            available -= overflowButton.getPreferredSize().width + gap;
        } else if (overflowButton.getParent() == this) {
            super.remove(overflowButton);
        }
        int x = insets.left;
        for (Item item : items) {
            if (!item.component.isVisible()) {
                continue;
            }
            Dimension size = item.component.getPreferredSize();
            if (overflow && x + size.width - insets.left > available) {
                overflowed.add(item);
                item.component.setBounds(0, 0, 0, 0);
                continue;
            }
            item.component.setBounds(x, insets.top + (height - size.height) / 2, size.width, size.height);
            x += size.width + gap;
        }
        if (overflow) {
            Dimension size = overflowButton.getPreferredSize();
            overflowButton.setBounds(getWidth() - insets.right - size.width, insets.top + (height - size.height) / 2, size.width, size.height);
        }
    }
}
