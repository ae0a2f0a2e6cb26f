package com.nordedex.geneious.publicapi.plugin;

/**
 * An exporter whose files are opened in a program outside this one to view the documents.
 */
public abstract class DocumentFileExporterAndExternalViewer extends DocumentFileExporter {

    /**
     * @return the environment variable that names the viewing program on Linux, or null
     */
    public abstract String viewerAppEnvironmentVariableName();

    /**
     * @return viewing programs to try on Linux when the environment variable isn't set, best first
     */
    public abstract String[] defaultLinuxViewers();
}
