/*
 * Shows an options dialog that previews an ExtendedPrintable before it is printed or saved as an
 * image, and once the dialog closes hands back the chosen page format, pixel size, image format
 * and options. The constructor fixes the target and the list of offered formats. showDialog builds
 * the controls. Most control changes reach scheduleUpdate, which later runs refreshPreview to
 * re-bound the size spinners, resize the scrollable preview and start renderPreview. renderPreview
 * draws one page through printPages into an off-screen image, which paintPreview scales into the
 * panel, and a generation counter drops superseded renders. The getters and createPrintable read
 * the same Swing controls, so callers use them only after showDialog has built those controls.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.HorizontalLayoutPanel;
import com.nordedex.components.LayoutPanel;
import com.nordedex.components.PageChooser;
import com.nordedex.components.VerticalLayoutPanel;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.imageio.SaveImageRaster;
import com.nordedex.geneious.common.imageio.SaveImageVector;
import com.nordedex.geneious.common.imageio.ImageSaver;
import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.components.ZoomPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.DimensionWithDoublePrecision;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.List;
import java.util.Optional;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.virion.jam.util.SimpleListener;

/**
 * A dialog with a preview panel and various options for printing and image export
 */
public class PrintPreviewDialog {

    /**
     * Every remembered setting (dialog size, the document-name checkbox and the chosen format for
     * each format list) is stored in the per-user preference node of this class's package, so
     * other classes in the same package share that node.
     */
    private static Preferences preferences() {
        return Preferences.userNodeForPackage(PrintPreviewDialog.class);
    }

    /**
     * Shared by all dialogs; the constructor puts these same instances into imageFormats, so
     * selecting selectedFormat in the combo box finds them as list entries.
     */
    private static final SaveImageRaster pngImageSaver = new SaveImageRaster(SaveImageRaster.Format.PNG);
    private static final SaveImageVector pdfImageSaver = new SaveImageVector(SaveImageVector.Format.PDF);

    private JFrame parentFrame;
    private final ExtendedPrintable printable;
    private final PrintTarget target;
    /**
     * Formats offered in the combo box, built by the constructor; it is never set for the printer
     * target.
     */
    private List<ImageSaver> imageFormats;
    /**
     * Options supplied by the printable itself, separate from currentOptions, which belong to the
     * chosen image format; may be null, and every query to the printable passes it through.
     */
    private Options exporterOptions;
    private JRadioButton landscapeButton;
    private PageChooser pageChooser;
    /**
     * Magnifies only the on-screen preview; its range is reset by updateZoomAndScroll whenever the
     * page or viewport size changes.
     */
    private ZoomPanel previewZoom = new ZoomPanel(true, false, false, 10);
    private JPanel previewPanel;
    private JScrollPane previewScrollPane;
    private JLabel dimensionLabel;
    private GComboBox formatComboBox;
    /**
     * Created only for the printer target, so null is used throughout as the test for an image
     * export.
     */
    private ZoomPanel printZoom;
    /**
     * Created only by addFormatControls, so it exists only for the ALL_IMAGES target; it scales
     * the raster pixel count relative to the spinner size.
     */
    private ZoomPanel resolutionZoom;
    private HorizontalLayoutPanel resolutionPanel;
    private JPanel optionsPanel;
    private JSpinner widthSpinner;
    private JSpinner heightSpinner;
    /**
     * Created only for the printer target; scales the document within the printable area of the
     * paper.
     */
    private ZoomPanel sizeZoom;
    private JCheckBox documentNameCheckBox;
    /**
     * Preference key under which the chosen format is remembered; the printer target leaves it
     * null.
     */
    private String preferenceKey;
    private ImageSaver selectedFormat;

    /**
     * Creates a print preview dialog for printing or exporting images
     *
     * @param parent the parent for the dialog
     * @param printable the printable to print or export
     * @param target the type of target this preview is for (e.g. printing pdf)
     */
    public PrintPreviewDialog(JFrame parent, ExtendedPrintable printable, PrintTarget target) {
        this.parentFrame = parent;
        this.printable = printable;
        // A PDF-only request falls back to the general image list when there is no pro licence;
        // that branch below then offers PNG alone.
        this.target = (target == PrintTarget.PDF_IMAGE && !License.isProVersion()) ? PrintTarget.ALL_IMAGES : target;
        // Initial choice, overridden below for PDF-only targets, for non-pro image exports, or by
        // a remembered choice.
        selectedFormat = License.isProVersion() ? pdfImageSaver : pngImageSaver;
        if(this.target == PrintTarget.PDF_IMAGE) {
            imageFormats = List.of(pdfImageSaver);
            preferenceKey = "filter" + pdfImageSaver.getDefaultExtension();
            selectedFormat = pdfImageSaver;
        } else if(this.target == PrintTarget.ALL_IMAGES) {
            if (License.isProVersion()) {
                imageFormats = List.of(
                        pngImageSaver,
                        new SaveImageRaster(SaveImageRaster.Format.JPG),
                        pdfImageSaver,
                        new SaveImageVector(SaveImageVector.Format.SVG),
                        new SaveImageVector(SaveImageVector.Format.EPS),
                        new SaveImageVector(SaveImageVector.Format.EMF),
                        new SaveImageVector(SaveImageVector.Format.SWF));
                // The key joins the default extensions of all offered formats after the prefix
                // "filter", in list order, so each different format list keeps its own remembered
                // choice.
                preferenceKey = imageFormats.stream().map(format -> format.getDefaultExtension())
                        .collect(Collectors.joining("", "filter", ""));
                // A stored extension matching none of the formats leaves the PDF default chosen by
                // the line at 125.
                String s = preferences().get(preferenceKey, pdfImageSaver.getDefaultExtension());
                Optional<ImageSaver> optional = imageFormats.stream().filter(format -> format.getDefaultExtension().equals(s)).findAny();
                if (optional.isPresent()) {
                    selectedFormat = optional.get();
                }
            } else {
                selectedFormat = pngImageSaver;
                imageFormats = List.of(pngImageSaver);
                preferenceKey = "filter" + pngImageSaver.getDefaultExtension();
            }
        } else if(this.target == PrintTarget.PRINTER) {
            // The printer's default page is taken once here; getPageFormat later returns this same
            // object with its orientation changed.
            defaultPageFormat = PrinterJob.getPrinterJob().defaultPage();
        }
    }

