/*
 * A callback that receives the name of a file to open.
 */
package com.nordedex.iseek.application.launcherwrapper;

public interface FileOpenListener {
    public void openFile(final String filename);
}
