package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.PrintingState;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;
import javax.swing.text.View;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

public class PrintDocumentRenderer extends ExtendedPrintable implements Printable {

    /**
     * -1 means no page has been located yet.
     */
    protected int pageCounter = -1;
    protected JEditorPane editorPane;
    /**
     * 0 means no break has been found yet.
     */
    protected double pageBreak = 0;
    protected double yOffset = 0;  //  accumulated y offset for top of rendering
    protected boolean fitToWidth = true;
    protected PageFormat pageFormat;
    protected PrinterJob printerJob;

    public PrintDocumentRenderer(){
        super();
        pageFormat = new PageFormat();
        printerJob = PrinterJob.getPrinterJob();
    }

    public boolean isFitToWidth() {
        return fitToWidth;
    }

    public void showPageDialog() {
        // pageDialog returns the format it was given when the user cancels.
        pageFormat = printerJob.pageDialog(pageFormat);
    }

    public int print(Graphics gc, PageFormat pf, int pi) {

        // Every render, including the Dimension overload, runs between PrintingState.begin and
        // end.
        PrintingState.begin();
        int rv = renderPage(gc, pf, pi);
        PrintingState.end();
        return(rv);
    }

    /**
     * Draws the requested page of the EditorPane content onto the Graphics object.
     */
    public int renderPage(Graphics gc, PageFormat pf, int pi) {

        //  reset the pagination state; pages are searched again from page 0 on every call
        yOffset = 0;
        pageBreak = 0;
        pageCounter = -1;
        double scaleFactor = 1.0;

        Graphics2D g2 = (Graphics2D) gc;
        g2.setColor(Color.black);  //  default draw color - may be reset on render

        //  set editor pane size and get viewer
        editorPane.setSize((int)pf.getImageableWidth(), Integer.MAX_VALUE);
        // Width is fixed to the imageable width and height left unbounded, so the layout wraps to
        // the page before the root view is read.
        editorPane.validate();
        View rootView = editorPane.getUI().getRootView(editorPane);

        // The Graphics is scaled and clipped here, but the rectangle comes back in unscaled pane
        // coordinates, while the local scaleFactor stays 1.0.
        Rectangle printSpace = computeClipArea(pf, scaleFactor, g2);

        Rectangle bounds = getPageBounds(yOffset);
        //if everything fits on the first page there are no further pages
        if (pi > 0 && fitsOnPage(printSpace, bounds))
            return NO_SUCH_PAGE;
        //find the correct page to be printed.
        while (pi > pageCounter) {
            // pageBreak becomes the top y, in printSpace coordinates, of the highest leaf view
            // that crosses the page bottom. If no view crosses it, the page advances by a full
            // printSpace height.
            findPageBreak(bounds,
                    rootView, printSpace);
            if (pageBreak == 0)
                pageBreak = printSpace.getHeight();
            pageCounter++;
            // Page 0 starts at offset 0; each later page shifts the content up by the break found
            // for the page before it.
            if (pageCounter != 0)
                yOffset+=pageBreak;
            bounds = getPageBounds(yOffset);
        }
        //A page has been found, print it now.
        g2.translate(printSpace.getX(), printSpace.getY());
        // False means no leaf view reaches the page top, so the document has run out and the state
        // is reset for the next job.
        if (paintViews(g2, bounds, rootView, printSpace))
            return PAGE_EXISTS;
        else {
            //reset if nothing was painted
            yOffset=0;
            pageBreak=0;
            pageCounter=-1;
            return NO_SUCH_PAGE;
        }
    }

