// Stand-in for com.nordedex.isul.ValidationResult, part of ISUL, the online user licensing client library of the
// program's maker (not served by Maven Central or Debian). No licensing service is reached: this stand-in only names
// the answers a licensing service gives. Written from this program's callers only.
package com.nordedex.isul;

/**
 * The licensing service's verdict on an activation.
 */
public enum ValidationResult {
    OK,
    LicenseExpired,
    SystemClockError,
    Deactivated,
    ActivationNotFound,
    ValidationFailed
}
