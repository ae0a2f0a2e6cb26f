package com.nordedex.iseek.application;

import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.CallSoon;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.virion.jam.util.SimpleListenerManager;

/**
 * All document windows are added to this class, so that you can ask for a list of all the windows that are currently
 * open.
 */
public class DocumentFrameRegistry {

    private static final List<ISeekDocumentFrame> documentFrames = new ArrayList<ISeekDocumentFrame>();

    private static ISeekFrame mainFrame;

    /**
     * Adds the given documentFrame to the list. This method will synchronize on the global private list.
     *
     * @param documentFrame the document frame to be added to the list.
     */
    public static void addDocumentFrame(final ISeekDocumentFrame documentFrame) {
        final ISeekDocumentFrame frame = documentFrame;
        synchronized (documentFrames) {
            documentFrames.add(frame);
        }
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                synchronized (documentFrames) {
                    documentFrames.remove(frame);
                }
                frame.removeWindowListener(this);
                documentListeners.fire();
            }
        });
        frame.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt != null && "title".equals(evt.getPropertyName())) {
                    documentListeners.fire();
                }
            }
        });
        documentListeners.fire();
    }

    /**
     * @return the number of document frames currently open
     */
    public static int getDocumentFrameCount() {
        return documentFrames.size();
    }

    public static final SimpleListenerManager documentListeners = new SimpleListenerManager();

    private static final List<GeneiousAction> noDocumentsActions = Arrays.asList(new GeneiousAction[] {new NordedexAction(new NordedexActionOptions(new GeneiousActionOptions("No document windows open"), 0.1)) {
        public void actionDone(ActionEvent e) {

        }
    }});

    static {
        for (GeneiousAction noDocumentsAction : noDocumentsActions) {
            noDocumentsAction.setEnabled(false);
        }
    }

    private static final Runnable refreshTask = new Runnable() {

        public void run() {
            for(ISeekDocumentFrame d : copyDocumentFrames()) {
                d.checkViewedDocumentsExist();
            }
        }
    };

    /**
     * @return A list of actions, one for each document window. When active, any of these actions will bring the
     *         corresponding document to the front and give it focus.
     */
    public static List<GeneiousAction> getWindowMenuActions() {
        if(documentFrames.size() == 0) {
            return noDocumentsActions;
        }

        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        for(final Frame f : copyDocumentFrames()) {

            actions.add(new GeneiousAction(f.getTitle()) {
                public void actionPerformed(ActionEvent e) {
                    f.toFront();
                    f.requestFocus();
                }
            });
        }
        return actions;
    }

    public static boolean tryCloseAllDocuments() {        
        if(!mainFrame.canClose()) return false;

        for(ISeekDocumentFrame f : copyDocumentFrames()) {
            if(!f.tryClose()) {
                return false;
            }
        }
        return true;
    }

    private static List<ISeekDocumentFrame> copyDocumentFrames() {
        List<ISeekDocumentFrame> toFire;
        synchronized (documentFrames) {
            toFire = new ArrayList<ISeekDocumentFrame>(documentFrames);
        }
        return toFire;
    }

    public static void scheduleRefresh() {
        CallSoon.add(refreshTask, 100, true);
    }

    public static void setMainFrame(ISeekFrame f) {
        mainFrame = f;
    }
}
