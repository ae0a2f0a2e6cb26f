/*
 * Exposes one WrapperPluginData as a plugin, offering a different kind of service depending on its
 * settings. Read-based data yields an assembler, SequenceAnnotator data yields an annotation
 * generator, and other data yields a document operation. The descriptive getters pass straight
 * through to the data.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class WrapperPlugin extends GeneiousPlugin {
    private final WrapperPluginData pluginData;

    private WrapperPlugin(WrapperPluginData pluginData) {
        this.pluginData = pluginData;
    }
    /**
     * This factory is the only way to build an instance, because the constructor is private.
     */
    public static WrapperPlugin create(WrapperPluginData pluginData) throws DocumentOperationException {
        return new WrapperPlugin(pluginData);
    }

    public WrapperPluginData getPluginData() {
        return pluginData;
    }

    /**
     * Annotator and read-based data return the superclass result here, because they are served
     * through getSequenceAnnotationGenerators or getAssemblers instead.
     */
    @Override
    public DocumentOperation[] getDocumentOperations() {
        if(pluginData.getPluginType() == WrapperPluginData.PluginType.SequenceAnnotator || pluginData.isReadBased()) {
            return super.getDocumentOperations();
        }
        else {
            return new DocumentOperation[]{new WrapperOperation(pluginData)};
        }
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        if(pluginData.getPluginType() == WrapperPluginData.PluginType.SequenceAnnotator) {
            return new SequenceAnnotationGenerator[] {new WrapperAnnotationGenerator(pluginData)};
        }
        else {
            return super.getSequenceAnnotationGenerators();
        }
    }

    @Override
    public Assembler[] getAssemblers() {
        if(pluginData.isReadBased()) {
            return new Assembler[] { new WrapperAssembler(pluginData)};
        }
        else {
            return super.getAssemblers();
        }

    }


    @Override
    public String getName() {
        return pluginData.getName();
    }

    @Override
    public String getDescription() {
        return pluginData.getDescription2();
    }

    @Override
    public String getHelp() {
        return pluginData.getHelp();
    }

    @Override
    public String getAuthors() {
        return pluginData.getAuthors();
    }

    @Override
    public String getVersion() {
        return pluginData.getVersion();
    }

    @Override
    public String getMinimumApiVersion() {
        return pluginData.getMinimumApiVersion();
    }

    /**
     * The maximum API version is fixed at 4, unlike the minimum, which comes from the plugin data.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
