/*
 * Checks a license key with LKS on a background executor. schedule() runs one check at once, each
 * check reports success or failure to update(), and update() either stops the executor or queues
 * another check an hour later. A scheduler notification goes to the base class, which also stops
 * it.
 */
package com.nordedex.iseek.application.a;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.application.lks.LksException;

import java.io.IOException;
import java.util.Observable;
import java.util.concurrent.TimeUnit;

/**
 * Requests LKS to confirm if our license key is still activated
 *
 */
public class KeyHeartbeat extends HeartbeatTask {

  private final String licenseKey;

  public KeyHeartbeat(String licenseKey) {
    this.licenseKey = licenseKey;
  }

  @Override
  public void schedule() {
    executor.schedule(createCheck(), 0L, TimeUnit.MINUTES);
  }

  @Override
  public void update(Observable o, Object arg) {
    if (o instanceof KeyHeartbeatCheck) {
      //is everything ok ?
      if ((Boolean) arg || (attempts > 20)) {
        shutdownExecutor();
      } else {
        // something went wrong, re-schedule check to run in an hour
        executor.schedule(createCheck(), 1L, TimeUnit.HOURS);
      }
    } else {
      super.update(o, arg);
    }

  }

  private Runnable createCheck() {
    KeyHeartbeatCheck check = new KeyHeartbeatCheck();
    check.addObserver(this);
    return check;
  }

  private class KeyHeartbeatCheck extends Observable implements Runnable {

    @Override
    public void run() {

      Boolean result;

      try {
        Logs.fine("has license been updated ? " + lksClient.sendHeartbeat(licenseKey, null).hasLicenseBeenChanged());
        result = Boolean.TRUE;
      } catch (LksException e) {
        Logs.info("lks heartbeat failed. " + e.getMessage());
        result = Boolean.TRUE;
      } catch (IOException e) {
        Logs.warning("lks heartbeat failed. " + e.getMessage());
        result = Boolean.FALSE;
      }

      //update the number of attempts made
      attempts++;

      setChanged();
      notifyObservers(result);
    }
  }

  /**
   * Shared by every KeyHeartbeat instance and only incremented, so the limit counts checks across
   * all of them.
   */
  private static int attempts = 0;
}
