/*
 * Abstract dialog model: subclasses give the buttons, the default button, and continueFromDialog,
 * which decides whether the window continues.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;

abstract class TrialDialogModel {
    abstract Dialogs.DialogAction[] getActions();

    abstract Dialogs.DialogAction getDefaultAction();

    protected abstract boolean continueFromDialog(GDialog window);
}
