package com.nordedex.geneious.common;

/**
 * Whether the proxy is forced on the program from outside: the Java virtual machine was started with a proxy
 * server (the system properties http.proxyHost or https.proxyHost, e.g. in the installation's VM options), which
 * then takes precedence over the proxy preferences.
 */
public final class ProxyOverride {

    private ProxyOverride() {
    }

    /**
     * @return true if the Java virtual machine was started with an HTTP or HTTPS proxy server
     */
    public static boolean isForced() {
        return isSet("http.proxyHost") || isSet("https.proxyHost");
    }

    private static boolean isSet(String property) {
        String value = System.getProperty(property);
        return value != null && !value.trim().isEmpty();
    }
}
