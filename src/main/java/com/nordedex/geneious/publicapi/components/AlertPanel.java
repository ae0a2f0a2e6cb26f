package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.laf.UI;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * A box that shows an alert (a bold title with an optional description, an icon and a tint for its level), a
 * loading wheel, or nothing.
 */
public class AlertPanel extends GPanel {

    /**
     * How serious an alert is; sets its icon and colour.
     */
    public enum AlertLevel {
        INFO("OptionPane.informationIcon", new Color(0, 99, 225)),
        WARNING("OptionPane.warningIcon", new Color(230, 160, 0)),
        ERROR("OptionPane.errorIcon", new Color(210, 40, 40));

        private final String iconKey;
        private final Color color;

        AlertLevel(String iconKey, Color color) {
            this.iconKey = iconKey;
            this.color = color;
        }
    }

    /**
     * How the text of an alert is aligned.
     */
    public enum TextAlign {
        LEFT(SwingConstants.LEFT), CENTER(SwingConstants.CENTER);

        private final int swingAlignment;

        TextAlign(int swingAlignment) {
            this.swingAlignment = swingAlignment;
        }
    }

    private final TextAlign textAlign;
    private final JLabel iconLabel = new JLabel();
    private final GLabel textLabel = new GLabel();
    private JLabel loadingLabel;

    public AlertPanel() {
        this(TextAlign.CENTER);
    }

    public AlertPanel(TextAlign textAlign) {
        super(new BorderLayout(LookAndFeelUtilities.getPadding(), 0));
        this.textAlign = textAlign;
        textLabel.setHorizontalAlignment(textAlign.swingAlignment);
        iconLabel.setVerticalAlignment(SwingConstants.TOP);
        add(iconLabel, BorderLayout.WEST);
        add(textLabel, BorderLayout.CENTER);
        showNothing();
    }

    /**
     * Shows an alert.
     *
     * @param title       the alert in a few words (html allowed)
     * @param description more about it (html allowed); null or empty for none
     * @param level       how serious it is
     */
    public void showAlert(String title, String description, AlertLevel level) {
        removeLoadingIcon();
        String align = textAlign == TextAlign.LEFT ? "left" : "center";
        StringBuilder html = new StringBuilder("<html><div style='text-align:" + align + "'><b>")
                .append(title == null ? "" : title).append("</b>");
        if (description != null && !description.isEmpty()) {
            html.append("<br>").append(description);
        }
        html.append("</div></html>");
        textLabel.setText(html.toString());
        Icon icon = smallIcon(UIManager.getIcon(level.iconKey));
        iconLabel.setIcon(icon);
        Color background = blend(UI.General.getPanelContentBackgroundColor(), level.color, 0.12);
        setBackground(background);
        setOpaque(true);
        int padding = LookAndFeelUtilities.getPadding();
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(level.color),
                BorderFactory.createEmptyBorder(padding, padding, padding, padding)));
        iconLabel.setVisible(icon != null);
        textLabel.setVisible(true);
        setVisible(true);
        revalidate();
        repaint();
    }

    /**
     * Shows a loading wheel instead of an alert, for while an answer is awaited.
     */
    public void showLoadingIcon() {
        removeLoadingIcon();
        iconLabel.setVisible(false);
        textLabel.setVisible(false);
        setOpaque(false);
        setBorder(null);
        loadingLabel = new AnimatedLoadingThrobber(16).createComponent();
        add(loadingLabel, BorderLayout.NORTH);
        setVisible(true);
        revalidate();
        repaint();
    }

    /**
     * Hides the alert or loading wheel.
     */
    public void showNothing() {
        removeLoadingIcon();
        textLabel.setText("");
        iconLabel.setIcon(null);
        setOpaque(false);
        setBorder(null);
        setVisible(false);
        revalidate();
        repaint();
    }

    private void removeLoadingIcon() {
        if (loadingLabel != null) {
            remove(loadingLabel);
            loadingLabel = null;
        }
    }

    /**
     * @return the icon drawn at most 16 pixels high, so that a one-line alert fits the space dialogs keep for it
     */
    private static Icon smallIcon(Icon icon) {
        if (icon == null || icon.getIconHeight() <= 16) {
            return icon;
        }
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        icon.paintIcon(null, graphics, 0, 0);
        graphics.dispose();
        return new ImageIcon(image.getScaledInstance(icon.getIconWidth() * 16 / icon.getIconHeight(), 16, Image.SCALE_SMOOTH));
    }

    private static Color blend(Color from, Color to, double fraction) {
        return new Color(
                (int) Math.round(from.getRed() + (to.getRed() - from.getRed()) * fraction),
                (int) Math.round(from.getGreen() + (to.getGreen() - from.getGreen()) * fraction),
                (int) Math.round(from.getBlue() + (to.getBlue() - from.getBlue()) * fraction));
    }
}
