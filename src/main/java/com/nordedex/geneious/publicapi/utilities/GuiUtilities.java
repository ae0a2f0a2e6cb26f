package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import org.virion.jam.framework.AbstractFrame;

/**
 * Helpers for the user interface: the main window, screens, the clipboard, HTML styling, icons of windows and
 * keyboard shortcuts.
 */
public final class GuiUtilities {

    /**
     * What the program provides at start-up.
     */
    public interface Implementation {
        /**
         * @return the contents of the system clipboard, or null if it can't be read now
         */
        Transferable getClipboardTransferable();

        /**
         * @return a label showing the program's animated "working" picture at the size
         */
        JLabel getDefaultThrobber(int size);

        /**
         * @return true if the look and feel is a dark one
         */
        boolean isDarkThemedUI();
    }

    /**
     * The modifier of menu shortcuts: Command on macOS, Control elsewhere. It is the old mask, as callers test it
     * against {@link InputEvent#getModifiers()}; {@link javax.swing.KeyStroke} takes either form.
     */
    public static final int MENU_MASK = SystemUtilities.isMac() ? InputEvent.META_MASK : InputEvent.CTRL_MASK;

    /**
     * Returned by {@link #getUserSelectedColor(Color, Component, String, boolean)} when the user chose no colour.
     */
    public static final Color CLEAR = new Color(0, 0, 0, 0);

    private static final String ORANGE = "#E8770E";
    /** The size in points of the label font that counts as scale 1. */
    private static final float UNSCALED_FONT_SIZE = 12f;

    private static volatile Implementation implementation;
    private static volatile AbstractFrame mainFrame;

    private GuiUtilities() {
    }

    /**
     * Called once at start-up by the program.
     */
    public static void setImplementation(Implementation implementation) {
        GuiUtilities.implementation = implementation;
    }

    private static Implementation getImplementation() {
        Implementation current = implementation;
        if (current == null) {
            throw new IllegalStateException("GuiUtilities has no implementation yet: the program installs it at start-up");
        }
        return current;
    }

    /**
     * @return the program's main window, or null before it exists (and when running without one)
     */
    public static AbstractFrame getMainFrame() {
        return mainFrame;
    }

    /**
     * Called by the main window once it exists.
     */
    public static void setMainFrame(AbstractFrame frame) {
        mainFrame = frame;
    }

    public static boolean isDarkThemedUI() {
        return getImplementation().isDarkThemedUI();
    }

    /**
     * @return a label showing an animated "working" picture of the size in pixels
     */
    public static JLabel getAnimatedLoadingThrobber(int size) {
        return getImplementation().getDefaultThrobber(size);
    }

    /**
     * @return the contents of the system clipboard, or null if they can't be read now
     */
    public static Transferable getClipboardTransferable() {
        return getImplementation().getClipboardTransferable();
    }

