package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.utilities.Logs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

/**
 * Preferences kept in one XML file (the format of {@link Preferences#exportSubtree}) rather than in the
 * operating system's store. The user's preferences live in the data directory ({@code user_preferences.xml}),
 * so they move with the data; {@link FilePreferencesFactory} makes them the JVM's preferences.
 */
public class FilePreferences extends AbstractPreferences {

    private final Store store;

    private FilePreferences(FilePreferences parent, String name, Store store) {
        super(parent, name);
        this.store = store;
        store.ensureNode(absolutePath());
    }

    static FilePreferences createRoot(Store store) {
        return new FilePreferences(null, "", store);
    }

    /**
     * @return the node for the package of c in the user's file preferences, as {@link Preferences#userNodeForPackage}
     */
    public static Preferences userNodeForPackage(Class<?> c) {
        return getUserRootPreferences().node(FilePreferencesFactory.nodePathForPackage(c));
    }

    /**
     * @return the root of the user's file preferences
     */
    public static Preferences getUserRootPreferences() {
        return FilePreferencesFactory.getUserRoot();
    }

    /**
     * Reads a value as it is stored, without creating the node and without a default.
     *
     * @param nodePath the node's absolute path
     * @return the stored value, or null if the node or key is not stored
     */
    public static String getStoredValue(String nodePath, String key) {
        return FilePreferencesFactory.getUserStore().get(nodePath, key);
    }

    @Override
    protected void putSpi(String key, String value) {
        store.put(absolutePath(), key, value);
    }

    @Override
    protected String getSpi(String key) {
        return store.get(absolutePath(), key);
    }

    @Override
    protected void removeSpi(String key) {
        store.remove(absolutePath(), key);
    }

    @Override
    protected void removeNodeSpi() {
        store.removeNode(absolutePath());
    }

    @Override
    protected String[] keysSpi() {
        return store.keys(absolutePath());
    }

    @Override
    protected String[] childrenNamesSpi() {
        return store.childNames(absolutePath());
    }

    @Override
    protected AbstractPreferences childSpi(String name) {
        return new FilePreferences(this, name, store);
    }

    @Override
    protected void syncSpi() throws BackingStoreException {
        store.flush();
    }

    @Override
    protected void flushSpi() throws BackingStoreException {
        store.flush();
    }

    /**
     * The values of a tree of preference nodes, by node path, and the file they are read from and written to.
     * Reading and writing the file can each be switched off (while the data directory isn't locked yet); values
     * set meanwhile are kept in memory.
     */
    static class Store {
        private final Map<String, Map<String, String>> nodes = new TreeMap<>();
        private final String rootType;
        private File file;
        private boolean readingAllowed;
        private boolean writingAllowed;
        private boolean loaded;
        private boolean loadedFromExistingFile;
        private boolean dirty;

        Store(String rootType, File file, boolean accessAllowed) {
            this.rootType = rootType;
            this.file = file;
            this.readingAllowed = accessAllowed;
            this.writingAllowed = accessAllowed;
            nodes.put("/", new TreeMap<>());
            if (accessAllowed) {
                load(true);
            }
        }

        synchronized void ensureNode(String path) {
            if (!nodes.containsKey(path)) {
                nodes.put(path, new TreeMap<>());
                dirty = true;
            }
        }

        synchronized String get(String path, String key) {
            Map<String, String> values = nodes.get(path);
            return values == null ? null : values.get(key);
        }

        synchronized void put(String path, String key, String value) {
            nodes.computeIfAbsent(path, p -> new TreeMap<>()).put(key, value);
            dirty = true;
        }

        synchronized void remove(String path, String key) {
            Map<String, String> values = nodes.get(path);
            if (values != null && values.remove(key) != null) {
                dirty = true;
            }
        }

        synchronized void removeNode(String path) {
            String prefix = path + "/";
            nodes.keySet().removeIf(p -> p.equals(path) || p.startsWith(prefix));
            dirty = true;
        }

        synchronized String[] keys(String path) {
            Map<String, String> values = nodes.get(path);
            return values == null ? new String[0] : values.keySet().toArray(new String[0]);
        }

        synchronized String[] childNames(String path) {
            String prefix = path.equals("/") ? "/" : path + "/";
            List<String> names = new ArrayList<>();
            for (String nodePath : nodes.keySet()) {
                if (nodePath.length() > prefix.length() && nodePath.startsWith(prefix)) {
                    String rest = nodePath.substring(prefix.length());
                    String name = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
                    if (!names.contains(name)) {
                        names.add(name);
                    }
                }
            }
            return names.toArray(new String[0]);
        }

        /**
         * @return the value of key in the first node (in path order) that holds it, or null
         */
        synchronized String findFirst(String key) {
            for (Map<String, String> values : nodes.values()) {
                String value = values.get(key);
                if (value != null) {
                    return value;
                }
            }
            return null;
        }

        synchronized boolean isReadingAllowed() {
            return readingAllowed;
        }

