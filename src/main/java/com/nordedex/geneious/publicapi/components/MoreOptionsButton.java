package com.nordedex.geneious.publicapi.components;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicArrowButton;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

/**
 * A button that shows or hides more options: it shows a disclosure arrow and the text for its state ("More
 * Options" while they are hidden, "Fewer Options" while they show), and switches state each time it is pressed.
 */
public class MoreOptionsButton extends JButton {

    private boolean showingMore;
    private String moreText = "More Options";
    private String fewerText = "Fewer Options";

    /**
     * @param moreOptionsHidden true if the extra options are hidden at first
     * @param small             true for the small size with a smaller font
     */
    public MoreOptionsButton(boolean moreOptionsHidden, boolean small) {
        this.showingMore = !moreOptionsHidden;
        if (small) {
            SmallComponents.setSmall(this, true);
        }
        setIcon(new ArrowIcon());
        addActionListener(e -> {
            showingMore = !showingMore;
            updateText();
        });
        updateText();
    }

    /**
     * @param moreText  text while the extra options are hidden (empty for the arrow alone)
     * @param fewerText text while they show
     */
    public void setText(String moreText, String fewerText) {
        this.moreText = moreText;
        this.fewerText = fewerText;
        updateText();
    }

    private void updateText() {
        setText(showingMore ? fewerText : moreText);
        repaint();
    }

    /**
     * A small triangle pointing down while the extra options are hidden and up while they show.
     */
    private final class ArrowIcon implements Icon {
        private static final int SIZE = 9;

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Color color = c.isEnabled() ? UIManager.getColor("Button.foreground") : UIManager.getColor("Button.disabledText");
            g.setColor(color != null ? color : Color.DARK_GRAY);
            int direction = showingMore ? BasicArrowButton.NORTH : BasicArrowButton.SOUTH;
            int[] xs = {x, x + SIZE - 1, x + SIZE / 2};
            int[] ys = direction == BasicArrowButton.SOUTH
                    ? new int[]{y + 2, y + 2, y + SIZE - 2}
                    : new int[]{y + SIZE - 2, y + SIZE - 2, y + 2};
            g.fillPolygon(xs, ys, 3);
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
