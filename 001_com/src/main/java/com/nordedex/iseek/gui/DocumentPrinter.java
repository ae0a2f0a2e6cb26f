/*
 * Turns a Swing component into something printable, shows a preview dialog for settings, and then
 * either sends it to a printer or saves it as an image file. printComponent is the entry point. It
 * resolves an ExtendedPrintable for the component through createExtendedPrintable and shows the
 * preview dialog. It then wraps the dialog's resulting Printable so every page is drawn on the
 * event dispatch thread, and finally runs a printer job or writes an image file. Each output path
 * does its work on a low-priority background thread, while a high-priority poller thread advances
 * a progress frame every 200 ms and reacts to cancellation; the two threads share an AtomicBoolean
 * finished flag. drawHeaderFooter and getLineHeight draw page header and footer bands in one
 * shared 12-point font.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.imageio.ImageSaver;
import com.nordedex.geneious.common.imageio.SaveImageVector;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.GeneiousServiceWithPanelWrapper;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.TextTruncator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.security.PrivilegedActionException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import jebl.util.ProgressListener;

import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.util.PrintUtilities;

/**
 * Holds only static methods; its single piece of static state is saveLock, which is shared by
 * every image save.
 */
public class DocumentPrinter {

    /**
     * Paints a header band and a footer band, each one line high, clearing them to white first so
     * page content beneath is covered. It then draws the optional header at the left and today's
     * short-format date at the right of the header band, and centres "Page n of m." in the footer.
     * The page argument is zero-based, so page 0 of 3 prints "Page 1 of 3.".
     */
    static void drawHeaderFooter(Graphics g, Dimension size, String headerString, int page, int pages) {
        Graphics2D gg = (Graphics2D) g;

        String pageString = "Page " + (page + 1) + " of " + pages + ".";
        String dateString = DateFormat.getDateInstance(DateFormat.SHORT, SystemUtilities.getDefaultLocale()).format(new Date());

        Font f = new Font("Times New Roman", Font.PLAIN, 12);
        g.setFont(f);
        // The right edge of each measured bound (x plus width) is used as the text width, both to
        // right-align the date and to centre the page string.
        Rectangle2D dateBounds = new TextLayout(dateString, f, gg.getFontRenderContext()).getBounds();
        Rectangle2D titleBounds = new TextLayout(pageString, f, gg.getFontRenderContext()).getBounds();
        int y = getLineHeight(gg.getFontRenderContext());

        g.setColor(Color.white);
        g.fillRect(0, 0, size.width, y);
        g.fillRect(0, size.height-y, size.width, y);

        g.setColor(Color.black);

        if(headerString != null) {
            // The header may use the width left of the date minus a 25 px gap. For example, a
            // width of 600 with the date's right edge at 60 leaves 515 px, and the truncator
            // shortens the header to fit.
            int maxHeaderWidth = size.width - ((int) (dateBounds.getX() + dateBounds.getWidth())) - 25;
            String truncatedHeaderString = TextTruncator.truncate(headerString, f, maxHeaderWidth, 0, gg);
            // The baseline sits 3 px above the bottom of the band, which keeps descenders inside
            // the white area.
            g.drawString(truncatedHeaderString, 0, y-3);
        }

        // The extra 1 px keeps the last glyph of the date just inside the right edge.
        g.drawString(dateString, (size.width - ((int) (dateBounds.getX() + dateBounds.getWidth())))-1, y-3);

        // The footer baseline sits 3 px above the bottom of the given size, inside the footer band
        // cleared above.
        g.drawString(pageString, (size.width - ((int) (titleBounds.getX() + titleBounds.getWidth())))/2,
                size.height - 3);
    }

    /**
     * Measures the visual height of a sample string in the header font and adds 2 px of padding.
     * The result depends on the render context, so the bands scale with the output device. For
     * example, a bounds height of 9.8 is truncated to 9, giving 11.
     */
    static int getLineHeight(FontRenderContext renderContext) {
        String testString = "test String";
        Font f = new Font("Times New Roman", Font.PLAIN, 12);
        Rectangle2D rect =  new TextLayout(testString, f, renderContext).getBounds();
        int maxy = (int) (rect.getMaxY() - rect.getMinY());
        return maxy + 2;
    }

