package com.nordedex.components;

import com.nordedex.geneious.publicapi.laf.UI;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

/**
 * A small button showing a plus or minus sign instead of its action's name (which becomes its tooltip if it has
 * none).
 */
class SignButton extends JButton {

    private static final int SIGN_SIZE = 10;

    SignButton(Action action, boolean plus) {
        super(action);
        setHideActionText(true);
        setIcon(new SignIcon(plus, true));
        setDisabledIcon(new SignIcon(plus, false));
        setMargin(new Insets(2, 2, 2, 2));
        setFocusable(false);
        if (getToolTipText() == null && action != null && action.getValue(Action.NAME) != null) {
            setToolTipText(action.getValue(Action.NAME).toString());
        }
    }

    /**
     * A plus or minus sign drawn in the text colour (faded when disabled).
     */
    private static final class SignIcon implements Icon {
        private final boolean plus;
        private final boolean enabled;

        private SignIcon(boolean plus, boolean enabled) {
            this.plus = plus;
            this.enabled = enabled;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(enabled ? UI.General.getTextColor() : UI.General.getTextStatusColor());
                g2.setStroke(new BasicStroke(2f));
                int middle = SIGN_SIZE / 2;
                g2.drawLine(x + 1, y + middle, x + SIGN_SIZE - 1, y + middle);
                if (plus) {
                    g2.drawLine(x + middle, y + 1, x + middle, y + SIGN_SIZE - 1);
                }
            } finally {
                g2.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return SIGN_SIZE;
        }

        @Override
        public int getIconHeight() {
            return SIGN_SIZE;
        }
    }
}
