/*
 * Sends a support message with optional attachments to a remote feedback web service, and falls
 * back to a local zip when that call fails. performOperation builds an XML report holding the
 * date, the diagnostic info, the form's message fields and, if asked, the collected log fields. It
 * gets the attachment files from the options object and posts both through the generated
 * web-service port. On a WebServiceException it writes the report to a temp text file, zips it
 * with the attachments into the Desktop or the plugin data folder through createZip, and tells the
 * user where the zip is. The plugin data folder passed to the constructor is the only instance
 * state.
 */
package com.nordedex.plugins.feedback;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.talkback.geneious.TalkbackLogs;
import com.nordedex.geneious.common.talkback.shared.Field;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.feedback.webservice.FeedbackAttachment;
import com.nordedex.plugins.feedback.webservice.FeedbackServiceImplService;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.xml.ws.WebServiceException;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

public class SendFeedbackOperation extends DocumentOperation {

    /**
     * Shared with SendFeedbackOptions, which uses it as the dialog title, so the menu item, the
     * toolbar button and the dialog all carry the same text.
     */
    static final String contactSupportName = "Contact Support";
    /**
     * Fallback folder for the offline zip when no Desktop folder exists; it is also compared with
     * the zip's parent to choose how the saved location is worded.
     */
    private final File pluginDataDir;


