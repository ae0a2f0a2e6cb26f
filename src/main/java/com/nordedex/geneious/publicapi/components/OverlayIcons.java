package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.plugin.Icons;

import javax.swing.Icon;
import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Map;

/**
 * A picture made of two others: a base picture with an overlay drawn over it, each scaled, placed and faded as
 * given, in every size either of them comes in.
 */
public class OverlayIcons extends Icons {

    private final Icons base;
    private final Icons overlay;
    private final double baseScale;
    private final double baseAlpha;
    private final double overlayAlpha;
    private final double baseCenterX;
    private final double baseCenterY;
    private final double overlayScale;
    private final double overlayCenterX;
    private final double overlayCenterY;
    private final Map<Integer, Icon> composedIcons = new HashMap<>();

    /**
     * Sizes and positions are fractions of the size of the composed picture; the centres are measured from its
     * top left corner.
     *
     * @param base           the picture underneath
     * @param baseScale      size of the base picture
     * @param baseAlpha      opacity of the base picture, 0 (invisible) to 1
     * @param overlayAlpha   opacity of the overlay, 0 (invisible) to 1
     * @param baseCenterX    where the centre of the base picture goes, horizontally
     * @param baseCenterY    where the centre of the base picture goes, vertically
     * @param overlayScale   size of the overlay
     * @param overlayCenterX where the centre of the overlay goes, horizontally
     * @param overlayCenterY where the centre of the overlay goes, vertically
     * @param overlay        the picture drawn over the base
     */
    public OverlayIcons(Icons base, double baseScale, double baseAlpha, double overlayAlpha, double baseCenterX,
                        double baseCenterY, double overlayScale, double overlayCenterX, double overlayCenterY,
                        Icons overlay) {
        this.base = base;
        this.overlay = overlay;
        this.baseScale = baseScale;
        this.baseAlpha = baseAlpha;
        this.overlayAlpha = overlayAlpha;
        this.baseCenterX = baseCenterX;
        this.baseCenterY = baseCenterY;
        this.overlayScale = overlayScale;
        this.overlayCenterX = overlayCenterX;
        this.overlayCenterY = overlayCenterY;
    }

    /**
     * @param base    the picture underneath
     * @param overlay a picture drawn over the whole base at the same size, such as a badge drawn in one corner of
     *                an otherwise transparent picture
     * @return the two pictures on top of one another
     */
    public static OverlayIcons get(Icons base, Icons overlay) {
        return new OverlayIcons(base, 1.0, 1.0, 1.0, 0.5, 0.5, 1.0, 0.5, 0.5, overlay);
    }

    @Override
    public Icon getOriginalIcon() {
        Icon original = base.getOriginalIcon();
        return original == null ? overlay.getOriginalIcon() : getIcon(original.getIconHeight());
    }

    @Override
    public Icon getIcon(int size) {
        synchronized (composedIcons) {
            Icon icon = composedIcons.get(size);
            if (icon == null) {
                icon = compose(size);
                if (icon != null) {
                    composedIcons.put(size, icon);
                }
            }
            return icon;
        }
    }

    private Icon compose(int size) {
        Icon full = base.getIcon(size);
        if (full == null) {
            return overlay.getIcon(size);
        }
        int width = Math.max(1, full.getIconWidth());
        int height = Math.max(1, full.getIconHeight());
        Icon baseIcon = baseScale == 1.0 ? full : base.getIcon(Math.max(1, (int) Math.round(size * baseScale)));
        Icon overlayIcon = overlay.getIcon(Math.max(1, (int) Math.round(size * overlayScale)));
        return new ComposedIcon(width, height, baseIcon, overlayIcon);
    }

    /**
     * The base and overlay drawn at their places on a canvas of the base picture's size.
     */
    private final class ComposedIcon implements Icon {
        private final int width;
        private final int height;
        private final Icon baseIcon;
        private final Icon overlayIcon;

        private ComposedIcon(int width, int height, Icon baseIcon, Icon overlayIcon) {
            this.width = width;
            this.height = height;
            this.baseIcon = baseIcon;
            this.overlayIcon = overlayIcon;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            paintPart(c, g, x, y, baseIcon, baseAlpha, baseCenterX, baseCenterY);
            paintPart(c, g, x, y, overlayIcon, overlayAlpha, overlayCenterX, overlayCenterY);
        }

        private void paintPart(Component c, Graphics g, int x, int y, Icon part, double alpha, double centerX, double centerY) {
            if (part == null || alpha <= 0) {
                return;
            }
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                if (alpha < 1) {
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) alpha));
                }
                int left = x + (int) Math.round(centerX * width - part.getIconWidth() / 2.0);
                int top = y + (int) Math.round(centerY * height - part.getIconHeight() / 2.0);
                part.paintIcon(c, g2, left, top);
            } finally {
                g2.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return width;
        }

        @Override
        public int getIconHeight() {
            return height;
        }
    }
}
