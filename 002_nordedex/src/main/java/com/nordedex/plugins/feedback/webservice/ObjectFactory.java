package com.nordedex.plugins.feedback.webservice;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in the com.nordedex.plugins.feedback.webservice package.
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 */
@XmlRegistry
public class ObjectFactory {

    private static final QName sendFeedbackResponseName = new QName("http://webservice.support.nordedex.com/", "sendFeedbackResponse");
    private static final QName sendFeedbackName = new QName("http://webservice.support.nordedex.com/", "sendFeedback");

    public ObjectFactory() {
    }

    /**
     * Create a new SendFeedbackResponse instance
     *
     * @return returns SendFeedbackResponse
     */
    public SendFeedbackResponse createSendFeedbackResponse() {
        return new SendFeedbackResponse();
    }

    /**
     * Create a new FeedbackAttachment instance
     *
     * @return returns FeedbackAttachment
     */
    public FeedbackAttachment createFeedbackAttachment() {
        return new FeedbackAttachment();
    }

    /**
     * Create a new SendFeedback instance
     *
     * @return returns SendFeedback
     */
    public SendFeedback createSendFeedback() {
        return new SendFeedback();
    }

    /**
     * Create a JAXBElement
     *
     * @param value
     * @return returns @JAXBElement
     */
    @XmlElementDecl(namespace = "http://webservice.support.nordedex.com/", name = "sendFeedbackResponse")
    public JAXBElement<SendFeedbackResponse> createSendFeedbackResponse(SendFeedbackResponse value) {
        return new JAXBElement<SendFeedbackResponse>(sendFeedbackResponseName, SendFeedbackResponse.class, null, value);
    }

    /**
     * Create a JAXBElement
     *
     * @param value
     * @return returns @JAXBElement
     */
    @XmlElementDecl(namespace = "http://webservice.support.nordedex.com/", name = "sendFeedback")
    public JAXBElement<SendFeedback> createSendFeedback(SendFeedback value) {
        return new JAXBElement<SendFeedback>(sendFeedbackName, SendFeedback.class, null, value);
    }
}