    /**
     * Starts printing without blocking the caller and returns as soon as both threads are started.
     * The job runs on one thread while a poller reports synthetic progress and cancels the job if
     * the user cancels the progress frame.
     */
    private static void runPrintJob(final AbstractFrame frame, final PrinterJob printerJob) {
        final ProgressFrame progressFrame = new ProgressFrame("Printing", "Printing", frame);

        final AtomicBoolean finished = new AtomicBoolean(false);
        Runnable r = () -> {
            try {
                printerJob.print();
            } catch (PrinterException ex) {
                // Checking the flag first means a cancel already handled by the poller does not
                // complete the frame a second time or show an error. Cancelling raises a
                // "Canceled" exception, which shouldReportPrintError also filters out.
                if (!finished.get()) {
                    finished.set(true);
                    progressFrame.setComplete();
                    if(shouldReportPrintError(ex))
                        Dialogs.showMessageDialog("Printing error: " + ex.getMessage(), "Error Printing", frame, Dialogs.DialogIcon.ERROR);
                }
            } catch(ArrayIndexOutOfBoundsException ex) {
                // The media-tray handler may rethrow as a RuntimeException; the finally block
                // still marks the job finished so the poller loop exits.
                handleMediaTrayError(ex);
            }finally {
                // Runs on every outcome, including success, so the poller stops and the progress
                // frame closes.
                finished.set(true);
                progressFrame.setComplete();
            }
        };

        Thread poller = new Thread("Poll to see if print job cancelled"){
            @Override
            public void run() {
                int i = 0;
                while (!finished.get()) {
                    // Progress approaches 1 without reaching it. i/(i+25) gives 0 on the first
                    // tick, 0.5 after 25 ticks (about 5 s) and 0.8 after 100 ticks.
                    double progress = i/(double)(i+25);
                    i++;
                    // setProgress returning true is treated as a cancel request: the flag stops
                    // this loop and the printer job is cancelled.
                    if(progressFrame.setProgress(progress)) {
                        finished.set(true);
                        printerJob.cancel();
                        progressFrame.setComplete();
                    }
                    ThreadUtilities.sleep(200);
                }
            }
        };
        // The poller gets high priority so the progress frame stays responsive to cancel, while
        // the rendering thread runs at low priority.
        poller.setPriority(Thread.MAX_PRIORITY);
        poller.start();
        Thread backgroundThread = new Thread(r, "execute print job");
        backgroundThread.setPriority(Thread.MIN_PRIORITY + 1);
        backgroundThread.start();
    }

    private static boolean shouldReportPrintError(PrinterException ex) {
        // Cancelling printing causes the PrinterException to be thrown with a message of "Canceled".
        // To prevent this confusing dialog appearing, we won't show any errors about print cancellation.
        return !"Canceled".equalsIgnoreCase(ex.getMessage());
    }

    /**
     * Scans the stack trace for a frame whose method name contains "getMediaTrays". If one is
     * found, it shows the user a dialog listing workarounds and swallows the exception. Any other
     * ArrayIndexOutOfBoundsException is rethrown wrapped in a RuntimeException.
     */
    private static void handleMediaTrayError(ArrayIndexOutOfBoundsException ex) {
        StackTraceElement[] elements = ex.getStackTrace();
        for(StackTraceElement element : elements) {
            if(element.getMethodName().contains("getMediaTrays")) {
                Dialogs.showMessageDialog(
                        "<html>A java bug has occurred (Bug ID:  6549555).  This often occurs with HP printers.  Possible workarounds include:" +
                                "<ul>" +
                                "<li>Try printing your document again</li>" +
                                "<li>Try using the <a href=\""+"http://h20000.www2.hp.com/bizsupport/TechSupport/ProductList.jsp?locale=en_US&taskId=135&prodTypeId=18972&prodSeriesId=503548"+"\">HP universal Postscript driver</a></li>" +
                                "<li>Try printing to PDF or similar, then printing the PDF document from " +
                                "<a href=\"http://get.adobe.com/reader/\">Adobe Acrobat</a></li>" +
                                "</ul>"
                );
                return;
            }
        }
        throw new RuntimeException(ex);
    }

