package com.nordedex.plugins.feedback.webservice;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Defines the JAX-WS interface for the feedback service. sendFeedback sends a text argument and a
 * list of FeedbackAttachment objects inside a "sendFeedback" request element in the service
 * namespace. It returns the boolean carried in "sendFeedbackResponse". The parameters travel as
 * arg0 and arg1 with an empty namespace, and proxies come from
 * FeedbackServiceImplService.getFeedbackServiceImplPort.
 */
@WebService(targetNamespace = "http://webservice.support.nordedex.com/", name = "FeedbackService")
@XmlSeeAlso({ObjectFactory.class})
public interface FeedbackService {


    /**
     * @param arg1
     * @param arg0
     * @return returns boolean
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "sendFeedback", targetNamespace = "http://webservice.support.nordedex.com/", className = "com.nordedex.plugins.feedback.webservice.SendFeedback")
    @ResponseWrapper(localName = "sendFeedbackResponse", targetNamespace = "http://webservice.support.nordedex.com/", className = "com.nordedex.plugins.feedback.webservice.SendFeedbackResponse")
    public boolean sendFeedback(
            @WebParam(name = "arg0", targetNamespace = "")
            String arg0,
            @WebParam(name = "arg1", targetNamespace = "")
            List<FeedbackAttachment> arg1);
}
