package com.nordedex.components;

/**
 * Told when a {@link GRichPopupWindow} goes away, and why.
 */
public interface PopupDisposeListener {

    /**
     * @param reason why the popup went away
     */
    void popupDisposed(GRichPopupWindow.DisposeReason reason);
}
