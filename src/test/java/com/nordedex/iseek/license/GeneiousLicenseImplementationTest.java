package com.nordedex.iseek.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.iseek.application.LicenseImplementationSetter;

import org.junit.Test;

public class GeneiousLicenseImplementationTest {

    @Test
    public void withoutALicenceTheProgramRunsRestricted() {
        LicenseImplementationSetter.installLicenseImplementation(GeneiousLicenseImplementation.constructAndGetGeneiousLicenseImplementation());
        assertTrue(License.hasLicenseBeenSet());
        assertFalse(License.isProVersion());
    }
}
