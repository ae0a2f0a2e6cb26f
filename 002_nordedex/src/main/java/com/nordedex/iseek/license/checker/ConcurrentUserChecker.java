/*
 * Detects other running copies that use the same license key. It broadcasts this copy's key hash
 * and uptime through MulticastMessenger and collects the same from peers. refresh sends our
 * message and checks the count. The keyListener, run on the messenger's reader thread, records
 * each peer in users by instance id, and the first time an id appears it re-runs the send and the
 * check. Entries not heard from within EXPIRY_MILLIS are dropped, and only peers running longer
 * than this copy count against the limit, so the later-started copy is the one that warns.
 */
package com.nordedex.iseek.license.checker;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InstallationId;
import com.nordedex.iseek.license.LicenseKeyHasher;
import com.nordedex.iseek.license.LicenseState;
import com.nordedex.iseek.license.LicenseStatus;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.utilities.Callback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

class ConcurrentUserChecker implements LicenseStrategy
{
    private final MulticastMessenger messenger;
    private final LicenseState licenseManager;

    /**
     * Separates the key hash from the uptime inside the message; MulticastMessenger puts its
     * instance id and the same character in front, giving id:hash:uptime on the wire.
     */
    private static final String SEPARATOR = ":";

    @Override
    public LicensingMethod getMethod()
    {
        return LicensingMethod.Geneious;
    }

    ConcurrentUserChecker(LicenseState licenseManager)
    {
        this.licenseManager = licenseManager;
        // keyListener is set by its field initialiser, which runs before this constructor body, so
        // it is non-null here; the instance id depends on whether the license is per computer or
        // per user.
        messenger = MulticastMessenger.create(keyListener,
                InstallationId.getInstanceId(licenseManager.getLicenseInformation().isLicensedToAComputerNotAUser()));
    }

    @Override
    public void refresh()
    {
        // Holds the copier monitor, the same lock LicenseChecker.stop and revalidate take, so a
        // refresh does not overlap a deactivation.
        synchronized(licenseManager.getCopier())
        {
            // Only an active license with a key is announced and checked; otherwise this copy
            // neither sends nor warns.
            if (licenseManager.getLicenseInformation().hasKey() && LicenseStatus.Active.equals(licenseManager.getStatus()))
            {
                sendKeyMessage();
                checkTooManyUsers();
            }
        }
    }

