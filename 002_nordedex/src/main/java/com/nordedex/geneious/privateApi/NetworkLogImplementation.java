/*
 * Bridges NetworkLog to NetworkLogRecorder: setImplementation installs one instance into
 * NetworkLog, and from then on each logging call is forwarded to a static recorder method.
 */
package com.nordedex.geneious.privateApi;

import com.nordedex.iseek.application.networklog.NetworkLogRecorder;

import java.util.concurrent.atomic.AtomicBoolean;

public class NetworkLogImplementation implements NetworkLog.NetworkLogInterface {

    private static final AtomicBoolean installed = new AtomicBoolean(false);

    public static void setImplementation() {
        // getAndSet flips the flag and returns its old value, so only the first caller installs an
        // instance, even when threads race.
        if(!installed.getAndSet(true)) {
            NetworkLog.install(new NetworkLogImplementation());
        }
    }

    public boolean isRecording() {
        return NetworkLogRecorder.isNetworkLogVisible();
    }

    public void logNetworkRequest(NetworkLogRequest request) {
        NetworkLogRecorder.recordRequest(request);
    }

    public void logNetworkResponse(NetworkLogResponse response) {
        NetworkLogRecorder.recordResponse(response);
    }

    public void logIncomingWebsocketMessage(String content, String kind) {
        // The final false marks the message as incoming; the outgoing variant below passes true.
        NetworkLogRecorder.recordWebsocketMessage(content, kind, false);
    }

    public void logOutgoingWebsocketMessage(String content, String kind) {
        NetworkLogRecorder.recordWebsocketMessage(content, kind, true);
    }
}
