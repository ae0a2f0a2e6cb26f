/*
 * Creates each document viewer once against a throwaway nucleotide document, so viewers are
 * initialised before the user opens one. warmUp must run off the event dispatch thread and times
 * the whole run with Logs. initialiseViewers hands each step to invokeNowOrWait, so for every
 * factory it waits for creation, then component building, then the no-longer-viewed notice, before
 * moving to the next factory.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Performs a "warm up" on various necessary components to ensure they are initialized before the user interacts with them
 */
public class PerformanceWarmup {
    public static void warmUp(){
        // Each viewer step is handed to the event dispatch thread and waited for, so this must be
        // called from another thread.
        Utils.assertNotEventDispatchThread();
        long start = Logs.start();
        initialiseViewers();
        Logs.duration(start, 5 * 1000L, "BackgroundInitializerForPerformanceImprovement");
    }

    static void initialiseViewers() {
        // Factories are chosen by which ones accept this single nucleotide document, so viewers
        // for other document types are not warmed.
        final AnnotatedPluginDocument dummyDocument = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("Dummy sequence for performance improvement", "", "GATTACA", null));
        List<DocumentViewerFactory> viewers = PluginUtilities.getDocumentViewerFactories(new AnnotatedPluginDocument[] {dummyDocument});
        for(final DocumentViewerFactory factory : viewers) {
                    // Carries the viewer out of the anonymous Runnable, since captured locals must
                    // be effectively final.
                    final AtomicReference<DocumentViewer> viewerRef = new AtomicReference<DocumentViewer>(null);
                    ThreadUtilities.invokeNowOrWait(new Runnable() {
                        public void run() {
                            // Without a local database, this factory is skipped after a warning.
                            // With assertions enabled, assert(false) throws AssertionError before
                            // the return.
                            if(ISeekServices.getLocalDatabaseService() == null) {
                                Logs.warning("Null primary local database during dummyViewerInitialization");
                                assert(false);
                                return;
                            }
                            // Create a dummy DocumentViewer. Give it a dummy document.
                            try {
                                viewerRef.set(factory.createViewer(new AnnotatedPluginDocument[] {dummyDocument}));
                            } catch(final Throwable e) {
                                // Rethrow on a separate thread so the remaining viewers are still initialised.
                                new Thread("Throw viewer crash") {
                                    public void run() {
                                        throw new RuntimeException(e);
                                    }
                                }.start();
                            }
                        }
                    });
                    // A failed or skipped creation leaves the reference null, so nothing more is
                    // done for this factory.
                    if(viewerRef.get() == null) {
                        continue;
                    }
                    ThreadUtilities.invokeNowOrWait(new Runnable() {
                        public void run() {
                            // Building the component is the point of this step; the returned
                            // component is discarded.
                            viewerRef.get().getComponent();
                        }
                    });
                    final NoLongerViewedListener listener = viewerRef.get().getNoLongerViewedListener();
                    // Viewers that return no listener skip the notification.
                    if(listener != null) {
                        ThreadUtilities.invokeNowOrWait(new Runnable() {
                            public void run() {
                                listener.noLongerViewed(false);
                            }
                        });
                    }
                }
    }
}
