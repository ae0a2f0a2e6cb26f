/*
 * Holds one network log row: URL, method, status and duration as given, the request and response
 * objects, and a start time string. The start time is built from the request's start milliseconds
 * in the system time zone, or is empty when there is no request. toRowData returns these values in
 * table column order.
 */
package com.nordedex.iseek.application.networklog;

import com.nordedex.geneious.privateApi.NetworkLogRequest;
import com.nordedex.geneious.privateApi.NetworkLogResponse;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class NetworkLogEntry {
    /**
     * One shared formatter, since DateTimeFormatter is immutable; output looks like
     * "14:03:07.250".
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
    private String startTime;
    private String url;
    private String method;
    private String status;
    private String duration;
    private NetworkLogRequest request;
    private NetworkLogResponse response;

    /**
     * Leaves every field null, so toRowData then returns seven nulls.
     */
    public NetworkLogEntry() {
    }

    public NetworkLogEntry(String url,
                           String method,
                           String status,
                           String duration,
                           NetworkLogRequest request,
                           NetworkLogResponse response) {
        this.request = request;
        this.response = response;
        this.url = url;
        this.method = method;
        this.status = status;
        this.duration = duration;
        this.startTime = request == null ? "" : TIME_FORMAT.format(Instant.ofEpochMilli(request.getStartTime()).atZone(ZoneId.systemDefault()));
    }

    /**
     * The order is read by position: the panel takes the request from index 5, the response from
     * index 6, and filters on index 1.
     */
    public Object[] toRowData() {
        return new Object[] {
            startTime,
            url,
            method,
            status,
            duration,
            request,
            response
        };
    }
}
