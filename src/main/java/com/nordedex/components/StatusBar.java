package com.nordedex.components;

import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.components.AnimatedLoadingThrobber;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import org.virion.jam.panels.StatusProvider;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.text.NumberFormat;

/**
 * The bar under a list of documents: a padlock when the documents can't be changed, a busy indicator, the status
 * of what is being done (from a {@link StatusProvider}, with a button that stops it), a message from the source,
 * the number of documents shown and selected, and room for the filter field and the document columns button.
 * It may be told things from any thread.
 */
public class StatusBar extends GPanel {

    /** The status of a provider that is working. */
    private static final int STATUS_WORKING = 1;
    private static final int THROBBER_SIZE = 16;

    private final JLabel padlockLabel = new GLabel(new PadlockIcon());
    private final JLabel busyLabel = new AnimatedLoadingThrobber(THROBBER_SIZE).createComponent();
    private final JLabel statusLabel = new GLabel();
    private final JButton stopButton = new GButton("Stop");
    private final JLabel extraMessageLabel = new GLabel();
    private final JLabel countLabel = new GLabel();
    private final GPanel rightPanel = new GPanel(new FlowLayout(FlowLayout.RIGHT, LookAndFeelUtilities.getStandardGap(), 0));
    private StatusProvider statusProvider;
    private boolean serviceBusy = false;
    private boolean providerWorking = false;
    private JComponent filterPanel;
    private JButton documentColumnsButton;

    public StatusBar() {
        super(new BorderLayout(LookAndFeelUtilities.getStandardGap(), 0));
        int gap = LookAndFeelUtilities.getStandardGap();
        setBorder(BorderFactory.createEmptyBorder(gap, LookAndFeelUtilities.getPadding(), gap, LookAndFeelUtilities.getPadding()));
        for (JLabel label : new JLabel[]{statusLabel, extraMessageLabel, countLabel}) {
            label.setFont(UI.Misc.getStatusBarFont());
            label.setForeground(UI.General.getTextSecondaryColor());
        }
        padlockLabel.setToolTipText("These documents can't be changed");
        padlockLabel.setVisible(false);
        busyLabel.setVisible(false);
        stopButton.setVisible(false);
        stopButton.addActionListener(e -> {
            StatusProvider provider = statusProvider;
            if (provider != null) {
                provider.statusButtonPressed();
            }
        });

        GPanel left = new GPanel(new FlowLayout(FlowLayout.LEFT, LookAndFeelUtilities.getStandardGap(), 0));
        left.add(padlockLabel);
        left.add(busyLabel);
        left.add(statusLabel);
        left.add(stopButton);
        left.add(extraMessageLabel);
        rightPanel.add(countLabel);
        add(left, BorderLayout.CENTER);
        add(rightPanel, BorderLayout.EAST);
        setMinimumSize(new Dimension(0, UI.Misc.getStatusBarHeight()));
    }

    /**
     * Shows the status of another provider from now on (the previous one is no longer listened to).
     */
    public void setStatusProvider(StatusProvider provider) {
        ThreadUtilities.invokeNowOrLater(() -> {
            statusProvider = provider;
            if (provider != null) {
                provider.addStatusListener((status, text) -> ThreadUtilities.invokeNowOrLater(() -> {
                    if (statusProvider == provider) {
                        showStatus(status, text);
                    }
                }));
                showStatus(provider.getStatus(), provider.getStatusText());
            } else {
                showStatus(0, "");
            }
        });
    }

    /**
     * Clears the status message and the message from the source.
     */
    public void clearStatus() {
        ThreadUtilities.invokeNowOrLater(() -> {
            statusLabel.setText("");
            extraMessageLabel.setText("");
        });
    }

    /**
     * Shows a message from the source of the documents beside the status; null or empty for none.
     */
    public void setExtraMessage(String message) {
        ThreadUtilities.invokeNowOrLater(() -> extraMessageLabel.setText(message == null ? "" : message));
    }

