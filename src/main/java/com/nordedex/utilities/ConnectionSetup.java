package com.nordedex.utilities;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * Network defaults for the program's web connections, set once proxies are configured at start-up: cookies are
 * kept for the session (web services that use sessions need them), and connections that stall time out
 * instead of hanging forever, unless the user set these through system properties.
 */
public final class ConnectionSetup {

    private static final String CONNECT_TIMEOUT_PROPERTY = "sun.net.client.defaultConnectTimeout";
    private static final String READ_TIMEOUT_PROPERTY = "sun.net.client.defaultReadTimeout";
    private static final String CONNECT_TIMEOUT_MILLIS = "30000";
    private static final String READ_TIMEOUT_MILLIS = "300000";

    private ConnectionSetup() {
    }

    public static synchronized void initialize() {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER));
        }
        if (System.getProperty(CONNECT_TIMEOUT_PROPERTY) == null) {
            System.setProperty(CONNECT_TIMEOUT_PROPERTY, CONNECT_TIMEOUT_MILLIS);
        }
        if (System.getProperty(READ_TIMEOUT_PROPERTY) == null) {
            System.setProperty(READ_TIMEOUT_PROPERTY, READ_TIMEOUT_MILLIS);
        }
    }
}
