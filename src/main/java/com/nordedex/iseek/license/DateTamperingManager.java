package com.nordedex.iseek.license;

import java.util.Date;
import java.util.Objects;

/**
 * Notices the system clock being set back, which could otherwise keep an expired licence or trial going.
 * <p>
 * It remembers the last date it saw and the latest date it ever saw. While the clock is behind the latest date
 * ever seen the clock is not valid (the licensed features are off until it catches up), and
 * {@link #getCurrentDate()} answers the latest date ever seen, so setting the clock back can't undo an expiry.
 * Each time the clock is set back while a licence is active counts as a reversal; after more reversals than the
 * licence allows, the clock stays invalid for that licence ({@link EnabledStatus#DISABLED_PERMANENTLY}).
 */
public final class DateTamperingManager {

    /** Clock changes smaller than this (network time corrections) are not counted either way. */
    private static final long TOLERANCE_MILLIS = 60 * 1000;

    /**
     * Whether the licensed features may be on as far as the clock is concerned.
     */
    public enum EnabledStatus {
        ENABLED,
        /** The clock was set back too often; only a new licence ({@link #reset()}) enables it again. */
        DISABLED_PERMANENTLY
    }

    /**
     * How the clock moved since the last check.
     */
    public enum DateChange {
        WentBackwards,
        WentForwardUnderAMinute,
        WentForward
    }

    /**
     * What the licence (or trial) being watched tells the manager when the clock is checked.
     */
    public interface LicenseContext {
        /**
         * @return true if the licence or trial is active; setting the clock back counts only then
         */
        boolean isActive();

        /**
         * @return how many times the clock may be set back before the clock stays invalid
         */
        int getMaxDateTampers();
    }

    private EnabledStatus status;
    private Date lastSeenDate;
    private Date latestEverDate;
    private int numReversals;

    public DateTamperingManager() {
        this(EnabledStatus.ENABLED, new Date(), 0);
    }

    /**
     * A manager as it was saved.
     *
     * @param lastDate the last date it had seen; also the latest date ever seen until {@link #setLatestEverDate(Date)}
     */
    public DateTamperingManager(EnabledStatus status, Date lastDate, int numReversals) {
        this.status = status;
        this.lastSeenDate = new Date(lastDate.getTime());
        this.latestEverDate = new Date(lastDate.getTime());
        this.numReversals = numReversals;
    }

    /**
     * Checks the clock against the dates seen before and remembers it.
     *
     * @param context the licence or trial being watched
     * @return how the clock moved since the last check
     */
    public DateChange checkDate(LicenseContext context) {
        // asked before taking this manager's lock: the licence asks this manager whether the clock is valid
        boolean active = context.isActive();
        int maxDateTampers = context.getMaxDateTampers();
        Date now = new Date();
        synchronized (this) {
            long change = now.getTime() - lastSeenDate.getTime();
            DateChange dateChange;
            if (change < -TOLERANCE_MILLIS) {
                dateChange = DateChange.WentBackwards;
                if (active) {
                    numReversals++;
                    if (numReversals > maxDateTampers) {
                        status = EnabledStatus.DISABLED_PERMANENTLY;
                    }
                }
            } else if (change < TOLERANCE_MILLIS) {
                dateChange = DateChange.WentForwardUnderAMinute;
            } else {
                dateChange = DateChange.WentForward;
            }
            lastSeenDate = now;
            if (now.after(latestEverDate)) {
                latestEverDate = now;
            }
            return dateChange;
        }
    }

    /**
     * @return false if the clock was set back too often, or is now behind the latest date ever seen
     */
    public synchronized boolean isClockValid() {
        return status == EnabledStatus.ENABLED && System.currentTimeMillis() >= latestEverDate.getTime() - TOLERANCE_MILLIS;
    }

    public synchronized boolean isPermanentlyDisabled() {
        return status == EnabledStatus.DISABLED_PERMANENTLY;
    }

    /**
     * @return the date to judge expiry by: now, or the latest date ever seen if the clock is behind it
     */
    public synchronized Date getCurrentDate() {
        long now = System.currentTimeMillis();
        return new Date(Math.max(now, latestEverDate.getTime()));
    }

    /**
     * @return true while the clock has only been set back the odd time (it is merely behind): the user is then
     * not told that the clock was tampered with
     */
    public synchronized boolean isTamperingMessageHidden() {
        return status != EnabledStatus.DISABLED_PERMANENTLY;
    }

    /**
     * Starts afresh for a new licence: the clock is valid, no reversals, and the dates seen are now.
     */
    public synchronized void reset() {
        status = EnabledStatus.ENABLED;
        numReversals = 0;
        lastSeenDate = new Date();
        latestEverDate = new Date(lastSeenDate.getTime());
    }

    /**
     * Forgets the reversals counted and lifts a permanent disabling; the dates seen are kept.
     */
    public synchronized void clearHistory() {
        status = EnabledStatus.ENABLED;
        numReversals = 0;
    }

    public synchronized Date getLastSeenDate() {
        return new Date(lastSeenDate.getTime());
    }

    /**
     * Restores the last date seen (as saved); it also counts as seen for the latest date ever seen.
     */
    public synchronized void setLastSeenDate(Date date) {
        lastSeenDate = new Date(date.getTime());
        if (date.after(latestEverDate)) {
            latestEverDate = new Date(date.getTime());
        }
    }

    public synchronized Date getLatestEverDate() {
        return new Date(latestEverDate.getTime());
    }

    public synchronized void setLatestEverDate(Date date) {
        latestEverDate = new Date(date.getTime());
    }

    public synchronized int getNumReversals() {
        return numReversals;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof DateTamperingManager)) {
            return false;
        }
        DateTamperingManager other = (DateTamperingManager) object;
        return isPermanentlyDisabled() == other.isPermanentlyDisabled() && getNumReversals() == other.getNumReversals() &&
                getLastSeenDate().equals(other.getLastSeenDate()) && getLatestEverDate().equals(other.getLatestEverDate());
    }

    @Override
    public synchronized int hashCode() {
        return Objects.hash(status, numReversals, lastSeenDate, latestEverDate);
    }
}
