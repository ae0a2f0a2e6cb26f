package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Map;

import javax.annotation.Nullable;

public class ExportSettings {
    /**
     * The exporter to use to do the export
     */
    @Nullable
    public final DocumentFileExporter exporter;
    /**
     * Options to use for the exporter
     */
    @Nullable
    public final Options options;
    /**
     * If additional settings are required, they can be set here
     */
    @Nullable
    public final Map<String, String> extraSettings;

    public ExportSettings(@Nullable DocumentFileExporter exporter, @Nullable Options options) {
        this.exporter = exporter;
        this.options = options;
        this.extraSettings = null;
    }

    public ExportSettings(@Nullable DocumentFileExporter exporter, @Nullable Options options, @Nullable Map<String, String> extraSettings) {
        this.exporter = exporter;
        this.options = options;
        this.extraSettings = extraSettings;
    }
}
