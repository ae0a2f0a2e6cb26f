package com.nordedex.geneious.common.imageio;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.FileUtils;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * An image file format a view can be saved in ("Save as Image"). It is also the file chooser's filter for its files.
 */
public abstract class ImageSaver implements FileUtils.ExtensionFileFilter {

    /**
     * @return the extension of the format's files, with its dot, e.g. ".png"
     */
    @Override
    public abstract String getDefaultExtension();

    /**
     * @return the format's name as the user sees it, e.g. "PNG image (*.png)"
     */
    @Override
    public abstract String getDescription();

    /**
     * @return true if the image is saved as shapes and text (sized in points), false if as pixels
     */
    public abstract boolean isVectorFormat();

    /**
     * @return true if the format shows gradient paints as such; if not, the view paints plain colours instead
     */
    public abstract boolean isGradientPaintingSupported();

    /**
     * @return the settings this format offers besides the image size, or null if it has none. None of the formats
     * here has any: the size (and for pixel formats the resolution) is set in the print preview itself.
     */
    public Options getOptions() {
        return null;
    }

    /**
     * Saves the first page of the printable, laid out at the given size, as an image in this format.
     *
     * @param dimension the image size: pixels for a pixel format, points for a vector format
     * @param options   the settings from {@link #getOptions()}; may be null
     * @throws PrinterException if the printable fails to paint
     * @throws IOException      if the file can't be written (also when there isn't enough memory for the image; the
     *                          cause is then the {@link OutOfMemoryError})
     */
    public abstract void saveImage(File file, Printable printable, Dimension dimension, Options options) throws PrinterException, IOException;

    /**
     * @return a page exactly the size of the image, with no margins
     */
    static PageFormat createPageFormat(Dimension dimension) {
        PageFormat pageFormat = new PageFormat();
        Paper paper = pageFormat.getPaper();
        paper.setSize(dimension.getWidth(), dimension.getHeight());
        paper.setImageableArea(0, 0, dimension.getWidth(), dimension.getHeight());
        pageFormat.setPaper(paper);
        return pageFormat;
    }

    /**
     * Paints the first page of the printable.
     *
     * @throws PrinterException if it fails or has no page
     */
    static void printFirstPage(Printable printable, java.awt.Graphics2D graphics, Dimension dimension) throws PrinterException {
        graphics.setClip(new Rectangle2D.Double(0, 0, dimension.getWidth(), dimension.getHeight()));
        if (printable.print(graphics, createPageFormat(dimension), 0) == Printable.NO_SUCH_PAGE) {
            throw new PrinterException("There is nothing to save");
        }
    }

    /**
     * Accepts the files with this format's extension (in any case) and folders, so the user can move between them.
     */
    @Override
    public boolean accept(File dir, String name) {
        return name.toLowerCase(Locale.ROOT).endsWith(getDefaultExtension().toLowerCase(Locale.ROOT)) || new File(dir, name).isDirectory();
    }

    /**
     * @return the description, which is how the format is listed
     */
    @Override
    public String toString() {
        return getDescription();
    }
}