    public SendFeedbackOperation(File usersPluginDataDir) {
        this.pluginDataDir = usersPluginDataDir;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Places the action in the Help menu at position 0.02, gives it a toolbar button, and
        // keeps it out of workflows.
        return new GeneiousActionOptions(contactSupportName, "Ask for help, request a feature or just tell us what you think.")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.02)
                .setToolbarName(contactSupportName)
                .setAvailableToWorkflows(false);
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // A minimum of zero documents lets the action run with nothing selected; any selected
        // documents are handed to the options so they can be attached.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, 0, Integer.MAX_VALUE)};
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new SendFeedbackOptions(documents);
    }

    @Override
    public boolean isDocumentGenerator() {
        // No documents are created; performOperation returns an empty list on success and on the
        // handled failure path alike.
        return false;
    }

    @Override
    public String getUniqueId() {
        return "SendFeedback";
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // getOptions only builds SendFeedbackOptions, so this cast relies on the framework passing
        // that same object back.
        SendFeedbackOptions optionsObject = (SendFeedbackOptions) options;

        // Set up progress listener
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, new double[]{0.5, 0.5});

        //gather additional diagnostic info
        DiagnosticInfo diagnostics = optionsObject.getAdditionalInfo();

        //gather log info
        compositeProgress.beginSubtask();
        // The report is built inside the first of two equal progress halves; its root holds the
        // date, the diagnostics XML and the message element in that order, then the log fields
        // when requested.
        Element messageElement = new Element("report");
        Utils.addChildElement(messageElement, "date", new Date().toString());
        messageElement.addContent(diagnostics.toXml());
        messageElement.addContent(optionsObject.getMessageElement());
        if(optionsObject.isIncludeLogs()) {
            Element logsElement = new Element("logFields");
            // Each collected log field becomes a child element named by the field's identifier and
            // holding its value.
            for(Map.Entry<Field, String> field : TalkbackLogs.instance.getCollector().getFieldValues().entrySet()) {
                Utils.addChildElement(logsElement, field.getKey().identifier(), field.getValue());
            }
            messageElement.addContent(logsElement);
        }

        // Get list of files to attach.
        List<File> attachments = optionsObject.gatherAttachments(compositeProgress);
        // The formatted report is reused both for sending and, on failure, for the local copy, so
        // the two hold identical text.
        String messageWithAttachments = StringUtilities.formatElement(messageElement);

        try {
            // Actually send the feedback
            compositeProgress.beginSubtask("Sending...");

            // Each file is wrapped in a DataHandler over a FileDataSource, so the files must still
            // exist when the call is made.
            List<FeedbackAttachment> feedbackAttachments = new ArrayList<FeedbackAttachment>(attachments.size());
            for (File attachment : attachments) {
                FeedbackAttachment feedbackAttachment = new FeedbackAttachment();
                feedbackAttachment.setFileName(attachment.getName());
                feedbackAttachment.setContent(new DataHandler(new FileDataSource(attachment)));
                feedbackAttachments.add(feedbackAttachment);
            }

            // A new service client and port are created for each send; a transport or server
            // failure surfaces as WebServiceException and goes to the fallback below.
            new FeedbackServiceImplService().getFeedbackServiceImplPort().sendFeedback(messageWithAttachments, feedbackAttachments);

            compositeProgress.setComplete();

            if (Geneious.isClient()) {
                Dialogs.showMessageDialog("<html><b>Message successfully sent</b>.<br><br>Thank you for contacting support, we'll be in touch with you soon.", "Message Sent", null, Dialogs.DialogIcon.INFORMATION);
            }

            // The subject, message and attachment choices are cleared only after a successful
            // send; on failure they stay filled so the user can try again.
            optionsObject.resetFields();
        } catch (WebServiceException ex) {
            // The local copy also adds a temp text file holding the report to the attachments list
            // itself, then zips the whole list.
            File savedFeedback = saveFeedbackLocally(messageWithAttachments, attachments);

            // Under tests no dialog is shown and the failure is rethrown below instead.
            if (!TestGeneious.isRunningTest() && (savedFeedback != null)) {
                String savedToFolder = savedFeedback.getParent();
                String fileSavedTo = savedFeedback.getAbsolutePath();

                Dialogs.DialogOptions options2 = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Failed to Contact Support");
                options2.setMoreOptionsButtonText("Technical Details", "Hide Details");
                // Worked case: with a Desktop folder the zip goes to Desktop/email.zip, whose
                // parent differs from pluginDataDir, so only "email.zip on your Desktop" is shown;
                // without one the zip sits in pluginDataDir and its full absolute path is shown.
                Dialogs.showMoreOptionsDialog(options2,
                        String.format("Failed to contact support.  The contents of your message have been saved to %s. Please attach this to an email and send it to help@vendor.example", savedToFolder.equals(pluginDataDir.getAbsolutePath()) ? fileSavedTo : fileSavedTo.substring(fileSavedTo.lastIndexOf(File.separatorChar) + 1) + " on your Desktop"), ErrorUtilities.getTechnicalDetails(ex));
            } else {
                // Total attachment size in MiB for the error text, now including the report text
                // file added above; for example 3,145,728 bytes prints as 3.000000 with %f.
                double totalSizeMb = (double)attachments.stream().mapToLong(File::length).sum() / (1024 * 1024);
                throw new DocumentOperationException(String.format("Failed to contact support: %s, total size of file was (in mb): %f", ex.getMessage(), totalSizeMb), ex);
            }
        }

        return Collections.emptyList();
    }

    /**
     * Returns user.home/Desktop when that directory exists, otherwise the given folder; a missing
     * user.home property also falls back to it.
     */
    private static File preferDesktop(File alternative) {
        File ret = alternative;
        String userDir = System.getProperty("user.home");
        if(userDir != null) {
            File desktopDir = new File(userDir + File.separator + "Desktop");
            if(FileUtilities.exists(desktopDir) && desktopDir.isDirectory()) {
                ret = desktopDir;
            }
        }
        return ret;
    }

    private File saveFeedbackLocally(String message, List<File> attachments) throws DocumentOperationException {
        // logs is null here, so a failure to write the text file throws rather than being logged;
        // on success the text file joins the caller's attachments list.
        writeTempTextFile("message", message, null, attachments);
        try {
            return createZip("email", attachments, preferDesktop(pluginDataDir));
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }

    }

    /**
     * Writes each input file as one entry named by its bare file name into a new zip in directory
     * and returns that zip. Existing zips are never overwritten: name.zip is tried first, then
     * name2.zip, name3.zip and so on. ZipOutputStream rejects a repeated entry name with a
     * ZipException, so two inputs with the same file name make this throw.
     */
    static File createZip(String nameWithoutSuffix, List<File> toInclude, File directory) throws IOException {
        directory.mkdirs();
        File zipFile = new File(directory, nameWithoutSuffix + ".zip");
        int counter = 2;
        while(FileUtilities.exists(zipFile)) {
            zipFile = new File(directory, nameWithoutSuffix + (counter++) + ".zip");
        }
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        byte[] buffer = new byte[1024];
        int read;
        for (File include : toInclude) {
            out.putNextEntry(new ZipEntry(include.getName()));
            FileInputStream in = null;
            try {
                in = new FileInputStream(include);

                // read() returns -1 at end of file, so copying moves 1024-byte chunks until then.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                out.closeEntry();
            } finally {
                // Each input stream is closed in finally, whether or not copying succeeded.
                GeneralUtilities.attemptClose(in);
            }
        }
        out.close();
        return zipFile;
    }

    /**
     * Writes content to a new .txt temp file and appends that file to attachments. On an
     * IOException it throws when logs is null; otherwise it appends a note and the full content to
     * logs and carries on without the attachment.
     */
    private void writeTempTextFile(String fileName, String content, StringBuilder logs, List<File> attachments) throws DocumentOperationException {
        try {
            File messageFile = FileUtilities.createTempFile(fileName, ".txt",false);
            FileWriter writer = new FileWriter(messageFile);
            writer.write(content);
            writer.close();
            attachments.add(messageFile);
        } catch (IOException e) {
            if(logs == null) {
                throw new DocumentOperationException(e.getMessage(), e);
            }
            logs.append(String.format("Failed to write %s to temp file so it is included below.\n\n%s", fileName, content));
        }
    }
}
