/*
 * Shows JVM heap or permanent-generation use as a custom-painted Swing progress bar whose value
 * and text are refreshed once a second by a timer. create builds the bar and fixes its maximum
 * once from the current limit. It also wires up three flags: auto-GC, toggled by Ctrl+Click;
 * lightweight, set from Shift on each click; and requested, which lets only one garbage-collection
 * thread run at a time. Plain clicks and timer ticks both go through the same release runnable.
 * Every refresh of the value and label goes through one update runnable.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.MemoryUtilities;
import com.nordedex.utilities.NamedTimer;
import com.nordedex.utilities.Utils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * Creates a progress bar that displays the current memory usage of the JVM.
 */
public class MemoryUsageBar {
    /**
     * Divisor that turns byte counts into whole megabytes; integer division truncates, so
     * 1,572,864 bytes (1.5 MB) reads as 1.
     */
    private static final int BYTES_PER_MB = 1024 * 1024;

    private static class MemoryUsageBarComponent extends JProgressBar {
        /**
         * Chosen once in the constructor; selects whether both readings come from the
         * MemoryUtilities permgen figures or from the Runtime heap figures.
         */
        private boolean isForPermGen;
        private final Color FILL_COLOR = UI.General.getBorderLightColor();

        final Runtime runtime = Runtime.getRuntime();

        public MemoryUsageBarComponent(boolean isForPermGen) {
            setUI(new BasicProgressBarUI() {
                @Override
                protected void paintDeterminate(Graphics g, JComponent c) {
                    // Painting relies on Graphics2D paint calls, so any other Graphics leaves the
                    // bar unpainted.
                    if (!(g instanceof Graphics2D)) return;

                    Insets b = progressBar.getInsets(); // area for border
                    int barRectWidth = progressBar.getWidth() - (b.right + b.left);
                    int barRectHeight = progressBar.getHeight() - (b.top + b.bottom);
                    // Skips painting when the border leaves no room, e.g. a bar 1 pixel tall with
                    // a 1-pixel top border gives an inner height of 0.
                    if (barRectWidth <= 0 || barRectHeight <= 0) {
                        return;
                    }

                    // BasicProgressBarUI scales the bar's value against its range into a pixel
                    // width; for value 1024 of maximum 4096 on a 200-pixel bar that is 50 pixels.
                    int amountFull = getAmountFull(b, barRectWidth, barRectHeight);
                    Graphics2D g2 = (Graphics2D) g;

                    // Background fills the whole inner area first, so the fill drawn next covers
                    // only the used part.
                    g2.setPaint(UI.General.getPanelLightColor());
                    g2.fillRect(b.left, b.top, barRectWidth, barRectHeight);

                    g2.setPaint(FILL_COLOR);
                    g2.fillRect(b.left, b.top, amountFull, barRectHeight);
                    g2.setPaint(UI.General.getBorderLightColor());
                    g2.drawRect(amountFull, b.top, 1, barRectHeight);

                    if (progressBar.isStringPainted()) {
                        paintString(g, b.left, b.top, barRectWidth, barRectHeight, amountFull, b);
                    }
                }

                @Override
                protected Color getSelectionForeground() {
                    return UI.General.getTextStatusColor();
                }

                @Override
                protected Color getSelectionBackground() {
                    return getSelectionForeground();
                }
            });
            this.isForPermGen = isForPermGen;
        }

        /**
         * Read once by create to fix the bar's maximum, e.g. 4,294,967,296 bytes gives 4096.
         */
        public int getMaxMemoryInMB() {
            return (int) ((isForPermGen ? MemoryUtilities.getMaxPermGen() : runtime.maxMemory()) / BYTES_PER_MB);
        }

        /**
         * Heap in use is allocated total minus free, e.g. 512 MB total with 128 MB free gives 384.
         */
        public int getUsedMemoryInMB() {
            return (int)  ((isForPermGen ? MemoryUtilities.getUsedPermGen() : (runtime.totalMemory() - runtime.freeMemory())) / BYTES_PER_MB);
        }
    }

