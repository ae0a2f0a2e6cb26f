package com.nordedex.core.documents;

/**
 * Start-up of the documents layer, once the public API's implementations are installed.
 */
public final class DocumentsInitializer {
    private DocumentsInitializer() {
    }

    /**
     * Lets stored documents of the program's own classes be read; classes of plugins can be read once the plugin
     * manager sets its class resolver.
     */
    public static void initialise() {
        ClassLoader programClassLoader = DocumentsInitializer.class.getClassLoader();
        DocumentSerializer.setClassResolver(className -> Class.forName(className, true, programClassLoader));
    }
}
