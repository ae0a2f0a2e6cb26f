package com.nordedex.components;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A popup window that can hold any component (buttons, lists, panels), unlike a popup menu. It does not take the
 * keyboard focus, so the component it was opened from (its owner, e.g. a search field) keeps it. It goes away when
 * the user clicks outside it, when the focus leaves its owner or its window, when the program closes it, and, if
 * it is dismissible, when the mouse stays away from it for a while.
 */
public class GRichPopupWindow {

    /**
     * Which edge of the popup stays put when it is resized or pushed back onto the screen.
     */
    public enum ClampOrientation {
        /** The left edge stays put; the popup grows to the right. */
        LEFT,
        /** The right edge stays put; the popup grows to the left. */
        RIGHT
    }

    /**
     * Why a popup went away.
     */
    public enum DisposeReason {
        /** The focus left the popup's owner component or window. */
        FOCUS_LOST,
        /** The user pressed the mouse outside the popup. */
        MOUSE_CLICK_OUT_OF_BOUNDS,
        /** The popup is dismissible and the mouse stayed away from it for the hide delay. */
        MOUSE_EXITED,
        /** The program closed it. */
        CLOSED
    }

    private final JComponent content;
    private final List<PopupDisposeListener> disposeListeners = new CopyOnWriteArrayList<>();
    private final SimpleListenerManager closedListeners = new SimpleListenerManager();
    private JWindow window;
    private JComponent anchor;
    private JComponent ownerComponent;
    private ClampOrientation clampOrientation = ClampOrientation.LEFT;
    private boolean pushedLeft = false;
    private boolean dismissible = false;
    private int hideDelay = 500;
    private Timer hideTimer;
    private boolean closed = false;
    private Dimension popupSize;

    private final AWTEventListener mouseListener = this::mouseEventAnywhere;
    private final PropertyChangeListener focusOwnerListener = evt -> focusOwnerChanged((Component) evt.getNewValue());
    private final WindowAdapter anchorWindowListener = new WindowAdapter() {
        @Override
        public void windowLostFocus(WindowEvent e) {
            if (e.getOppositeWindow() == null || !isInside(e.getOppositeWindow())) {
                close(DisposeReason.FOCUS_LOST);
            }
        }

        @Override
        public void windowClosed(WindowEvent e) {
            close(DisposeReason.CLOSED);
        }
    };

    /**
     * @param content what the popup shows; it is sized to its preferred size
     */
    public GRichPopupWindow(JComponent content) {
        this.content = content;
        this.popupSize = content.getPreferredSize();
    }

    /**
     * Sets which edge of the popup stays put; see {@link ClampOrientation}.
     */
    public void setClampOrientation(ClampOrientation clampOrientation) {
        this.clampOrientation = clampOrientation;
    }

    /**
     * @return true if the popup's right edge is held in place (so it extends to the left), either by its
     * {@link ClampOrientation} or because it was pushed left to fit on the screen
     */
    public boolean isRightClamped() {
        return clampOrientation == ClampOrientation.RIGHT || pushedLeft;
    }

    /**
     * Sets the component the popup belongs to (e.g. the search field it shows results for): clicks on it do not
     * close the popup, and the popup closes when the focus leaves it.
     */
    public void setOwnerComponent(JComponent ownerComponent) {
        this.ownerComponent = ownerComponent;
    }

    /**
     * @param dismissible true to close the popup when the mouse stays away from it (and from the component it was
     *                    opened from) for the hide delay
     */
    public void setDismissible(boolean dismissible) {
        this.dismissible = dismissible;
    }

    /**
     * @param milliseconds how long the mouse may stay away from a dismissible popup before it closes
     */
    public void setHideDelay(int milliseconds) {
        this.hideDelay = milliseconds;
    }

    /**
     * Adds a listener told when the popup goes away, whatever the reason.
     */
    public void addClosedListener(SimpleListener listener) {
        closedListeners.add(listener);
    }

    /**
     * Adds a listener told when the popup goes away, with the reason.
     */
    public void addDisposeListener(PopupDisposeListener listener) {
        disposeListeners.add(listener);
    }

    /**
     * @return the size of the popup: its content's preferred size until it is sized otherwise
     */
    public Dimension getPopupSize() {
        return new Dimension(popupSize);
    }

    /**
     * Changes the popup's width, keeping the edge given by the clamp orientation in place.
     */
    public void setPopupWidth(int width) {
        resize(new Dimension(width, popupSize.height));
    }

    /**
     * Changes the popup's height, keeping its top edge in place.
     */
    public void setPopupHeight(int height) {
        resize(new Dimension(popupSize.width, height));
    }

    /**
     * @return where the popup's top left corner is on the screen
     */
    public Point getLocationOnScreen() {
        if (window != null && window.isShowing()) {
            return window.getLocationOnScreen();
        }
        return window != null ? window.getLocation() : new Point();
    }

    /**
     * Shows the popup with its top left corner at (x, y) in the anchor's coordinates, moved as needed to fit on the
     * screen.
     */
    public void show(JComponent anchor, int x, int y) {
        showRelativeTo(anchor, x, y);
    }

