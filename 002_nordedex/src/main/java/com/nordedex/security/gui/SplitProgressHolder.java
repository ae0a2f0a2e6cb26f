/*
 * Wraps a parent progress listener in five sub-listeners, each handed out once to a stage of
 * startup. The constructor marks the parent indeterminate, posts a starting message, splits the
 * parent by weights, and wraps each part so its updates run on the Swing event thread. The take
 * methods can be called in any order, and each one clears its slot.
 */
package com.nordedex.security.gui;

import com.nordedex.geneious.common.ProductName;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

/**
 * Splits a progress listener into five parts whose updates are posted to the event dispatch thread.
 * Each part can be taken only once; later takes return {@link ProgressListener#EMPTY}.
 */
public class SplitProgressHolder {
    private final jebl.util.ProgressListener parent;
    private jebl.util.ProgressListener first, second, third, fourth, fifth;

    public SplitProgressHolder(jebl.util.ProgressListener parent) {
        this.parent = parent;
        parent.setIndeterminateProgress();
        parent.setMessage("Starting " + ProductName.getName() + "...");
        // The weights give each of the last two parts one tenth of the weight of each of the first
        // three.
        List<ProgressListener> list =
                com.nordedex.utilities.Utils.createSplitProgress(parent, 1.0, 1.0, 1.0, 0.1, 0.1)
                        .stream()
                        .map(listener -> new jebl.util.ProgressListener.Wrapper(listener) {
                            @Override
                            protected void _setProgress(double fractionCompleted) {
                                // Updates are deferred with invokeLater, so any thread can report
                                // progress without touching Swing state directly.
                                SwingUtilities.invokeLater(() -> listener.setProgress(fractionCompleted));
                            }

                            @Override
                            protected void _setMessage(String message) {
                                SwingUtilities.invokeLater(() -> super._setMessage(message));
                            }
                        }).collect(Collectors.toList());
        // Requires the split to return at least five listeners; with fewer, list.get throws
        // IndexOutOfBoundsException.
        int i = 0;
        first = list.get(i++);
        second = list.get(i++);
        third = list.get(i++);
        fourth = list.get(i++);
        fifth = list.get(i++);
    }

    /**
     * Returns the current listener and leaves EMPTY in its place, so a second take gets a listener
     * that ignores updates.
     */
    public ProgressListener takeSecond() {
        ProgressListener lower = second;
        second = ProgressListener.EMPTY;
        return lower;
    }

    public ProgressListener takeThird() {
        ProgressListener lower = third;
        third = ProgressListener.EMPTY;
        return lower;
    }

    public ProgressListener takeFourth() {
        ProgressListener lower = fourth;
        fourth = ProgressListener.EMPTY;
        return lower;
    }

    public ProgressListener takeFifth() {
        ProgressListener lower = fifth;
        fifth = ProgressListener.EMPTY;
        return lower;

    }

    public ProgressListener takeFirst() {
        ProgressListener lower = first;
        first = ProgressListener.EMPTY;
        return lower;
    }
}
