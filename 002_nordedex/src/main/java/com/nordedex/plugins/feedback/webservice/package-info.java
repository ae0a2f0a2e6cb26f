/**
 * Sets the feedback service namespace as the default XML namespace for JAXB types in this package.
 */
@XmlSchema(namespace = "http://webservice.support.nordedex.com/")
package com.nordedex.plugins.feedback.webservice;

import javax.xml.bind.annotation.XmlSchema;
