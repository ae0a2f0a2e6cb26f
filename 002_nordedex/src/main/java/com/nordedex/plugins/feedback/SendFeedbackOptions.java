/*
 * Defines the contact-support form: its fields, a hand-built layout with a knowledge-base banner,
 * validation, and the work of turning the filled form into an XML message and a list of attachment
 * files. SendFeedbackOperation.getOptions builds an instance from the selected documents.
 * performOperation then reads getAdditionalInfo, getMessageElement, isIncludeLogs and
 * gatherAttachments in turn, and calls resetFields after a successful send. Attachments are
 * collected as screenshots, then exported documents, then chosen files, and any file over the size
 * limit is replaced by a zip or rejected. The selected documents and one DiagnosticInfo object are
 * held for the life of the instance.
 */
package com.nordedex.plugins.feedback;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

@SuppressWarnings({"FieldCanBeLocal"})
public class SendFeedbackOptions extends Options {

    private static Pattern EMAIL_PATTERN = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
    final StringOption firstNameOption;
    final StringOption lastNameOption;
    final StringOption instituteOption;
    final StringOption emailOption;
    final BooleanOption mailingListOption;
    final StringOption subjectOption;
    final MultipleLineStringOption messageBodyOption;
    final BooleanOption attachScreenshotOption;
    final BooleanOption includeLogsOption;
    final BooleanOption attachDocumentsOption;
    final BooleanOption attachFilesOption;
    final FileSelectionOption filesToAttachOption;

    // Created once with the options; the help button displays this same object and the operation
    // sends it, so both show the same details.
    private final DiagnosticInfo additionalInfo = new DiagnosticInfo();
    // Documents selected when the action started; only exportSelectedDocuments reads them.
    private AnnotatedPluginDocument[] selectedDocuments;

    // Ten million bytes, checked against each attachment's raw length and again against its zipped
    // length.
    private static final int MAX_ATTACHMENT_BYTES = 10000000;

    public SendFeedbackOptions(AnnotatedPluginDocument[] documents) {
        super(SendFeedbackOptions.class);
        this.selectedDocuments = documents;
        // Labels ending in * mark the fields that verifyOptionsAreValid requires.
        firstNameOption = addStringOption("firstName", "First Name(s): *", "");
        firstNameOption.setNumberOfColumns(25);
        lastNameOption = addStringOption("lastName", "Last Name: *", "");
        lastNameOption.setNumberOfColumns(25);
        instituteOption = addStringOption("institute", "Company/Institute: *", "");
        instituteOption.setNumberOfColumns(25);
        emailOption = addStringOption("email", "Email: *", "");
        emailOption.setNumberOfColumns(25);
        mailingListOption = addBooleanOption("mailingList", "Keep me updated about Geneious releases via email", true);
        subjectOption = addStringOption("subject", "Subject: *", "");
        // The body uses a proportional font and is required by validation even though its label
        // has no star; createPanel shows a starred label of its own instead.
        messageBodyOption = addMultipleLineStringOption("messageBody", "Description / Comments", "", 8, true);
        messageBodyOption.setFixedWidthFont(false);
        includeLogsOption = addBooleanOption("includeLogs", "Include logs from recently run operations", true);
        attachScreenshotOption = addBooleanOption("attachScreenshot", "Attach a snapshot of all of my screens", false);
        attachDocumentsOption = addBooleanOption("attachDocuments", "Attach the documents currently selected in " + ProductName.getDisplayName(), false);
        // When nothing is selected the checkbox is disabled, with false set as its disabled value.
        attachDocumentsOption.setDisabledValue(false);
        if(documents.length == 0) {
            attachDocumentsOption.setEnabled(false);
        }
        attachFilesOption = addBooleanOption("attachFiles", "Attach file(s):", false);
        filesToAttachOption = addFileSelectionOption("filesToAttach", "", "", new String[0], "Choose");
        filesToAttachOption.setAllowMultipleSelection(true);
        // The file chooser is made a dependent of the Attach file(s) checkbox on the value true.
        attachFilesOption.addDependent(filesToAttachOption, true);
    }

    // Builds the banner linking to the knowledge base: an info icon beside an HTML pane, inside a
    // panel that paints its own translucent rounded box.
    private JComponent createKnowledgeBasePanel() {
        final int shadowWidth = 5;
        JPanel outerPanel = new GPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(new Color(153, 196, 255, 50));
                // The box is centred horizontally: with a width of 400 and a preferred width of
                // 300 it starts 50 px in and is 290 px wide, leaving shadowWidth outside it on
                // each side; the fill is drawn before the outline.
                g.fillRoundRect(getX() + (getWidth() - getPreferredSize().width) / 2, 0, getPreferredSize().width - (shadowWidth * 2), getHeight()-1, 15, 15);
                g.setColor(new Color(113, 156, 205, 128));
                g.drawRoundRect(getX() + (getWidth() - getPreferredSize().width) / 2, 0, getPreferredSize().width - (shadowWidth * 2), getHeight()-1, 15, 15);
                super.paintComponent(g);
            }

