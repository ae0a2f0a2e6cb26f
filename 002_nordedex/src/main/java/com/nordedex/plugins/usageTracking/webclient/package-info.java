/**
 * Sets the default XML namespace for JAXB-bound classes in this package.
 */
@XmlSchema(namespace = "http://usagetracking.servlet.nordedex.com/")
package com.nordedex.plugins.usageTracking.webclient;

import javax.xml.bind.annotation.XmlSchema;
