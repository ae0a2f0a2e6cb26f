package com.nordedex.iseek.application;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.utilities.FileUtils;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.prefs.Preferences;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jebl.util.ProgressListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Reads and writes the program's own file format, the Geneious format (".geneious"): documents with all their
 * properties (URN, fields, notes, history, ...) and the folders they are in, as XML compressed with gzip. Used
 * to export and import documents, to back up a folder of the local database and restore it, and to move
 * imported documents out of the folder they were first imported into.
 * <pre>
 * &lt;geneious version="version of the program that wrote it" [noDataLossVersion="major version"]&gt;
 *   &lt;document&gt;
 *     &lt;properties&gt;the document's properties&lt;/properties&gt;
 *     &lt;pluginDocument formatVersion="major version"&gt;the document itself&lt;/pluginDocument&gt; (one for each format written)
 *   &lt;/document&gt;
 *   &lt;folder name="folder name"&gt;documents and folders&lt;/folder&gt;
 * &lt;/geneious&gt;
 * </pre>
 * Files may also be plain XML, or XML in a zip archive (".geneious.zip").
 */
public class LocalDatabaseExporterImporter {
    static final String ROOT_ELEMENT = "geneious";
    static final String VERSION_ATTRIBUTE = "version";
    static final String NO_DATA_LOSS_VERSION_ATTRIBUTE = "noDataLossVersion";
    static final String DOCUMENT_ELEMENT = "document";
    static final String PROPERTIES_ELEMENT = "properties";
    static final String PLUGIN_DOCUMENT_ELEMENT = "pluginDocument";
    static final String FORMAT_VERSION_ATTRIBUTE = "formatVersion";
    static final String FOLDER_ELEMENT = "folder";
    static final String NAME_ATTRIBUTE = "name";

    private static final String LAST_DIRECTORY_KEY = "lastDirectory";
    private static final String GZIP_MAGIC = "\u001f\u008b";
    private static final String ZIP_MAGIC = "PK\u0003\u0004";

    private LocalDatabaseExporterImporter() {
    }

    // ---------------------------------------------------------------------------------------------------------
    // Versions

    /**
     * @param urns  the documents
     * @param types the version questions to answer
     * @return for each type, the newest answer among the documents (the oldest major version if there are no
     * documents): for {@link XMLSerializable.VersionSupportType#OldestVersionSerializableTo} the oldest version
     * that can read all of them, for {@link XMLSerializable.VersionSupportType#FormatLastChanged} the version of
     * the newest format among them
     */
    public static Geneious.MajorVersion[] getSupportedVersions(Set<URN> urns, XMLSerializable.VersionSupportType[] types) {
        Geneious.MajorVersion[] versions = new Geneious.MajorVersion[types.length];
        Arrays.fill(versions, Geneious.MajorVersion.values()[0]);
        for (URN urn : urns) {
            AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(urn);
            if (document == null) {
                continue;
            }
            PluginDocument pluginDocument = document.getDocumentOrNull();
            for (int i = 0; i < types.length; i++) {
                // a document that can't be loaded is taken to need this version
                Geneious.MajorVersion version = pluginDocument != null ? pluginDocument.getVersionSupport(types[i]) : Geneious.getMajorVersion();
                if (version != null && version.compareTo(versions[i]) > 0) {
                    versions[i] = version;
                }
            }
        }
        return versions;
    }

    // ---------------------------------------------------------------------------------------------------------
    // Export

    /**
     * Writes documents to a Geneious format file.
     *
     * @param file         the file to write, used if outputStream is null
     * @param outputStream where to write instead of file; it is not closed
     * @param documents    the documents
     * @param progress     reports progress; canceling it stops the export with an IOException
     * @param options      the versions to write the documents for
     */
    public static void exportDocuments(File file, OutputStream outputStream, List<? extends AnnotatedPluginDocument> documents,
                                       ProgressListener progress, ExportCompatibilityOptions options) throws IOException {
        if (outputStream != null) {
            writeDocuments(new UnclosableOutputStream(outputStream), documents, progress, options, Collections.<URN, URN>emptyMap());
        } else {
            writeDocuments(new FileOutputStream(file), documents, progress, options, Collections.<URN, URN>emptyMap());
        }
    }

