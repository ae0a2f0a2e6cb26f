/*
 * Holds process-wide proxy credentials and a shared Authenticator that hands them out, writes the
 * JVM's standard proxy system properties, and probes connectivity and PAC files. The
 * authentication dialog fills proxyCredentials and savePassword, and the authenticator reads
 * proxyCredentials at each request, so later changes apply without reinstalling it.
 * detectWorkingProxyType installs the authenticator, then pairs applyProxySettings with
 * testInternetConnection for HTTP and then SOCKS, and clears the properties if both fail.
 * readProxyFromPacFile downloads a PAC file and extracts the host and port after the last PROXY or
 * SOCKS keyword.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.google.common.base.Strings;

import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Utility functions for obtaining various proxy related things and associated
 * GUI functionality.
 *
 */
public class ProxyUtilities {
    /**
     * Created once by getAuthenticator and reused, so every Authenticator.setDefault call in this
     * class installs the same instance.
     */
    private static Authenticator authenticator;
    /**
     * Shared by the dialog, the setters, the getters and the authenticator; null means no
     * credentials are supplied to a proxy.
     */
    private static PasswordAuthentication proxyCredentials;
    /**
     * Whether the password the user has entered should be saved.
     */
    private static boolean savePassword;

    /**
     * Case-sensitive keywords searched for in PAC text; whichever occurs last decides the proxy
     * type and where the host:port text begins.
     */
    private static final String PROXY_KEYWORD="PROXY";
    private static final String SOCKS_KEYWORD="SOCKS";
    private static final String NCBI_URL = "http://www.ncbi.nlm.nih.gov";
    /**
     * Passed only to setConnectTimeout, so it bounds opening the PAC connection but not reading
     * from it.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 5000;

    /**
     * Only static members exist, so no instance is ever needed.
     */
    private ProxyUtilities() {
    }

