/*
 * Base for license heart-beats: each subclass implements schedule() to queue checks on its own
 * single-thread executor and calls LKS through its own LksClient. Registered as an Observer, it
 * shuts that executor down when LicenseUpdateScheduler's notifier fires, while subclasses handle
 * their own check results and pass anything else here.
 */
package com.nordedex.iseek.application.a;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.application.lks.LksClient;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Base class for system to inform us if any of its configuration has change that may impact our
 * licensee code.
 *
 */
public abstract class HeartbeatTask implements Observer {

  protected final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

  protected final LksClient lksClient = new LksClient();

  public abstract void schedule();

  /**
   * Lets queued work finish for up to 800 ms, then cancels whatever remains; an interrupt while
   * waiting also forces the cancel.
   */
  protected final void shutdownExecutor() {
    Logs.info("Shutting down license heart-beat");
    executor.shutdown();
    try {
      if (!executor.awaitTermination(800, TimeUnit.MILLISECONDS)) {
        executor.shutdownNow();
      }
    } catch (InterruptedException e) {
      executor.shutdownNow();
    }
    Logs.info("Completed license heart-beat shutdown");

  }

  @Override
  public void update(Observable o, Object arg) {
    if (o instanceof LicenseUpdateScheduler.SchedulerNotifier) {
      shutdownExecutor();
    } else {
      // Any other Observable is rejected, naming its class and argument.
      throw new IllegalArgumentException(String.format("Invalid notification from %s with %s",
          o.getClass().getName(), arg == null ? "no arguments" : arg.toString()));
    }
  }

}
