package com.nordedex.misc.java;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JavaLaunchOutputParserTest {

    @Test
    public void theJvmsHeapFailureLineAsksForARelaunchWithLessMemory() {
        JavaLaunchOutputParser parser = new JavaLaunchOutputParser();
        // The lines are fed in the order the JVM prints them. It is the heap line that selects the
        // exception type.
        parser.processLine("Error occurred during initialization of VM");
        parser.processLine("Error: Could not reserve enough space for object heap");
        assertTrue(String.valueOf(parser.getException(1)), parser.getException(1) instanceof CouldNotReserveEnoughForObjectHeapException);
    }
}
