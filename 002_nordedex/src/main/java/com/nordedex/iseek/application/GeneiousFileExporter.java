/*
 * Writes documents to a file or stream in the native .geneious format, letting the user trade file
 * size for compatibility with older versions. getOptions gathers the documents' URNs and asks
 * LocalDatabaseExporterImporter for the oldest version they can be serialized to and the version
 * in which their format last changed. ExportOptions turns these into an optional two-way radio
 * choice. Both export entry points pass through writeDocuments, which converts the chosen version
 * into ExportCompatibilityOptions and delegates the writing, showing a busy state only for file
 * exports.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

/**
 * Exports a Geneious document file.
 */
public class GeneiousFileExporter extends DocumentFileExporter {

    public boolean mayDiscardInformation() {
        return false;
    }

    public String getFileTypeDescription() {
        return "Geneious Format";
    }



    public String getDefaultExtension() {
        return ".geneious";
    }

    public String getUniqueId() {
        return "geneious";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // A single signature accepts anywhere from 1 up to Integer.MAX_VALUE PluginDocuments.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(
                        PluginDocument.class, 1, Integer.MAX_VALUE
                )
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents) {
        // Under the Version6_0 runtime no options are offered; writeDocuments then receives null
        // and keeps the default compatibility settings.
        if(Geneious.getMajorVersion() == Geneious.MajorVersion.Version6_0) {
            return null;
        }

        // A set, so duplicate documents contribute a single URN.
        Set<URN> urnsToExport = new HashSet<URN>();
        for(AnnotatedPluginDocument document : documents) {
            urnsToExport.add(document.getURN());
        }

        return createExportOptions(urnsToExport);
    }

    @Override
    public Options getOptionsForBatchExport(AnnotatedPluginDocument[] documents) {
        return getOptions(documents);
    }

    public static ExportOptions createExportOptions(Set<URN> urnsToExport) {
        // No URNs means no options, which getOptions reaches only when given no documents.
        if(urnsToExport.isEmpty()) {
            return null;
        }

        // Results come back in the order of the requested types, so index 0 is the oldest
        // serializable version and index 1 is the version in which the format last changed.
        Geneious.MajorVersion[] supportedVersions = LocalDatabaseExporterImporter.getSupportedVersions(
                urnsToExport,
                new XMLSerializable.VersionSupportType[] {
                    XMLSerializable.VersionSupportType.OldestVersionSerializableTo,
                    XMLSerializable.VersionSupportType.FormatLastChanged
                }
        );
        Geneious.MajorVersion oldestVersionSupported = supportedVersions[0];
        Geneious.MajorVersion formatVersion = supportedVersions[1];
        return new ExportOptions(formatVersion, oldestVersionSupported);
    }

    public static class ExportOptions extends Options {
        private final Geneious.MajorVersion formatVersion;
        private final Geneious.MajorVersion oldestVersion;
        private RadioOption<Options.OptionValue> compatibilityOption;
        private String maximumCompatibilityValue = "maximumCompatibility";

        private ExportOptions(Geneious.MajorVersion formatVersion, Geneious.MajorVersion oldestVersion) {
            this.formatVersion = formatVersion;
            this.oldestVersion = oldestVersion;

            // The user's preferred oldest target is read from a preference, with the given string
            // used when it is absent; a null from forVersion falls back to Version6_0 below.
            Geneious.MajorVersion oldestVersionSelectedByUserForUse = Geneious.MajorVersion.forVersion(UserEditablePreferences.getStringSettingIfNotPresent(
                    "Export.oldestVersionToExportTo",
                    "7.1"
            ));

            if(oldestVersionSelectedByUserForUse == null) {
                oldestVersionSelectedByUserForUse = Geneious.MajorVersion.Version6_0;
            }

            // The choice is shown only when the current format is newer than that preference;
            // otherwise compatibilityOption stays null and the export uses formatVersion.
            if(formatVersion.compareTo(oldestVersionSelectedByUserForUse) > 0) {
                // If oldest equals format, there is no older format to add, so the label falls
                // back to Version6_0 and the second choice is disabled, leaving the newer format
                // as the only selectable value.
                Geneious.MajorVersion lowestVersion = oldestVersion == formatVersion ? Geneious.MajorVersion.Version6_0 : oldestVersion;
                Options.OptionValue currentVersion = new Options.OptionValue("normal",
                        "Compatible with " + ProductName.formatVersionName(formatVersion.toString(), true) + " and later");
                String extraDescription = "The file will contain the documents in both " + ProductName.formatVersionName(lowestVersion.toString(), true) + " and " + ProductName.formatVersionName(formatVersion.toString(), true) + " formats";
                Options.OptionValue allVersions = new Options.OptionValue(maximumCompatibilityValue,
                        "Compatible with " + ProductName.formatVersionName(lowestVersion.toString(), true) + " and later (larger file size)",
                        extraDescription
                );
                allVersions.setEnabled(oldestVersion != formatVersion);
                compatibilityOption = addRadioOption("compatibility", "",
                        Arrays.asList(currentVersion, allVersions), currentVersion, Alignment.VERTICAL_ALIGN);
            }
        }

        public Geneious.MajorVersion getExportVersion() {
            // Returns oldestVersion only when the radio exists and its selected value is the
            // maximum-compatibility entry; the initial selection is currentVersion.
            if(compatibilityOption != null && ((Options.OptionValue)compatibilityOption.getValue()).getName().equals(maximumCompatibilityValue)) {
                return oldestVersion;
            }
            return formatVersion;
        }
    }

    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progress, Options options) throws IOException {
        // The cast expects options built by getOptions; null is accepted and passed through.
        writeDocuments(file, null, documents, progress, (ExportOptions)options);
    }

    public void exportToStream(OutputStream outputStream, AnnotatedPluginDocument[] documentsToExport, ProgressListener progress, Options options) throws IOException {
        writeDocuments(null, outputStream, documentsToExport, progress, (ExportOptions)options);
    }

    private void writeDocuments(File file, OutputStream outputStream, AnnotatedPluginDocument[] documents, ProgressListener progress, ExportOptions exportOptions) throws IOException {
        Utils.ensureInitialized();
        // A file target marks the GUI busy; stream exports do not.
        boolean waitWhileExporting = file != null;
        // The documents are copied into a new list, and an empty document array is rejected with
        // IOException before anything is written.
        List<? extends AnnotatedPluginDocument> docList = new ArrayList<AnnotatedPluginDocument>(Arrays.asList(documents));

        if(docList.size() == 0) {
            throw new IOException("No documents selected");
        }
        ExportCompatibilityOptions exportCompatibilityOptions = new ExportCompatibilityOptions();
        if(exportOptions != null) {
            // Targets the chosen export version alongside the running major version.
            exportCompatibilityOptions.setVersions(
                    exportOptions.getExportVersion(),
                    Geneious.getMajorVersion()
            );
        }

        if(waitWhileExporting) {
            GuiUtils.beginBusy();
        }
        // The finally block ends the busy state even when exporting throws, keeping beginBusy and
        // endBusy paired.
        try {
            LocalDatabaseExporterImporter.exportDocuments(file, outputStream, docList, progress, exportCompatibilityOptions);
        }
        finally {
            if(waitWhileExporting) {
                GuiUtils.endBusy();
            }
        }
    }
}
