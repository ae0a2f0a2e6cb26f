package com.nordedex.iseek.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.iseek.application.LicenseImplementationSetter;

import java.awt.event.ActionEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.BeforeClass;
import org.junit.Test;

public class GeneiousLicenseImplementationTest {

    @BeforeClass
    public static void installTheLicenceImplementation() {
        // Installed once for the class, so both tests see the same licence state.
        LicenseImplementationSetter.installLicenseImplementation(GeneiousLicenseImplementation.constructAndGetGeneiousLicenseImplementation());
    }

    @Test
    public void withoutALicenceTheProgramRunsRestricted() {
        assertTrue(License.hasLicenseBeenSet());
        // With no licence, a licence object is still set, but it is not the pro version.
        assertFalse(License.isProVersion());
    }

    @Test
    public void anActionThatNeedsALicenceDoesNotRunWithoutOne() {
        AtomicBoolean ran = new AtomicBoolean(false);
        // setProOnly(true) marks the action as needing a licence; without one, actionPerformed
        // must never reach actionDone.
        NordedexAction action = new NordedexAction(new GeneiousActionOptions("Wrapped Tool").setProOnly(true)) {
            @Override
            public void actionDone(ActionEvent e) {
                ran.set(true);
            }
        };
        action.actionPerformed(null);
        assertFalse(ran.get());
    }
}
