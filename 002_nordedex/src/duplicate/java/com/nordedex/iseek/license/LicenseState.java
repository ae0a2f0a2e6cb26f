/*
 * Holds one public static flag, inProgress, which starts out false.
 */
package com.nordedex.iseek.license;

public class LicenseState {
    public static boolean inProgress = false;
}
