package com.nordedex.plugins.feedback.webservice;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for feedbackAttachment complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="feedbackAttachment">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="content" type="{http://www.w3.org/2001/XMLSchema}base64Binary" minOccurs="0"/>
 *         &lt;element name="feedbackContent" type="{http://www.w3.org/2001/XMLSchema}base64Binary" minOccurs="0"/>
 *         &lt;element name="fileName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "feedbackAttachment", propOrder = {
        "content",
        "feedbackContent",
        "fileName"
})
public class FeedbackAttachment {

    @XmlMimeType("application/octet-stream")
    protected DataHandler content;
    protected byte[] feedbackContent;
    protected String fileName;

    /**
     * Gets the value of the content property.
     *
     * @return possible object is
     *         {@link javax.activation.DataHandler }
     */
    public DataHandler getContent() {
        return content;
    }

    /**
     * Sets the value of the content property.
     *
     * @param value allowed object is
     *              {@link javax.activation.DataHandler }
     */
    public void setContent(DataHandler value) {
        this.content = value;
    }

    /**
     * Gets the value of the feedbackContent property.
     *
     * @return possible object is
     *         byte[]
     */
    public byte[] getFeedbackContent() {
        return feedbackContent;
    }

    /**
     * Sets the value of the feedbackContent property.
     *
     * @param value allowed object is
     *              byte[]
     */
    public void setFeedbackContent(byte[] value) {
        this.feedbackContent = value;
    }

    /**
     * Gets the value of the fileName property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Sets the value of the fileName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setFileName(String value) {
        this.fileName = value;
    }

}
