package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

/**
 * Keeps the main menus and toolbar of a {@link MainMenuManager} in step with the actions and annotation
 * generators that plugins and the operation manager add to or remove from the {@link ExtensionRegistry}.
 */
class MenuExtensionListener implements ExtensionRegistry.ExtensionListener {
    final MainMenuManager menuHelper;

    MenuExtensionListener(MainMenuManager menuHelper) {
        this.menuHelper = menuHelper;
    }

    @Override
    public void actionAdded(GeneiousAction action) {
        menuHelper.addAction(action);
    }

    @Override
    public void actionRemoved(GeneiousAction action) {
        menuHelper.removeAction(action);
    }

    @Override
    public void viewerFactoryAdded(DocumentViewerFactory viewerFactory) {
        // the actions shown depend on the viewers that can be shown
        menuHelper.refreshMenuSoon();
    }

    @Override
    public void viewerFactoryRemoved(DocumentViewerFactory viewerFactory) {
        // Losing a viewer can change which actions are shown, just as adding one can.
        menuHelper.refreshMenuSoon();
    }

    @Override
    public void generatorAdded(SequenceAnnotationGenerator generator) {
        AnnotationGeneratorAction handler = new AnnotationGeneratorAction(generator);
        // The handler is kept under its generator so that generatorRemoved takes out the same
        // action object that was added. Both methods lock the map for their access.
        synchronized (menuHelper.annotationGeneratorHandlers) {
            menuHelper.annotationGeneratorHandlers.put(generator, handler);
        }
        menuHelper.addAction(handler.getAction());
    }

    @Override
    public void generatorRemoved(SequenceAnnotationGenerator generator) {
        AnnotationGeneratorAction handler;
        synchronized (menuHelper.annotationGeneratorHandlers) {
            handler = menuHelper.annotationGeneratorHandlers.remove(generator);
        }
        // A generator that was never added, or was already removed, has no handler, so nothing is
        // taken out of the menus.
        if (handler != null) {
            menuHelper.removeAction(handler.getAction());
        }
    }
}