            @Override
            public Dimension getPreferredSize() {
                // Adds 24 px, two shadow widths and 2 px, 36 px in all, to the natural width so
                // the rounded box has room around the contents.
                return new Dimension(super.getPreferredSize().width + 24 + shadowWidth * 2 + 2, super.getPreferredSize().height);
            }
        };
        JTextPane textPane = GTextPane.createHtmlPane("<div align=center><table><tr><td valign=middle>Have you checked the <a href=\"" + ProductName.current.getKnowledgeBaseUrl() + "\">Knowledge Base</a>?</td></tr></table></div>");
        textPane.setBorder(new EmptyBorder(3, 7, 3, 7));

        GPanel mainContentsPanel = new GPanel(new BorderLayout());
        mainContentsPanel.add(new GLabel(IconUtilities.getIcons("info24.png", "info32.png", "info48.png", "info64.png").getIcon24()), BorderLayout.WEST);
        mainContentsPanel.add(textPane, BorderLayout.CENTER);
        outerPanel.add(mainContentsPanel);
        return outerPanel;
    }

    // Children are written in a fixed order; the mailing-list flag is stored as the text true or
    // false, and the other values are cast to String.
    Element getMessageElement() {
        Element messageElement = new Element("message");
        Utils.addChildElement(messageElement, "firstName", (String) firstNameOption.getValue());
        Utils.addChildElement(messageElement, "lastName", (String) lastNameOption.getValue());
        Utils.addChildElement(messageElement, "institute", (String) instituteOption.getValue());
        Utils.addChildElement(messageElement, "email", (String) emailOption.getValue());
        Utils.addChildElement(messageElement, "addToMailingList", mailingListOption.getValue().toString());
        Utils.addChildElement(messageElement, "subject", (String) subjectOption.getValue());
        Utils.addChildElement(messageElement, "body", (String) messageBodyOption.getValue());
        return messageElement;
    }

    public Dialogs.DialogOptions getDialogOptions() {
        // Cancel saves the current field values as preferences, so personal details are kept even
        // when nothing is sent.
        Dialogs.DialogAction cancelAction = new Dialogs.DialogAction("Cancel") {
            public boolean performed(GDialog dialog) {
                savePreferences();
                return true;
            }
        };

        // Send just returns true, like Cancel; for a send, preferences are saved later by
        // resetFields once it succeeds.
        Dialogs.DialogAction sendAction = new Dialogs.DialogAction("Send") {
            public boolean performed(GDialog dialog) {
                return true;
            }
        };
        return new Dialogs.DialogOptions(new Dialogs.DialogAction[]{sendAction, cancelAction}, SendFeedbackOperation.contactSupportName);
    }

    // Splits progress evenly over the ticked attachment kinds: with screenshots and files ticked,
    // taskCount is 2 and each gets half. With none ticked it returns an empty ArrayList at once;
    // the list stays mutable, which saveFeedbackLocally relies on when it adds the report file.
    List<File> gatherAttachments(ProgressListener progress) throws DocumentOperationException {
        int taskCount = 0;
        Option<?,?>[] optionsToCheck = new Option[]{attachFilesOption, attachDocumentsOption, attachScreenshotOption};
        for(Option<?, ?> option : optionsToCheck) {
            if((Boolean) option.getValue()) {
                taskCount++;
            }
        }
        if(taskCount == 0) {
            return new ArrayList<File>(0);
        }
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, taskCount);

        // Get list of files to attach.
        List<File> attachments = new ArrayList<File>();
        if ((Boolean) attachScreenshotOption.getValue()) {
            ThreadUtilities.sleep(250); // Pause briefly before capturing the screens
            compositeProgress.beginSubtask();
            attachments.addAll(takeScreenshots());
        }
        if ((Boolean) attachDocumentsOption.getValue()) {
            compositeProgress.beginSubtask("Gathering selected documents");
            // All selected documents go into a single exported file.
            attachments.add(exportSelectedDocuments());
        }
        if ((Boolean) attachFilesOption.getValue()) {
            compositeProgress.beginSubtask("Gathering selected files");
            String filesValue = (String) filesToAttachOption.getValue();
            // Selected file paths are separated by "; "
            for (String fileName : filesValue.split("; ")) {
                attachments.add(new File(fileName));
            }
        }

        // Runs after all three sources, so screenshots, exports and chosen files all face the same
        // size limit.
        attachments = compressOversizedFiles(attachments);

        return attachments;
    }

    // Walks a copy because the loop removes and adds entries. A file over the limit is zipped
    // alone into the temp folder (attachment.zip, then attachment2.zip and so on). If the zip
    // fits, it replaces the original at the end of the list. For example, a 25,000,000-byte log
    // that zips to 3,000,000 bytes is sent as the zip, while one still over 10,000,000 after
    // zipping aborts the whole gathering.
    private List<File> compressOversizedFiles(List<File> attachments) throws DocumentOperationException {
        for(File attachment : new ArrayList<File>(attachments)) {
            if(attachment.length() > MAX_ATTACHMENT_BYTES) {
                File compressed;
                try {
                    compressed = SendFeedbackOperation.createZip("attachment", Collections.singletonList(attachment), getTempDirectory());
                } catch (IOException e) {
                    throw new DocumentOperationException(e);
                }
                // The zip is marked for deletion when the JVM exits, even when it turns out too
                // large.
                compressed.deleteOnExit();
                if(compressed.length() > MAX_ATTACHMENT_BYTES) {
                    throw new DocumentOperationException("<html><b>The file "+attachment.getName()+" is too large to send.</b><br><br>The maximum supported file size (compressed) is " + StringUtilities.bytesToString(MAX_ATTACHMENT_BYTES) + ".<br><br>If you need to attach a larger file then let us know in your message and we can arrange something.</html>");
                } else {
                    attachments.remove(attachment);
                    attachments.add(compressed);
                }
            }
        }
        return attachments;
    }

    // Finds the temp folder by creating a throwaway temp file and taking its parent.
    private File getTempDirectory() throws DocumentOperationException {
        try {
            return FileUtilities.createTempFile("not", "used", true).getParentFile();
        } catch (IOException ex) {
            throw new DocumentOperationException(ex);
        }
    }

    // Exports every selected document into one new temp file; an IOException becomes a
    // DocumentOperationException carrying only its message.
    private File exportSelectedDocuments() throws DocumentOperationException {
        try {
            File exportToLocation = FileUtilities.createTempFile("SelectedDocuments", ".geneious",false);
            PluginUtilities.exportDocumentsInGeneiousFormat(exportToLocation, true, selectedDocuments);
            return exportToLocation;
        } catch (IOException e) {
            throw new DocumentOperationException("Failed to export selected documents: " + e.getMessage());
        }
    }

    /**
     * Takes screenshots of all attached screens and returns the image files
     */
    private static List<File> takeScreenshots() throws DocumentOperationException {
        // Produces one PNG per screen device, in the order the environment lists them; the first
        // failure aborts and no partial list is returned. AWTException comes from creating the
        // Robot, IOException from writing the image.
        try {
            List<File> screenshotFiles = new ArrayList<File>();

            GraphicsDevice[] screenDevices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
            for (GraphicsDevice screen : screenDevices) {
                screenshotFiles.add(captureScreen(screen));
            }

            return screenshotFiles;

        } catch (AWTException ex) {
            throw new DocumentOperationException("Failed to get screenshot: " + ex.getMessage());
        } catch (IOException ex) {
            throw new DocumentOperationException("Failed to write screenshot to temp file: " + ex.getMessage());
        }
    }

    private static File captureScreen(GraphicsDevice screen) throws IOException, AWTException {
        File screenshotFile = FileUtilities.createTempFile("Screenshot", ".png",false);

        // The bounds are in virtual-desktop coordinates, so on several monitors each capture
        // covers just that screen.
        Rectangle screenRect = screen.getDefaultConfiguration().getBounds();
        ImageIO.write(new Robot().createScreenCapture(screenRect), "png", screenshotFile);
        return screenshotFile;
    }

    // Empty text gives null; the value is not trimmed, so text made only of spaces is returned as
    // it is.
    public String getEmail() {
        String emailFromOptions = (String) emailOption.getValue();
        if(emailFromOptions.length() > 0) {
            return emailFromOptions;
        }
        return null;
    }

    // Lays out every option by hand: the banner, the personal fields in label and value rows,
    // subject and message across the full width, the attachment checkboxes, then a
    // system-information note.
    protected JPanel createPanel() {
        OptionsPanel optionsPanel = new OptionsPanel(true, true);

        optionsPanel.addSpanningComponent(createKnowledgeBasePanel());

        optionsPanel.addGap();

        optionsPanel.addTwoComponents(new JLabel(firstNameOption.getLabel()), firstNameOption.getComponent(), false, false);
        optionsPanel.addTwoComponents(new JLabel(lastNameOption.getLabel()), lastNameOption.getComponent(), false, false);
        optionsPanel.addTwoComponents(new JLabel(instituteOption.getLabel()), instituteOption.getComponent(), false, false);
        optionsPanel.addTwoComponents(new JLabel(emailOption.getLabel()), emailOption.getComponent(), false, false);
        // An empty label puts the mailing-list checkbox in the value column under the personal
        // fields.
        optionsPanel.addTwoComponents(new JLabel(), mailingListOption.getComponent(), false, false);

        optionsPanel.addSpanningComponent(new JLabel(subjectOption.getLabel()));
        optionsPanel.addSpanningComponent(subjectOption.getComponent());

        // The starred message label is written here because the option's own label has no star.
        optionsPanel.addSpanningComponent(new JLabel("Message: *"));
        optionsPanel.addSpanningComponent((JScrollPane) messageBodyOption.getComponent(), true, 10, 1);
        optionsPanel.addGap();

        OptionsPanel checkboxesPanel = new OptionsPanel(false, false);
        checkboxesPanel.addSpanningComponent(includeLogsOption.getComponent(), false, GridBagConstraints.WEST);
        checkboxesPanel.addSpanningComponent(attachScreenshotOption.getComponent(), false, GridBagConstraints.WEST);
        checkboxesPanel.addSpanningComponent(attachDocumentsOption.getComponent(), false, GridBagConstraints.WEST);
        checkboxesPanel.addSpanningComponent(attachFilesOption.getComponent(), false, GridBagConstraints.WEST);
        // A 30 px strut indents the file chooser under its checkbox.
        Box hb = Box.createHorizontalBox();
        hb.add(Box.createHorizontalStrut(30));
        hb.add(filesToAttachOption.getComponent());
        checkboxesPanel.addSpanningComponent(hb, false, 10);
        optionsPanel.addSpanningComponent(checkboxesPanel, false, 10);
        optionsPanel.addGap();


        JPanel additionalInformationPanel = new JPanel(new FlowLayout());
        additionalInformationPanel.add(new GLabel("<html><i>Some system information will be included to help us assist you.</i></html>"));
        JButton helpButton = GuiUtilities.createHelpButton();
        // The help button shows the text of the same DiagnosticInfo that is sent with the report.
        helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Dialogs.showMessageDialog(additionalInfo.toString(), "Additional Information");
            }
        });
        additionalInformationPanel.add(helpButton);
        optionsPanel.addSpanningComponent(additionalInformationPanel);

        return optionsPanel;
    }

    DiagnosticInfo getAdditionalInfo() {
        return additionalInfo;
    }

    @Override
    public String verifyOptionsAreValid() {

        String emailValue = ((String)emailOption.getValue()).trim();
        if (emailValue.length() == 0 || anyBlank(firstNameOption, lastNameOption, instituteOption, subjectOption, messageBodyOption)) {
            return "<html><b>You have not filled in all of the required fields</b><br><br>Please fill in your name, institute/company, email, subject and message.</html>";
        }

        Matcher matcher = EMAIL_PATTERN.matcher(emailValue);
        if(!matcher.find()) {
            return "Please enter a valid email address";
        }
        if((Boolean)attachFilesOption.getValue() && ((String)filesToAttachOption.getValue()).length() == 0) {
            return "You have chosen to attach additional files but have not chosen any.  Please uncheck \"Attach file(s)\" or use the \"Choose\" button to select some files.";
        }

        return super.verifyOptionsAreValid();
    }

    // Returns true as soon as any option's value is empty after trimming; values are cast to
    // String, so each option passed must hold one.
    private boolean anyBlank(Option<String, ?> ... options) {
        for(Option<String, ?> option : options) {
            if(((String)option.getValue()).trim().length() == 0) {
                return true;
            }
        }
        return false;
    }

    // Clears only the subject, message and attachment choices, keeping name, institute, email,
    // mailing-list and log choices, then saves preferences so the next form starts with those
    // details. The work runs through ThreadUtilities.invokeNowOrWait.
    public void resetFields() {
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                subjectOption.restoreDefault();
                messageBodyOption.restoreDefault();
                attachScreenshotOption.restoreDefault();
                attachDocumentsOption.restoreDefault();
                attachFilesOption.restoreDefault();
                filesToAttachOption.restoreDefault();
                savePreferences();
            }
        });
    }

    // performOperation reads this to decide whether the log fields are added to the report.
    public boolean isIncludeLogs() {
        return (Boolean) includeLogsOption.getValue();
    }
}
