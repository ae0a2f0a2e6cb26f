/*
 * Holds one set of connection choices as a mutable bean: the connection mode flags, proxy host,
 * port and exclusions, authentication details, and update-check options. The getters and setters
 * do no cross-field checks. The String constants are labels for the connection modes. Whenever
 * ProxyOverride.isForced() is true, isAutoDetect and isHttpProxy report true whatever their stored
 * flags say.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.common.ProxyOverride;

import java.net.PasswordAuthentication;

public class ProxySettings {
    public static final String USE_DIRECT_CONNECTION = "Use direct connection";
    public static final String USE_BROWSER_SETTINGS = "Use browser connection settings";
    public static final String USE_PROXY_SERVER = "Use Proxy Server";
    /**
     * Built from USE_PROXY_SERVER, giving "Use Proxy Server - Autodetect Type", so renaming that
     * label changes this one too.
     */
    public static final String USE_PROXY_AUTODETECT = USE_PROXY_SERVER + " - Autodetect Type";;
    public static final String USE_HTTP_PROXY = "Use HTTP Proxy Server";
    public static final String USE_SOCKS_PROXY = "Use SOCKS Proxy Server";
    public static final String USE_AUTO_CONFIG_FILE = "Use auto config file";

    public String getAutoConfigFile() {
        return autoConfigFile;
    }

    public void setAutoConfigFile(String autoConfigFile) {
        this.autoConfigFile = autoConfigFile;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    /**
     * These three mode flags have no accessors here and are read or set directly by same-package
     * code or subclasses; by default only the proxy-server mode is on.
     */
    protected boolean directConnection = false;
    protected boolean browserSettings = false;
    protected boolean proxyServer = true;
    protected String proxyHost = "";
    /**
     * The port is kept as text and is neither parsed nor range-checked here.
     */
    protected String proxyPort = "";
    private String nonProxyHosts = "";
    private boolean bypassLocal = false;
    /**
     * Starts as null, unlike host and port, which start as empty strings.
     */
    private String autoConfigFile;
    private boolean autoDetect = true;
    private boolean httpProxy = false;
    /**
     * Starts false because it is an unset boolean field.
     */
    private boolean socksProxy;

    /**
     * Kept apart from proxyUser and proxyPassword; setting one does not change the others.
     */
    private PasswordAuthentication proxyAuthentication;
    private boolean useAuthentication = false;

    public boolean isAutoDetect() {
        // A forced override makes this true even after setAutoDetect(false).
        return ProxyOverride.isForced() || autoDetect;
    }

    public boolean isHttpProxy() {
        return ProxyOverride.isForced() || httpProxy;
    }

    public boolean isSocksProxy() {
        return socksProxy;
    }

    public void setAutoDetect(boolean autoDetect) {
        // Only the stored flag changes; while the override is forced, isAutoDetect still reports
        // true.
        this.autoDetect = autoDetect;
    }

    public void setHttpProxy(boolean httpProxy) {
        this.httpProxy = httpProxy;
    }

    public void setSocksProxy(boolean socksProxy) {
        this.socksProxy = socksProxy;
    }

    /**
     * Package-private, so only code in this package can create instances or subclass with this
     * constructor.
     */
    ProxySettings() {

    }

    public String getNonProxyHosts() {
        return nonProxyHosts;
    }

    public void setNonProxyHosts(String nonProxyHosts) {
        this.nonProxyHosts = nonProxyHosts;
    }

    public PasswordAuthentication getProxyAuthentication() {
        return proxyAuthentication;
    }

    public void setProxyAuthentication(PasswordAuthentication proxyAuthentication) {
        this.proxyAuthentication = proxyAuthentication;
    }

    public boolean isUseAuthentication() {
        return useAuthentication;
    }

    public void setUseAuthentication(boolean useAuthentication) {
        this.useAuthentication = useAuthentication;
    }

    public boolean isBypassLocal() {
        return bypassLocal;
    }

    public void setBypassLocal(boolean bypassLocal) {
        this.bypassLocal = bypassLocal;
    }

    /**
     * Defaults are update checks on, beta checks off and the speedup option off.
     */
    private boolean checkForUpdates = true;
    private boolean checkForBetaVersions = false;
    private boolean speedupBlast = false;
    private String proxyUser;
    private String proxyPassword;

    public boolean isCheckForUpdates() {
        return checkForUpdates;
    }

    public void setCheckForUpdates(boolean checkForUpdates) {
        this.checkForUpdates = checkForUpdates;
    }

    public boolean isCheckForBetaVersions() {
        return checkForBetaVersions;
    }

    public void setCheckForBetaVersions(boolean checkForBetaVersions) {
        this.checkForBetaVersions = checkForBetaVersions;
    }

    public boolean isSpeedupBlast() {
        return speedupBlast;
    }

    public void setSpeedupBlast(boolean speedupBlast) {
        this.speedupBlast = speedupBlast;
    }

    /**
     * @return the user name for the proxy server, or null if none is needed
     */
    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    /**
     * @return the password for the proxy server, or null if none is kept
     */
    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }
}
