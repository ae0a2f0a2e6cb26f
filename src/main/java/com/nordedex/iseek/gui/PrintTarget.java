package com.nordedex.iseek.gui;

/**
 * Where the print preview sends its output: a printer, an image file in any of the offered formats, or a PDF file.
 */
public enum PrintTarget {
    PRINTER,
    /**
     * Stands for any of the offered image formats, not one in particular.
     */
    ALL_IMAGES,
    PDF_IMAGE
}