    /**
     * Generic fallback that createExtendedPrintable uses for components with no more specific
     * printing support.
     */
    public static Printable createPrintable(final JComponent component) {
        return new PrintUtilities(component, true);
    }

    /**
     * Runs each page's delegate call through ThreadUtilities.invokeNowOrWait, so Swing painting
     * happens on the event dispatch thread even though print jobs and image saves call it from
     * background threads. Atomic holders carry the return value and any PrinterException out of
     * the inner lambda, which cannot throw checked exceptions.
     */
    private static Printable makeEdtSafe(final Printable delegate) {
        return (graphics, pageFormat, pageIndex) -> {
            final AtomicInteger retVal = new AtomicInteger(0);
            final AtomicReference<PrinterException> ex = new AtomicReference<>(null);
            ThreadUtilities.invokeNowOrWait(() -> {
                try {
                    retVal.set(delegate.print(graphics, pageFormat, pageIndex));
                } catch (PrinterException e) {
                    ex.set(e);
                }
            });
            // The captured exception is rethrown on the calling thread, so callers see the same
            // failure as with the unwrapped delegate.
            if(ex.get() != null) {
                throw ex.get();
            }
            return retVal.get();
        };
    }

    /**
     * Picks how to print the component, in this order: a wrapper's own ExtendedPrintable, then a
     * viewer's Printable or printable component, then the component's type. An ExtendedPrintable
     * without a name is wrapped so it reports the wrapper's name. Results from the generic path
     * always report a single page.
     */
    public static ExtendedPrintable createExtendedPrintable(JComponent component) {
        String documentName;
        Printable documentPrinter = null;
        if(component instanceof GeneiousServiceWithPanelWrapper) {
            GeneiousServiceWithPanelWrapper wrapper = (GeneiousServiceWithPanelWrapper) component;
            ExtendedPrintable toPrint = wrapper.getExtendedPrintable();
            documentName = wrapper.getService().getName();

            if(toPrint != null) {
                if(toPrint.getDocumentName() == null) {
                    // Only the document name is overridden here; the supplied printable does the
                    // printing.
                    return new ExtendedPrintable.Wrapper(toPrint) {
                        @Override
                        public String getDocumentName() {
                            return documentName;
                        }
                    };
                }
                return toPrint;
            }
        }
        else if(component instanceof DocumentViewerWrapper) {
            DocumentViewerWrapper wrapper = (DocumentViewerWrapper) component;
            documentName = wrapper.getDocumentName();
            ExtendedPrintable toPrint = wrapper.getExtendedPrintable();
            if(toPrint != null) {
                if(toPrint.getDocumentName() == null) {
                    return new ExtendedPrintable.Wrapper(toPrint) {
                        @Override
                        public String getDocumentName() {
                            return documentName;
                        }
                    };
                }
                return toPrint;
            }
            // A viewer without an ExtendedPrintable prefers its plain Printable. Otherwise its
            // printable component replaces the input component for the type checks below.
            documentPrinter = wrapper.getPrintable();
            if(documentPrinter == null) {
                component = wrapper.getPrintableComponent();
            }
        }
        else {
            // Other components carry no document name, and how they print depends only on their
            // type.
            documentName = null;
        }

        if(documentPrinter == null) {
            // Scroll panes are unwrapped to their viewport view, so the type checks and printing
            // apply to the view rather than the scroll pane.
            if(component instanceof JScrollPane) {
                JScrollPane scrollPane = (JScrollPane) component;
                component = (JComponent) scrollPane.getViewport().getView();
            }

            if (component instanceof Printable) {
                documentPrinter = (Printable) component;
            }
            else if (component instanceof JEditorPane) {
                // Editor panes go to a PrintDocumentRenderer with fit-to-width off. The renderer
                // is returned directly, bypassing the single-page wrapper below.
                PrintDocumentRenderer renderer = new PrintDocumentRenderer();
                renderer.setFitToWidth(false);
                renderer.loadComponent((JTextComponent) component);
                return renderer;
            } else if (component instanceof JTextArea) {
                PrintDocumentRenderer renderer = new PrintDocumentRenderer();
                renderer.setFitToWidth(false);
                // The text area's document is shared into a new editor pane so the same renderer
                // can lay it out.
                JEditorPane pane = new GEditorPane();
                pane.setDocument(((JTextArea) component).getDocument());
                renderer.loadComponent((JTextComponent) pane);
                return renderer;
            }
            else if (component instanceof JTable) {
                // Tables get their own printable, which is returned directly like the text cases.
                return new JTablePrintable((JTable) component);
            }
            else {
                documentPrinter = createPrintable(component);
            }
        }

        final Printable finalDocumentPrinter = documentPrinter;
        // Wraps the chosen Printable as an ExtendedPrintable whose getPagesRequired returns 1
        // whatever size or options are passed.
        return new ExtendedPrintable() {
            @Override
            public String getDocumentName() {
                return documentName;
            }

            @Override
            public int getPagesRequired(Dimension size, Options options) {
                return 1;
            }

            @Override
            public int print(Graphics2D printGraphics, Dimension size, int pageNumber, Options options) throws PrinterException {
                // Builds a page format whose imageable area starts at the origin and covers the
                // requested size, so the plain Printable draws into the full area given.
                PageFormat pf = new PageFormat();
                Paper paper = pf.getPaper();
                paper.setImageableArea(0, 0, size.getWidth(), size.getHeight());
                pf.setPaper(paper);
                return finalDocumentPrinter.print(printGraphics, pf, pageNumber);
            }
        };
    }

