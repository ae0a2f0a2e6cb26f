package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.utilities.Logs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * A Swing timer with a name, so a tick that keeps the event thread busy too long is logged under it.
 */
public class NamedTimer extends Timer {

    /** A tick taking longer than this is logged. */
    private static final long SLOW_TICK_MILLIS = 500;

    private final String name;

    public NamedTimer(String name, int delayMillis, ActionListener listener) {
        super(delayMillis, null);
        this.name = name;
        if (listener != null) {
            addActionListener(listener);
        }
    }

    public String getName() {
        return name;
    }

    @Override
    protected void fireActionPerformed(ActionEvent event) {
        long start = System.nanoTime();
        super.fireActionPerformed(event);
        long millis = (System.nanoTime() - start) / 1000000;
        if (millis > SLOW_TICK_MILLIS) {
            Logs.warning("Timer " + name + " took " + millis + " ms on the event thread");
        }
    }

    @Override
    public String toString() {
        return "NamedTimer[" + name + ", " + getDelay() + " ms]";
    }
}
