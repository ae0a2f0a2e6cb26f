package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import org.virion.jam.util.SimpleListener;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The entry point of a plugin: what it offers the program. The program makes one instance, calls
 * {@link #initialize(File, File)}, then collects services, operations, importers, exporters, viewers, annotation
 * generators, preferences and document types from the getters below (each plugin overrides those it offers; the
 * others offer nothing). When the plugin tells listeners it has changed, the program collects them again.
 */
public abstract class GeneiousPlugin {
    private final List<SimpleListener> pluginChangedListeners = new CopyOnWriteArrayList<>();

    public abstract String getName();

    public abstract String getDescription();

    public abstract String getHelp();

    public abstract String getAuthors();

    public abstract String getVersion();

    /**
     * @return the oldest plugin API version (major.minor, see {@link Geneious#getApiVersion()}) the plugin works with
     */
    public abstract String getMinimumApiVersion();

    /**
     * @return the newest major plugin API version the plugin works with
     */
    public abstract int getMaximumApiVersion();

    /**
     * Called once before anything else is asked of the plugin.
     *
     * @param pluginUserDirectory a directory where the plugin may keep its own data
     * @param pluginDirectory     the directory the plugin was loaded from
     */
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // plugins that keep data or read their own files override this
    }

    /**
     * Called when the plugin is unloaded; after this the plugin's change listeners are no longer told anything.
     */
    public void shutdown() {
        pluginChangedListeners.clear();
    }

    /**
     * @return the plugin's icon, shown e.g. on its preferences page
     */
    public Icons getIcons() {
        return StandardIcons.plugin.getIcons();
    }

    /**
     * @return where crash reports involving the plugin go, or null if its authors don't take crash reports
     */
    public String getEmailAddressForCrashes() {
        return null;
    }

    /**
     * @return the names of the plugins this plugin needs
     */
    public List<String> getDependencies() {
        return Collections.emptyList();
    }

    /**
     * @return the licences the plugin's features need (see {@link License#isPluginLicenseActive})
     */
    public List<License.PluginLicense> getPluginLicenses() {
        return Collections.emptyList();
    }

    public GeneiousService[] getServices() {
        return new GeneiousService[0];
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[0];
    }

    public AlignmentOperation[] getAlignmentOperations() {
        return new AlignmentOperation[0];
    }

    public Assembler[] getAssemblers() {
        return new Assembler[0];
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[0];
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[0];
    }

    public DatabaseFolderImporter[] getDatabaseFolderImporters() {
        return new DatabaseFolderImporter[0];
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[0];
    }

    public DocumentAction[] getDocumentActions() {
        return new DocumentAction[0];
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[0];
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[0];
    }

    public TreeViewerExtension.Factory[] getTreeViewerExtensionFactories() {
        return new TreeViewerExtension.Factory[0];
    }

    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        return new SequenceViewerExtension.Factory[0];
    }

    public DocumentType[] getDocumentTypes() {
        return new DocumentType[0];
    }

    /**
     * @return the plugin's page in the preferences window, or null if it has none
     */
    public GeneiousPreferences getPreferences() {
        return null;
    }

    /**
     * @return further preference pages the plugin adds
     */
    public List<PluginPreferences> getPluginPreferences() {
        return Collections.emptyList();
    }

    /**
     * The listener is told when what the plugin offers changes (e.g. a licence was activated), so the program
     * collects it again.
     */
    public void addPluginChangedListener(SimpleListener listener) {
        pluginChangedListeners.add(listener);
    }

    public void removePluginChangedListener(SimpleListener listener) {
        pluginChangedListeners.remove(listener);
    }

    /**
     * Tells the listeners that what the plugin offers has changed.
     */
    protected void firePluginChanged() {
        for (SimpleListener listener : pluginChangedListeners) {
            listener.objectChanged();
        }
    }
}