    /**
     * Writes the results of a command line run to a Geneious format file. Documents that came from a Geneious
     * format file imported in the same run are written with the URNs they had in that file, so that the
     * documents written refer to each other as in the input.
     *
     * @param context the import of the input file, whose URN map gives the original URNs; may be null
     */
    public static void exportDocuments(File file, List<AnnotatedPluginDocument> documents, ProgressListener progress, LocalImportResult context) throws IOException {
        Map<URN, URN> originalUrns = context != null ? context.getUrnMap() : Collections.<URN, URN>emptyMap();
        writeDocuments(new FileOutputStream(file), documents, progress, new ExportCompatibilityOptions(), originalUrns);
    }

    /**
     * The same as {@link #exportFolder(File, WritableDatabaseService, ProgressListener, ExportCompatibilityOptions)}
     * without progress and with the documents' current formats.
     */
    public static void exportFolder(File file, WritableDatabaseService folder) throws DatabaseServiceException {
        exportFolder(file, folder, ProgressListener.EMPTY, new ExportCompatibilityOptions());
    }

    /**
     * Writes a folder with its documents and all its sub folders (except hidden folders and Deleted Items) to a
     * Geneious format file.
     */
    public static void exportFolder(File file, WritableDatabaseService folder, ProgressListener progress, ExportCompatibilityOptions options) throws DatabaseServiceException {
        try (Writer writer = openWriter(new FileOutputStream(file))) {
            writeStart(writer, options);
            Counter counter = new Counter(folder.getDocumentCount(true));
            writeFolder(writer, folder, progress, options, counter);
            writeEnd(writer);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Could not write " + file.getName() + ": " + e.getMessage(), false);
        }
    }

    private static void writeDocuments(OutputStream out, List<? extends AnnotatedPluginDocument> documents, ProgressListener progress,
                                       ExportCompatibilityOptions options, Map<URN, URN> originalUrns) throws IOException {
        try (Writer writer = openWriter(out)) {
            writeStart(writer, options);
            Counter counter = new Counter(documents.size());
            for (AnnotatedPluginDocument document : documents) {
                writeDocument(writer, document, progress, options, originalUrns.get(document.getURN()), counter);
            }
            writeEnd(writer);
        }
    }

