/*
 * Holds the data for one network log entry and turns it into a table row. toRowData puts the
 * values in the order the panel expects: url, method, status and duration, then the request at
 * index 4 and the response at index 5.
 */
package com.nordedex.iseek.application.networklog;

import com.nordedex.geneious.privateApi.NetworkLogRequest;
import com.nordedex.geneious.privateApi.NetworkLogResponse;

public class NetworkLogRow {
    private String url;
    private String method;
    private String status;
    private String duration;
    private NetworkLogRequest request;
    private NetworkLogResponse response;

    public NetworkLogRow() {
    }

    public NetworkLogRow(String url, String method, String status, String duration, NetworkLogRequest request, NetworkLogResponse response) {
        this.request = request;
        this.response = response;
        this.url = url;
        this.method = method;
        this.status = status;
        this.duration = duration;
    }

    public Object[] toRowData() {
        return new Object[]{url, method, status, duration, request, response};
    }
}
