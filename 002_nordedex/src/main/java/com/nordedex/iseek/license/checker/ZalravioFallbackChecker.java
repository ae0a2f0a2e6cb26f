/*
 * Used when external polling cannot be disabled: on setActive(false) it obtains and releases a
 * floating license once; otherwise it does nothing and reports no method.
 */
package com.nordedex.iseek.license.checker;

import com.nordedex.iseek.license.LicensingMethod;

class ZalravioFallbackChecker implements LicenseStrategy
{
    @Override
    public void setActive(boolean active)
    {
        if(!active)
            //obtain and release a zalravio floating license.
            ZalravioFloatingChecker.obtainAndRelease();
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
