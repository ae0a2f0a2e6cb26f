/*
 * Base for parts that build a Swing component and notify registered listeners when they change.
 * Subclasses supply createComponent and call fireChangeEvent, and getDescription returns null
 * unless overridden.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import javax.swing.JComponent;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public abstract class ChangeNotifyingComponent {
    public abstract JComponent createComponent();

    public String getDescription() {return null;}

    private SimpleListenerManager listenerManager = new SimpleListenerManager();

    public void addChangeListener(SimpleListener changeListener) {
        listenerManager.add(changeListener);
    }

    protected void fireChangeEvent() {
        listenerManager.fire();
    }

    public void removeChangeListener(SimpleListener changeListener) {
        listenerManager.remove(changeListener);
    }
}