    /**
     * Creates a new memory usage bar.
     *
     * @param font the font the bar should use.
     * @param displayPermGen Whether to display the maximum permgen space, rather than the maximum memory.
     * @return the component as a JComponent.
     */
    public static JComponent create(final Font font, final boolean displayPermGen) {
        final MemoryUsageBarComponent progressBar = new MemoryUsageBarComponent(displayPermGen);

        // Only a 1-pixel line along the top is drawn, so the insets are 1 at the top and 0
        // elsewhere.
        progressBar.setBorder(new MatteBorder(1, 0, 0, 0, UI.General.getBorderLightColor()));

        progressBar.setOpaque(false);
        progressBar.setFont(font);

        progressBar.setMinimum(0);
        progressBar.setStringPainted(true);
        // Captured once: neither the maximum nor the "/ max" part of the label follows later
        // changes to the limit.
        final int max = progressBar.getMaxMemoryInMB();

        // Toggled by Ctrl+Click; while true, each timer tick requests a release and plain clicks
        // do nothing.
        final AtomicBoolean autoGc = new AtomicBoolean(false);
        // Set from the Shift key on every click, so it keeps the last click's choice for both
        // manual and automatic releases.
        final AtomicBoolean lightweight = new AtomicBoolean(false);
        progressBar.setMaximum(max);

        // Sets the value and text such as "384 / 4096 MB Memory", with both numbers formatted by
        // commaFormat.
        final Runnable updateLabel = () -> {
            final int val = progressBar.getUsedMemoryInMB();
            progressBar.setValue(val);
            progressBar.setString(StringUtilities.commaFormat(val) + " / " + StringUtilities.commaFormat(max) + " MB " + (displayPermGen ? "PermGen" : "Memory"));
        };

        // True from the moment a release thread starts until its final label update has run on the
        // event thread; a click or tick in between returns at once, so releases never overlap.
        final AtomicBoolean requested = new AtomicBoolean(false);
        final Runnable releaseMemory = new Runnable() {
            public synchronized void run() {
                if (requested.get()) {
                    return;
                }
                requested.set(true);
                // Collection runs on its own thread so the sleeps don't block the caller, which
                // for clicks is the event thread.
                new Thread("Request garbage collection") {
                    @Override
                    public void run() {
                        // A light release only asks the JVM to collect; the full release calls
                        // ListSearch.releaseUnusedMemory first, and both then collect again after
                        // 100 ms.
                        if (lightweight.get()) {
                            System.gc();
                        } else {
                            ListSearch.releaseUnusedMemory();
                        }
                        ThreadUtilities.sleep(100);
                        System.gc();
                        // The wait lets the collection settle before updateLabel takes its
                        // reading.
                        ThreadUtilities.sleep(200);

                        // Reset on the event thread after the label is updated, so the next
                        // request can start only once this one's result is shown.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                updateLabel.run();
                                requested.set(false);
                            }
                        });
                    }
                }.start();
            }
        };

        String baseTooltip = "<html>Displays current memory usage. Used memory is released periodically rather than immediately after a task finishes.<br>"
                + "Click to request an immediate release of known unused memory.";
        String tooltip = baseTooltip + "<br>Shift+Click for a less effective light-weight memory release.";
        // Restricted builds leave the Ctrl+Click hint out of the tooltip.
        if (!ProductName.isRestrictedBuild()) {
           tooltip += " Ctrl+Click to toggle automatic gc.";
        }
        progressBar.setToolTipText(tooltip + "</html>");
        progressBar.addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent e) {
                // Recorded before the Ctrl check, so a Ctrl+Shift click also changes the
                // light/full choice used by later automatic releases.
                lightweight.set((e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0);
                if ((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0) { // ctrl-click
                    autoGc.set(!autoGc.get());
                } else {
                    if (!autoGc.get()) {
                        progressBar.setString("Manual Cleanup" + (lightweight.get() ? " Lightly" : ""));
                        // Paints the "Manual Cleanup" text at once, instead of waiting for the
                        // event loop to repaint.
                        progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
                        releaseMemory.run();
                    }
                }
            }

            public void mousePressed(MouseEvent e) {
            }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }
        });
        progressBar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        ActionListener timerListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Queues the release on the event thread; if one is still running, the requested
                // flag makes it return without starting another.
                if (autoGc.get()) {
                    SwingUtilities.invokeLater(releaseMemory);
                }
                updateLabel.run();
            }
        };

        // Without a display no timer is started, so the bar is never refreshed.
        if (!Utils.isHeadless()) {
            new NamedTimer("MemoryUsageBarTimer", 1000, timerListener).start();
        }

        return progressBar;
    }
}
