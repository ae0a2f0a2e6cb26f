package com.nordedex.geneious.privateApi;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The response to a {@link NetworkLogRequest} (the one with the same request id) as shown in the network log.
 */
public class NetworkLogResponse {
    private final int requestId;
    private final String responseBody;
    private final int status;
    private final String statusText;
    private final long endTime;
    private final Map<String, List<String>> headers;

    /**
     * @param requestId    the id of the request this answers
     * @param responseBody the content received, or null for none
     * @param status       the HTTP status code (0 for a websocket message)
     * @param statusText   the status's text, e.g. "OK"
     * @param endTime      when the response was complete, in milliseconds since the epoch
     * @param headers      the response's headers, or null for none
     */
    public NetworkLogResponse(int requestId, String responseBody, int status, String statusText, long endTime, Map<String, List<String>> headers) {
        this.requestId = requestId;
        this.responseBody = responseBody;
        this.status = status;
        this.statusText = statusText;
        this.endTime = endTime;
        this.headers = headers == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(headers));
    }

    public int getRequestId() {
        return requestId;
    }

    /**
     * @return the content received, or null if none was
     */
    public String getResponseBody() {
        return responseBody;
    }

    /**
     * @return the HTTP status code; 400 and above are failures
     */
    public int getStatus() {
        return status;
    }

    public String getStatusText() {
        return statusText;
    }

    /**
     * @return when the response was complete, in milliseconds since the epoch
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * @return the response's headers, each name with its values; empty if it had none
     */
    public Map<String, List<String>> getHeaders() {
        return headers;
    }
}
