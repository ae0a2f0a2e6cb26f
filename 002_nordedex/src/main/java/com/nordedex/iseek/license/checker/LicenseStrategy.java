/*
 * Common interface for the strategies LicenseChecker swaps between.
 */
package com.nordedex.iseek.license.checker;

import com.nordedex.iseek.license.LicensingMethod;

interface LicenseStrategy
{
    void setActive(boolean now);

    LicensingMethod getMethod();

    void refresh();
}
