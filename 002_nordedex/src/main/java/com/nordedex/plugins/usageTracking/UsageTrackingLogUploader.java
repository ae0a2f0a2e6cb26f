/*
 * Uploads one usage log file to a SOAP web service through a JAX-WS client, whose endpoint URL is
 * read from application properties once when the class loads. Each upload builds a fresh port from
 * that URL and the fixed service QName, sets options on its request context, and sends the file as
 * a DataHandler under the log's name.
 */
package com.nordedex.plugins.usageTracking;

import com.nordedex.geneious.common.properties.ApplicationProperties;
import com.nordedex.plugins.usageTracking.webclient.UploadLogReceiver;
import com.nordedex.plugins.usageTracking.webclient.UploadLogReceiverService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;

public class UsageTrackingLogUploader {

    private UsageTrackingLogUploader() {
    }

    private static final URL uploadUrl;

    private static final javax.xml.namespace.QName serviceName = new javax.xml.namespace.QName("http://usagetracking.servlet.nordedex.com/", "UploadLogReceiverService");
    static {
        URL url;
        try {
            url = new URL(ApplicationProperties.getInstance().getProperty("USAGE_TRACKING_UPLOAD_URL"));
        } catch (MalformedURLException e) {
            // A malformed configured URL is rethrown unchecked, so class initialisation fails and
            // no upload can be attempted.
            throw new IllegalStateException(e);
        }
        uploadUrl = url;
    }

    private static UploadLogReceiver createReceiver() {
        UploadLogReceiver uploadLogReceiverPort = new UploadLogReceiverService(uploadUrl, serviceName).getUploadLogReceiverPort();
        ((BindingProvider) uploadLogReceiverPort).getRequestContext().put("com.sun.xml.ws.transport.http.client.streaming.chunk.size", 16384);
        return uploadLogReceiverPort;
    }

    public static void uploadLog(com.nordedex.geneious.usagetracking.upload.UsageLogFile log) throws WebServiceException {
        // A timeout of 0 is passed to both the connect and request timeouts, which the HTTP
        // connection treats as waiting indefinitely.
        uploadLog(log, 0);
    }

    public static void uploadLog(com.nordedex.geneious.usagetracking.upload.UsageLogFile log, int timeoutMs) throws WebServiceException {
        UploadLogReceiver receiver = createReceiver();
        Map<String, Object> requestContext = ((BindingProvider) receiver).getRequestContext();
        requestContext.put("com.sun.xml.ws.connect.timeout", timeoutMs);
        requestContext.put("com.sun.xml.ws.request.timeout", timeoutMs);
        DataHandler data = new DataHandler(new FileDataSource(log.getFile()));
        receiver.uploadLogFile(log.getName(), data);
    }
}
