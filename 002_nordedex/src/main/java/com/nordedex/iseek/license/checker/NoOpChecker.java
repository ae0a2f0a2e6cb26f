/*
 * Does nothing; its null method means LicenseChecker replaces it on any method change.
 */
package com.nordedex.iseek.license.checker;

import com.nordedex.iseek.license.LicensingMethod;

class NoOpChecker implements LicenseStrategy
{
    @Override
    public void setActive(boolean isCurrent)
    {
    }

    @Override
    public LicensingMethod getMethod()
    {
        return null;
    }

    @Override
    public void refresh()
    {
    }
}
