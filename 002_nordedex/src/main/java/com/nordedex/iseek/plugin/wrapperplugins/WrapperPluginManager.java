/*
 * Finds the folder that holds wrapper plugins under development, loads one PluginWrapperDirectory
 * for each plugin folder in it, and runs a Swing dialog for creating, editing, copying, exporting
 * and deleting those plugins. The plugins list is the single store of this state. The list model
 * is a live view over it, and hasPlugin and isNameTaken read it directly. The constructor also
 * registers a runnable so other code can open the dialog. pluginList and listModel are built only
 * when showManagerDialog runs, so the actions and addPlugin depend on the dialog panel already
 * existing.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.privateApi.plugin.WrapperPluginUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.plugin.PluginDescriptor;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.utilities.DataLocation;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jebl.util.ProgressListener;

/**
 * Allows the user to create new plugins and to edit, copy, export and delete existing plugins
 */
@SuppressWarnings({"AnonymousInnerClassMayBeStatic"})
public class WrapperPluginManager {
    // A subfolder of the plugins directory counts as a wrapper plugin in loadPlugins only if it
    // contains a file with this name.
    public static final String PLUGIN_XML_FILE_NAME = "pluginWrapper.xml";
    private final File directory;
    // Filled by loadPlugins at construction. Once the dialog exists, changes should go through
    // listModel so the JList hears about them.
    private List<PluginWrapperDirectory> plugins = new ArrayList<PluginWrapperDirectory>();
    private JList pluginList;
    private WrapperPluginListModel listModel;

    // Holds no data of its own and reads and writes the outer plugins list. Each mutator fires the
    // matching Swing event for the single affected row so the JList repaints.
    private class WrapperPluginListModel extends AbstractListModel {
        public int getSize() {
            return plugins.size();
        }

        public Object getElementAt(int index) {
            return plugins.get(index);
        }

        public void add(PluginWrapperDirectory newPlugin) {
            plugins.add(newPlugin);
            // After the append the new row is the last one, so both ends of the added interval are
            // size-1. For example, a third plugin fires the interval 2..2.
            fireIntervalAdded(this, plugins.size() - 1, plugins.size() - 1);
        }

        public void set(int index, PluginWrapperDirectory newPlugin) {
            plugins.set(index, newPlugin);
            fireContentsChanged(this, index, index);
        }

        public void remove(int index) {
            plugins.remove(index);
            fireIntervalRemoved(this, index, index);
        }

        public PluginWrapperDirectory get(int index) {
            return plugins.get(index);
        }
    }

    // Matches names case-sensitively, unlike isNameTaken, which ignores case and also checks
    // installed plugins.
    public boolean hasPlugin(String name) {
        for(PluginWrapperDirectory p : plugins) {
            if(p.getName().equals(name)) return true;
        }
        return false;
    }

    // The product restriction is checked first, so it wins even during tests. Tests then always
    // count as available. Otherwise availability depends only on whether the creator class can be
    // loaded.
    private static boolean isPluginCreatorAvailable() {
        if(ProductName.disallowsPluginDevelopment()) {
            return false;
        }
        if(TestGeneious.isRunningTest()) {
            return true;
        }
        try {
            // the plugin creator is on the classpath
            Class.forName("com.nordedex.plugins.wrapperPluginCreator.WrapperPluginCreatorPlugin");
            return true;
        } catch(ClassNotFoundException e) {
            return false;
        }
    }


    public WrapperPluginManager() {
        this(getPluginsDirectory());
    }

    // Resolution order: the WRAPPER_PLUGINS_DIR environment variable, then a wrapperPlugins folder
    // beside the development root, then a relative ../wrapperPlugins when the creator is
    // available, and finally the data-location folder.
    private static File getPluginsDirectory() {
        String devDir = System.getenv().get("WRAPPER_PLUGINS_DIR");
        if(devDir != null) {
            return new File(devDir);
        }
        File devRoot = findDevelopmentRoot();
        if(devRoot != null) {
            // For example, a development root of /work/out resolves to
            // /work/out/../wrapperPlugins. It is used only if that folder already exists.
            File wrapperPluginDev = new File(devRoot, "../wrapperPlugins");
            if(FileUtilities.exists(wrapperPluginDev)) {
                return wrapperPluginDev;
            }
        }

        return isPluginCreatorAvailable() ? new File("../wrapperPlugins") : DataLocation.getFile("WrapperPluginDevelopment");
    }

