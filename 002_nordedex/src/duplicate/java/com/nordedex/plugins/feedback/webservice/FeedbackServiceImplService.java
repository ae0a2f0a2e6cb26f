/*
 * Provides a JAX-WS client for the feedback web service. The no-argument constructor uses a WSDL
 * URL that is resolved once, when the class loads. That URL is chosen by the
 * "SupportDispatcher.env" preference, which selects one of three web-link entries. The
 * two-argument constructor lets a caller supply its own WSDL location and service name instead.
 * Either way, getFeedbackServiceImplPort returns a FeedbackService proxy bound to the
 * FeedbackServiceImplPort port.
 */
package com.nordedex.plugins.feedback.webservice;

import com.nordedex.geneious.common.links.WebLinks;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "FeedbackServiceImplService",
        targetNamespace = "http://webservice.support.nordedex.com/",
        wsdlLocation = "https://feedback.support.example/SupportDispatcher/FeedbackService?wsdl"
)
public class FeedbackServiceImplService
        extends Service {

    /**
     * Set once by the static initializer; it is null when the base URL cannot be parsed.
     */
    private static final URL wsdlUrl;
    /**
     * Appended only when the configured base URL has no path of its own.
     */
    private static final String wsdlPath = "/SupportDispatcher/FeedbackService?wsdl";

    static {
        wsdlUrl = resolveWsdlUrl();
    }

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

    @WebEndpoint(name = "FeedbackServiceImplPort")
    public FeedbackService getFeedbackServiceImplPort(WebServiceFeature... features) {
        return super.getPort(new QName("http://webservice.support.nordedex.com/", "FeedbackServiceImplPort"), FeedbackService.class, features);
    }

    private static URL resolveWsdlUrl() {
        String env = UserEditablePreferences.getStringSettingIfNotPresent("SupportDispatcher.env", "prod");
        String baseWsdlUrl = "";
        URL wsdlUrl = null;
        try {
            // "prod" and "production" share the production link. Any other value leaves
            // baseWsdlUrl empty, so new URL("") throws MalformedURLException and wsdlUrl stays
            // null.
            switch (env) {
                case "prod":
                case "production":
                    baseWsdlUrl = WebLinks.getInstance().getValue("SUPPORT_DISPATCHER_PROD");
                    break;
                case "staging":
                    baseWsdlUrl = WebLinks.getInstance().getValue("SUPPORT_DISPATCHER_STAGING");
                    break;
                case "dev":
                    baseWsdlUrl = WebLinks.getInstance().getValue("SUPPORT_DISPATCHER_DEV");
                    break;
            }
            wsdlUrl = new URL(baseWsdlUrl);
            if (wsdlUrl.getPath() == null || wsdlUrl.getPath().isEmpty()) {
                wsdlUrl = new URL(baseWsdlUrl + wsdlPath);
            }
        } catch (MalformedURLException e) {
            // The failure is only printed, and the method goes on to return whatever wsdlUrl
            // holds, possibly null.
            e.printStackTrace();
        }

        return wsdlUrl;
    }
}
