/*
 * Contract for command-line tasks that simply run, reporting progress.
 */
package com.nordedex.iseek.application.cli;

import jebl.util.ProgressListener;

public interface ProgressTask extends CliTask {
    void run(ProgressListener progressListener);
}
