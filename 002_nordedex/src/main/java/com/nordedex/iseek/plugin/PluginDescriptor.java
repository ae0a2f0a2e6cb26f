package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.plugin.wrapperplugins.WrapperPlugin;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a reference to a GeneiousPlugin object. Holds some extra meta data (file name, whether built-in...)
 */
public class PluginDescriptor {
    private GeneiousPlugin plugin;
    private String className;
    private String packageName;

    private boolean builtIn;
    private boolean loaded;
    private File directory;
    private File file;
    private boolean active;
    private boolean forceLoad;
    private boolean userOwned;
    private boolean external;
    
    public GeneiousPlugin getPlugin() {
        return plugin;
    }

    public List<String> getDependencies() {
        if (plugin == null) {
            return Collections.emptyList();
        }
        return plugin.getDependencies();
    }

    /**
     * Is the plugin built in (and currently enabled)
     *
     * @return true if the plugin is built in and initially enabled, false otherwise
     */
    public boolean isBuiltIn() {
        return builtIn;
    }

    /**
     * Has the plugin been successfully loaded into Geneious?
     *
     * @return true if the plugin has been successfully loaded
     */
    public boolean isLoaded() {
        return loaded;
    }

    public File getDirectory() {
        return directory;
    }

    public File getFile() {
        return file;
    }

    public boolean isExternal() {
        if (forceLoad || external) {
            return true;
        }
        return file != null && !LoadPlugins.isInPluginFolders(file);
    }

    /**
     * Marks the plugin as loaded from outside the plugin folders, e.g. when it could not be unloaded and stays loaded
     * from its old class loader until the program restarts.
     */
    public void setExternal(boolean external) {
        this.external = external;
    }

    /**
     * @return true if the plugin was kept loaded because it could not be unloaded, so its removal or upgrade only
     * completes when the program restarts
     */
    public boolean isRestartRequired() {
        return external;
    }

    public String getClassName() {
        return className;
    }

    public PluginDescriptor(GeneiousPlugin plugin) {
        this.plugin = plugin;
        if (plugin == null) {
            return;
        }
        className = plugin.getClass().getName();
        if(plugin instanceof WrapperPlugin) {
            className = plugin.getName();
        }
        packageName = plugin.getClass().getPackage().getName();
        builtIn = PluginManager.isPluginEnabled(className);
        loaded = false;
        directory = null;
    }

    protected void setFile(File file) {
        this.file = file;
        if(file.isDirectory()) {
            directory = file;
        } else {
            directory = file.getParentFile();
        }
    }

    protected void setPlugin(GeneiousPlugin plugin) {
        this.plugin = plugin;
        classCache.clear();;
    }

    protected void setBuiltIn(boolean builtIn) {
        this.builtIn = builtIn;
    }

    protected void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    @Override
    public String toString() {
        return plugin.getName();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void forceLoad() {
        forceLoad = true;
    }

    public boolean isForceLoad() {
        return forceLoad;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setUserOwned(boolean userOwned) {
        this.userOwned = userOwned;
    }

    public boolean isUserOwned() {
        return userOwned;
    }

    private static class CachedClass {
        private Class clazz;

        private CachedClass(Class clazz) {
            this.clazz = clazz;
        }
    }

    private Map<String, CachedClass> classCache = new HashMap<String, CachedClass>();

    public Class findCachedClass(String fullClassName) {
        CachedClass cachedClass = classCache.get(fullClassName);
        if(cachedClass != null) {
            return cachedClass.clazz;
        }
        return null;
    }

    public Class loadClass(String fullClassName) {
        CachedClass cachedClass = classCache.get(fullClassName);
        if(cachedClass != null) {
            return cachedClass.clazz;
        }

        GeneiousPlugin plugin = getPlugin();
        if(plugin == null) {
            return null;
        }
        ClassLoader classLoader = plugin.getClass().getClassLoader();
        try {
            Class found = classLoader.loadClass(fullClassName);
            Logs.info("Found class " + fullClassName + " in class loader of plugin " + getClassName());
            classCache.put(fullClassName, new CachedClass(found));
            return found;
        } catch (ClassNotFoundException e) {
            classCache.put(fullClassName,  new CachedClass(null));
            return null;
        }
    }
}
