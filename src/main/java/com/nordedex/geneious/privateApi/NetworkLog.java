package com.nordedex.geneious.privateApi;

/**
 * Where code that talks to servers reports its requests and responses, so that they show in the program's network
 * log. The program installs the log at start-up ({@code NetworkLogImplementation}); until then, and while the log
 * isn't recording, reports are dropped.
 */
public final class NetworkLog {

    /**
     * The program's network log.
     */
    public interface NetworkLogInterface {
        /**
         * @return true if the log is showing and so records what it is given
         */
        boolean isRecording();

        void logNetworkRequest(NetworkLogRequest request);

        void logNetworkResponse(NetworkLogResponse response);

        /**
         * @param content the message received
         * @param kind    what the message is about, e.g. its endpoint
         */
        void logIncomingWebsocketMessage(String content, String kind);

        /**
         * @param content the message sent
         * @param kind    what the message is about, e.g. its endpoint
         */
        void logOutgoingWebsocketMessage(String content, String kind);
    }

    private static volatile NetworkLogInterface log;

    private NetworkLog() {
    }

    /**
     * Installs the program's network log; done once at start-up.
     */
    public static void install(NetworkLogInterface networkLog) {
        log = networkLog;
    }

    /**
     * @return true if requests reported now are recorded, so a caller can skip gathering their details otherwise
     */
    public static boolean isRecording() {
        NetworkLogInterface current = log;
        return current != null && current.isRecording();
    }

    public static void logNetworkRequest(NetworkLogRequest request) {
        if (isRecording()) {
            log.logNetworkRequest(request);
        }
    }

    public static void logNetworkResponse(NetworkLogResponse response) {
        if (isRecording()) {
            log.logNetworkResponse(response);
        }
    }

    public static void logIncomingWebsocketMessage(String content, String kind) {
        if (isRecording()) {
            log.logIncomingWebsocketMessage(content, kind);
        }
    }

    public static void logOutgoingWebsocketMessage(String content, String kind) {
        if (isRecording()) {
            log.logOutgoingWebsocketMessage(content, kind);
        }
    }
}
