package com.nordedex.geneious.common.imageio;

import com.nordedex.geneious.publicapi.plugin.Options;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsbase.util.UserProperties;
import org.freehep.graphicsio.emf.EMFGraphics2D;
import org.freehep.graphicsio.pdf.PDFGraphics2D;
import org.freehep.graphicsio.ps.EPSGraphics2D;
import org.freehep.graphicsio.svg.SVGGraphics2D;
import org.freehep.graphicsio.swf.SWFGraphics2D;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;

/**
 * Saves images as shapes and text (PDF, SVG, EPS, EMF or SWF), using the FreeHEP vector graphics library. A PDF
 * or EPS page is the size of the image.
 */
public class SaveImageVector extends ImageSaver {

    /**
     * The vector formats.
     */
    public enum Format {
        PDF(".pdf", "PDF document", true),
        SVG(".svg", "SVG image", true),
        EPS(".eps", "Encapsulated PostScript", true),
        EMF(".emf", "Windows Enhanced Metafile", false),
        SWF(".swf", "Flash (SWF)", false);

        private final String extension;
        private final String name;
        private final boolean gradientPaintingSupported;

        Format(String extension, String name, boolean gradientPaintingSupported) {
            this.extension = extension;
            this.name = name;
            this.gradientPaintingSupported = gradientPaintingSupported;
        }
    }

    private final Format format;

    public SaveImageVector(Format format) {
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
        return true;
    }

    @Override
    public boolean isGradientPaintingSupported() {
        return format.gradientPaintingSupported;
    }

    @Override
    public void saveImage(File file, Printable printable, Dimension dimension, Options options) throws PrinterException, IOException {
        VectorGraphics graphics = createGraphics(file, dimension);
        graphics.startExport();
        try {
            printFirstPage(printable, graphics, dimension);
        } finally {
            graphics.endExport();
        }
    }

    private VectorGraphics createGraphics(File file, Dimension dimension) throws IOException {
        switch (format) {
            case PDF:
                PDFGraphics2D pdf = new PDFGraphics2D(file, dimension);
                pdf.setProperties(pageTheSizeOfTheImage(PDFGraphics2D.PAGE_SIZE, PDFGraphics2D.CUSTOM_PAGE_SIZE,
                        PDFGraphics2D.PAGE_MARGINS, PDFGraphics2D.FIT_TO_PAGE, dimension));
                return pdf;
            case SVG:
                return new SVGGraphics2D(file, dimension);
            case EPS:
                EPSGraphics2D eps = new EPSGraphics2D(file, dimension);
                eps.setProperties(pageTheSizeOfTheImage(EPSGraphics2D.PAGE_SIZE, EPSGraphics2D.CUSTOM_PAGE_SIZE,
                        EPSGraphics2D.PAGE_MARGINS, EPSGraphics2D.FIT_TO_PAGE, dimension));
                return eps;
            case EMF:
                return new EMFGraphics2D(file, dimension);
            case SWF:
                return new SWFGraphics2D(file, dimension);
            default:
                throw new IllegalStateException("Unknown vector format " + format);
        }
    }

    /**
     * @return the settings (under a format's keys) for a page the size of the image with no margins; otherwise the
     * image is scaled onto a paper sized page
     */
    private static UserProperties pageTheSizeOfTheImage(String pageSizeKey, String customPageSizeKey, String pageMarginsKey,
                                                        String fitToPageKey, Dimension dimension) {
        UserProperties properties = new UserProperties();
        properties.setProperty(pageSizeKey, customPageSizeKey);
        properties.setProperty(customPageSizeKey, dimension);
        properties.setProperty(pageMarginsKey, new Insets(0, 0, 0, 0));
        properties.setProperty(fitToPageKey, false);
        return properties;
    }
}