    /**
     * Shows the popup, or moves it if it is showing, with its top left corner at (x, y) in the anchor's
     * coordinates, moved as needed to fit on the screen.
     */
    public void showRelativeTo(JComponent anchor, int x, int y) {
        if (closed) {
            return;
        }
        Window anchorWindow = SwingUtilities.getWindowAncestor(anchor);
        if (window == null || this.anchor != anchor || window.getOwner() != anchorWindow) {
            disposeWindow();
            this.anchor = anchor;
            window = new JWindow(anchorWindow);
            window.setFocusableWindowState(false);
            window.setType(Window.Type.POPUP);
            window.getContentPane().add(content);
            if (anchorWindow != null) {
                anchorWindow.addWindowFocusListener(anchorWindowListener);
                anchorWindow.addWindowListener(anchorWindowListener);
            }
            long mask = AWTEvent.MOUSE_EVENT_MASK | (dismissible ? AWTEvent.MOUSE_MOTION_EVENT_MASK : 0);
            Toolkit.getDefaultToolkit().addAWTEventListener(mouseListener, mask);
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner", focusOwnerListener);
        }
        Point origin = anchor.isShowing() ? anchor.getLocationOnScreen() : new Point();
        placeAt(new Rectangle(origin.x + x, origin.y + y, popupSize.width, popupSize.height));
        window.setVisible(true);
    }

    /**
     * Hides the popup without closing it; {@link #show} shows it again.
     */
    public void hidePopup() {
        if (window != null) {
            window.setVisible(false);
        }
        stopHideTimer();
    }

    /**
     * Closes the popup, telling the listeners it was closed by the program.
     */
    public void closePopup() {
        close(DisposeReason.CLOSED);
    }

    /**
     * Closes the popup and frees its window.
     */
    public void dispose() {
        close(DisposeReason.CLOSED);
    }

    private void close(DisposeReason reason) {
        if (closed) {
            return;
        }
        closed = true;
        stopHideTimer();
        disposeWindow();
        for (PopupDisposeListener listener : disposeListeners) {
            listener.popupDisposed(reason);
        }
        closedListeners.fire();
    }

    private void disposeWindow() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(mouseListener);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener("permanentFocusOwner", focusOwnerListener);
        if (window != null) {
            Window owner = window.getOwner();
            if (owner != null) {
                owner.removeWindowFocusListener(anchorWindowListener);
                owner.removeWindowListener(anchorWindowListener);
            }
            window.setVisible(false);
            window.getContentPane().remove(content);
            window.dispose();
            window = null;
        }
    }

    private void resize(Dimension size) {
        if (window == null) {
            popupSize = size;
            return;
        }
        Rectangle bounds = window.getBounds();
        int x = isRightClamped() ? bounds.x + bounds.width - size.width : bounds.x;
        popupSize = size;
        placeAt(new Rectangle(x, bounds.y, size.width, size.height));
    }

    /**
     * Puts the window at the given bounds, moved onto the screen they are mostly on.
     */
    private void placeAt(Rectangle wanted) {
        Rectangle screen = GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(wanted);
        Rectangle bounds = new Rectangle(wanted);
        pushedLeft = false;
        if (bounds.x + bounds.width > screen.x + screen.width) {
            bounds.x = screen.x + screen.width - bounds.width;
            pushedLeft = true;
        }
        if (bounds.x < screen.x) {
            bounds.x = screen.x;
        }
        if (bounds.y + bounds.height > screen.y + screen.height) {
            bounds.y = Math.max(screen.y, screen.y + screen.height - bounds.height);
        }
        window.setBounds(bounds);
        window.validate();
    }

    /**
     * @return true if the component is in the popup (or in a popup menu opened from it), in its owner component, or
     * in the component it was shown from
     */
    private boolean isInside(Component component) {
        Component c = component;
        while (c != null) {
            if (c == window || c == ownerComponent || c == anchor) {
                return true;
            }
            c = c instanceof JPopupMenu ? ((JPopupMenu) c).getInvoker() : c.getParent();
        }
        return false;
    }

    private void mouseEventAnywhere(AWTEvent event) {
        if (!(event instanceof MouseEvent) || window == null || !window.isVisible()) {
            return;
        }
        MouseEvent mouseEvent = (MouseEvent) event;
        Component source = mouseEvent.getComponent();
        if (mouseEvent.getID() == MouseEvent.MOUSE_PRESSED) {
            if (!isInside(source)) {
                close(DisposeReason.MOUSE_CLICK_OUT_OF_BOUNDS);
            }
        } else if (dismissible) {
            boolean pointerInside = mouseEvent.getID() != MouseEvent.MOUSE_EXITED && isInside(source);
            if (pointerInside) {
                stopHideTimer();
            } else if (hideTimer == null) {
                hideTimer = new Timer(hideDelay, e -> hideTimerFired());
                hideTimer.setRepeats(false);
                hideTimer.start();
            }
        }
    }

    /**
     * The mouse was last seen outside the popup a hide delay ago: close it unless the pointer is back over it.
     */
    private void hideTimerFired() {
        hideTimer = null;
        if (window == null) {
            return;
        }
        Point pointer = GuiUtilities.getAbsoluteMouseLocation();
        boolean overPopup = pointer != null && window.getBounds().contains(pointer);
        boolean overAnchor = false;
        if (pointer != null && anchor != null && anchor.isShowing()) {
            Point anchorOrigin = anchor.getLocationOnScreen();
            overAnchor = new Rectangle(anchorOrigin, anchor.getSize()).contains(pointer);
        }
        if (!overPopup && !overAnchor) {
            close(DisposeReason.MOUSE_EXITED);
        }
    }

    private void stopHideTimer() {
        if (hideTimer != null) {
            hideTimer.stop();
            hideTimer = null;
        }
    }

    private void focusOwnerChanged(Component newFocusOwner) {
        if (ownerComponent != null && newFocusOwner != null && !isInside(newFocusOwner)) {
            close(DisposeReason.FOCUS_LOST);
        }
    }
}
