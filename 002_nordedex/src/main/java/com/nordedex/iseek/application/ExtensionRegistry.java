/*
 * Broadcasts the addition or removal of actions, document viewer factories and annotation
 * generators to listeners held in one static list shared process-wide. Each notify method calls
 * the matching listener method on every registered listener, in registration order, on the
 * caller's thread.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.util.ArrayList;
import java.util.List;

public class ExtensionRegistry {
    
    /**
     * Duplicates aren't filtered. A listener added twice is notified twice and needs two
     * removeListener calls before it stops receiving events.
     */
    private static List<ExtensionListener> listeners = new ArrayList<ExtensionListener>();
    
    public static void notifyActionAdded(GeneiousAction action) {
        for(ExtensionListener listener : listeners) {
            listener.actionAdded(action);
        }
    }

    public static void notifyActionRemoved(GeneiousAction action) {
        for(ExtensionListener listener : listeners) {
            listener.actionRemoved(action);
        }
    }

    public static void notifyViewerFactoryRemoved(DocumentViewerFactory viewerFactory) {
        for(ExtensionListener listener : listeners) {
            listener.viewerFactoryRemoved(viewerFactory);
        }
    }

    public static void notifyViewerFactoryAdded(DocumentViewerFactory viewerFactory) {
        for(ExtensionListener listener : listeners) {
            listener.viewerFactoryAdded(viewerFactory);
        }
    }

    public static void notifyGeneratorAdded(SequenceAnnotationGenerator generator) {
        for(ExtensionListener listener : listeners) {
            listener.generatorAdded(generator);
        }
    }

    public static void notifyGeneratorRemoved(SequenceAnnotationGenerator generator) {
        for(ExtensionListener listener : listeners) {
            listener.generatorRemoved(generator);
        }
    }

    public static void addListener(ExtensionListener listener) {
        listeners.add(listener);
    }
    
    public static void removeListener(ExtensionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Implementers must provide all six callbacks, since the interface declares no default
     * methods.
     */
    public interface ExtensionListener {
        public void actionAdded(GeneiousAction action);

        public void actionRemoved(GeneiousAction action);
        
        public void viewerFactoryAdded(DocumentViewerFactory viewerFactory);
        
        public void viewerFactoryRemoved(DocumentViewerFactory viewerFactory);

        public void generatorAdded(SequenceAnnotationGenerator viewerFactory);

        public void generatorRemoved(SequenceAnnotationGenerator viewerFactory);
    }
}
