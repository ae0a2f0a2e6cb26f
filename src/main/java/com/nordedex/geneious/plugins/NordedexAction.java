package com.nordedex.geneious.plugins;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.License;

import java.awt.Component;
import java.awt.event.ActionEvent;

/**
 * The program's own actions. Subclasses do their work in {@link #actionDone(ActionEvent)}.
 * <p>
 * An action can be semi-disabled: it stays enabled, so the user can still choose it, but instead of running it tells
 * the user why it can't run now (for example because the selected documents don't suit it), with the message set by
 * {@link #setSemiDisabledMessage(String)}. An action that needs a licence ({@link #isProOnly()}) tells the user it is
 * restricted instead of running while there is no active licence.
 */
public abstract class NordedexAction extends GeneiousAction {

    private volatile boolean semiDisabled = false;
    private volatile String semiDisabledMessage = null;

    public NordedexAction(GeneiousActionOptions options) {
        super(options);
    }

    /**
     * Does what the action is for; called when it is performed and isn't semi-disabled.
     *
     * @param e the event that performed the action; may be null
     */
    public abstract void actionDone(ActionEvent e);

    /**
     * Runs {@link #actionDone(ActionEvent)}, or, if the action is semi-disabled or needs a licence there isn't, tells
     * the user why it can't run.
     *
     * @param e the event that performed the action; may be null
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Component parent = e != null && e.getSource() instanceof Component ? (Component) e.getSource() : null;
        if (isProOnly() && !License.isProVersion()) {
            Dialogs.showMessageDialog(getName() + " is " + License.restrictedName(false) + " because you don't have an active license.",
                    getName(), parent, Dialogs.DialogIcon.INFORMATION);
            return;
        }
        if (semiDisabled) {
            String message = semiDisabledMessage != null ? semiDisabledMessage : getName() + " can't be used at the moment.";
            Dialogs.showMessageDialog(message, getName(), parent, Dialogs.DialogIcon.INFORMATION);
            return;
        }
        actionDone(e);
    }

    /**
     * @param semiDisabled true to have the action tell the user why it can't run instead of running
     */
    public void setSemiDisabled(boolean semiDisabled) {
        this.semiDisabled = semiDisabled;
    }

    public boolean isSemiDisabled() {
        return semiDisabled;
    }

    /**
     * @param message what the user is told when choosing the action while it is semi-disabled; may be HTML
     */
    public void setSemiDisabledMessage(String message) {
        this.semiDisabledMessage = message;
    }
}
