package com.nordedex.geneious.publicapi.components;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.CompositeProgressListener;

import org.junit.Test;

public class ProgressFrameTest {

    @Test
    public void thePluginInstallWindowClosesOnceItsProgressIsComplete() {
        AtomicBoolean closed = new AtomicBoolean();
        // The override records whether completion reaches the frame, which closes it.
        ProgressFrame frame = new ProgressFrame("Download and Install Plugin", "Download and Install Plugin") {
            @Override
            public void setComplete() {
                closed.set(true);
                super.setComplete();
            }
        };
        // as PluginDownloadManager reports a plugin's download and install
        CompositeProgressListener progress = new CompositeProgressListener(frame, 0.95, 0.05);
        progress.beginSubtask("Please wait while Hello Plugin is downloaded");
        progress.beginNextSubtask("Installing plugin");
        // Completing the composite listener must pass completion on to the frame after both
        // subtasks.
        progress.setComplete();
        assertTrue(closed.get());
    }
}
