package com.nordedex.geneious.publicapi.plugin;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A picture in one or more sizes (for example a 16 and a 24 pixel version). Asking for a size that none of the
 * given icons has scales the nearest larger one (or the largest one) to that height.
 */
public class Icons {
    private static volatile boolean crashOnIconCreation = false;

    /** The given icons, smallest first. */
    private final List<Icon> icons = new ArrayList<>();
    private final Map<Integer, Icon> scaledIcons = new HashMap<>();

    /**
     * @param icons the same picture in one or more sizes; nulls are ignored, so an Icons made from nothing but
     *              null has no icon in any size
     */
    public Icons(Icon... icons) {
        if (crashOnIconCreation) {
            throw new IllegalStateException("Icons are being created while icon creation is not allowed");
        }
        if (icons != null) {
            for (Icon icon : icons) {
                if (icon != null) {
                    this.icons.add(icon);
                }
            }
        }
        this.icons.sort(Comparator.comparingInt(Icon::getIconHeight));
    }

    /**
     * When set, creating an Icons throws an IllegalStateException, which shows where icons are created at a
     * time they shouldn't be (for example while plugins are only meant to load their classes).
     */
    public static void setCrashOnIconCreation(boolean crash) {
        crashOnIconCreation = crash;
    }

    /**
     * @return the largest of the given icons, or null if there is none
     */
    public Icon getOriginalIcon() {
        return icons.isEmpty() ? null : icons.get(icons.size() - 1);
    }

    /**
     * @return the largest icon drawn at half its size, for pictures made at twice the resolution they are shown at
     */
    public Icon getOriginalIconForRetina() {
        Icon original = getOriginalIcon();
        if (original == null) {
            return null;
        }
        return new HalfSizeIcon(original);
    }

    public Icon getIcon16() {
        return getIcon(16);
    }

    public Icon getIcon24() {
        return getIcon(24);
    }

    public Icon getIcon32() {
        return getIcon(32);
    }

    /**
     * @param size the height wanted in pixels
     * @return a given icon of that height, or the nearest larger (else the largest) one scaled to that height;
     * null if there is no icon
     */
    public Icon getIcon(int size) {
        if (icons.isEmpty()) {
            return null;
        }
        synchronized (scaledIcons) {
            Icon cached = scaledIcons.get(size);
            if (cached != null) {
                return cached;
            }
            Icon source = icons.get(icons.size() - 1);
            for (Icon icon : icons) {
                if (icon.getIconHeight() >= size) {
                    source = icon;
                    break;
                }
            }
            Icon result = source.getIconHeight() == size || source.getIconHeight() <= 0 ? source : scale(source, size);
            scaledIcons.put(size, result);
            return result;
        }
    }

    /**
     * @param size the height wanted in pixels
     * @param tint the colour to paint the picture in; its shape (alpha) stays, the tint's alpha fades it
     * @return the icon of that size in the tint colour; null if there is no icon
     */
    public Icon getIcon(int size, Color tint) {
        Icon icon = getIcon(size);
        if (icon == null || tint == null) {
            return icon;
        }
        BufferedImage image = toImage(icon, icon.getIconWidth(), icon.getIconHeight());
        if (image == null) {
            return icon;
        }
        int tintRgb = tint.getRGB() & 0x00FFFFFF;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int alpha = (image.getRGB(x, y) >>> 24) * tint.getAlpha() / 255;
                image.setRGB(x, y, (alpha << 24) | tintRgb);
            }
        }
        return new ImageIcon(image);
    }

    private static Icon scale(Icon source, int height) {
        int width = Math.max(1, Math.round((float) source.getIconWidth() * height / source.getIconHeight()));
        BufferedImage image = toImage(source, width, height);
        return image == null ? source : new ImageIcon(image);
    }

    /**
     * Paints an icon into a new image of the given size, scaling it to fit.
     */
    private static BufferedImage toImage(Icon icon, int width, int height) {
        if (width <= 0 || height <= 0 || icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0) {
            return null;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setComposite(AlphaComposite.SrcOver);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.scale((double) width / icon.getIconWidth(), (double) height / icon.getIconHeight());
            icon.paintIcon(null, g, 0, 0);
        } finally {
            g.dispose();
        }
        return image;
    }

    /**
     * Draws another icon at half its size; on a display that doubles pixels it shows at full resolution.
     */
    private static final class HalfSizeIcon implements Icon {
        private final Icon icon;

        private HalfSizeIcon(Icon icon) {
            this.icon = icon;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.translate(x, y);
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g2.scale(0.5, 0.5);
                icon.paintIcon(c, g2, 0, 0);
            } finally {
                g2.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return (icon.getIconWidth() + 1) / 2;
        }

        @Override
        public int getIconHeight() {
            return (icon.getIconHeight() + 1) / 2;
        }
    }
}
