/*
 * Installs a factory that lets the plugin API produce ExtendedPrintable objects. Text components
 * are loaded into a fresh PrintDocumentRenderer, which is itself returned as the printable, while
 * other components are handed to DocumentPrinter. initialise() must run before the factory is
 * used.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.iseek.gui.PrintDocumentRenderer;
import com.nordedex.iseek.gui.DocumentPrinter;
import com.nordedex.obfuscation.DontObfuscateMethodNames;
import com.nordedex.obfuscation.DontRemoveUnusedMethods;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

public class ExtendedPrintableFactoryImplementation {

    /**
     * Holds no state, so one shared instance serves all callers.
     */
    private static class Implementation implements ExtendedPrintable.Factory.Implementation, DontObfuscateMethodNames, DontRemoveUnusedMethods {

        public ExtendedPrintable getExtendedPrintableForTextComponent(JTextComponent ep) {
            PrintDocumentRenderer renderer = new PrintDocumentRenderer();
            renderer.loadComponent(ep);
            return renderer;
        }

        public ExtendedPrintable createExtendedPrintable(JComponent component) {
            return DocumentPrinter.createExtendedPrintable(component);
        }
    }

    public static void initialise() {
        ExtendedPrintable.Factory.setImplementation(new Implementation());
    }
}
