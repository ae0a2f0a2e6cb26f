package com.nordedex.iseek.license.registration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.iseek.application.ISeekBootstrap;

import java.util.Arrays;

import org.junit.Test;

public class RegistrationOptionsTest {

    @Test
    public void theLicenceServerFieldsStayInViewAndAreUsedWhenTheServerIsChosen() {
        ISeekBootstrap.initialise();
        // The key type comes first in the list, and the key field is enabled from the start while
        // the server and port fields are disabled.
        RegistrationOptions options = new RegistrationOptions(null, null, Arrays.asList(RegistrationTypeOptionValue.LICENSE_KEY,
                RegistrationTypeOptionValue.SERVER), true, null, null, result -> { }, false);
        Options.Option<?, ?> key = options.getOption("key");
        Options.Option<?, ?> server = options.getOption("server");
        Options.Option<?, ?> port = options.getOption("port");
        // All three fields stay visible whichever type is chosen. Only their enabled state follows
        // the type.
        for (Options.Option<?, ?> field : Arrays.asList(key, server, port)) {
            assertTrue(field.getName(), field.isVisible());
        }
        assertTrue(key.isEnabled());
        assertFalse(server.isEnabled() || port.isEnabled());

        // Choosing the server type swaps which fields are enabled.
        options.setValue("type", RegistrationTypeOptionValue.SERVER);
        assertFalse(key.isEnabled());
        assertTrue(server.isEnabled() && port.isEnabled());
    }
}
