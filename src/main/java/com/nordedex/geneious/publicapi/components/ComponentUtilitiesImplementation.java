package com.nordedex.geneious.publicapi.components;

import javax.swing.AbstractButton;
import java.awt.Component;
import java.awt.Container;

/**
 * The program's side of the public user interface components.
 */
public final class ComponentUtilitiesImplementation {

    private ComponentUtilitiesImplementation() {
    }

    /**
     * Associates this implementation with the public API, at start-up. In this program the public components
     * ({@link Dialogs}, {@link OptionsPanel}, {@link GeneiousActionToolbar}...) work on their own and ask the program
     * for nothing, so there is nothing to install: this deliberately does nothing.
     */
    public static void setImplementation() {
        // nothing to install: no public component delegates to the program
    }

    /**
     * Empties a toolbar that is no longer shown, so that the (often long-lived) actions of its buttons no longer
     * hold on to the buttons, and through them to the toolbar and the viewer it belonged to.
     */
    public static void clearToolbar(GeneiousActionToolbar toolbar) {
        detachButtons(toolbar);
        toolbar.removeAll();
    }

    private static void detachButtons(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton) {
                ((AbstractButton) component).setAction(null);
            }
            if (component instanceof Container) {
                detachButtons((Container) component);
            }
        }
    }
}