    /**
     * Queues one broadcast on the single-thread executor, so the socket send does not run on the
     * caller, which may be the reader thread holding the users lock.
     */
    void sendKeyMessage()
    {
        // If the previous send is still pending this call is skipped, so at most one send waits in
        // the executor.
        if(releaseFuture != null && !releaseFuture.isDone())
            return;

        final String keyPrefix = getKeyPrefix();
        // Uptime is computed when the task runs: created at 1,000,000 and run at 1,060,000 sends
        // hash:60000.
        final long createdTime = licenseManager.getCreatedDate().getTime();
        releaseFuture = executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                messenger.send(keyPrefix + SEPARATOR + (System.currentTimeMillis() - createdTime));
            }
        });
    }

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Last submitted send; volatile because sendKeyMessage is called from both refresh and the
     * reader thread.
     */
    private volatile Future releaseFuture;

    private String getKeyPrefix()
    {
        String keyPrefix = LicenseKeyHasher.hash(licenseManager.getLicenseInformation());
        return keyPrefix;
    }


    /**
     * Decides under the users lock whether to warn, then builds the message and shows the dialog
     * after leaving that block.
     */
    void checkTooManyUsers()
    {
        int permittedUsers = licenseManager.getPermittedConcurrentUsers();
        String title = null;
        Set<String> addresses = null;

        synchronized(users)
        {
            // check we're not going to exceed the max.
            removeExpiredUsers();
            // Quick pre-check: with permittedUsers 2 and two live peers, 2 + 1 > 2 and isOverLimit
            // runs; with one peer it does not.
            if (users.size() + 1 > permittedUsers) // plus one for ourself.
            {
                // Only peers that have run longer than this copy are counted, so normally just the
                // later-started copy gets here.
                if (isOverLimit())
                {
                    if (licenseManager.getLicenseInformation().isLicensedToAComputerNotAUser())
                        title = "Too Many Users Detected";
                    else
                        title = "Multiple Users Detected";
                    // The insertion-ordered set drops duplicate addresses when several peers share
                    // a computer; peers with no address are left out.
                    addresses = new LinkedHashSet<String>();
                    for (UserEntry entry : users.values())
                    {
                        if (entry.address != null)
                            addresses.add(entry.address);
                    }
                }
            }
        }

        if (title != null)
        {
            final Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, title, GuiUtilities.getMainFrame(), Dialogs.DialogIcon.WARNING);
            final String message = buildWarningMessage(licenseManager, addresses);

            licenseManager.clearTamperingHistory();
            GeneiousLicenseImplementation.fireLicenseChanged();

            // show message in a separate thread
            new Thread()
                    {
                        @Override
                        public void run()
                        {
                            // Shown on its own thread so the caller, often the multicast reader
                            // inside the users lock, does not block on the dialog.
                            Dialogs.showDialog(options, message);
                        }
                    }.start();
        }
    }

    @Override
    public void setActive(boolean active)
    {
        // Closes the messenger whatever the flag; after this, send only logs that group/socket is
        // null and returns false.
        messenger.close();
    }

    /**
     * Static so it needs no checker. For a per-computer license with maxCount 1 it reads "only
     * allows 1 person ... and 1 person is already using it."; for other licenses it asks the user
     * to restart.
     */
    static String buildWarningMessage(LicenseState licenseManager, Set<String> addresses)
    {
        String message;
        if (licenseManager.getLicenseInformation().isLicensedToAComputerNotAUser())
        {
            int maxCount = licenseManager.getLicenseInformation().getNumberOfPermittedConcurrentUsers();
            message = "Sorry, your license only allows " + maxCount + " " +
                    (maxCount == 1 ? "person" : "people") + " to access " + ProductName.getName() + " at once and " +
                    (maxCount + " " + (maxCount == 1 ? "person is" : "people are") + " already using it. ") +
                    "Features will be restricted until you can obtain a license.";
        }
        else
        {
            message = "Your license has been temporarily disabled because another copy of " + ProductName.getName() +
                    " is currently running and using the same license. " +
                    "You must restart " + ProductName.getName() + " to re-enable your license. ";
        }

        // Two addresses give "following computers: a, b"; null or an empty set adds nothing.
        if (addresses != null && !addresses.isEmpty())
        {
            message += "\n\nThis license is also being used by the following computer" + (addresses.size() > 1 ? "s" : "") +
                    ": " + StringUtilities.join(", ", addresses);
        }

        message += "\n\nIf you believe that you received this message in error, " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + ".";
        return message;
    }

    /**
     * Runs on the reader thread for each packet from another instance and returns true in every
     * case.
     */
    private final Callback<MulticastMessenger.KeyMessage> keyListener = new Callback<MulticastMessenger.KeyMessage>()
    {
        @Override
        public boolean handle(MulticastMessenger.KeyMessage keyMessage)
        {
            Logs.fine("Received key message: " + keyMessage);
            // Without a key of our own there is nothing to compare the peer's hash against.
            if (!licenseManager.getLicenseInformation().hasKey())
                return true; // don't care

            String keyPrefix = getKeyPrefix();
            String data = keyMessage.data;
            long time2 = System.currentTimeMillis();
            // Data is hash:uptime; without a separator the whole string is taken as the hash, and
            // the packet is later ignored because no uptime follows.
            int sep = data.indexOf(SEPARATOR);
            String foundKeyPrefix = sep < 0 ? data : data.substring(0, sep);
            // Packets for a different license are ignored, so copies on different keys never count
            // against each other.
            if (!keyPrefix.equals(foundKeyPrefix))
                return true;

            synchronized (users)
            {
                if (sep >= 0)
                {
                    String lastSeenString = data.substring(sep + 1);
                    // Anything after a further separator is dropped: "12345:99" gives 12345.
                    if (lastSeenString.contains(SEPARATOR))
                        lastSeenString = lastSeenString.substring(0, lastSeenString.indexOf(SEPARATOR));
                    Long lastSeen = null;
                    try
                    {
                        lastSeen = Long.valueOf(lastSeenString);
                    }
                    catch (NumberFormatException e)
                    {
                        // Outside release builds a malformed time fails at once; in release builds
                        // lastSeen stays null and the packet is ignored.
                        if (!ProductName.isReleaseBuild())
                            throw new IllegalStateException("Received packet with malformed time - should never happen: " + data);
                    }

                    if (lastSeen != null)
                    {
                        // time2 is our clock when the packet arrived and lastSeen is the peer's
                        // uptime when it sent; isOverLimit combines the two.
                        UserEntry userEntry = new UserEntry(time2, lastSeen, keyMessage.address);
                        // Every packet replaces the peer's entry under its instance id, so a peer
                        // stays live as long as it keeps sending.
                        boolean existed = users.put(keyMessage.instanceId, userEntry) != null;
                        // A newly seen peer gets our message at once, so it learns of us without
                        // waiting for our next refresh, and the limit is checked now; both calls
                        // run with the users lock held, which checkTooManyUsers re-enters.
                        if (!existed)
                        {
                            sendKeyMessage();
                            checkTooManyUsers();
                        }
                    }
                    //else ignore. bogus message or invalid syntax
                }
                // ignore invalid syntax
            }

            return true;
        }
    };

    /**
     * One peer's latest report, replaced whole on each packet.
     */
    private static class UserEntry
    {
        private final long time2;
        private final long lastSeen;
        private final String address;

        UserEntry(long time2, long lastSeen, String address)
        {
            this.time2 = time2;
            this.lastSeen = lastSeen;
            this.address = address;
    }

        long getTime2()
    {
        return time2;
    }

        long getLastSeen()
        {
            return lastSeen;
        }
    }

    /**
     * Peers by instance id; every access is inside synchronized(users).
     */
    private final Map<String, UserEntry> users = new HashMap<String, UserEntry>();

    private static final double TIMEOUT_FACTOR = (double) 3 / 2;
    /**
     * 10000 × 1.5 × 3 = 45000 ms, so a peer silent for 45 seconds is dropped.
     */
    private static final long EXPIRY_MILLIS = (long) (10000.0 * TIMEOUT_FACTOR * 3);

    /**
     * Keys are collected first and removed afterwards, because removing from the map while
     * iterating its entrySet would throw ConcurrentModificationException.
     */
    private void removeExpiredUsers()
    {
        synchronized (users)
        {
            Date now2 = LicenseState.currentTime();
            List<String> toRemove = new ArrayList<String>();
            for (Map.Entry<String, UserEntry> entry : users.entrySet())
            {
                UserEntry userEntry = entry.getValue();
                long time2 = userEntry.getTime2();
                // Received at 100000 and checked at 146000: 100000 + 45000 < 146000, so the entry
                // is removed.
                if (time2 + EXPIRY_MILLIS < now2.getTime())
                {
                    toRemove.add(entry.getKey());
                }
            }
            for (String entryToRemove : toRemove)
            {
                users.remove(entryToRemove);
            }
        }
    }

    /**
     * Called from checkTooManyUsers with the users lock already held.
     */
    private boolean isOverLimit()
    {
        long now2 = System.currentTimeMillis();
        long uptime = now2 - licenseManager.getCreatedDate().getTime();
        int usedLicenses = 0;

        for (UserEntry userEntry : users.values())
        {
            // check if its lastSeen time is sufficient since it was created to count it
            long lastSeen = userEntry.getLastSeen();
            long time2 = userEntry.getTime2();
            // timeOffset is the time since the entry was received
            // if uptime < this then we care about the user since they've been up for long enough before we started
            long timeOffset = now2 - time2;
            // Estimates the peer's uptime now by adding the time since its packet arrived. Our
            // uptime 60000 and a peer that reported 120000 five seconds ago gives 125000 > 60000,
            // so it is counted; a peer reporting 30000 gives 35000 and is not, so only the newer
            // copy sees itself over. Equal uptimes are not counted.
            long lastSeenForTime = lastSeen + timeOffset;
            if (lastSeenForTime > uptime)
            {
                usedLicenses++;
            }
        }

        // With a limit of 1, a single older peer is enough to be over.
        return usedLicenses >= licenseManager.getLicenseInformation().getNumberOfPermittedConcurrentUsers();
    }
}
