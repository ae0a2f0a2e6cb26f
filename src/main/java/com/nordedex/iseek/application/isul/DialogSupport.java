package com.nordedex.iseek.application.isul;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.isul.listeners.LicensingCallbacks;

import java.awt.Component;

/**
 * Shows what the online licensing library reports, in a dialog over the window the licensing is done from.
 */
public class DialogSupport implements LicensingCallbacks {

    @Override
    public void showMessage(String title, String message) {
        Dialogs.showMessageDialog(message, title, getParentComponent(), Dialogs.DialogIcon.WARNING);
    }

    /**
     * @return the component to show dialogs over; null for the main window
     */
    protected Component getParentComponent() {
        return null;
    }
}
