package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.swing.JTable;

/**
 * Prints a table over as many pages as it needs, its columns scaled to fit the page width.
 */
class JTablePrintable extends ExtendedPrintable {

    private final JTable table;

    JTablePrintable(JTable table) {
        this.table = table;
    }

    @Override
    public int getPagesRequired(Dimension size, Options options) {
        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = scratch.createGraphics();
        try {
            Printable printable = createTablePrintable();
            PageFormat pageFormat = createPageFormat(size);
            int pages = 0;
            while (printable.print(graphics.create(), pageFormat, pages) == Printable.PAGE_EXISTS) {
                pages++;
            }
            return Math.max(1, pages);
        } catch (PrinterException e) {
            return 1;
        } finally {
            graphics.dispose();
        }
    }

    @Override
    public int print(Graphics2D graphics, Dimension size, int pageIndex, Options options) throws PrinterException {
        return createTablePrintable().print(graphics, createPageFormat(size), pageIndex);
    }

    private Printable createTablePrintable() {
        return table.getPrintable(JTable.PrintMode.FIT_WIDTH, null, null);
    }

    private static PageFormat createPageFormat(Dimension size) {
        PageFormat pageFormat = new PageFormat();
        Paper paper = new Paper();
        paper.setSize(size.getWidth(), size.getHeight());
        paper.setImageableArea(0, 0, size.getWidth(), size.getHeight());
        pageFormat.setPaper(paper);
        return pageFormat;
    }
}
