package com.nordedex.components;

import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.components.AnimatedLoadingThrobber;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.laf.UI;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;

/**
 * What a viewer shows instead of a document it can't show as such (a summary, a document that needs a licence or a
 * newer version, one shown in an external program...): a card in the middle of the viewer with an icon, a title,
 * a subtitle, a message, up to two buttons and, while something is under way, a busy indicator.
 */
public class SpecialDocumentPreview extends GPanel {

    private static final int THROBBER_SIZE = 16;

    private final JLabel iconLabel = new GLabel();
    private final JLabel titleLabel = new GLabel();
    private final JLabel subtitleLabel = new GLabel();
    private final JLabel messageLabel = new GLabel();
    private final GPanel buttons = new GPanel(new FlowLayout(FlowLayout.LEFT, LookAndFeelUtilities.getStandardGap(), 0));
    private final JLabel busyLabel = new AnimatedLoadingThrobber(THROBBER_SIZE).createComponent();
    private final GPanel card = new GPanel(new BorderLayout(LookAndFeelUtilities.getPadding() * 2, LookAndFeelUtilities.getPadding()));

    /**
     * @param icon        shown at the left of the card; may be null
     * @param title       the card's heading
     * @param subtitle    shown under the title (e.g. the type of document); may be null or empty
     * @param message     the explanation; may be HTML without the html tags; may be null or empty
     * @param firstAction a button's action; may be null
     * @param secondAction another button's action; may be null
     * @param width       the card's width in pixels
     * @param height      the card's height in pixels
     */
    public SpecialDocumentPreview(Icon icon, String title, String subtitle, String message, Action firstAction,
                                  Action secondAction, int width, int height) {
        super(new GridBagLayout());
        setOpaque(true);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleLabel.getFont().getSize2D() + 4));
        subtitleLabel.setForeground(UI.General.getTextSecondaryColor());
        iconLabel.setVerticalAlignment(SwingConstants.TOP);
        messageLabel.setVerticalAlignment(SwingConstants.TOP);

        GPanel headings = new GPanel(new BorderLayout(0, LookAndFeelUtilities.getStandardGap()));
        headings.add(titleLabel, BorderLayout.NORTH);
        headings.add(subtitleLabel, BorderLayout.CENTER);
        GPanel text = new GPanel(new BorderLayout(0, LookAndFeelUtilities.getPadding()));
        text.add(headings, BorderLayout.NORTH);
        text.add(messageLabel, BorderLayout.CENTER);
        GPanel south = new GPanel(new BorderLayout(LookAndFeelUtilities.getStandardGap(), 0));
        south.add(buttons, BorderLayout.WEST);
        south.add(busyLabel, BorderLayout.EAST);
        text.add(south, BorderLayout.SOUTH);

        int padding = LookAndFeelUtilities.getPadding() * 2;
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(UI.General.getBorderLightColor()),
                BorderFactory.createEmptyBorder(padding, padding, padding, padding)));
        card.add(iconLabel, BorderLayout.WEST);
        card.add(text, BorderLayout.CENTER);
        card.setPreferredSize(new Dimension(width, height));
        add(card);

        setValues(icon, title, subtitle, message);
        setActions(firstAction, secondAction);
        setBusy(false);
    }

    /**
     * Changes what the card says.
     */
    public void setValues(Icon icon, String title, String subtitle, String message) {
        iconLabel.setIcon(icon);
        titleLabel.setText(title);
        setText(subtitleLabel, subtitle);
        setText(messageLabel, message);
        revalidate();
        repaint();
    }

    /**
     * Changes the buttons; a null action has no button.
     */
    public void setActions(Action firstAction, Action secondAction) {
        buttons.removeAll();
        for (Action action : new Action[]{firstAction, secondAction}) {
            if (action != null) {
                buttons.add(new GButton(action));
            }
        }
        buttons.setVisible(buttons.getComponentCount() > 0);
        revalidate();
        repaint();
    }

    /**
     * Shows or hides the busy indicator.
     */
    public void setBusy(boolean busy) {
        busyLabel.setVisible(busy);
    }

    @Override
    public void setBackground(Color background) {
        super.setBackground(background);
        if (card != null) { // null while the look and feel sets the first background, before the card exists
            card.setOpaque(true);
            card.setBackground(background);
        }
    }

    private static void setText(JLabel label, String text) {
        boolean hasText = text != null && !text.isEmpty();
        label.setText(hasText ? "<html>" + text + "</html>" : "");
        label.setVisible(hasText);
    }
}
