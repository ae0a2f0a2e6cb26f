package com.nordedex.components;

/**
 * The base class of the program's {@link PopupDisposeListener}s: an anonymous subclass names the type it listens
 * with in one place and overrides {@link #popupDisposed}.
 */
public abstract class PopupDisposeAdapter implements PopupDisposeListener {
}