    /**
     * @return what the clipboard holds in that flavor, or null if it holds nothing in that flavor
     */
    public static Object getClipboardContents(DataFlavor flavor) {
        Transferable transferable = getClipboardTransferable();
        if (transferable == null || !transferable.isDataFlavorSupported(flavor)) {
            return null;
        }
        try {
            return transferable.getTransferData(flavor);
        } catch (UnsupportedFlavorException | IOException e) {
            Logs.fine("Failed to read the clipboard as " + flavor.getHumanPresentableName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * @return the colour as an HTML colour, e.g. "#ff8000"
     */
    public static String getColorAsHtml(Color color) {
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * @return CSS rules (without the style tags) that make HTML look like the rest of the user interface
     */
    public static String getHtmlStylesheet() {
        Font font = getLabelFont();
        Color text = UIManager.getColor("Label.foreground");
        StringBuilder css = new StringBuilder();
        css.append("body { font-family: '").append(font.getFamily()).append("'; font-size: ").append(font.getSize()).append("pt;");
        if (text != null) {
            css.append(" color: ").append(getColorAsHtml(text)).append(";");
        }
        css.append(" } ");
        css.append("h1 { font-size: ").append(Math.round(font.getSize() * 1.6f)).append("pt; } ");
        css.append("h2 { font-size: ").append(Math.round(font.getSize() * 1.3f)).append("pt; } ");
        css.append(".orange { color: ").append(ORANGE).append("; }");
        return css.toString();
    }

    /**
     * @return an HTML head whose style makes HTML look like the rest of the user interface
     */
    public static String getHtmlHead() {
        return "<head><style type=\"text/css\">" + getHtmlStylesheet() + "</style></head>";
    }

    /**
     * @return an HTML head whose style makes HTML text look like the text of dialogs
     */
    public static String getDialogHtmlHead() {
        Font font = UIManager.getFont("OptionPane.messageFont");
        if (font == null) {
            font = getLabelFont();
        }
        return "<head><style type=\"text/css\">body { font-family: '" + font.getFamily() + "'; font-size: " + font.getSize() + "pt; }</style></head>";
    }

    private static Font getLabelFont() {
        Font font = UIManager.getFont("Label.font");
        return font != null ? font : new Font(Font.DIALOG, Font.PLAIN, Math.round(UNSCALED_FONT_SIZE));
    }

    /**
     * @return how much larger than usual the user interface is drawn (1 at the usual font size)
     */
    public static double getScaleFactor() {
        return Math.max(1.0, getLabelFont().getSize2D() / UNSCALED_FONT_SIZE);
    }

    public static Color getDisabledLabelForegroundColor() {
        Color color = UIManager.getColor("Label.disabledForeground");
        return color != null ? color : Color.GRAY;
    }

    /**
     * @return the look and feel's value for the key
     * @throws IllegalStateException if the look and feel has none
     */
    public static Object getUIPropertyOrCrash(String key) {
        Object value = UIManager.get(key);
        if (value == null) {
            throw new IllegalStateException("The look and feel has no value for " + key);
        }
        return value;
    }

    /**
     * @return the look and feel's value for the key, or the default if it has none
     */
    public static Object getUIPropertyOrDefault(String key, Object defaultValue) {
        Object value = UIManager.get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * @return the shortcut as people read it: e.g. "⇧⌘S" on macOS, "Ctrl+Shift+S" elsewhere; "" for no shortcut
     */
    public static String getStringForKeyStroke(KeyStroke keyStroke) {
        if (keyStroke == null) {
            return "";
        }
        int modifiers = keyStroke.getModifiers();
        String key = keyStroke.getKeyCode() != KeyEvent.VK_UNDEFINED
                ? KeyEvent.getKeyText(keyStroke.getKeyCode())
                : String.valueOf(Character.toUpperCase(keyStroke.getKeyChar()));
        StringBuilder text = new StringBuilder();
        if (SystemUtilities.isMac()) {
            if ((modifiers & InputEvent.CTRL_DOWN_MASK) != 0) {
                text.append('\u2303');
            }
            if ((modifiers & InputEvent.ALT_DOWN_MASK) != 0) {
                text.append('\u2325');
            }
            if ((modifiers & InputEvent.SHIFT_DOWN_MASK) != 0) {
                text.append('\u21e7');
            }
            if ((modifiers & InputEvent.META_DOWN_MASK) != 0) {
                text.append('\u2318');
            }
            return text.append(key).toString();
        }
        if ((modifiers & InputEvent.CTRL_DOWN_MASK) != 0) {
            text.append("Ctrl+");
        }
        if ((modifiers & InputEvent.ALT_DOWN_MASK) != 0) {
            text.append("Alt+");
        }
        if ((modifiers & InputEvent.SHIFT_DOWN_MASK) != 0) {
            text.append("Shift+");
        }
        if ((modifiers & InputEvent.META_DOWN_MASK) != 0) {
            text.append("Meta+");
        }
        return text.append(key).toString();
    }

    /**
     * @return a small help button; the caller decides what it does
     */
    public static GButton createHelpButton() {
        GButton button = new GButton("?");
        button.setToolTipText("Help");
        // the macOS look and feel draws its standard round help button for this type
        button.putClientProperty("JButton.buttonType", "help");
        return button;
    }

    /**
     * @return a small help button that shows the message in a dialog with the title
     */
    public static GButton createHelpButton(String title, String message) {
        GButton button = createHelpButton();
        button.addActionListener(e -> Dialogs.showMessageDialog(message, title, button, Dialogs.DialogIcon.INFORMATION));
        return button;
    }

    /**
     * @return where the mouse pointer is on the screen, or null if that isn't known
     */
    public static Point getAbsoluteMouseLocation() {
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        PointerInfo pointer = MouseInfo.getPointerInfo();
        return pointer != null ? pointer.getLocation() : null;
    }

    /**
     * @return the bounds of the screen that holds the largest part of the rectangle (the default screen if it is on
     * none); without screens, the rectangle itself
     */
    public static Rectangle getBoundsOfMonitorThatRectangleIsMostlyIn(Rectangle rectangle) {
        GraphicsConfiguration configuration = getConfigurationThatRectangleIsMostlyIn(rectangle);
        return configuration != null ? configuration.getBounds() : new Rectangle(rectangle);
    }

    private static GraphicsConfiguration getConfigurationThatRectangleIsMostlyIn(Rectangle rectangle) {
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsConfiguration best = environment.getDefaultScreenDevice().getDefaultConfiguration();
        long bestArea = 0;
        for (GraphicsDevice device : environment.getScreenDevices()) {
            GraphicsConfiguration configuration = device.getDefaultConfiguration();
            Rectangle overlap = configuration.getBounds().intersection(rectangle);
            long area = overlap.isEmpty() ? 0 : (long) overlap.width * overlap.height;
            if (area > bestArea) {
                bestArea = area;
                best = configuration;
            }
        }
        return best;
    }

    /**
     * Moves (and if needed shrinks) the window so that it lies within the usable area of the screen it is mostly on.
     */
    public static void ensureWindowIsOnScreen(Window window) {
        GraphicsConfiguration configuration = getConfigurationThatRectangleIsMostlyIn(window.getBounds());
        if (configuration == null) {
            return;
        }
        Rectangle usable = configuration.getBounds();
        try {
            Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
            usable = new Rectangle(usable.x + insets.left, usable.y + insets.top,
                    usable.width - insets.left - insets.right, usable.height - insets.top - insets.bottom);
        } catch (HeadlessException e) {
            return;
        }
        Rectangle bounds = window.getBounds();
        int width = Math.min(bounds.width, usable.width);
        int height = Math.min(bounds.height, usable.height);
        int x = Math.max(usable.x, Math.min(bounds.x, usable.x + usable.width - width));
        int y = Math.max(usable.y, Math.min(bounds.y, usable.y + usable.height - height));
        Rectangle fitted = new Rectangle(x, y, width, height);
        if (!fitted.equals(bounds)) {
            window.setBounds(fitted);
        }
    }

    /**
     * Gives the window the program's icon.
     */
    public static void setGeneiousWindowIcon(Window window) {
        List<Image> images = new ArrayList<>();
        for (int size : new int[]{16, 32, 64}) {
            Icon icon = IconUtilities.getIconsFromPrefix("geneious").getIcon(size);
            if (icon != null) {
                images.add(IconUtilities.createImageFromIcon(icon));
            }
        }
        window.setIconImages(images);
    }

    /**
     * Lets the user work in the window or not, e.g. while it waits for something to finish.
     */
    public static void setWindowEnabled(Window window, boolean enabled) {
        window.setEnabled(enabled);
    }

    public static void setAntialiasing(Graphics graphics, boolean antialias) {
        Graphics2D g2 = (Graphics2D) graphics;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialias ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antialias ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    /**
     * Calls the action for every component inside the container, at any depth, parents before their children.
     * The action may remove components: the children of each container are collected before it runs.
     */
    public static void traverseChildComponentsRecursive(Container container, Consumer<Component> action) {
        for (Component child : container.getComponents()) {
            action.accept(child);
            if (child instanceof Container) {
                traverseChildComponentsRecursive((Container) child, action);
            }
        }
    }

    /**
     * Removes all components from the container.
     */
    public static void removeContainerComponents(Container container) {
        container.removeAll();
        container.revalidate();
        container.repaint();
    }

    /**
     * Removes all components from the container, first calling the action for every component inside it at any
     * depth (e.g. to unregister them elsewhere).
     */
    public static void removeContainerComponents(Container container, Consumer<Component> beforeRemoval) {
        traverseChildComponentsRecursive(container, beforeRemoval);
        removeContainerComponents(container);
    }

    /**
     * Gives the text component a right-click menu with Cut, Copy, Paste and Select All.
     */
    public static void addPopupEditMenu(JTextComponent textComponent) {
        JPopupMenu menu = new JPopupMenu();
        JMenuItem cut = new JMenuItem(new DefaultEditorKit.CutAction());
        cut.setText("Cut");
        JMenuItem copy = new JMenuItem(new DefaultEditorKit.CopyAction());
        copy.setText("Copy");
        JMenuItem paste = new JMenuItem(new DefaultEditorKit.PasteAction());
        paste.setText("Paste");
        JMenuItem selectAll = new JMenuItem(new AbstractAction("Select All") {
            @Override
            public void actionPerformed(ActionEvent e) {
                textComponent.selectAll();
            }
        });
        menu.add(cut);
        menu.add(copy);
        menu.add(paste);
        menu.addSeparator();
        menu.add(selectAll);
        textComponent.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showIfPopupTrigger(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showIfPopupTrigger(e);
            }

            private void showIfPopupTrigger(MouseEvent e) {
                if (!e.isPopupTrigger()) {
                    return;
                }
                boolean hasSelection = textComponent.getSelectionStart() != textComponent.getSelectionEnd();
                cut.setEnabled(textComponent.isEditable() && hasSelection);
                copy.setEnabled(hasSelection);
                paste.setEnabled(textComponent.isEditable());
                textComponent.requestFocusInWindow();
                menu.show(textComponent, e.getX(), e.getY());
            }
        });
    }

    /**
     * Lets the user undo and redo typing in the text component with the usual shortcuts.
     */
    public static void addUndoSupport(JTextComponent textComponent) {
        UndoManager undoManager = new UndoManager();
        textComponent.getDocument().addUndoableEditListener(undoManager);
        AbstractAction undo = new AbstractAction("Undo") {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    if (undoManager.canUndo()) {
                        undoManager.undo();
                    }
                } catch (CannotUndoException ex) {
                    Logs.fine("Cannot undo: " + ex.getMessage());
                }
            }
        };
        AbstractAction redo = new AbstractAction("Redo") {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    if (undoManager.canRedo()) {
                        undoManager.redo();
                    }
                } catch (CannotRedoException ex) {
                    Logs.fine("Cannot redo: " + ex.getMessage());
                }
            }
        };
        textComponent.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, MENU_MASK), "undo");
        textComponent.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, MENU_MASK | InputEvent.SHIFT_DOWN_MASK), "redo");
        if (!SystemUtilities.isMac()) {
            textComponent.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, MENU_MASK), "redo");
        }
        textComponent.getActionMap().put("undo", undo);
        textComponent.getActionMap().put("redo", redo);
    }

    /**
     * Asks the user to choose a colour.
     *
     * @param initialColor the colour chosen at first; may be null
     * @param parent       the component to show the dialog over; may be null
     * @param allowClear   true to offer a "No Color" choice too, which returns {@link #CLEAR}
     * @return the chosen colour, {@link #CLEAR}, or null if the user cancelled
     */
    public static Color getUserSelectedColor(Color initialColor, Component parent, String title, boolean allowClear) {
        return ThreadUtilities.invokeNowOrWait(() -> {
            JColorChooser chooser = new JColorChooser(initialColor != null ? initialColor : Color.WHITE);
            String[] options = allowClear ? new String[]{"OK", "No Color", "Cancel"} : new String[]{"OK", "Cancel"};
            int choice = JOptionPane.showOptionDialog(parent, chooser, title, JOptionPane.DEFAULT_OPTION,
                    JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
            if (choice == 0) {
                return chooser.getColor();
            }
            if (allowClear && choice == 1) {
                return CLEAR;
            }
            return null;
        });
    }
}