    /**
     * Computes the intersection of the imageable area of the page and the area of the EditorPane
     * in page coordinates.
     *
     * @param pf PageFormat of the page that will be printed.
     * @param scaleFactor Amount by which EditorPane should be scaled down.
     * @param g2 Graphics of EditorPane if being rendered. Can be null if only the clip area is required.
     * @return Clip area of the EditorPane.
     */
    private Rectangle computeClipArea(PageFormat pf, double scaleFactor, Graphics2D g2) {

        if (fitToWidth && editorPane.getMinimumSize().getWidth() > pf.getImageableWidth()) {  // scale the ROOT to make it fit exactly
            // Only shrinks, never enlarges. For example, minimum width 800 on an imageable width
            // 400 gives 0.5, so an imageable height of 600 becomes a printSpace height of 1200.
            scaleFactor = pf.getImageableWidth() / editorPane.getMinimumSize().getWidth();  // percent
            if(g2 != null)
                g2.scale(scaleFactor, scaleFactor);
        }
        Rectangle printSpace = new Rectangle(
                (int) (pf.getImageableX() / scaleFactor),
                (int) (pf.getImageableY() / scaleFactor),
                (int) (pf.getImageableWidth() / scaleFactor),
                (int) (pf.getImageableHeight() / scaleFactor));

        // A null g2 only computes the rectangle and leaves no scale or clip behind.
        if(g2 != null)
            g2.clipRect(printSpace.x, printSpace.y, printSpace.width, printSpace.height);

        return printSpace;
    }

    public void printHtmlDocument(HTMLDocument doc) {
       setHtmlDocument(doc);
       doPrint();
    }

    public void printEditorPane(JEditorPane editorPane) {
        loadComponent(editorPane);
        doPrint();
    }

    public void printPlainDocument(PlainDocument doc) {
        setPlainDocument(doc);
        doPrint();
    }

    /**
     * Sends the print job to the printer device.
     */
    protected void doPrint() {

        // A cancelled dialog prints nothing.
        if(printerJob.printDialog()) {
            printerJob.setPrintable(this, pageFormat);
            try {
                printerJob.print();
            } catch (PrinterException e) {
                //  just reset the world and keep on going
                yOffset = 0;
                pageBreak = 0;
                pageCounter = -1;
                System.out.println("Error Printing AnnotatedPluginDocument");
            }
        }
    }

    /**
     * Determines if the EditorPane Document will fit on the paper. That is, that the height of the EditorPane
     * is less than or equal to the height of the paper. Needs the clip area as input because the document is
     * scaled to fit on the page if needed using the image imageable area.
     *
     * @param clip Clip area of the document. This will be the largest rectangle that can be drawn onto a page.
     * @param page Bounds of the document rendered at some location on the page.
     * @return true if the page is less than or equal to the clip areas height.
     */
    private boolean fitsOnPage(Rectangle clip, Rectangle page) {
        // Compares heights only; an exact match counts as fitting.
        return clip.height >= page.height;
    }

    /**
     * Computes the bounds of the EditorPane if it were fully rendered onto the page at a certain location.
     *
     * @param yOffset Offset from the top where the rendering will begin.
     * @return Bounds of the rendered EditorPane
     */
    private Rectangle getPageBounds(double yOffset) {
        // The negative y moves the content up by yOffset, so the current page's views fall inside
        // printSpace. The width is the minimum width and the height is the preferred height.
        return new Rectangle(0, (int)-yOffset, (int)editorPane.getMinimumSize().getWidth(), (int)editorPane.getPreferredSize().getHeight());
    }