    /**
     * Shows or hides the busy indicator for the source being busy.
     */
    public void setBusy(boolean busy) {
        ThreadUtilities.invokeNowOrLater(() -> {
            serviceBusy = busy;
            updateBusy();
        });
    }

    /**
     * Shows or hides the padlock that says the documents can't be changed.
     */
    public void setPadlockVisible(boolean visible) {
        ThreadUtilities.invokeNowOrLater(() -> padlockLabel.setVisible(visible));
    }

    /**
     * Shows how many documents are selected, shown (after filtering) and there in all.
     */
    public void setDocumentCounts(int selected, int shown, int total) {
        ThreadUtilities.invokeNowOrLater(() -> countLabel.setText(formatCounts(selected, shown, total)));
    }

    private static String formatCounts(int selected, int shown, int total) {
        NumberFormat format = NumberFormat.getIntegerInstance();
        StringBuilder text = new StringBuilder();
        if (shown == total) {
            text.append(format.format(total)).append(total == 1 ? " document" : " documents");
        } else {
            text.append("Showing ").append(format.format(shown)).append(" of ").append(format.format(total))
                    .append(total == 1 ? " document" : " documents");
        }
        if (selected > 0) {
            text.append(" (").append(format.format(selected)).append(" selected)");
        }
        return text.toString();
    }

    /**
     * Shows the filter field at the right of the bar, in place of the one shown before (a component can be shown in
     * only one place, so the field moves here from another bar).
     *
     * @param filterPanel the filter field; null for none
     */
    public void setFilterPanel(JComponent filterPanel) {
        ThreadUtilities.invokeNowOrLater(() -> {
            if (this.filterPanel != null) {
                rightPanel.remove(this.filterPanel);
            }
            this.filterPanel = filterPanel;
            if (filterPanel != null) {
                rightPanel.add(filterPanel, 0);
            }
            rightPanel.revalidate();
            rightPanel.repaint();
        });
    }

    /**
     * Shows the button that chooses the document columns at the right end of the bar.
     */
    public void setDocumentColumnsButton(JButton button) {
        ThreadUtilities.invokeNowOrLater(() -> {
            if (documentColumnsButton != null) {
                rightPanel.remove(documentColumnsButton);
            }
            documentColumnsButton = button;
            if (button != null) {
                rightPanel.add(button);
            }
            rightPanel.revalidate();
            rightPanel.repaint();
        });
    }

    private void showStatus(int status, String text) {
        providerWorking = status == STATUS_WORKING;
        String shown = text == null ? "" : text;
        // a status may be marked up (a greyed hint) without the <html> that a label needs to render it
        statusLabel.setText(shown.isEmpty() || shown.startsWith("<html>") ? shown : "<html>" + shown + "</html>");
        stopButton.setVisible(providerWorking);
        updateBusy();
    }

    private void updateBusy() {
        busyLabel.setVisible(serviceBusy || providerWorking);
    }

    /**
     * A small closed padlock in the secondary text colour.
     */
    private static final class PadlockIcon implements Icon {
        private static final int SIZE = 12;

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(UI.General.getTextSecondaryColor());
                g2.setStroke(new BasicStroke(1.5f));
                g2.drawArc(x + 3, y + 1, SIZE - 6, SIZE - 4, 0, 180);
                g2.drawLine(x + 3, y + 1 + (SIZE - 4) / 2, x + 3, y + SIZE / 2);
                g2.drawLine(x + SIZE - 3, y + 1 + (SIZE - 4) / 2, x + SIZE - 3, y + SIZE / 2);
                g2.fillRoundRect(x + 1, y + SIZE / 2, SIZE - 2, SIZE / 2, 2, 2);
            } finally {
                g2.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return SIZE;
        }

        @Override
        public int getIconHeight() {
            return SIZE;
        }
    }
}
