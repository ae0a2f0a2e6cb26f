/*
 * Keeps a registry of external viewers and opens documents in native applications. findViewer
 * returns the first registered viewer whose selection signatures match a single document.
 * exportAndView writes the document to a temp file with that viewer and then launches it.
 * openFileWithViewer builds a command for the platform: macOS and Windows use the system opener,
 * and Linux uses an environment variable or a default program name.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporterAndExternalViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

public class DocumentViewerLauncher
{
    /**
     * Shared static list, accessed only while synchronized on itself. Registration order decides
     * which viewer wins when several match.
     */
    static final List<DocumentFileExporterAndExternalViewer> viewers = new ArrayList<DocumentFileExporterAndExternalViewer>();


    public static void registerViewer(DocumentFileExporterAndExternalViewer viewer) {
        synchronized (viewers) {
            viewers.add(viewer);
        }
    }

    public static DocumentFileExporterAndExternalViewer findViewer(AnnotatedPluginDocument apd) {
        synchronized (viewers) {
            for (DocumentFileExporterAndExternalViewer viewer: viewers) {
                // The document is wrapped as a one-element selection, so only signatures that
                // accept a single document can match. Returns null when none match.
                if(DocumentSelectionSignature.matches(viewer.getSelectionSignatures(), Arrays.asList(new AnnotatedPluginDocument[] {apd}))) {
                    return viewer;
                }
            }
        }
        return null;
    }

    public static void exportAndView(DocumentFileExporterAndExternalViewer viewer, PluginDocument document) throws IOException {
        // File.createTempFile requires a prefix of at least three characters, otherwise it throws
        // IllegalArgumentException. The extension is used as the suffix.
        File openFile = File.createTempFile(ProductName.getName(), viewer.getDefaultExtension());

        viewer.export(openFile, new PluginDocument[] {document}, ProgressListener.EMPTY,  null);

        openFileWithViewer(openFile, viewer.viewerAppEnvironmentVariableName(), viewer.defaultLinuxViewers(), viewer.getFileTypeDescription());
    }

    public static void openPdf(File file) throws IOException {
        // On Linux, when PDFViewer is not set, only the first name in this list, "kpdf", is tried.
        openFileWithViewer(file, "PDFViewer", new String[] {"kpdf", "evince", "epdf", "xpdf"}, FileUtils.describeFileTypes("PDF", new String[] {".pdf"}));
    }

    public static void openFileWithViewer(File openFile, String viewerEnvName, String[] linuxViewers, String description) throws IOException {

        String fileName = openFile.getAbsolutePath();

        String[] cmd = null;
        Utils.Platform os = Utils.getPlatform();
        switch(os) {
            case MacOS:
            {
                cmd = new String[] {"open", fileName};
                viewerEnvName = null; // the environment variable hint only applies on Linux
            }
            break;
            case Windows:
                cmd = new String[] {"cmd.exe", "/c", "start", fileName};
                viewerEnvName = null; // the environment variable hint only applies on Linux
            break;
            case Linux:
            {
                String viewerName = null;
                // A set environment variable takes priority. Otherwise the first default name is
                // used, and an empty linuxViewers array throws ArrayIndexOutOfBoundsException
                // here.
                if(viewerEnvName != null) {
                    viewerName = System.getenv(viewerEnvName);
                }
                if(viewerName == null) {
                    viewerName = linuxViewers[0];
                }
                cmd = new String[] {viewerName, fileName};
            }
            break;
            case Other:
                // On unrecognised platforms, returns without opening anything and without an
                // error.
                return;
            default:
                break;
        }
        try {
            // Starts the program without waiting for it. Only a failure to start the process
            // throws here.
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            // Only Linux keeps viewerEnvName, so only there is the error rethrown with a hint
            // about the variable and the original message appended.
            if(viewerEnvName != null) {
                throw new IOException("You may need to set the environment variable '"+viewerEnvName+"' to the name of the correct viewer program for this file type.\n"+e.getMessage());
            }
            throw e;
        }
    }
}
