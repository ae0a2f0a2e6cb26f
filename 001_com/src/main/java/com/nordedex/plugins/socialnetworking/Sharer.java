/*
 * Builds a share dialog around a document viewer and then hands the chosen content to a subclass's
 * upload step on a background thread. share turns the viewer into a printable, builds the dialog's
 * controls and a thumbnail that re-renders when print options change, and on OK calls
 * shareInBackground. That method renders the full screenshot first, lets the user drop large
 * documents, then starts a thread. The thread uploads the image through the selected target unless
 * the target is a subclass extra, and then calls upload with the image, its URL or neither.
 * Subclasses supply the name, icon and upload, and may supply the label, document support and
 * extra targets.
 */
package com.nordedex.plugins.socialnetworking;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.DocumentPrinter;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.panels.OptionsPanel;
import org.virion.jam.util.SimpleListener;

/**
 * Generic sharing action
 */
public abstract class Sharer {

    /**
     * An IOException with exactly this message counts as a user cancel: shareInBackground shows no
     * error dialog for it.
     */
    static final String CANCELED_MESSAGE = "CANCELED";

    public abstract String getName();
    
    public abstract Icons getIcon2();
    
    /**
     * @return a label for the message text field, or null to leave the field out of the dialog
     */
    String getLabel() {
        return null;
    }

    boolean supportsDocuments() {
        // While this returns false, share disables and clears the Include Document(s) checkbox, so
        // upload receives null documents.
        return false;
    }

    List<ShareTarget> getExtraTargets() {
        // These targets come before the default target in the combo. An image bound for one of
        // them goes to upload as a BufferedImage instead of through ShareTarget.uploadImage.
        return Collections.emptyList();
    }
    
    /**
     * Runs on a background thread. recipient is never empty, because empty text becomes a single
     * space. Of image and imageUrl, at most one is non-null. target is null when the screenshot is
     * unchecked, and documents is null when they are not included.
     */
    protected abstract void upload(String recipient, BufferedImage image, String imageUrl,
                                   ShareTarget target, AnnotatedPluginDocument[] documents, ProgressListener listener) throws IOException;

