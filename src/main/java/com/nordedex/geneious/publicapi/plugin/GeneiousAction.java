package com.nordedex.geneious.publicapi.plugin;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.ToDoubleFunction;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * A Swing action described by {@link GeneiousActionOptions}: it can be shown as a menu item, a popup menu item
 * or a toolbar button. Subclasses implement {@link #actionPerformed(ActionEvent)}.
 */
public abstract class GeneiousAction extends AbstractAction {

    private final GeneiousActionOptions options;
    private boolean allowedInCustomizeMenu = true;

    public GeneiousAction(String name) {
        this(new GeneiousActionOptions(name));
    }

    public GeneiousAction(String name, String description) {
        this(new GeneiousActionOptions(name, description));
    }

    public GeneiousAction(String name, String description, Icons icons) {
        this(new GeneiousActionOptions(name, description, icons));
    }

    public GeneiousAction(GeneiousActionOptions options) {
        this.options = options;
        putValue(Action.NAME, options.getName());
        putValue(Action.SHORT_DESCRIPTION, options.getDescription());
        putValue(Action.ACCELERATOR_KEY, options.getShortcut());
        putIcons(options.getIcons());
    }

    /**
     * An action with a copy of the template's options (so changing where this one appears leaves the template
     * alone) and the template's current name, description, icons and enabled state.
     */
    public GeneiousAction(GeneiousAction template) {
        this(new GeneiousActionOptions(template.options));
        putValue(Action.NAME, template.getName());
        putValue(Action.SHORT_DESCRIPTION, template.getDescription());
        putValue(Action.SMALL_ICON, template.getValue(Action.SMALL_ICON));
        putValue(Action.LARGE_ICON_KEY, template.getValue(Action.LARGE_ICON_KEY));
        allowedInCustomizeMenu = template.allowedInCustomizeMenu;
        setEnabled(template.isEnabled());
    }

    public GeneiousActionOptions getOptions() {
        return options;
    }

    public String getName() {
        return (String) getValue(Action.NAME);
    }

    public void setName(String name) {
        putValue(Action.NAME, name);
    }

    public String getDescription() {
        return (String) getValue(Action.SHORT_DESCRIPTION);
    }

    public void setDescription(String description) {
        putValue(Action.SHORT_DESCRIPTION, description);
    }

    /**
     * Changes the icons shown for this action (its options keep theirs).
     */
    public void setIcons(Icons icons) {
        putIcons(icons);
    }

    /**
     * @return the small (16 pixel) icon shown for this action, or null if it has none
     */
    public Icon getIcon16() {
        return (Icon) getValue(Action.SMALL_ICON);
    }

    private void putIcons(Icons icons) {
        putValue(Action.SMALL_ICON, icons == null ? null : icons.getIcon16());
        putValue(Action.LARGE_ICON_KEY, icons == null ? null : icons.getIcon24());
    }

    /**
     * @return the identifier of this action's options; actions with the same identifier are the same action
     */
    public String getIdentifier() {
        return options.getIdentifier();
    }

    public GeneiousActionOptions.MainMenu getMainMenuLocation() {
        return options.getMainMenuLocation();
    }

    public List<GeneiousActionOptions.MainMenu> getMainMenuLocations() {
        return options.getMainMenuLocations();
    }

    public GeneiousAction setMainMenuLocation(GeneiousActionOptions.MainMenu location) {
        options.setMainMenuLocation(location);
        return this;
    }

    public GeneiousAction setMainMenuLocation(GeneiousActionOptions.MainMenu location, double position) {
        options.setMainMenuLocation(location, position);
        return this;
    }

    public boolean isInPopupMenu() {
        return options.isInPopupMenu();
    }

    public GeneiousAction setInPopupMenu(boolean inPopupMenu) {
        options.setInPopupMenu(inPopupMenu);
        return this;
    }

    public GeneiousAction setInPopupMenu(boolean inPopupMenu, double position) {
        options.setInPopupMenu(inPopupMenu, position);
        return this;
    }

    public boolean isInMainToolbar() {
        return options.isInMainToolbar();
    }

    public GeneiousAction setInMainToolbar(boolean inMainToolbar) {
        options.setInMainToolbar(inMainToolbar);
        return this;
    }

    public GeneiousAction setInMainToolbar(boolean inMainToolbar, double position) {
        options.setInMainToolbar(inMainToolbar, position);
        return this;
    }

    public KeyStroke getShortcut() {
        return options.getShortcut();
    }

    public GeneiousAction setShortcutKey(KeyStroke shortcut) {
        options.setShortcutKey(shortcut);
        putValue(Action.ACCELERATOR_KEY, options.getShortcut());
        return this;
    }

    public boolean isProOnly() {
        return options.isProOnly();
    }

    public GeneiousAction setProOnly(boolean proOnly) {
        options.setProOnly(proOnly);
        return this;
    }

    public boolean isLicensedOnly() {
        return options.isLicensedOnly();
    }

    /**
     * Same as {@link #setProOnly(boolean)}.
     */
    public GeneiousAction setLicensedOnly(boolean licensedOnly) {
        return setProOnly(licensedOnly);
    }

    public boolean isSearchable() {
        return options.isSearchable();
    }

    public GeneiousAction setSearchable(boolean searchable) {
        options.setSearchable(searchable);
        return this;
    }

    /**
     * @return false if the user may not add this action to the main toolbar
     */
    public boolean isAllowedInCustomizeMenu() {
        return allowedInCustomizeMenu;
    }

    public GeneiousAction setAllowedInCustomizeMenu(boolean allowed) {
        this.allowedInCustomizeMenu = allowed;
        return this;
    }

    /**
     * @return a new menu item that runs this action
     */
    public JComponent asMenuItem() {
        JMenuItem item = new JMenuItem(this);
        item.setAccelerator(getShortcut());
        return item;
    }

    /**
     * @return a new toolbar button that runs this action, showing its large icon with the toolbar name beneath
     */
    public AbstractButton asToolbarButton() {
        return configureToolbarButton(new JButton(this));
    }

    AbstractButton configureToolbarButton(AbstractButton button) {
        button.setText(options.getToolbarName());
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setFocusable(false);
        if (getDescription() != null && !getDescription().isEmpty()) {
            button.setToolTipText(getDescription());
        }
        return button;
    }

    /**
     * @return the actions sorted by main menu position (then name)
     */
    public static List<GeneiousAction> getActionsInMainMenuOrder(List<GeneiousAction> actions) {
        return sortAndTidy(actions, action -> action.getOptions().getMainMenuPosition());
    }

    /**
     * @return the actions sorted by popup menu position (then name)
     */
    public static List<GeneiousAction> getActionsInPopupMenuOrder(List<GeneiousAction> actions) {
        return sortAndTidy(actions, action -> action.getOptions().getPopupMenuPosition());
    }

    /**
     * Sorts a copy of the actions by position and drops dividers that would come first, last or straight after
     * another divider.
     */
    private static List<GeneiousAction> sortAndTidy(List<GeneiousAction> actions, ToDoubleFunction<GeneiousAction> position) {
        List<GeneiousAction> sorted = new ArrayList<>(actions);
        sorted.sort(Comparator.comparingDouble(position).thenComparing(action -> action.getName() == null ? "" : action.getName().toLowerCase()));
        List<GeneiousAction> result = new ArrayList<>(sorted.size());
        for (GeneiousAction action : sorted) {
            if (action instanceof Divider && (result.isEmpty() || result.get(result.size() - 1) instanceof Divider)) {
                continue;
            }
            result.add(action);
        }
        while (!result.isEmpty() && result.get(result.size() - 1) instanceof Divider) {
            result.remove(result.size() - 1);
        }
        return result;
    }

    /**
     * Separates groups of actions in a menu or toolbar. It does nothing when performed.
     */
    public static class Divider extends GeneiousAction {
        private static final AtomicInteger dividerCount = new AtomicInteger();

        private final String identifier = "Divider " + dividerCount.incrementAndGet();

        public Divider() {
            super(new GeneiousActionOptions("").setSearchable(false));
            setAllowedInCustomizeMenu(false);
        }

        /**
         * @return an identifier of this divider alone: menus and toolbars keep one action per identifier
         */
        @Override
        public String getIdentifier() {
            return identifier;
        }

        /**
         * Dividers do nothing: they only separate other actions.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // a divider has no behaviour of its own
        }

        @Override
        public JComponent asMenuItem() {
            return new JPopupMenu.Separator();
        }

        /**
         * @return a disabled button drawn as a vertical line
         */
        @Override
        public AbstractButton asToolbarButton() {
            JButton button = new JButton(new SeparatorIcon());
            button.setEnabled(false);
            button.setDisabledIcon(button.getIcon());
            button.setBorderPainted(false);
            button.setContentAreaFilled(false);
            button.setFocusable(false);
            return button;
        }

        private static final class SeparatorIcon implements Icon {
            private static final int WIDTH = 9;
            private static final int HEIGHT = 24;

            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                Color color = UIManager.getColor("Separator.foreground");
                g.setColor(color == null ? Color.GRAY : color);
                g.drawLine(x + WIDTH / 2, y + 2, x + WIDTH / 2, y + HEIGHT - 3);
            }

            @Override
            public int getIconWidth() {
                return WIDTH;
            }

            @Override
            public int getIconHeight() {
                return HEIGHT;
            }
        }
    }

    /**
     * An action that opens a menu of other actions. Performing it shows the menu under the component that
     * triggered it.
     */
    public static class SubMenu extends GeneiousAction {
        private List<GeneiousAction> subMenuActions;

        public SubMenu(GeneiousActionOptions options, List<GeneiousAction> subMenuActions) {
            super(options);
            this.subMenuActions = new ArrayList<>(subMenuActions);
        }

        public List<GeneiousAction> getSubMenuActions() {
            return Collections.unmodifiableList(subMenuActions);
        }

        public void setSubMenuActions(List<GeneiousAction> subMenuActions) {
            this.subMenuActions = new ArrayList<>(subMenuActions);
        }

        /**
         * @return a new popup menu holding the submenu's actions in popup menu order
         */
        protected JPopupMenu constructPopupMenu() {
            JPopupMenu popup = new JPopupMenu();
            for (GeneiousAction action : getActionsInPopupMenuOrder(subMenuActions)) {
                popup.add(action.asMenuItem());
            }
            return popup;
        }

        /**
         * Shows the submenu at a point of the invoker.
         *
         * @return the menu shown
         */
        public JPopupMenu doPopup(JButton invoker, int x, int y) {
            JPopupMenu popup = constructPopupMenu();
            popup.show(invoker, x, y);
            return popup;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (e != null && e.getSource() instanceof Component) {
                Component source = (Component) e.getSource();
                constructPopupMenu().show(source, 0, source.getHeight());
            }
        }

        /**
         * @return a menu holding the submenu's actions in popup menu order
         */
        @Override
        public JComponent asMenuItem() {
            JMenu menu = new JMenu(this);
            for (GeneiousAction action : getActionsInPopupMenuOrder(subMenuActions)) {
                menu.add(action.asMenuItem());
            }
            return menu;
        }

        /**
         * @return a button that shows the submenu below itself when pressed
         */
        @Override
        public AbstractButton asToolbarButton() {
            JButton button = new JButton(getName(), (Icon) getValue(Action.LARGE_ICON_KEY));
            button.setEnabled(isEnabled());
            addPropertyChangeListener(event -> {
                if ("enabled".equals(event.getPropertyName())) {
                    button.setEnabled(isEnabled());
                }
            });
            button.addActionListener(event -> doPopup(button, 0, button.getHeight()));
            return configureToolbarButton(button);
        }
    }

    /**
     * An action that is switched on or off each time it is performed. Subclasses implement
     * {@link #actionToggled(ActionEvent, boolean)}.
     */
    public abstract static class ToggleAction extends GeneiousAction {

        public ToggleAction(GeneiousActionOptions options) {
            super(options);
            putValue(Action.SELECTED_KEY, Boolean.FALSE);
        }

        public boolean isSelected() {
            return Boolean.TRUE.equals(getValue(Action.SELECTED_KEY));
        }

        /**
         * Sets the state without performing the action.
         */
        public void setSelected(boolean selected) {
            putValue(Action.SELECTED_KEY, selected);
        }

        /**
         * Called after the state changed because the action was performed.
         *
         * @param newState true if the action is now on
         */
        public abstract void actionToggled(ActionEvent e, boolean newState);

        /**
         * Switches the state (a menu item or toggle button bound to this action has switched it already) and
         * calls {@link #actionToggled(ActionEvent, boolean)}.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            boolean alreadyToggledBySource = e != null && e.getSource() instanceof AbstractButton
                    && ((AbstractButton) e.getSource()).getAction() == this;
            if (!alreadyToggledBySource) {
                setSelected(!isSelected());
            }
            actionToggled(e, isSelected());
        }

        @Override
        public JComponent asMenuItem() {
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(this);
            item.setAccelerator(getShortcut());
            return item;
        }

        @Override
        public AbstractButton asToolbarButton() {
            return configureToolbarButton(new JToggleButton(this));
        }
    }
}