    /**
     * Prints the frame's exportable component; a null component is handled by printComponent with
     * an information dialog.
     */
    public static void printFrameContent(final AbstractFrame frame, PrintTarget target, List<AnnotatedPluginDocument> docs) {
        printComponent(frame.getExportableComponent(), target, docs);
    }

    /**
     * Returns without output when the component is null, when the preview dialog is cancelled, or
     * when the save chooser is dismissed.
     */
    public static void printComponent(final JComponent component, PrintTarget target, List<AnnotatedPluginDocument> docs) {

        if(component == null) {
            Dialogs.showMessageDialog(
                    "No panel was provided to print.\n\n" +
                    "Make sure a document is being viewed before attempting to print.", "Cannot Print",
                    GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
            return;
        }

        ExtendedPrintable ep = createExtendedPrintable(component);
        PrintPreviewDialog ppd = createPrintSettings(component, target, ep);
        if (!ppd.showDialog(docs)) {
            // user cancelled
            return;
        }

        // Both output paths call this printable from background threads, so it is wrapped to draw
        // on the event dispatch thread.
        Printable printable = makeEdtSafe(ppd.createPrintable());

        if (target == PrintTarget.PRINTER) {
            PrinterJob printerJob = PrinterJob.getPrinterJob();
            PageFormat pf = ppd.getPageFormat();
            printerJob.setJobName("Geneious Document - " + ep.getDocumentName());
            printerJob.setPrintable(printable, pf);
            Logs.fine("before dialog");
            try {
                // printDialog returns false when the user dismisses the system print dialog, and
                // then nothing is printed. runPrintJob returns at once, so "after print" is logged
                // before printing completes.
                if(printerJob.printDialog()) {
                    Logs.fine("before print");
                    runPrintJob(GuiUtilities.getMainFrame(), printerJob);
                    Logs.fine("after print");
                }
            }
            catch(NullPointerException ex) {
                // On Linux, HTML text describing workarounds is appended to the message.
                StringBuilder msg = new StringBuilder("There was a problem printing your document.");
                if(SystemUtilities.isLinux()) {
                    msg.append(" This is probably due to this bug:");
                    msg.append("<p><a href=\"http://bugs.sun.com/view_bug.do?bug_id=6633656\">");
                    msg.append("http://bugs.sun.com/view_bug.do?bug_id=6633656</a></p>");
                    msg.append("<br>Workarounds:<ol>");
                    msg.append("<li>Roll back CUPS on your computer to a pre 1.3 version</li>");
                    msg.append("<li>Use a different print manager such as LPD</li>");
                    msg.append("<li><a href=\"https://bugs.launchpad.net/ubuntu/+source/sun-java6/+bug/156191/comments/18\">");
                    msg.append("Manually set the resolution for your printer</a></li></ol>");
                    msg.append("Don't forget to vote this bug up on bugs.sun.com.");
                }
                Dialogs.showMessageDialog(msg.toString(), "Print Error",
                        GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
            }
            catch(ArrayIndexOutOfBoundsException ae) {
                handleMediaTrayError(ae);
            }
            catch(Exception e) {
                // A PrinterException wrapped in a PrivilegedActionException gets a message dialog;
                // any other exception is rethrown unchecked.
                if(e instanceof PrivilegedActionException && e.getCause() instanceof PrinterException) {
                    Dialogs.showMessageDialog(
                            "There was an error printing your document:\n\n" +
                            e.getCause().getMessage() + "\n\n" +
                            "This could be possibly caused by printing to a network printer that has been disconnected."
                    );
                    return;
                }
                throw new RuntimeException(e);
            }
        }
        else {
            Dimension imageSize = ppd.getImageDimension();
            ImageSaver selectedFormat = ppd.getSelectedFormat();
            // The file chooser offers only the format picked in the preview dialog, so filter
            // index 0 maps back to that format.
            List<ImageSaver> formatsList = List.of(selectedFormat);
            if(selectedFormat instanceof SaveImageVector) {
                SaveImageVector.Format vectorFormat = ((SaveImageVector)selectedFormat).getFormat();
                if(vectorFormat == SaveImageVector.Format.PDF || vectorFormat == SaveImageVector.Format.SVG) {
                    // For a component with this exact name on Linux, PDF and SVG export is refused
                    // with a warning before any file is chosen.
                    if(SystemUtilities.isLinux() && "Mauve genome alignment viewer".equals(component.getName())) {
                        Dialogs.showMessageDialog("<b>Can't export Mauve alignment as PDF or SVG</b>\n\n"+
                                        "Exporting PDF or SVG images of Mauve Alignments on Linux fails due to a problem in the Mauve Exporter." +
                                        " Choose a different file format or use a Mac or Windows computer.",
                                "Can't Export as PDF or SVG", null, Dialogs.DialogIcon.WARNING);
                        return;
                    }
                }
            }
            FileUtils.FileSelectionResult fileAndType = FileUtils.chooseSaveFile(formatsList, selectedFormat.getDefaultExtension(), "Save", "Select Save Location", "untitled" + selectedFormat.getDefaultExtension(), "");
            if (fileAndType == null) {
                return;
            }
            int extensionIndex = fileAndType.getSelectedFilterIndex();
            // A negative index means no filter was selected, so nothing is saved.
            if(extensionIndex < 0) {
                return;
            }
            ImageSaver exporter = formatsList.get(extensionIndex);
            File destination = fileAndType.getFiles()[0];
            // A zero width or height is treated as an invalid state and thrown, rather than saving
            // an empty image.
            if(imageSize.getHeight() != 0 && imageSize.getWidth() != 0) {
                saveImageToFile(exporter, ppd.getSavedOptions(), destination, printable, GuiUtilities.getMainFrame(), imageSize);
            }
            else {
                throw new IllegalStateException("Invalid dimensions for printing: "+imageSize+",  "+component);
            }
        }

    }

    /**
     * Parents the preview dialog on the component's root when that root is a JFrame, and on the
     * main frame otherwise.
     */
    private static PrintPreviewDialog createPrintSettings(Container comp, final PrintTarget target, ExtendedPrintable ep) {
        Component root = SwingUtilities.getRoot(comp);
        final PrintPreviewDialog ppd;
        if(root instanceof JFrame) {
            ppd = new PrintPreviewDialog((JFrame) root, ep, target);
        }
        else {
            ppd = new PrintPreviewDialog(GuiUtilities.getMainFrame(), ep, target);
        }
        return ppd;
    }

    /**
     * Makes checking or setting finished and touching the progress frame atomic between the poller
     * and the save thread, so the poller never updates the frame after the save thread has
     * completed it.
     */
    private static final Object saveLock = new Object();
    /**
     * Renders to a temporary file first and moves it to the destination only if the save was not
     * cancelled, so a cancelled save leaves any existing destination file in place. Errors are
     * reported only when the user did not cancel.
     */
    private static void saveImageToFile(final ImageSaver extension, final Options options, final File file, final Printable printable, final AbstractFrame frame, final Dimension dimension) {
        final ProgressFrame progressFrame = new ProgressFrame("Saving", " Saving", frame);

        final AtomicBoolean finished = new AtomicBoolean(false);//Whether the saving is finished.  The progress frame should not be used once this is true
        Runnable printRunnable = () -> {
            File tempFile = null;
            Logs.info("SaveAsImage extension="+extension.getDefaultExtension()+" ("+extension.getDescription()+")");
            try {
                // A null suffix gives the temporary file a ".tmp" ending in the default temporary
                // directory.
                tempFile = File.createTempFile("temporaryImage", null);
                // Each path below that follows a successful beginBusy ends with a matching
                // endBusy.
                GuiUtils.beginBusy();
                extension.saveImage(tempFile, printable, dimension, options);
                // If finished is already true here, the poller saw a cancel while rendering was in
                // progress.
                if(!finished.get()) {
                    if (FileUtilities.exists(file)) {
                        file.delete();
                    }
                    // renameTo can fail, for example across file systems; in that case the file is
                    // copied with overwrite and the temporary file is removed.
                    if (!tempFile.renameTo(file)) {
                        FileUtilities.copyFile(tempFile, file, FileUtilities.TargetExistsAction.Overwrite, ProgressListener.EMPTY);
                        tempFile.delete();
                    }
                }
                else if(FileUtilities.exists(tempFile)) {
                    //If the save was cancelled we just delete the temporary file
                    tempFile.delete();
                }
                // Setting the flag under the lock guarantees the poller sees it and stops before
                // it could touch the completed frame.
                synchronized(saveLock) {
                    finished.set(true);
                    progressFrame.setComplete();
                }
                GuiUtils.endBusy();
            } catch (PrinterException ex) {
                if(tempFile != null && FileUtilities.exists(tempFile)) {
                    tempFile.delete();
                }
                // The flag is read before it is set below, so it is true only if the poller had
                // already registered a cancel.
                boolean reportException = !finished.get();//If the user cancelled, we don't want to show an error message
                synchronized (saveLock) {
                    progressFrame.setComplete();
                    finished.set(true);
                }
                GuiUtils.endBusy();
                if(reportException && shouldReportPrintError(ex)) {
                    ErrorUtilities.reportError("Saving image to file failed\n\n", ex);
                }
            } catch (IOException ex) {
                if(tempFile != null && FileUtilities.exists(tempFile)) {
                    tempFile.delete();
                }
                boolean reportException = !finished.get();//If the user cancelled, we don't want to show an error message
                synchronized (saveLock) {
                    progressFrame.setComplete();
                    finished.set(true);
                }
                GuiUtils.endBusy();
                if(reportException) {
                    String msg = "Printing to file failed. ";
                    // An out-of-memory cause gets its own message; every other I/O failure
                    // suggests checking the destination.
                    if(ex.getCause() instanceof OutOfMemoryError) {
                        msg += "Not enough memory.";
                    }
                    else {
                        msg += "Check the destination is not full or write protected.";
                    }
                    Dialogs.showMessageDialog(msg, "Error saving image", frame, Dialogs.DialogIcon.ERROR);
                }
            }
        };

        Thread poller = new Thread("Poll to see if print to image cancelled"){

            @Override
            public void run() {
                int i = 0;
                // Unlike the print poller, the flag is checked inside the lock, and the loop exits
                // only once finished is set.
                while (true) {
                    double progress = i/(double)(i+25);
                    i++;
                    synchronized (saveLock) {
                        if(finished.get()) {//Done with the progress frame
                            return;
                        }
                        // A cancel here only sets the flag and closes the frame; the save thread
                        // finishes rendering and then deletes the temporary file.
                        if(progressFrame.setProgress(progress)) {
                            finished.set(true);
                            progressFrame.setComplete();
                        }
                    }
                    ThreadUtilities.sleep(200);
                }
            }
        };
        // Uses the same priority split as runPrintJob: a responsive poller and a low-priority
        // rendering thread.
        poller.setPriority(Thread.MAX_PRIORITY);
        poller.start();
        Thread backgroundThread = new Thread(printRunnable, "execute printing to image");
        backgroundThread.setPriority(Thread.MIN_PRIORITY + 1);
        backgroundThread.start();
    }
}
