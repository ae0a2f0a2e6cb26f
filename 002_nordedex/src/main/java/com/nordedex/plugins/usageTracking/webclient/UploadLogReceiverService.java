/*
 * Builds the JAX-WS client for the usage-tracking upload service and hands out port proxies that
 * implement UploadLogReceiver. A static initializer computes a default WSDL URL once, when the
 * class loads. The no-argument constructor uses that URL with the service's qualified name, while
 * the other constructor takes both from the caller. The port getters then ask the base Service for
 * a proxy bound to the named port, with or without extra features.
 */
package com.nordedex.plugins.usageTracking.webclient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "UploadLogReceiverService",
        wsdlLocation = "http://wsdl-host.example:8080/UploadLogReceiver/services/UploadLogReceiver?wsdl",
        targetNamespace = "http://usagetracking.servlet.nordedex.com/")
public class UploadLogReceiverService extends Service
{

    private static final URL DEFAULT_WSDL_LOCATION;
    private static final Logger LOGGER = Logger.getLogger(UploadLogReceiverService.class.getName());

    static
    {
        URL url = null;
        final String wsdlPath = "http://tracking-host.example/UploadLogReceiver/services/UploadLogReceiver?wsdl";
        try
        {
            // Because wsdlPath is an absolute http URL, resolving it against the class location
            // gives wsdlPath itself, so a null base from getResource does no harm here.
            URL baseUrl = UploadLogReceiverService.class.getResource(".");
            url = new URL(baseUrl, wsdlPath);
        } catch (MalformedURLException e)
        {
            // If creating the URL fails, url stays null and the default constructor passes a null
            // WSDL location to Service.
            LOGGER.log(Level.WARNING, "Failed to create URL for the wsdl Location: '" + wsdlPath + "', retrying as a local file", e);
        }
        DEFAULT_WSDL_LOCATION = url;
    }

    public UploadLogReceiverService(URL wsdlLocation, QName serviceName)
    {
        super(wsdlLocation, serviceName);
    }

    public UploadLogReceiverService()
    {
        super(DEFAULT_WSDL_LOCATION, new QName("http://usagetracking.servlet.nordedex.com/", "UploadLogReceiverService"));
    }


    /**
     * @return returns UploadLogReceiver
     */
    @WebEndpoint(name = "UploadLogReceiverPort")
    public UploadLogReceiver getUploadLogReceiverPort()
    {
        // The port QName must match a port declared in the WSDL, or getPort fails.
        return super.getPort(new QName("http://usagetracking.servlet.nordedex.com/", "UploadLogReceiverPort"), UploadLogReceiver.class);
    }

    /**
     * @param features A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return returns UploadLogReceiver
     */
    @WebEndpoint(name = "UploadLogReceiverPort")
    public UploadLogReceiver getUploadLogReceiverPort(WebServiceFeature... features)
    {
        return super.getPort(new QName("http://usagetracking.servlet.nordedex.com/", "UploadLogReceiverPort"), UploadLogReceiver.class, features);
    }

}
