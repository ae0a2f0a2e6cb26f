/*
 * Strategy for the ISUL method: it reports that method and performs no checks on refresh or
 * activation.
 */
package com.nordedex.iseek.license.checker;

import com.nordedex.iseek.license.LicensingMethod;

public class IsulChecker implements LicenseStrategy
{
    @Override
    public LicensingMethod getMethod()
    {
        return LicensingMethod.ISUL;
    }

    @Override
    public void refresh()
    {
    }

    @Override
    public void setActive(boolean active)
    {
    }
}
