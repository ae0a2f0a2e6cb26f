/*
 * Starts and stops the daily license heart-beat. start() runs this Runnable at once and again 24
 * hours after each run ends; each run picks a HeartbeatTask for the current licensing method,
 * schedules it and registers it with the shared notifier. stop() shuts the scheduler down and
 * fires the notifier, so each registered heartbeat shuts down its own executor.
 */
package com.nordedex.iseek.application.a;

import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.application.isul.IsulLicensingFactory;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicensingMethod;

import java.util.Observable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Initialises license 'heart-beat' which checks to see if our
 * licensee has modified any license features.
 */
public final class LicenseUpdateScheduler implements Runnable {

  private static final SchedulerNotifier notifier = new SchedulerNotifier();

  private static ScheduledExecutorService scheduler;

  public static void start() {
    // Under tests, or headless outside command line mode, nothing starts; stop() then finds a null
    // scheduler and returns.
    if ((TestGeneious.isRunningTest()) || (Geneious.isHeadless() && !Geneious.isCommandLine())) {
      return;
    }
    scheduler = Executors.newSingleThreadScheduledExecutor();
    scheduler.scheduleWithFixedDelay(new LicenseUpdateScheduler(), 0, 24, TimeUnit.HOURS);
  }

  public static void stop() {

    if (scheduler == null) {
      //never got started
      return;
    }
    try {
      scheduler.shutdown();

      try {
        // Waits up to 200 ms for a running heartbeat selection before cancelling it.
        if (!scheduler.awaitTermination(200, TimeUnit.MILLISECONDS)) {
          scheduler.shutdownNow();
        }
      } catch (InterruptedException e) {
        scheduler.shutdownNow();
      }

    } catch (Exception e) {
      Logs.warning("Error in shutting down automatic license check:" + e.getMessage());
    } finally {
      //notify scheduler shutdown, even if there is a problem shutting down.
      notifier.fire();
    }

    Logs.info("Completed automatic license update scheduler shutdown");
  }

  @Override
  public void run() {

    HeartbeatTask heartbeat;
    // An LKS2 token under the Geneious method gets TokenHeartbeat, the ISUL method gets the
    // factory's query, and anything else gets KeyHeartbeat with the license key.
    if (LicensingMethod.Geneious.equals(GeneiousLicenseImplementation.currentLicensingMethod())
        && GeneiousLicenseImplementation.isLks2Token()) {
      heartbeat = new TokenHeartbeat(GeneiousLicenseImplementation.getLksToken(), GeneiousLicenseImplementation.getActivationId());
    } else if (LicensingMethod.ISUL.equals(GeneiousLicenseImplementation.currentLicensingMethod())) {
      heartbeat = IsulLicensingFactory.getInstance().createLicenseQuery();
    } else {
      heartbeat = new KeyHeartbeat(GeneiousLicenseImplementation.getLicenseKey());
    }
    heartbeat.schedule();
    // Each daily run adds another observer, and all of them are told to shut down when stop()
    // fires.
    notifier.addObserver(heartbeat);
  }

  static class SchedulerNotifier extends Observable {
    void fire() {
      // Observable.notifyObservers does nothing unless the changed flag is set first.
      setChanged();
      notifyObservers();
    }
  }
}
