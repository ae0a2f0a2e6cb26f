// Stand-in for org.virion.jam.util.PrintUtilities from JAM, the Swing application framework
// (not served by Maven Central or Debian under this package). Written from this program's callers only.
package org.virion.jam.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

/**
 * Prints a Swing component on a single page, as it is painted on screen.
 */
public class PrintUtilities implements Printable {
    private final Component component;
    private final boolean scaleToFit;

    /**
     * @param component  the component to print
     * @param scaleToFit true to shrink a component larger than the printable area of the page so it fits
     */
    public PrintUtilities(Component component, boolean scaleToFit) {
        this.component = component;
        this.scaleToFit = scaleToFit;
    }

    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
        if (pageIndex > 0) {
            return NO_SUCH_PAGE;
        }
        Graphics2D g2 = (Graphics2D) graphics.create();
        try {
            g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
            int width = Math.max(1, component.getWidth());
            int height = Math.max(1, component.getHeight());
            if (scaleToFit) {
                double scale = Math.min(pageFormat.getImageableWidth() / width, pageFormat.getImageableHeight() / height);
                if (scale < 1) {
                    g2.scale(scale, scale);
                }
            }
            component.printAll(g2);
        } finally {
            g2.dispose();
        }
        return PAGE_EXISTS;
    }
}