    private static void writeFolder(Writer writer, WritableDatabaseService folder, ProgressListener progress, ExportCompatibilityOptions options,
                                    Counter counter) throws IOException, DatabaseServiceException {
        writer.write("<" + FOLDER_ELEMENT + " " + NAME_ATTRIBUTE + "=\"" + new XMLOutputter().escapeAttributeEntities(folder.getFolderName()) + "\">\n");
        for (AnnotatedPluginDocument document : folder.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY)) {
            writeDocument(writer, document, progress, options, null, counter);
        }
        for (GeneiousService child : folder.getChildServices()) {
            if (child instanceof WritableDatabaseService) {
                WritableDatabaseService childFolder = (WritableDatabaseService) child;
                if (!childFolder.isHidden() && !childFolder.isDeletedItemsRootFolder()) {
                    writeFolder(writer, childFolder, progress, options, counter);
                }
            }
        }
        writer.write("</" + FOLDER_ELEMENT + ">\n");
    }

    private static void writeDocument(Writer writer, AnnotatedPluginDocument document, ProgressListener progress, ExportCompatibilityOptions options,
                                      URN urnToWrite, Counter counter) throws IOException {
        if (progress.isCanceled()) {
            throw new IOException("The export was canceled");
        }
        progress.setMessage("Exporting " + document.getName());
        Element properties = getPropertiesXml(document);
        if (urnToWrite != null) {
            AnnotatedDocumentImplementation.assignUrn(properties, urnToWrite);
        }
        Element element = new Element(DOCUMENT_ELEMENT);
        element.addContent(new Element(PROPERTIES_ELEMENT).addContent(properties));

        PluginDocument pluginDocument = document.getDocumentOrNull();
        Element current = new Element(PLUGIN_DOCUMENT_ELEMENT).addContent((Element) document.getPluginDocumentXml(ProgressListener.EMPTY).clone());
        Geneious.MajorVersion formatVersion = pluginDocument != null ? pluginDocument.getVersionSupport(XMLSerializable.VersionSupportType.FormatLastChanged) : null;
        if (formatVersion != null) {
            current.setAttribute(FORMAT_VERSION_ATTRIBUTE, formatVersion.toString());
        }
        element.addContent(current);

        Geneious.MajorVersion oldest = options.getOldestVersion();
        if (oldest != null && pluginDocument != null && formatVersion != null) {
            Geneious.MajorVersion readable = pluginDocument.getVersionSupport(XMLSerializable.VersionSupportType.OldestVersionSerializableTo);
            Geneious.MajorVersion target = readable != null && readable.compareTo(oldest) > 0 ? readable : oldest;
            if (target.compareTo(formatVersion) < 0) {
                Element older = new Element(PLUGIN_DOCUMENT_ELEMENT).addContent(pluginDocument.toXML(target, ProgressListener.EMPTY));
                older.setAttribute(FORMAT_VERSION_ATTRIBUTE, target.toString());
                element.addContent(older);
            }
        }
        new XMLOutputter(Format.getRawFormat()).output(element, writer);
        writer.write("\n");
        progress.setProgress(counter.next(), counter.total);
    }

    /**
     * @return a copy of the document's properties as XML that can be changed
     */
    private static Element getPropertiesXml(AnnotatedPluginDocument document) throws IOException {
        if (document instanceof AnnotatedDocumentImplementation) {
            return (Element) ((AnnotatedDocumentImplementation) document).getAnnotatedDocumentXml().clone();
        }
        // a document of another kind keeps only what its plugin document has
        try {
            return new AnnotatedDocumentImplementation(document.getDocument()).getAnnotatedDocumentXml();
        } catch (com.nordedex.geneious.publicapi.plugin.DocumentOperationException e) {
            throw new IOException("Could not load " + document.getName() + ": " + e.getMessage(), e);
        }
    }

    private static Writer openWriter(OutputStream out) throws IOException {
        return new OutputStreamWriter(new GZIPOutputStream(new BufferedOutputStream(out)), StandardCharsets.UTF_8);
    }

    private static void writeStart(Writer writer, ExportCompatibilityOptions options) throws IOException {
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        writer.write("<" + ROOT_ELEMENT + " " + VERSION_ATTRIBUTE + "=\"" + new XMLOutputter().escapeAttributeEntities(Geneious.getVersion()) + "\"");
        if (options.getMinimumVersionToNotWarnAboutDataLoss() != null) {
            writer.write(" " + NO_DATA_LOSS_VERSION_ATTRIBUTE + "=\"" + options.getMinimumVersionToNotWarnAboutDataLoss() + "\"");
        }
        writer.write(">\n");
    }

    private static void writeEnd(Writer writer) throws IOException {
        writer.write("</" + ROOT_ELEMENT + ">\n");
    }

    /**
     * Counts the documents done, for progress.
     */
    private static final class Counter {
        private final int total;
        private int done = 0;

        private Counter(int total) {
            this.total = Math.max(total, 1);
        }

        private int next() {
            return Math.min(++done, total);
        }
    }

    /**
     * Lets a writer be closed (which finishes the compression) without closing the caller's stream.
     */
    private static final class UnclosableOutputStream extends FilterOutputStream {
        private UnclosableOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
            flush();
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // Moving documents out of a temporary import folder

    /**
     * @return true if documents for destination can be imported into a temporary folder of the local database
     * first and then moved there
     */
    public static boolean canImportViaTempFolder(WritableDatabaseService destination) {
        WritableDatabaseService localDatabase = ListSearch.getLocalDatabase();
        return destination != null && localDatabase != null && !destination.isReadOnly() && destination.canEditDocuments()
                && destination.isSameRootService(localDatabase);
    }

    /**
     * Moves all documents and folders of source into destination, keeping the folders.
     *
     * @return the documents moved, as they are in destination now
     */
    public static List<AnnotatedPluginDocument> exportDocuments(WritableDatabaseService source, WritableDatabaseService destination, ImportProgress importProgress) throws DatabaseServiceException {
        ProgressFrame frame = importProgress.createProgressFrame();
        ProgressListener progress = ImportProgress.choose(null, frame);
        try {
            List<AnnotatedPluginDocument> moved = new ArrayList<AnnotatedPluginDocument>();
            moveContents(source, destination, moved, progress);
            return moved;
        } finally {
            if (frame != null) {
                frame.setComplete();
            }
        }
    }

    private static void moveContents(WritableDatabaseService source, WritableDatabaseService destination, List<AnnotatedPluginDocument> moved,
                                     ProgressListener progress) throws DatabaseServiceException {
        List<AnnotatedPluginDocument> documents = source.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
        moved.addAll(destination.moveDocuments(documents, progress));
        for (GeneiousService child : new ArrayList<GeneiousService>(source.getChildServices())) {
            if (child instanceof WritableDatabaseService) {
                WritableDatabaseService childFolder = (WritableDatabaseService) child;
                moveContents(childFolder, getOrCreateFolder(destination, childFolder.getFolderName()), moved, progress);
            }
        }
    }

    private static WritableDatabaseService getOrCreateFolder(WritableDatabaseService parent, String name) throws DatabaseServiceException {
        WritableDatabaseService existing = parent.getChildService(name);
        return existing != null ? existing : parent.createChildFolder(name);
    }

    // ---------------------------------------------------------------------------------------------------------
    // Import

    /**
     * @param file             the file
     * @param firstCharacters  the start of its contents, read as ISO Latin 1
     * @return whether the file is in the Geneious format
     */
    public static DocumentFileImporter.AutoDetectStatus detectFileType(File file, String firstCharacters) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (firstCharacters.startsWith(GZIP_MAGIC)) {
            return name.endsWith(".geneious") || name.endsWith(".geneious.gz") ? DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE : DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
        }
        if (firstCharacters.startsWith(ZIP_MAGIC)) {
            return name.endsWith(".geneious.zip") || name.endsWith(".geneious") ? DocumentFileImporter.AutoDetectStatus.MAYBE : DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
        }
        if (firstCharacters.contains("<" + ROOT_ELEMENT + " ") || firstCharacters.contains("<" + ROOT_ELEMENT + ">")) {
            return DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE;
        }
        if (firstCharacters.trim().startsWith("<?xml") && name.endsWith(".xml")) {
            return DocumentFileImporter.AutoDetectStatus.MAYBE;
        }
        return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
    }

    /**
     * Imports a Geneious format file for an importer: into destination if given, else through callback. A
     * failure is shown to the user unless importProgress is quiet.
     */
    public static void importDocuments(File file, WritableDatabaseService destination, DocumentFileImporter.ImportCallback callback,
                                       List<AnnotatedPluginDocument> importedDocuments, ImportProgress importProgress, ProgressListener progress) {
        LocalImportResult result = importDocuments(file, destination, callback, importedDocuments, importProgress, progress, false, false);
        if (!result.isSuccess() && result.getException() != null && !importProgress.isQuiet()) {
            Dialogs.showMessageDialog("Could not import " + file.getName() + ": " + result.getError(), "Import Failed", null, Dialogs.DialogIcon.WARNING);
        }
    }

    /**
     * Imports a Geneious format file.
     *
     * @param file              the file
     * @param destination       the folder to store the documents in (sub folders are created for the folders in the
     *                          file); if null the documents are given to callback, or only created if callback is null
     * @param callback          receives the documents when there is no destination; may be null
     * @param importedDocuments the documents imported are added to it, as stored
     * @param importProgress    how to report to the user
     * @param progress          reports progress; may be canceled
     * @param keepOriginalUrns  true to give the documents the URNs they have in the file, false for new ones
     * @param recordUrnMap      true to record in the result which URN each document got in place of its URN in the file
     */
    public static LocalImportResult importDocuments(File file, WritableDatabaseService destination, DocumentFileImporter.ImportCallback callback,
                                                    List<AnnotatedPluginDocument> importedDocuments, ImportProgress importProgress, ProgressListener progress,
                                                    boolean keepOriginalUrns, boolean recordUrnMap) {
        ProgressFrame frame = importProgress.createProgressFrame();
        try {
            return importFrom(file, destination, callback, importedDocuments, importProgress, ImportProgress.choose(progress, frame), keepOriginalUrns, recordUrnMap, false);
        } finally {
            if (frame != null) {
                frame.setComplete();
            }
        }
    }

    /**
     * Imports a Geneious format file without showing any message (e.g. on the command line).
     *
     * @see #importDocuments(File, WritableDatabaseService, DocumentFileImporter.ImportCallback, List, ImportProgress, ProgressListener, boolean, boolean)
     */
    public static LocalImportResult importFile(File file, WritableDatabaseService destination, DocumentFileImporter.ImportCallback callback,
                                               List<AnnotatedPluginDocument> importedDocuments, boolean keepOriginalUrns, ProgressListener progress, boolean recordUrnMap) {
        return importDocuments(file, destination, callback, importedDocuments, new ImportProgress().setQuiet(true), progress, keepOriginalUrns, recordUrnMap);
    }

    /**
     * Imports a Geneious format file into a folder, giving the documents new URNs.
     *
     * @param truncateOld true to replace the folders of the destination that the file has folders of the same name
     *                    for, false to add to them
     * @return true if all documents were imported
     */
    public static boolean importFromFile(File file, WritableDatabaseService destination, ImportProgress importProgress, boolean truncateOld) {
        ProgressFrame frame = importProgress.createProgressFrame();
        try {
            LocalImportResult result = importFrom(file, destination, null, new ArrayList<AnnotatedPluginDocument>(), importProgress,
                    ImportProgress.choose(null, frame), false, false, truncateOld);
            if (!result.isSuccess() && result.getException() != null) {
                Logs.warning("Could not import " + file + ": " + result.getError());
            }
            return result.isSuccess();
        } finally {
            if (frame != null) {
                frame.setComplete();
            }
        }
    }

    /**
     * Restores a backup in the Geneious format (or a folder exported in it) into the local database.
     *
     * @param quiet        true to show no messages
     * @param showProgress true to show the progress in a window
     */
    public static void importDatabase(File file, boolean quiet, boolean showProgress) {
        WritableDatabaseService localDatabase = ListSearch.getLocalDatabase();
        if (localDatabase == null) {
            if (!quiet) {
                Dialogs.showMessageDialog("There is no local database to restore " + file.getName() + " into.", "Could Not Restore", null, Dialogs.DialogIcon.WARNING);
            }
            return;
        }
        ImportProgress importProgress = new ImportProgress().setQuiet(quiet).setShowProgress(showProgress).setTitle("Restoring " + file.getName());
        List<AnnotatedPluginDocument> imported = new ArrayList<AnnotatedPluginDocument>();
        LocalImportResult result = importDocuments(file, localDatabase, null, imported, importProgress, null, false, false);
        if (quiet) {
            return;
        }
        if (result.isSuccess()) {
            Dialogs.showMessageDialog("Restored " + imported.size() + " document" + (imported.size() == 1 ? "" : "s") + " from " + file.getName() + ".",
                    "Restore Complete", null, Dialogs.DialogIcon.INFORMATION);
        } else if (result.getException() != null) {
            Dialogs.showMessageDialog("Could not restore " + file.getName() + ": " + result.getError(), "Could Not Restore", null, Dialogs.DialogIcon.WARNING);
        }
    }

    private static LocalImportResult importFrom(File file, WritableDatabaseService destination, DocumentFileImporter.ImportCallback callback,
                                                List<AnnotatedPluginDocument> importedDocuments, ImportProgress importProgress, ProgressListener progress,
                                                boolean keepOriginalUrns, boolean recordUrnMap, boolean truncateOld) {
        Element root;
        progress.setIndeterminateProgress();
        progress.setMessage("Reading " + file.getName());
        try (InputStream in = openInput(file)) {
            SAXBuilder builder = new SAXBuilder();
            builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document xml = builder.build(in);
            root = xml.getRootElement();
        } catch (IOException | JDOMException e) {
            return LocalImportResult.failed(e, "Could not read " + file.getName());
        }
        if (!ROOT_ELEMENT.equals(root.getName())) {
            return LocalImportResult.failed(new IOException("The file is not in the Geneious format"), file.getName() + " is not a Geneious format file");
        }
        Geneious.MajorVersion current = Geneious.getMajorVersion();

        int[] counts = new int[2];
        countDocuments(root, current, counts);
        int documentCount = counts[0];
        int newerFormatCount = counts[1];
        if (newerFormatCount > 0 && !importProgress.isOptionEnabled()) {
            String message = newerFormatCount + " of the documents in " + file.getName() + " were saved by a newer version of " + Geneious.getName()
                    + " (" + root.getAttributeValue(VERSION_ATTRIBUTE, "unknown") + ") and may not be readable in this version.";
            if (importProgress.isQuiet()) {
                return LocalImportResult.failed(new IOException(message), "Could not import " + file.getName());
            }
            if (!Dialogs.showContinueCancelDialog(message + "\n\nImport them anyway?", "Newer Documents", null, Dialogs.DialogIcon.WARNING)) {
                return LocalImportResult.canceled();
            }
        }
        Geneious.MajorVersion noDataLossVersion = parseVersion(root.getAttributeValue(NO_DATA_LOSS_VERSION_ATTRIBUTE));
        if (root.getAttributeValue(NO_DATA_LOSS_VERSION_ATTRIBUTE) != null && !importProgress.isQuiet()
                && (noDataLossVersion == null || noDataLossVersion.compareTo(current) > 0)) {
            Dialogs.showMessageDialog("Some of the information in " + file.getName() + " needs " + Geneious.getName() + " "
                    + root.getAttributeValue(NO_DATA_LOSS_VERSION_ATTRIBUTE) + " or later and will be lost when it is imported into this version.",
                    "Information Will Be Lost", null, Dialogs.DialogIcon.WARNING);
        }

        BiMap<URN, URN> urnMap = recordUrnMap ? HashBiMap.<URN, URN>create() : null;
        Importer importer = new Importer(callback, importedDocuments, keepOriginalUrns, urnMap, progress, documentCount, current);
        try {
            if (truncateOld && destination != null) {
                for (Object child : root.getChildren(FOLDER_ELEMENT)) {
                    String name = ((Element) child).getAttributeValue(NAME_ATTRIBUTE);
                    if (name != null && destination.getChildService(name) != null) {
                        destination.removeChildFolder(name);
                    }
                }
            }
            importer.importContents(root, destination, "");
        } catch (ImportCanceled e) {
            return LocalImportResult.canceled();
        } catch (DatabaseServiceException | XMLSerializationException | MalformedURNException e) {
            return LocalImportResult.failed(e, "Could not import " + file.getName());
        }
        return LocalImportResult.succeeded(urnMap);
    }

    private static InputStream openInput(File file) throws IOException {
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            in.mark(4);
            byte[] start = new byte[4];
            int read = in.read(start);
            in.reset();
            String magic = new String(start, 0, Math.max(read, 0), StandardCharsets.ISO_8859_1);
            if (magic.startsWith(GZIP_MAGIC)) {
                return new GZIPInputStream(in);
            }
            if (magic.startsWith(ZIP_MAGIC)) {
                ZipInputStream zip = new ZipInputStream(in);
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    if (!entry.isDirectory()) {
                        return zip;
                    }
                }
                throw new IOException("The zip archive " + file.getName() + " holds no file");
            }
            return in;
        } catch (IOException e) {
            in.close();
            throw e;
        }
    }

    private static void countDocuments(Element parent, Geneious.MajorVersion current, int[] counts) {
        for (Object child : parent.getChildren()) {
            Element element = (Element) child;
            if (DOCUMENT_ELEMENT.equals(element.getName())) {
                counts[0]++;
                if (!hasReadableFormat(element, current)) {
                    counts[1]++;
                }
            } else if (FOLDER_ELEMENT.equals(element.getName())) {
                countDocuments(element, current, counts);
            }
        }
    }

    private static boolean hasReadableFormat(Element documentElement, Geneious.MajorVersion current) {
        for (Object child : documentElement.getChildren(PLUGIN_DOCUMENT_ELEMENT)) {
            if (isReadable((Element) child, current)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isReadable(Element pluginDocumentElement, Geneious.MajorVersion current) {
        String versionText = pluginDocumentElement.getAttributeValue(FORMAT_VERSION_ATTRIBUTE);
        if (versionText == null) {
            return true;
        }
        Geneious.MajorVersion version = parseVersion(versionText);
        return version != null && version.compareTo(current) <= 0;
    }

    /**
     * @return the major version, or null if it is not one this version knows (that is, a newer one)
     */
    private static Geneious.MajorVersion parseVersion(String text) {
        return text == null ? null : Geneious.MajorVersion.forVersion(text);
    }

    /**
     * @return the plugin document XML in the newest format this version reads, or the oldest there is
     */
    private static Element choosePluginDocumentXml(Element documentElement, Geneious.MajorVersion current) throws XMLSerializationException {
        Element best = null;
        Geneious.MajorVersion bestVersion = null;
        Element oldestUnreadable = null;
        for (Object child : documentElement.getChildren(PLUGIN_DOCUMENT_ELEMENT)) {
            Element element = (Element) child;
            if (isReadable(element, current)) {
                Geneious.MajorVersion version = parseVersion(element.getAttributeValue(FORMAT_VERSION_ATTRIBUTE));
                if (version == null) {
                    version = current;
                }
                if (best == null || version.compareTo(bestVersion) > 0) {
                    best = element;
                    bestVersion = version;
                }
            } else if (oldestUnreadable == null) {
                oldestUnreadable = element;
            } else {
                Geneious.MajorVersion version = parseVersion(element.getAttributeValue(FORMAT_VERSION_ATTRIBUTE));
                if (version != null) {
                    oldestUnreadable = element;
                }
            }
        }
        Element chosen = best != null ? best : oldestUnreadable;
        if (chosen == null || chosen.getChildren().isEmpty()) {
            throw new XMLSerializationException("A document in the file has no content");
        }
        return (Element) ((Element) chosen.getChildren().get(0)).clone();
    }

    /**
     * The user canceled the import.
     */
    private static final class ImportCanceled extends Exception {
    }

    /**
     * Creates and stores the documents of a file.
     */
    private static final class Importer {
        private final DocumentFileImporter.ImportCallback callback;
        private final List<AnnotatedPluginDocument> importedDocuments;
        private final boolean keepOriginalUrns;
        private final BiMap<URN, URN> urnMap;
        private final ProgressListener progress;
        private final int total;
        private final Geneious.MajorVersion current;
        private int done = 0;

        private Importer(DocumentFileImporter.ImportCallback callback, List<AnnotatedPluginDocument> importedDocuments, boolean keepOriginalUrns,
                         BiMap<URN, URN> urnMap, ProgressListener progress, int total, Geneious.MajorVersion current) {
            this.callback = callback;
            this.importedDocuments = importedDocuments;
            this.keepOriginalUrns = keepOriginalUrns;
            this.urnMap = urnMap;
            this.progress = progress;
            this.total = Math.max(total, 1);
            this.current = current;
        }

        private void importContents(Element parent, WritableDatabaseService folder, String path)
                throws ImportCanceled, DatabaseServiceException, XMLSerializationException, MalformedURNException {
            for (Object child : parent.getChildren()) {
                if (progress.isCanceled()) {
                    throw new ImportCanceled();
                }
                Element element = (Element) child;
                if (DOCUMENT_ELEMENT.equals(element.getName())) {
                    importDocument(element, folder, path);
                } else if (FOLDER_ELEMENT.equals(element.getName())) {
                    String name = element.getAttributeValue(NAME_ATTRIBUTE);
                    if (name == null || name.trim().isEmpty()) {
                        throw new XMLSerializationException("A folder in the file has no name");
                    }
                    WritableDatabaseService subFolder = folder != null ? getOrCreateFolder(folder, name) : null;
                    importContents(element, subFolder, path.isEmpty() ? name : path + "/" + name);
                }
            }
        }

        private void importDocument(Element documentElement, WritableDatabaseService folder, String path)
                throws DatabaseServiceException, XMLSerializationException, MalformedURNException {
            Element propertiesElement = documentElement.getChild(PROPERTIES_ELEMENT);
            if (propertiesElement == null || propertiesElement.getChildren().isEmpty()) {
                throw new XMLSerializationException("A document in the file has no properties");
            }
            Element properties = (Element) ((Element) propertiesElement.getChildren().get(0)).clone();
            Element pluginDocumentXml = choosePluginDocumentXml(documentElement, current);
            URN urnInFile = AnnotatedDocumentImplementation.assignUrn(properties, newUrn());
            if (keepOriginalUrns && urnInFile != null) {
                AnnotatedDocumentImplementation.assignUrn(properties, urnInFile);
            }
            AnnotatedDocumentImplementation document = new AnnotatedDocumentImplementation(properties, pluginDocumentXml);
            progress.setMessage("Importing " + document.getName());

            AnnotatedPluginDocument stored;
            if (folder != null) {
                stored = folder.addDocumentCopy(document, ProgressListener.EMPTY);
            } else if (callback != null) {
                stored = path.isEmpty() ? callback.addDocument(document) : callback.addDocument(document, ProgressListener.EMPTY, path);
            } else {
                stored = document;
            }
            if (stored == null) {
                stored = document;
            }
            importedDocuments.add(stored);
            if (urnMap != null && urnInFile != null && !urnInFile.equals(stored.getURN())) {
                urnMap.forcePut(stored.getURN(), urnInFile);
            }
            done++;
            progress.setProgress(Math.min(done, total), total);
        }

        private static URN newUrn() throws MalformedURNException {
            return new URN("urn:local:" + UUID.randomUUID());
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // Choosing a file

    /**
     * Asks the user for a file to write, starting in the folder last used for files of this kind.
     *
     * @param title                the chooser's title
     * @param approveButtonText    the text of the button that accepts the file
     * @param defaultName          the name suggested, without extension
     * @param extension            the extension the file gets, e.g. ".geneious"
     * @param extensionDescription the description of the file type, e.g. "Geneious (*.geneious)"
     * @param kind                 the kind of file, under which the folder last used is remembered
     * @return the file, or null if the user canceled
     */
    public static File chooseSaveFile(String title, String approveButtonText, String defaultName, final String extension,
                                      final String extensionDescription, String kind) {
        Preferences preferences = Preferences.userNodeForPackage(LocalDatabaseExporterImporter.class);
        String directoryKey = LAST_DIRECTORY_KEY + kind;
        FileUtils.ExtensionFileFilter filter = new FileUtils.ExtensionFileFilter() {
            @Override
            public String getDefaultExtension() {
                return extension;
            }

            @Override
            public String getDescription() {
                return extensionDescription;
            }

            @Override
            public boolean accept(File directory, String name) {
                return name.toLowerCase(Locale.ROOT).endsWith(extension.toLowerCase(Locale.ROOT));
            }
        };
        FileUtils.FileSelectionResult result = FileUtils.chooseSaveFile(Collections.singletonList(filter), extension, approveButtonText, title,
                defaultName + extension, preferences.get(directoryKey, null));
        if (result == null || result.getFiles().length == 0) {
            return null;
        }
        File file = result.getFiles()[0];
        if (file.getParentFile() != null) {
            preferences.put(directoryKey, file.getParentFile().getAbsolutePath());
        }
        return file;
    }
}
