package com.nordedex.geneious.common.imageio;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Saves images as pixels (PNG or JPEG), on a white background.
 */
public class SaveImageRaster extends ImageSaver {

    /**
     * The pixel formats.
     */
    public enum Format {
        PNG("png", ".png", "PNG image"),
        JPG("jpeg", ".jpg", "JPEG image");

        private final String imageIoName;
        private final String extension;
        private final String name;

        Format(String imageIoName, String extension, String name) {
            this.imageIoName = imageIoName;
            this.extension = extension;
            this.name = name;
        }
    }

    private final Format format;

    public SaveImageRaster(Format format) {
        this.format = format;
    }

    public Format getFormat() {
        return format;
    }

    @Override
    public String getDefaultExtension() {
        return format.extension;
    }

    @Override
    public String getDescription() {
        return format.name + " (*" + format.extension + ")";
    }

    @Override
    public boolean isVectorFormat() {
        return false;
    }

    @Override
    public boolean isGradientPaintingSupported() {
        return true;
    }

    @Override
    public void saveImage(File file, Printable printable, Dimension dimension, Options options) throws PrinterException, IOException {
        BufferedImage image;
        try {
            image = new BufferedImage(dimension.width, dimension.height, BufferedImage.TYPE_INT_RGB);
        } catch (OutOfMemoryError e) {
            throw new IOException("There is not enough memory for an image of " + dimension.width + " by " + dimension.height + " pixels", e);
        }
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, dimension.width, dimension.height);
            printFirstPage(printable, graphics, dimension);
        } finally {
            graphics.dispose();
        }
        if (!ImageIO.write(image, format.imageIoName, file)) {
            throw new IOException("This Java installation can't write " + format.name + "s");
        }
    }
}