    // Returns the part of the first classpath entry that comes before the marker path. For
    // example, C:\work\out\production\geneious.iSeek.main becomes C:/work/out. Returns null when
    // no entry contains the marker or the property is unset.
    public static File findDevelopmentRoot() {
        String classpath = System.getProperty("java.class.path");
        if(classpath == null) return null;

        List<String> classpathElements = Arrays.asList(classpath.split(Pattern.quote(File.pathSeparator)));
        for(String e : classpathElements) {
            // Backslashes become forward slashes so the marker, written with '/', also matches
            // Windows classpath entries. The returned path keeps the forward slashes.
            e = e.replace('\\', '/');
            String projectName = "/production/geneious.iSeek.main";
            if(e.contains(projectName)) {
                return new File(e.substring(0, e.indexOf(projectName)));
            }
        }
        return null;
    }

    public WrapperPluginManager(File directory) {
        this.directory = directory;

        loadPlugins();

        // The runnable does not show the dialog itself. It routes the call through
        // ThreadUtilities.invokeNowOrLater.
        WrapperPluginUtilities.setShowWrapperPluginGuiRunnable(new Runnable() {
                public void run() {
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        public void run() {
                            showManagerDialog();
                        }
                    });
                }
            }
        );
    }


    // Each plugin is loaded in its own try block, so one plugin that fails is reported and the
    // rest still load.
    public void initializePlugins() {
        for(PluginWrapperDirectory p : plugins) {
            try {
                p.load();
            } catch(DocumentOperationException e) {
                ErrorUtilities.handleError("Failed to initialize WrapperPlugin " + p.getName(), e);
            }
        }
    }

    // A missing directory or an unreadable listing leaves the plugins list empty without reporting
    // an error.
    private void loadPlugins() {
        if(!FileUtilities.exists(directory)) return;

        File[] files = directory.listFiles();
        if(files == null) return;

        for(File f : files) {
            // Version-control metadata folders are skipped, and so is any folder that lacks the
            // wrapper XML file.
            if(f.isDirectory()
                    && !f.getName().equals(".svn")
                    && FileUtilities.exists(new File(f, PLUGIN_XML_FILE_NAME))
            ) {
                plugins.add(new PluginWrapperDirectory(f));
            }
        }
    }

    // Builds a new panel each time it is called, which replaces pluginList and listModel. The
    // dialog offers only OK, so every change has already been applied by the time it closes.
    public void showManagerDialog() {
        JPanel panel = new JPanel(new BorderLayout());

        GeneiousActionToolbar toolbar = createToolbar();
        toolbar.setBorder(new MatteBorder(1, 0, 1, 0, UI.General.getBorderDarkColor()));
        JPanel toolbarWrapper = new JPanel(new BorderLayout());
        toolbarWrapper.add(toolbar, BorderLayout.CENTER);
        panel.add(toolbarWrapper, BorderLayout.NORTH);

        panel.add(createListPanel(), BorderLayout.CENTER);

        // Must come after createListPanel, because it reads pluginList's selection model, which
        // does not exist before then.
        updateActionStates();
        Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Create/Edit Wrapper Plugins"), panel);
    }

    // Static, so the checkbox value is shared by every manager instance and carries over to later
    // dialogs. Other code reads it through getDebugMode.
    private static boolean debugMode = false;
    public static boolean getDebugMode() {
        return debugMode;
    }

    private JPanel createListPanel() {
        JPanel listPanel = new JPanel(new BorderLayout());

        JTextPane label = GTextPane.createHtmlPane("<html>Wrapper Plugins allow anyone without programming experience to wrap an existing command line program to create a Geneious plugin.<br><br>" +
                "The only knowledge you need is how to use the command line program you want to wrap.<br><br>" +
                "Create your plugin from here (or copy and edit any installed wrapper plugin), " +
                "test it out in Geneious and once you are happy with it, export it as a gplugin for distribution to other people.<br></html>");
        listPanel.add(label, BorderLayout.NORTH);

        pluginList = new JList();
        listModel = new WrapperPluginListModel();
        pluginList.setModel(listModel);
        pluginList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        pluginList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                onSelectionChanged();
            }
        });
        pluginList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    // Passes a null event. This is fine because the edit action never reads its
                    // ActionEvent argument.
                    editAction.actionPerformed(null);
                }
            }
        });
        pluginList.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // In keyTyped events Java reports the key code as VK_UNDEFINED, so in practice the
                // key-character comparison is the one that matches the Delete key.
                if(e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyChar() == KeyEvent.VK_DELETE) {
                    deleteAction.actionPerformed(null);
                }
            }
        });

        JScrollPane scrollPane = new JScrollPane(pluginList);
        scrollPane.setBorder(BorderFactory.createCompoundBorder(
            new EmptyBorder(10, 5, 10, 5),
            scrollPane.getBorder()
        ));
        listPanel.add(scrollPane, BorderLayout.CENTER);

        final JCheckBox debugCheckBox = new JCheckBox("Debugging mode: show command line arguments before running", debugMode);
        listPanel.add(debugCheckBox, BorderLayout.SOUTH);
        debugCheckBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                debugMode = debugCheckBox.isSelected();
            }
        });

        // Selecting the first row fires the selection listener, so the actions are enabled as soon
        // as the list has content.
        if(plugins.size() > 0) {
            pluginList.setSelectedIndex(0);
        }

        return listPanel;
    }

    private void onSelectionChanged() {
        updateActionStates();
    }

    // Passing null data opens the editor for a brand-new plugin. Nothing is added if the user
    // cancels.
    private GeneiousAction newAction = new GeneiousAction("New...", "Create a new Wrapper Plugin", StandardIcons.plus.getIcons()) {
        public void actionPerformed(ActionEvent e) {
            WrapperPluginEditor editor = new WrapperPluginEditor(WrapperPluginManager.this, null);
            if(editor.showDialog()) {
                addPlugin(editor.getPluginData());
            }
        }
    };

    // Creates the plugin folder object under the manager's root, shows it in the list and loads it
    // at once. Needs listModel, so it works only after the dialog panel has been built.
    public void addPlugin(WrapperPluginData data) {
        PluginWrapperDirectory plugin = new PluginWrapperDirectory(directory, data);
        listModel.add(plugin);
        activatePlugin(plugin);
    }

    // Load failures are reported through ErrorUtilities and not rethrown, so the plugin stays in
    // the list even if it failed to activate. After a SequenceAnnotator loads successfully, the
    // current document selection is cleared.
    private void activatePlugin(PluginWrapperDirectory plugin) {
        // load the actual plugin now
        try {
            plugin.load();
            if(plugin.getData().getPluginType() == WrapperPluginData.PluginType.SequenceAnnotator) {
                DocumentUtilities.unselectDocuments();
            }
        } catch(DocumentOperationException e) {
            ErrorUtilities.handleError("Failed to activate plugin " + plugin.getName() + ": " + e.getMessage() , e);
        }
    }

    // Refuses plugins whose data is null (failed to load) or that were saved by a newer version.
    // Otherwise it edits, then swaps the list entry and reloads it.
    private GeneiousAction editAction = new GeneiousAction("Edit...", "Edits an existing Wrapper Plugin", StandardIcons.edit.getIcons()) {
        public void actionPerformed(ActionEvent e) {
            int index = pluginList.getSelectionModel().getLeadSelectionIndex();
            if(index < 0) return;

            PluginWrapperDirectory plugin = listModel.get(index);

            WrapperPluginData data = plugin.getData();
            if(data == null) {
                Dialogs.showMessageDialog("This wrapper plugin can't be edited because it failed to load");
                return;
            }
            if(!data.isPluginLoaded()) {
                Dialogs.showMessageDialog(data.getName() + " was last edited in a more recent version of Geneious. Sorry, you can't edit it here");
                return;
            }

            WrapperPluginEditor editor = new WrapperPluginEditor(WrapperPluginManager.this, data);
            if(editor.showDialog()) {
                // The old plugin is unloaded before any of its files are deleted or replaced.
                plugin.unload();
                data = editor.getPluginData();

                // The rename check is case-sensitive, so changing only the case of the name counts
                // as a rename. The folder is then deleted and recreated.
                boolean equals = data.getName().equals(plugin.getName());
                if(!equals) {
                    data.resolvePaths();
                }

                // The new folder object is created from the edited data before the old folder is
                // removed.
                PluginWrapperDirectory newPlugin = new PluginWrapperDirectory(directory, data);

                if(!equals) {
                    //just remove the old plugin folder
                    Logs.warning("will delete folder "+plugin.getDirectory());
                    // After a rename, the new plugin lives in a folder with the new name, so the
                    // old folder is deleted as a whole.
                    FileUtilities.deleteDirectory(plugin.getDirectory(), ProgressListener.EMPTY);
                } else {
                    //delete files no longer needed (e.g. we changed the filename of one)
                    Set<String> found = new HashSet<String>(data.getBundledExecutables().values());
                    for(String str : plugin.getData().getBundledExecutables().values()) {
                        if(str.isEmpty() || found.contains(str)) {
                            continue;
                        }
                        File bundle = new File(plugin.getDirectory(), str);
                        Logs.warning("will delete file "+bundle);
                        FileUtilities.deleteFileOrDirectory(bundle, FileUtilities.RetryPolicy.Now);
                    }
                }
                // plugin might have a different name now - so set the data in the list model
                listModel.set(index, newPlugin);
                activatePlugin(newPlugin);
            }
        }
    };

    // Copies the plugin selected in the local list. Installed plugins are copied through the extra
    // entries in createCopyMenu.
    private GeneiousAction copyAction = new GeneiousAction("Copy Selected Wrapper Plugin", "Copies an existing Wrapper Plugin") {
        public void actionPerformed(ActionEvent e) {
            int index = pluginList.getSelectionModel().getLeadSelectionIndex();
            if(index < 0) return;

            PluginWrapperDirectory plugin = listModel.get(index);
            WrapperPluginData data = plugin.getData();
            if(data == null) {
                Dialogs.showMessageDialog("This wrapper plugin can't be copied because it failed to load");
                return;
            }
            copyPlugin(data);
        }
    };

    /**
     * Copies a plugin into a new folder under a unique name
     *
     * @param data the wrapper plugin data to copy
     */
    private void copyPlugin(WrapperPluginData data) {
        // Refuses data saved by a newer version. Otherwise it clones the plugin's executable
        // folder into a new folder under a unique name and adds and loads the copy.
        if(!data.isPluginLoaded()) {
            Dialogs.showMessageDialog(data.getName() + " was last edited in a more recent version of Geneious. Sorry, you can't copy it.");
            return;
        }

        // This local variable hides the field. It is the source folder, while this.directory is
        // still the manager's root folder.
        File directory = data.getExecutableDirectory();
        String newName = uniqueName(data.getName());
        // The root may not exist yet, for example when an installed plugin is copied before any
        // local plugin has been created.
        this.directory.mkdirs();    //if it doesn't exist

        File newDirectory = new File(this.directory, newName);

        try {
            FileUtilities.copyDirectory(directory, newDirectory, false, ProgressListener.EMPTY);
            // The copy's data is rebuilt from the original's XML and tied to the new folder, so
            // renaming it leaves the original object untouched.
            WrapperPluginData newData = new WrapperPluginData(newDirectory, data.toXml());
            newData.setName2(newName);
            newData.setMenuLabel(newName);
            PluginWrapperDirectory newPlugin = new PluginWrapperDirectory(this.directory, newData);
            listModel.add(newPlugin);
            // The new plugin is the last row, so selecting it also updates the action states.
            pluginList.setSelectedIndex(listModel.getSize() - 1);
            activatePlugin(newPlugin);

        } catch(IOException e) {
            Dialogs.showMessageDialog("Failed to copy plugin: " + e.getMessage());
        } catch(DocumentOperationException e) {
            Dialogs.showMessageDialog("Failed to copy plugin: " + e.getMessage());
        }
    }

    // Takes a snapshot of the plugins installed when the toolbar is built. Plugins installed later
    // do not appear until the dialog is reopened.
    private GeneiousAction createCopyMenu() {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.add(copyAction);

        boolean anyInstalled = false;
        for(PluginDescriptor descriptor : PluginManager.getInstalledPlugins()) {
            if(descriptor.getPlugin() instanceof WrapperPlugin) {
                final WrapperPlugin plugin = (WrapperPlugin)descriptor.getPlugin();
                anyInstalled = true;
                actions.add(new GeneiousAction("Copy Installed Wrapper Plugin: " + descriptor.getPlugin().getName()) {
                    public void actionPerformed(ActionEvent e) {
                        copyPlugin(plugin.getPluginData());
                    }
                });
            }
        }

        if(!anyInstalled) {
            // This disabled placeholder keeps the installed-copy entry visible in the submenu even
            // when no wrapper plugins are installed.
            GeneiousAction dummyAction = new GeneiousAction("Copy Installed Wrapper Plugin") {
                public void actionPerformed(ActionEvent e) {
                    //should be disabled
                    Dialogs.showMessageDialog("How did you click a disabled action?");
                }
            };
            dummyAction.setEnabled(false);
            actions.add(dummyAction);
        }

        GeneiousActionOptions options = new GeneiousActionOptions("Copy", "Copies an existing Wrapper Plugin", StandardIcons.plugin.getIcons());

        return new GeneiousAction.SubMenu(options, actions);
    }

    // Adds " Copy" until the name is free. For example, if Blast and Blast Copy are both taken,
    // the result is Blast Copy Copy.
    private String uniqueName(String str) {
        while(isNameTaken(str)) {
            str += " Copy";
        }
        return str;
    }

    // Ignores case and checks both the local development plugins and every installed plugin, so a
    // copy cannot clash with either group.
    public boolean isNameTaken(String str) {
        for(PluginWrapperDirectory p : plugins) {
            if(p.getName().equalsIgnoreCase(str)) {
                return true;
            }
        }

        for(PluginDescriptor descriptor : PluginManager.getInstalledPlugins()) {
            if(descriptor.getPlugin().getName().equalsIgnoreCase(str)) {
                return true;
            }
        }
        return false;
    }

    private GeneiousAction exportAction = new GeneiousAction("Export",
            "Exports to a gplugin file for sharing with other people", 
            IconUtilities.getIcons(new String[] {"export16.png", "export24.png", "export32.png", "export48.png", "export64.png"})
    ) {
        public void actionPerformed(ActionEvent e) {
            int index = pluginList.getSelectionModel().getLeadSelectionIndex();
            if (index < 0) {
                return;
            }
            PluginWrapperDirectory plugin = listModel.get(index);
            File root = plugin.getDirectory();
            // A plugin named Tool with version 1.2 suggests the file name Tool_1.2.gplugin. If its
            // data failed to load, the suggestion is just Tool.gplugin.
            String version = plugin.getData() == null ? "" : "_" + plugin.getData().getVersion();

            File saveFile = FileUtilities.getUserSelectedSaveFile("Export", "Export " + plugin.getName(), plugin.getName() + version + ".gplugin",
                ".gplugin");
            if (saveFile != null) {
                List<File> files = new ArrayList<File>();
                // The plugin folder itself comes first, so its directory entry is written before
                // its contents.
                files.add(root);
                try {
                    addFilesRecursively(root, files);
                    // The zip root is the parent folder, so every entry starts with the plugin's
                    // folder name, for example Tool/ and Tool/pluginWrapper.xml.
                    writeZipFile(saveFile, root.getParentFile(), files);
                } catch (IOException e1) {
                    ErrorUtilities.handleError("Failed to save plugin", e1);
                }
            }
        }
    };

    // Walks the tree depth-first, adding each directory before its contents and skipping .svn
    // entries. An IOException is thrown if any directory cannot be listed.
    private static void addFilesRecursively(File directory, List<File> files) throws IOException {
        File[] children = directory.listFiles();
        if(children == null) {
            throw new IOException("Can't list contents of " + directory);
        }
        for (File file : children) {
            if(file.getName().equals(".svn")) continue;

            files.add(file);
            if(file.isDirectory()) {
                addFilesRecursively(file, files);
            }
        }
    }


    // The confirmation dialog makes Cancel both the default and the cancel button, so pressing
    // Enter or closing the dialog does not delete anything.
    private GeneiousAction deleteAction = new GeneiousAction("Delete", "Deletes the selected wrapper plugin", StandardIcons.delete.getIcons()) {
        public void actionPerformed(ActionEvent e) {
            int index = pluginList.getSelectionModel().getLeadSelectionIndex();
            if(index < 0) return;

            PluginWrapperDirectory plugin = listModel.get(index);
            final String delete = "Delete";
            final String cancel = "Cancel";

            Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] { delete, cancel }, "Delete " + plugin.getName() + "?");
            options.setDefaultButton(cancel);
            options.setCancelButton(cancel);

            String deleteFeed = Dialogs.showDialog(
                options,
                "Are you sure you want to delete plugin " + plugin.getName() + "?");


            // Only an explicit Delete choice continues. The plugin is unloaded before its folder
            // is removed, and the row is removed from the list last.
            if(delete.equals(deleteFeed)) {
                plugin.unload();
                FileUtilities.deleteDirectory(plugin.getDirectory(), ProgressListener.EMPTY);
                listModel.remove(index);
            }
        }
    };

    // Toolbar settings are stored in the user Preferences node for this class's package. The copy
    // submenu is rebuilt each time the dialog opens.
    private GeneiousActionToolbar createToolbar() {
        GeneiousActionToolbar toolbar = new GeneiousActionToolbar(Preferences.userNodeForPackage(this.getClass()), false, true, true);
        toolbar.setPopupEnabled(false);

        toolbar.addAction(newAction);
        toolbar.addAction(editAction);
        toolbar.addAction(createCopyMenu());
        toolbar.addAction(exportAction);
        toolbar.addAction(deleteAction);

        return toolbar;
    }

    // These four actions need a selected row. The new action and the copy submenu itself are not
    // touched here and stay enabled.
    private void updateActionStates() {
        boolean selected = !pluginList.getSelectionModel().isSelectionEmpty();
        editAction.setEnabled(selected);
        copyAction.setEnabled(selected);
        exportAction.setEnabled(selected);
        deleteAction.setEnabled(selected);
    }

    /**
     * Write a ZIP file
     *
     * @param zipFile       location to save the .zip file
     * @param rootDirectory root directory; items written into the
     *                      zip file are stored inside it without their full pathname
     *                      (relative to the rootDirectory).
     * @param files         list of File objects to write to the zip file
     * @throws java.io.IOException error saving the file
     */
    private static void writeZipFile(File zipFile, File rootDirectory, List<File> files) throws IOException {
        // One 1 KB buffer is reused to stream every file into the archive.
        byte[] buf = new byte[1024];
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        for (File file : files) {
            String nameInZipFile = file.getPath();
            // Every file must lie under the root path. Anything else throws
            // IllegalArgumentException and the archive is left unfinished.
            if (!nameInZipFile.startsWith(rootDirectory.getPath()))
                throw new IllegalArgumentException("nameInZipFile=" + nameInZipFile + " but rootDirectory=" + rootDirectory.getPath());
            // Removes the root and the separator after it, then uses forward slashes. For example,
            // root /d/plugins and file /d/plugins/Tool/run.sh give the entry Tool/run.sh.
            nameInZipFile = nameInZipFile.substring(rootDirectory.getPath().length() + 1).replace('\\', '/');
            // A trailing slash marks a directory entry. Such entries have no data, so the copy
            // step below is skipped for them.
            if(file.isDirectory()) nameInZipFile = nameInZipFile + "/";
            out.putNextEntry(new ZipEntry(nameInZipFile));
            if(!file.isDirectory()) {
                FileInputStream in = new FileInputStream(file);
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
            }
            out.closeEntry();
        }
        out.close();
    }
}
