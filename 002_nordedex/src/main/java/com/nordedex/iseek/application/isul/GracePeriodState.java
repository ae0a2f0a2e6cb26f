/*
 * Holds one offline grace period as a start time in epoch milliseconds plus a count of launches,
 * and derives the launches and whole days left against the shared limits.
 */
package com.nordedex.iseek.application.isul;

public class GracePeriodState {
    /**
     * Shared, non-final limits used by every instance and by the expiry check in
     * OfflineGracePeriodManager.
     */
    protected static int maxAppLaunches = 20;
    protected static int maxGraceDays = 30;

    private long startTime;
    private int launchCount;

    GracePeriodState() {
        this.startTime = System.currentTimeMillis();
        this.launchCount = 0;
    }

    GracePeriodState(long startTime, int launchCount) {
        this.startTime = startTime;
        this.launchCount = launchCount;
    }

    void incrementLaunchCount() {
        launchCount++;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getLaunchCount() {
        return launchCount;
    }

    public int getRemainingLaunches() {
        return maxAppLaunches - getLaunchCount();
    }

    public int getRemainingDays() {
        return maxGraceDays - getDaysElapsed();
    }

    public int getDaysElapsed() {
        // Whole days come from integer division by 86,400,000 ms, so 47 hours counts as 1 day. The
        // remaining values go negative once a limit is passed.
        return (int) ((System.currentTimeMillis() - getStartTime()) / (1000 * 60 * 60 * 24));
    }
}