        /**
         * When reading becomes allowed the file is read (once), under any values set before.
         */
        synchronized void setReadingAllowed(boolean allowed) {
            readingAllowed = allowed;
            if (allowed && !loaded) {
                load(true);
            }
        }

        synchronized void setWritingAllowed(boolean allowed) {
            writingAllowed = allowed;
        }

        synchronized boolean isLoadedFromExistingFile() {
            return loadedFromExistingFile;
        }

        synchronized File getFile() {
            return file;
        }

        /**
         * Uses another file from now on.
         *
         * @param reload true to replace the values by the new file's (when reading is allowed); false to keep the
         *               values, which are written to the new file at the next flush
         */
        synchronized void setFile(File newFile, boolean reload) {
            if (newFile.equals(file)) {
                return;
            }
            file = newFile;
            if (reload) {
                loaded = false;
                if (readingAllowed) {
                    load(false);
                }
            } else {
                dirty = true;
            }
        }

        /**
         * Reads the file.
         *
         * @param keepCurrentValues true to keep values already set (over the file's), false to replace them
         */
        private void load(boolean keepCurrentValues) {
            Map<String, Map<String, String>> read = new TreeMap<>();
            read.put("/", new TreeMap<>());
            loadedFromExistingFile = false;
            if (file != null && file.isFile()) {
                try {
                    readFile(file, read);
                    loadedFromExistingFile = true;
                } catch (IOException | JDOMException e) {
                    Logs.warning("Could not read the preferences in " + file + ": " + e.getMessage());
                }
            }
            if (keepCurrentValues) {
                for (Map.Entry<String, Map<String, String>> node : nodes.entrySet()) {
                    read.computeIfAbsent(node.getKey(), p -> new TreeMap<>()).putAll(node.getValue());
                }
            }
            nodes.clear();
            nodes.putAll(read);
            loaded = true;
            dirty = keepCurrentValues && dirty;
        }

        private static void readFile(File file, Map<String, Map<String, String>> into) throws IOException, JDOMException {
            SAXBuilder builder = new SAXBuilder();
            // never fetch the DTD named in the file
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document document = builder.build(file);
            Element root = document.getRootElement().getChild("root");
            if (root == null) {
                throw new IOException("no root element");
            }
            readNode(root, "/", into);
        }

        private static void readNode(Element element, String path, Map<String, Map<String, String>> into) {
            Map<String, String> values = into.computeIfAbsent(path, p -> new TreeMap<>());
            Element map = element.getChild("map");
            if (map != null) {
                for (Object entry : map.getChildren("entry")) {
                    Element entryElement = (Element) entry;
                    values.put(entryElement.getAttributeValue("key"), entryElement.getAttributeValue("value"));
                }
            }
            for (Object child : element.getChildren("node")) {
                Element childElement = (Element) child;
                String name = childElement.getAttributeValue("name");
                readNode(childElement, path.equals("/") ? "/" + name : path + "/" + name, into);
            }
        }

        /**
         * Writes the values to the file if they changed and writing is allowed; otherwise they stay in memory.
         *
         * @throws BackingStoreException if there is no file yet or it can't be written
         */
        synchronized void flush() throws BackingStoreException {
            if (file == null) {
                throw new BackingStoreException("The preferences store is not available yet");
            }
            if (!dirty || !writingAllowed) {
                return;
            }
            Element root = new Element("root").setAttribute("type", rootType);
            Map<String, Element> elements = new LinkedHashMap<>();
            elements.put("/", root);
            for (Map.Entry<String, Map<String, String>> node : nodes.entrySet()) {
                Element element = elementFor(node.getKey(), elements);
                Element map = new Element("map");
                for (Map.Entry<String, String> value : node.getValue().entrySet()) {
                    map.addContent(new Element("entry").setAttribute("key", value.getKey()).setAttribute("value", value.getValue()));
                }
                element.addContent(0, map);
            }
            Element preferences = new Element("preferences").setAttribute("EXTERNAL_XML_VERSION", "1.0");
            preferences.addContent(root);
            File parent = file.getAbsoluteFile().getParentFile();
            try {
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("can't create " + parent);
                }
                File temporary = new File(parent, file.getName() + ".tmp");
                try (OutputStream out = new FileOutputStream(temporary)) {
                    new XMLOutputter(Format.getPrettyFormat()).output(new Document(preferences), out);
                }
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                dirty = false;
            } catch (IOException e) {
                throw new BackingStoreException(new IOException("Could not write the preferences to " + file + ": " + e.getMessage(), e));
            }
        }

        private static Element elementFor(String path, Map<String, Element> elements) {
            Element element = elements.get(path);
            if (element == null) {
                int slash = path.lastIndexOf('/');
                Element parent = elementFor(slash == 0 ? "/" : path.substring(0, slash), elements);
                element = new Element("node").setAttribute("name", path.substring(slash + 1));
                parent.addContent(element);
                elements.put(path, element);
            }
            return element;
        }
    }
}
