/*
 * Declares the SOAP contract for sending a named log file to the usage-tracking service. A JAX-WS
 * port proxy implements this interface, so callers get it from the service class and call its one
 * upload method, whose request and response are carried in wrapper classes in the service's
 * namespace.
 */
package com.nordedex.plugins.usageTracking.webclient;

import javax.activation.DataHandler;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace = "http://usagetracking.servlet.nordedex.com/", name = "UploadLogReceiver")
@XmlSeeAlso({ObjectFactory.class})
public interface UploadLogReceiver
{

    // The file content travels as a DataHandler, which lets JAX-WS send it as a binary attachment.
    // The parameter names and empty namespaces must match the service schema, because the wrapper
    // elements are built from them.
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "uploadLogFile", targetNamespace = "http://usagetracking.servlet.nordedex.com/", className = "com.nordedex.plugins.usageTracking.webclient.UploadLogFile")
    @WebMethod
    @ResponseWrapper(localName = "uploadLogFileResponse", targetNamespace = "http://usagetracking.servlet.nordedex.com/", className = "com.nordedex.plugins.usageTracking.webclient.UploadLogFileResponse")
    public String uploadLogFile(
            @WebParam(name = "fileName", targetNamespace = "")
            String fileName,
            @WebParam(name = "data", targetNamespace = "")
            DataHandler data
    );
}
