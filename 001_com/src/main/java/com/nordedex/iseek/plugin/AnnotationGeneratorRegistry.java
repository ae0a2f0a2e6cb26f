/*
 * Holds the annotation generators known to the application, indexed by unique ID, along with a
 * document-operation wrapper for each one that is added to OperationManager. register rejects a
 * generator whose ID is already taken. Otherwise it stores the generator in the list and the map,
 * adds its wrapper, and notifies ExtensionRegistry. unregister undoes the same steps. The list is
 * copy-on-write and the maps are concurrent, so readers can iterate while registration runs.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.iseek.application.ExtensionRegistry;
import com.nordedex.iseek.plugin.operations.OperationManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thread safe registry for AnnotationGenerators
 */
public class AnnotationGeneratorRegistry {

    private static final List<SequenceAnnotationGenerator> generators = new CopyOnWriteArrayList<SequenceAnnotationGenerator>();
    private static final Map<String, SequenceAnnotationGenerator> generatorsById = new ConcurrentHashMap<String, SequenceAnnotationGenerator>();
    private static final Map<String, DocumentOperationAnnotationGeneratorWrapper> wrappersById = new ConcurrentHashMap<String, DocumentOperationAnnotationGeneratorWrapper>();

    public static void register(SequenceAnnotationGenerator generator) {
        String id = generator.getUniqueId();
        // A duplicate ID is reported in a dialog and the new generator is ignored, so the first
        // one stays registered.
        if(generatorsById.containsKey(id)) {
            Dialogs.showMessageDialog("There are multiple SequenceAnnotationGenerator's with ID =" + id);
            return;
        }
        generators.add(generator);
        generatorsById.put(id, generator);

        DocumentOperationAnnotationGeneratorWrapper wrapper = new DocumentOperationAnnotationGeneratorWrapper(generator);
        OperationManager.addOperation(wrapper);
        wrappersById.put(id, wrapper);
        ExtensionRegistry.notifyGeneratorAdded(generator);
    }

    public static void unregister(SequenceAnnotationGenerator generator) {
        // Only the exact instance stored under its ID is removed. A generator that was never
        // registered, or a different object sharing the ID, returns without changing anything.
        if(generator != generatorsById.get(generator.getUniqueId())) {
            return;
        }
        generatorsById.remove(generator.getUniqueId());
        OperationManager.removeOperationWithTreeWrapper(wrappersById.get(generator.getUniqueId()), true);
        generators.remove(generator);
        ExtensionRegistry.notifyGeneratorRemoved(generator);
    }

    /**
     * Returns the live copy-on-write list itself. Iterating it gives a snapshot, but a caller that
     * modifies it changes the registry's list directly.
     */
    public static List<SequenceAnnotationGenerator> getGenerators() {
        return generators;
    }

    public static SequenceAnnotationGenerator getGeneratorById(String id) {
        return generatorsById.get(id);
    }
}