    /**
     * recurses through a view tree looking for the next page break.
     *
     * @param a - bounding rectangle of pane view
     * @param view - current view object
     * @param printSpace - bounding rectangle for the printable area
     */
    private void findPageBreak(Shape a, View view, Rectangle printSpace) {

        if (view.getViewCount() > 0) {
            for (int i = 0; i < view.getViewCount(); i++) {
                Shape bounds = view.getChildAllocation(i, a);
                // its possible that fragment views are not active
                // in this case, bounds will be null
                if (bounds != null) {
                    findPageBreak(bounds, view.getView(i), printSpace);
                }
            }
        }
        else {
            // Only leaf views are tested. Views above the page top belong to earlier pages and are
            // ignored.
            if(a.getBounds().getMaxY() >= printSpace.getY()) {
                //  views taller than the printable area that intersect it never cause a break
                if((a.getBounds().getHeight() <= printSpace.getHeight()) || !a.intersects(printSpace)) {
                    //  check for page break
                    if(a.getBounds().getY() >= printSpace.getY()) {
                        //  we are at or below the page top print line
                        if(a.getBounds().getMaxY() > printSpace.getMaxY()) {
                            // Keeps the smallest y among views crossing the bottom, so no crossing
                            // view is cut.
                            if(pageBreak == 0 || a.getBounds().getY() < pageBreak)
                                pageBreak = a.getBounds().getY();
                        }
                    }
                }
            }
        }
    }

    /**
     * recursively renders bounding rectangles of text elements of an HTML
     * AnnotatedPluginDocument
     *
     * @param g - graphics to paint on
     * @param a - bounding rectangle of pane view
     * @param view - current view object
     * @param printSpace - bounding rectangle for the printable area
     * @return true if any view reaches into the page clip area
     */
    protected boolean paintViews(Graphics2D g, Shape a, View view, Rectangle printSpace) {

        boolean writtenToThisPage = false;

        if (view.getViewCount() > 0) {
            for (int i = 0; i < view.getViewCount(); i++) {
                Shape bounds = view.getChildAllocation(i, a);
                // its possible that fragment views are not active
                // in this case, bounds will be null
                if (bounds != null) {
                    if(paintViews(g, bounds, view.getView(i), printSpace)) {
                        if (!writtenToThisPage) {
                            writtenToThisPage = true;
                        }
                    }
                }
            }
        } else {
            // Any leaf reaching the page top marks the page as existing, even if it lies wholly
            // below the page and is not painted.
            if(a.getBounds().getMaxY() >= printSpace.getY()) {
                //  rendered view reaches into the page clip area
                writtenToThisPage = true;
                if((a.getBounds().getHeight() <= printSpace.getHeight()) || !a.intersects(printSpace)) {

                    if(a.getBounds().getY() >= printSpace.getY()) {
                        //  we are at or below the page top print line
                        if(a.getBounds().getMaxY() <= printSpace.getMaxY()) {
                            //  we are above the page bottom print line - draw this one
                            view.paint(g, a);
                        } else {
                            //  we extend beyond the page bottom print line
                            if(a.getBounds().getY() < pageBreak) {
                                pageBreak = a.getBounds().getY();
                            }
                        }

                    }
                } else {
                    //  view is taller than the print area and intersects it - draw it as is
                    view.paint(g, a);
                }
            }
        }

        return writtenToThisPage;
    }

    /**
     * Sets the ContentType.
     * @param type Type of the document.
     */
    protected void setContentType(String type) {
        editorPane.setContentType(type);
    }

    /**
     * This sets a new HTMLDocument to be printed.
     *
     * @param doc The new document.
     */
    public void setHtmlDocument(HTMLDocument doc) {
        final String CONTENT_TYPE =	"text/html";
        editorPane = new GEditorPane();
        setDocument(CONTENT_TYPE, doc);
    }

    public void loadComponent(JTextComponent component) {
        editorPane = new GEditorPane();
        String contentType = "text/plain";
        if (component instanceof JEditorPane) {
            // Prints from a copy so the source component is never resized to page width.
            GEditorPane copy = new GEditorPane(((JEditorPane)component).getContentType(), ((JEditorPane)component).getText());
            if(component.getDocument() instanceof HTMLDocument) {
                HTMLDocument doc = (HTMLDocument)component.getDocument();
                //copy the style sheet and base URL over to the new document
                StyleSheet quickLoad = new StyleSheet();
                // Links the source style sheet and keeps the base URL, so the copy styles the same
                // way and resolves relative references against the same base.
                quickLoad.addStyleSheet(doc.getStyleSheet());
                URL baseUrl = doc.getBase();
                HTMLDocument htmlDocument = new HTMLDocument(quickLoad);
                htmlDocument.setBase(baseUrl);
                copy.setDocument(htmlDocument);
                copy.setText(component.getText());
            }
            setDocument(((JEditorPane)component).getContentType(), copy.getDocument());
        } else {
            // Other text components share their document as is and are always laid out as plain
            // text.
            setDocument(contentType, component.getDocument());
        }
    }

