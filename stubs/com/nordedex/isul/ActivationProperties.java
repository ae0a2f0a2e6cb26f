// Stand-in for com.nordedex.isul.ActivationProperties, part of ISUL, the online user licensing client library of the
// program's maker (not served by Maven Central or Debian). No licensing service is reached: this stand-in holds no
// activation, so no properties. Written from this program's callers only.
package com.nordedex.isul;

/**
 * Settings kept with an activation by the licensing service.
 */
public interface ActivationProperties {
    /**
     * @return the value of the setting, or null if it is not set
     */
    Object getProperty(String key);
}
