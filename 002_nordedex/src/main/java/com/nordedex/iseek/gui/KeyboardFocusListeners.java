/*
 * Forwards every property change from the current KeyboardFocusManager to the listeners registered
 * here, which are kept in a WeakReferenceList.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;

import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public class KeyboardFocusListeners {
    private static final WeakReferenceList<PropertyChangeListener> listeners = new WeakReferenceList<PropertyChangeListener>();

    public static void addListener(PropertyChangeListener listener)
    {
        synchronized(listeners) {
            listeners.add(listener);
        }
    }

    static {
        // One forwarder is registered when the class is first initialized, so addListener needs no
        // setup call.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                List<PropertyChangeListener> listenerList;
                // The list is copied under the lock and the listeners are called outside it, so a
                // listener can call addListener without blocking.
                synchronized (listeners) {
                    listenerList = listeners.toList();
                }
                for (PropertyChangeListener listener : listenerList)
                {
                    listener.propertyChange(evt);
                }
            }
        });
    }
}
