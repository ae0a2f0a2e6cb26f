/*
 * Manages one wrapper plugin's folder on disk. One constructor adopts an existing folder; the
 * other builds a new folder from WrapperPluginData by copying the data's additional files and
 * per-platform executables into it, rewriting those entries in the data to bare file names, and
 * then writing the data's XML to pluginWrapper.xml. load reads the data from the folder and XML
 * file when none is held yet, and registers a WrapperPlugin with PluginManager when the data
 * reports the plugin as loaded. The plugin field records what is currently registered, so load can
 * unregister first and unload does nothing when nothing is registered.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

public class PluginWrapperDirectory {

    private String name;
    private File wrapperXmlFile;
    private File directory;
    /**
     * The registered plugin instance, or null while nothing is enabled; unload resets it to null.
     */
    private GeneiousPlugin plugin;
    /**
     * Stays null until load builds it, because neither constructor assigns it.
     */
    private WrapperPluginData data;

    /**
     * Create from an existing directory e.g. as found in the plugin wrapper directory.
     *
     * @param directory the directory containing files
     */
    public PluginWrapperDirectory(File directory) {
        this.directory = directory;
        this.name = directory.getName();
        wrapperXmlFile = new File(directory, "pluginWrapper.xml");
    }

    public File getDirectory() {
        return directory;
    }

    public PluginWrapperDirectory(File wrappersDirectory, WrapperPluginData data) {
        directory = new File(wrappersDirectory, data.getName());
        // The folder must exist before the copy steps, because they write into it and read the
        // directory field set here.
        directory.mkdirs();
        copyPluginFiles(data);
        copyPlatformExecutables(data);
        name = data.getName();
        wrapperXmlFile = new File(directory, "pluginWrapper.xml");

        try {
            // This is written after both copy steps, so the XML records the rewritten bare names
            // rather than the original source paths.
            FileUtilities.writeTextToFile(wrapperXmlFile, StringUtilities.formatElement(data.toXml()));
        }catch(IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies each additional file or directory into the wrapper folder, then replaces the data's
     * list with just the file names, in the same order.
     */
    private void copyPluginFiles(WrapperPluginData data) {
        List<String> newFiles = new ArrayList<String>();
        for(String filePath : data.getAdditionalFiles()) {
            File oldFile = new File(filePath);
            String name = oldFile.getName();
            newFiles.add(name);
            // A path that is already a bare name, such as "run.sh", is taken to be inside the
            // folder already, so it is not copied, but its name is still kept.
            if(name.equals(oldFile.getPath())) {
                continue;
            }
            try {
                File newFile = new File(directory, name);
                if(oldFile.isDirectory()) {
                    // Deletes the old target first, so files left from an earlier copy of this
                    // directory do not survive next to the new ones.
                    FileUtilities.deleteDirectory(newFile, ProgressListener.EMPTY);
                    FileUtilities.copyDirectory(oldFile, newFile, true, ProgressListener.EMPTY);
                }
                else {
                    FileUtilities.copyFile(oldFile, newFile, FileUtilities.TargetExistsAction.Overwrite, ProgressListener.EMPTY);
                }
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        data.setAdditionalFiles(newFiles);
    }

    /**
     * Copies each platform's executable into the folder and points the data's map at the copied
     * file name.
     */
    private void copyPlatformExecutables(WrapperPluginData data) {
        // Iterates over a copy, because the loop below writes back into
        // data.getBundledExecutables().
        Map<Utils.Platform, String> bundledExecutables = new HashMap<Utils.Platform, String>(data.getBundledExecutables());
        Map<String, Integer> executableNamesFrequency = new HashMap<String, Integer>();
        // The counts include entries that the next loop skips (empty, bare or missing paths), so a
        // name shared with a skipped entry still gets a suffix.
        for(String executablePath : bundledExecutables.values()) {
            File file = new File(executablePath);
            String name = file.getName();
            Integer count = executableNamesFrequency.get(name);
            if(count == null) {
                count = 0;
            }
            executableNamesFrequency.put(name, count + 1);
        }
        for(Map.Entry<Utils.Platform, String> platformExePair : bundledExecutables.entrySet()) {
            Utils.Platform platform = platformExePair.getKey();
            String exePath = platformExePair.getValue();
            File oldFile = new File(exePath);
            if(exePath.length() <= 0 || oldFile.getName().equals(oldFile.getPath()) || !FileUtilities.exists(oldFile)) {
                // Skip empty paths, bare file names and files that don't exist
                continue;
            }

            String fileName = oldFile.getName();
            // For example, if two platforms both map to ".../tool", the count is 2, so each copy
            // becomes "tool_" followed by its platform's string form.
            if(!executableNamesFrequency.get(fileName).equals(1)) {
                // if there would be a naming conflict with another executable, append the platform to the name
                fileName = fileName + "_" + platform;
            }
            File newFile = new File(directory, fileName);
            try {
                FileUtilities.copyFile(oldFile, newFile, FileUtilities.TargetExistsAction.Overwrite, ProgressListener.EMPTY);
                FileUtilities.setExecutableFlags(newFile);
                // Skipped platforms keep their original path in the map.
                data.getBundledExecutables().put(platform, newFile.getName());
            }catch(IOException e) {
                throw new RuntimeException(e);
            }
            catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void load() throws DocumentOperationException {
        // Calling load again re-creates and re-registers the plugin.
        if (plugin != null) unload();//reload

        if (data == null) {
            data = new WrapperPluginData(directory, wrapperXmlFile);
        }
        // When the data is not marked as loaded, nothing is registered and plugin stays null.
        if (data.isPluginLoaded()) {
            plugin = WrapperPlugin.create(data);
            PluginManager.enablePlugin(plugin, name);
        }
    }

    public void unload() {
        if (plugin == null) return;
        PluginManager.disablePlugin(plugin);
        plugin = null;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    public WrapperPluginData getData() {
        return data;
    }
}
