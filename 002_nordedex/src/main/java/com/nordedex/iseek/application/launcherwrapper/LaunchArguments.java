/*
 * Splits launcher arguments into options and at most one file to open. In command-line mode every
 * argument is kept as an option and no file is taken. Otherwise the last argument becomes the file
 * when it names an existing path.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LaunchArguments {
    public final List<String> files;
    public final List<String> arguments;

    private LaunchArguments(List<String> files, List<String> arguments) {
        this.files = files;
        this.arguments = arguments;
    }

    public static LaunchArguments parse(List<String> inputArguments) {
        if(Geneious.isCommandLine()) {
            return new LaunchArguments(new ArrayList<String>(), new ArrayList<String>(inputArguments));
        }
        List<String> files = new ArrayList<String>();
        List<String> arguments;
        if (inputArguments.size() > 0) {
            int lastArgumentIndex = inputArguments.size() - 1;
            String lastArgument = inputArguments.get(lastArgumentIndex);
            // Only the last argument is checked. For example, [-x, /data/a.fasta] gives arguments
            // [-x] and files [/data/a.fasta] when that path exists.
            if (FileUtilities.exists(lastArgument)) {
                arguments = new ArrayList<String>(inputArguments.subList(0, lastArgumentIndex));
                files.add(lastArgument);
            } else {
                arguments = new ArrayList<String>(inputArguments);
            }
        } else {
            // This empty list is immutable, unlike the copies made in the other branches.
            arguments = Collections.emptyList();
        }
        return new LaunchArguments(files, arguments);
    }
}