    /**
     * This sets a new PlainDocument to be
     * printed.
     */
    public void setPlainDocument(PlainDocument doc) {
        editorPane = new GEditorPane();
        final String CONTENT_TYPE =	"text/plain";
        setDocument(CONTENT_TYPE, doc);
    }

    /**
     * This sets a new HTML document or plain text document  to be
     * printed.
     */
    protected void setDocument(String type, Document doc) {

        setContentType(type);
        // The content type must be set first, because JEditorPane.setContentType installs a new
        // editor kit, and that replaces the pane's document with an empty one.
        editorPane.setDocument(doc);
    }

    public void setFitToWidth(boolean fitToWidth) {
        this.fitToWidth = fitToWidth;
    }

    private PageFormat createPageFormat(Dimension pageSize) {
        PageFormat pageFormat = new PageFormat();
        Paper paper = pageFormat.getPaper();
        // The imageable area covers the whole page from the origin, so there are no margins.
        paper.setImageableArea(0, 0, pageSize.getWidth(), pageSize.getHeight());
        pageFormat.setPaper(paper);
        return pageFormat;
    }

    public int print(Graphics2D g2, Dimension pageSize, int pageIndex, Options options) throws PrinterException {
        return print(g2, createPageFormat(pageSize), pageIndex);
    }

    public int getRequiredWidth(Options options) {
        return 0;
    }

    public int getRequiredHeight(int widthAvailable, Options options) {
        double scaleFactor = 1.0;
        editorPane.setSize(widthAvailable, Integer.MAX_VALUE);
        editorPane.validate();

        // For example, minimum width 1000 in 500 available gives 0.5, so a preferred height of
        // 3000 reports 1500; ceil rounds any fraction up.
        if (fitToWidth && editorPane.getMinimumSize().getWidth() > widthAvailable) {  // scale the ROOT to make it fit exactly
            scaleFactor = widthAvailable / editorPane.getMinimumSize().getWidth();  // percent
        }
        return (int)Math.ceil(editorPane.getPreferredSize().getHeight() * scaleFactor);
    }

    public int getPagesRequired(Dimension pageSize, Options options) {
        PageFormat pf = createPageFormat(pageSize);

        double scaleFactor = 1.0;
        editorPane.setSize((int)pf.getImageableWidth(), Integer.MAX_VALUE);
        editorPane.validate();

        Rectangle printSpace = computeClipArea(pf, scaleFactor, null);

        // This is the same pagination as renderPage, but with a local offset and counter; only the
        // pageBreak field is changed.
        double yOffset = 0;

        pageBreak = 0;
        int pageCount = -1;
        Rectangle bounds = getPageBounds(yOffset);
        //if everything fits on one page, a single page is required
        if (fitsOnPage(printSpace, bounds))
            return 1;
        // Stops once the break reaches the bottom of the content at the current offset.
        while(((int)(bounds.height + bounds.y)) > pageBreak) {
            findPageBreak(bounds,
                           editorPane.getUI().getRootView(editorPane), printSpace);
            if (pageBreak == 0)
                pageBreak = printSpace.getHeight();
            pageCount++;
            if (pageCount != 0)
                yOffset+=pageBreak;
            bounds = getPageBounds(yOffset);
        }
        // pageCount is the index of the last page found, so the count is one more.
        return pageCount + 1;
    }
}
