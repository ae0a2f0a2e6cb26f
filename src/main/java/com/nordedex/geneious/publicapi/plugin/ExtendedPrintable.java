package com.nordedex.geneious.publicapi.plugin;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;

import javax.swing.text.JTextComponent;

/**
 * Something that can be printed on pages of any size, or saved as an image of a chosen size.
 * <p>
 * By default a printable can be drawn at any size up to the largest square image that fits in a quarter of the
 * memory Java may use; its default width is the printable width of Java's default page, and its default
 * height the smallest one (from the page's proportions up) at which everything fits on one page.
 */
public abstract class ExtendedPrintable {
    private static final int BYTES_PER_PIXEL = 4;

    /**
     * @param size    the size of a page
     * @param options the options from {@link #getOptions(boolean)}, or null
     * @return the number of pages needed at that page size
     */
    public abstract int getPagesRequired(Dimension size, Options options);

    /**
     * Draws one page.
     *
     * @return {@link java.awt.print.Printable#PAGE_EXISTS} or {@link java.awt.print.Printable#NO_SUCH_PAGE}
     */
    public abstract int print(Graphics2D graphics, Dimension size, int pageIndex, Options options) throws PrinterException;

    /**
     * @param forImageExport true when saving an image rather than printing
     * @return options for how to print, or null for none
     */
    public Options getOptions(boolean forImageExport) {
        return null;
    }

    /**
     * @return the name of what is printed, or null if unknown
     */
    public String getDocumentName() {
        return null;
    }

    public int getMinimumWidth(Options options) {
        return 1;
    }

    public int getMaximumWidth(Options options) {
        return largestImageSide();
    }

    public int getDefaultWidth(Options options) {
        int width = (int) new PageFormat().getImageableWidth();
        return Math.max(getMinimumWidth(options), Math.min(getMaximumWidth(options), width));
    }

    public int getMinimumHeight(int width, Options options) {
        return 1;
    }

    public int getMaximumHeight(int width, Options options) {
        return largestImageSide();
    }

    /**
     * @return the smallest height, starting from the default page's proportions and doubling, at which the whole
     * printable fits on one page of the given width
     */
    public int getDefaultHeight(int width, Options options) {
        PageFormat page = new PageFormat();
        int minimum = getMinimumHeight(width, options);
        int maximum = getMaximumHeight(width, options);
        long height = Math.max(minimum, Math.round(width * page.getImageableHeight() / page.getImageableWidth()));
        while (height < maximum && getPagesRequired(new Dimension(width, (int) height), options) > 1) {
            height *= 2;
        }
        return (int) Math.max(minimum, Math.min(maximum, height));
    }

    private static int largestImageSide() {
        long pixels = Runtime.getRuntime().maxMemory() / 4 / BYTES_PER_PIXEL;
        return (int) Math.min(Integer.MAX_VALUE, Math.max(1, (long) Math.sqrt(pixels)));
    }

    /**
     * Passes everything on to another printable; subclasses override what they do differently.
     */
    public static class Wrapper extends ExtendedPrintable {
        private final ExtendedPrintable printable;

        public Wrapper(ExtendedPrintable printable) {
            this.printable = printable;
        }

        @Override
        public int getPagesRequired(Dimension size, Options options) {
            return printable.getPagesRequired(size, options);
        }

        @Override
        public int print(Graphics2D graphics, Dimension size, int pageIndex, Options options) throws PrinterException {
            return printable.print(graphics, size, pageIndex, options);
        }

        @Override
        public Options getOptions(boolean forImageExport) {
            return printable.getOptions(forImageExport);
        }

        @Override
        public String getDocumentName() {
            return printable.getDocumentName();
        }

        @Override
        public int getMinimumWidth(Options options) {
            return printable.getMinimumWidth(options);
        }

        @Override
        public int getMaximumWidth(Options options) {
            return printable.getMaximumWidth(options);
        }

        @Override
        public int getDefaultWidth(Options options) {
            return printable.getDefaultWidth(options);
        }

        @Override
        public int getMinimumHeight(int width, Options options) {
            return printable.getMinimumHeight(width, options);
        }

        @Override
        public int getMaximumHeight(int width, Options options) {
            return printable.getMaximumHeight(width, options);
        }

        @Override
        public int getDefaultHeight(int width, Options options) {
            return printable.getDefaultHeight(width, options);
        }
    }

    /**
     * Makes printables for standard components; the program installs the implementation at start-up.
     */
    public static final class Factory {
        private static volatile Implementation implementation;

        private Factory() {
        }

        public interface Implementation {
            ExtendedPrintable getExtendedPrintableForTextComponent(JTextComponent component);
        }

        public static void setImplementation(Implementation newImplementation) {
            implementation = newImplementation;
        }

        /**
         * @return a printable that prints the text of the component
         */
        public static ExtendedPrintable getExtendedPrintableForTextComponent(JTextComponent component) {
            Implementation current = implementation;
            if (current == null) {
                throw new IllegalStateException("No ExtendedPrintable.Factory implementation has been installed");
            }
            return current.getExtendedPrintableForTextComponent(component);
        }
    }
}
