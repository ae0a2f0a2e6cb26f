/*
 * Shows a bar with a download group (label and button) and a cancel group (throbber, label and
 * button). Each group is visible only while its Action is enabled. Property changes on either
 * action, and calls to setEnabled, run update to recompute visibility. The panel starts hidden
 * until update first runs.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JLabel;

public class DownloadCancelPanel extends GPanel{

    private GButton downloadButton = new GButton();
    private GButton cancelButton = new GButton();

    private Action downloadAction;
    private Action cancelAction;

    private GLabel cancelLabel = new GLabel("Downloading in progress", false);
    private GLabel downloadLabel = new GLabel("Selected sequences are only summaries", false);

    private JLabel animation = GuiUtilities.getAnimatedLoadingThrobber(16);
    private GPanel centerSpacer = new GPanel();

    public DownloadCancelPanel(Action downloadAction, Action cancelAction) {
        this.downloadAction = downloadAction;
        this.cancelAction = cancelAction;
        downloadButton.setAction(downloadAction);
        downloadButton.setText("Download Full Sequence(s)");
        cancelButton.setAction(cancelAction);
        cancelButton.setText("Cancel Downloads");
        // Any property change on either action, not only its enabled state, triggers a full
        // update.
        downloadAction.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                update();
            }
        });
        cancelAction.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                update();
            }
        });
        setLayout(new GridBagLayout());
        GridBagConstraints con = new GridBagConstraints();
        // Filler panels with weightx 1 at both ends take the spare width, so the fixed-width
        // controls sit centred.
        con.insets = new Insets(1,5,0,10);
        con.weighty = 0;
        con.fill = con.NONE;
        con.weightx = 1;
        add(new GPanel(), con);

        con.weightx = (0);
        add(downloadLabel, con);
        add(downloadButton, con);

        con.weightx = 1;
        // Added with default constraints and hidden at first; update shows it once both groups are
        // enabled together.
        add(centerSpacer);
        centerSpacer.setVisible(false);

        con.weightx =  (0);
        add(animation, con);
        add(cancelLabel, con);
        add(cancelButton, con);

        con.weightx = 1;
        // REMAINDER makes the last filler end the row.
        con.gridwidth = con.REMAINDER;
        add(new GPanel(), con);
        setVisible(false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Repeated calls with the same value do nothing.
        if(isEnabled == enabled)
            return;
        this.isEnabled = enabled;
        update();
    }
    /**
     * A separate flag: setEnabled stores it here without calling the superclass, so it only
     * controls visibility through update.
     */
    private boolean isEnabled = true;

    private void update() {
        // A disabled panel stays hidden whatever the actions' states.
        if(!isEnabled) {
            setVisible(false);
            return;
        }
        setVisible(true);
        boolean cancySet = cancelAction.isEnabled();
        boolean downSet = downloadAction.isEnabled();
        if(downSet && cancySet)
            centerSpacer.setVisible(true);
        // The panel shows if either action is enabled; with both disabled it hides, even though it
        // was made visible just above.
        setVisible(downSet || cancySet);

        downloadButton.setVisible(downSet);
        downloadLabel.setVisible(downSet);

        cancelButton.setVisible(cancySet);
        cancelLabel.setVisible(cancySet);

        // The throbber follows the cancel action, so it spins only while there are downloads to
        // cancel.
        if(cancySet) {
            animation.setVisible(true);
        } else {
            animation.setVisible(false);
        }
    }
}
