/*
 * Checks an LKS token and activation ID on a background executor and applies any license change
 * LKS reports. schedule() runs one check at once; each check notifies update() with TRUE or FALSE,
 * TRUE stops the executor and FALSE queues another check an hour later until more than 20 checks
 * have run. Server errors, I/O failures, invalid licenses and failed pre-activation retry; other
 * LKS errors end the checks, and a 403 or 404 also clears the license and shows an error dialog.
 */
package com.nordedex.iseek.application.a;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.lks.HeartbeatResponse;
import com.nordedex.iseek.application.lks.LksActivationClient;
import com.nordedex.iseek.application.lks.LksException;
import com.nordedex.iseek.application.lks.LksLicenseUpdater;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.LicenseStatus;
import com.nordedex.iseek.license.LicenseToken;
import com.nordedex.iseek.license.registration.RegistrationManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Observable;
import java.util.concurrent.TimeUnit;
import java.util.prefs.BackingStoreException;

import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;

/**
 * Requests LKS to confirm if our license token is still requesting information
 */
public class TokenHeartbeat extends HeartbeatTask {

  private final String lksToken;
  private final String activationId;

  public TokenHeartbeat(String lksToken, String activationId) {
    this.lksToken = lksToken;
    this.activationId = activationId;
  }

  @Override
  public void schedule() {
    executor.schedule(createCheck(), 0L, TimeUnit.MINUTES);
  }

  @Override
  public void update(Observable o, Object arg) {
    if (o instanceof TokenHeartbeatCheck) {
      //is everything ok ?
      if ((Boolean) arg || attempts > 20) {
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
    TokenHeartbeatCheck check = new TokenHeartbeatCheck();
    check.addObserver(this);
    return check;
  }

  public class TokenHeartbeatCheck extends Observable implements Runnable {

    @Override
    public void run() {

      Boolean result;

      try {
        final HeartbeatResponse response = lksClient.sendHeartbeat(lksToken, activationId);
        // On a change the stored per-user license is cleared first, a failure being only logged,
        // then rebuilt from the response; a null token skips re-validation.
        if (response.hasLicenseBeenChanged()) {
          Logs.fine("License has been updated.");
          try {
            GeneiousLicenseImplementation.clearPerUserLicense();
          } catch (BackingStoreException e) {
            Logs.warning("Failed to clear token in heartbeat " + e.getMessage());
          }
          LicenseToken token = LksLicenseUpdater.updateLicense(lksToken, response);
          if (token != null) {
            Logs.info("Re-activate license from heart-beat."
                + RegistrationManager.validateLicense(token, false));
          }
        }
        result = Boolean.TRUE;
      } catch (LksException e) {
        Logs.fine(e.getMessage());
        // Checked first, so a 5xx response is retried in an hour even if it also asks for a silent
        // retry.
        if (e.getHttpCode() >= HTTP_INTERNAL_ERROR) {
          result = Boolean.FALSE;
        } else if (e.isSilentRetry()) {
          result = retryActivation();
        } else {
          final int responseCode = e.getHttpCode();
          // Only 403 and 404 act here; any other code is treated as success and ends the checks
          // with nothing changed.
          if ((responseCode == HTTP_NOT_FOUND) || (responseCode == HTTP_FORBIDDEN)) {
            // A license already marked Expired is left untouched.
            if (GeneiousLicenseImplementation.getLicenseStatus() != LicenseStatus.Expired) {
              clearLicense();
            }
            try {
              // Runs on the UI thread and waits for it; the flag is set before the dialog is
              // shown.
              ThreadUtilities.invokeAndWait(() -> {
                LicenseDialogs.licenseErrorShown.set(true);
                Dialogs.showMessageDialog(e.getMessage(), "License error", null,
                    Dialogs.DialogIcon.ERROR);
              });
            } catch (InterruptedException | InvocationTargetException ex) {
              //noinspection CallToPrintStackTrace
              ex.printStackTrace();
            }
          }
          result = Boolean.TRUE;
        }
      } catch (InvalidLicenseException e) {
        Logs.warning("Heartbeat issue with lks " + e.getMessage());
        // The license is cleared and the check retried an hour later.
        clearLicense();
        result = Boolean.FALSE;
      } catch (IOException e) {
        Logs.warning("Heartbeat issue with lks " + e.getMessage());
        result = Boolean.FALSE;
      }

      //update the number of attempts we have made to connect to LKS
      attempts++;

      // Notified after counting, so the 21st check leaves attempts at 21 and update() stops.
      setChanged();
      notifyObservers(result);
    }

    /**
     * Pre-activates the token again and validates the returned license; an LKS or license error
     * gives FALSE so update() retries in an hour.
     */
    protected Boolean retryActivation() {
      try {
        Logs.info("Re-activate license from heart-beat."
            + RegistrationManager.validateLicense(new LksActivationClient().preActivate(lksToken), false));
        return Boolean.TRUE;
      } catch (LksException | InvalidLicenseException e) {
        Logs.warning("Error in call pre-activation call from heart-beat. " + e.getMessage());
        return Boolean.FALSE;
      }
    }

    private void clearLicense() {
      try {
        GeneiousLicenseImplementation.clearPerUserLicense();
        // Reached only if clearing succeeds; a BackingStoreException skips the reload.
        GeneiousLicenseImplementation.reload(true, false);

      } catch (BackingStoreException e) {
        Logs.warning("Failed to clear token in heartbeat " + e.getMessage());
      }
    }
  }

  /**
   * Separate from KeyHeartbeat's counter but shared by all TokenHeartbeat instances and only
   * incremented.
   */
  private static int attempts = 0;
}
