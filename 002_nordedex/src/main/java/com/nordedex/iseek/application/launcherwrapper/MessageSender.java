package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.exe4j.Controller;

import java.util.concurrent.atomic.AtomicReference;

public abstract class MessageSender implements FileOpenListener, Controller.StartupListener {
    public static final String OPEN_FILE_PREFIX = "OpenFile:";
    private final AtomicReference<Boolean> connected;

    protected MessageSender() {
        connected = new AtomicReference<Boolean>(null);
    }

    public void connectInBackground() {
        Logs.info("Launching pipe connection thread");
        Thread launchStartupMessageThread = new Thread("LaunchPipeConnection") {
            public void run() {
                try {
                    Logs.info("Awaiting connection...");
                    connected.set(openChannel());
                } finally {
                    if(connected.get() == null) {
                        connected.set(false);
                    }
                    Logs.info("Connected, value is " + connected.get());
                    synchronized (MessageSender.this) {
                        MessageSender.this.notifyAll();    
                    }    
                }
            }
        };
        launchStartupMessageThread.setDaemon(true);
        launchStartupMessageThread.start();
    }

    /**
     * @param reference the object to await
     * @return true if connection was successful, or the current value of the reference.
     */
    private boolean waitForConnection(AtomicReference<Boolean> reference) {
        while (reference.get() == null) {
            try {
                synchronized (this) {
                    this.wait(10000);
                }
            } catch (InterruptedException e) {
                // don't care at the moment
            }
        }
        return reference.get();
    }

    protected abstract boolean openChannel();

    public final void startupPerformed(String message) {
        if(message == null || message.length() == 0) {
            return;
        }
        sendOpenFile(message);
    }

    public void sendOpenFile(String filename) {
        sendMessage(toOpenFileMessage(filename));
    }

    private static String toOpenFileMessage(String filePath) {
        if(filePath.startsWith("\"")) {  // Strip surrounding quotes
            filePath = filePath.substring(1, filePath.length());
        }

        if(filePath.endsWith("\"")) {
            filePath = filePath.substring(0, filePath.length() - 1);
        }
        return OPEN_FILE_PREFIX + filePath;
    }

    /**
     * Executes the specified task after connection if connection fails then the task won't run
     * <p/>
     * If you want the task to complete in order relative to other calls feed them into the same call otherwise
     * there is no guarantee that they will complete in the same order as the method calls
     */
    public void runAfterConnection(final Runnable task) {
        new Thread(new Runnable() {
            public void run() {
                Logs.info("Inside task that is waiting for connection");
                waitForConnection(MessageSender.this.connected);
                if(MessageSender.this.connected.get()) {
                    System.out.println("Initialization was successful, so performing post-initialization task");
                    task.run();
                }
            }
        }, "doAfterSuccessfulInitializationTask").start();

    }

    private final Object lock = new Object();

    void sendMessage(final String message) {
        if(!waitForConnection(connected)) {
            return;
        }
        Logs.info("waiting to send message " + message);
        synchronized (lock) {
            System.out.println("sending message " + message);
            writeMessage(message);
        }
    }

    protected abstract void writeMessage(String message);

    @Override
    public final void openFile(String fileName) {
        Logs.info("File open requested: " + fileName);
        startupPerformed(fileName);
    }
}
