/*
 * Runs the operation named by the OperationId element of an options profile. The profile file is
 * read twice: once here for the id, and again in runOperation to load its option values.
 */
package com.nordedex.iseek.application.cli.geneiousCLI.actions.operationActions;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.iseek.application.cli.CliRunner;
import com.nordedex.iseek.application.cli.geneiousCLI.CliOptions;
import com.nordedex.utilities.TaskProgress;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * This operation is run when an options profile is provided, it will use the operation id from it to run the operation with the values from that profile
 */
public class OptionProfileOperation extends AbstractCliDocumentOperation {

    @Override
    public boolean matches(CliOptions options) {
        // Any run with an options file is claimed here, whatever its inputs or outputs.
        return options.optionsFile != null;
    }

    @Override
    public void doAction(CliOptions options, TaskProgress progress) throws DocumentOperationException {
        String operationName = getOperationIdFromOptionsFile(options.resolveFile(options.optionsFile),options);
        DocumentOperation operation = CliRunner.findOperation(operationName);
        // The id is tried as written first, then with an "Operation_" prefix; for example, "X"
        // becomes "Operation_X". If both lookups fail, runOperation falls back to the operation
        // name from the options and throws if that also fails.
        if(operation == null){
            operation = CliRunner.findOperation("Operation_" + operationName);
        }
        super.runOperation(operation, options,progress);
    }

    /**
     * Returns the text of the root element's OperationId child. If the child is missing, or the
     * file cannot be read or parsed, a DocumentOperationException is thrown.
     */
    private String getOperationIdFromOptionsFile(File optionsFile, CliOptions options) throws DocumentOperationException {
        try {
            Element root = new FastSaxBuilder().build(new FileReader(optionsFile)).getRootElement();
            if(root.getChild("OperationId") == null){
                throw new DocumentOperationException("The option file used: ["+options.optionsFile+"] did not contain an OperationId, Geneious Cli only supports running option files with an operation id.");
            }
            return root.getChild("OperationId").getValue();
        } catch (IOException e) {
            throw new DocumentOperationException("Could not read the XML file: [" + optionsFile.getName() + "], this could be due to the file using incorrect XML format", e);
        } catch (JDOMException e) {
            throw new DocumentOperationException("Could not read the XML file: [" + optionsFile.getName() + "], this could be due to the file using incorrect XML format", e);
        }
    }
}