    /**
     * Displays a small dialog on top of the GUI which allows the user to enter (or clear) a username and password.  Results are stored in
     * <code>proxyCredentials</code>.
     */
    public static void showProxyAuthenticationDialog() {
        // All dialog work runs inside this Runnable handed to ThreadUtilities.invokeNowOrWait; the
        // stored fields change only when the user presses OK.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                JTextField userTextField = new GTextField(18);
                JPasswordField passwordField;
                char diskPassword[] = null;
                // Prefills from the current credentials; the stored password is offered only when
                // a non-empty user name exists, so a password with an empty name starts blank.
                if(proxyCredentials != null) {
                    String diskUsername = proxyCredentials.getUserName();
                    userTextField.setText(proxyCredentials.getUserName());
                    if(diskUsername!=null && diskUsername.length() > 0) {
                        diskPassword = proxyCredentials.getPassword();
                    }
                }

                Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Proxy Authentication Details", null, Dialogs.DialogIcon.QUESTION);
                OptionsPanel options2 = new OptionsPanel();
                options2.setVerticalSpacing(2, 5);
                passwordField = new JPasswordField(18);
                if(diskPassword != null) {
                    passwordField.setText(new String(diskPassword));
                }
                options2.addComponentWithLabel("Username", userTextField, false);
                options2.addComponentWithLabel("Password", passwordField, false);
                // Reset to true each time the dialog opens, and it keeps that value if the user
                // cancels or clears both fields.
                savePassword = true;
                JCheckBox savePasswordCheckbox = new GCheckBox("Save password");
                savePasswordCheckbox.setVisible(false);
                savePasswordCheckbox.setSelected(savePassword);
                options2.addComponent(savePasswordCheckbox, false);
                // Cancel leaves proxyCredentials untouched; only OK changes it.
                if (Dialogs.showDialog(options, options2).equals(Dialogs.OK)) {
                    String user = userTextField.getText();
                    char pass[] = passwordField.getPassword();
                    // Both fields empty clears the credentials entirely, after which getProxyUser
                    // and getProxyPassword return null.
                    if(user.length() == 0 && pass.length == 0) {
                        proxyCredentials = null;
                    }
                    else {
                        proxyCredentials = new PasswordAuthentication(user, pass);
                        // An empty password never counts as saved, even with the checkbox
                        // selected: user "bob" with no password gives savePassword false.
                        savePassword = pass.length > 0 && savePasswordCheckbox.isSelected();
                    }
                }
            }
        });
    }

    public static PasswordAuthentication getProxyCredentials() {
        return proxyCredentials;
    }

    public static void setProxyCredentials(PasswordAuthentication proxyCredentials) {
        ProxyUtilities.proxyCredentials = proxyCredentials;
    }

    /**
     * @return the user name the user entered for the proxy server, or null if none
     */
    public static String getProxyUser() {
        return proxyCredentials == null ? null : proxyCredentials.getUserName();
    }

    /**
     * @return the password the user entered for the proxy server, or null if none
     */
    public static String getProxyPassword() {
        // Builds a new String from the stored char array on each call.
        return proxyCredentials == null ? null : new String(proxyCredentials.getPassword());
    }

    public static boolean isSavePassword() {
        return savePassword;
    }

    public static void setSavePassword(boolean savePassword) {
        ProxyUtilities.savePassword = savePassword;
    }

    /**
     * Lazily creates an Authenticator which supplies the current proxy credentials.
     *
     * @return The shared Authenticator.
     */
    public static synchronized Authenticator getAuthenticator() {
        // Synchronized so that concurrent first calls still create only one instance.
        if(authenticator == null) {
            authenticator = new Authenticator(){
                // Called by the JDK networking code when a server or proxy asks for credentials;
                // it reads proxyCredentials at that moment, so updates through the dialog or
                // setter need no reinstall.
                protected PasswordAuthentication getPasswordAuthentication() {
                    // an HTTP proxy asks as PROXY; a SOCKS5 proxy asks as SERVER with protocol "SOCKS5"
                    if (getRequestorType() != Authenticator.RequestorType.PROXY && !"SOCKS5".equals(getRequestingProtocol())) {
                        // Any other request, such as a web site's own login, gets no credentials,
                        // so the proxy login is sent only in answer to proxy challenges.
                        return null;
                    }
                    return proxyCredentials;
                }
            };
        }
        return authenticator;
    }


    /**
     * Tries HTTP proxy connection parameters and then SOCKS proxy connection parameters, probing an Internet site on each occasion,
     * and defaulting to DIRECT (no proxy) if neither type of proxy works.
     *
     * @param host The proxy host.
     * @param port The port.
     * @param parentWindow Used as the owner of the progress dialog shown while testing.
     * @return The type of the detected proxy, or DIRECT if none was detected.
     */
    public static Proxy.Type detectWorkingProxyType(String host, int port, JDialog parentWindow) {
        // Installs the shared authenticator as the JVM default before probing, so proxies that
        // demand a login can be answered with proxyCredentials.
        Authenticator.setDefault(getAuthenticator());
        Logs.info("test http");
        // HTTP is tried first; if it works SOCKS is never tried, and the HTTP properties stay set
        // for the rest of the process.
        applyProxySettings(Proxy.Type.HTTP, host, port);
        if(testInternetConnection(parentWindow)) {
            Logs.info("http success");
            return Proxy.Type.HTTP;
        }
        Logs.info("test socks");
        applyProxySettings(Proxy.Type.SOCKS, host, port);
        if(testInternetConnection(parentWindow)) {
            Logs.info("socks success");
            return Proxy.Type.SOCKS;
        }
        // Both probes failed, so every proxy property is removed and later connections go direct.
        applyProxySettings(Proxy.Type.DIRECT, null, 0);
        return Proxy.Type.DIRECT;
    }

    /**
     * Writes the JVM-wide proxy system properties for the given type and removes those of the
     * other type, so HTTP and SOCKS properties are never both left set by this method. The port is
     * stored as its decimal string, for example 8080 becomes "8080", and the values affect later
     * connections across the whole process.
     */
    public static void applyProxySettings(Proxy.Type type, String host, int port) {
        if(type != Proxy.Type.DIRECT) {
            // Installing the authenticator here as well covers callers that apply settings without
            // going through detectWorkingProxyType.
            Authenticator.setDefault(ProxyUtilities.getAuthenticator());
            if(type == Proxy.Type.HTTP) {
                // ensure socks proxy settings removed
                System.getProperties().remove("socksProxyPort");
                System.getProperties().remove("socksProxyHost");
                // HTTPS is pointed at the same host and port as HTTP.
                System.getProperties().put("http.proxyPort", port + "");
                System.getProperties().put("http.proxyHost", host);
                System.getProperties().put("https.proxyPort", port + "");
                System.getProperties().put("https.proxyHost", host);
            }
            else {
                System.getProperties().remove("http.proxyPort");
                System.getProperties().remove("http.proxyHost");
                System.getProperties().remove("https.proxyPort");
                System.getProperties().remove("https.proxyHost");
                System.getProperties().put("socksProxyPort", port + "");
                System.getProperties().put("socksProxyHost", host);
            }
        }
        else {
            // DIRECT ignores host and port and only removes properties.
            System.getProperties().remove("http.proxyPort");
            System.getProperties().remove("http.proxyHost");
            System.getProperties().remove("https.proxyPort");
            System.getProperties().remove("https.proxyHost");
            System.getProperties().remove("socksProxyPort");
            System.getProperties().remove("socksProxyHost");
        }
    }

    /**
     * Probes whether or not the internet can currently be contacted through a proxy, showing a
     * progress dialog while the test runs.
     *
     * @param dialog A dialog shown on top of which a modal progress dialog will be shown.
     * @return True if the internet could be contacted.
     */
    public static boolean testInternetConnection(final JDialog dialog) {

        // Starts as true and is shared with the timeout thread and the test task; the method
        // returns whatever value it holds once the test path returns.
        final AtomicBoolean connected = new AtomicBoolean(true);


        // Holds the progress dialog once it is created on the event thread, so the test task, the
        // timeout thread and the runnables below can reach it; it is untyped, hence the casts to
        // DelayDialog.
        final AtomicReference dialogRef = new AtomicReference();
        // Becomes true only after the test path below returns; the timeout thread receives it
        // together with connected and dialogRef.
        final AtomicBoolean testFinished = new AtomicBoolean(false);
        Runnable showDialog = new Runnable() {
            @Override
            public void run() {
                if(dialog != null) {
                    dialogRef.set(new DelayDialog(dialog, "Testing connection..."));
                } else {
                    dialogRef.set(new DelayDialog(GuiUtilities.getMainFrame(), "Testing connection..."));
                }
            }
        };

        // The dialog is created on the event dispatch thread; from any other thread that creation
        // is run there and waited for, so dialogRef is filled before the next steps. If the wait
        // is interrupted or the creation throws, the error is reported and dialogRef may stay
        // empty.
        if(!EventQueue.isDispatchThread()) {
            try {
                ThreadUtilities.invokeAndWait(showDialog);
            } catch (InterruptedException e) {
                ErrorUtilities.handleException(e);
            } catch (InvocationTargetException e) {
                ErrorUtilities.handleException(e);
            }
        }
        else {
            showDialog.run();
        }

        // Started before the test so it runs alongside it.
        new ProxyTestTimeoutThread("ProxyUtilities: Testing internet connection", testFinished, connected, dialogRef).start();
        
        Runnable test = new ProxyConnectionTestTask(connected, dialogRef);

        // With a parent dialog the test runs on a new thread while the progress dialog is made
        // visible through invokeNowOrWait; without one the test runs on the calling thread and the
        // progress dialog is not made visible here.
        if(dialog != null) {
            new Thread(test, "ProxyUtilities: show dialog after testing internet connection").start();
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    ((DelayDialog)dialogRef.get()).setVisible(true);
                }
            });
        }
        else {
            test.run();
        }
        // Set only after the chosen path has returned, just before connected is read.
        testFinished.set(true);
        
        return connected.get();

    }


    /**
     * Attempts to read proxy information from a pac file the user has specified.
     *
     * @param pacFilePath The file to be obtained.
     * @param parentWindow The Dialog to use for any GUI.
     * @return The obtained information, or null if it was not possible.
     */
    static ProxyEntry readProxyFromPacFile(String pacFilePath, JDialog parentWindow) {
        // A null or empty path yields null without any network access.
        if (Strings.isNullOrEmpty(pacFilePath)) {
            return null;
        }

        URL url;
        try {
            // The path must carry a known protocol; a plain Windows path such as C:\proxy.pac is
            // read as protocol "c", throws MalformedURLException and returns null.
            url = new URL(pacFilePath);
        } catch (MalformedURLException e) {
            return null;
        }

        StringBuilder responseContent = new StringBuilder();
        BufferedInputStream in = null;
        try {
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            try {
                in = new BufferedInputStream(connection.getInputStream());
            } catch (IllegalArgumentException ex) {
                Logs.info("Illegal URL: " + ex.getMessage());
                return null;
            }

            int i;
            // Each byte becomes one char of the same value (0 to 255), which is enough to match
            // the ASCII keywords and host:port text.
            while ((i = in.read()) != -1) {
                responseContent.append((char) i);
            }
        } catch (MalformedURLException ex) {
            Logs.info("Invalid URL: " + ex.getMessage());
            return null;
        } catch (IOException ex) {
            Logs.info("I/O Error: " + ex.getMessage());
            return null;
        } finally {
            // Runs on every exit, including the early returns, when in may still be null.
            GeneralUtilities.attemptClose(in);
        }

        String content = new String(responseContent);

        // An empty download returns null without showing any message.
        if (content.equals("")) {
            return null;
        }

        // Neither keyword present: the user sees an error message and null is returned. Matching
        // is case-sensitive, so lowercase "proxy" does not count.
        if (!content.contains(PROXY_KEYWORD) && !content.contains(SOCKS_KEYWORD)) {
            Dialogs.showMessageDialog("The proxy configuration file does not appear to contain a valid proxy setup.\n\n" +
                    "If you are sure you should use a proxy configuration file then this probably means you should use \"Direct Connection\"",
                    "Proxy Error", parentWindow, Dialogs.DialogIcon.ERROR);
            return null;
        }
        // The last occurrence of each keyword is used, and SOCKS wins only when its last position
        // is later than the last PROXY; lastIndexOf gives -1 for a missing keyword, so the one
        // present always wins. Example: in "PROXY a:1; SOCKS b:2" SOCKS is later and is chosen.
        int whichKeyword = content.lastIndexOf(PROXY_KEYWORD);
        int pacFileContentPortion;
        String proxyType;
        int alternateProxyPosition = content.lastIndexOf(SOCKS_KEYWORD);
        if (alternateProxyPosition > whichKeyword) {
            proxyType = SOCKS_KEYWORD;
            pacFileContentPortion = SOCKS_KEYWORD.length();
            whichKeyword = alternateProxyPosition;
        } else {
            proxyType = PROXY_KEYWORD;
            pacFileContentPortion = PROXY_KEYWORD.length();
        }

        // The text after the keyword up to the nearest double quote or semicolon is taken as
        // host:port. Trace: "PROXY proxy.example:8080; DIRECT\"" leaves " proxy.example:8080;
        // DIRECT\"", the semicolon at 19 comes before the quote, so portion2 becomes
        // "proxy.example:8080".
        int startProxy = whichKeyword + pacFileContentPortion;
        String portion1 = content.substring(startProxy, content.length());
        int endProxy = portion1.indexOf("\"");
        int endCommand = portion1.indexOf(";");
        if (endProxy == -1) {
            // A missing delimiter becomes MAX_VALUE so Math.min picks the one that exists.
            endProxy = Integer.MAX_VALUE;
        }
        if (endCommand == -1) {
            endCommand = Integer.MAX_VALUE;
        }

        int endProxyDeclaration = Math.min(endProxy, endCommand);

        // Neither a quote nor a semicolon follows the keyword, so no end can be found.
        if (endProxyDeclaration == Integer.MAX_VALUE) {
            return null;
        }
        String portion2 = portion1.substring(0, endProxyDeclaration).trim();
        // Exactly one colon is required; "host" alone or an address with several colons gives a
        // length other than 2 and returns null.
        String[] portions = portion2.split(":");
        ProxyEntry proxyEntry = new ProxyEntry();
        if (portions.length == 2) {
            proxyEntry.host = portions[0];
            try {
                // The port is only checked to parse as an int and is stored as the original
                // string; its range is not checked, so "99999" passes.
                Integer.parseInt(portions[1]);
                proxyEntry.port = portions[1];
            } catch (NumberFormatException ex) {
                return null;
            }
        } else {
            return null;
        }
        // Holds the keyword text "PROXY" or "SOCKS", not a Proxy.Type value.
        proxyEntry.type = proxyType;
        return proxyEntry;
    }

    /**
     * Result holder filled only by readProxyFromPacFile; every returned entry has host, port and
     * type set.
     */
    static class ProxyEntry {
        private String host;
        private String port;
        private String type;

        public String getHost() {
            return host;
        }

        public String getPort() {
            return port;
        }

        public String getType() {
            return type;
        }
    }
}