    /**
     * Shared by the spinners, zoom panels and option listeners so that any of their changes only
     * queues a refresh.
     */
    private ChangeListener changeListener = new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent event) {
            scheduleUpdate();
        }
    };

    /**
     * Used by the buttons, checkbox and page chooser; the event is ignored and only a refresh is
     * queued.
     */
    private ActionListener updateListener = new ActionListener() {
        @Override public void actionPerformed(ActionEvent event) { scheduleUpdate(); }
    };

    /**
     * @return the format selected by the user; the choice is also remembered in the preferences
     */
    public ImageSaver getSelectedFormat() {
        // Only valid for image targets: a PDF-only dialog has no combo box and gets the PDF saver,
        // while formatComboBox is created only for ALL_IMAGES. Each call also writes the choice to
        // the preferences, including the indirect calls made by usesPixelSize.
        final ImageSaver format = (target == PrintTarget.PDF_IMAGE) ? pdfImageSaver : (ImageSaver) formatComboBox.getSelectedItem();
        preferences().put(preferenceKey, format.getDefaultExtension());
        return format;
    }

    /**
     * @return the options to use during the export. null if none were configured.
     */
    public Options getSavedOptions() {
        // These are the options of the chosen image format, not exporterOptions; they are saved to
        // the preferences before being returned.
        if(currentOptions != null) {
            currentOptions.savePreferences();
        }
        return currentOptions;
    }

    /**
     * True only for image targets whose chosen format is raster, which are sized in pixels and use
     * the resolution zoom; vector formats and printing are sized in page units.
     */
    private boolean usesPixelSize() {
        if (target == PrintTarget.PRINTER) {
            return false;
        }
        final ImageSaver selectedFormat = getSelectedFormat();
        return !selectedFormat.isVectorFormat();
    }

    /**
     *
     * @param useDefaultWidth true if the width should be reset to the default specified by the plugin, false if the value should be retained.
     *                              The width will be clipped to the minimum/maximum supported by the plugin if necessary.
     * @param useDefaultHeight if true, the height will be set to a default specified by the plugin. Otherwise, it will not be changed except
     *                              to fit within the allowed bounds.
     */
    private void updateDimensionSpinners(boolean useDefaultWidth, boolean useDefaultHeight) {
        // The printer target has no width or height spinners.
        if(target == PrintTarget.PRINTER) {
            return;
        }

        // All bounds come from the printable and depend on its current options, so they can change
        // whenever an option changes.
        final int minWidth = printable.getMinimumWidth(exporterOptions);
        final int maxWidth = printable.getMaximumWidth(exporterOptions);
        final int defaultWidth = printable.getDefaultWidth(exporterOptions);
        // A default outside its own bounds is treated as a broken printable and stops the update
        // with an exception.
        if(defaultWidth < minWidth || defaultWidth > maxWidth) {
            throw new IllegalStateException("MinWidth=" + minWidth + " maxWidth=" + maxWidth + " defaultWidth=" + defaultWidth);
        }
        // A collapsed range disables the spinner, and refreshPreview asks for defaults for
        // disabled spinners, so such a value keeps following the printable's default; e.g. min 500
        // and max 500 gives a disabled spinner holding 500.
        widthSpinner.setEnabled(maxWidth > minWidth);
        // Either the default or the user's value is then clamped; e.g. a user width of 50 with
        // bounds 100..2000 becomes 100.
        int width = useDefaultWidth ? defaultWidth : getSpinnerWidth();
        if(width < minWidth) {
            width = minWidth;
        }
        if(width > maxWidth) {
            width = maxWidth;
        }
        // Setting only a different value avoids firing another change event, which would queue one
        // more refresh.
        if(!widthSpinner.getValue().equals(width)) {
            widthSpinner.setValue(width);
        }

        // The height bounds depend on the width, so the width has to be clamped and stored before
        // these are read.
        final int minHeight = printable.getMinimumHeight(width, exporterOptions);
        final int maxHeight = printable.getMaximumHeight(width, exporterOptions);
        int defaultHeight = printable.getDefaultHeight(width, exporterOptions);
        // With assertions disabled, the default height falls back to the default width, and the
        // clamping below still keeps the result within the height bounds.
        if(defaultHeight < minHeight || defaultHeight > maxHeight) {
            assert false : "minHeight=" + minHeight + " maxHeight=" + maxHeight + " defaultHeight="+defaultHeight;
            defaultHeight = defaultWidth;
        }

        heightSpinner.setEnabled(maxHeight > minHeight);
        int height = useDefaultHeight ? defaultHeight : getSpinnerHeight();
        if(height < minHeight) {
            height = minHeight;
        }
        if(height > maxHeight) {
            height = maxHeight;
        }
        if(!heightSpinner.getValue().equals(height)) {
            heightSpinner.setValue(height);
        }
    }

    /**
     * Runs refreshPreview through CallSoon instead of inside the listener that fired, so the
     * refresh does not happen during the control's own event handling.
     */
    private void scheduleUpdate() {
        CallSoon.add(() -> {
            refreshPreview();
        });
    }

    /**
     * Each step uses the previous one: the spinners settle the size, the size fixes the page
     * format used by the zoom range and scroll position, and only then is a new preview image
     * rendered.
     */
    private void refreshPreview() {
        // Update the image dimension spinners so that they display in a reasonable range for the currently selected image format
        updateDimensionSpinners(widthSpinner == null || !widthSpinner.isEnabled(), heightSpinner == null || !heightSpinner.isEnabled());
        // Must follow the spinner update because getPageFormat reads the spinner values.
        updateZoomAndScroll();
        updatePrintZoomRange();

        // Only the ALL_IMAGES target created the resolution panel, options panel and dimension
        // label; for other targets these fields stay null.
        if(target == PrintTarget.ALL_IMAGES) {
            // The resolution control appears only for raster formats, because vector output has no
            // pixel count to scale.
            resolutionPanel.setVisible(usesPixelSize());

            // The panel is emptied and hidden first, then shows the options panel of the currently
            // chosen format, or stays hidden when that format has no options.
            optionsPanel.removeAll();
            optionsPanel.setVisible(false);
            if(currentOptions != null) {
                optionsPanel.add(currentOptions.getPanel());
            }
            optionsPanel.setVisible(currentOptions != null);

            Dimension dimension = getImageDimension();
            // For raster formats the label reads e.g. "(1,200 by 800 pixels)" for a 600 by 400
            // size at resolution 2; vector formats show an empty label.
            String dimensionString = usesPixelSize() ? String.format("(%,d by %,d pixels)", dimension.width, dimension.height) : "";
            dimensionLabel.setText(dimensionString);
        }

        renderPreview();
    }

    /**
     * Builds all controls, shows the dialog, and after it closes saves the dialog size, checkbox
     * state and printable options whether or not OK was pressed; returns true only for OK. The
     * documents are used only to decide whether to show the individual-images hint.
     */
    public boolean showDialog(List<AnnotatedPluginDocument> documents) {
        JPanel masterPanel = new JPanel(new BorderLayout());
        VerticalLayoutPanel overallPanel = new VerticalLayoutPanel(true, true);

        // Options supplied by the printable, restored from the saved preferences
        exporterOptions = printable.getOptions(target != PrintTarget.PRINTER);
        // Restores the printable's options from the preferences before any control reads them for
        // bounds or rendering.
        if(exporterOptions != null) {
            exporterOptions.restorePreferences();
        }

        LayoutPanel previewButtonPanel = new HorizontalLayoutPanel(false, false);
        // Only printing has several pages to step through, so the page chooser exists only for the
        // printer target.
        if(target == PrintTarget.PRINTER) {
            pageChooser = new PageChooser();
            pageChooser.addChangeListener(updateListener);
            previewButtonPanel.addComponent(pageChooser);
        }

        previewButtonPanel.addComponent(previewZoom);

        if(target == PrintTarget.PRINTER) {
            LayoutPanel printSettingsPanel = new VerticalLayoutPanel(true, true);
            printSettingsPanel.setBorder(new TitledBorder("Print options"));
            addOrientationControls(printSettingsPanel);
            LayoutPanel zoomPanel = new HorizontalLayoutPanel(true, false);
            addZoomControls(zoomPanel);
            addPrintSizeControls(zoomPanel);
            // The checkbox starts from the last remembered state, unticked by default, and every
            // toggle triggers a refresh because the header changes the space left for the content.
            documentNameCheckBox = new JCheckBox("Print document name, date and page number", preferences().getBoolean("printDocumentName", false));
            documentNameCheckBox.addActionListener(updateListener);
            zoomPanel.addComponent(documentNameCheckBox);
            printSettingsPanel.addComponent(zoomPanel);
            overallPanel.addComponent(printSettingsPanel);
        }

        // A PDF-only export gets size spinners but no format, resolution or extra option controls.
        if(target == PrintTarget.PDF_IMAGE) {
            addSizeControls(overallPanel);
        }

        // General image exports get both size and format controls; addFormatControls also loads
        // the options of the initially chosen format.
        if(target == PrintTarget.ALL_IMAGES) {
            addSizeControls(overallPanel);
            addFormatControls(overallPanel);
        }

        // Kept so the listener can be removed from exporterOptions once the dialog closes.
        SimpleListener simpleListener = null;
        if(exporterOptions != null && exporterOptions.getPanel() != null) {
            JPanel panel = new JPanel(new BorderLayout());
            JPanel optionsPanel = exporterOptions.getPanel();
            panel.setBorder(new TitledBorder("More Options"));

            simpleListener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    // Passes null as the event because changeListener ignores it and only queues a
                    // refresh.
                    changeListener.stateChanged(null);
                }
            };
            exporterOptions.addChangeListener(simpleListener);

            panel.add(optionsPanel, BorderLayout.WEST);
            if(exporterOptions.getAdvancedPanel() != null) {
                List<Options.Option> allOptions = exporterOptions.getOptions();
                boolean hasAdvanced = false;
                // The Advanced button is enabled only if some advanced option is enabled at the
                // moment the dialog is built; it is not re-evaluated later.
                for (Options.Option option : allOptions) {
                    if (option.isAdvanced() && option.isEnabled()) {
                        hasAdvanced = true;
                        break;
                    }
                }

                JPanel centrePanel = new JPanel();
                JButton button = new JButton("Advanced");
                button.setEnabled(hasAdvanced);
                centrePanel.add(button);
                panel.add(centrePanel, BorderLayout.EAST);

                button.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // After the advanced options dialog closes, a refresh is queued so any
                        // changes there reach the preview.
                        Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"Done"}, "Advanced Options"), exporterOptions.getAdvancedPanel());
                        changeListener.stateChanged(null);
                    }
                });
            }
            overallPanel.addComponent(panel);
        }


        // Gives the spinners the printable's defaults before the first preview; for the printer
        // target this returns at once.
        updateDimensionSpinners(true, true);


        JPanel northOfPreviewPanel = new JPanel();
        northOfPreviewPanel.setLayout(new BoxLayout(northOfPreviewPanel, BoxLayout.Y_AXIS));

        // The whole painting is replaced by paintPreview, which fills the full panel itself.
        previewPanel = new JPanel() {
            public void paint(Graphics g) {
                paintPreview(g, previewPanel.getWidth(), previewPanel.getHeight());
            }
        };
        previewScrollPane = new JScrollPane(previewPanel);
        // A resize or hide of the scroll pane queues a refresh because the minimum preview zoom
        // depends on the viewport size.
        previewScrollPane.addComponentListener(new ComponentListener() {
            public void componentResized(ComponentEvent e) {
                scheduleUpdate();
            }


            public void componentMoved(ComponentEvent e) {
            }


            public void componentShown(ComponentEvent e) {
            }


            public void componentHidden(ComponentEvent e) {
                scheduleUpdate();
            }
        });

        // Add a warning message if the user is printing / exporting sequences that could be printed as individual images.
        if ((!Geneious.isHeadless() && !TestGeneious.isRunningTest() && documents.size() > 1) ||
                (documents.stream()
                    .filter((d) -> d.getDocumentOrNull() instanceof SequenceListDocument)
                    .map((d) -> (SequenceListDocument)d.getDocumentOrNull())
                    .map((d) -> d.getNucleotideSequences().size() + d.getAminoAcidSequences().size())
                    .reduce(0, Integer::sum) > 1)) {
            // Swing components are created here, so this expects to run on the event dispatch
            // thread.
            assert SwingUtilities.isEventDispatchThread();
            AlertPanel alert = new AlertPanel(AlertPanel.TextAlign.LEFT);
            alert.showAlert("Save these sequences as individual images?", "To export selected sequences as individual images use the " +
                    "<b><i>Export Individual Sequences as Images</i></b> workflow found in the workflows menu.", AlertPanel.AlertLevel.INFO);
            northOfPreviewPanel.add(alert);
        }

        northOfPreviewPanel.add(previewButtonPanel);
        masterPanel.add(northOfPreviewPanel, BorderLayout.NORTH);
        masterPanel.add(previewScrollPane, BorderLayout.CENTER);
        masterPanel.setBorder(new TitledBorder("Preview"));



        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(overallPanel, BorderLayout.NORTH);
        mainPanel.add(masterPanel, BorderLayout.CENTER);

        // Image exports get a read-only citation notice under the preview whose link opens through
        // the default hyperlink listener; printing gets none.
        if(target != PrintTarget.PRINTER) {
            GEditorPane southPanel = new GEditorPane("text/html", "<html><center><i>Please remember to cite Geneious when using " +
                    "this image for publication:<br>Geneious version " + ProductName.getVersion()+" created by Northwind Labs. " +
                    "Available from  <a href=https://www.northwind-labs.example/>https://www.northwind-labs.example</a> </i></center></html>");
            southPanel.setEditable(false);
            southPanel.setOpaque(false);
            southPanel.addHyperlinkListener(new DefaultHyperlinkListener());
            southPanel.setBorder(new EmptyBorder(1, 0, 0, 0));
            mainPanel.add(southPanel, BorderLayout.SOUTH);
        }

        Preferences preferences = preferences();
        // The dialog opens at its last saved size, 900 by 900 when nothing has been saved.
        int width = preferences.getInt("printPreviewWidth", 900);
        int height = preferences.getInt("printPreviewHeight", 900);

        // The saved size is used as minimum, preferred and current size of the main panel.
        mainPanel.setSize(width, height);
        mainPanel.setMinimumSize(new Dimension(width, height));
        mainPanel.setPreferredSize(new Dimension(width, height));
        // The preview zoom listener is added only after the controls are built.
        previewZoom.addChangeListener(changeListener);

        Dialogs.DialogAction[] actions = {okAction, Dialogs.CANCEL};


        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(actions, target == PrintTarget.PRINTER ? "Print options" : "Save options", parentFrame);
        // The dialog is capped to the bounds of the monitor that mostly contains the main window.
        Rectangle mainAreaBounds = GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(GuiUtilities.getMainFrame().getBounds());
        dialogOptions.setMaxWidth(mainAreaBounds.width);
        dialogOptions.setMaxHeight(mainAreaBounds.height);

        // Returns after the dialog closes with the action that closed it.
        Object property = Dialogs.showDialog(dialogOptions, mainPanel);

        // The final panel size is stored so the next dialog opens at the same size.
        preferences.putInt("printPreviewWidth", mainPanel.getWidth());
        preferences.putInt("printPreviewHeight", mainPanel.getHeight());

        if(documentNameCheckBox != null) {
            preferences.putBoolean("printDocumentName", isDocumentNameShown());
        }

        // The printable's options are saved even on cancel, and the change listener is removed so
        // the options stop triggering refreshes for this dialog.
        if(exporterOptions != null) {
            exporterOptions.savePreferences();
            if(simpleListener != null) {
                exporterOptions.removeChangeListener(simpleListener);
            }
        }

        // Compared by identity against the OK action instance.
        return property == okAction;
    }

    /**
     * Options belonging to the chosen image format, replaced by the combo box listener; null when
     * that format has none or no format is chosen.
     */
    private Options currentOptions;
    private Dialogs.DialogAction okAction = new Dialogs.DialogAction("OK") {
        @Override
        public boolean performed(GDialog parent) {
            // For image targets flagged as out of memory, a message is shown and performed returns
            // false instead of true.
            if (target != PrintTarget.PRINTER && outOfMemory) {
                Dialogs.showMessageDialog("Your computer doesn't have enough free memory to save an image with this " +
                        "resolution. Please choose a resolution with fewer pixels.",
                        "Resolution Too High", parentFrame, Dialogs.DialogIcon.INFORMATION);
                return false;
            }
            return true;
        }
    };

    /**
     * Orientation always starts at portrait and is not remembered; both buttons queue a refresh
     * because the page format depends on it.
     */
    private void addOrientationControls(LayoutPanel panel) {
        landscapeButton = new JRadioButton("Landscape");
        JRadioButton portraitButton = new JRadioButton("Portrait");
        HorizontalLayoutPanel outerPanel = new HorizontalLayoutPanel(true, false);
        outerPanel.addComponent(new JLabel("Orientation:"));

        portraitButton.setSelected(true);
        outerPanel.addComponent(portraitButton);
        outerPanel.addComponent(landscapeButton);
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(landscapeButton);
        buttonGroup.add(portraitButton);

        panel.addComponent(outerPanel);

        landscapeButton.addActionListener(updateListener);
        portraitButton.addActionListener(updateListener);
    }

    /**
     * Builds the format combo box, resolution zoom, pixel-size label and format options panel, in
     * that layout order, and loads the options of the initially selected format.
     */
    private void addFormatControls(LayoutPanel panel) {
        formatComboBox = new GComboBox(imageFormats.toArray());
        // Fixes the combo box width at 150 pixels.
        formatComboBox.setPreferredSize(new Dimension(150, formatComboBox.getPreferredSize().height));
        formatComboBox.setSelectedItem(selectedFormat);
        // Changes inside a format's own options refresh the preview directly instead of through
        // scheduleUpdate.
        SimpleListener optionsChangeListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                refreshPreview();
            }
        };

        // On each format change the previous format's options are saved and detached, and the new
        // format's options are restored and attached, so only one format's options ever drive the
        // preview.
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if(currentOptions != null) {
                    currentOptions.savePreferences();
                    currentOptions.removeChangeListener(optionsChangeListener);
                }
                // The combo box was built from imageFormats, so its selected index matches the
                // same list entry.
                currentOptions = imageFormats.get(formatComboBox.getSelectedIndex()).getOptions();
                if(currentOptions != null) {
                    currentOptions.restorePreferences();
                    currentOptions.addChangeListener(optionsChangeListener);
                }
                // Queues a refresh; the pixel label and options panel are only updated there.
                updateListener.actionPerformed(e);
            }
        };



        formatComboBox.addActionListener(actionListener);



        // The initial selection was made before the listener was added, so it is run once by hand
        // to load currentOptions; its null event is ignored further down.
        actionListener.actionPerformed(null);



        HorizontalLayoutPanel innerPanel = new HorizontalLayoutPanel(true, false);
        innerPanel.setBorder(new TitledBorder("Format"));

        innerPanel.addComponent(formatComboBox);

        resolutionPanel = new HorizontalLayoutPanel(true, false);
        resolutionZoom = new ZoomPanel(false, false, false, 10);
        // Resolution ranges from 0.1 to 10 times the spinner size and starts at 1.
        resolutionZoom.setMinimumAndMaximumAndCurrentZoomLevels(0.1, 10, 1.0, false);
        resolutionZoom.addChangeListener(changeListener);
        resolutionPanel.addComponent(new JLabel("Resolution:"));
        resolutionPanel.addComponent(resolutionZoom);
        dimensionLabel = new JLabel();
        resolutionPanel.addComponent(dimensionLabel);
        innerPanel.addComponent(resolutionPanel);

        // The placeholder label is removed by refreshPreview before the chosen format's options
        // panel is added.
        optionsPanel = new JPanel(new BorderLayout());
        optionsPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        optionsPanel.add(new JLabel("test"));

        innerPanel.addComponent(optionsPanel);

        // Makes the combo box as tall as the resolution row so both line up.
        formatComboBox.setPreferredSize(new Dimension(formatComboBox.getPreferredSize().width, resolutionPanel.getPreferredSize().height));

        panel.addComponent(innerPanel);
    }

    /**
     * Lets updatePrintZoomRange tell the first call, which sets zoom 1, from later calls, which
     * keep the user's level.
     */
    private boolean zoomInitialized = false;

    /**
     * Sets the print zoom range to 0.1..10; the first call starts at 1.0, every later call keeps
     * the current level.
     */
    private void updatePrintZoomRange() {
        if (printZoom == null) {
            return;
        }
        double min = 0.1;
        double max = 10;
        double currentZoomLevel = 1.0;
        if (zoomInitialized) {
            currentZoomLevel = printZoom.getZoomLevel();
        }
        zoomInitialized = true;
        printZoom.setMinimumAndMaximumAndCurrentZoomLevels(min, max, currentZoomLevel, false);
    }

    /**
     * Spinners start at 600 by 600 with a minimum of 10, steps of 10 and no upper limit; the
     * printable's real bounds are applied by updateDimensionSpinners.
     */
    private void addSizeControls(VerticalLayoutPanel panel) {
        HorizontalLayoutPanel innerPanel = new HorizontalLayoutPanel(true, false);
        innerPanel.setBorder(new TitledBorder("Size"));

        innerPanel.addComponent(new JLabel("Width:"));


        widthSpinner = new JSpinner(new SpinnerNumberModel(initialWidth, 10, null, 10));
        widthSpinner.setPreferredSize(new Dimension(80, widthSpinner.getPreferredSize().height));
        innerPanel.addComponent(widthSpinner);

        innerPanel.addComponent(new JLabel("Height:"));
        heightSpinner = new JSpinner(new SpinnerNumberModel(initialHeight, 10, null, 10));
        heightSpinner.setPreferredSize(new Dimension(80, heightSpinner.getPreferredSize().height));
        innerPanel.addComponent(heightSpinner);

        widthSpinner.addChangeListener(changeListener);
        heightSpinner.addChangeListener(changeListener);

        panel.addComponent(innerPanel);
    }

    /**
     * The size zoom grows the document at most until it fills the whole paper; e.g. a 612 by 792
     * page with a 468 by 648 printable area gives min(1.31, 1.22) = 1.22.
     */
    private void addPrintSizeControls(LayoutPanel panel) {
        HorizontalLayoutPanel innerPanel = new HorizontalLayoutPanel(true, false);
        JLabel sizeLabel = new JLabel("Size:");
        sizeLabel.setToolTipText("Changes the size of the document on the page");
        innerPanel.addComponent(sizeLabel);

        PageFormat defaultPage = PrinterJob.getPrinterJob().defaultPage();
        double maximumSizeZoom = Math.min(defaultPage.getWidth()/defaultPage.getImageableWidth(), defaultPage.getHeight()/defaultPage.getImageableHeight());
        sizeZoom = new ZoomPanel(false, false, false, 10);
        sizeZoom.setMinimumAndMaximumAndCurrentZoomLevels(0.1, maximumSizeZoom, 1.0, false);
        sizeZoom.addChangeListener(changeListener);
        innerPanel.addComponent(sizeZoom);

        panel.addComponent(innerPanel);
    }

    /**
     * Adds the print zoom control, which changes how much content fits on each page, and gives it
     * its initial range.
     */
    private void addZoomControls(LayoutPanel panel) {
        HorizontalLayoutPanel innerPanel = new HorizontalLayoutPanel(true, false);
        JLabel zoomLabel = new JLabel("Zoom:");
        zoomLabel.setToolTipText("Adjusts the magnification of the document");
        innerPanel.addComponent(zoomLabel);

        printZoom = new ZoomPanel(false, false, false, 10);
        innerPanel.addComponent(printZoom);
        printZoom.addChangeListener(changeListener);
        updatePrintZoomRange();

        if(target == PrintTarget.PRINTER) {
            panel.addComponent(innerPanel);
        }
    }

    /**
     * Only the printer target has orientation buttons, so image exports always report portrait.
     */
    public boolean isLandscape() {
        return (target == PrintTarget.PRINTER && landscapeButton.isSelected());
    }

    /**
     * Builds the Printable that does the real print or export after the dialog closes, using the
     * same zoom, size and resolution settings as the preview.
     */
    public Printable createPrintable() {

        return new Printable() {
            public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
                // Image exports have no print zoom, so 1 is used.
                double printZoomLevel = printZoom == null ? 1 : printZoom.getZoomLevel();

                // Zooming in leaves less content per page; e.g. a 468 wide printable area at zoom
                // 2 gives the printable 234 units of width to lay out.
                Dimension printableDimension = new DimensionWithDoublePrecision(pageFormat.getImageableWidth()/printZoomLevel, pageFormat.getImageableHeight()/printZoomLevel);
                int pagesRequired = getPageCount();
                Graphics2D g2d = (Graphics2D) graphics;
                // Moves the origin to the corner of the printable area before the zoom transforms
                // are applied.
                g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

                applyPreviewTransform(pageFormat, g2d, true, true);
                // Raster exports are drawn scaled by the resolution, and the content area shrinks
                // by the same factor so the layout fits the page; e.g. 600 units at resolution 2
                // become a 300-unit layout scaled to 600.
                if(usesPixelSize()) {
                    double zoomLevel = resolutionZoom.getZoomLevel();
                    g2d.scale(zoomLevel, zoomLevel);
                    printableDimension = new DimensionWithDoublePrecision(printableDimension.getWidth()/zoomLevel, printableDimension.getHeight()/zoomLevel);
                }
                return printPages(printableDimension, pageIndex, pagesRequired, g2d, false);
            }
        };
    }

    /**
     * Starting values of the size spinners before updateDimensionSpinners applies the printable's
     * defaults.
     */
    private int initialWidth = 600;
    private int initialHeight = 600;

    private int getSpinnerWidth() {
        return (Integer) widthSpinner.getValue();
    }

    private int getSpinnerHeight() {
        return (Integer) heightSpinner.getValue();
    }

    /**
     * @param applyResolution true to apply the resolution set on the resolution zoom spinner
     * @return The dimension that will result from the currently selected zoom level and desired width and height
     */
    public Dimension getPixelDimension(boolean applyResolution) {
        // Raster sizes are the spinner values times the resolution, rounded up; e.g. 600 by 400 at
        // 1.5 gives 900 by 600. A side or total pixel count beyond the int range, such as 50,000
        // by 50,000, sets both limit flags.
        if(applyResolution && usesPixelSize()) {
            double zoomLevel = resolutionZoom.getZoomLevel();
            long width = (long) Math.ceil(getSpinnerWidth() * zoomLevel);
            long height = (long) Math.ceil(getSpinnerHeight() * zoomLevel);

            if(width >= Integer.MAX_VALUE || height >= Integer.MAX_VALUE || width * height > Integer.MAX_VALUE) {
                outOfMemory = true;
                tooLarge = true;
            }

            return ensureNonZero(new Dimension((int) width, (int) height));
        } else {
            return ensureNonZero(new Dimension(getSpinnerWidth(), getSpinnerHeight()));
        }
    }

    /**
     * Raises each side to at least 1 so a zero or negative size never reaches image creation or
     * the printable.
     */
    private static Dimension ensureNonZero(Dimension dimension) {
        return new Dimension(Math.max(dimension.width, 1), Math.max(dimension.height, 1));
    }

    /**
     * @return The dimension of the final image that will be created, based upon user input.
     */
    public Dimension getImageDimension() {
        return getPixelDimension(true);
    }

    /**
     * Logs the printable area and page size, each truncated to int, followed by the orientation.
     */
    public static void logPageFormat(PageFormat pageFormat, String name) {
        Logs.info(name + "=" + (int) pageFormat.getImageableX() + "," + (int) pageFormat.getImageableY() + "," +
                (int) pageFormat.getImageableWidth() + "," + (int) pageFormat.getImageableHeight() + "," +
                (int) pageFormat.getWidth() + "," + (int) pageFormat.getHeight() + ",orientation =" + pageFormat.getOrientation());
    }

    /**
     * @return The page format based upon the results of the controls in the preview dialog.
     */
    public PageFormat getPageFormat() {
        // For image targets the paper is exactly the spinner size with no margins, in unscaled
        // units, because the resolution is applied separately; for printing the printer's default
        // page is used.
        PageFormat pageFormat;
        if (target != PrintTarget.PRINTER) {
            Dimension dimension = getPixelDimension(false);

            double imageableX = 0;
            double imageableY = 0;
            double imageableWidth = dimension.width;
            double imageableHeight = dimension.height;

            double width = dimension.width;
            double height = dimension.height;

            pageFormat = new PageFormat();
            Paper paper = pageFormat.getPaper();
            paper.setSize(width, height);
            paper.setImageableArea(imageableX, imageableY, imageableWidth, imageableHeight);
            pageFormat.setPaper(paper);
        } else {
            pageFormat = defaultPageFormat;
        }
        // Sets the orientation on the chosen format; for printing this is the one object stored by
        // the constructor, so every call changes that same object.
        pageFormat.setOrientation(isLandscape() ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);

        return pageFormat;
    }

    private PageFormat defaultPageFormat;

    /**
     * Zoom at the last re-centring; -1 means none yet, so the first update always re-centres.
     */
    private double lastZoom = -1;

    /**
     * Recomputes the preview zoom range and the preview panel size, then re-centres the scroll
     * position when the zoom level has changed.
     */
    private void updateZoomAndScroll() {
        PageFormat pageFormat = getPageFormat();
        int width = (int) pageFormat.getWidth();
        int height = (int) pageFormat.getHeight();

        int previewWidth = previewScrollPane.getViewport().getWidth();
        int previewHeight = previewScrollPane.getViewport().getHeight();

        // The minimum zoom fits the whole page in the viewport minus margins, never more than 1;
        // e.g. an 800 by 600 viewport and a 600 by 600 page give min(792/600, 592/600) = 0.987.
        double minZoom = Math.min((previewWidth - previewMargin*2) / (double) width, (previewHeight - previewMargin*2) / (double) height);
        if(minZoom > 1) {
            minZoom = 1;
        }
        double maxZoom = 5;
        double zoom = previewZoom.getZoomLevel();
        // A view at the minimum zoom passes 0 instead of its old level, and the level actually
        // applied is read back on the next step.
        if(previewZoom.isAtMinimumZoom()) {
            zoom = 0;
        }
        previewZoom.setMinimumAndMaximumAndCurrentZoomLevels(minZoom, maxZoom, zoom, false);

        zoom = previewZoom.getZoomLevel();
        int scaledWidth = (int) (zoom * width);
        int scaledHeight = (int) (zoom * height);

        // The panel is at least as large as the viewport so painting covers the whole visible area
        // and the page can be centred.
        if(scaledWidth < previewWidth) {
            scaledWidth = previewWidth;
        }

        if(scaledHeight < previewHeight) {
            scaledHeight = previewHeight;
        }


        double fractionWidth = 0;
        double fractionHeight = 0;


        JScrollBar horizontalScrollBar = previewScrollPane.getHorizontalScrollBar();
        JScrollBar verticalScrollBar = previewScrollPane.getVerticalScrollBar();

        // The centre of the visible region is stored as a fraction of the scroll range so it can
        // be kept in view at the new size.
        if(horizontalScrollBar.getMaximum()>0 && verticalScrollBar.getMaximum() > 0 ) {
            // We maintain the middle of the preview being visible
            double xPosition = horizontalScrollBar.getValue() + horizontalScrollBar.getVisibleAmount()/2.0;
            fractionWidth = xPosition / horizontalScrollBar.getMaximum();

            double yPosition = verticalScrollBar.getValue() + verticalScrollBar.getVisibleAmount()/2.0;
            fractionHeight = yPosition / verticalScrollBar.getMaximum();
        }

        previewPanel.setPreferredSize(new Dimension(scaledWidth, scaledHeight));
        previewPanel.setSize(scaledWidth, scaledHeight);

        // Lays the scroll pane out immediately so the scroll bars know the new panel size before
        // their values are set.
        previewScrollPane.doLayout();

        // Re-centres only when the zoom level changed, so a refresh for other reasons keeps the
        // user's scroll position.
        if(lastZoom != zoom) {

            double xPosition = fractionWidth * scaledWidth;
            double yPosition = fractionHeight * scaledHeight;

            int targetX = (int) xPosition - previewScrollPane.getWidth()/2;
            previewScrollPane.getHorizontalScrollBar().setValue(targetX);
            int targetY = (int) yPosition - previewScrollPane.getHeight()/2;
            previewScrollPane.getVerticalScrollBar().setValue(targetY);
            lastZoom = zoom;
        }
    }

    private int previewMargin = 4;
    private boolean outOfMemory = false;
    private boolean tooLarge = false;

    /**
     * Paints a gray background, a shadowed white page centred in the panel, and the rendered image
     * centred on the printable area, or a loading message while no image exists.
     */
    public void paintPreview(Graphics g, int width, int height) {
        Graphics2D g2d = (Graphics2D) g;

        PageFormat pageFormat = getPageFormat();

        int pageWidth = (int) pageFormat.getWidth();
        int pageHeight = (int) pageFormat.getHeight();

        // When a limit flag is set, the page is sized from the message image plus margins instead
        // of the requested page.
        if(outOfMemory || tooLarge) {
            pageWidth = previewImage.getWidth() + 2 * previewMargin;
            pageHeight = previewImage.getHeight() + 2 * previewMargin;
        }
        Dimension dimension = new Dimension(pageWidth, pageHeight);


        int previewWidth = width - previewMargin*2;
        int previewHeight = height - previewMargin*2;


        double zoom = previewZoom.getZoomLevel();
        int scaledWidth = (int) (dimension.width * zoom);
        int scaledHeight = (int) (dimension.height * zoom);

        // Offsets centre the scaled page; they turn negative when the page is larger than the
        // panel.
        int xOffset = (previewWidth - scaledWidth) / 2; // center paper image in panel
        int yOffset = (previewHeight - scaledHeight) / 2;

        g2d.setColor(Color.GRAY);
        g2d.fillRect(0,0, width, height);

        // A zero zoom paints only the background.
        if(zoom == 0) {
            return;
        }

        // One scale factor serves both axes because zoom scales width and height equally.
        double xScale = scaledWidth/pageFormat.getWidth();
        g2d.setColor(Color.DARK_GRAY);
        // The dark rectangle is offset by 3 pixels from the white page to form a shadow.
        g2d.fillRect(previewMargin+2+xOffset, previewMargin+2+yOffset, scaledWidth+2, scaledHeight+2);
        g2d.setColor(Color.WHITE);
        g2d.fillRect(previewMargin-1+xOffset, previewMargin-1+yOffset, scaledWidth+2, scaledHeight+2);
        g2d.setColor(Color.BLACK);
        g2d.drawRect(previewMargin-1+xOffset, previewMargin-1+yOffset, scaledWidth+2, scaledHeight+2);

        // A missing image means a render is running or failed, so a loading message is centred in
        // the visible area.
        if(previewImage == null) {
            String message = "Loading Preview...";
            int stringWidth = (int) g2d.getFontMetrics().getStringBounds(message, g2d).getWidth();
            g2d.drawString(message, previewScrollPane.getWidth()/2 - stringWidth/2, previewScrollPane.getHeight()/2);
            return;
        }


        // The origin moves to the centre of the printable area so the image can be drawn centred
        // with half its size as a negative offset.
        g2d.translate(previewMargin+xOffset + pageFormat.getImageableX()*xScale + pageFormat.getImageableWidth()*xScale/2, previewMargin+yOffset + pageFormat.getImageableY()*xScale + pageFormat.getImageableHeight()*xScale/2);
        g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        // Raster images are rendered at full pixel size, so the resolution is divided out and the
        // preview zoom applied; e.g. a 600-unit width at resolution 2 gives a 1200-pixel image
        // shown at 300 pixels under preview zoom 0.5.
        if(usesPixelSize() && !outOfMemory && !tooLarge) {
            double zoomLevel = resolutionZoom.getZoomLevel();
            g2d.scale(1/zoomLevel, 1/zoomLevel);
            zoomLevel = previewZoom.getZoomLevel();
            g2d.scale(zoomLevel, zoomLevel);
            g2d.drawImage(previewImage, -previewImage.getWidth()/2, -previewImage.getHeight()/2, null);
        } else {
            // Other images were already rendered at the preview and size zoom, so they are drawn
            // at their own size.
            g2d.drawImage(previewImage, -previewImage.getWidth()/2, -previewImage.getHeight()/2, null);
        }
    }


    /**
     * Last finished render, shown by paintPreview; null while a newer render is pending.
     */
    private BufferedImage previewImage;

    /**
     * Counts render requests so that a render superseded by a newer request drops its result.
     */
    private int renderGeneration = 0;


    /**
     * Renders the current page into previewImage, or a message image when the image would be too
     * large or need too much memory.
     */
    private void renderPreview() {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                // The limit flags are recomputed by every render before the new size is checked.
                outOfMemory = false;
                tooLarge = false;
                final int generation = ++renderGeneration;
                // Clearing the image makes the panel show the loading message until this render
                // finishes.
                previewImage = null;
                final Runnable repainter = new Runnable() {
                    @Override
                    public void run() {
                        previewPanel.repaint();
                    }
                };

                ThreadUtilities.invokeNowOrLater(repainter);

                PageFormat pageFormat = getPageFormat();

                // This is the layout size handed to the printable: page units for vector formats,
                // full pixels for raster formats, and the printable area divided by the print zoom
                // for printing.
                Dimension dimension1;
                if(target != PrintTarget.PRINTER) {
                    dimension1 = new DimensionWithDoublePrecision(pageFormat.getImageableWidth(), pageFormat.getImageableHeight());
                    if(!getSelectedFormat().isVectorFormat()) {
                        dimension1 = getPixelDimension(true);
                    }
                } else {
                    dimension1 = new DimensionWithDoublePrecision(pageFormat.getImageableWidth()/printZoom.getZoomLevel(), pageFormat.getImageableHeight()/printZoom.getZoomLevel());
                }
                dimension1 = ensureNonZero(dimension1);
                boolean includeName = isDocumentNameShown();
                int pageNumber = 0;
                // The page count leaves out the header and footer lines when the document name is
                // printed.
                int pagesRequired = printable.getPagesRequired(includeName ? withoutHeader(dimension1) : dimension1, exporterOptions);

                if(pageChooser != null) {
                    // The chooser counts pages from 1 while the printable counts from 0.
                    pageChooser.setMaximumPage(pagesRequired);
                    pageNumber = pageChooser.getPage()-1;
                }


                double previewZoomLevel = previewZoom.getZoomLevel();
                double sizeZoomLevel = 1;
                if(sizeZoom != null) {
                    sizeZoomLevel = sizeZoom.getZoomLevel();
                }

                final Dimension dimension = dimension1;
                // Estimates the image at 4 bytes per pixel; e.g. 10,000 by 10,000 needs
                // 400,000,000 bytes.
                long memorySize = ((long) dimension.width) * ((long) dimension.height) * 4;

                // Preview limits are user settings with defaults of 100,000 pixels wide and 10,000
                // high.
                int maximumWidth = UserEditablePreferences.getIntSettingIfNotPresent("SaveImage.MaximumWidth", 100000);
                int maximumHeight = UserEditablePreferences.getIntSettingIfNotPresent("SaveImage.MaximumHeight", 10000);

                tooLarge = dimension.height > maximumHeight || dimension.width > maximumWidth;
                if(memorySize > SystemUtilities.getAvailableMemory()) {
                    outOfMemory = true;
                }
                // Instead of the real image, a 320 by 240 message image explains the limit and
                // suggests remedies, and the render stops.
                if(tooLarge || outOfMemory) {
                    BufferedImage debugImage = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
                    Graphics2D debugGraphics = debugImage.createGraphics();
                    debugGraphics.setColor(Color.white);
                    debugGraphics.fillRect(0, 0, 320, 240);
                    debugGraphics.setColor(Color.black);
                    int y = 5;
                    int x = 5;

                    if(outOfMemory) {
                        debugGraphics.drawString("Not enough memory!", x, y += 20);
                    } else {
                        debugGraphics.drawString("The image is too large to view a preview.", x, y += 20);
                        debugGraphics.drawString("Maximum width is " + StringUtilities.commaFormat(maximumWidth) + " pixels.", x, y += 20);
                        debugGraphics.drawString("Maximum height is " + StringUtilities.commaFormat(maximumHeight) + " pixels.", x, y += 20);
                    }
                    debugGraphics.drawString("Try either:", x, y += 20);
                    boolean isSave = target != PrintTarget.PRINTER;
                    if(isSave) {
                        debugGraphics.drawString(" * Reducing the resolution", x, y += 20);
                    }
                    debugGraphics.drawString(" * Zooming out prior to showing these options", x, y += 20);
                    debugGraphics.drawString(" * "+(isSave ? "Saving" : "Printing")+" the visible region only", x, y += 20);
                    previewImage = debugImage;
                    return;
                }

                BufferedImage image;
                Graphics2D g2d;
                // Raster previews use the full pixel size, scaled by the resolution; the layout
                // size then goes back to the unscaled spinner size so the printable lays out the
                // same content as the export.
                if(usesPixelSize()) {
                    double zoomLevel = resolutionZoom.getZoomLevel();
                    image = new BufferedImage(dimension.width, dimension.height, BufferedImage.TYPE_INT_RGB);
                    g2d = image.createGraphics();
                    g2d.setColor(Color.white);
                    g2d.fillRect(0, 0, dimension.width, dimension.height);
                    g2d.clipRect(0, 0, dimension.width, dimension.height);
                    g2d.scale(zoomLevel, zoomLevel);
                    dimension1 = getPixelDimension(false);
                } else {
                    // Vector and printed previews are rendered only at the preview size, the
                    // printable area times the preview and size zoom.
                    int width = (int) (pageFormat.getImageableWidth() * previewZoomLevel * sizeZoomLevel);
                    int height = (int) (pageFormat.getImageableHeight() * previewZoomLevel * sizeZoomLevel);
                    // A zero-sized area gives a 1 by 1 blank image instead of an image-creation
                    // error.
                    if(width <= 0 || height <= 0) {
                        previewImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
                        return;
                    }
                    image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                    g2d = image.createGraphics();
                    g2d.setColor(Color.white);
                    g2d.fillRect(0, 0, width, height);
                    double zoomLevel = previewZoomLevel;
                    g2d.scale(zoomLevel, zoomLevel);
                    // Clips to the page size in page units after scaling.
                    g2d.clipRect(0, 0, (int) pageFormat.getWidth(), (int) pageFormat.getHeight());
                }

                // The centring translation is skipped here; only the size and print zoom scaling
                // are applied to the preview.
                applyPreviewTransform(pageFormat, g2d, false, true);

                try {
                    // Renders on the same printable are serialised, and a render already
                    // superseded by a newer request returns before printing.
                    synchronized (printable) {
                        if(generation != renderGeneration) {
                            return;
                        }

                        printPages(dimension1, pageNumber, pagesRequired, g2d, true);

                        // A newer request may arrive while printing, so the image is published
                        // only if this is still the latest render.
                        if(generation == renderGeneration) {
                            previewImage = image;
                            ThreadUtilities.invokeNowOrLater(repainter);
                        }
                    }
                } catch (PrinterException e) {
                    // A failed render leaves previewImage null, so the loading message stays on
                    // screen.
                    e.printStackTrace();
                } finally {
                    // The graphics context is released on every path after rendering starts,
                    // including the early returns.
                    g2d.dispose();
                }
            }
        });
    }

    /**
     * Draws one page through the printable, optionally reserving a header and footer line and
     * setting the printable's render options first; returns the printable's result.
     */
    private int printPages(Dimension dimension, int pageNumber, int pagesRequired, Graphics2D g2d, boolean isPreview) throws PrinterException {
        int lineHeight = DocumentPrinter.getLineHeight(g2d.getFontRenderContext());
        Dimension documentDimension = dimension;
        // The name adds two text lines: the content moves down one line and the layout height
        // shrinks by two lines.
        if(isDocumentNameShown()) {
            int footerHeight = lineHeight*2;

            documentDimension = new Dimension(dimension.width, dimension.height- footerHeight);
            String documentName = printable.getDocumentName();
            DocumentPrinter.drawHeaderFooter(g2d, dimension, documentName != null ? documentName : "Untitled", pageNumber, pagesRequired);

            g2d.translate(0, lineHeight);
            // Clips so the content cannot draw over the footer line.
            g2d.clipRect(0, 0, dimension.width, dimension.height- footerHeight);
        }
        // No space left for content after the header and footer is treated as an error.
        if(documentDimension.width <= 0 || documentDimension.height <= 0) {
            throw new IllegalStateException("dimensions = " + dimension + " / " + documentDimension +" frc="+g2d.getFontRenderContext());
        }

        // Sets these options by name only when the printable defines them as boolean options.
        if(exporterOptions != null) {
            if(exporterOptions.getOption("isHighResolutionGraphics") instanceof Options.BooleanOption) {
                Options.BooleanOption field = (Options.BooleanOption) exporterOptions.getOption("isHighResolutionGraphics");
                // High-resolution drawing is on for vector output and printing, and for raster
                // output above resolution 1.
                field.setValue(!usesPixelSize() || resolutionZoom.getZoomLevel() > 1);
            }
            if(exporterOptions.getOption("isGradientPaintingSupported") instanceof Options.BooleanOption) {
                Options.BooleanOption field = (Options.BooleanOption) exporterOptions.getOption("isGradientPaintingSupported");
                // The short-circuit keeps getSelectedFormat from being called for the printer
                // target.
                field.setValue(target == PrintTarget.PRINTER || getSelectedFormat().isGradientPaintingSupported());
            }
            if(exporterOptions.getOption("isPreview") instanceof Options.BooleanOption) {
                Options.BooleanOption field = (Options.BooleanOption) exporterOptions.getOption("isPreview");
                // Lets the printable tell a preview render from the real output.
                field.setValue(isPreview);
            }
        }

        return printable.print(g2d, documentDimension, pageNumber, exporterOptions);
    }

    /**
     * False for image targets, which have no checkbox.
     */
    private boolean isDocumentNameShown() {
        return documentNameCheckBox != null && documentNameCheckBox.isSelected();
    }

    /**
     * Returns the current number of pages depending on the content and the image's size.
     *
     * @return the number of pages required
     */
    public int getPageCount() {
        // Uses the same layout size as renderPreview for vector formats and printing, without the
        // raster pixel scaling.
        PageFormat pageFormat = getPageFormat();
        Dimension dimension;
        if(target != PrintTarget.PRINTER) {
            dimension = new DimensionWithDoublePrecision(pageFormat.getImageableWidth(), pageFormat.getImageableHeight());
        } else {
            dimension = new DimensionWithDoublePrecision(pageFormat.getImageableWidth()/printZoom.getZoomLevel(), pageFormat.getImageableHeight()/printZoom.getZoomLevel());
        }
        if(isDocumentNameShown()) {
            dimension = withoutHeader(dimension);
        }
        return printable.getPagesRequired(dimension, exporterOptions);
    }

    private Dimension withoutHeader(Dimension dimension) {
        // Line height is measured with an identity transform and antialiased, fractional metrics,
        // which may differ from the font context used when the page is drawn.
        int lineHeight = DocumentPrinter.getLineHeight(new FontRenderContext(new AffineTransform(), true, true));
        int footerHeight = lineHeight*2;
        dimension = new DimensionWithDoublePrecision(dimension.width, dimension.height - footerHeight);
        return dimension;
    }

    /**
     * Applies the size zoom, centred within the printable area, then the print zoom; image targets
     * have no print zoom and get no transform.
     */
    private void applyPreviewTransform(PageFormat pageFormat, Graphics2D g2d, boolean includeTranslate, boolean includeScale) {
        if(printZoom == null) {
            return;
        }
        // sizeZoom exists whenever printZoom does, because both are created only for the printer
        // target.
        double zoom = sizeZoom.getZoomLevel();
        if(zoom != 1) {
            double sizeW = pageFormat.getImageableWidth()*zoom;
            double sizeH = pageFormat.getImageableHeight()*zoom;

            // The translation keeps the scaled content centred; e.g. a 468-wide area at size zoom
            // 0.5 becomes 234 wide and moves right by 117.
            double translateX = pageFormat.getImageableWidth()/2 - sizeW/2;
            double translateY = pageFormat.getImageableHeight()/2 - sizeH/2;

            if(includeTranslate) {
                g2d.translate(translateX, translateY);
            }

            if(includeScale) {
                g2d.scale(zoom, zoom);
            }
        }
        // The print zoom is applied last, after any size zoom.
        zoom = printZoom.getZoomLevel();
        g2d.scale(zoom, zoom);
    }
}
