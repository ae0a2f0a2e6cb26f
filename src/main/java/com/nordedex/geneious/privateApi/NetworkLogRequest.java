package com.nordedex.geneious.privateApi;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A network request as shown in the network log: what was asked of which address, when and from where in the
 * code. Its response is the {@link NetworkLogResponse} with the same request id. Written to and read from a
 * network log file (JSON) by the network log viewer.
 */
public class NetworkLogRequest {
    private final int requestId;
    private final String url;
    private final String method;
    private final String stackTrace;
    private final long startTime;
    private final String requestBody;
    private final boolean periodicPollingRequest;
    private final Map<String, List<String>> headers;

    /**
     * @param requestId              identifies the request; its response has the same id (-1 for a message that
     *                               has no separate response)
     * @param url                    the address requested
     * @param method                 the HTTP method ("GET", "POST"...) or "ws" for a websocket message
     * @param stackTrace             where in the code the request was made
     * @param startTime              when the request was sent, in milliseconds since the epoch
     * @param requestBody            the content sent, or null for none
     * @param periodicPollingRequest true if the request is one of a regular series (e.g. polling for status), which
     *                               the log can leave out
     * @param headers                the request's headers, or null for none
     */
    public NetworkLogRequest(int requestId, String url, String method, String stackTrace, long startTime, String requestBody,
                             boolean periodicPollingRequest, Map<String, List<String>> headers) {
        this.requestId = requestId;
        this.url = url;
        this.method = method;
        this.stackTrace = stackTrace;
        this.startTime = startTime;
        this.requestBody = requestBody;
        this.periodicPollingRequest = periodicPollingRequest;
        this.headers = headers == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(headers));
    }

    public int getRequestId() {
        return requestId;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    /**
     * @return when the request was sent, in milliseconds since the epoch
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * @return the content sent, or null if none was
     */
    public String getRequestBody() {
        return requestBody;
    }

    /**
     * @return true if the request is one of a regular series (e.g. polling for status)
     */
    @JsonProperty("isPeriodicPollingRequest")
    public boolean isPeriodicPollingRequest() {
        return periodicPollingRequest;
    }

    /**
     * @return the request's headers, each name with its values; empty if it had none
     */
    public Map<String, List<String>> getHeaders() {
        return headers;
    }
}
