/*
 * Final class that only code in its own package can instantiate.
 */
package com.nordedex.iseek.application.globalSearch;

public final class NonInstantiable {
    NonInstantiable() { }
}
