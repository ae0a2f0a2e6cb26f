/*
 * A JAX-WS client for the feedback web service that picks its WSDL address from the
 * "SupportDispatcher.env" preference and a matching application property. The address is resolved
 * once, when the class loads, and kept in a static field. The no-argument constructor passes it
 * with the service name to Service, and the port getters return FeedbackService proxies built from
 * that WSDL.
 */
package com.nordedex.plugins.feedback.webservice;

import com.nordedex.geneious.common.properties.ApplicationProperties;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "FeedbackServiceImplService", targetNamespace = "http://webservice.support.nordedex.com/", wsdlLocation = "https://feedback.example/SupportDispatcher/FeedbackService?wsdl")
public class FeedbackServiceImplService extends Service {
    /**
     * Shared by every instance made with the no-argument constructor; null if resolution failed.
     */
    private static final URL wsdlUrl;
    private static final String wsdlPath = "/SupportDispatcher/FeedbackService?wsdl";
    private static URL resolveWsdlUrl() {
        // Without the preference the environment is "prod", so the production property is used.
        String env = UserEditablePreferences.getStringSettingIfNotPresent("SupportDispatcher.env", "prod");
        String wsdlLocation = "";
        URL wsdlUrl = null;
        try {
            switch (env){
                case "dev":
                    wsdlLocation = ApplicationProperties.getInstance().getProperty("SUPPORT_DISPATCHER_DEV");
                    break;
                case "staging":
                    wsdlLocation = ApplicationProperties.getInstance().getProperty("SUPPORT_DISPATCHER_STAGING");
                    break;
                case "prod":
                case "production":
                    wsdlLocation = ApplicationProperties.getInstance().getProperty("SUPPORT_DISPATCHER_PROD");
                    break;
                // Any other value leaves the location empty, and new URL("") throws
                // MalformedURLException, so the method returns null.
                default:
            }
            wsdlUrl = new URL(wsdlLocation);
            // If the configured server endpoint has no path, append the default WSDL path.
            if( wsdlUrl.getPath() == null || wsdlUrl.getPath().isEmpty() ) {
                // For example, a configured value with only scheme and host gains
                // "/SupportDispatcher/FeedbackService?wsdl".
                wsdlUrl = new URL(wsdlLocation + wsdlPath);
            }
        } catch (MalformedURLException e) {
            // The error is printed rather than rethrown, so class loading still succeeds.
            e.printStackTrace();
        }
        return wsdlUrl;
    }

    static {
        // Runs once per class load, so preference changes made afterwards are not seen.
        wsdlUrl = resolveWsdlUrl();
    }

    /**
     * Callers supply their own WSDL and service name here, skipping the preference lookup.
     */
    public FeedbackServiceImplService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public FeedbackServiceImplService() {
        super(wsdlUrl, new QName("http://webservice.support.nordedex.com/", "FeedbackServiceImplService"));
    }

    /**
     * @return returns FeedbackService
     */
    @WebEndpoint(name = "FeedbackServiceImplPort")
    public FeedbackService getFeedbackServiceImplPort() {
        return super.getPort(new QName("http://webservice.support.nordedex.com/", "FeedbackServiceImplPort"), FeedbackService.class);
    }

    /**
     * @param features A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return returns FeedbackService
     */
    @WebEndpoint(name = "FeedbackServiceImplPort")
    public FeedbackService getFeedbackServiceImplPort(WebServiceFeature... features) {
        return super.getPort(new QName("http://webservice.support.nordedex.com/", "FeedbackServiceImplPort"), FeedbackService.class, features);
    }

}