    public void share(DocumentViewerWrapper viewer, final AnnotatedPluginDocument[] initialDocuments) {

        // This one printable and its options drive both the thumbnail preview and the final
        // screenshot.
        final ExtendedPrintable doc = DocumentPrinter.createExtendedPrintable(viewer);

        // Options may be null; then no config button or options listener is added, and only the
        // checkbox listener renders the thumbnail.
        final Options options = doc.getOptions(true);

        final OptionsPanel panel = new OptionsPanel();

        final GTextField address = new GTextField();
        // The field is created even without a label and read later, so with no label its empty
        // text becomes a single space.
        if(getLabel() != null) {
            panel.addComponentWithLabel(getLabel(), address, true);
        }

        final JCheckBox screenshotCheckbox = new JCheckBox("Include Screenshot", true);

        final JComboBox target = new JComboBox(getAllTargets());

        final JButton configButton = new GButton(StandardIcons.cog.getIcons().getIcon16());
        // Makes the cog button square, sized to its own preferred height.
        configButton.setPreferredSize(new Dimension(configButton.getPreferredSize().height, configButton.getPreferredSize().height));

        JComponent optionsPanel = target;
        // On Windows the combo is wrapped in a panel with one-pixel top and bottom padding.
        if(Utils.getPlatform() == Utils.Platform.Windows) {
            optionsPanel = new GPanel(new BorderLayout());
            optionsPanel.add(target);
            optionsPanel.setBorder(new EmptyBorder(1,0,1,0));
        }

        final JCheckBox includeDocumentsCheckbox = new JCheckBox("Include Document(s)", true);
        includeDocumentsCheckbox.setToolTipText("Attach the document(s) you are currently viewing to the message.  Currently only supported by email");
        if(!supportsDocuments()) {
            includeDocumentsCheckbox.setEnabled(false);
            includeDocumentsCheckbox.setSelected(false);
        }
        // The target combo is usable only while the screenshot checkbox is selected;
        // getSelectedTarget relies on this and returns null when it is disabled.
        ChangeListener listener1 = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                target.setEnabled(screenshotCheckbox.isSelected());
            }
        };
        screenshotCheckbox.addChangeListener(listener1);
        // Called once with null to apply the initial enabled state before any click.
        listener1.stateChanged(null);

        final JLabel thumbnailLabel = new GLabel("", JLabel.CENTER);
        final SimpleListener thumbnailListener = new SimpleListener() {
            public void objectChanged() {
                try {
                    int width = doc.getDefaultWidth(options);
                    // Default widths above 2000 fall back to 600. With scale true, renderImage
                    // halves this, so a 2400 default gives a 300-pixel-wide thumbnail.
                    if(width > 2000) {
                        width = 600;
                    }
                    Image image = renderImage(doc, options, width, true);
                    int height = image.getHeight(panel);
                    // Caps the thumbnail at 400 pixels tall and keeps the aspect ratio: a 300×800
                    // image becomes 150×400.
                    if(height > 400) {
                        image = image.getScaledInstance((int) (image.getWidth(panel) * 400.0 / height), 400, Image.SCALE_SMOOTH);
                    }
                    thumbnailLabel.setText("");
                    thumbnailLabel.setIcon(new ImageIcon(image));
                } catch (PrinterException e1) {
                    e1.printStackTrace();
                    target.setEnabled(false);
                    screenshotCheckbox.setSelected(false);
                    thumbnailLabel.setIcon(null);
                    thumbnailLabel.setText("Error generating screenshot: " + e1.getMessage());
                }
            }
        };

        final GPanel screenshotPanel = new GPanel(new BorderLayout());
        screenshotPanel.add(screenshotCheckbox, BorderLayout.WEST);
        screenshotPanel.add(optionsPanel, BorderLayout.CENTER);

        panel.addComponentWithLabel("", screenshotPanel, true);
        panel.addComponentWithLabel("", includeDocumentsCheckbox, true);

        if(options != null) {
            screenshotPanel.add(configButton, BorderLayout.EAST);
            configButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Saves the option values first so that cancelling the options dialog restores
                    // them.
                    Element backup = options.valuesToXML("options");
                    if(!Dialogs.showOptionsDialog(options, "Options", false, configButton)) {
                        options.valuesFromXML(backup);
                    }
                }
            });
            options.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    // Measures the thumbnail height before and after re-rendering and grows or
                    // shrinks the window by the difference.
                    int height = thumbnailLabel.getPreferredSize().height;
                    thumbnailListener.objectChanged();
                    int newHeight = thumbnailLabel.getPreferredSize().height;
                    int heightChange = newHeight - height;
                    resizeContainer(heightChange, thumbnailLabel);
                }
            });
        }

        GPanel thumbnailPanel = new GPanel(new BorderLayout());
        thumbnailPanel.add(thumbnailLabel, BorderLayout.CENTER);
        thumbnailPanel.setBorder(new com.nordedex.geneious.publicapi.components.OptionsPanel.RoundedLineBorder("Thumbnail", false));
        panel.addSpanningComponent(thumbnailPanel);

        ChangeListener listener = new ChangeListener() {
            // Null on the first call, so that call always runs. Later calls return early when the
            // selected state has not changed.
            private Boolean previousSelected = null;
            public void stateChanged(ChangeEvent e) {
                if(previousSelected != null && previousSelected == screenshotCheckbox.isSelected()) {
                    return;
                }
                previousSelected = screenshotCheckbox.isSelected();
                thumbnailLabel.setEnabled(previousSelected);
                configButton.setEnabled(previousSelected);
                if (previousSelected) { // screenshot enabled, render image
                    thumbnailListener.objectChanged();
                } else { // grey out the image
                    // Replaces the current thumbnail with a greyed copy; nothing happens if no
                    // thumbnail was rendered.
                    Icon icon = thumbnailLabel.getIcon();
                    if(icon != null) {
                        Image originalImage = IconUtilities.createImageFromIcon(icon);
                        Image disabledImage = Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(originalImage.getSource(), new GrayFilter(true, 50)));
                        thumbnailLabel.setIcon(new ImageIcon(disabledImage));
                    }
                }
            }
        };
        screenshotCheckbox.addChangeListener(listener);
        listener.stateChanged(null);

        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Share via " + getName(), viewer.getComponent());
        // Removes the height cap so the dialog can grow when resizeContainer enlarges the window.
        dialogOptions.setMaxHeight(Integer.MAX_VALUE);
        
        if(Dialogs.showDialog(dialogOptions, panel).equals(Dialogs.OK)) {

            // Unchecked means null documents, which upload receives as no attachments.
            AnnotatedPluginDocument[] dox = includeDocumentsCheckbox.isSelected() ? initialDocuments : null;

            shareInBackground(doc, options, address, screenshotCheckbox, getSelectedTarget(target), dox);
        }
    }

    /**
     * Resizes the window that holds the root pane by heightChange, keeping its width. Nothing
     * happens before the component is inside a root pane that has a parent.
     */
    private void resizeContainer(int heightChange, JComponent thumbnailLabel) {
        JRootPane rootPane = thumbnailLabel.getRootPane();
        if(rootPane != null) {
            Container c = rootPane.getParent();
            if(c != null) {
                c.setSize(c.getWidth(), c.getHeight() + heightChange);
            }
        }
    }

    private ShareTarget getSelectedTarget(JComboBox combo) {
        if (!combo.isEnabled()) return null;
        return (ShareTarget) combo.getSelectedItem();
    }

    /**
     * The progress listener has two subtasks: the image upload first, then the subclass upload.
     * listener.beginNextSubtask moves from one to the other.
     */
    private void shareInBackground(final ExtendedPrintable doc, final Options options,
            final JTextField to, final JCheckBox screenshotCheckbox, final ShareTarget shareTarget, final AnnotatedPluginDocument[] initialDocuments2) {
        final ProgressFrame frame = new ProgressFrame("Sharing", "Sharing your view");
        final CompositeProgressListener listener = new CompositeProgressListener(frame, 2);
        listener.setIndeterminateProgress();
        // The full screenshot is rendered on the calling thread before the worker starts, at the
        // default width (600 if over 2000) and without halving.
        final BufferedImage screenshot = screenshotCheckbox.isSelected() ? captureScreenshot(doc, options) : null;

        AnnotatedPluginDocument[] initialDocuments = initialDocuments2;
        if(initialDocuments != null) {
            long size = 0;
            for (AnnotatedPluginDocument document : initialDocuments) {
                size += document.getSize();
            }
            // The threshold is 5 × 1024 × 1024 = 5,242,880 bytes; answering Yes drops all
            // documents, not only the largest.
            if(size > 1024 * 1024 * 5 && Dialogs.showYesNoDialog("The files you are trying to share are " + StringUtilities.bytesToString(size) + " in size.  It may not be possible to share documents this large.  Do you want to remove them from your message?", "Large files", null, Dialogs.DialogIcon.WARNING)) {
                initialDocuments = null;
            }
        }

        final AnnotatedPluginDocument[] finalDocuments = initialDocuments;
        new Thread() {
            @Override
            public void run() {
                try {

                    BufferedImage image = screenshotCheckbox.isSelected() ? screenshot : null;

                    String imageUrl = null;

                    // For the default target, the image is uploaded and only its URL goes on. For
                    // an extra target, the raw image is passed to upload directly.
                    if(!getExtraTargets().contains(shareTarget) && image != null) {
                        imageUrl = shareTarget.uploadImage(image, listener);
                        image = null; //discard the image, we are uploading via URL
                    }

                    // move on to the upload subtask
                    listener.beginNextSubtask();

                    String message = to.getText();
                    message = message.length() == 0 ? " " : message;

                    upload(message, image, imageUrl, shareTarget, finalDocuments, listener);
                } catch (IOException e) {
                    // A cancel from either step ends silently; any other IOException is shown to
                    // the user.
                    if (!CANCELED_MESSAGE.equals(e.getMessage())) {
                        Dialogs.showMessageDialog("There was an error sharing: " + e.getMessage());
                    }
                } finally {
                    // Closes the progress frame whether the upload succeeded, failed or was
                    // cancelled.
                    frame.setComplete();
                }
            }
        }.start();
    }

    private BufferedImage captureScreenshot(ExtendedPrintable doc, Options options) {
        // On a render failure the user sees a message and null is returned, so the upload goes
        // ahead without an image.
        Utils.ensureInitialized();
        BufferedImage image = null;
        try {
            int width = doc.getDefaultWidth(options);
            if (width > 2000) {
                width = 600;
            }
            image = renderImage(doc, options, width, false);
        } catch (PrinterException e) {
            image = null;
            Dialogs.showMessageDialog("Geneious could not generate your screenshot: " + e.getMessage());
        }
        return image;
    }

    private BufferedImage renderImage(ExtendedPrintable doc, Options options, int width, boolean scale) throws PrinterException {
        // Clamps the default height to the printable's minimum and maximum for this width.
        int height = doc.getDefaultHeight(width, options);
        int minHeight = doc.getMinimumHeight(width, options);
        int maxHeight = doc.getMaximumHeight(width, options);
        if (height < minHeight) {
            height = minHeight;
        }
        if (height > maxHeight) {
            height = maxHeight;
        }
        // A height of 0 or Integer.MAX_VALUE gives no usable size, so the image is made square:
        // width 600 with height 0 becomes 600×600, or 300×300 when scaled.
        if (height == 0 || height == Integer.MAX_VALUE) {
            height = width;
        }
        // With scale true, the buffer is half size and the graphics are scaled by 0.5, so the full
        // width×height layout prints into it.
        BufferedImage image = new BufferedImage(width / (scale ? 2 : 1), height / (scale ? 2 : 1), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.white);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        if (scale) {
            graphics.scale(0.5, 0.5);
        }
        // The clip is in unscaled coordinates, so it covers the whole layout even when halved.
        graphics.setClip(0, 0, width, height);
        doc.print(graphics, new Dimension(width, height), 0, options);
        return image;
    }

    /**
     * Extras come first and the default target last, so with extras A and B the combo holds A, B,
     * default and preselects A.
     */
    private ShareTarget[] getAllTargets() {
        ShareTarget defaultTarget = new DefaultShareTarget();

        ShareTarget[] targets = new ShareTarget[]{defaultTarget};

        List<ShareTarget> extraTargets = getExtraTargets();
        if(extraTargets.size() > 0) {
            ShareTarget[] extras = new ShareTarget[targets.length + extraTargets.size()];
            System.arraycopy(targets, 0, extras, extras.length - targets.length, targets.length);
            for (int i = 0; i < extraTargets.size(); i++) {
                extras[i] = extraTargets.get(i);
            }
            targets = extras;
        }
        return targets;
    }

}
