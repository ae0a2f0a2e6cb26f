// Stand-in for com.nordedex.activation.ActivationType, part of the FlexNet trusted-storage activation library that the
// program ships with its FlexNet client (not served by Maven Central or Debian). No FlexNet activation service is here:
// this stand-in activates nothing and only describes activation types. Written from this program's callers only.
package com.nordedex.activation;

/**
 * A kind of activation a product offers: how it is activated (the identifier), for which product, and the FlexNet
 * feature it licenses.
 */
public class ActivationType {
    /** How the activation is made, e.g. "PUBLISHER ACTIVATION" or "SERVED ACTIVATION". */
    public final String identifier;
    public final String product;
    public final String feature;
    /** Identifies the activation type in trusted storage: the name of its feature. */
    public final String id;

    protected ActivationType(String identifier, String product, String feature) {
        this.identifier = identifier;
        this.product = product;
        this.feature = feature;
        this.id = feature;
    }
}
