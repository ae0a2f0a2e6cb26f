package com.nordedex.iseek.application.lks;

/**
 * The licence key server (LKS) refused a request, or could not be asked.
 */
public class LksException extends Exception {
    /** The code of a request that never reached the server, so has no HTTP status. */
    public static final int NOT_SENT = -1;

    private final int httpCode;
    private final boolean silentRetry;

    /**
     * @param httpCode    the HTTP status the server answered, or {@link #NOT_SENT}
     * @param silentRetry true if the request may be made again without telling the user
     */
    public LksException(String message, int httpCode, boolean silentRetry) {
        super(message);
        this.httpCode = httpCode;
        this.silentRetry = silentRetry;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public boolean isSilentRetry() {
        return silentRetry;
    }
}
