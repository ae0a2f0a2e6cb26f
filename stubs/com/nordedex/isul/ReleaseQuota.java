// Stand-in for com.nordedex.isul.ReleaseQuota, part of ISUL, the online user licensing client library of the program's
// maker (not served by Maven Central or Debian). No licensing service is reached: every request is answered with a
// refusal made here. Written from this program's callers only.
package com.nordedex.isul;

/**
 * How often the licence may still be released from a computer.
 */
public final class ReleaseQuota {

    /**
     * Whether the licensing service could answer.
     */
    public static final class Status {
        private final boolean success;

        private Status(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    private final Status status;
    private final int usedReleases;
    private final int maxReleases;
    private final int periodDays;

    private ReleaseQuota(Status status, int usedReleases, int maxReleases, int periodDays) {
        this.status = status;
        this.usedReleases = usedReleases;
        this.maxReleases = maxReleases;
        this.periodDays = periodDays;
    }

    /**
     * @return the answer when the licensing service can't be asked: no quota known
     */
    static ReleaseQuota refused() {
        return new ReleaseQuota(new Status(false), 0, 0, 0);
    }

    public Status getStatus() {
        return status;
    }

    public int getUsedReleases() {
        return usedReleases;
    }

    public int getMaxReleases() {
        return maxReleases;
    }

    public int getPeriodDays() {
        return periodDays;
    }
}
