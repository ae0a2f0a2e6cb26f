package com.nordedex.geneious.publicapi.plugin;

import java.util.List;

import org.virion.jam.util.SimpleListener;

/**
 * An {@link ActionProvider} that passes everything on to another provider and adds the paste variants for
 * sequences. Subclasses override what they provide differently.
 */
public class ExtendedActionProvider extends ActionProvider {
    private final ActionProvider provider;

    public ExtendedActionProvider(ActionProvider provider) {
        this.provider = provider;
    }

    /**
     * @return the action that pastes sequences without their annotations, if the wrapped provider has one
     */
    public GeneiousAction getPasteWithoutAnnotationsAction() {
        return provider instanceof ExtendedActionProvider ? ((ExtendedActionProvider) provider).getPasteWithoutAnnotationsAction() : null;
    }

    /**
     * @return the action that pastes the reverse complement of sequences, if the wrapped provider has one
     */
    public GeneiousAction getPasteReverseAction() {
        return provider instanceof ExtendedActionProvider ? ((ExtendedActionProvider) provider).getPasteReverseAction() : null;
    }

    @Override
    public GeneiousAction getSaveAction() {
        return provider.getSaveAction();
    }

    @Override
    public GeneiousAction getCutAction() {
        return provider.getCutAction();
    }

    @Override
    public GeneiousAction getCopyAction() {
        return provider.getCopyAction();
    }

    @Override
    public GeneiousAction getPasteAction() {
        return provider.getPasteAction();
    }

    @Override
    public GeneiousAction getDeleteAction() {
        return provider.getDeleteAction();
    }

    @Override
    public GeneiousAction getUndoAction() {
        return provider.getUndoAction();
    }

    @Override
    public GeneiousAction getRedoAction() {
        return provider.getRedoAction();
    }

    @Override
    public GeneiousAction getSelectAllAction() {
        return provider.getSelectAllAction();
    }

    @Override
    public GeneiousAction getBackAction() {
        return provider.getBackAction();
    }

    @Override
    public GeneiousAction getForwardAction() {
        return provider.getForwardAction();
    }

    @Override
    public List<GeneiousAction> getOtherActions() {
        return provider.getOtherActions();
    }

    @Override
    public List<GeneiousAction> getExternalActions() {
        return provider.getExternalActions();
    }

    /**
     * Listens to the wrapped provider, whose actions these are.
     */
    @Override
    public void addActionsChangedListener(SimpleListener listener) {
        provider.addActionsChangedListener(listener);
    }
}
