package com.nordedex.geneious.common;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the classes of one plugin from its jars and classes folder; the program's own classes come from the parent.
 */
public class PluginClassLoader extends URLClassLoader {

    static {
        registerAsParallelCapable();
    }

    /**
     * @param urls   the plugin's jars and folders
     * @param parent the loader of the program's classes
     */
    public PluginClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }
}
