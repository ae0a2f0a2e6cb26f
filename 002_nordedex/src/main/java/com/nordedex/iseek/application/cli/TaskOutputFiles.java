/*
 * Holds a task's output and exception file; a null output file makes DocumentOperationTask skip
 * file export, and withFlag sets a flag on the same instance so calls can be chained.
 */
package com.nordedex.iseek.application.cli;

import java.io.File;

import javax.annotation.Nullable;

public class TaskOutputFiles {
    @Nullable
    public final File outputFile;
    @Nullable
    public final File exceptionFile;

    private boolean flag = false;

    public TaskOutputFiles(@Nullable File outputFile, @Nullable File exceptionFile) {
        this.outputFile = outputFile;
        this.exceptionFile = exceptionFile;
    }

    public TaskOutputFiles withFlag(boolean flag) {
        this.flag = flag;
        return this;
    }

    public boolean getFlag() {
        return this.flag;
    }
}
