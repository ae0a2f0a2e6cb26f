package com.nordedex.utilities;

import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * Swing helpers of the program: the look and feel, the busy cursor, focus tests, tooltips, popup menus,
 * sizes of standard parts, and view settings that viewers read.
 */
public final class GuiUtils {

    /** The modifier of menu shortcuts: Command on a Mac, Control elsewhere. */
    public static final int menuShortcutKeyMask = SystemUtilities.isMac() ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;

    private static final Object busyLock = new Object();
    private static int busyCount = 0;

    private static volatile boolean usePerDocumentSequenceViewPrefs = false;
    private static volatile boolean showDotplotSelf = false;
    private static volatile boolean showDnaFoldOnAll = false;
    private static volatile int lengthsGraphThreshold = 20;
    private static volatile int documentTableStatisticsMaxResidues = 10000;

    private GuiUtils() {
    }

    /**
     * Installs the look and feel of the desktop client (on the event thread, before any window is made).
     */
    public static void initializeClientLookAndFeel() {
        ThreadUtilities.invokeNowOrWait(LookAndFeelUtilities::installLookAndFeel);
    }

    /**
     * @return true if windows can be shown: there is a display and the program doesn't run headless
     */
    public static boolean isGuiAvailable() {
        return !Utils.isHeadless();
    }

    /**
     * @return true on Mac OS X older than 10.8, which newer Java versions don't support
     */
    public static boolean isOldMacOsVersion() {
        if (!SystemUtilities.isMac()) {
            return false;
        }
        String[] parts = System.getProperty("os.version", "").split("\\.");
        try {
            int major = Integer.parseInt(parts[0]);
            int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            return major == 10 && minor < 8;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- the busy cursor

    /**
     * Shows the wait cursor on the program's windows until the matching {@link #endBusy()}; calls may nest.
     */
    public static void beginBusy() {
        synchronized (busyLock) {
            if (busyCount++ == 0) {
                setCursorOnWindows(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            }
        }
    }

    /**
     * Ends a {@link #beginBusy()}; the normal cursor comes back when the outermost one ends.
     */
    public static void endBusy() {
        synchronized (busyLock) {
            if (busyCount > 0 && --busyCount == 0) {
                setCursorOnWindows(null);
            }
        }
    }

    private static void setCursorOnWindows(Cursor cursor) {
        ThreadUtilities.invokeNowOrLater(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing()) {
                    window.setCursor(cursor);
                }
            }
        });
    }

    // ---------------------------------------------------------------- components and focus

    /**
     * @return true if the keyboard focus is on the component or inside it
     */
    public static boolean containsFocus(Component component) {
        Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        return focusOwner != null && isComponentOrAncestor(component, focusOwner);
    }

    /**
     * @return true if ancestor is the component itself or contains it
     */
    public static boolean isComponentOrAncestor(Component ancestor, Component component) {
        return component != null && ancestor != null && (component == ancestor || SwingUtilities.isDescendingFrom(component, ancestor));
    }

    /**
     * @return the tooltip of a button or menu item for the action: its description (or name) and its shortcut
     */
    public static String getToolTipText(GeneiousAction action) {
        String description = action.getDescription();
        String text = description == null || description.isEmpty() ? action.getName() : description;
        KeyStroke shortcut = action.getShortcut();
        return shortcut == null ? text : text + " (" + GuiUtilities.getStringForKeyStroke(shortcut) + ")";
    }

    /**
     * @param actions      the actions (GeneiousActions) of the menu, dividers included
     * @param maximumItems how many actions to show directly, the others going in a "More" submenu; 0 for all
     * @return a popup menu with an item for each action
     */
    public static JPopupMenu createPopupMenu(List<?> actions, int maximumItems) {
        JPopupMenu menu = new JPopupMenu();
        JMenu more = null;
        int count = 0;
        for (Object element : actions) {
            GeneiousAction action = (GeneiousAction) element;
            boolean divider = action instanceof GeneiousAction.Divider;
            if (more == null && maximumItems > 0 && count >= maximumItems && !divider) {
                more = new JMenu("More");
                menu.add(more);
            }
            if (more != null) {
                more.add(action.asMenuItem());
            } else {
                menu.add(action.asMenuItem());
            }
            if (!divider) {
                count++;
            }
        }
        return menu;
    }

    /**
     * @return an HTML editor kit whose text looks like the program's labels
     */
    public static HTMLEditorKit createHtmlEditorKit() {
        HTMLEditorKit kit = new HTMLEditorKit();
        StyleSheet styleSheet = new StyleSheet();
        styleSheet.addStyleSheet(kit.getStyleSheet());
        styleSheet.addRule(GuiUtilities.getHtmlStylesheet());
        kit.setStyleSheet(styleSheet);
        return kit;
    }

    /**
     * @return the height of the header bar of a panel: a line of label text with padding
     */
    public static int getHeaderHeight() {
        return new JLabel("Xg").getPreferredSize().height + 2 * LookAndFeelUtilities.getPadding();
    }

    /**
     * @return the width of the divider of split panes in the look and feel
     */
    public static int getDividerSize() {
        int size = UIManager.getInt("SplitPane.dividerSize");
        return size > 0 ? size : 5;
    }

    // ---------------------------------------------------------------- view settings read by viewers

    public static void setUsePerDocumentSequenceViewPrefs(boolean use) {
        usePerDocumentSequenceViewPrefs = use;
    }

    public static boolean isUsePerDocumentSequenceViewPrefs() {
        return usePerDocumentSequenceViewPrefs;
    }

    public static void setShowDotplotSelf(boolean show) {
        showDotplotSelf = show;
    }

    public static boolean isShowDotplotSelf() {
        return showDotplotSelf;
    }

    public static void setShowDnaFoldOnAll(boolean show) {
        showDnaFoldOnAll = show;
    }

    public static boolean isShowDnaFoldOnAll() {
        return showDnaFoldOnAll;
    }

    /**
     * @param threshold the number of sequences from which a sequence-lengths graph is shown
     */
    public static void setLengthsGraphThreshold(int threshold) {
        lengthsGraphThreshold = threshold;
    }

    public static int getLengthsGraphThreshold() {
        return lengthsGraphThreshold;
    }

    /**
     * @param maxResidues the most residues for which the document table computes sequence statistics
     */
    public static void setDocumentTableStatisticsMaxResidues(int maxResidues) {
        documentTableStatisticsMaxResidues = maxResidues;
    }

    public static int getDocumentTableStatisticsMaxResidues() {
        return documentTableStatisticsMaxResidues;
    }
}
