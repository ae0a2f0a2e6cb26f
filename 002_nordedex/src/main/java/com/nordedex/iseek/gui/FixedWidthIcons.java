/*
 * Icons variant whose sized getters keep the original icon's width and scale only the height.
 * getIcon16, getIcon24, getIcon32 and getIcon all go through getScaledIcon, which paints the
 * original icon into an image and rescales that image.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class FixedWidthIcons extends Icons {

    public FixedWidthIcons(Icons icons) {
        super(icons.getOriginalIcon());
    }

    public FixedWidthIcons(Icon icon) {
        super(icon);
    }

    public FixedWidthIcons(Icon iconSmall, Icon iconLarge) {
        super(iconSmall, iconLarge);
    }

    public Icon getIcon16() {
        return getScaledIcon(16, 16);
    }

    public Icon getIcon24() {
        return getScaledIcon(24, 24);
    }

    public Icon getIcon32() {
        return getScaledIcon(32, 32);
    }

    public Icon getOriginalIcon() {
        return super.getOriginalIcon();
    }

    @Override
    public Icon getIcon(int requestedWidth) {
        // getScaledIcon keeps the original width whatever its first argument, so here
        // requestedWidth becomes only the height.
        return getScaledIcon(getOriginalIcon().getIconWidth(), requestedWidth);
    }

    public Icon getScaledIcon(int widthToMatch, int heightRequired) {
        Icon icon = getOriginalIcon();
        // A width of -1 cannot size the BufferedImage, so null is returned instead.
        if(icon.getIconWidth() == -1) {
            return null;
        }

        // ABGR keeps the icon's transparency when it is painted.
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
        Graphics graphics = image.getGraphics();
        JLabel target = new JLabel();
        icon.paintIcon(target, graphics, 0, 0);
        graphics.dispose();

        // the width always stays that of the original icon
        Icon returnIcon = new ImageIcon(image.getScaledInstance(icon.getIconWidth(), heightRequired, Image.SCALE_SMOOTH));

        return returnIcon;
    }
}
