/*
 * Shows a status message next to a loading throbber, fed either by registered StatusProvider
 * objects or by explicit setStatus calls. Every writer updates statusText and isWorking while
 * holding the statusUpdater lock and schedules statusUpdater through CallSoon with a delay of 200,
 * which then rebuilds the label's HTML on the event thread. setStatus takes over from providers
 * until clearStatus hands control back.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;

import javax.swing.Box;
import javax.swing.JLabel;

import org.virion.jam.panels.StatusListener;
import org.virion.jam.panels.StatusProvider;

/**
 * Panel that displays a status message, with a loading indicator while work is in progress.
 */
public class StatusPanel extends GPanel {
    /**
     * Turns on antialiasing before the normal label painting.
     */
    final JLabel label = new JLabel() {
        @Override
        protected void paintComponent(Graphics g) {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            super.paintComponent(g);
        }

    };
    String statusText = "";
    boolean isWorking = false;
    final JLabel workingIcon;

    /**
     * True between setStatus and clearStatus; while set, provider updates and
     * clearStatusProviderStatus are ignored.
     */
    private boolean ignoreStatusProvider = false;

    public StatusPanel() {
        workingIcon = GuiUtilities.getAnimatedLoadingThrobber(20);
        setLayout(new GridBagLayout());
        add(workingIcon);
        add(Box.createRigidArea(new Dimension(20,0)));
        add(label);
    }

    public void addStatusProvider(StatusProvider statusProvider) {
        // A null provider only blanks the label; otherwise each call registers one more listener,
        // and none is removed here.
        if (statusProvider == null) {
            label.setText("");
            return;
        }
        
        statusProvider.addStatusListener(new StatusListener() {
            public void statusChanged(int i, String newStatus) {
                synchronized(statusUpdater) {
                    if(ignoreStatusProvider) {
                        return;
                    }
                    statusText = newStatus;
                    // A status code of 1 shows the throbber; any other value hides it.
                    isWorking = i == 1;
                    CallSoon.add(statusUpdater, 200, false);
                }
            }
        });
    }

    public void setStatus(boolean isWorking, String newStatus) {
        synchronized(statusUpdater) {
            ignoreStatusProvider = true;
            this.statusText = newStatus;
            this.isWorking = isWorking;
            CallSoon.add(statusUpdater, 200, true);
        }
    }

    public void clearStatus() {
        synchronized(statusUpdater) {
            this.statusText = "";
            this.isWorking = false;
            CallSoon.add(statusUpdater, 200, true);
            // Reset within the same lock after the blank status is scheduled, so providers resume
            // from an empty display.
            ignoreStatusProvider = false;
        }
    }

    public void clearStatusProviderStatus() {
        synchronized(statusUpdater) {
            if(!ignoreStatusProvider) {
                this.statusText = "";
                this.isWorking = false;
                CallSoon.add(statusUpdater, 200, true);
            }
        }
    }

    /**
     * Doubles as the lock guarding the status fields; it runs the Swing update through
     * invokeNowOrLater so the label is changed on the event thread.
     */
    private final Runnable statusUpdater = new Runnable() {
        public void run() {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    workingIcon.setVisible(isWorking);

                    // Text is enlarged to 170% on Java 17 or later and 120% before that, and
                    // centered only when not working.
                    String html = "<html><div style=\"font-size: "+ (SystemUtilities.isJava17OrLater() ? "170" : "120") +"%;"+(isWorking ? "" : " text-align: center;")+"\">";
                    // Separators become line breaks, e.g. "Loading, please wait. Done" becomes
                    // "Loading<br>please wait.<br>Done".
                    html += statusText.
                            replace(", ", "<br>").
                            replace(". ", ".<br>").
                            replace("\n","<br>\n").
                            replace(" - ", "<br>");
                    html+="</div></html>";
                    label.setText(html);
                }
            });
        }
    };

    public String getStatus() {
        return statusText;
    }
}
